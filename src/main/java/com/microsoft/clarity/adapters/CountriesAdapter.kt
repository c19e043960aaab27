/*
 * Shows the countries in a RecyclerView and narrows them by the typed text. The list passed in is
 * copied once into `all`; the filter reduces the query and both names of each country with
 * `plain`, keeps the countries whose names contain the query, and publishResults swaps `shown` and
 * redraws. The row type comes only from the position: positions below shown.size are countries,
 * and the one after them is the not-listed row.
 */
package com.microsoft.clarity.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.activities.CityNotAvailableActivity
import com.fenrevo.fenrevo.objects.Country
import com.squareup.picasso.Picasso
import java.text.Normalizer
import pe.treep.app.R

/**
 * The countries list of CountriesActivity, searchable by name through [getFilter] (accents and
 * case ignored). A tap on a country hands its position in the shown list and the country to
 * [onClick]. With [notListedEnabled] (remote config "ex_city_not_available") a last row
 * "my country is not in the list" opens CityNotAvailableActivity.
 */
class CountriesAdapter(
    private val activity: Activity,
    countries: List<Country>,
    private val notListedEnabled: Boolean,
    private val onClick: (Int, Any?) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * ArrayList copies the list, so later changes to the caller's list don't change what the
     * filter searches.
     */
    private val all: List<Country> = ArrayList(countries)
    private var shown: List<Country> = all

    /**
     * With notListedEnabled, one row is added after the countries: 3 shown countries give 4 rows,
     * and a search that finds nothing still leaves the not-listed row.
     */
    override fun getItemCount() = shown.size + if (notListedEnabled) 1 else 0

    /**
     * Type 0 is a country and 1 is the trailing row; with 3 shown countries, position 3 gets type
     * 1.
     */
    override fun getItemViewType(position: Int) = if (position < shown.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.item_country else R.layout.item_not_listed
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // The cast needs the root view of item_not_listed to be a TextView.
        if (position >= shown.size) {
            (view as TextView).setText(R.string.pick_city_country_not_listed)
            view.setOnClickListener { activity.startActivity(Intent(activity, CityNotAvailableActivity::class.java)) }
            return
        }
        val country = shown[position]
        view.findViewById<TextView>(R.id.country_name).text = country.nameEs ?: country.name
        val flag = view.findViewById<ImageView>(R.id.country_flag)
        // A country without a flag clears the image, because a recycled holder would otherwise
        // keep the flag of an earlier country.
        if (country.flagUri.isNullOrEmpty()) flag.setImageDrawable(null) else Picasso.get().load(country.flagUri).into(flag)
        // The position is read at tap time, so it is the row's place in the filtered list, not in
        // `all`.
        view.setOnClickListener { onClick(holder.bindingAdapterPosition, country) }
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(query: CharSequence?): FilterResults {
            // An empty or null query becomes "", which every name contains, so all countries are
            // kept; a null nameEs or name is compared as "".
            val wanted = plain(query?.toString() ?: "")
            val found = all.filter { plain(it.nameEs ?: "").contains(wanted) || plain(it.name ?: "").contains(wanted) }
            return FilterResults().also { it.values = found; it.count = found.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults) {
            // The Filter publishes its results on the main thread, so `shown` is only replaced
            // there.
            shown = results.values as List<Country>
            notifyDataSetChanged()
        }
    }

    /** The text without accents, in lower case, so "Perú" and "peru" match. */
    private fun plain(text: String) =
        Regex("\\p{InCombiningDiacriticalMarks}+").replace(Normalizer.normalize(text, Normalizer.Form.NFD), "").lowercase()
}
