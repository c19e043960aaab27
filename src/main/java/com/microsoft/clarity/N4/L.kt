package com.microsoft.clarity.N4

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.activities.CityNotAvailableActivity
import com.fenrevo.fenrevo.objects.City
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import java.text.Normalizer
import pe.treep.app.R

/**
 * The cities list of CitiesActivity, searchable by name through [d] (accents and case ignored).
 * Each row shows the distance from the user when it is known; the city the user is in
 * ([currentCity]) is marked. A tap on a city hands its position in the shown list and the city to
 * [onClick]. With [notListedEnabled] (remote config "ex_city_not_available") a last row
 * "my city is not in the list" opens CityNotAvailableActivity, logged with the country's id.
 */
class L(
    private val activity: Activity,
    cities: List<City>,
    private val notListedEnabled: Boolean,
    private val countryId: Int?,
    private val currentCity: ConfigCiudad?,
    private val onClick: (Int, Any?) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val all: List<City> = ArrayList(cities)
    private var shown: List<City> = all

    override fun getItemCount() = shown.size + if (notListedEnabled) 1 else 0

    override fun getItemViewType(position: Int) = if (position < shown.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.item_city else R.layout.item_not_listed
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position >= shown.size) {
            (view as TextView).setText(R.string.pick_city_city_not_listed)
            view.setOnClickListener {
                val bundle = C.G(currentCity)
                bundle.putString("country_id", countryId?.toString())
                l0.O0(activity, "city_not_listed_click", bundle)
                activity.startActivity(Intent(activity, CityNotAvailableActivity::class.java))
            }
            return
        }
        val city = shown[position]
        val current = currentCity != null && currentCity.cityId == city.cityId
        val name = view.findViewById<TextView>(R.id.city_name)
        name.text = city.cityName
        name.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
        name.setTextColor(ContextCompat.getColor(activity, if (current) R.color.colorPrimary else R.color.black))
        val distance = view.findViewById<TextView>(R.id.city_distance)
        distance.visibility = if (city.distance > 0) View.VISIBLE else View.GONE
        distance.text = activity.getString(R.string.pick_city_distance, city.distance)
        view.setOnClickListener { onClick(holder.bindingAdapterPosition, city) }
    }

    /** The name filter: keeps the cities whose name holds the query. */
    fun d(): Filter = object : Filter() {
        override fun performFiltering(query: CharSequence?): FilterResults {
            val wanted = plain(query?.toString() ?: "")
            val found = all.filter { plain(it.cityName).contains(wanted) }
            return FilterResults().also { it.values = found; it.count = found.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults) {
            shown = results.values as List<City>
            notifyDataSetChanged()
        }
    }

    /** The text without accents, in lower case, so "Bogotá" and "bogota" match. */
    private fun plain(text: String) =
        Regex("\\p{InCombiningDiacriticalMarks}+").replace(Normalizer.normalize(text, Normalizer.Form.NFD), "").lowercase()
}
