/*
 * Holds the user on a screen with two options until one of them leads elsewhere, because back
 * presses only show a toast. Picking a country opens CountriesActivity for a result, passing a
 * banner text. A RESULT_OK result opens MapsActivity and closes this screen. Any other result
 * leaves the user here.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.r
import com.microsoft.clarity.d5.C
import pe.treep.app.R

internal class CityNotAvailableActivity : b() {
    private lateinit var binding: r
    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity is started.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        { result: ActivityResult? ->
            onCountryResult(this@CityNotAvailableActivity, result!!)
        })

    /**
     * Enabled from creation, so it takes every back press while this activity is shown instead of
     * closing it.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Toast.makeText(this@CityNotAvailableActivity, R.string.please_select_an_option, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = r.c(getLayoutInflater())
        setContentView(binding.getRoot())
        setupListeners()
    }

    private fun setupListeners() {
        binding.f.setOnClickListener { view: View?->
            onPickCountryClick(
                this@CityNotAvailableActivity,
                view!!
            )
        }
        binding.g.setOnClickListener(
            C.e0(
                this,
                -1
            )
        )
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    private fun openCountries() {
        val countriesIntent = Intent(this, CountriesActivity::class.java)
        // The extra holds a string resource id, not the text itself.
        countriesIntent.putExtra("show-banner-text", R.string.cities_couldnt_detect_city)
        launcher.launch(countriesIntent)
    }

    companion object {
        private fun onPickCountryClick(activity: CityNotAvailableActivity, view: View) {
            activity.openCountries()
        }

        private fun onCountryResult(
            activity: CityNotAvailableActivity,
            result: ActivityResult
        ) {
            // A canceled result returns the user to this screen, where back is still blocked.
            if (result.resultCode == RESULT_OK) {
                val mapsActivityIntent = Intent(
                    activity,
                    MapsActivity::class.java
                )
                ContextCompat.startActivity(activity, mapsActivityIntent, null)
                activity.finish()
            }
        }
    }
}
