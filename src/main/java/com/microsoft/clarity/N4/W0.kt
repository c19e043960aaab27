package com.microsoft.clarity.N4

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.ReportType
import pe.treep.app.R

/**
 * The report types to pick from in the new map report sheet: each one's icon ([iconSizePx]
 * square) and, with [showNames], its name in [textSizeSp]; [itemWidth] is the row's width
 * (a layout size such as WRAP_CONTENT). The selected type is tinted; a tap hands the type to
 * [listener], which marks the selection and gives the list back with [d].
 */
class W0(
    types: ArrayList<ReportType>?,
    private val listener: a,
    private val itemWidth: Int,
    private val showNames: Boolean,
    private val textSizeSp: Float,
    private val iconSizePx: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var types: List<ReportType> = types ?: emptyList()

    /** A report type tapped. */
    fun interface a {
        fun a(type: ReportType)
    }

    /** The selected report type, null when none is. */
    fun b(): ReportType? = types.firstOrNull { it.isSelected }

    /** The types (with their selection) are now [types]. */
    fun d(types: ArrayList<ReportType>?) {
        this.types = types ?: emptyList()
    }

    override fun getItemCount() = types.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report_type, parent, false)
        view.layoutParams = view.layoutParams.apply { width = itemWidth }
        val icon = view.findViewById<View>(R.id.report_type_icon)
        icon.layoutParams = (icon.layoutParams as LinearLayout.LayoutParams).apply {
            width = iconSizePx
            height = iconSizePx
        }
        val name = view.findViewById<TextView>(R.id.report_type_name)
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        name.visibility = if (showNames) View.VISIBLE else View.GONE
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = types[position]
        val view = holder.itemView
        view.findViewById<SimpleDraweeView>(R.id.report_type_icon).setImageURI(type.iconUrl?.takeIf { it.isNotEmpty() })
        view.findViewById<TextView>(R.id.report_type_name).text = type.name
        view.setBackgroundColor(
            ContextCompat.getColor(view.context, if (type.isSelected) R.color.ualabee_main_color_30 else R.color.transparent)
        )
        view.setOnClickListener { listener.a(type) }
    }
}
