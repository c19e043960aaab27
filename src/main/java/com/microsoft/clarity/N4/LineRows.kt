package com.microsoft.clarity.N4

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import pe.treep.app.R

/**
 * One row of item_line_text (the lists and option sheets of the line and stop screens): a title, an
 * optional subtitle and end text, an optional icon (a drawable or a picture address) and what a tap does.
 */
internal class LineRow(
    val title: CharSequence,
    val subtitle: CharSequence? = null,
    val end: CharSequence? = null,
    val iconRes: Int = 0,
    val iconUrl: String? = null,
    val onClick: (() -> Unit)? = null
)

/** Shows [rows] as item_line_text rows. */
internal class LineRowAdapter(var rows: List<LineRow>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_line_text, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindLineRow(holder.itemView, rows[position])
}

/** Fills an item_line_text [view] with [row]. */
internal fun bindLineRow(view: View, row: LineRow) {
    view.findViewById<TextView>(R.id.line_row_title).text = row.title
    val subtitle = view.findViewById<TextView>(R.id.line_row_subtitle)
    subtitle.text = row.subtitle
    subtitle.visibility = if (row.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    val end = view.findViewById<TextView>(R.id.line_row_end)
    end.text = row.end
    end.visibility = if (row.end.isNullOrEmpty()) View.GONE else View.VISIBLE
    val icon = view.findViewById<ImageView>(R.id.line_row_icon)
    icon.visibility = View.VISIBLE
    when {
        row.iconRes != 0 -> icon.setImageResource(row.iconRes)
        !row.iconUrl.isNullOrEmpty() -> Picasso.get().load(row.iconUrl).into(icon)
        else -> icon.visibility = View.GONE
    }
    view.setOnClickListener(row.onClick?.let { action -> View.OnClickListener { action() } })
    view.isClickable = row.onClick != null
}

/** Inflates an item_line_text row for [row] into [parent] (the option sheets). */
internal fun addLineRow(parent: ViewGroup, row: LineRow) {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_line_text, parent, false)
    bindLineRow(view, row)
    parent.addView(view)
}

/** A line's colour ("#RRGGBB" or "RRGGBB"), or null when it has none or it can't be read. */
internal fun lineColor(color: String?): Int? = try {
    if (color.isNullOrEmpty()) null else Color.parseColor(if (color.startsWith("#")) color else "#$color")
} catch (e: IllegalArgumentException) {
    null
}

/** Writes a line's short name on its colour in a route_short_name [chip]. */
internal fun showLineChip(chip: TextView, shortName: String?, color: String?) {
    chip.text = shortName
    chip.setBackgroundColor(lineColor(color) ?: chip.context.getColor(R.color.ualabee_main_color))
}
