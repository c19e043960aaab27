/*
 * Asks the user to opt in or out of data collection and stores the choice under the
 * pref_key_data_collection preference. One bundle with user id, platform, optional location,
 * birthday and gender is built in onCreate and passed to l0.O0 with a screen name, and again with
 * the name of the button pressed. Opting out finishes with RESULT_CANCELED. Opting in opens
 * DataCollectionOptInSetp2Activity with request code 1. onActivityResult then finishes this screen
 * with RESULT_OK, first opening MapsActivity only when step two returned RESULT_OK.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.u
import com.microsoft.clarity.d5.l0
import java.util.UUID
import pe.treep.app.R

class DataCollectionOptInActivity : b() {
    private lateinit var binding: u
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = u.c(getLayoutInflater())
        setContentView(binding.getRoot())
        val preferences: SharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        val bundle = Bundle()
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        // Coordinates are added only when a location is known, so the bundle may lack lat and lng.
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        l0.O0(applicationContext, "data_col_optin_screen", bundle)
        // Both handlers share the same bundle instance, so the button events carry the data
        // gathered at creation time.
        binding.h.setOnClickListener { view: View? ->
            onOptOutClick(
                this@DataCollectionOptInActivity,
                bundle,
                preferences,
                view!!
            )
        }
        binding.i.setOnClickListener { v: View? ->
            onOptInClick(
                this@DataCollectionOptInActivity,
                bundle,
                preferences,
                v!!
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the step-two screen launched from onOptInClick; whatever it returns,
        // this screen reports RESULT_OK, because the opt-in preference was already stored before
        // step two opened.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val mapsActivityIntent = Intent(
                    this,
                    MapsActivity::class.java
                )
                startActivity(mapsActivityIntent)
            }
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this@DataCollectionOptInActivity, intent)
    }

    companion object {
        private fun onOptOutClick(activity: DataCollectionOptInActivity, bundle: Bundle, preferences: SharedPreferences, view: View) {
            l0.O0(
                activity.applicationContext,
                "data_col_optin_cancel_button",
                bundle
            )
            // The user property is reset only when the stored choice was true, so repeated
            // opt-outs set it once; the preference itself is written false every time.
            if (preferences.getBoolean(
                    activity.getString(R.string.pref_key_data_collection),
                    false
                )
            ) {
                UalabeeUser.getInstance().setUserProperty(
                    activity.applicationContext,
                    "data_collection_enabled",
                    "false"
                )
            }
            preferences.edit()
                .putBoolean(
                    activity.getString(R.string.pref_key_data_collection),
                    false
                ).apply()
            activity.setResult(RESULT_CANCELED)
            activity.finish()
        }

        private fun onOptInClick(activity: DataCollectionOptInActivity, bundle: Bundle, preferences: SharedPreferences, v: View) {
            l0.O0(
                activity.applicationContext,
                "data_col_optin_ok_button",
                bundle
            )
            // Marks a separately named preferences file as initialized before data collection is
            // switched on.
            val sharedPreferences: SharedPreferences = activity.applicationContext.getSharedPreferences(
                "uma.sdk.core.shared.preferences",
                MODE_PRIVATE
            )
            sharedPreferences.edit().putBoolean("core.uma.shared.preferences.initialized", true).apply()
            val deviceUUID = UUID.nameUUIDFromBytes(UalabeeUser.getInstance().userId.toByteArray()).toString()
            UalabeeUser.getInstance().setUserProperty(
                activity.applicationContext,
                "data_collection_enabled",
                "true"
            )
            preferences.edit()
                .putBoolean(
                    activity.getString(R.string.pref_key_data_collection),
                    true
                ).apply()
            val pushIntent = Intent(
                activity.applicationContext,
                DataCollectionOptInSetp2Activity::class.java
            )
            // Forwards whether this flow started from settings, which step two uses to change its
            // buttons.
            pushIntent.putExtra("comes-from-settings", activity.intent.getBooleanExtra("comes-from-settings", false))
            activity.startActivityForResult(pushIntent, 1)
        }
    }
}
