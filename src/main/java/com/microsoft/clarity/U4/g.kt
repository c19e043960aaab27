/*
 * Builds the alert's full view in onCreate from the Alert passed in. It inflates
 * dialog_alert_details, fills each view from the alert's fields, shows the optional parts only
 * when they have data, and wires the more and close buttons. Its last step hands the event name
 * alert_details_open and a bundle of alert id, source and city id to l0.O0.
 */
package com.microsoft.clarity.U4

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.Alert
import com.microsoft.clarity.d5.l0
import pe.treep.app.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * An alert of the city in full: its picture, title, when it applies, its text, the lines it
 * affects and, when it has one, a link to read more. Opening it is logged with the screen it
 * was opened from ([source]) and the city.
 */
class g(
    private val activity: Activity,
    private val alert: Alert,
    private val source: String,
    private val cityId: String,
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert_details)

        val picture = findViewById<SimpleDraweeView>(R.id.alert_details_picture)
        // The picture view is made visible only when there is a URI; otherwise it keeps the
        // visibility the layout gives it.
        if (!alert.pictureUri.isNullOrEmpty()) {
            picture.setImageURI(alert.pictureUri)
            picture.visibility = View.VISIBLE
        }
        // Falls back to the alert type's name when the alert has no title.
        findViewById<TextView>(R.id.alert_details_title).text = alert.title ?: alert.alertTypeName
        // The locale is fixed to Spanish, so month abbreviations come out in Spanish whatever the
        // device language; the pattern gives day, short month and 24-hour time.
        val format = SimpleDateFormat("d MMM, HH:mm", Locale("es"))
        findViewById<TextView>(R.id.alert_details_date).text =
            "${format.format(alert.dateFrom)} – ${format.format(alert.dateTo)}"
        findViewById<TextView>(R.id.alert_details_content).text = alert.content

        // Each affected line is a map, and its route_short_name wins over route_id; null maps and
        // maps with neither key are dropped. For [{route_short_name: "12"}, {route_id: "R7"},
        // null] the text lists 12, R7.
        val lines = alert.affectedLines.orEmpty().mapNotNull { it?.get("route_short_name") ?: it?.get("route_id") }
        if (lines.isNotEmpty()) {
            val linesView = findViewById<TextView>(R.id.alert_details_lines)
            linesView.text = context.getString(R.string.alert_affected_lines, lines.joinToString(", "))
            linesView.visibility = View.VISIBLE
        }

        val more = findViewById<View>(R.id.alert_details_more)
        // The button keeps its layout visibility unless the link is non-empty; a tap passes the
        // link to WebViewActivity as the url extra.
        if (!alert.link.isNullOrEmpty()) {
            more.visibility = View.VISIBLE
            more.setOnClickListener {
                activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", alert.link))
            }
        }
        findViewById<View>(R.id.alert_details_close).setOnClickListener { dismiss() }

        val bundle = Bundle()
        bundle.putString("alert_id", alert.alertId)
        bundle.putString("source", source)
        bundle.putString("city_id", cityId)
        l0.O0(activity, "alert_details_open", bundle)
    }
}
