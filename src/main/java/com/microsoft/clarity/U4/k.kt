/*
 * A bottom sheet whose data travels in its arguments Bundle. The one-letter setters write the
 * address, bike and dock counts, package name and city id into it, and onCreateView reads them
 * back to fill the layout. The open-app button appears only with a package name. Its tap passes an
 * event bundle to l0.O0, then the package to l0.q1, then closes the sheet.
 */
package com.microsoft.clarity.U4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * A bike-share station: its address, the bikes available and the free docks, and a button that
 * opens the city's bike app ([l]; its store page when it is not installed).
 */
class k : BottomSheetDialogFragment() {

    /**
     * Creates and assigns the arguments Bundle on first use and reuses it after that. Call the
     * setters before the fragment is added, since Fragment.setArguments throws once the fragment's
     * state is saved.
     */
    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    fun f(address: String?) = args().putString(ADDRESS, address)

    fun h(bikesAvailable: Int) = args().putInt(BIKES, bikesAvailable)

    fun j(docksAvailable: Int) = args().putInt(DOCKS, docksAvailable)

    fun l(bikePackageName: String?) = args().putString(PACKAGE, bikePackageName)

    fun i(cityId: Int) = args().putInt(CITY, cityId)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_bike_station, container, false)
        val args = args()
        view.findViewById<TextView>(R.id.bike_station_address).text = args.getString(ADDRESS)
        // getInt gives 0 for a count that was never set, so a missing h() or j() shows 0.
        view.findViewById<TextView>(R.id.bike_station_bikes).text = getString(R.string.bike_station_bikes, args.getInt(BIKES))
        view.findViewById<TextView>(R.id.bike_station_docks).text = getString(R.string.bike_station_docks, args.getInt(DOCKS))
        val packageName = args.getString(PACKAGE)
        if (!packageName.isNullOrEmpty()) {
            val open = view.findViewById<View>(R.id.bike_station_open_app)
            open.visibility = View.VISIBLE
            open.setOnClickListener {
                val bundle = Bundle()
                // The city id is sent as a string, and it is 0 when i() was never called.
                bundle.putString("city_id", args.getInt(CITY).toString())
                bundle.putString("package_name", packageName)
                l0.O0(requireContext(), "bike_app_open", bundle)
                l0.q1(packageName, requireContext())
                dismiss()
            }
        }
        return view
    }

    companion object {
        /**
         * Bundle keys shared by the setters and onCreateView.
         */
        private const val ADDRESS = "address"
        private const val BIKES = "bikes"
        private const val DOCKS = "docks"
        private const val PACKAGE = "package"
        private const val CITY = "city"

        @JvmStatic
        fun e(): k = k()
    }
}
