package com.microsoft.clarity.utils

import android.os.Bundle
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.d5.C

/**
 * Readable names for what the screens hand on: the city's analytics bundle and the user's state.
 */
class ActivityNavigator {
    companion object {
        /** The city's base analytics bundle (see C.G). */
        fun getAnalyticsBundle(config: ConfigCiudad?): Bundle = C.G(config)

        fun getCityBundle(config: ConfigCiudad?): Bundle = C.G(config)

        /** Puts who the user is on the crash reports that follow. */
        fun reportUserState() {
            val user = FirebaseAuth.getInstance().currentUser
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setUserId(UalabeeUser.getInstance().userId ?: "")
            crashlytics.setCustomKey("user_signed_in", user != null)
            crashlytics.setCustomKey("user_is_anonymous", user?.isAnonymous ?: true)
        }

        /** Whether the user finished the initial profile setup. */
        fun isProfileComplete(): Boolean = UalabeeUser.getInstance().isInitProfileSetup
    }
}
