/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and turns them into app state,
 * local broadcasts and tray notifications. onMessageReceived rewrites notification payloads into
 * data form, then handleMessage branches on the data key action. Moto-taxi trip events set
 * SearchResultDetailsActivity's trip state, broadcast the local action mototaxi, and may start or
 * stop MotoTaxiTripService or post a trip notification. Chat and general alerts are filtered by
 * preferences, topic city and alert id, gathered into pushBundle, handed to l0.O0, stored by
 * showNotificationAsync and posted by showNotification, whose tap and dismiss intents come from
 * buildPendingIntent and NotificationDismissReceiver. onNewToken pushes the new token to the user
 * record and refreshes topic subscriptions.
 */
package com.fenrevo.fenrevo.services

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.MotoTaxiDriver
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.T4.b
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import com.theartofdev.edmodo.cropper.CropImage

import java.util.Calendar

import org.json.JSONArray

import pe.treep.app.R

/**
 * The platform calls onMessageReceived and onNewToken on this FirebaseMessagingService, and every
 * helper works from baseContext.
 */
class UalabeeMessagingService : FirebaseMessagingService() {
    /**
     * Shared between handleMessage and showNotification. Each branch that shows an alert replaces
     * it with a fresh Bundle of message and user fields, and showNotification copies it into both
     * the tap and dismiss intents. Reading it before any branch assigns it throws
     * UninitializedPropertyAccessException. buildPendingIntent also removes its city_id key.
     */
    lateinit var pushBundle: Bundle
    /**
     * The parameter is typed Any?, but only a RemoteMessage that has an action data key goes past
     * the early checks. The city user properties above those checks are written on every call.
     * Each known action ends in its own return. Actions that no branch matches fall through to the
     * default notification at the end of the method.
     */
    fun handleMessage(message: Any?) {
        val cityConfig = C.I(baseContext)
        UalabeeUser.getInstance().setUserProperty(baseContext, "current_city", cityConfig?.cityName)
        // When cityConfig is null, String.valueOf yields the text null, so current_city_id becomes
        // "null" rather than being skipped.
        UalabeeUser.getInstance()
            .setUserProperty(baseContext, "current_city_id", java.lang.String.valueOf(cityConfig?.cityId))
        // Country fields are written only when the config has a country. If its id is null,
        // toString() stores the text null.
        if (cityConfig?.country != null) {
            UalabeeUser.getInstance().setUserProperty(baseContext, "country_id", cityConfig.country?.id.toString())
            UalabeeUser.getInstance().setUserProperty(baseContext, "country_name", cityConfig.country?.name)
        }
        // This check comes after the user properties, so they are refreshed even when the argument
        // is not a RemoteMessage.
        if (message !is RemoteMessage) {
            return
        }
        Log.d(UalabeeMessagingService::class.java.name, "A non-flurry message was received from firebase.")
        val data = message.data
        // A message with no action key ends here. An action key that is present but matches no
        // branch reaches the default notification instead.
        if (!data.containsKey("action")) {
            return
        }
        val action = data["action"]
        val defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(baseContext)
        // Read once here. Only the hot_chat_nudge/notification branch compares it with the
        // incoming alert_id.
        val lastAlertId = defaultSharedPreferences.getString("pref-last-alert-id", "")
        val link: String
        var hasBrowser: Boolean
        // ride_request and driver_arrived_to_pickup_point are received but do nothing here.
        when (action) {
            "ride_request" -> return
            "driver_arrived_to_pickup_point" -> return
            "taxi_ride_accepted" -> {
                // The trip state is set before the coordinates are parsed, so it stays
                // ASSIGNED_DRIVER even when parsing fails below and the method returns.
                SearchResultDetailsActivity.setTripState(SearchResultDetailsActivity.TripState.ASSIGNED_DRIVER)
                // The coordinates and the duration start at zero and are filled from the message
                // below. The text fields go through toString, so a missing key becomes the text
                // null.
                val currentDriver = MotoTaxiDriver(
                    data["driver_display_name"].toString(),
                    data["driver_photo_url"].toString(),
                    data["vehicle_plate"].toString(),
                    0.0,
                    0.0,
                    0L,
                    data["driver_phone_number"].toString()
                )

                // driver_lat and driver_lng are both required. A missing key (the !! throws) or
                // non-numeric text such as abc shows the retry toast and returns before any
                // broadcast or service start.
                try {
                    currentDriver.driverLat = data["driver_lat"]!!.toDouble()
                } catch (e: Exception) {
                    Toast.makeText(
                        baseContext,
                        baseContext.getString(R.string.error_retry_ten_seconds),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                try {
                    currentDriver.driverLng = data["driver_lng"]!!.toDouble()
                } catch (e: Exception) {
                    Toast.makeText(
                        baseContext,
                        baseContext.getString(R.string.error_retry_ten_seconds),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // The pickup duration is optional. A missing or unparsable value leaves the 0L
                // passed to the constructor.
                try {
                    currentDriver.driverToPickupDuration =
                        data["driver_to_pickup_duration"]!!.toLong()
                } catch (ignored: Exception) {
                }
                // In-app listeners get the driver on the local mototaxi action. The same driver
                // object also goes to MotoTaxiTripService below.
                val localIntent = Intent("mototaxi")
                localIntent.putExtra("moto-taxi-driver", currentDriver)
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(localIntent)
                val intent = Intent(baseContext, MotoTaxiTripService::class.java)
                intent.putExtra("moto-taxi-driver", currentDriver)
                // The service receives l0.s as extra-result, plus the ride id and both addresses.
                // Missing data keys become the text null through toString.
                intent.putExtra("extra-result", l0.s)
                intent.putExtra("start-address", data["pickup_address"].toString())
                intent.putExtra("moto-taxi-ride-id", data["taxi_ride_id"].toString())
                intent.putExtra("end-address", data["dropoff_address"].toString())
                // startForegroundService is used so that the start is allowed on API 26 and later
                // while the app is in the background.
                ContextCompat.startForegroundService(baseContext, intent)
                return
            }
            "taxi_ride_started" -> {
                SearchResultDetailsActivity.setTripState(SearchResultDetailsActivity.TripState.TRIP_STARTED)
                return
            }
            "driver_arrived_to_pickup" -> {
                SearchResultDetailsActivity.setTripState(SearchResultDetailsActivity.TripState.DRIVER_ARRIVED)
                // This broadcast carries no extras. The new state exists only in the trip state
                // set just above.
                val localIntent = Intent("mototaxi")
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(localIntent)

                // The driver name, plate and pickup address come from MotoTaxiTripService's
                // companion values, not from the message, so they reflect whatever the trip
                // service currently holds. The notification uses id 2003.
                showTripNotification(
                    baseContext, baseContext.getString(R.string.driver_arrived_title),
                    baseContext.getString(
                        R.string.driver_arrived_desc,
                        MotoTaxiTripService.Companion.currentDriver?.getDisplayName(),
                        MotoTaxiTripService.Companion.currentDriver?.getVehiclePlate(),
                        MotoTaxiTripService.Companion.startAddress
                    ),
                    data, 2003
                )
                return
            }

            "taxi_ride_finished" -> {
                SearchResultDetailsActivity.setTripState(SearchResultDetailsActivity.TripState.TRIP_FINISHED)
                return
            }
            "taxi_ride_canceled" -> {
                // The broadcast goes out first, then MotoTaxiTripService is stopped, then a
                // cancellation notification is posted with id 2004.
                SearchResultDetailsActivity.setTripState(SearchResultDetailsActivity.TripState.DRIVER_CANCELED_TRIP)
                val localIntent = Intent("mototaxi")
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(localIntent)
                baseContext.stopService(Intent(baseContext, MotoTaxiTripService::class.java))

                showTripNotification(
                    baseContext,
                    baseContext.getString(R.string.trip_cancellation_content_title),
                    baseContext.getString(R.string.trip_cancellation_content_text),
                    data, 2004
                )
                return
            }
            "no_drivers_available" -> {
                SearchResultDetailsActivity.setTripState(SearchResultDetailsActivity.TripState.TRIP_CANCELED)
                val localIntent = Intent("mototaxi")
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(localIntent)

                // This uses id 2003, the same as the driver-arrived notification, so whichever of
                // the two is posted later replaces the other in the tray.
                showTripNotification(
                    baseContext,
                    baseContext.getString(R.string.not_available_drivers_content_title),
                    baseContext.getString(R.string.not_available_drivers_content_text),
                    data, 2003
                )
                return
            }
            "" -> {
                // An empty action only marks the trip canceled. There is no broadcast and no
                // notification.
                SearchResultDetailsActivity.setTripState(SearchResultDetailsActivity.TripState.TRIP_CANCELED)
                return
            }
            "chat_message_like" -> {
                // Both chat branches are skipped when the interaction-message preference is off.
                // The preference counts as on when it was never set.
                if (!defaultSharedPreferences.getBoolean(
                        baseContext.getString(R.string.pref_key_interaction_message),
                        true
                    )
                ) {
                    return
                }
                // Title and content come from the message here, but the title is only logged and
                // bundled. The notification title passed below is the app name.
                val title = data["title"] ?: ""
                val content = data["content"] ?: ""
                link = data["url"] ?: ""
                val color = data["color"] ?: "#000000"
                val icon = data["icon"] ?: "#"
                // Boolean.valueOf accepts true in any letter case and treats a missing value as
                // false. The notification branch is stricter: it tests == "true".
                val silent = java.lang.Boolean.valueOf(data["silent"])
                Log.d("FlurryMessagingService", "From: " + message.from)
                Log.d("FlurryMessagingService", "Title: " + title)
                Log.d("FlurryMessagingService", "Content: " + content)
                Log.d("FlurryMessagingService", "URL: " + link)
                Log.d("FlurryMessagingService", "Silent: " + silent)
                pushBundle = Bundle()
                val from = message.from
                val to = message.to
                val messageId = message.messageId
                val messageType = message.messageType
                val sentTime = message.sentTime
                pushBundle.putString("from", from)
                pushBundle.putString("to", to)
                pushBundle.putLong("sentTime", sentTime)
                pushBundle.putString("messageId", messageId)
                pushBundle.putString("messageType", messageType)
                pushBundle.putString("title", title)
                pushBundle.putString("content", content)
                // Chat pushes carry the literal text null as notification_id. The same value is
                // later passed to showNotificationAsync.
                pushBundle.putString("notification_id", "null")
                pushBundle.putString("url", link)
                pushBundle.putString("color", color)
                pushBundle.putString("image", "")
                pushBundle.putString("icon", icon)
                pushBundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().getBirthdayTimestamp()
                )
                pushBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
                pushBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
                // lat and lng are added only when the user has a location. Otherwise the bundle
                // simply lacks those keys.
                val userLocation = UalabeeUser.getInstance().getLocation()
                if (userLocation != null) {
                    pushBundle.putDouble("lat", userLocation.getLatitude())
                    pushBundle.putDouble("lng", userLocation.getLongitude())
                }
                pushBundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().getBirthdayTimestamp()
                )
                val cityId = java.lang.String.valueOf(cityConfig?.cityId)
                pushBundle.putString("city_id", cityId)
                pushBundle.putString("provider", "default")
                pushBundle.putString("notification_type", action)
                // l0.O0 receives the event name push_notification_received with the finished
                // bundle. This happens before the notification is stored or shown.
                l0.O0(baseContext, "push_notification_received", pushBundle)
                // The link argument is stored with the message only. The tap target comes from the
                // url key already in pushBundle, which buildPendingIntent reads.
                showNotificationAsync(
                    baseContext.getString(R.string.app_name),
                    content,
                    silent,
                    color,
                    icon,
                    "",
                    "null",
                    cityId,
                    link
                )
                return
            }
            "chat_message_replied" -> {
                if (!defaultSharedPreferences.getBoolean(
                        baseContext.getString(R.string.pref_key_interaction_message),
                        true
                    )
                ) {
                    return
                }
                // Unlike chat_message_like, the title and content are fixed resource strings, and
                // only url, color, icon and silent come from the message. icon defaults to empty
                // here but to # in chat_message_like, and any non-empty icon makes
                // showNotification pass it to h.e.
                val title = baseContext.getString(R.string.quoted_message_push_title)
                val content = baseContext.getString(R.string.quoted_message_push_content)
                link = data["url"] ?: ""
                val color = data["color"] ?: "#000000"
                val icon = data["icon"] ?: ""
                val silent = java.lang.Boolean.valueOf(data["silent"])
                Log.d("FlurryMessagingService", "From: " + message.from)
                Log.d("FlurryMessagingService", "Title: " + title)
                Log.d("FlurryMessagingService", "Content: " + content)
                Log.d("FlurryMessagingService", "URL: " + link)
                Log.d("FlurryMessagingService", "Silent: " + silent)
                pushBundle = Bundle()
                val from = message.from
                val to = message.to
                val messageId = message.messageId
                val messageType = message.messageType
                val sentTime = message.sentTime
                pushBundle.putString("from", from)
                pushBundle.putString("to", to)
                pushBundle.putLong("sentTime", sentTime)
                pushBundle.putString("messageId", messageId)
                pushBundle.putString("messageType", messageType)
                pushBundle.putString("title", title)
                pushBundle.putString("content", content)
                pushBundle.putString("notification_id", "null")
                pushBundle.putString("url", link)
                pushBundle.putString("color", color)
                pushBundle.putString("image", "")
                pushBundle.putString("icon", icon)
                pushBundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().getBirthdayTimestamp()
                )
                pushBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
                pushBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
                val userLocation = UalabeeUser.getInstance().getLocation()
                if (userLocation != null) {
                    pushBundle.putDouble("lat", userLocation.getLatitude())
                    pushBundle.putDouble("lng", userLocation.getLongitude())
                }
                pushBundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().getBirthdayTimestamp()
                )
                val cityId = java.lang.String.valueOf(cityConfig?.cityId)
                pushBundle.putString("city_id", cityId)
                pushBundle.putString("provider", "default")
                pushBundle.putString("notification_type", action)
                l0.O0(baseContext, "push_notification_received", pushBundle)
                showNotificationAsync(
                    title,
                    content,
                    silent,
                    color,
                    icon,
                    "",
                    "null",
                    cityId,
                    link
                )
                return
            }
            "hot_chat_nudge", "notification" -> {
                l0.U()
                val title: String
                val content: String
                val link: String
                val color: String
                val icon: String
                val image: String
                val notificationId: String
                // This is also compared against the topic city below. With no city config it is
                // the text null.
                val cityId = java.lang.String.valueOf(cityConfig?.cityId)
                val from = message.from
                if (from != null) {
                    // The sender is matched against the remote-config pattern notifications_regex,
                    // and capture group 1 is taken as the topic's city id. Example: if group 1
                    // captures 12 while cityId is 7, C.h0 is called, the mismatch is recorded to
                    // Crashlytics under the key topic_city_id, and nothing is shown. No match, or
                    // a matching id, continues. A pattern that matches without defining group 1
                    // makes get(1) throw.
                    val pattern = FirebaseRemoteConfig.getInstance()
                        .getString("notifications_regex")
                    val result = Regex(pattern).find(from)
                    result?.groupValues?.get(1)?.let { topicCityId ->
                        if (topicCityId != cityId) {
                            C.h0()
                            FirebaseCrashlytics.getInstance()
                                .setCustomKey("topic_city_id", topicCityId)
                            FirebaseCrashlytics.getInstance().recordException(
                                Exception("User city id different to city id of topic")
                            )
                            return
                        }
                    }
                }
                // Each optional field becomes the empty string when its key is absent or its value
                // is null, so later code never sees null for these fields.
                if (data.containsKey("title")) {
                    title = if (data["title"] == null) "" else data["title"]!!
                } else {
                    title = ""
                }
                if (data.containsKey("content")) {
                    content = if (data["content"] == null) "" else data["content"]!!
                } else {
                    content = ""
                }
                if (data.containsKey("url")) {
                    link = if (data["url"] == null) "" else data["url"]!!
                } else {
                    link = ""
                }
                if (data.containsKey("color")) {
                    color = if (data["color"] == null) "" else data["color"]!!
                } else {
                    color = ""
                }
                if (data.containsKey("icon")) {
                    icon = if (data["icon"] == null) "" else data["icon"]!!
                } else {
                    icon = ""
                }
                if (data.containsKey("image")) {
                    image = if (data["image"] == null) "" else data["image"]!!
                } else {
                    image = ""
                }
                if (data.containsKey("notification_id")) {
                    notificationId = if (data["notification_id"] == null) "" else data["notification_id"]!!
                } else {
                    notificationId = ""
                }
                // De-duplication remembers only the most recent alert_id. The sequence A, A drops
                // the second push, but A, B, A shows all three. The new id is saved before the
                // preference and sender checks below, so it is stored even when those checks later
                // drop the message.
                if (data.containsKey("alert_id")) {
                    if (data["alert_id"] == lastAlertId) {
                        return
                    } else {
                        PreferenceManager
                            .getDefaultSharedPreferences(baseContext)
                            .edit()
                            .putString("pref-last-alert-id", data["alert_id"]).apply()
                    }
                }
                // Nudges have one more opt-out, the chat-activity preference, which defaults to
                // on.
                if (action == "hot_chat_nudge") {
                    hasBrowser = defaultSharedPreferences.getBoolean(
                        baseContext.getString(R.string.pref_key_chat_activity),
                        true
                    )
                    if (!hasBrowser) {
                        return
                    }
                }
                // Only the exact text true makes the push silent. True or 1 leave it audible.
                val silent = (data["silent"] ?: "false") == "true"

                val from1 = message.from
                val to = message.to
                val messageId = message.messageId
                val messageType = message.messageType
                val sentTime = message.sentTime
                // A message with no sender, or one sent to a topic whose name begins with ack_, is
                // dropped without analytics or display.
                if (from1 == null) {
                    return
                }
                if (from1.startsWith("/topics/ack_")) {
                    return
                }
                pushBundle = Bundle()
                pushBundle.putString("from", from1)
                pushBundle.putString("to", to)
                pushBundle.putLong("sentTime", sentTime)
                pushBundle.putString("messageId", messageId)
                pushBundle.putString("messageType", messageType)
                pushBundle.putString("title", title)
                pushBundle.putString("content", content)
                pushBundle.putString("notification_id", notificationId)
                pushBundle.putString("url", link)
                pushBundle.putString("color", color)
                pushBundle.putString("image", image)
                pushBundle.putString("icon", icon)
                pushBundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().getBirthdayTimestamp()
                )
                pushBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
                pushBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
                val userLocations = UalabeeUser.getInstance().getLocation()
                if (userLocations != null) {
                    pushBundle.putDouble("lat", userLocations.getLatitude())
                    pushBundle.putDouble("lng", userLocations.getLongitude())
                }
                pushBundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().getBirthdayTimestamp()
                )
                pushBundle.putString("city_id", cityId)
                pushBundle.putString("provider", "default")
                pushBundle.putString("notification_type", action)
                // The same analytics call as in the chat branches, but notification_type holds the
                // actual action, hot_chat_nudge or notification.
                l0.O0(baseContext, "push_notification_received", pushBundle)
                Log.d("FlurryMessagingService", "From: " + message.from)
                Log.d("FlurryMessagingService", "Title: " + title)
                Log.d("FlurryMessagingService", "Content: " + content)
                Log.d("FlurryMessagingService", "URL: " + link)
                Log.d("FlurryMessagingService", "Silent: " + silent)
                // This is the only branch that passes the message's own image and notification_id
                // through.
                showNotificationAsync(
                    title,
                    content,
                    silent,
                    color,
                    icon,
                    image,
                    notificationId,
                    cityId,
                    link
                )
                return
            }
            else -> {}
        }
        // Actions that no branch matched get fixed resource texts and a fixed color, and the
        // message's own fields are ignored. notification_type is set to default instead of the
        // action.
        val title = baseContext.getString(R.string.default_notification_title)
        val content = baseContext.getString(R.string.default_notification_content)
        link = baseContext.getString(R.string.default_notification_url)
        val color = "#ea4b38"
        val icon = ""
        val image = ""
        val notificationId = "null"
        val silent: Boolean

        pushBundle = Bundle()
        val from = message.from
        val to = message.to
        val messageId = message.messageId
        val messageType = message.messageType
        val sentTime = message.sentTime
        pushBundle.putString("from", from)
        pushBundle.putString("to", to)
        pushBundle.putLong("sentTime", sentTime)
        pushBundle.putString("messageId", messageId)
        pushBundle.putString("messageType", messageType)
        pushBundle.putString("title", title)
        pushBundle.putString("content", content)
        pushBundle.putString("notification_id", notificationId)
        pushBundle.putString("url", link)
        pushBundle.putString("color", color)
        pushBundle.putString("image", image)
        pushBundle.putString("icon", icon)
        pushBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
        pushBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
        pushBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
        val userLocation = UalabeeUser.getInstance().getLocation()
        if (userLocation != null) {
            pushBundle.putDouble("lat", userLocation.getLatitude())
            pushBundle.putDouble("lng", userLocation.getLongitude())
        }
        pushBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
        val cityId = java.lang.String.valueOf(cityConfig?.cityId)
        pushBundle.putString("city_id", cityId)
        pushBundle.putString("provider", "default")
        pushBundle.putString("notification_type", "default")
        l0.O0(baseContext, "push_notification_received", pushBundle)
        Log.d("FlurryMessagingService", "From: " + message.from)
        Log.d("FlurryMessagingService", "Title: " + title)
        Log.d("FlurryMessagingService", "Content: " + content)
        Log.d("FlurryMessagingService", "URL: " + link)
        Log.d("FlurryMessagingService", "Silent: " + false)
        silent = false
        // The default push skips the database. It calls showNotification directly with database id
        // 0 and an empty city id, so nothing is stored for it.
        showNotification(title, content, silent, color, icon, image, notificationId, 0, "")
    }

    /**
     * Stores the push through messageDao() of the object from l0.Y on a new thread, then shows it
     * from that same thread, passing the row id that insert returns as notificationDbId. If
     * anything in the storing steps throws, the notification is still shown, with id 0 and an
     * empty city id, and the error is recorded to Crashlytics.
     */
    fun showNotificationAsync(
        title: String,
        content: String,
        silent: Boolean,
        color: String,
        icon: String,
        image: String,
        notificationId: String,
        cityId: String,
        link: String
    ) {
        // Save the notification to the database
        Thread {
            try {
                // Each argument is handed to one of the methods of a new b before the insert.
                val db = l0.Y(baseContext)
                val notif = b()
                notif.t(notificationId)
                notif.w(title)
                notif.o(content)
                notif.n(color)
                notif.q(icon)
                notif.s(image)
                notif.v(silent)
                notif.u(false)
                notif.m(cityId)
                notif.x(link)
                // This value ends up in the tap and dismiss intents under the key messagesId.
                val id = db.messageDao().insert(notif)
                showNotification(
                    title,
                    content,
                    silent,
                    color,
                    icon,
                    image,
                    notificationId,
                    id,
                    cityId
                )
            } catch (e: Exception) {
                showNotification(
                    title,
                    content,
                    silent,
                    color,
                    icon,
                    image,
                    notificationId,
                    0,
                    ""
                )
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }.start()
    }

    /**
     * Builds and posts the general alert. It returns early when the push-notifications preference
     * is off. The tap intent comes from buildPendingIntent, and the dismiss intent is a broadcast
     * to NotificationDismissReceiver. It applies color, large icon and style, sets up channel
     * canal_alertas_global on Android O and later, and posts under id 0, so each new alert
     * replaces the previous one. pushBundle must already be assigned. cityId is only copied into
     * the intents.
     */
    fun showNotification(
        title: String,
        content: String,
        silent: Boolean,
        color: String,
        icon: String,
        image: String,
        notificationId: String,
        notificationDbId: Long,
        cityId: String
    ) {
        println(
            "title = [" + title + "], content = [" + content + "], silent = [" + silent + "], color " +
                    "= " +
                    "[" + color + "], icon = [" + icon + "], image = [" + image + "], notification_id = " +
                    "[" + notificationId + "]"
        )
        val defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(baseContext)
        // This is the master switch, default on. When it is off, the chat and alert branches have
        // already stored the push and passed it to l0.O0; only the tray entry is skipped.
        if (!defaultSharedPreferences.getBoolean(
                baseContext.getString(R.string.pref_key_push_notifications),
                true
            )
        ) {
            return
        }
        // From API level 30 (R) the PendingIntents are also marked immutable. Below that, only
        // FLAG_UPDATE_CURRENT is used.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE else FLAG_UPDATE_CURRENT
        // buildPendingIntent removes city_id from pushBundle. The dismiss intent below copies
        // pushBundle afterwards, so it also lacks city_id and carries the value under cityId
        // instead.
        val intent = buildPendingIntent(
            notificationId,
            notificationDbId,
            cityId,
            flags,
            baseContext,
            pushBundle
        )
        val dismissIntent = Intent(baseContext, NotificationDismissReceiver::class.java)
        dismissIntent.putExtras(pushBundle)
        dismissIntent.putExtra("type", "dismiss")
        dismissIntent.putExtra("notification_id", notificationId)
        dismissIntent.putExtra("messagesId", notificationDbId)
        dismissIntent.putExtra("cityId", cityId)
        // Request code 1 with FLAG_UPDATE_CURRENT. Intent matching ignores extras, so each new
        // alert overwrites the extras of the earlier dismiss PendingIntent.
        val dismissPendingIntent = PendingIntent.getBroadcast(baseContext, 1, dismissIntent, flags)
        val notificationManager =
            baseContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The builder is created without a channel id. On Android O and later, setChannelId below
        // adds one.
        val builder = NotificationCompat.Builder(baseContext)
            .setSmallIcon(2131231263)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setDeleteIntent(dismissPendingIntent)
            .setContentIntent(intent)
        // An empty color uses colorPrimary. A malformed one such as #12 makes Color.parseColor
        // throw; that also falls back to colorPrimary and is recorded to Crashlytics. The default
        // branch's #ea4b38 and chat_message_replied's fallback #000000 both parse normally.
        try {
            if (color.isNotEmpty()) {
                builder.setColor(Color.parseColor(color))
            } else {
                builder.setColor(baseContext.resources.getColor(R.color.colorPrimary))
            }
        } catch (e: Exception) {
            builder.setColor(baseContext.resources.getColor(R.color.colorPrimary))
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // A non-empty icon is passed to h.e. Only a non-null result becomes the large icon,
        // cropped to an oval by CropImage.toOvalBitmap.
        if (icon.isNotEmpty()) {
            val largeBitmap = h.e(icon)
            if (largeBitmap != null) {
                builder.setLargeIcon(CropImage.toOvalBitmap(largeBitmap))
            }
        }
        // With an image, the expanded view shows the bitmap from h.e with content as its summary.
        // Without one, it shows the full content text under the title.
        if (image.isNotEmpty()) {
            val bitmap = h.e(image)
            builder.setStyle(
                NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(content)
            )
        } else {
            builder.setStyle(
                NotificationCompat.BigTextStyle().bigText(content).setBigContentTitle(title)
            )
        }
        // The channel is created on every call, but once it exists the platform keeps its sound,
        // light and vibration settings. So the silent flag and the color shape the channel only
        // the first time it is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "canal_alertas_global",
                "Alertas",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Alertas de prioridad media"
            channel.enableLights(true)
            try {
                if (color.isNotEmpty()) {
                    channel.lightColor = Color.parseColor(color)
                } else {
                    channel.lightColor = baseContext.resources.getColor(R.color.colorPrimary)
                }
            } catch (e: Exception) {
                channel.lightColor = baseContext.resources.getColor(R.color.colorPrimary)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // A non-silent first creation gives the channel the ringtone saved under
            // pref_key_notification_ringtone, or the default notification sound when none is
            // saved, and turns on vibration.
            if (!silent) {
                val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val ringtone = defaultSharedPreferences.getString(
                    baseContext.getString(R.string.pref_key_notification_ringtone), defaultSound.toString()
                )
                channel.setSound(Uri.parse(ringtone), audioAttributes)
                channel.enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId("canal_alertas_global")
        }
        // The builder's sound and lights take effect only below Android O; later versions use the
        // channel's settings. The lights blink 3000 ms on and 3000 ms off, and the fallback color
        // is slide_blue rather than colorPrimary.
        if (!silent) {
            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            builder.setSound(
                Uri.parse(
                    defaultSharedPreferences.getString(
                        baseContext.getString(R.string.pref_key_notification_ringtone), defaultSound.toString()
                    )
                )
            )
            try {
                if (color.isNotEmpty()) {
                    builder.setLights(Color.parseColor(color), 3000, 3000)
                } else {
                    builder.setLights(baseContext.resources.getColor(R.color.slide_blue), 3000, 3000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                builder.setLights(baseContext.resources.getColor(R.color.slide_blue), 3000, 3000)
            }
        }
        notificationManager.notify(0, builder.build())
    }


    /**
     * Posts a trip-event notification on the important moto-taxi channel. Tapping it opens
     * SearchResultDetailsActivity with l0.s, the current city config, both addresses, an arrival
     * time and the first leg's endpoints. Because it reads duration and legs[0] from l0.s, it
     * throws before anything is posted unless l0.s is non-null with a duration and at least one
     * leg. notificationId picks the tray entry to replace; handleMessage uses 2003 and 2004.
     */
    fun showTripNotification(
        context: Context,
        title: String,
        content: String,
        data: Map<String, String>,
        notificationId: Int
    ) {
        // The arrival time is now plus the duration in seconds, formatted as 24-hour HH:mm.
        // Example: at 14:50 with a duration of 900 seconds, the result is 15:05.
        val currentTime = Calendar.getInstance()
        currentTime.add(Calendar.SECOND, l0.s?.duration?.toInt()!!)
        val hour = currentTime[Calendar.HOUR_OF_DAY]
        val minutes = currentTime[Calendar.MINUTE]
        val arrivalTime = String.format("%02d:%02d", hour, minutes)

        val intent = Intent(context, SearchResultDetailsActivity::class.java)
        intent.putExtra("extra-result", l0.s)
        intent.putExtra(
            "extra-config-ciudad",
            CityData.getInstance().config
        )
        intent.putExtra(
            "result-type",
            9
        )
        // The message's address is used when present, otherwise the one held by
        // MotoTaxiTripService. If both are null, toString stores the text null.
        intent.putExtra(
            "extra-start-location-address",
            (data["pickup_address"] ?: MotoTaxiTripService.startAddress).toString()
        )
        intent.putExtra(
            "extra-end-location-address",
            (data["dropoff_address"] ?: MotoTaxiTripService.endAddress).toString()
        )
        intent.putExtra("arrival-time-to-destination", arrivalTime)
        intent.putExtra(
            "position-a",
            LatLng(
                l0.s.legs[0].from.lat,
                l0.s.legs[0].from.lon
            )
        )
        intent.putExtra(
            "position-b",
            LatLng(
                l0.s.legs[0].to.lat,
                l0.s.legs[0].to.lon
            )
        )


        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE else FLAG_UPDATE_CURRENT
        // Request code 0 with FLAG_UPDATE_CURRENT. These intents differ only in extras, so a later
        // trip notification overwrites the extras of an earlier one's tap intent.
        val pIntent = PendingIntent.getActivity(context, 0, intent, flags)


        val notificationManager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // On Android O and later, the group is created before the two l0.L calls that receive its
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val servicesChannelGroup = NotificationChannelGroup(
                "trip-in-moto-taxi-group-id",
                "Notificaciones durante un viaje en MotoTaxi"
            )
            notificationManager.createNotificationChannelGroup(servicesChannelGroup)
        }
        // l0.L is called with an IMPORTANCE_HIGH channel id and an IMPORTANCE_LOW one. Only the
        // first id is used for the notification below.
        l0.L(
            "important-notifications-during-moto-taxi-trip-channel-id",
            "Notificaciones importantes durante un viaje en MotoTaxi",
            NotificationManager.IMPORTANCE_HIGH,
            false,
            true,
            context,
            notificationManager,
            "trip-in-moto-taxi-group-id"
        )
        l0.L(
            "low-notifications-during-moto-taxi-trip-channel-id",
            "Notificaciones de baja importancia durante un viaje en MotoTaxi",
            NotificationManager.IMPORTANCE_LOW,
            false,
            true,
            context,
            notificationManager,
            "trip-in-moto-taxi-group-id"
        )


        // setPriority matters only below Android O. From O onward, the channel given here decides
        // importance.
        val notification = NotificationCompat.Builder(
            context,
            "important-notifications-during-moto-taxi-trip-channel-id"
        )
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(2131231263)
            .setContentIntent(pIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setColorized(false)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Runs only for a signed-in, non-anonymous Firebase user. The stored user is loaded from
     * SQLite asynchronously. When the loaded record's token differs, fcm_token is merged into
     * document users/<uid> from l0.h0(), keeping the document's other fields, and the updated user
     * is written back to SQLite. The in-memory token and the fcm_token user property are set right
     * away, without waiting for that load.
     */
    fun updateFcmToken(token: String) {
        if (FirebaseAuth.getInstance().currentUser != null && !FirebaseAuth.getInstance().currentUser!!.isAnonymous) {
            UalabeeUser.getInstance().loadUserSQLite(baseContext, FirebaseAuth.getInstance().currentUser?.uid).addOnCompleteListener { task ->
                if (task.result != null && (task.result as UalabeeUser).getFcmToken() != token) {
                    val dataToSave = HashMap<String, String>()
                    dataToSave["fcm_token"] = token
                    l0.h0()
                        .document("users/" + FirebaseAuth.getInstance().currentUser!!.uid)
                        .set(dataToSave, SetOptions.merge())
                    UalabeeUser.getInstance().setFcmToken(token)
                    UalabeeUser.getInstance()
                        .insertUserSQLite(baseContext, UalabeeUser.getInstance())
                }
            }
            UalabeeUser.getInstance().fcmToken = token
            UalabeeUser.getInstance().setUserProperty(baseContext, "fcm_token", token)
        }
    }

    /**
     * Subscribes to global and android_global only when the boolean resource
     * fcm_subscribe_topic_global is true. It then calls l0.t1 with the saved city id, which is 1
     * when pref-current-city was never saved, and calls l0.r1.
     */
    fun subscribeToTopics() {
        if (baseContext.resources.getBoolean(R.bool.fcm_subscribe_topic_global)) {
            FirebaseMessaging.getInstance().subscribeToTopic("global")
            FirebaseMessaging.getInstance().subscribeToTopic("android_global")
        }
        val sp = PreferenceManager.getDefaultSharedPreferences(baseContext)
        l0.t1(baseContext, sp.getInt("pref-current-city", 1))
        l0.r1(baseContext, true, -1)
    }

    /**
     * A message with a notification payload is rewritten into data form with action notification.
     * Title, color, icon and body map to title, color, icon and content, and the data key link
     * becomes url. Other data keys of the original are not carried over. Data-only messages go to
     * handleMessage unchanged. In both cases super is called afterwards.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.notification != null) {
            val custom = message.notification
            val data: HashMap<String, String?> = hashMapOf(
                "title" to custom?.title as String?,
                "color" to custom?.color as String?,
                "icon" to custom?.icon as String?,
                "notificationId" to "null",
                "content" to custom?.body as String?,
                "from" to message.from as String?,
                "image" to "",
                "action" to "notification"
            )
            data["sentTime"] = message.sentTime.toString()
            if (message.data.containsKey("link")) {
                data["url"] = message.data["link"]
            }

            // to and messageId pass through String.valueOf, so a null value becomes the text null.
            // The TTL is copied as is.
            val transformedMessage = RemoteMessage.Builder(
                java.lang.String.valueOf(
                    message.to
                )
            )
            transformedMessage.setMessageId(java.lang.String.valueOf(message.messageId))
            transformedMessage.setMessageType(message.messageType)
            transformedMessage.setData(data)
            transformedMessage.setTtl(message.ttl)

            handleMessage(transformedMessage.build())
        } else {
            handleMessage(message)
        }

        super.onMessageReceived(message)
    }

    /**
     * sent-token-to-server is set true once both calls return. The token write inside
     * updateFcmToken happens asynchronously and is skipped for signed-out or anonymous users.
     */
    override fun onNewToken(token: String) {
        updateFcmToken(token)
        subscribeToTopics()
        val sp = PreferenceManager.getDefaultSharedPreferences(baseContext)
        sp.edit().putBoolean("sent-token-to-server", true).apply()
        super.onNewToken(token)
    }

    companion object {
        /**
         * Chooses the tap target from the bundle's url. WebViewActivity is the default, an
         * ACTION_VIEW intent is used when the link contains an entry of the remote-config list
         * webview_url_blacklist, and MapsActivity is used when url is null or empty. The remote
         * value is parsed on every call and the list is stored in l0.b. city_id is removed from
         * the passed bundle, which is the caller's own object. Request code 0 is reused, so with
         * FLAG_UPDATE_CURRENT the newest extras win.
         */
        @JvmStatic
        fun buildPendingIntent(
            notificationId: String,
            notificationDbId: Long,
            cityId: String,
            flags: Int,
            context: Context,
            notificationBundle: Bundle
        ): PendingIntent {
            val link = notificationBundle.getString("url")
            var intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", link)
            // Links matching the remote blacklist are opened outside the WebView
            val blacklistedSitesArray = JSONArray(
                FirebaseRemoteConfig.getInstance().getString("webview_url_blacklist")
            )
            // webview_url_blacklist must hold JSON array text. Anything else makes the JSONArray
            // constructor throw, and no PendingIntent is returned.
            val blacklistedSitesList: MutableList<String?> = ArrayList()

            for (i in 0 until blacklistedSitesArray.length()) {
                blacklistedSitesList.add(blacklistedSitesArray.getString(i))
            }

            // Convert List<String> to Array<String>
            val blacklistedSitesArrayString = blacklistedSitesList.toTypedArray<String?>()
            l0.b = blacklistedSitesArrayString

            // The first entry found anywhere in the link wins. The test is a case-sensitive
            // substring check, not a host comparison.
            for (blacklistedSite in blacklistedSitesArrayString) {
                if (link?.contains(blacklistedSite!!) == true) {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(
                        (link.replace("^(https?://)?(www\\.)".toRegex(), "$1").toUri())
                    )
                    break
                }
            }

            // This is checked after the blacklist loop and overrides its result.
            if (link == null || link.length == 0) { // without a url, open the map
                intent = Intent(context, MapsActivity::class.java)
            }
            // city_id is removed before copying, and the city id returns under the key cityId.
            // from, notification_id and messagesId are put after putExtras, so they replace bundle
            // entries of the same names; for example, the sender in from becomes push.
            notificationBundle.remove("city_id")
            intent.putExtras(notificationBundle)
            intent.putExtra("from", "push")
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("messagesId", notificationDbId)
            intent.putExtra("cityId", cityId)
            intent.putExtra("key-is-opened-from-notification-or-deeplink", true)

            return PendingIntent.getActivity(
                context,
                0,
                intent,
                flags
            )
        }
    }
}
