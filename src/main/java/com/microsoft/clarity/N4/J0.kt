package com.microsoft.clarity.N4

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.clarity.d5.l0

/**
 * The options of a chat message. A tap hands [listener] the option and its position in the list
 * (the screen lets position 1, "copy", through without an account).
 */
class J0(
    private val options: ArrayList<String>,
    private val listener: l0.D,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = option
        holder.itemView.setOnClickListener {
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) listener.a(options[at], at)
        }
    }
}
