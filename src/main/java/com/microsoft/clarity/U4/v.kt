/*
 * Callers fill this sheet through its one-letter setters (places, stops, city config, host
 * activity and three listeners) and then show it; nothing is read from arguments. onCreateView
 * sets up a RecyclerView whose adapter, Rows, lists the visible places followed by the stops. Both
 * kinds are bound with bindFavoriteRow into item_fav_place rows. Place rows get edit, delete and a
 * tap that picks the place, while stop rows get delete only. The add button hands the host and
 * config to openAddPlace.
 */
package com.microsoft.clarity.U4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.activities.EditPlaceActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.microsoft.clarity.N4.ADD_PLACE_PLACEHOLDER
import com.microsoft.clarity.N4.bindFavoriteRow
import com.microsoft.clarity.N4.isUnset
import com.microsoft.clarity.N4.openAddPlace
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The sheet that edits the home map's favourites: the saved places (a tap picks the place, the
 * edit button opens it in EditPlaceActivity with request code 20, the delete button removes it)
 * and the favourite stops (delete removes them), plus a button that adds a place (the place
 * picker, request code 5). The removals go to the screen's listeners, which also close the sheet.
 */
class v : BottomSheetDialogFragment() {
    /**
     * The caller's list itself is kept, not a copy, so later changes by the caller show up once
     * the adapter recounts.
     */
    private var places: ArrayList<FavPlace> = ArrayList()
    private var stops: ArrayList<Stop>? = null
    private var config: ConfigCiudad? = null
    /**
     * Needed by the add and edit buttons, which do nothing while it is null.
     */
    private var host: Activity? = null
    private var placeListener: l0.G? = null
    private var removePlaceListener: l0.H? = null
    private var removeStopListener: l0.I? = null

    fun r(places: ArrayList<FavPlace>) {
        this.places = places
    }

    fun s(stops: ArrayList<Stop>?) {
        this.stops = stops
    }

    fun m(config: ConfigCiudad?) {
        this.config = config
    }

    fun t(activity: Activity) {
        host = activity
    }

    fun l(listener: l0.G?) {
        placeListener = listener
    }

    fun p(listener: l0.H?) {
        removePlaceListener = listener
    }

    fun q(listener: l0.I?) {
        removeStopListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_edit_favorites, container, false)
        val list = view.findViewById<RecyclerView>(R.id.edit_favorites_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = Rows()
        view.findViewById<View>(R.id.edit_favorites_add).setOnClickListener {
            host?.let { openAddPlace(it, config) }
        }
        return view
    }

    /** The saved places (not the unset home and work, nor the "add" entry), then the stops. */
    private fun items(): List<Any> =
        places.filter { it.type != ADD_PLACE_PLACEHOLDER && !it.isUnset() } + (stops ?: emptyList<Stop>())

    private inner class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<Any> = emptyList()

        // Rebuilds the snapshot on every count, so the rows match places and stops as they are
        // when RecyclerView asks for the count, and onBindViewHolder indexes that snapshot. Places
        // [A, B with isUnset() true, C of type ADD_PLACE_PLACEHOLDER] and stops [S] give [A, S]
        // and a count of 2.
        override fun getItemCount(): Int {
            items = items()
            return items.size
        }

        // Places and stops share one row layout, so each bind sets every view it uses for both
        // kinds.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fav_place, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val row = holder.itemView
            bindFavoriteRow(row, item, true, false)
            val edit = row.findViewById<View>(R.id.fav_place_edit)
            val delete = row.findViewById<View>(R.id.fav_place_delete)
            // Delete only calls a listener; this adapter never removes the row itself.
            delete.visibility = View.VISIBLE
            if (item is FavPlace) {
                edit.visibility = View.VISIBLE
                edit.setOnClickListener {
                    val host = host ?: return@setOnClickListener
                    val intent = Intent(host, EditPlaceActivity::class.java)
                    intent.putExtra("extra-config-ciudad", config)
                    intent.putExtra("extra-place", item)
                    // The result goes back to the host activity's onActivityResult with request
                    // code 20, not to this sheet.
                    host.startActivityForResult(intent, 20)
                }
                delete.setOnClickListener { removePlaceListener?.a(item) }
                // Closes the sheet before passing the place to the listener, with null as its
                // second argument.
                row.setOnClickListener {
                    dismiss()
                    placeListener?.a(item, null)
                }
            } else if (item is Stop) {
                // A recycled row may last have held a place, so the stop branch hides edit and
                // clears the row's click to drop that place's handler.
                edit.visibility = View.GONE
                delete.setOnClickListener { removeStopListener?.a(item) }
                row.setOnClickListener(null)
            }
        }
    }

    companion object {
        /**
         * Returns a bare instance; the setters supply everything it shows.
         */
        fun a(): v = v()
    }
}
