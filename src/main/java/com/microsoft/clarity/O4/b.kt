package com.microsoft.clarity.O4

import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity of the app's screens.
 */
abstract class b : AppCompatActivity() {

    /**
     * Closes the screen. Screens that take over the back press with their own callback call it
     * once they let the user leave.
     */
    fun D() {
        finish()
    }
}
