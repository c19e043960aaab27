package com.microsoft.clarity.N4

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The grid of favourite places and stops of the home sheet. It shows the lists the screen owns
 * ([places], [stops]), so the screen changes them and calls notifyDataSetChanged. A place is handed
 * to [listener] (with no result); the "add a place" entry opens the place picker and a stop opens
 * its arrivals. With the favourites redesign ([redesign]) the rows also show the address.
 */
class z0(
    private val places: ArrayList<FavPlace>,
    private val stops: ArrayList<Stop>?,
    private val config: ConfigCiudad?,
    private val listener: l0.G,
    private val redesign: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<Any> = emptyList()

    override fun getItemCount(): Int {
        items = favoriteItems(places, stops)
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fav_place, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        bindFavoriteRow(holder.itemView, item, redesign, false)
        holder.itemView.setOnClickListener { view ->
            val activity = view.context.asActivity()
            when {
                item is Stop -> if (activity != null) openStopDetails(activity, item, config)
                item is FavPlace && item.type == ADD_PLACE_PLACEHOLDER -> if (activity != null) openAddPlace(activity, config)
                item is FavPlace -> listener.a(item, null)
            }
        }
    }
}
