package com.microsoft.clarity.N4

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.clarity.d5.l0

/**
 * A list of options to pick one from (acquisition channels, place types): each option is a map
 * with its "name" (shown) and "id"; a tap hands the option to [listener].
 */
class b(
    private val items: ArrayList<HashMap<String, String>>,
    private val listener: (HashMap<String, String>) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    constructor(items: ArrayList<HashMap<String, String>>, listener: l0.z) : this(items, { item -> listener.a(item) })

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = item["name"]
        holder.itemView.setOnClickListener { listener(item) }
    }
}
