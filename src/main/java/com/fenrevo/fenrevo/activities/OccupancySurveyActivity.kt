/*
 * Shows a four-option survey on how crowded the vehicle on the user's current leg is, and sends
 * the chosen level to the server. onCreate puts the leg into the shared l0.r: a leg already stored
 * there, the intent's leg, or the result of l0.d0 over the result's secondary legs. It then fills
 * the labels and the list and hands a bundle of user and leg fields to l0.O0. A pick from the list
 * only stores the option's value. The submit button sends a vehicle_unit JSON body with PUT on the
 * IO dispatcher; on success it passes a second bundle to l0.O0, cancels notification 2001 and
 * finishes.
 */
package com.fenrevo.fenrevo.activities

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.model.LatLng
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.N4.K2
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.B
import com.microsoft.clarity.d5.l0
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.services.TripCompanionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import pe.treep.app.R

class OccupancySurveyActivity : b() {

    /**
     * View binding for the layout. binding.f is shown while the request runs and hidden again if
     * it fails, binding.h holds the option list, binding.i submits and binding.e closes.
     */
    lateinit var binding: B
    /**
     * Stays -1 until the user picks an option, then holds that item's value, 1 to 4, which is sent
     * as crowded_value. A failed submit does not reset it, so the user can retry without picking
     * again.
     */
    private var selectedValue: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = B.c(layoutInflater)
        setContentView(binding.root)
        // l0.r lives outside this activity and is checked before the intent, so a leg already
        // stored there wins over extra-current-leg. The submit coroutine reads l0.r again when it
        // runs, so it sends whatever leg l0.r holds at that moment.
        if (l0.r == null) {
            l0.r = intent.getParcelableExtra("extra-current-leg")
        }

        // No leg was passed in: pick the closest trip leg from the result's secondary legs
        if (l0.r == null) {
            val commonResult =
                intent.getParcelableExtra<CommonResult>("extra-common-result")


            // Without an extra-common-result, legs stays null, and l0.d0 receives null together
            // with the user's position and the ONLY_TRIPS scope.
            var legs: ArrayList<Leg>? = null
            if (commonResult != null) {
                legs = commonResult.secondaryLegs
            }
            val currentLat = UalabeeUser.getInstance().location.latitude
            val currentLng = UalabeeUser.getInstance().location.longitude
            l0.r = l0.d0(legs, LatLng(currentLat, currentLng), TripCompanionService.LegScope.ONLY_TRIPS)
        }
        // Both labels use the R.string.line format, the first with the leg's route and the second
        // with its headsign.
        binding.l.text = getString(R.string.line, l0.r.route)
        binding.k.text = getString(R.string.line, l0.r.headsign)
        binding.e.setOnClickListener { view -> onCloseClicked(view) }
        // Each option carries the value that becomes crowded_value, from 1 for the first item to 4
        // for the last, and all start with selected false.
        val items: ArrayList<OccupancyItem?> = ArrayList<OccupancyItem?>()
        items.add(
            OccupancyItem(
                getString(R.string.occupancy_item_title_1),
                getString(R.string.occupancy_item_subtitle_1), R.drawable.ic_crowd_level_1,
                false, 1
            )
        )
        items.add(
            OccupancyItem(
                getString(R.string.occupancy_item_title_2),
                getString(R.string.occupancy_item_subtitle_2), R.drawable.ic_crowd_level_2,
                false, 2
            )
        )
        items.add(
            OccupancyItem(
                getString(R.string.occupancy_item_title_3),
                getString(R.string.occupancy_item_subtitle_3), R.drawable.ic_crowd_level_3,
                false, 3
            )
        )
        items.add(
            OccupancyItem(
                getString(R.string.occupancy_item_title_4),
                getString(R.string.occupancy_item_subtitle_4), R.drawable.ic_crowd_level_4,
                false, 4
            )
        )

        // The adapter passes the position and the item. onOptionSelected ignores the position and
        // keeps only the item's value, so the last pick before submit is the one sent.
        val onOptionSelected = l0.Q { position, item ->
            this.onOptionSelected(
                position,
                item
            )
        }

