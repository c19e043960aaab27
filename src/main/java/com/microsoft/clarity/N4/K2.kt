/*
 * Shows the crowd levels as rows of icon, title and subtitle, with a tinted background on the
 * chosen one. The selected flags live in the items themselves, so the click handler changes the
 * list and then redraws it. Only one level can be chosen at a time, and the listener hears of the
 * choice after the flags are updated.
 */
package com.microsoft.clarity.N4

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.activities.OccupancySurveyActivity.OccupancyItem
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The crowd levels of the occupancy survey. A tap marks that level as the only chosen one and hands
 * its position and item to [listener].
 */
class K2(private val items: ArrayList<OccupancyItem?>, private val listener: l0.Q) :
    RecyclerView.Adapter<K2.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.occupancy_option_icon)
        val title: TextView = view.findViewById(R.id.occupancy_option_title)
        val subtitle: TextView = view.findViewById(R.id.occupancy_option_subtitle)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_occupancy_option, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A null entry is skipped in binding.
        val item = items[position] ?: return
        holder.icon.setImageResource(item.icon)
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // The tint comes only from the item's selected flag, so after a redraw it follows the last
        // tap.
        holder.itemView.setBackgroundColor(
            if (item.selected) ContextCompat.getColor(holder.itemView.context, R.color.ualabee_main_color_15)
            else ContextCompat.getColor(holder.itemView.context, R.color.transparent)
        )
        holder.itemView.setOnClickListener {
            // The position is read at tap time. A row that has left the adapter is ignored.
            val at = holder.bindingAdapterPosition
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            // All flags are cleared before the tapped one is set, and the whole list is redrawn
            // because the earlier choice may be in any row.
            items.forEach { it?.selected = false }
            items[at]?.selected = true
            notifyDataSetChanged()
            listener.a(at, items[at])
        }
    }
}
