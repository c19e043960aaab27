/*
 * Binds one row per entry of a JSON array of ridden lines, or no rows when the array is null. Each
 * field is read with the org.json opt getters, so missing keys yield defaults rather than
 * exceptions.
 */
package com.microsoft.clarity.N4

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import pe.treep.app.R

/**
 * The lines the user rode, from the general statistics ("route_short_name", "route_color",
 * "distance" in km): a badge in the line's colour and the distance travelled on it.
 */
class s1(
    private val activity: Activity,
    private val routes: JSONArray?,
) : RecyclerView.Adapter<s1.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.statistics_route_name)
        val distance: TextView = view.findViewById(R.id.statistics_route_distance)
    }

    override fun getItemCount() = routes?.length() ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_statistics_route, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Entries that aren't JSON objects are skipped.
        val route = routes?.optJSONObject(position) ?: return
        // Shows the short name, or route_id when that key is missing, or empty text when both are
        // missing.
        holder.name.text = route.optString("route_short_name", route.optString("route_id"))
        val color = route.optString("route_color")
        holder.name.backgroundTintList = try {
            // A missing '#' is added, so "1E88E5" becomes "#1E88E5". A missing colour gives "#",
            // which parseColor rejects, and the badge is left with no tint.
            ColorStateList.valueOf(Color.parseColor(if (color.startsWith("#")) color else "#$color"))
        } catch (e: IllegalArgumentException) {
            null
        }
        // The raw distance value is shown as text inside distance_traveled, so 12.5 becomes
        // "12.5", and a missing key shows "0".
        holder.distance.text = activity.getString(R.string.distance_traveled, route.opt("distance")?.toString() ?: "0")
    }
}
