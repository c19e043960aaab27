/*
 * Shows an arrival screen when the stop geofence fires. Window flags let it appear over the lock
 * screen and wake the display, the last saved destination is displayed, and a bundle of user,
 * location and geofence data is passed to l0.O0 as "stop_geofence_triggered". A tap on binding.e
 * plays binding.h, and when that animation ends CancelAnimationListener connects the API client,
 * broadcasts the cancel action, clears notification 10, stores the alarm-off flag and finishes.
 * The GoogleApiClient is built in setupUi, connected in onResume and disconnected in onPause, and
 * its callbacks do nothing.
 */
package com.fenrevo.fenrevo.activities

import android.animation.Animator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.GeofenceReceiver
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.w
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

class GeofenceActivity : b(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    val tag = "GeofenceActivity"
    /**
     * Stays null until buildGoogleApiClient runs from setupUi; every use goes through a safe call,
     * so nothing happens while it is null.
     */
    var googleApiClient: GoogleApiClient? = null
    lateinit var binding: w

    /**
     * Must run after binding is assigned in onCreate, because it writes to binding views and
     * attaches a click listener to them.
     */
    private fun setupUi() {
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        buildGoogleApiClient()

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to "???" when no destination was saved, and that text is then shown in bold
        // in the message.
        val address = sharedPrefs.getString(MapsActivity.LAST_DESTINATION_PREF_KEY, "???")
        binding.i.text = Html.fromHtml("Estás llegando a tu destino, bajar en la parada: <b>$address</b>")
        val userId = UalabeeUser.getInstance().userId
        val data = Bundle().apply {
            putString("stop_address", address)
            putString("user_id", userId)
            putString("os", "android")
            // The lat and lng keys are added only when the user has a known location; otherwise
            // the bundle has no such keys.
            UalabeeUser.getInstance().location?.let {
                putDouble("lat", it.latitude)
                putDouble("lng", it.longitude)
            }
            putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
            putString("user_gender", UalabeeUser.getInstance().getGender())

            val prefs = PreferenceManager.getDefaultSharedPreferences(this@GeofenceActivity)

            // When these prefs were never written, the geofence coordinates are sent as 0 and the
            // city id as the string "-1".
            putFloat("geofence_lat", prefs.getFloat("last-lat-geofence", 0f))
            putFloat("geofence_lng", prefs.getFloat("last-lng-geofence", 0f))
            putString("city_id", prefs.getInt("pref-current-city", -1).toString())
        }
        l0.O0(this, "stop_geofence_triggered", data)

        binding.f.playAnimation()
        binding.e.setOnClickListener {
            onCancelClicked(it)
        }
    }

    fun onCancelClicked(v: View) {
        val animListener = CancelAnimationListener(this)
        binding.h.addAnimatorListener(animListener)
        binding.h.playAnimation()
    }

    class CancelAnimationListener(private val activity: GeofenceActivity) : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) {

        }

        /**
         * The cancel steps run only once the animation finishes, so the screen stays visible until
         * the animation completes.
         */
        override fun onAnimationEnd(animation: Animator) {
            activity.googleApiClient?.connect()

            // The action string is what identifies the cancel request. Because it is sent through
            // LocalBroadcastManager, only receivers registered in this process for that action get
            // it.
            val intentCancelarGenfence = Intent(activity, GeofenceReceiver::class.java)
            intentCancelarGenfence.action = "fenrevo-action-cancelar-geofence"
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intentCancelarGenfence)

            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes the notification posted under id 10, which only works if the same id was
            // used when it was posted.
            notificationManager.cancel(10)

            val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            // True turns the arrival alarm off (setting the alarm writes false), as the receiver's
            // cancel action does.
            editor.putBoolean("key-preference-geofence-activo", true)
            editor.apply()

            activity.finish()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {

        }

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = w.c(layoutInflater)
        setContentView(binding.root)

        // The same slide_in_down animation is used for both the enter and the exit transition.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_in_down)
        setupUi()
    }

    override fun onPause() {
        super.onPause()
        // Paired with connect in onResume, so the client stays connected only while the activity
        // is in the foreground.
        googleApiClient?.disconnect()
    }

    override fun onResume() {
        super.onResume()
        Log.i(tag, "Setting screen name: $tag")
        googleApiClient?.connect()
    }

    /**
     * Locks on the activity instance. A second call replaces the existing client without
     * disconnecting the old one.
     */
    @Synchronized
    fun buildGoogleApiClient() {
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
    }


    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }
}
