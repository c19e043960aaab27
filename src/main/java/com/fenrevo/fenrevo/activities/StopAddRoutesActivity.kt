/*
 * Lets the user choose which trips of which routes serve a stop, starting from a list of stop
 * arrivals passed in through the intent, and returns the edited list as the activity result.
 * onCreate reads the city config and calls setupViews, which reads the stop and the arrivals and
 * starts loading every route; onRoutesLoaded then fills the route list and enables search. Tapping
 * a route fetches its trips in a coroutine and opens a dialog of checkable paths. Check changes
 * are held in addedArrivals and removedArrivals, merged into selectedArrivals only when the dialog
 * is accepted, and dropped when it is cancelled. The accept button hands selectedArrivals back to
 * the caller.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Task
import com.fenrevo.fenrevo.adapters.PathSelectAdapter
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.tasks.getAllRoutes
import com.fenrevo.fenrevo.tasks.getTrips
import com.microsoft.clarity.adapters.RouteListAdapter
import com.microsoft.clarity.utils.AnalyticsLogger
import com.microsoft.clarity.O4.b as BaseActivity
import com.microsoft.clarity.databinding.ActivityStopAddRoutesBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import pe.treep.app.R

class StopAddRoutesActivity : BaseActivity() {

    /**
     * Inflated in onCreate before setupViews runs; every view access goes through it, so it must
     * be assigned first.
     */
    private lateinit var binding: ActivityStopAddRoutesBinding
    /**
     * Read from "extra-stop". Its transport type is copied into each arrival built in
     * applyPathSelection; if the stop, its type id or its type name is null, no arrival is built.
     */
    private var stop: Stop? = null

    /**
     * Required: onCreate finishes when it is missing. Passed to getAllRoutes and getTrips; when it
     * is null, showPathDialog hides the spinner and opens no dialog.
     */
    private var cityConfig: ConfigCiudad? = null
    /**
     * Passed to getAllRoutes as its request parameters; nothing in this class adds entries, so it
     * stays empty.
     */
    private val requestParams: MutableMap<String, Boolean> = hashMapOf()

    private var routes: ArrayList<Route>? = arrayListOf()
    /**
     * Working list that onAcceptClick returns; the path adapter also receives it so it can show
     * which trips are already checked.
     */
    private var selectedArrivals: ArrayList<StopArrival>? = arrayListOf()
    /**
     * Holds changes made in the open dialog until Accept. This list and removedArrivals are
     * cleared on confirm, on the Cancel button and when the dialog is cancelled.
     */
    private val addedArrivals: ArrayList<StopArrival> = arrayListOf()
    private val removedArrivals: ArrayList<StopArrival> = arrayListOf()

    /**
     * Both adapters are created once and reused; later loads replace their data instead of
     * building new adapters.
     */
    private var routeAdapter: RouteListAdapter? = null
    private var pathAdapter: PathSelectAdapter? = null
    /**
     * Runs the trip fetch; cancelled in onDestroy so a pending fetch does not touch views after
     * the activity is gone.
     */
    private val uiScope = MainScope()

    /**
     * Called from onRoutesLoaded after the adapter is set; if the list has no adapter yet, no
     * watcher is attached.
     */
    private fun setupSearchFilter() {
        if (binding.recyclerView.adapter != null) {
            binding.toolbarLayout.searchInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // No se necesita en este caso
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    binding.toolbarLayout.clearButton.visibility = if (s.toString().isEmpty()) View.GONE else View.VISIBLE
                    // Each edit reruns the adapter's search filter with the whole query; the
                    // nullable cast turns a missing adapter into a no-op.
                    val adapter = binding.recyclerView.adapter as RouteListAdapter?
                    adapter?.getSearchFilter()?.filter(s.toString())
                }
            })
        }
    }

    /**
     * Empties the query, resets the filter so every route is listed, and puts focus back on the
     * field for new typing.
     */
    fun onClearSearchClick(v: View) {
        binding.toolbarLayout.searchInput.text.clear()


        val adapter = binding.recyclerView.adapter as RouteListAdapter?
        adapter?.getSearchFilter()?.filter("")

        binding.toolbarLayout.searchInput.requestFocus()
    }

    /**
     * Completion callback for getAllRoutes. On failure or an empty result the loading view stays
     * up and search stays disabled. The first successful load builds the adapter with a click
     * callback; later loads only swap in the new list.
     */
    fun onRoutesLoaded(task: Task<*>) {
        if (task.isSuccessful) {
            routes = task.result as ArrayList<Route>?
            if (routes?.isNotEmpty() == true) {
                for (route in routes!!) {
                    for (selectedStopArrivals in selectedArrivals!!) {
                        val routeID =
                            Integer.getInteger(selectedStopArrivals.trip.routeId)
                        if (routeID != null && routeID == route.routeType) {
                            val idx = routes!!.indexOf(route)
                            routes!![idx]
                            break
                        }
                    }
                }
                // Search was disabled in setupViews until routes arrive.
                binding.toolbarLayout.searchInput.isEnabled = true
                binding.loadingView.visibility = View.GONE

                if (routeAdapter == null) {
                    routeAdapter =
                        RouteListAdapter(
                            routes!!,
                            this
                        ) { position, itemObject ->
                            onRouteItemClick(
                                position,
                                itemObject
                            )
                        }
                } else {
                    routeAdapter!!.updateRoutes(routes!!)
                    routeAdapter!!.notifyDataSetChanged()
                }
                binding.recyclerView.adapter = routeAdapter
                setupSearchFilter()
            }
        }
    }

    /**
     * Expects the clicked item to be a Route; any other type makes the cast throw.
     */
    fun onRouteItemClick(position: Int, itemObject: Any) {
        showPathDialog(itemObject as Route)
    }

    /**
     * Goes through the dispatcher so it behaves like the system back action; no result is set, so
     * the caller gets RESULT_CANCELED.
     */
    fun onBackClick(v: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Returns the whole list, including untouched entries, under "stop_arrivals" inside the
     * "extra-stop-arrivals" bundle. This is the same shape setupViews reads, so the caller can
     * pass it straight back in.
     */
    fun onAcceptClick(v: View) {
        val intent = Intent()
        val extrasBundle = Bundle()
        extrasBundle.putParcelableArrayList("stop_arrivals", selectedArrivals)
        intent.putExtra("extra-stop-arrivals", extrasBundle)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun setupViews() {
        stop = intent.getParcelableExtra("extra-stop")
        binding.toolbarLayout.searchIcon.setColorFilter(resources.getColor(R.color.holo_orange_light))
        val extras: Bundle? = intent.getBundleExtra("extra-stop-arrivals")
        selectedArrivals = extras?.getParcelableArrayList<StopArrival>("stop_arrivals") as ArrayList<StopArrival>?
        if (selectedArrivals == null) {
            finish()
        }
        // Screen readers announce a fixed description for the search field instead of its text.
        binding.toolbarLayout.searchInput.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.text = getString(R.string.input_line_description)
            }
        })
        // Stays disabled until onRoutesLoaded has a non-empty list.
        binding.toolbarLayout.searchInput.isEnabled = false
        binding.toolbarLayout.clearButton.setOnClickListener(this::onClearSearchClick)
        val toolbar = binding.toolbarLayout.toolbar
        setSupportActionBar(toolbar)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val mDividerItemDecoration =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        mDividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider))
        binding.recyclerView.addItemDecoration(mDividerItemDecoration)


        // Loads routes asynchronously; the result is handled in onRoutesLoaded.
        getAllRoutes(cityConfig, requestParams).addOnCompleteListener(this::onRoutesLoaded)
        binding.toolbarLayout.backButton.setOnClickListener(this::onBackClick)
        binding.acceptButton.setOnClickListener(this::onAcceptClick)
    }

    /**
     * Shows the progress view, then fetches the route's trips inside a coroutine on the main
     * dispatcher. The dialog is built only when a city config exists and getTrips returns a
     * result.
     */
    fun showPathDialog(route: Route) {
        binding.progressView.visibility = View.VISIBLE
        uiScope
            .launch(Dispatchers.Main) {
                val tripsObject = cityConfig?.let { getTrips(it, route.routeId) }
                if (tripsObject == null) {
                    binding.progressView.visibility = View.GONE
                    return@launch
                }
                val tripsDialog = Dialog(this@StopAddRoutesActivity)
                tripsDialog.setContentView(R.layout.dialog_select_path)
                tripsDialog.setCancelable(true)
                tripsDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                val btnAccept: Button = tripsDialog.findViewById(R.id.btnAccept)
                val btnCancel: Button = tripsDialog.findViewById(R.id.btnCancel)
                val recyclerPathSelect: RecyclerView =
                    tripsDialog.findViewById(R.id.recyclerView_select_path)
                recyclerPathSelect.layoutManager =
                    LinearLayoutManager(this@StopAddRoutesActivity, RecyclerView.VERTICAL, false)
                val mDividerItemDecoration =
                    DividerItemDecoration(this@StopAddRoutesActivity, DividerItemDecoration.VERTICAL)
                mDividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider))
                recyclerPathSelect.addItemDecoration(mDividerItemDecoration)
                // Every check toggle in the dialog goes to applyPathSelection, along with the
                // route and the trips JSON captured from this call.
                val onPathSelect = AnalyticsLogger.PathSelectListener {
                    trip, checked, position -> applyPathSelection(route, tripsObject, trip, checked, position)
                }
                // The adapter outlives each dialog, so later openings replace its data. While
                // selectedArrivals is null, the adapter is neither created nor updated.
                if (pathAdapter == null) {

                    pathAdapter =
                        selectedArrivals?.let { arrivals ->
                            return@let PathSelectAdapter(tripsObject, arrivals, onPathSelect)
                        }
                } else {

                    selectedArrivals?.let { arrivals ->
                        pathAdapter?.updateData(tripsObject, arrivals, onPathSelect)
                        pathAdapter?.notifyDataSetChanged()
                    }
                }
                recyclerPathSelect.adapter = pathAdapter


                // Accept merges the staged changes. Cancel, the back key or a tap outside (the
                // dialog is cancelable) discard them.
                btnAccept.setOnClickListener {
                    confirmPathSelection(
                        tripsDialog,
                        route,
                        tripsObject,
                        onPathSelect
                    )
                }


                btnCancel.setOnClickListener { cancelPathSelection(tripsDialog) }


                tripsDialog.setOnCancelListener(this@StopAddRoutesActivity::clearSelectionOnDismiss)

                findViewById<View>(R.id.favPlacesProgressView).visibility =
                    View.GONE

                tripsDialog.show()
            }
    }

    /**
     * Stages one toggle. Example: checking a trip with route id "12" stages a new arrival and
     * drops any staged removal for "12", so uncheck followed by check nets out. Unchecking drops a
     * staged addition for 12 if there is one; otherwise it stages a removal.
     */
    private fun applyPathSelection(
        route: Route,
        tripsObject: JSONObject,
        trip: Trip,
        checked: Boolean,
        position: Int
    ) {
        // Destructures by Trip's component order, so reordering Trip's properties changes what
        // each name binds to.
        val (tripId, tripCode, tripRouteId, headsign, direction, shapeId, tripStops, tripName, reports) = trip
        if (checked) {
            // Registra el recorrido marcado como nueva llegada a la parada
            if (stop?.transportType?.transportTypeId != null) {
                if (stop?.transportType?.name != null) {
                    val stopId = stop?.stopId
                    val cityId = cityConfig?.cityId.toString()
                    val routeName = route.getRouteName()
                    // getString throws JSONException if the trips object lacks "route_color".
                    val routeColor = tripsObject.getString("route_color")
                    val transportType = TransportType(
                        stop?.transportType?.transportTypeId!!,
                        stop?.transportType?.name!!,
                        stop?.transportType?.icon,
                        null,
                        null,
                        false,
                        null
                    )
                    val newRoute = Route(
                        0L, cityId, tripCode, null, routeName, null, headsign, null, routeColor, false,
                        null, null, null, null, transportType, false, null, false, null, null
                    )
                    val newTrip = Trip(
                        tripId, tripCode, tripRouteId, headsign, direction, shapeId, tripStops, tripName,
                        reports, newRoute, 0, null, null
                    )
                    // Fields this screen does not know are filled with empty strings, zeros, false
                    // or null.
                    addedArrivals.add(
                        StopArrival(
                            tripRouteId, "", "", stopId, null, newTrip, null, false, null, 0, false,
                            false, 0L, "", null, false, null
                        )
                    )
                }
            }
            val removedArrival = findRemovedArrivalById(tripRouteId)
            if (removedArrival != null) {
                removedArrivals.remove(removedArrival)
            }
        } else {
            // Si el recorrido se habia agregado en este dialogo se descarta, si no se marca para quitar
            val addedArrival = tripRouteId.toIntOrNull()?.let { findAddedArrivalById(it) }
            if (addedArrival != null) {
                addedArrivals.remove(addedArrival)
            } else {
                if (stop?.transportType?.transportTypeId != null) {
                    if (stop?.transportType?.name != null) {
                        val stopId = stop?.stopId
                        val cityId = cityConfig?.cityId.toString()
                        // Unlike the checked branch, the route name here comes from the JSON
                        // "route_short_name" rather than from the Route.
                        val routeShortName = tripsObject.getString("route_short_name")
                        val routeColor = tripsObject.getString("route_color")
                        val transportType = TransportType(
                            stop?.transportType?.transportTypeId!!,
                            stop?.transportType?.name!!,
                            stop?.transportType?.icon,
                            null,
                            null,
                            false,
                            null
                        )
                        val newRoute = Route(
                            0L, cityId, tripCode, null, routeShortName, null, headsign, null, routeColor, false,
                            null, null, null, null, transportType, false, null, false, null, null
                        )
                        val newTrip = Trip(
                            tripId, tripCode, tripRouteId, headsign, direction, shapeId, tripStops, tripName,
                            reports, newRoute, 0, null, null
                        )
                        // confirmPathSelection removes with List.remove, so this takes effect only
                        // if selectedArrivals holds an element equal to this newly built arrival
                        // under StopArrival's equals.
                        removedArrivals.add(
                            StopArrival(
                                tripRouteId, "", "", stopId, null, newTrip, null, false, null, 0, false,
                                false, 0L, "", null, false, null
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Appends the staged additions that are not already contained, then applies the removals. It
     * then clears the staging lists, refreshes both adapters and dismisses the dialog.
     */
    private fun confirmPathSelection(
        dialog: Dialog,
        route: Route,
        tripsObject: JSONObject,
        onPathSelect: AnalyticsLogger.PathSelectListener
    ) {
        for (arrival in addedArrivals) {
            if (selectedArrivals?.contains(arrival) == false) {
                selectedArrivals?.add(arrival)
            }
        }
        for (arrival in removedArrivals) {
            selectedArrivals?.remove(arrival)
        }
        routes?.let { it[it.indexOf(route)] }
        addedArrivals.clear()
        removedArrivals.clear()
        selectedArrivals?.let { arrivals ->
            pathAdapter?.updateData(tripsObject, arrivals, onPathSelect)
            pathAdapter?.notifyDataSetChanged()
        }
        routeAdapter?.updateRoutes(routes ?: arrayListOf())
        routeAdapter?.notifyDataSetChanged()
        dialog.dismiss()
    }

    /**
     * dismiss() does not fire the cancel listener, so the staging lists are cleared here as well.
     */
    private fun cancelPathSelection(dialog: Dialog) {
        addedArrivals.clear()
        removedArrivals.clear()
        dialog.dismiss()
    }

    /**
     * Cancel listener for the back key and outside taps; the dialog argument is unused.
     */
    private fun clearSelectionOnDismiss(dialog: DialogInterface) {
        addedArrivals.clear()
        removedArrivals.clear()
    }

    /**
     * Parses each staged trip routeId as an Int; null or non-numeric ids never match. Returns the
     * first match.
     */
    fun findAddedArrivalById(arrivalID: Int): StopArrival? {
        for (selectedStopArrivals in addedArrivals) {
            val routeID =
                selectedStopArrivals.trip.routeId?.toIntOrNull()
            if (routeID != null && routeID == arrivalID) {
                return selectedStopArrivals
            }
        }
        return null
    }

    /**
     * Compares route ids as strings, unlike findAddedArrivalById; returns the first match.
     */
    fun findRemovedArrivalById(arrivalID: String): StopArrival? {
        for (selectedStopArrivals in removedArrivals) {
            if (selectedStopArrivals.trip.routeId == arrivalID) {
                return selectedStopArrivals
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStopAddRoutesBinding.inflate(layoutInflater)
        val view: View = binding.root
        setContentView(view)
        // Must be read before setupViews, which passes it to getAllRoutes.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        if (cityConfig == null) {
            finish()
        }
        setupViews()
    }

    override fun onDestroy() {
        // Cancels the trip-fetch coroutine before the activity's own teardown.
        uiScope.cancel()
        super.onDestroy()
    }
}