        val adapter = K2(items, onOptionSelected)
        binding.h.setLayoutManager(
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
        )
        binding.h.setAdapter(adapter)

        // Built once per onCreate from the UalabeeUser singleton, l0.d_3 and l0.r. The success
        // path later builds a bundle with the same keys plus crowded_value and
        // trip_mode_started_from.
        val bundle = Bundle()
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("city_id", l0.d_3.toString())
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putInt("transportation_type_id", l0.r.transportTypeId)
        bundle.putString("stop_from_address", l0.r.from.name)
        bundle.putDouble("stop_from_lat", l0.r.from.lat)
        bundle.putDouble("stop_from_lng", l0.r.from.lon)
        bundle.putString("stop_to_address", l0.r.to.name)
        bundle.putDouble("stop_to_lat", l0.r.to.lat)
        bundle.putDouble("stop_to_lng", l0.r.to.lon)
        bundle.putString(
            "search_uuid",
            UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp
        )
        // A WALK leg omits the trip, route, line and stop-id keys. The id key and the code key of
        // each stop both carry that stop's stopId.
        if (l0.r.mode != "WALK") {
            bundle.putString("trip_id", l0.r.tripId)
            if (l0.r.affected != null) {
                bundle.putBoolean("affected", l0.r.affected!!)
            }
            bundle.putString("route_id", l0.r.routeId)
            bundle.putString("route_name", l0.r.headsign)
            bundle.putString("line_id", l0.r.shapeId)
            bundle.putString("line_name", l0.r.route)
            bundle.putString("stop_from_id", l0.r.from.stopId)
            bundle.putString("stop_from_code", l0.r.from.stopId)
            bundle.putString("stop_to_id", l0.r.to.stopId)
            bundle.putString("stop_to_code", l0.r.to.stopId)
        }
        // lat and lng are added only when the user's location is known; otherwise the keys are
        // absent rather than zero.
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }

        l0.O0(this, "occupancy_survey_notification_clicked", bundle)
        binding.i.setOnClickListener { view -> onSubmitClicked(view) }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun onOptionSelected(position: Int, item: Any?) {
        selectedValue = (item as OccupancyItem).value
    }

    private fun onSubmitClicked(view: View) {
        // Without a pick, a long toast asks for an option and no request is made.
        if (selectedValue == -1) {
            Toast.makeText(this, R.string.please_select_an_option, Toast.LENGTH_LONG).show()
            return
        }

        // GlobalScope is not tied to the activity, so the request and the UI steps after it still
        // run if the activity is closed first. Work outside withContext runs on Main.
        GlobalScope.launch(Dispatchers.Main) {
            binding.f.visibility = View.VISIBLE
            // updated is true only when a response came back, it has a result field and getBoolean
            // reads that field as true. A null response or a missing field gives false.
            val updated = withContext(Dispatchers.IO) {
                val baseUrl: String = h.g()
                // The path is appended directly to the string from h.g(), with no separator added
                // here.
                val urlString = "$baseUrl" + "tripMode/setVehiclePassengerCrowd"
                val params = JSONObject()
                run {
                    val vehicleUnit = JSONObject()
                    vehicleUnit.put("city_id", l0.d_3)
                    // The location fields are only added when the location is known, as in the
                    // analytics bundles.
                    val location = UalabeeUser.getInstance().location
                    if (location != null) {
                        vehicleUnit.put("lng", location.longitude)
                        vehicleUnit.put("lat", location.latitude)
                        vehicleUnit.put("timestamp", location.time)
                    }
                    // crowded_value is the 1-to-4 option value. The trip and stop fields below
                    // follow the same WALK rule as the bundles.
                    vehicleUnit.put("transport_type_id", l0.r.transportTypeId)
                    vehicleUnit.put("crowded_value", selectedValue)
                    if (l0.r.mode != "WALK") {
                        vehicleUnit.put("trip_id", l0.r.tripId)
                        vehicleUnit.put("shape_id", l0.r.shapeId)
                        vehicleUnit.put("trip_headsign", l0.r.headsign)
                        vehicleUnit.put("route_id", l0.r.routeId)
                        vehicleUnit.put("route_short_name", l0.r.routeShortName)
                        // Both closest-stop keys come from l0.u.stopId, a shared value separate
                        // from the leg in l0.r.
                        vehicleUnit.put("closest_stop_code", l0.u.stopId)
                        vehicleUnit.put("closest_stop_id", l0.u.stopId)
                    }
                    params.put("vehicle_unit", vehicleUnit)
                }
                val versionCode = a.a
                // The body goes out with the method string PUT, a.a and null. The reply is read
                // below as a JSON object.
                val response = h.r(urlString, params, "PUT", versionCode, null)
                if (response != null) {
                    // opt returns null if "result" is missing, so this print is safe before the has
                    // check on the next line.
                    println("vehicle_unit = " + response.opt("result"))
                    return@withContext if (response.has("result")) response.getBoolean("result") else false
                }
                false
            }
            // On success a second bundle goes to l0.O0, notification 2001 is cancelled, a short
            // toast confirms and the activity finishes. On failure the progress view is hidden and
            // the activity stays open with the same selection.
            if (updated) {
                val bundle = Bundle()
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                bundle.putString("city_id", l0.d_3.toString())
                bundle.putString("user_id", UalabeeUser.getInstance().userId)
                bundle.putInt("transportation_type_id", l0.r.transportTypeId)
                bundle.putString("stop_from_address", l0.r.from.name)
                bundle.putDouble("stop_from_lat", l0.r.from.lat)
                bundle.putDouble("stop_from_lng", l0.r.from.lon)
                bundle.putString("stop_to_address", l0.r.to.name)
                bundle.putDouble("stop_to_lat", l0.r.to.lat)
                bundle.putDouble("stop_to_lng", l0.r.to.lon)
                bundle.putInt("crowded_value", selectedValue)
                bundle.putString(
                    "search_uuid", UalabeeUser.getInstance().userId + "_" +
                            UalabeeUser.getInstance().lastSearchTimestamp
                )
                if (l0.r.mode != "WALK") {
                    bundle.putString("trip_id", l0.r.tripId)
                    val affected = l0.r.affected
                    if (affected != null) {
                        bundle.putBoolean("affected", affected)
                    }
                    bundle.putString("route_id", l0.r.routeId)
                    bundle.putString("route_name", l0.r.headsign)
                    bundle.putString("line_id", l0.r.shapeId)
                    bundle.putString("line_name", l0.r.route)
                    bundle.putString("stop_from_id", l0.r.from.stopId)
                    bundle.putString("stop_from_code", l0.r.from.stopId)
                    bundle.putString("stop_to_id", l0.r.to.stopId)
                    bundle.putString("stop_to_code", l0.r.to.stopId)
                }
                if (UalabeeUser.getInstance().location != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                // Null when the activity was started without extra-started-from.
                bundle.putString(
                    "trip_mode_started_from",
                    intent.getStringExtra("extra-started-from")
                )
                l0.O0(this@OccupancySurveyActivity, "vehicle_ocupancy_survey_response", bundle)
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(2001)
                Toast.makeText(this@OccupancySurveyActivity, R.string.successfully_registered, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this@OccupancySurveyActivity, R.string.failure_update, Toast.LENGTH_SHORT).show()
                binding.f.visibility = View.GONE
            }
        }
    }

    /**
     * l0.x is started only when this activity is the root of its task, and that happens before
     * super.onDestroy.
     */
    override fun onDestroy() {
        if (isTaskRoot) {
            startActivity(l0.x)
        }
        super.onDestroy()
    }

    /**
     * One survey option. value is what submit sends, and selected is the only field that can
     * change after construction.
     */
    @Parcelize
    data class OccupancyItem(
        val title: String,
        val subtitle: String,
        val icon: Int,
        var selected: Boolean,
        val value: Int
    ) : Parcelable

    companion object
}
