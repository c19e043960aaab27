/*
 * Binds each user report to a map list entry row by looking its type up by id in the optional type
 * list and using that type's icon and name wherever the report lacks its own. The subtitle joins
 * the address with a relative time in Spanish. Rows use one plain holder, so every bind finds its
 * views by id again.
 */
package com.microsoft.clarity.N4

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.UserReport
import com.microsoft.clarity.d5.l0
import org.ocpsoft.prettytime.PrettyTime
import pe.treep.app.R
import java.util.Date
import java.util.Locale

/**
 * The users' map reports of the home sheet: the report type (its icon and name from [types]),
 * the report's text, and where and how long ago it was made. A tap hands the report to [listener].
 */
class t0(
    private val reports: ArrayList<UserReport>,
    private val types: ArrayList<ReportType>?,
    private val listener: l0.y,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The count is read straight from the list the adapter was given, so whoever changes that list
     * must notify the adapter.
     */
    override fun getItemCount() = reports.size

    /**
     * The anonymous holder keeps no view fields, so every lookup happens in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_map_list_entry, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val report = reports[position]
        // This is a linear search where the first match wins for duplicate ids; a null list or no
        // match gives null, and the fallbacks below then use the report's own values.
        val type = types?.firstOrNull { it.id == report.reportType }
        val view = holder.itemView
        // The report's own icon URL wins over the type's, and an empty URL is turned into null
        // before it reaches the view.
        val icon = report.iconUrl ?: type?.iconUrl
        view.findViewById<SimpleDraweeView>(R.id.entry_icon).setImageURI(icon?.takeIf { it.isNotEmpty() })
        // When no type matches, the title shows the raw reportType id.
        view.findViewById<TextView>(R.id.entry_title).text = type?.name ?: report.reportType
        val text = view.findViewById<TextView>(R.id.entry_text)
        text.text = report.reportText
        // Null or empty text hides the view, so the row leaves no blank line.
        text.visibility = if (report.reportText.isNullOrEmpty()) View.GONE else View.VISIBLE
        // createdAt is taken as epoch milliseconds, and PrettyTime phrases its distance from now
        // in Spanish.
        val ago = PrettyTime(Locale("es")).format(Date(report.createdAt))
        view.findViewById<TextView>(R.id.entry_subtitle).text =
            if (report.address.isNullOrEmpty()) ago else "${report.address} · $ago"
        // The lambda captures this position's report, and a rebind replaces the listener.
        view.setOnClickListener { listener.a(report) }
    }
}
