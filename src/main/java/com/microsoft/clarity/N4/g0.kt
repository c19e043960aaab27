package com.microsoft.clarity.N4

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The row of favourite shortcuts: the places, then the favourite stops ([stops], a list the screen
 * fills with Stop objects). A place is handed to [listener] (with no result) and the "add a place"
 * entry opens the place picker. A stop opens its arrivals when [openStops] is set (the home map);
 * otherwise it is handed to [listener] as a saved place at its position. Until [l] is called the
 * unset home and work shortcuts are tinted, to show they can be set. With the favourites redesign
 * ([redesign]) the rows also show the address.
 */
class g0(
    private var places: ArrayList<FavPlace?>,
    private val listener: l0.G,
    private val stops: ArrayList<*>?,
    private val openStops: Boolean,
    private val config: ConfigCiudad?,
    private val activity: Activity,
    private val redesign: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<Any> = emptyList()
    private var hint = true

    /** The shortcuts' places are now [places]. */
    fun x(places: ArrayList<FavPlace?>) {
        this.places = places
        notifyDataSetChanged()
    }

    /** The user has set home or work: the first-time tint of the unset shortcuts goes away. */
    fun l() {
        hint = false
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        items = favoriteItems(places, stops)
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fav_place, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        bindFavoriteRow(holder.itemView, item, redesign, hint)
        if (item is FavPlace && item.isAnimate) {
            // The screen marks the place it scrolled to; it blinks once.
            item.isAnimate = false
            holder.itemView.alpha = 0f
            holder.itemView.animate().alpha(1f).setDuration(600).start()
        }
        holder.itemView.setOnClickListener {
            when {
                item is Stop && openStops -> openStopDetails(activity, item, config)
                item is Stop -> listener.a(item.asFavPlace(config), null)
                item is FavPlace && item.type == ADD_PLACE_PLACEHOLDER -> openAddPlace(activity, config)
                item is FavPlace -> listener.a(item, null)
            }
        }
    }
}
