package com.microsoft.clarity.d5

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.fenrevo.fenrevo.UalabeeApplication
import com.fenrevo.fenrevo.activities.CompleteProfileActivity
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.awareness.fence.FenceUpdateRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.T4.a
import com.microsoft.clarity.c5.P
import com.varunest.sparkbutton.SparkButton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject
import pe.treep.app.R
import java.io.File
import java.net.URL
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * The app's shared helpers around the current city, navigation after start-up, favourites,
 * alarms and analytics parameters.
 */
class C {

    /**
     * Keeps what the app reads from the global/promo document: the lowest app version that may
     * still edit and report ("min_version_code"). Without it every version may.
     */
    object c {
        @Volatile
        private var minVersionCode: Long = 0L

        @JvmStatic
        fun a(document: DocumentSnapshot?) {
            if (document == null || !document.exists()) return
            minVersionCode = document.getLong("min_version_code") ?: 0L
        }

        internal fun isVersionSupported(): Boolean = com.microsoft.clarity.L4.a.a.toLong() >= minVersionCode
    }

    companion object {
        private const val LAST_CITY_CONFIG = "last-city-config-v1"
        private const val NOTIFICATION_PERMISSION_REQ = 7

        /** Completes once the user's routines are loaded and matched to their trips. */
        @JvmField
        var d: TaskCompletionSource<Boolean> = TaskCompletionSource()

        /** The latest routines load, as UalabeeUser started it. */
        @JvmField
        var e_3: Task<Boolean>? = null

        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** The city config stored by the last city change, or null when none was chosen yet. */
        @JvmStatic
        fun c(context: Context): ConfigCiudad? = I(context)

        @JvmStatic
        fun I(context: Context): ConfigCiudad? {
            val stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(LAST_CITY_CONFIG, "")
            if (stored.isNullOrEmpty()) return null
            return try {
                Gson().fromJson(stored, ConfigCiudad::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /** The parameters every analytics event carries: user, device, position and city. */
        @JvmStatic
        fun G(config: ConfigCiudad?): Bundle {
            val bundle = Bundle()
            val user = UalabeeUser.getInstance()
            bundle.putString("user_id", user.userId)
            bundle.putString("os", "android")
            user.location?.let {
                bundle.putDouble("lat", it.latitude)
                bundle.putDouble("lng", it.longitude)
            }
            bundle.putLong("user_birthday_timestamp", user.birthdayTimestamp)
            bundle.putString("user_gender", user.gender)
            bundle.putString("city_id", config?.cityId?.toString() ?: "-1")
            if (config?.cityName != null) bundle.putString("city_name", config.cityName)
            return bundle
        }

        /**
         * Leaves the start-up screens for the map. The launch link and extras (a push or a deep
         * link that opened the app) go along, so the map handles them.
         */
        @JvmStatic
        fun W(activity: Activity, firstLaunch: Boolean) {
            val intent = Intent(activity, MapsActivity::class.java)
            activity.intent?.extras?.let { intent.putExtras(it) }
            activity.intent?.data?.let { intent.data = it }
            intent.putExtra("first-launch", firstLaunch)
            activity.startActivity(intent)
            activity.finish()
        }

        /**
         * Opens a link that came with the launch intent: in the app's web view, or in an outside
         * viewer when it matches the remote blacklist (l0.b; at a cold start, before this run's
         * fetch fills it, the list remote config last activated).
         */
        @JvmStatic
        fun X(link: String, activity: Activity) {
            var intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", link)
            intent.putExtra("from", "push")
            val sites = l0.b.orEmpty().ifEmpty {
                runCatching { org.json.JSONArray(FirebaseRemoteConfig.getInstance().getString("webview_url_blacklist")) }
                    .map { list -> Array<String?>(list.length()) { list.optString(it) } }.getOrDefault(emptyArray())
            }
            for (site in sites) {
                if (site != null && link.contains(site)) {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    break
                }
            }
            activity.startActivity(intent)
        }

        /** Downloads [url] into the app's files as [name]; null when it can't be fetched. */
        @JvmStatic
        fun B(context: Context, url: String, name: String): File? {
            val file = File(context.filesDir, name)
            return try {
                URL(url).openStream().use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                file
            } catch (e: Exception) {
                e.printStackTrace()
                file.delete()
                null
            }
        }

        /** The stop with [stopId] in city [cityId], as the API answers it ({"result": stop}). */
        @JvmStatic
        fun Q(cityId: Int, stopId: String): Deferred<JSONObject?> = GlobalScope.async(Dispatchers.IO) {
            val body = JSONObject()
            body.put("city_id", cityId)
            body.put("stop_id", stopId)
            h.r(h.g() + "stops/getById", body, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
        }

        /** Whether the device has a working connection. */
        @JvmStatic
        fun V(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        /** Arms an exact alarm that fires [operation] at [time] (epoch ms), also while idle. */
        @JvmStatic
        fun g0(context: Context, time: Long, operation: PendingIntent) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
            }
        }

        /** A user whose profile is not set up yet is sent to complete it first. */
        @JvmStatic
        fun b0(cityId: Int, activity: Activity) {
            activity.startActivity(
                Intent(activity, CompleteProfileActivity::class.java)
                    .putExtra("city-id", cityId.toString())
            )
        }

        /** Shows a collapsed section. */
        @JvmStatic
        fun C(view: View) {
            view.visibility = View.VISIBLE
        }

        /** Collapses a section. */
        @JvmStatic
        fun y(view: View) {
            view.visibility = View.GONE
        }

        /**
         * The chat asks for a verified e-mail only from users who signed in with e-mail and
         * password; other sign-in providers vouch for the account themselves.
         */
        @JvmStatic
        fun E0(): Boolean {
            val user = FirebaseAuth.getInstance().currentUser ?: return false
            return user.providerData.none { it.providerId == "password" }
        }

        /** The "continue" option of the city-not-available screen: on to the map. */
        @JvmStatic
        fun e0(activity: Activity, cityId: Int): View.OnClickListener = View.OnClickListener {
            if (cityId != -1) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putInt("pref-current-city", cityId).apply()
            }
            W(activity, false)
        }

        /**
         * The line badge of a trip leg as RouteItemView reads it: name, colour, transport type,
         * whether the line is affected and how many blocks (100 m each) the walk before it takes.
         */
        @JvmStatic
        fun F0(
            routeName: String,
            routeColor: String?,
            transportTypeId: Int,
            affected: Boolean,
            onlyTransport: Boolean,
            walkLeg: Leg
        ): JSONObject {
            val route = JSONObject()
            route.put("route_name", routeName)
            route.put("route_color", routeColor ?: "")
            route.put("transport_type_id", transportTypeId)
            route.put("affected_route", affected)
            route.put("walk_blocks", if (walkLeg.mode == "WALK") (walkLeg.distance / 100.0).roundToInt() else 0)
            route.put("show_only_transport_legs", onlyTransport)
            return route
        }

        /** The city's map bounds, or [fallback] when its corners don't make valid bounds. */
        @JvmStatic
        fun H(config: ConfigCiudad, fallback: LatLngBounds): LatLngBounds {
            val map = config.mapConf
            return try {
                LatLngBounds(
                    LatLng(map.mapSouthwestLat, map.mapSouthwestLng),
                    LatLng(map.mapNortheastLat, map.mapNortheastLng)
                )
            } catch (e: Exception) {
                fallback
            }
        }

        /**
         * A push arrived through another city's topic: the topic subscriptions are set again for
         * the current city.
         */
        @JvmStatic
        fun h0() {
            val context = UalabeeApplication.getAppContext() ?: return
            val cityId = I(context)?.cityId
                ?: PreferenceManager.getDefaultSharedPreferences(context).getInt("pref-current-city", -1)
            if (cityId == -1) return
            l0.t1(context, cityId)
            l0.r1(context, true, cityId)
        }

        /** The JSON reader for the API's trips and stops. */
        @JvmStatic
        fun L(): Json = json

        /**
         * Names of the stops still ahead on a transit leg: after the stop the user is nearest to
         * (l0.u) when it lies on the leg, otherwise after the boarding stop, up to the alighting
         * stop.
         */
        @JvmStatic
        fun M(leg: Leg?): ArrayList<String> {
            val names = ArrayList<String>()
            val stops = leg?.details?.stops ?: return names
            var first = stops.indexOfFirst { it.stopId == leg.from.stopId }
            var last = stops.indexOfFirst { it.stopId == leg.to.stopId }
            if (first == -1) first = 0
            if (last < first) last = stops.size - 1
            val current = l0.u?.let { nearest -> stops.indexOfFirst { it.stopId == nearest.stopId } } ?: -1
            val from = if (current in first..last) current + 1 else first + 1
            for (i in from..last) {
                stops.getOrNull(i)?.stopName?.let { names.add(it) }
            }
            return names
        }

        /**
         * Sets the favourite button's colours by the "favourite_icon" preference (from remote
         * config): orange for the star look, red for the heart look.
         */
        @JvmStatic
        fun n0(activity: Activity, button: SparkButton?) {
            if (button == null) return
            val star = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("favourite_icon", false)
            if (star) {
                button.setPrimaryColor(ContextCompat.getColor(activity, R.color.alert_holo_orange_light))
                button.setSecondaryColor(ContextCompat.getColor(activity, R.color.alert_holo_orange_light))
            } else {
                button.setPrimaryColor(ContextCompat.getColor(activity, R.color.red_add_favorite))
                button.setSecondaryColor(ContextCompat.getColor(activity, R.color.pink_add_favorite_bg))
            }
        }

        /**
         * Whether the product survey (PMF) may still be offered: remote config names a survey and
         * the user has not been asked yet.
         */
        @JvmStatic
        fun o0(context: Context): Task<Boolean> {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val surveyUrl = remoteConfig.getString("pmf_survey_url").trim()
            val askedKey = remoteConfig.getString("pref_name_pmf_survey_time")
            val asked = askedKey.isNotEmpty() &&
                    PreferenceManager.getDefaultSharedPreferences(context).getLong(askedKey, -1L) > 0
            return Tasks.forResult(surveyUrl.isNotEmpty() && !asked)
        }

        private fun favoriteStopsPath(): String? {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
            return "users/$uid/stops"
        }

        /** The signed-in user's favourite stops in the city (empty when signed out). */
        @JvmStatic
        fun S(config: ConfigCiudad): Task<ArrayList<Stop>> {
            val path = favoriteStopsPath() ?: return Tasks.forResult(ArrayList())
            return l0.h0().collection(path)
                .whereEqualTo("city_id", config.cityId.toString())
                .get()
                .continueWith { task ->
                    val stops = ArrayList<Stop>()
                    for (document in task.result!!.documents) {
                        val stop = Stop()
                        stop.stopId = document.getString("stop_id")
                        stop.stopName = document.getString("stop_name")
                        stop.stopLat = document.getString("stop_lat")
                        stop.stopLon = document.getString("stop_lon")
                        stops.add(stop)
                    }
                    stops
                }
        }

        /** Same as [S], awaited: an empty list when it can't be read. */
        @JvmStatic
        suspend fun R(config: ConfigCiudad): ArrayList<Stop> = withContext(Dispatchers.IO) {
            try {
                Tasks.await(S(config))
            } catch (e: Exception) {
                e.printStackTrace()
                ArrayList()
            }
        }

        /** Removes a favourite stop: its record and its arrival notifications topic. */
        @JvmStatic
        fun A(config: ConfigCiudad?, stop: Stop, activity: Activity) {
            if (config == null) return
            FirebaseMessaging.getInstance().unsubscribeFromTopic("city_" + config.cityId + "_stop_" + stop.stopId)
            val path = favoriteStopsPath()
            if (path != null) {
                l0.h0().collection(path)
                    .whereEqualTo("city_id", config.cityId.toString())
                    .whereEqualTo("stop_id", stop.stopId)
                    .get()
                    .addOnSuccessListener { result ->
                        for (document in result.documents) l0.h0().document("$path/" + document.id).delete()
                    }
            }
            val params = G(config)
            params.putString("stop_id", stop.stopId)
            params.putString("stop_name", stop.stopName)
            params.putString("from", "home")
            l0.O0(activity, "fav_stop_removed", params)
        }

        /** The ids of the transport types, comma separated, as the trip planner takes them. */
        @JvmStatic
        fun T(transportTypes: ArrayList<TransportType>): String =
            transportTypes.joinToString(",") { it.transportTypeId.toString() }

        /** Whether two times fall in the same minute of the same day. */
        @JvmStatic
        fun t(first: Calendar, second: Calendar): Boolean =
            first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                    first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR) &&
                    first.get(Calendar.HOUR_OF_DAY) == second.get(Calendar.HOUR_OF_DAY) &&
                    first.get(Calendar.MINUTE) == second.get(Calendar.MINUTE)

        /** Whether this app version may still edit and report (see [c]). */
        @JvmStatic
        fun U(): Boolean = c.isVersionSupported()

        /**
         * Blocks the author of a chat message, or unblocks one already blocked, here and in the
         * database. Completes with true when the list changed (l0.e tells the chat to filter).
         */
        @JvmStatic
        fun u(userId: String?, config: ConfigCiudad?, activity: Activity): Task<Boolean> {
            if (userId == null) return Tasks.forResult(false)
            val source = TaskCompletionSource<Boolean>()
            val blockedUser = a(userId)
            Thread {
                try {
                    val dao = l0.Y(activity).blockedUserDao()
                    val blocked = dao.getAll().contains(blockedUser)
                    if (blocked) dao.delete(blockedUser) else dao.insert(blockedUser)
                    Handler(Looper.getMainLooper()).post {
                        val users = UalabeeUser.getInstance().blockedUsers
                        if (blocked) users.remove(blockedUser) else if (!users.contains(blockedUser)) users.add(blockedUser)
                        l0.e = true
                        val params = G(config)
                        params.putString("blocked_user_id", userId)
                        l0.O0(activity, if (blocked) "chat_user_unblocked" else "chat_user_blocked", params)
                        source.trySetResult(true)
                    }
                } catch (e: Exception) {
                    source.trySetException(e)
                }
            }.start()
            return source.task
        }

        /**
         * The action a deep link asks of the map ("ualabee://show_app_review", or the first path
         * segment of a web link); empty when there is none or a push was meant for another city.
         */
        @JvmStatic
        fun Y(activity: Activity, intent: Intent, config: ConfigCiudad): String {
            val pushCity = intent.getStringExtra("cityId")
            if (pushCity != null && pushCity != config.cityId.toString()) return ""
            val data = intent.data ?: return ""
            return if (data.scheme == "ualabee") data.host ?: "" else data.pathSegments.firstOrNull() ?: ""
        }

        /**
         * Loads the signed-in user's routines in the city and completes with true when there are
         * none, so the routines setup is offered. Stores "user-has-routines".
         */
        @JvmStatic
        fun z0(activity: Activity, cityId: Int): Task<Boolean> =
            P.b(cityId, activity).continueWith { task ->
                val routines = if (task.isSuccessful) task.result else null
                if (routines == null) {
                    false
                } else {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean("user-has-routines", routines.isNotEmpty()).apply()
                    routines.isEmpty()
                }
            }

        /**
         * Asks for the notification permission: on Android 13 and later through the system
         * prompt, before that by opening the app's notification settings. Dismissing calls
         * [listener].
         */
        @JvmStatic
        fun d(activity: Activity, listener: l0.U) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.enable_notifications)
                .setMessage(R.string.onboarding_description_with_no_notifications)
                .setPositiveButton(R.string.enable_notifications) { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(
                            activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQ
                        )
                    } else {
                        activity.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        )
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setOnCancelListener { listener.onCancel() }
                .show()
        }

        /**
         * Removes the awareness fence [fenceKey] once the trip it watched for has ended.
         */
        @JvmStatic
        fun C0(context: Context, fenceKey: String) {
            Awareness.getFenceClient(context)
                .updateFences(FenceUpdateRequest.Builder().removeFence(fenceKey).build())
                .addOnFailureListener { it.printStackTrace() }
        }
    }
}
