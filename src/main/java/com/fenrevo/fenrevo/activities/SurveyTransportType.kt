/*
 * Shows a transport-type survey, built from a JSON array passed in the intent, and submits the
 * user's choices. The listener given to the E2 adapter reports picks through two callbacks. Each
 * callback updates selectedTypes, the hasFuelType flag and selectedProperties, then calls
 * refreshSubmitButton to recompute canSubmit. Going back stores a timestamp and a skip count in
 * the default preferences, logs an event and calls D(). Submitting sends cleaned copies of the
 * picks with the city and previous user id to Y.b; on success it records one user property per
 * survey item and finishes.
 */
package com.fenrevo.fenrevo.activities

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.auth.FirebaseAuth
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.N4.E2
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.W
import com.microsoft.clarity.c5.Y
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R

class SurveyTransportType : b() {

    private lateinit var binding: W
    private var cityConfig: ConfigCiudad? = null
    private lateinit var defaultPrefs: SharedPreferences
    /**
     * Set only by refreshSubmitButton, and true only while at least one type is picked and
     * hasFuelType is false; the f click handler reads this flag instead of checking the selections
     * again.
     */
    private var canSubmit: Boolean = false
    private var surveyItems: JSONArray? = null
    /**
     * Entries are matched by the value of their "transport_type_id" key, so two different objects
     * with equal ids count as the same pick.
     */
    private var selectedTypes: ArrayList<JSONObject> = ArrayList()
    /**
     * Names collected through toggleProperty; at submit time each survey item's property_name is
     * set to "true" or "false" by whether it appears here.
     */
    private var selectedProperties: ArrayList<String> = ArrayList()
    /**
     * While true, submission is refused and the fuel-type prompt is shown instead of the generic
     * one.
     */
    private var hasFuelType: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = W.c(layoutInflater)
        setContentView(binding.root)
        cityConfig = intent.getParcelableExtra(ARG_CONFIG_CIUDAD)
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // j stays visible while setupViews runs and is hidden at its last line; a submit shows it
        // again until the task completes.
        binding.j.visibility = View.VISIBLE
        // The extra must hold JSON array text; the JSONArray constructor throws if it cannot be
        // parsed.
        surveyItems = JSONArray(intent.getStringExtra(ARG_SURVEY_ITEMS))
        setupViews()
    }

    private fun setupViews() {
        binding.k.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Only signed-in, non-anonymous users with a non-empty display name get the greeting on l;
        // everyone else keeps the layout's text.
        if (FirebaseAuth.getInstance().currentUser != null && !FirebaseAuth.getInstance().currentUser!!.isAnonymous && !FirebaseAuth.getInstance().currentUser?.displayName.isNullOrEmpty()) {
            binding.l.text = getString(R.string.hello_name, FirebaseAuth.getInstance().currentUser?.displayName)
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Example: a stored count of 2 becomes 3, and 3 is written back and also sent as
                // count_transport_type_survey_skipped. The timestamp is written on every back
                // press.
                var countTimesSkipped = defaultPrefs.getInt(PREF_KEY_COUNT_TRANSPORT_TYPE_SKIPPED, 0)
                defaultPrefs.edit()
                    .putLong(PREF_KEY_TRANSPORT_TYPE_SURVEY_TIMESTAMP, System.currentTimeMillis())
                    .apply()
                countTimesSkipped += 1
                defaultPrefs.edit()
                    .putInt(PREF_KEY_COUNT_TRANSPORT_TYPE_SKIPPED, countTimesSkipped).apply()
                val params = C.G(cityConfig)
                params.putInt("count_transport_type_survey_skipped", countTimesSkipped)
                l0.O0(
                    this@SurveyTransportType,
                    "transport_type_survey_skipped",
                    params
                )
                D()
            }
        })

        val surveyTypeClickListener = object: l0.h0 {
            // Handles one-choice-per-group picks. A null transportType carries only a fuel choice:
            // position -1 clears hasFuelType and drops the first entry holding a
            // transport_type_fuel_id key, and any other position sets hasFuelType.
            override fun a(transportType: JSONObject?, propertyName: String, position: Int, groupId: Int) {
                if (transportType != null) {
                    if (transportType.has("transport_type_fuel_id")) {
                        hasFuelType = false
                    }
                    if (selectedTypes.isEmpty()) {
                        selectedTypes.add(transportType)
                    } else {
                        // Picking an id that is already selected removes it and re-adds it unless
                        // position is -1. For a type with a fuel key, hasFuelType becomes true
                        // exactly on that deselect. The early return keeps toggleProperty and
                        // refreshSubmitButton to one call each.
                        if (selectedTypes.any { s -> s["transport_type_id"] == transportType["transport_type_id"] }) {
                            val index: Int = selectedTypes.indexOfFirst { s -> s["transport_type_id"] == transportType["transport_type_id"] }
                            selectedTypes.removeAt(index)
                            if (position != -1) {
                                selectedTypes.add(transportType)
                            }
                            if (transportType.has("transport_type_fuel_id")) {
                                hasFuelType = position == -1
                            }
                            this@SurveyTransportType.toggleProperty(propertyName, position)
                            refreshSubmitButton()
                            return
                        } else {
                            if (transportType.has("transport_type_fuel_id")) {
                                hasFuelType = false
                            }
                            // For a new id, earlier picks whose transport_type_group_id equals
                            // groupId are dropped before the new type is added, so a group keeps
                            // its latest pick.
                            val copy = ArrayList(selectedTypes)
                            copy.forEachIndexed { index, t ->
                                if (t.has("transport_type_group_id") && t["transport_type_group_id"] == groupId) {
                                    selectedTypes.removeAt(index)
                                }
                            }
                            selectedTypes.add(transportType)
                        }
                    }
                } else {
                    if (position == -1) {
                        hasFuelType = false
                        val index = selectedTypes.indexOfFirst { t -> t.opt("transport_type_fuel_id") != null }
                        if (index != -1) {
                            selectedTypes.removeAt(index)
                        }
                    } else {
                        hasFuelType = true
                    }
                }
                this@SurveyTransportType.toggleProperty(propertyName, position)
                refreshSubmitButton()
            }

            // Handles toggle-style items: arrays with more than one element are ignored, and the
            // id is read from the first element's nested transport_type. Positions 0 and -1 are
            // passed to toggleProperty to match the convention used by a.
            override fun b(transportTypes: JSONArray, isSelected: Boolean, propertyName: String) {
                if (transportTypes.length() > 1) { return }
                val transportType: JSONObject = transportTypes.getJSONObject(0)
                if (isSelected) {
                    val jsonObject = JSONObject()
                    jsonObject.put(
                        "transport_type_id",
                        transportType.getJSONObject("transport_type").get("transport_type_id")
                    )
                    // In org.json, put with a null value removes the key, so the stored object
                    // ends up holding only transport_type_id.
                    jsonObject.put(
                        "transport_type_fuel_id", null
                    )
                    selectedTypes.add(jsonObject)
                } else {
                    // Removal walks a copy so that every entry with the matching id can be taken
                    // out of selectedTypes.
                    val types = ArrayList(selectedTypes)
                    types.forEach {
                        if (it["transport_type_id"] == transportType.getJSONObject("transport_type")["transport_type_id"]) {
                            selectedTypes.remove(it)
                        }
                    }
                }
                this@SurveyTransportType.toggleProperty(propertyName, if(isSelected) 0 else -1)
                refreshSubmitButton()
            }
        }
        binding.k.adapter = E2(surveyItems, surveyTypeClickListener)

        binding.e.setOnClickListener {
            // Routing through the dispatcher makes this button run the same skip-counting callback
            // as a system back press.
            onBackPressedDispatcher.onBackPressed()
        }

        binding.f.setOnClickListener {
            // Both buttons are disabled before the request starts, so a second tap cannot send it
            // again; they are re-enabled on failure or when canSubmit is false.
            binding.f.isEnabled = false
            binding.e.isEnabled = false
            // Each selection is copied through its string form, so removing
            // transport_type_group_id affects only what is sent; selectedTypes keeps the group id
            // that a needs for replacing picks.
            val submittedTypes = selectedTypes.map { JSONObject(it.toString()) }
            submittedTypes.forEach {
                if (it.has("transport_type_group_id")) {
                    it.remove("transport_type_group_id")
                }
            }
            if (canSubmit) {
                binding.j.visibility = View.VISIBLE
                val requestObject = JSONObject()
                val jsonArray = JSONArray()
                submittedTypes.forEach { jsonArray.put(it) }
                // If cityConfig is null, put with a null value leaves city_id out of the request;
                // previous_user_id is dropped the same way when the preference is unset.
                requestObject.put("city_id", cityConfig?.cityId)
                requestObject.put("transport_types", jsonArray)
                requestObject.put(
                    "previous_user_id",
                    defaultPrefs.getString(PREF_KEY_PREVIOUS_USER_ID, null)
                )
                // The answers are stored before the task finishes, so they are kept even when the
                // request fails.
                defaultPrefs.edit().putString(PREF_KEY_TRANSPORT_TYPE_SURVEY_ANSWERS, jsonArray.toString()).apply()
                Y.b(requestObject)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful && task.result != null && task.result?.opt("result") !is Int) {
                            binding.j.visibility = View.GONE
                            Toast.makeText(this, getString(R.string.thanks_answer_survey), Toast.LENGTH_SHORT).show()
                            val params = C.G(cityConfig)
                            defaultPrefs.edit().putBoolean(PREF_KEY_WAS_TRANSPORT_TYPE_SURVEY_COMPLETED, true).apply()
                            params.putBoolean("is_anonymous", FirebaseAuth.getInstance().currentUser?.isAnonymous ?: true)
                            // Example: items with property names p1 and p2, and selectedProperties
                            // holding only p1, give p1 = "true" and p2 = "false", both as user
                            // properties and as event params.
                            val count = surveyItems?.length() ?: 0
                            for (i in 0 until count) {
                                val propertyName = surveyItems?.optJSONObject(i)?.optJSONObject("transport_type_group")?.optString("property_name")
                                if (selectedProperties.contains(propertyName)) {
                                    UalabeeUser.getInstance().setUserProperty(this, propertyName, "true")
                                    params.putBoolean(propertyName, true)
                                } else {
                                    UalabeeUser.getInstance().setUserProperty(this, propertyName, "false")
                                    params.putBoolean(propertyName, false)
                                }
                            }
                            l0.O0(
                                this,
                                "transport_type_survey_completed",
                                params
                            )
                            finish()
                        } else {
                            Toast.makeText(
                                this,
                                getString(R.string.unexpected_error_try_again),
                                Toast.LENGTH_SHORT
                            ).show()
                            binding.j.visibility = View.GONE
                            binding.f.isEnabled = true
                            binding.e.isEnabled = true
                        }
                    }
            } else {
                // Chooses the prompt: the fuel-type message when a fuel pick is pending, otherwise
                // the general one.
                if (hasFuelType) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_select_fuel_type),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    Toast.makeText(
                        this,
                        getString(R.string.please_select_one_or_more_options),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                binding.f.isEnabled = true
                binding.e.isEnabled = true
            }
        }

        binding.j.visibility = View.GONE
    }

    private fun refreshSubmitButton() {
        // Example: one pick with hasFuelType false enables submitting and tints f with the main
        // color; an empty list, or a pending fuel choice, tints it gray and blocks submitting.
        if (selectedTypes.isNotEmpty() && !hasFuelType) {
            canSubmit = true
            binding.f.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        R.color.ualabee_main_color
                    )
                )
        } else {
            canSubmit = false
            binding.f.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        R.color.gray_text
                    )
                )
        }
    }

    private fun toggleProperty(propertyName: String, position: Int) {
        // A name is removed only when it is present and position is -1; whenever it is absent it
        // is added, whatever the position.
        if (selectedProperties.contains(propertyName) && position == -1 ) {
            selectedProperties.remove(propertyName)
        } else if (!selectedProperties.contains(propertyName)) {
            selectedProperties.add(propertyName)
        }
    }

    /**
     * Extra names read in onCreate and keys into the default shared preferences, whose values
     * persist across launches.
     */
    companion object {
        private const val ARG_CONFIG_CIUDAD = "extra-config-ciudad"
        private const val ARG_SURVEY_ITEMS = "extra-survey-items"
        private const val PREF_KEY_COUNT_TRANSPORT_TYPE_SKIPPED = "count-transport-type-skipped"
        private const val PREF_KEY_TRANSPORT_TYPE_SURVEY_TIMESTAMP = "transport-type-survey-timestamp"
        private const val PREF_KEY_PREVIOUS_USER_ID = "pref-key-previous-user-id"
        private const val PREF_KEY_TRANSPORT_TYPE_SURVEY_ANSWERS = "transport-type-survey-answers"
        private const val PREF_KEY_WAS_TRANSPORT_TYPE_SURVEY_COMPLETED = "was-transport-type-survey-completed"
    }
}
