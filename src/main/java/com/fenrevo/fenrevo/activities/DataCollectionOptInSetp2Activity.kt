/*
 * Second data-collection screen, which only reports a choice back to the opt-in screen: f returns
 * RESULT_CANCELED, i returns RESULT_OK, and both finish. When the screen is started from settings,
 * i is hidden and f is relabeled, so the only outcome is RESULT_CANCELED.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.view.View
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.v
import pe.treep.app.R

class DataCollectionOptInSetp2Activity : b() {
    private lateinit var binding: v
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = v.c(getLayoutInflater())
        setContentView(binding.getRoot())
        binding.f.setOnClickListener { view: View? ->
            onCancelClick(
                this@DataCollectionOptInSetp2Activity,
                view!!
            )
        }
        binding.i.setOnClickListener { view: View? ->
            onConfirmClick(
                this@DataCollectionOptInSetp2Activity,
                view!!
            )
        }
        // Example: coming from settings, tapping f gives RESULT_CANCELED, so
        // DataCollectionOptInActivity skips MapsActivity but still finishes with RESULT_OK.
        if (getIntent().getBooleanExtra("comes-from-settings", false)) {
            binding.i.setVisibility(View.GONE)
            binding.f.setText(R.string.smile_rating_great)
        }
    }

    companion object {
        private fun onCancelClick(activity: DataCollectionOptInSetp2Activity, view: View) {
            activity.setResult(RESULT_CANCELED)
            activity.finish()
        }

        private fun onConfirmClick(activity: DataCollectionOptInSetp2Activity, view: View?) {
            activity.setResult(RESULT_OK)
            activity.finish()
        }
    }
}
