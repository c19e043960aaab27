/*
 * Shows one transit line in a two-page tab view (route and status) and lets the user favorite it,
 * share it, report its path or suggest a path edit. With a city config in the intent extras,
 * onCreate calls setupViews at once. Without one, handleDeepLink parses the link, reads a cached
 * or fetched config and loads favorites before setupViews runs. setupViews starts a main-thread
 * coroutine that fetches the line's trips, rebuilds route and picks trip, while the companion
 * object's static callbacks finish the Firestore, messaging and SQLite tasks started from the UI.
 * cityConfig, route, trip, shapeId and openStatus are the state all these paths share.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ActionType
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PuntoRecorrido
import com.fenrevo.fenrevo.objects.Recorrido
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.fenrevo.fenrevo.tasks.getCityConfig
import com.fenrevo.fenrevo.tasks.getTrips
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.DocumentReference
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.H
import com.microsoft.clarity.U4.Q0
import com.microsoft.clarity.U4.h0
import com.microsoft.clarity.V4.P0
import com.microsoft.clarity.V4.X0
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import com.varunest.sparkbutton.SparkEventListener
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R

class RouteDetailsActivity : b() {

    /**
     * The three listeners are lateinit and are only assigned near the end of setupViews, so
     * showOptionsDialog, which passes them to h0.a, must not run before setupViews has been
     * called.
     */
    lateinit var editPathClickListener: l0.F
    lateinit var reportRouteClickListener: l0.Y
    lateinit var shareRouteClickListener: l0.c0
    /**
     * Set from the "extra-open-status" extra or from a trailing "status" segment in a deep link;
     * when true, the setupViews coroutine switches the pager to page 1, the status tab.
     */
    private var openStatus = false

    private lateinit var binding: H

    private lateinit var routeDetailsFragment: P0
    private lateinit var routeStatusFragment: X0

    /**
     * Holds this activity from onCreate on, and is the context handed to l0.B1, l0.o1 and
     * Route.updateFavRouteSQLite in onFavoriteClicked.
     */
    private var currentActivity: RouteDetailsActivity? = null

    private var cityConfig: ConfigCiudad? = null
    private var route: Route? = null

    private var prefs: SharedPreferences? = null

    private var connectivityReceiver: BroadcastReceiver? = null

    /**
     * Assigned only inside the setupViews coroutine from the getTrips result, so nothing outside
     * that coroutine can read it safely before the fetch finishes.
     */
    private lateinit var routeTripsObj: JSONObject

    private var trips: ArrayList<Trip>? = null
    /**
     * True when onCreate found no city config extra and went through handleDeepLink; setupTabs
     * passes it to P0.c, and the coroutine then passes the rebuilt route to
     * routeDetailsFragment.T0 only in this case.
     */
    private var fromDeepLink = false
    private var trip: Trip? = null
    private var routeTripsArray: JSONArray? = null

    /**
     * The "-1" and -1 values mean "not given": handleDeepLink finishes the activity when cityId or
     * routeId is still at its default, and a shapeId of "-1" keeps the default direction-0 trip in
     * setupViews.
     */
    private var routeTripsJson = ""
    private var routeId = "-1"
    private var shapeId = "-1"
    private var cityId = -1
    /**
     * Kept so onDestroy can cancel the trips coroutine; without that the coroutine could keep
     * touching binding and fragments after the activity is destroyed.
     */
    private var tripsJob: Job? = null

    companion object {
        /**
         * Sends a path review written in the report dialog as a new document in the "feedback"
         * collection reached through l0.h0(), marked with delete false and status pending;
         * completion goes to onPathReviewSent. Empty text only shows a toast.
         */
        @JvmStatic
        fun onSendReportClicked(
            button: Button,
            text: EditText,
            activity: RouteDetailsActivity,
            dialog: Dialog,
            view: View,
        ) {
            // The trim predicate drops leading and trailing characters with codes up to the space
            // character, control characters included, so text made only of spaces or tabs counts
            // as empty and gets the missing-content toast.
            val content = text.text.toString().trim { it <= ' ' }
            if (content.length > 0) {
                // Disabled while the write is in flight so repeated taps do not send duplicates;
                // onPathReviewSent enables it again on both success and failure.
                button.isEnabled = false
                val data = HashMap<String, Any?>()
                data["feedback"] = content
                data["user_id"] = FirebaseAuth.getInstance().currentUser?.uid
                data["os"] = "Android"
                data["os_version"] = Build.VERSION.SDK_INT
                data["os_version_name"] = Build.VERSION.RELEASE
                data["app_version"] = com.microsoft.clarity.L4.a.a
                // A server-side timestamp; requestReport orders this user's pending reports by it
                // and measures their age against the device clock.
                data["timestamp"] = FieldValue.serverTimestamp()
                data["type"] = "path_review"
                // The safe-call reads store null for these fields when cityConfig or trip are not
                // loaded yet.
                data["current_city_id"] = activity.cityConfig?.cityId
                data["path_id"] = activity.trip?.shapeId
                data["delete"] = false
                data["status"] = "pending"
                val tasks = ArrayList<Task<*>>()
                tasks.add(
                    l0.h0().collection("feedback")
                        .add(data).addOnCompleteListener { onPathReviewSent(button, dialog, activity, it) }
                )
            } else {
                Toast.makeText(activity, R.string.send_stop_report_miss_content, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Completion of a path review write. On success it closes the dialog, shows a custom toast
         * with the points configured for the "path_review" action and logs the event with delete
         * false; on failure the dialog stays open so the text can be sent again.
         */
        @JvmStatic
        fun onPathReviewSent(
            button: Button,
            dialog: Dialog,
            thisActivity: RouteDetailsActivity,
            it: Task<*>,
        ) {
            button.isEnabled = true
            // 2. Chequear éxito del envío y loggear el evento
            if (it.isSuccessful) {
                dialog.dismiss()
                // Stays 0 when the cached list is empty or holds no "path_review" entry, so the
                // toast then reads "+ 0 points".
                var score: Long = 0
                val listType: Type = TypeToken.getParameterized(ArrayList::class.java, ActionType::class.java).type
                // The cached action types are re-read from preferences to find the points for this
                // action; an empty or missing preference gives an empty list.
                MapsActivity.actionTypes = Gson().fromJson<Any>(thisActivity.prefs?.getString("pref-action-types", ""), listType) as ArrayList<ActionType?>? ?: ArrayList()
                // If several entries share the id, the last one's pendingScore wins; the non-null
                // assertion requires the cached list to hold no null elements.
                for (actionType in MapsActivity.actionTypes) {
                    if (actionType!!.id.equals("path_review")) {
                        score = actionType.pendingScore
                    }
                }
                val inflater = thisActivity.layoutInflater
                val myLayout = inflater.inflate(
                    R.layout.toast_added_points,
                    thisActivity.findViewById(R.id.toast_layout),
                )
                var text: String = "+ $score "
                // Picks singular or plural: score 1 gives "+ 1 " followed by the point string,
                // score 5 gives "+ 5 " followed by the points string.
                text += if (score == 1L) {
                    thisActivity.getString(R.string.point)
                } else {
                    thisActivity.getString(R.string.points)
                }
                myLayout?.findViewById<ImageView>(R.id.ivProfilePicture)?.setImageURI(FirebaseAuth.getInstance().currentUser?.photoUrl)
                myLayout?.findViewById<TextView>(R.id.text)?.text = text
                val toast = Toast(thisActivity)
                toast.view = myLayout
                toast.show()
                // Review and removal both log "path_report_button_send"; the delete flag, false
                // here and true in onPathRemovalSent, tells them apart.
                thisActivity.logEvent("path_report_button_send", false)
            } else {
                it.exception?.printStackTrace()
                // Crashlytics only gets the exception when the task carries one; the error toast
                // is shown either way.
                if (it.exception != null) {
                    FirebaseCrashlytics.getInstance().recordException(it.exception!!)
                }
                Toast.makeText(thisActivity, R.string.send_stop_report_error, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Same document as onSendReportClicked but with delete true, marking the report as a
         * request to remove the path; it disables the button passed as button and hands completion
         * to onPathRemovalSent.
         */
        @JvmStatic
        fun onDeleteReportClicked(
            text: EditText,
            button: Button,
            activity: RouteDetailsActivity,
            button2: Button,
            dialog: Dialog,
            view: View,
        ) {
            val content = text.text.toString().trim { it <= ' ' }
            if (content.length > 0) {
                button.isEnabled = false
                val data = HashMap<String, Any?>()
                data["feedback"] = content
                data["user_id"] = FirebaseAuth.getInstance().currentUser?.uid
                data["os"] = "Android"
                data["os_version"] = Build.VERSION.SDK_INT
                data["os_version_name"] = Build.VERSION.RELEASE
                data["app_version"] = com.microsoft.clarity.L4.a.a
                data["timestamp"] = FieldValue.serverTimestamp()
                data["type"] = "path_review"
                data["current_city_id"] = activity.cityConfig?.cityId
                data["path_id"] = activity.trip?.shapeId
                // The only field that differs from onSendReportClicked's document; requestReport's
                // duplicate check does not filter on it, so a pending removal also counts as a
                // pending path review.
                data["delete"] = true
                data["status"] = "pending"
                val tasks = ArrayList<Task<*>>()
                tasks.add(
                    l0.h0().collection("feedback")
                        .add(data).addOnCompleteListener { onPathRemovalSent(button, dialog, activity, it) },
                )
            } else {
                Toast.makeText(activity, R.string.send_stop_report_miss_content, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Completion of a path removal write; works like onPathReviewSent but takes points from
         * the "path_removal" action, shows the toast for LENGTH_LONG and logs with delete true.
         */
        @JvmStatic
        fun onPathRemovalSent(
            button: Button,
            dialog: Dialog,
            thisActivity: RouteDetailsActivity,
            it: Task<*>,
        ) {
            button.isEnabled = true
            // 2. Chequear éxito del envío y loggear el evento
            if (it.isSuccessful) {
                dialog.dismiss()
                var score: Long = 0
                val listType: Type = TypeToken.getParameterized(ArrayList::class.java, ActionType::class.java).type
                // Same cached action-type parse as onPathReviewSent, kept in a local first and
                // then stored in MapsActivity.actionTypes before the score loop reads it.
                val actionTypes = Gson().fromJson<Any>(thisActivity.prefs?.getString("pref-action-types", ""), listType) as ArrayList<ActionType?>? ?: ArrayList()
                MapsActivity.actionTypes = actionTypes
                for (actionType in MapsActivity.actionTypes) {
                    if (actionType!!.id.equals("path_removal")) {
                        score = actionType.pendingScore
                    }
                }
                val inflater = thisActivity.layoutInflater
                val myLayout = inflater.inflate(
                    R.layout.toast_added_points,
                    thisActivity.findViewById(R.id.toast_layout),
                )
                var text: String = "+ $score "
                text += if (score == 1L) {
                    thisActivity.getString(R.string.point)
                } else {
                    thisActivity.getString(R.string.points)
                }
                myLayout?.findViewById<ImageView>(R.id.ivProfilePicture)?.setImageURI(FirebaseAuth.getInstance().currentUser?.photoUrl)
                myLayout?.findViewById<TextView>(R.id.text)?.text = text
                val toast = Toast(thisActivity)
                toast.view = myLayout
                toast.duration = Toast.LENGTH_LONG
                toast.show()
                thisActivity.logEvent("path_report_button_send", true)
            } else {
                it.exception?.printStackTrace()
                if (it.exception != null) {
                    FirebaseCrashlytics.getInstance().recordException(it.exception!!)
                }
                Toast.makeText(thisActivity, R.string.send_stop_report_error, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Runs after getCityConfig when the cached config belonged to another city; a failed task
         * or null result leaves the activity without views. On success the config is stored here
         * and in CityData, then favorites load before setupViews.
         */
        @JvmStatic
        fun onCityConfigLoaded(
            activity: RouteDetailsActivity,
            it: Task<*>,
        ) {
            if (it.isSuccessful && it.result != null) {
                activity.cityConfig = it.result as ConfigCiudad?
                CityData.getInstance().config = activity.cityConfig
                // Favorites are loaded before setupViews so that updateFavoriteState, called from
                // the coroutine, can find this line among them.
                UalabeeUser.getInstance().loadFavRoutes(activity).addOnCompleteListener { onFavRoutesLoadedWithCity(activity, it) }
            }
        }

        /**
         * Reached only through onCityConfigLoaded, where cityConfig was just set, so setupViews
         * runs; the offline toast covers the branch where no config is present.
         */
        @JvmStatic
        fun onFavRoutesLoadedWithCity(
            thisActivity: RouteDetailsActivity,
            it: Task<*>,
        ) {
            if (thisActivity.cityConfig != null) {
                thisActivity.setupViews()
            } else if (!thisActivity.isNetworkAvailable()) {
                Toast.makeText(thisActivity, R.string.connection_error, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Ignores the task's outcome: setupViews runs whether or not the favorites finished
         * loading.
         */
        @JvmStatic
        fun onFavRoutesReady(thisActivity: RouteDetailsActivity, it: Task<*>) {
            thisActivity.setupViews()
        }

        @JvmStatic
        fun onBackClicked(thisActivity: RouteDetailsActivity, view: View) {
            thisActivity.onBackPressedDispatcher.onBackPressed()
        }

        @JvmStatic
        fun onOptionsClicked(thisActivity: RouteDetailsActivity, view: View) {
            thisActivity.showOptionsDialog()
        }

        /**
         * When C.U() returns false the dialog from Q0.a() is shown under the tag
         * "update_app_request" and no edit request is made; otherwise requestEditPath runs.
         */
        @JvmStatic
        fun onEditPathClicked(thisActivity: RouteDetailsActivity) {
            if (!C.U()) {
                Q0.a().show(thisActivity.supportFragmentManager, "update_app_request")
                return
            }
            thisActivity.requestEditPath()
        }

        /**
         * Same C.U() gate as onEditPathClicked, leading to requestReport instead.
         */
        @JvmStatic
        fun onReportClicked(thisActivity: RouteDetailsActivity) {
            if (!C.U()) {
                Q0.a().show(thisActivity.supportFragmentManager, "update_app_request")
                return
            }
            thisActivity.requestReport()
        }

        /**
         * Logs a "path_share_clicked" analytics event with line, path, direction and user fields,
         * then builds a share deep link with preview texts and hands them to l0.l1.
         */
        @JvmStatic
        fun shareRoute(thisActivity: RouteDetailsActivity) {
            val mFirebaseAnalyticsBundle = Bundle()
            mFirebaseAnalyticsBundle.putString("path_id", thisActivity.trip?.shapeId)
            mFirebaseAnalyticsBundle.putString("line_id", thisActivity.route?.routeId)
            mFirebaseAnalyticsBundle.putString("line_name", thisActivity.route?.getRouteName())
            // "going" is true only for direction 0; a null trip gives false.
            mFirebaseAnalyticsBundle.putBoolean("going", thisActivity.trip?.directionId == 0)
            mFirebaseAnalyticsBundle.putString("city_id", thisActivity.cityConfig?.cityId.toString())
            if (UalabeeUser.getInstance().location != null) {
                mFirebaseAnalyticsBundle.putDouble("user_lat", UalabeeUser.getInstance().location.latitude)
                mFirebaseAnalyticsBundle.putDouble("user_lng", UalabeeUser.getInstance().location.longitude)
            }
            mFirebaseAnalyticsBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            mFirebaseAnalyticsBundle.putString("user_gender", UalabeeUser.getInstance().gender)
            mFirebaseAnalyticsBundle.putString("user_id", UalabeeUser.getInstance().userId)
            val mediumValue = "path_share_clicked"
            l0.O0(thisActivity, mediumValue, mFirebaseAnalyticsBundle)
            val displayName = FirebaseAuth.getInstance().currentUser?.displayName
            // The display name is URL-encoded, so spaces or symbols in it keep the query string
            // intact.
            val deepLink = "https://" + thisActivity.getString(R.string.deep_link_host) + "/routes/" + thisActivity.cityConfig?.cityId + "/" + thisActivity.route?.routeId + "/" + thisActivity.trip?.shapeId + "?invitedby=" + UalabeeUser.getInstance().userId + "&referrerName=" + Uri.encode(displayName) + "&logEvent=" + mediumValue
            // Without a route description the title carries only the line name; otherwise "ida"
            // for direction 0 or "vuelta" for any other direction is added.
            val previewTitle = if ((thisActivity.route?.routeDesc == null)) {
                thisActivity.getString(R.string.share_single_path_preview_title, thisActivity.route?.getRouteName())
            } else {
                val routeDirection = if ((thisActivity.trip?.directionId == 0)) {
                    "ida"
                } else {
                    "vuelta"
                }
                thisActivity.getString(R.string.share_path_preview_title, thisActivity.route?.getRouteName(), routeDirection)
            }
            val previewDescription = thisActivity.route?.routeDesc
            val shareEmailTitle = thisActivity.getString(R.string.shere_path_title)
            val shareEmailMessage = thisActivity.getString(R.string.share_path_description, thisActivity.getString(R.string.app_name))
            val routeIcon = thisActivity.route?.transportType?.icon
            l0.l1(deepLink, previewTitle, previewDescription, shareEmailTitle, shareEmailMessage, routeIcon, thisActivity, false, true)
        }

        /**
         * Starts the SQLite favorite toggle when l0.B1 returns true for currentActivity, otherwise
         * calls l0.o1. The view is made clickable again at the end of this call, before the SQLite
         * task has completed.
         */
        @JvmStatic
        fun onFavoriteClicked(thisActivity: RouteDetailsActivity, view: View) {
            thisActivity.binding.e.h.isClickable = false
            thisActivity.binding.e.h.isFocusable = false
            if (l0.B1(thisActivity.currentActivity)) {
                // A null route counts as not favorite and goes down the add branch.
                if (thisActivity.route?.favorite == true) {
                    Route.updateFavRouteSQLite(
                        thisActivity.currentActivity,
                        thisActivity.cityConfig?.cityId.toString(),
                        thisActivity.route?.routeId,
                        false,
                    ).addOnCompleteListener { onFavoriteRemoved(thisActivity, it) }
                } else {
                    Route.updateFavRouteSQLite(
                        thisActivity.currentActivity,
                        thisActivity.cityConfig?.cityId.toString(),
                        thisActivity.route?.routeId,
                        true,
                    ).addOnCompleteListener { onFavoriteAdded(thisActivity, it) }
                }
            } else {
                l0.o1(thisActivity.currentActivity, false, true)
            }
            thisActivity.binding.e.h.isClickable = true
            thisActivity.binding.e.h.isFocusable = true
        }

        /**
         * Clears the local favorite state first, then deletes the Firestore line document whose id
         * favRoutes stored for this route and unsubscribes from the line's topic. With no stored
         * document id, only the local state and the view change.
         */
        @JvmStatic
        fun onFavoriteRemoved(thisActivity: RouteDetailsActivity, task: Task<*>) {
            thisActivity.route?.favorite = false
            thisActivity.binding.e.h.setChecked(false)
            val tasks = ArrayList<Task<*>>()
            val favRoute = UalabeeUser.getInstance().favRoutes[thisActivity.route?.routeId]
            val documentId = favRoute?.getString("documentId")
            if (documentId != null) {
                val linesPath = "/users/" + FirebaseAuth.getInstance().currentUser?.uid + "/lines"
                tasks.add(
                    l0.h0().collection(linesPath).document(documentId).delete()
                        .addOnSuccessListener { UalabeeUser.getInstance().favRoutes.remove(thisActivity.route?.routeId) }
                        .addOnFailureListener { e ->
                            e.printStackTrace()
                            // A failed delete restores route.favorite to true; the favRoutes entry
                            // is kept because it is only removed on success.
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Toast.makeText(thisActivity, thisActivity.getString(R.string.error_saving_fav_route), Toast.LENGTH_SHORT).show()
                            thisActivity.route?.favorite = true
                        },
                )
                // Topic name example: city 7 and route "42" give "city_7_line_42"; onFavoriteAdded
                // subscribes to the same format.
                tasks.add(FirebaseMessaging.getInstance().unsubscribeFromTopic("city_" + thisActivity.cityConfig?.cityId + "_line_" + thisActivity.route?.routeId))
                // whenAllComplete waits for both tasks whatever their outcome; updateFavoriteState
                // can only re-check the view, never uncheck it.
                Tasks.whenAllComplete(tasks).addOnCompleteListener { thisActivity.updateFavoriteState() }
            }
        }

        /**
         * Proceeds only when the SQLite update's result is true; then it marks the view checked
         * with its animation, writes a line document under the user and subscribes to the line's
         * topic.
         */
        @JvmStatic
        fun onFavoriteAdded(thisActivity: RouteDetailsActivity, task: Task<*>) {
            if (task.result as Boolean) {
                thisActivity.route?.favorite = true
                thisActivity.binding.e.h.setChecked(true)
                thisActivity.binding.e.h.playAnimation()
                // Replaces any listener set earlier with one whose callbacks do nothing.
                thisActivity.binding.e.h.setEventListener(
                    object : SparkEventListener {
                        override fun onEvent(button: ImageView?, buttonState: Boolean) {}
                        override fun onEventAnimationEnd(button: ImageView?, buttonState: Boolean) {}
                        override fun onEventAnimationStart(button: ImageView?, buttonState: Boolean) {}
                    },
                )
                // Fields of the document added under /users/<uid>/lines; the timestamp is set by
                // the server.
                val data = HashMap<String, Any?>()
                data["city_id"] = thisActivity.cityConfig?.cityId.toString()
                data["color"] = thisActivity.route?.routeColor
                data["line_id"] = thisActivity.route?.routeId
                data["line_name"] = thisActivity.route?.getRouteName()
                data["timestamp"] = FieldValue.serverTimestamp()
                val tasks = ArrayList<Task<*>>()
                val linesPath = "/users/" + FirebaseAuth.getInstance().currentUser?.uid + "/lines"
                tasks.add(
                    l0.h0().collection(linesPath).add(data)
                        .addOnSuccessListener { documentReference ->
                            val favRoute = Bundle()
                            // The generated document id is stored under the route id, which is the
                            // key onFavoriteRemoved later reads to find the document to delete.
                            favRoute.putString("documentId", documentReference.id)
                            UalabeeUser.getInstance().favRoutes[thisActivity.route?.routeId] = favRoute
                        }
                        .addOnFailureListener { e ->
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Toast.makeText(thisActivity, R.string.error_saving_fav_route, Toast.LENGTH_SHORT).show()
                            // A failed write resets route.favorite only; nothing is stored in
                            // favRoutes for this route.
                            thisActivity.route?.favorite = false
                        },
                )
                tasks.add(FirebaseMessaging.getInstance().subscribeToTopic("city_" + thisActivity.cityConfig?.cityId + "_line_" + thisActivity.route?.routeId))
                Tasks.whenAllComplete(tasks).addOnCompleteListener { thisActivity.updateFavoriteState() }
            }
        }

        /**
         * Second step of requestEditPath: with the pending-edit query done, runs the same query
         * for status "revising" and passes both results to onEditsLoaded. shapeId is converted
         * with toInt(), so path_id is matched as a number.
         */
        @JvmStatic
        fun onPendingEditsLoaded(thisActivity: RouteDetailsActivity, pendingTask: Task<QuerySnapshot>) {
            l0.h0().collection("/global/maintenance/paths/")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
                .whereEqualTo("city_id", thisActivity.cityConfig?.cityId)
                .whereEqualTo("path_id", thisActivity.trip?.shapeId?.toInt())
                .whereEqualTo("status", "revising")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1L).get().addOnCompleteListener { revisingTask -> onEditsLoaded(pendingTask, thisActivity, revisingTask) }
        }

        /**
         * Both queries must succeed; when neither returns a document the new-path editor opens,
         * otherwise a dialog offers to open the user's existing suggestion.
         */
        @JvmStatic
        fun onEditsLoaded(pendingTask: Task<QuerySnapshot>, thisActivity: RouteDetailsActivity, revisingTask: Task<QuerySnapshot>) {
            if (revisingTask.isSuccessful) {
                if (pendingTask.isSuccessful) {
                    if (pendingTask.result.isEmpty && revisingTask.result.isEmpty) {
                        thisActivity.openNewPathEditor()
                    } else {
                        // ya hay una sugerencia del usuario por esta línea
                        val editDoc = (if (pendingTask.result.isEmpty) revisingTask.result else pendingTask.result).documents[0]
                        val dialog = Dialog(thisActivity)
                        dialog.setContentView(R.layout.dialog_stop_edit_report)
                        dialog.setCancelable(true)
                        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
                        val btnOk = dialog.findViewById<Button>(R.id.btnOk)
                        btnOk.setOnClickListener { view -> openEditPathActivity(dialog, thisActivity, editDoc, view) }
                        dialog.show()
                    }
                    // Logged in both success branches; a failed query only writes a debug log.
                    thisActivity.logEvent("path_edit_report_button", null)
                } else {
                    Log.d("RouteDetailsActivity", "Error getting documents: ", pendingTask.exception)
                }
            } else {
                Log.d("RouteDetailsActivity", "Error getting documents: ", revisingTask.exception)
            }
        }

        /**
         * Opens PathEditActivity for an existing suggestion: the trip's current shape goes in
         * "extra-path-points" and the suggestion's "polyline_after" in "extra-edit-path-points",
         * each point numbered by its position.
         */
        @JvmStatic
        fun openEditPathActivity(dialog: Dialog, thisActivity: RouteDetailsActivity, editDoc: DocumentSnapshot, view: View) {
            dialog.dismiss()
            val intent = Intent(thisActivity, PathEditActivity::class.java)
            Recorrido(thisActivity.trip?.shapeId, thisActivity.route?.getRouteName())
            val path = l0.N(thisActivity.trip?.shape)
            intent.putExtra("extra-route", thisActivity.route)
            intent.putExtra("extra-config-ciudad", thisActivity.cityConfig)
            intent.putExtra("extra-trip", thisActivity.trip)
            intent.putParcelableArrayListExtra("extra-path-points", ArrayList(path.map { PuntoRecorrido(true, it.latitude.toString(), it.longitude.toString(), path.indexOf(it).toLong(), 0, thisActivity.trip?.shapeId, 0, true) }))
            intent.putExtra("extra-edit-doc-id", editDoc.id)
            // true for direction 0, false for any other direction or a null trip.
            intent.putExtra("extra-path-type", thisActivity.trip?.directionId == 0)
            val pathEdit = l0.N(editDoc.get("polyline_after") as String?)
            val pointsEdit = ArrayList<PuntoRecorrido>()
            // A null or empty decoded polyline leaves pointsEdit empty, and the empty list is
            // still sent.
            if (pathEdit != null && !pathEdit.isEmpty()) {
                for (i in 0 until pathEdit.size) {
                    val latLng = pathEdit[i]
                    pointsEdit.add(
                        PuntoRecorrido(
                            true,
                            latLng.latitude.toString(),
                            latLng.longitude.toString(),
                            i.toLong(),
                            -1,
                            thisActivity.trip?.shapeId,
                            0,
                            true,
                            false,
                        ),
                    )
                }
            }
            intent.putParcelableArrayListExtra("extra-edit-path-points", pointsEdit)
            thisActivity.startActivity(intent)
        }
    }

    /**
     * Wires the toolbar and options listeners, builds the tabs, and starts the coroutine that
     * loads trips. Dispatchers.Main posts the coroutine body, so it runs after setupViews returns,
     * by which time setupTabs has assigned routeDetailsFragment and routeStatusFragment.
     */
    private fun setupViews() {
        setSupportActionBar(binding.e.e)
        binding.e.f.setOnClickListener { view -> onBackClicked(this, view) }
        tripsJob = GlobalScope.launch(Dispatchers.Main) {
            // Without a city config the coroutine ends here and nothing is fetched.
            val ciudad = cityConfig ?: return@launch
            try {
                // On the deep-link path route is still null, so the route id parsed from the link
                // is used.
                routeTripsJson = if (route == null) {
                    getTrips(ciudad, routeId).toString()
                } else {
                    getTrips(ciudad, route!!.routeId).toString()
                }
                routeTripsObj = JSONObject(routeTripsJson)
                val json = C.L()
                val tripsJson = routeTripsObj.getJSONArray("trips").toString()
                trips = json.decodeFromString<ArrayList<Trip>?>(tripsJson)
                var transportType: TransportType? = null
                // The last transport type whose routeType equals the response's route_type wins; a
                // null transportTypes list throws, and the outer catch prints it.
                for (type in cityConfig?.transportTypes!!) {
                    if (type.routeType != null) {
                        if (type.routeType == routeTripsObj.getInt("route_type")) {
                            transportType = type
                        }
                    }
                }
                // The route is rebuilt from the response, replacing any route from the extras,
                // with favorite false; updateFavoriteState later sets it. No matching transport
                // type makes route null, and later texts show a null short name.
                route = if (transportType != null) {
                    Route(
                        0L,
                        cityConfig?.cityId.toString(),
                        routeTripsObj.getString("route_id"),
                        routeTripsObj.getString("agency_id"),
                        routeTripsObj.getString("route_short_name"),
                        routeTripsObj.getString("route_long_name"),
                        routeTripsObj.getString("route_desc"),
                        routeTripsObj.getInt("route_type"),
                        routeTripsObj.getString("route_color"),
                        false,
                        routeTripsObj.getString("route_sort_order"),
                        routeTripsObj.getString("continuous_pickup"),
                        routeTripsObj.getString("continuous_drop_off"),
                        null,
                        transportType,
                        false,
                        routeTripsObj.getJSONObject("agency").getString("provider"),
                        false,
                        null,
                        null,
                    )
                } else {
                    null
                }
                // Makes the title a single line that scrolls as a marquee at most five times;
                // isSelected must be true for the marquee to run.
                binding.e.k.ellipsize = TextUtils.TruncateAt.MARQUEE
                binding.e.k.setSingleLine(true)
                binding.e.k.marqueeRepeatLimit = 5
                binding.e.k.isSelected = true
                try {
                    val tripsArray = routeTripsObj.get("trips") as JSONArray
                    var headSign = ""
                    // Keeps the headsign of the last direction-0 trip: trips [dir 1 "A", dir 0
                    // "B", dir 0 "C"] give "C", none gives "". A missing key falls back to the
                    // route description.
                    for (i in 0 until tripsArray.length()) {
                        val jsonObject = tripsArray.getJSONObject(i)
                        if (jsonObject.getInt("direction_id") == 0) {
                            headSign = jsonObject.getString("trip_headsign")
                        }
                    }
                    binding.e.k?.text = getString(R.string.line_route, route?.routeShortName, headSign)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    val routeDesc = if (!route?.routeDesc.isNullOrEmpty()) route?.routeDesc else ""
                    binding.e.k.text = getString(R.string.line_route, route?.routeShortName, routeDesc)
                }
                // Runs after route was rebuilt, so its favorite flag and the view match favRoutes.
                updateFavoriteState()
                binding.e.h.setOnClickListener { view -> onFavoriteClicked(this@RouteDetailsActivity, view) }
                routeTripsArray = routeTripsObj.getJSONArray("trips")
                val tripsCount = routeTripsArray?.length()!!
                // Default trip: the last trip with direction 0, decoded on its own from its JSON
                // object.
                for (i in 0 until tripsCount) {
                    val jsonObject = routeTripsArray?.getJSONObject(i)
                    if (jsonObject != null && jsonObject.getInt("direction_id") == 0) {
                        trip = C.L().decodeFromString<Trip?>(jsonObject.toString())
                    }
                }
                if (shapeId != "-1") {
                    // An explicit shape id replaces the default with the first trip having that
                    // shape. If none matches, get(0) throws, the outer catch prints it, and the
                    // steps after this one are skipped.
                    trip = trips?.filter { it.shapeId == shapeId }?.get(0)
                    routeDetailsFragment.V0(trip)
                }
                if (openStatus) {
                    // Page 1 is the status tab in the adapter built by setupTabs.
                    binding.i.currentItem = 1
                }
                if (!trip?.reportsAffected.isNullOrEmpty()) {
                    routeStatusFragment.p(trip?.reportsAffected)
                }
                // The raw trips JSON goes to the details fragment on both startup paths; only the
                // deep-link path also passes the rebuilt route through T0.
                routeDetailsFragment.U0(routeTripsJson)
                if (fromDeepLink) {
                    routeDetailsFragment.T0(route)
                }
                updateTabIcons()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // These run synchronously, before the coroutine body, so the listeners exist as soon as
        // setupViews returns.
        binding.e.g.setOnClickListener { view -> onOptionsClicked(this, view) }
        editPathClickListener = l0.F { onEditPathClicked(this) }
        reportRouteClickListener = l0.Y { onReportClicked(this) }
        shareRouteClickListener = l0.c0 { shareRoute(this) }
        setupTabs()
    }

    /**
     * Creates the two fragments with cityConfig and route as they are at this moment; on the
     * deep-link path route is still null here. Selecting tab 0 logs "route_details_tab_route"; any
     * other position logs "route_details_tab_status".
     */
    private fun setupTabs() {
        val adapter = ArrayList<Any>()
        routeDetailsFragment = P0.c(cityConfig, route, fromDeepLink)
        routeStatusFragment = X0.a(route, cityConfig)
        adapter.add(routeDetailsFragment)
        adapter.add(routeStatusFragment)
        binding.i.adapter = RouteDetailsPagerAdapter(adapter, this, supportFragmentManager)
        binding.h.setupWithViewPager(binding.i)
        binding.h.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab position falls through to the status event.
                    val tmp = tab?.position
                    if (tmp != null) {
                        if (tmp == 0) {
                            l0.O0(this@RouteDetailsActivity, "route_details_tab_route", C.G(cityConfig))
                            return
                        }
                    }
                    l0.O0(this@RouteDetailsActivity, "route_details_tab_status", C.G(cityConfig))
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            },
        )
    }

    /**
     * Needs setupViews to have run, since the three lateinit listeners are only assigned there.
     */
    fun showOptionsDialog() {
        val dialogFragment = h0.a(editPathClickListener, reportRouteClickListener, shareRouteClickListener, this)
        dialogFragment.show(supportFragmentManager, "route_details_options")
    }

    /**
     * Opens PathEditActivity with no existing suggestion, sending the current trip's shape as
     * numbered points.
     */
    fun openNewPathEditor() {
        val intent = Intent(this, PathEditActivity::class.java)
        intent.putExtra("extra-route", route)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-trip", trip)
        val points = ArrayList<PuntoRecorrido>()
        val path = l0.N(trip?.shape)
        // Each point gets its own position in the path, so repeated coordinates keep distinct
        // sequence numbers.
        for (latLng in path) {
            points.add(
                PuntoRecorrido(
                    true,
                    latLng.latitude.toString(),
                    latLng.longitude.toString(),
                    points.size.toLong(),
                    0,
                    trip?.shapeId,
                    0,
                    true,
                ),
            )
        }
        intent.putParcelableArrayListExtra("extra-path-points", points)
        startActivity(intent)
    }

    /**
     * When l0.B1 is true and the profile is set up, looks up this user's newest pending edit of
     * this path and continues in onPendingEditsLoaded. Otherwise l0.o1 runs when l0.B1 is false,
     * or C.b0 with the city id when only the profile is missing, and the event is logged.
     */
    fun requestEditPath() {
        if (l0.B1(this) && UalabeeUser.getInstance().isInitProfileSetup) {
            // 1. Chequear si ya hay un path_edit enviado para este usuario
            l0.h0().collection("/global/maintenance/paths/")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
                .whereEqualTo("city_id", cityConfig?.cityId)
                .whereEqualTo("path_id", trip?.shapeId?.toInt())
                .whereEqualTo("status", "pending")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1L).get().addOnCompleteListener { pendingTask -> onPendingEditsLoaded(this, pendingTask) }
        } else {
            if (!l0.B1(this)) {
                l0.o1(this, false, true)
            } else {
                cityConfig?.let { C.b0(it.cityId, this) }
            }
            logEvent("path_edit_report_button", null)
        }
    }

    /**
     * Shows the report dialog, which reuses the stop-report layout with the path-report title.
     * Both buttons read the same text field: send goes to onSendReportClicked and delete to
     * onDeleteReportClicked.
     */
    fun sendStopReport() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_send_stop_report)
        dialog.findViewById<TextView>(R.id.txtTitle).setText(R.string.send_path_report_title)
        dialog.setCancelable(true)
        if (dialog.window != null) {
            dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        }
        // 1. Preparar la UI
        val text = dialog.findViewById(R.id.etRate) as EditText
        val btnSendReport = dialog.findViewById(R.id.btnEnviar) as Button
        btnSendReport.setOnClickListener { view ->

            onSendReportClicked(btnSendReport, text, this, dialog, view)
        }
        val btnDeleteReport = dialog.findViewById(R.id.btnDelete) as Button
        btnDeleteReport.setText(R.string.send_path_report_delete)
        btnDeleteReport.setOnClickListener { view ->

            onDeleteReportClicked(text, btnDeleteReport, this, btnSendReport, dialog, view)
        }

        // mostrar el diálogo
        dialog.show()
        logEvent("path_report_button", null)
    }

    /**
     * When l0.B1 is true and a city config exists, finds this user's newest pending path_review
     * for this path. No document, or one 120 minutes old or more, opens the report dialog; a newer
     * one shows the "again" toast. Otherwise l0.o1 runs.
     */
    fun requestReport() {
        if (l0.B1(this)) {
            if (cityConfig == null) {
                return
            }
            // 1. Chequear si ya hay un path_review enviado para este usuario
            val query = l0.h0().collection("feedback").whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid).whereEqualTo("current_city_id", cityConfig?.cityId).whereEqualTo("type", "path_review").whereEqualTo("path_id", trip?.shapeId).whereEqualTo("status", "pending")
            query
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1L).get().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        if ((task.result as QuerySnapshot).isEmpty) {
                            sendStopReport()
                        } else {
                            val time: Long = Date(System.currentTimeMillis()).time
                            val timestamp = (task.result as QuerySnapshot).documents[0].getTimestamp("timestamp")
                            val date = (timestamp?.toDate())
                            // A missing timestamp counts as 0 ms, so the age becomes very large
                            // and the dialog is allowed.
                            val elapsedTimeMillis = date?.time ?: 0L
                            val elapsedTimeDifference = time - elapsedTimeMillis
                            val elapsedTimeMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTimeDifference)
                            // Example: a report from 90 minutes ago gives 90, below 120, so the
                            // toast is shown; one from 150 minutes ago opens the dialog.
                            if (elapsedTimeMinutes < 120) {
                                Toast.makeText(this, R.string.send_stop_report_again, Toast.LENGTH_SHORT).show()
                            } else {
                                sendStopReport()
                            }
                        }
                    } else {
                        Log.d("RouteDetailsActivity", "Error getting documents: ", task.exception)
                    }
                }
        } else {
            l0.o1(this, false, true)
        }
    }

    /**
     * The result is set before super performs the back action.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        setResult(24, returnIntent)
        super.onBackPressed()
    }

    /**
     * Inflates the layout and reads the extras. The connectivity receiver is created here but
     * registered only in onResume. A missing city config sends startup through handleDeepLink;
     * otherwise setupViews runs at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = this
        binding = H.c(layoutInflater)

        setContentView(binding.root)
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        route = intent.getParcelableExtra("extra-route")
        l0.missionStep(this, "line_details")
        openStatus = intent.getBooleanExtra("extra-open-status", false)
        // "-1" is the sentinel for "no shape requested", which keeps the default direction-0 trip.
        shapeId = if (intent.getStringExtra("extra-shape-id") != null) {
            intent.getStringExtra("extra-shape-id").toString()
        } else {
            "-1"
        }
        val window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(R.color.ualabee_main_color)
        C.n0(this, binding.e.h)
        // On any connectivity broadcast received while there is no connected network, shows the
        // connection toast and finishes the activity.
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!this@RouteDetailsActivity.isNetworkAvailable()) {
                    Toast.makeText(this@RouteDetailsActivity, R.string.connection_error, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }

        if (cityConfig == null) {
            fromDeepLink = true
            handleDeepLink()
        } else {
            setupViews()
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume's registration, so the receiver is only registered while the
        // activity is resumed.
        val receiver = connectivityReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
        val receiver = connectivityReceiver
        if (receiver != null) {
            registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }
        // Re-checks favorites on every resume, which before setupViews finishes can only match if
        // favRoutes holds a null key.
        updateFavoriteState()
    }

    override fun onDestroy() {
        tripsJob?.cancel()
        super.onDestroy()
    }

    /**
     * Checks for a referral first, then reads city, route, shape and an optional "status" flag
     * from the link path. With the custom scheme the segments start at the city id; with http or
     * https the first segment is a prefix and each field sits one index later.
     */
    private fun handleDeepLink() {
        if (intent.data != null && intent.scheme != null) {
            System.out.println("getIntent().getData() = " + intent.data)
            System.out.println("getIntent().getScheme() = " + intent.scheme)
            checkReferrerDeepLink()
            // Any scheme other than these three does nothing further, so no data is loaded.
            when (intent.scheme) {
                "http", "https", "ualabee" -> {
                    if (intent.data?.scheme == "ualabee") {
                        // Example: a "ualabee" link whose path is /7/42/1001/status gives cityId
                        // 7, routeId "42", shapeId "1001" and openStatus true.
                        if (!intent.data?.pathSegments?.getOrNull(0).isNullOrEmpty()) {
                            // A non-numeric segment leaves the city id at -1, so the broken-link
                            // toast is shown.
                            this.cityId = intent.data?.pathSegments?.get(0)?.toIntOrNull() ?: -1
                        }
                        if (!intent.data?.pathSegments?.getOrNull(1).isNullOrEmpty()) {
                            routeId = intent.data?.pathSegments?.get(1) ?: "-1"
                        }
                        if (intent.data!!.pathSegments.size >= 3) {
                            if (!intent.data?.pathSegments?.get(2).isNullOrEmpty()) {
                                shapeId = intent.data?.pathSegments?.get(2).toString()
                            }
                            // The "status" flag counts only when the path has exactly four
                            // segments here, and exactly five in the http branch.
                            if (intent.data != null && intent.data!!.pathSegments.size == 4) {
                                if (!intent.data?.pathSegments?.get(3).isNullOrEmpty()) {
                                    if (intent.data?.pathSegments?.get(3) == "status") {
                                        openStatus = true
                                    }
                                }
                            }
                        }
                    } else {
                        if ((intent.data?.pathSegments!!.size >= 1)) {
                            // This marker segment finishes the activity before any field is
                            // parsed.
                            if (intent.data?.pathSegments?.get(0).equals("share_app_from_route_details")) {
                                finish()
                                return
                            }
                        }
                        if (intent.data?.pathSegments?.getOrNull(1)?.isNotEmpty() ?: false) {
                            this.cityId = intent.data?.pathSegments?.get(1)?.toIntOrNull() ?: -1
                        }
                        if (intent.data?.pathSegments?.getOrNull(2)?.isNotEmpty() ?: false) {
                            routeId = intent.data?.pathSegments?.get(2) ?: "-1"
                        }
                        if (intent.data!!.pathSegments.size >= 4) {
                            if (!intent.data?.pathSegments?.get(3).isNullOrEmpty()) {
                                shapeId = intent.data?.pathSegments?.get(3).toString()
                            }
                            if (intent.data != null && intent.data!!.pathSegments.size == 5) {
                                if (intent.data?.pathSegments?.get(4)?.isNotEmpty() ?: false) {
                                    if (intent.data?.pathSegments?.get(4) == "status") {
                                        openStatus = true
                                    }
                                }
                            }
                        }
                    }
                    // Either check shows the broken-link toast, finishes and stops handling the
                    // link, so the loads below are not started.
                    if (cityId == -1) {
                        Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT).show()
                        finish()
                        return
                    }
                    if (routeId == "-1") {
                        Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT).show()
                        finish()
                        return
                    }
                    // A non-empty cached config is required; otherwise the app goes to
                    // MapsActivity and this activity finishes.
                    if ((prefs != null) && prefs!!.contains("last-city-config-v1") && prefs?.getString("last-city-config-v1", "") != null && prefs?.getString(
                            "last-city-config-v1",
                            "",
                        ) != "") {
                        cityConfig = Gson().fromJson(prefs?.getString("last-city-config-v1", ""), cityConfigType)
                        CityData.getInstance().config = cityConfig
                        if ((cityConfig != null)) {
                            // A cached config for the same city is used directly, with favorites
                            // loaded before setupViews; for another city the config is fetched and
                            // onCityConfigLoaded continues.
                            if (cityConfig?.cityId == cityId) {
                                UalabeeUser.getInstance().loadFavRoutes(this).addOnCompleteListener { onFavRoutesReady(this, it) }
                            } else {
                                getCityConfig(
                                    this,
                                    cityId,
                                ).addOnCompleteListener { onCityConfigLoaded(this, it) }
                            }
                        } else {
                            startActivity(Intent(this, MapsActivity::class.java))
                            finish()
                        }
                    } else {
                        startActivity(Intent(this, MapsActivity::class.java))
                        finish()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Asks Firebase Dynamic Links for invitation data only when no referrer uid is stored and the
     * install is not flagged as link-referred. When both parameters are present and not "false" or
     * "0", they go to l0.a1, with logEvent or "" when that parameter is absent or false.
     */
    fun checkReferrerDeepLink() {
        System.out.println("PREF_KEY_REFERRER_UID = " + prefs?.getString("pref-key-referrer-uid", ""))
        System.out.println("PREF_KEY_INSTALL_REFERRED_BY_LINK = " + prefs?.getBoolean("pref-key-install-referred-by-link", false).toString())

        // Only look for an invitation link when no referrer UID is stored and the install was not referred by a link
        val currentReferredUid = prefs?.getString("pref-key-referrer-uid", "")
        if (currentReferredUid!!.isEmpty()) {
            if (!prefs?.getBoolean("pref-key-install-referred-by-link", false)!!) {
                val dynamicLinkTask = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                dynamicLinkTask.addOnSuccessListener(this) { data: PendingDynamicLinkData? ->
                    val link = data?.link
                    if (link != null && link.getBooleanQueryParameter("invitedby", false) &&
                        link.getBooleanQueryParameter("referrerName", false)
                    ) {
                        l0.a1(
                            this,
                            link.getQueryParameter("invitedby"),
                            link.getQueryParameter("referrerName"),
                            if (!link.getBooleanQueryParameter("logEvent", false)) "" else link.getQueryParameter("logEvent"),
                        )
                    }
                }
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val res: Boolean

        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        res = activeNetworkInfo != null && activeNetworkInfo.isConnected
        return res
    }

    /**
     * Switches to another trip: its reports go to the status fragment, the title shows the trip's
     * headsign, and the tab icon is refreshed.
     */
    fun updateTrip(t: Trip?) {
        routeStatusFragment.p(t?.reportsAffected)
        trip = t
        binding.e.k.text = getString(R.string.line_route, route?.routeShortName, trip?.tripHeadSign)
        updateTabIcons()
    }

    fun updateTabIcons() {
        // Tab 1 shows the alert icon when the trip has a non-empty reportsAffected list, and the
        // check icon otherwise, including when trip is null.
        if (trip != null && trip?.reportsAffected != null && !(trip?.reportsAffected?.isEmpty() ?: false)) {
            binding.h.getTabAt(1)?.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_alert_with_white_bg))
        } else {
            binding.h.getTabAt(1)?.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_check_with_white_bg))
        }
    }

    /**
     * Builds an analytics bundle from city, user, location, line and path fields and sends it
     * through l0.O0. city_id is added only when cityConfig exists, and delete only when a non-null
     * value is given.
     */
    fun logEvent(event: String, delete: Boolean?) {
        val bundle = Bundle()
        cityConfig?.let { bundle.putInt("city_id", it.cityId) }
        bundle.putString("city_name", cityConfig?.cityName)
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("from", RouteDetailsActivity::class.java.name)
        bundle.putString("line_id", route?.routeId)
        bundle.putString("line_color", route?.routeColor)
        bundle.putString("line_name", route?.getRouteName())
        bundle.putString("line_pathway", "")
        bundle.putString("path_id", trip?.shapeId)
        if (delete != null) {
            bundle.putBoolean("delete", delete)
        }
        l0.O0(this, event, bundle)
    }

    /**
     * Only ever sets the view and route.favorite to favorite; removing the check is left to
     * onFavoriteRemoved.
     */
    fun updateFavoriteState() {
        for (routeId in UalabeeUser.getInstance().favRoutes.keys) {
            if (routeId == route?.routeId) {
                binding.e.h.setChecked(true)
                route?.favorite = true
            }
        }
    }

  /**
   * On success logs "fav_line_added" with line, city and user fields and from
   * "button_line_details"; on failure records the error in Crashlytics and shows the error toast.
   */
  class AddFavoriteListener(private val activity: RouteDetailsActivity) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
      if (task.isSuccessful) {
        val params = Bundle()
        params.putString("line_id", this.activity.route?.routeId)
        params.putString("city_id", this.activity.cityConfig?.cityId.toString())
        params.putString("line_name", this.activity.route?.getRouteName())
        params.putString("user_id", UalabeeUser.getInstance().userId)
        params.putString("os", "android")
        if (UalabeeUser.getInstance().location != null) {
          params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
          params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        params.putString("user_gender", UalabeeUser.getInstance().gender)
        params.putString("from", "button_line_details")
        l0.O0(this.activity, "fav_line_added", params)
      } else {
        Log.e("RouteAdapter.onComplete", task.exception.toString(), task.exception)
        FirebaseCrashlytics.getInstance().log("E/" + AddFavoriteListener::class.java.name + "RouteAdapter.onComplete:Route: " + l0.k0())
        task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
        Toast.makeText(this.activity, R.string.fav_route_error, Toast.LENGTH_SHORT).show()
      }
    }
  }

  class SaveFavoriteCallback(private val activity: RouteDetailsActivity) : Function1<DocumentReference, Unit> {
    override fun invoke(it: DocumentReference): Unit {
      saveFavorite(it)
      return Unit
    }

    private fun saveFavorite(it: DocumentReference) {
      if (!UalabeeUser.getInstance().favRoutes.containsKey(this.activity.route?.routeId)) {
        // Requires a non-null route; the document id is stored only when the route is not yet in
        // favRoutes, and the user property "has_fav_lines" is set to "true".
        UalabeeUser.getInstance().favRoutes[this.activity.route!!.routeId] = bundleOf("documentId" to it.id, "cityId" to UalabeeUser.getInstance().favRoutes[this.activity.route!!.routeId]?.getString("cityId"))
        UalabeeUser.getInstance().setUserProperty(this.activity, "has_fav_lines", "true")
        println(this.activity.getString(R.string.route_saved_successfully))
      } else {
        Toast.makeText(this.activity, R.string.alreadyFav, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Every callback is left empty, for callers that need a SparkEventListener but react to no
   * button events.
   */
  class NoOpButtonListener : SparkEventListener {
    override fun onEvent(button: ImageView, removed: Boolean) {}
    override fun onEventAnimationEnd(button: ImageView, removed: Boolean) {}
    override fun onEventAnimationStart(button: ImageView, removed: Boolean) {}
  }

  internal class RouteDetailsPagerAdapter(private val fragments: ArrayList<Any>, private val activity: RouteDetailsActivity, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getCount(): Int {
      return fragments.size
    }

    override fun getItem(position: Int): Fragment {
      // The list holds Any, so each entry must be a Fragment or this cast throws.
      return fragments[position] as Fragment
    }

    override fun getPageTitle(position: Int): CharSequence {
      // Position 0 is titled as the route tab; every other position gets the status tab title.
      return if (position == 0) activity.getString(R.string.route_text_capital) else activity.getString(R.string.stop_details_status_tab_title)
    }

  }

  class RemoveFavoriteAction(private val activity: RouteDetailsActivity) : Function1<Void?, Unit> {
    override fun invoke(it: Void?): Unit {
      // When removing this route leaves favRoutes empty, the user property "has_fav_lines" is set
      // to "false".
      UalabeeUser.getInstance().favRoutes.remove(this.activity.route?.routeId)
      if (UalabeeUser.getInstance().favRoutes.isEmpty()) {
        UalabeeUser.getInstance().setUserProperty(this.activity, "has_fav_lines", "false")
      }
      return Unit
    }
  }

  class RemoveFavoriteListener(private val activity: RouteDetailsActivity) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
      // On success logs "fav_line_removed" with line, city and user fields; on failure records the
      // error in Crashlytics and shows a toast.
      if (task.isSuccessful) {
        val params = Bundle()
        params.putString("line_id", this.activity.route?.routeId)
        params.putString("city_id", this.activity.cityConfig?.cityId.toString())
        params.putString("line_name", this.activity.route?.getRouteName())
        params.putString("user_id", UalabeeUser.getInstance().userId)
        params.putString("os", "android")
        if (UalabeeUser.getInstance().location != null) {
          params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
          params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        params.putString("user_gender", UalabeeUser.getInstance().gender)
        l0.O0(this.activity, "fav_line_removed", params)
      } else {
        Log.e("LineAdapter.onComplete", task.exception.toString(), task.exception)
        FirebaseCrashlytics.getInstance().log("E/" + RemoveFavoriteListener::class.java.name + "LineAdapter.onComplete:Route: " + l0.k0())
        task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
        Toast.makeText(this.activity, "Se produjo un error al intentar eliminar de tus favoritos", Toast.LENGTH_SHORT).show()
      }
    }
  }
}
