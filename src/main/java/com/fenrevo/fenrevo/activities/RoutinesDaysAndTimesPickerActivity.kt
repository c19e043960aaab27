/*
 * Lets the user choose days and arrival and exit times for a routine at a named location, then
 * returns them to the caller as intent extras under the same keys it reads them from. Screen
 * changes happen in renderState, driven by states passed to g. One state fills the chips and
 * 24-hour pickers from the launching intent, another packs the picker values and H().e() into a
 * RESULT_OK intent and finishes, and a third shows a toast. Chip clicks and the k button are not
 * handled here directly but sent as events through H().a().t inside lifecycleScope.
 */
package com.fenrevo.fenrevo.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.google.android.material.chip.Chip
import com.microsoft.clarity.O4.c
import com.microsoft.clarity.O4.g
import com.microsoft.clarity.Q4.L
import kotlinx.coroutines.launch
import pe.treep.app.R

class RoutinesDaysAndTimesPickerActivity : c<com.microsoft.clarity.e5.a>() {

    /**
     * Set only in G, so G must run before renderState or n, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: L

    override fun G(): ViewBinding {
        binding = L.c(layoutInflater)
        return binding
    }

    override fun F(): com.microsoft.clarity.e5.a {
        // The viewModels delegate scopes the instance to this activity, so repeated calls return
        // the same object across configuration changes.
        val viewModel: com.microsoft.clarity.e5.a by viewModels()
        return viewModel
    }

    override fun g(state: g) {
        // Any state not of this type fails the cast and throws.
        renderState(state as com.microsoft.clarity.g5.a)
    }

    fun renderState(state: com.microsoft.clarity.g5.a) {
        when (state) {
            com.microsoft.clarity.g5.a.b -> {
                val locationName = intent.getStringExtra("location-name") ?: getString(R.string.work)
                binding.g.text = getString(R.string.routine_work_arrival_title, locationName)
                binding.i.text = getString(R.string.routines_exit_of_work_time_picker_title, locationName)
                val defaultDays = booleanArrayOf(true, true, true, true, true, false, false)
                // With no "selected-days" extra, the first five days are selected and the last two
                // are not.
                val savedDays = (intent.getSerializableExtra("selected-days") ?: defaultDays) as BooleanArray
                // Start from the default weekdays and overlay the days passed by the caller
                var selectedDays = defaultDays.copyOf()
                // Caller values overwrite from index 0, e.g. [false, true, false] gives [false,
                // true, false, true, true, false, false].
                for (i in savedDays.indices) {
                    selectedDays[i] = savedDays[i]
                }

                if (selectedDays.isEmpty()) {
                    selectedDays = booleanArrayOf(true, true, true, true, true, false, false)
                }

                for (chipView in binding.f.children) {
                    val chip = chipView as Chip
                    chip.setChipBackgroundColor(resources.getColorStateList(R.color.white))
                    chip.setTextColor(resources.getColor(R.color.black))
                    // The listener is set before isChecked so that chips starting checked get the
                    // checked colours immediately; unchecked chips keep the white and black set
                    // just above.
                    chip.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            chip.setChipBackgroundColor(resources.getColorStateList(R.color.ualabee_main_color_15))
                            chip.setTextColor(resources.getColor(R.color.ualabee_main_color))
                            chip.chipStrokeColor = resources.getColorStateList(R.color.ualabee_main_color_30)
                        } else {
                            chip.setChipBackgroundColor(resources.getColorStateList(R.color.white))
                            chip.setTextColor(resources.getColor(R.color.black))
                            chip.chipStrokeColor = resources.getColorStateList(R.color.gray_field_background)
                        }
                    }

                    // The nth chip in binding.f takes the nth entry of selectedDays.
                    chip.isChecked = selectedDays[binding.f.children.indexOf(chipView)]
                }
                lifecycleScope.launch {
                    // Sends the merged selection onward once the chips reflect it.
                    H().a().t(com.microsoft.clarity.X4.a.b(selectedDays))
                }

                val arriveMinutes = intent.getIntExtra("arrive-minutes", 0)
                val exitMinutes = intent.getIntExtra("exit-minutes", 0)
                // With no extras, arrival defaults to 8:00 and exit to 17:00.
                val arriveHours = intent.getIntExtra("arrive-hours", 8)
                val exitHours = intent.getIntExtra("exit-hours", 17)
                binding.m.hour = arriveHours
                binding.m.minute = arriveMinutes
                binding.n.hour = exitHours
                binding.n.minute = exitMinutes
                binding.m.setIs24HourView(true)
                binding.n.setIs24HourView(true)
            }

            com.microsoft.clarity.g5.a.a_2 -> {
                val resultIntent = Intent()
                // The days come from H().e(), not from the chips' checked states.
                resultIntent.putExtra("selected-days", H().e())
                resultIntent.putExtra("arrive-hours", binding.m.hour)
                resultIntent.putExtra("arrive-minutes", binding.m.minute)
                resultIntent.putExtra("exit-hours", binding.n.hour)
                resultIntent.putExtra("exit-minutes", binding.n.minute)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }

            com.microsoft.clarity.g5.a.c -> {
                // Shown instead of finishing, so the screen stays open.
                Toast.makeText(this, getString(R.string.routines_days_must_be_greater_than_zero), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun n() {
        binding.o.h.text = getString(R.string.days_and_times_picker_title)
        binding.o.g.visibility = View.GONE
        binding.o.f.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.l.setOnClickListener {
            RoutinesTripsPickerActivity.start(this)
        }
        for (chipView in binding.f.children) {
            (chipView as Chip).setOnClickListener {
                lifecycleScope.launch {
                    // The clicked chip's position in binding.f is sent, matching the index used
                    // when the chips were filled.
                    H().a().t(com.microsoft.clarity.X4.a.c(binding.f.children.indexOf(it)))
                }
            }
        }
        binding.k.setOnClickListener {
            lifecycleScope.launch {
                // Confirming sends this event rather than finishing here.
                H().a().t(com.microsoft.clarity.X4.a.a_2)
            }
        }
    }

    companion object
}
