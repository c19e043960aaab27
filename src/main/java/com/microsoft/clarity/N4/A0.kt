/*
 * Binds each row straight from the Alert list given at construction, looking up the row's views by
 * id on every bind; the adapter keeps no state of its own.
 */
package com.microsoft.clarity.N4

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.Alert
import com.microsoft.clarity.U4.g
import org.ocpsoft.prettytime.PrettyTime
import pe.treep.app.R
import java.util.Locale

/**
 * The city's alerts (news) of the home sheet: icon, title, text and how long ago each started.
 * A tap opens the alert in full (U4.g), with the screen as its source.
 */
class A0(
    private val activity: Activity,
    private val alerts: ArrayList<Alert>,
    private val cityId: String,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = alerts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_map_list_entry, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val alert = alerts[position]
        val view = holder.itemView
        // An empty icon string is passed as null, the same as no icon.
        view.findViewById<SimpleDraweeView>(R.id.entry_icon).setImageURI(alert.icon?.takeIf { it.isNotEmpty() })
        // Falls back to the alert type's name when the alert has no title.
        view.findViewById<TextView>(R.id.entry_title).text = alert.title ?: alert.alertTypeName
        val text = view.findViewById<TextView>(R.id.entry_text)
        text.text = alert.content
        // Hides the text view when there is no content, so the row doesn't keep an empty line.
        text.visibility = if (alert.content.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Elapsed time is always worded in Spanish, whatever the device's locale.
        view.findViewById<TextView>(R.id.entry_subtitle).text = PrettyTime(Locale("es")).format(alert.dateFrom)
        view.setOnClickListener { g(activity, alert, activity.javaClass.name, cityId).show() }
    }
}
