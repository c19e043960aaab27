/*
 * Shows a fixed list of home actions, one row each, and decides on a tap how the action's address
 * is opened. The tap is logged before the address is checked, so actions without an address are
 * logged too.
 */
package com.microsoft.clarity.N4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.HomeAction
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The shortcuts of the home sheet (the city's web site, social networks …): icon and label.
 * A tap is logged and runs the action: "action-open-url" opens its address in the app's web
 * view; any other type opens the address with the system.
 */
class r0(
    private val activity: Activity,
    private val actions: ArrayList<HomeAction>,
    private val config: ConfigCiudad?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = actions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_action, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val action = actions[position]
        val view = holder.itemView
        // An empty icon address is passed on as null, the same as a missing one.
        view.findViewById<SimpleDraweeView>(R.id.home_action_icon).setImageURI(action.icon_uri?.takeIf { it.isNotEmpty() })
        view.findViewById<TextView>(R.id.home_action_label).text = action.label
        view.setOnClickListener {
            // The event bundle starts from what C.G builds for the city config, then gets the
            // action's label and type added.
            val bundle = C.G(config)
            bundle.putString("action_label", action.label)
            bundle.putString("action_type", action.action_type)
            l0.O0(activity, "home_action_click", bundle)
            // An action without action_data stops here, after it has been logged.
            val url = action.action_data ?: return@setOnClickListener
            // The type is compared as an exact string; any other value, null included, takes the
            // system route below.
            if (action.action_type == "action-open-url") {
                // The web view gets the address under "url" and the action's label under "title".
                activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url).putExtra("title", action.label))
            } else {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}
