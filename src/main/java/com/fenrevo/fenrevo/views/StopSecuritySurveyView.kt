/*
 * Shows how many people rated a transport stop safe or unsafe and lets the user cast or change
 * their own vote, with all data kept in Firestore. initialize() starts a chain of reads:
 * fetchSurveyConfig loads the list of unsafe reasons, queryStopRecord and onStopQueried find the
 * stop document and read its counts, then loadUserVote and onUserVoteLoaded restore the user's
 * stored vote. Only then is loadResult completed, and that completion binds the click listeners. A
 * vote goes through createStopThenVote, which creates the stop document if needed, and then
 * saveVote, which writes the vote and updates the local counts. The stop document id is shared
 * through StopDetailsActivity.stopId, which every later path reads.
 */
package com.fenrevo.fenrevo.views

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.L4.d
import com.microsoft.clarity.Q4.T1
import com.microsoft.clarity.U4.z0
import com.microsoft.clarity.d5.l0
import kotlin.math.roundToInt
import pe.treep.app.R

/**
 * stop and configCiudad must be assigned before initialize() does anything, and showReasonDialog
 * casts context to AppCompatActivity, so the view has to live inside one.
 */
class StopSecuritySurveyView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Binding to layout controls
     */
    private lateinit var binding: T1

    /**
     * Amount of secure votes
     */
    private var secureCount: Long = 0

    /**
     * Amount of generic insecure votes
     */
    private var insecureCount: Long = 0

    /**
     * Name and amount of each insecurity reason
     */
    private var reasonCounts = arrayListOf<HashMap<String, Any>>()

    /**
     * List of security reasons in the boarding process
     */
    private var lstReasons: ArrayList<HashMap<String, Any>> = arrayListOf()

    /**
     * Flag indicating if the user selected the secure option
     */
    private var secureSelected: Boolean = false

    /**
     * Flag indicating if the user selected the unsecure option
     */
    private var unsafeSelected: Boolean = false

    /**
     * ID of the reason the user has selected
     */
    private var selectedReasonId: String = ""

    /**
     * Flag indicating if the stored vote of the user is secure
     */
    private var votedSecure: Boolean = false

    /**
     * Flag indicating if the data has been already loaded
     */
    private var loaded: Boolean = false

    /**
     * Flag indicating if the data is currently being loaded
     */
    private var loading: Boolean = false

    /**
     * Source for async method completion
     */
    private val loadResult: TaskCompletionSource<Boolean> = TaskCompletionSource()

    /**
     * The transportation stop to show in the content
     */
    lateinit var stop: Stop

    /**
     * City config of the given stop
     */
    lateinit var configCiudad: ConfigCiudad

    /**
     * Tag used during logging
     */
    private val logTag = "StopSecuritySurveyView"

    /**
     * Returns a structure to manage async result from loading content
     *
     * @return Task result
     */
    val taskCompletionSource: TaskCompletionSource<Boolean>
        get() = loadResult

    /**
     * Initializes the view
     *
     * @param context Context the view runs in
     * @param attrs Element attributes
     */
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = T1.c(inflater, this, true)
        // Attribute indices 0 to 3 are read from this set, and the finally block recycles the
        // TypedArray even if a read throws.
        val a = context.theme.obtainStyledAttributes(attrs, d.B2, 0, 0)

        try {
            val secureImage = a.getDrawable(0)
            val unsafeImage = a.getDrawable(0)
            val selectorImage = a.getDrawable(1)
            val textColor = a.getColor(3, ContextCompat.getColor(context, R.color.black))
            // When attribute 2 is absent, the value from l0.I(22f, context) is used instead.
            var height = a.getDimension(2, l0.I(22f, context))

            binding.j.background = secureImage
            binding.i.background = unsafeImage
            binding.l.background = selectorImage
            binding.k.background = selectorImage
            binding.f.setTextColor(textColor)

            // The dimension sets the width of binding.e's layout params, rounded to the nearest
            // whole value, so 21.6 becomes 22.
            var params = binding.e.layoutParams
            params.width = height.roundToInt()
            binding.e.layoutParams = params
        } finally {
            a.recycle()
        }
    }

    /**
     * Runs as the completion listener of loadResult.task. If loading failed, no listener is
     * attached, and the controls stay inert.
     */
    private fun bindClickListeners(task: Task<Boolean>) {
        if (task.isSuccessful) {
            binding.j.setOnClickListener {
                // When l0.B1(context) is false, the code calls l0.o1 and unchecks binding.j, so no
                // vote is started.
                if (l0.B1(context)) {
                    // Both toggles are disabled while the write runs. saveVote re-enables them on
                    // success, and restoreVoteState does so on failure. A safe vote carries empty
                    // reason id and name.
                    if (!secureSelected) {
                        secureSelected = true
                        unsafeSelected = false
                        binding.i.isChecked = false
                        binding.i.isEnabled = false
                        binding.j.isChecked = true
                        binding.j.isEnabled = false
                        createStopThenVote(true, "", "")
                    } else {
                        binding.j.isChecked = true
                    }
                } else {
                    l0.o1(context, false, true)
                    binding.j.isChecked = false
                }
            }

            binding.i.setOnClickListener {
                if (l0.B1(context)) {
                    // The checked state is reset to the current selection. It only becomes checked
                    // inside the dialog callback once a reason is picked.
                    binding.i.isChecked = unsafeSelected
                    showReasonDialog(true)
                } else {
                    l0.o1(context, false, true)
                    binding.i.isChecked = false
                }
            }

            binding.e.setOnClickListener {
                // The read-only reason breakdown (isUp false) opens only when unsafe votes
                // strictly outnumber safe ones. With 3 unsafe and 3 safe, nothing happens.
                if (insecureCount > secureCount) {
                    showReasonDialog(false)
                }
            }

            binding.f.setOnClickListener {
                if (insecureCount > secureCount) {
                    showReasonDialog(false)
                }
            }
        }
    }

    fun initialize() {
        // The loading and loaded flags stop a second call from starting the chain again. The
        // listener is added before the fetch, so it fires once the single-use loadResult is set.
        if (::configCiudad.isInitialized && ::stop.isInitialized && !loading && !loaded) {
            loadResult.task.addOnCompleteListener(::bindClickListeners)

            // We load the survey details that we use for every instance
            fetchSurveyConfig()
        }
    }

    /**
     * With isUp true, the dialog lets the user pick a reason and then votes. With isUp false, it
     * only displays the counts, and any pick is ignored.
     */
    fun showReasonDialog(isUp: Boolean) {
        // Sorts reasonCounts in place by comparing o2's name_es against o1's, which gives reverse
        // alphabetical order: for "A" and "B", "B" comes first.
        reasonCounts.sortWith { o1, o2 ->
            if (o1["name_es"] != null && o1["name_es"] != null)
                o2["name_es"].toString().compareTo(o1["name_es"].toString())
            else if (o1["name_es"] != null) 1
            else -1
        }
        // The dialog receives the currently stored reason id and the per-reason counts, and its
        // title string depends on isUp.
        val transportSurveyFragment = z0.i().apply {
            m(selectedReasonId)
            j(reasonCounts)
            if (isUp) {
                p(R.string.why)
            } else {
                p(R.string.stop_not_secure)
            }
        }
        transportSurveyFragment.show(
            (context as AppCompatActivity).supportFragmentManager,
            "show_unsafe_stop_survey"
        )
        // The callback's map must hold string "id" and "name_es" entries, or the casts throw.
        transportSurveyFragment.l { survey: HashMap<String, Any> ->
            if (isUp) {
                binding.i.isChecked = true
                unsafeSelected = true
                binding.j.isChecked = false
                secureSelected = false
                binding.j.isEnabled = false
                binding.i.isEnabled = false
                // Picking the reason that is already stored skips the write and just re-enables
                // both toggles. A new or different reason starts an unsafe vote.
                if (selectedReasonId != survey["id"]) {
                    createStopThenVote(false, survey["id"]!! as String, survey["name_es"]!! as String)
                } else {
                    binding.j.isEnabled = true
                    binding.i.isEnabled = true
                }
            }
        }
    }

    /**
     * On failure, loadResult fails and loading stays true, so a later initialize() call does not
     * start the chain again.
     */
    fun fetchSurveyConfig() {
        loading = true
        l0.h0().document("/global/maintenance/surveys/stops/survey_types/security/").get()
            .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                override fun onComplete(task: Task<DocumentSnapshot>) {
                    if (task.isSuccessful) {
                        val document = task.result

                        if (document != null && document.exists()) {
                            if (document.contains("no_reasons")) {
                                // Expects no_reasons to be a list of maps. onStopQueried later
                                // casts each map's id, name_es and icon entries to String.
                                lstReasons = document["no_reasons"] as ArrayList<HashMap<String, Any>>
                            }
                        } else {
                            Log.d(logTag, "No such document")
                        }

                        // Runs even when the config document is missing. In that case lstReasons
                        // stays empty.
                        queryStopRecord()
                    } else {
                        // Writes a Crashlytics log line tagged with l0.k0() and records the
                        // exception before the task fails.
                        FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + logTag + ".onComplete:Route: ${l0.k0()}")
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        Log.d(logTag, "get failed with ", task.exception)
                        loadResult.trySetException(task.exception!!)
                    }
                }
            })
    }

    /**
     * limit(1) means at most one matching document is used, even if several share the same city id
     * and stop code.
     */
    private fun queryStopRecord() {
        l0.h0()
            .collection("global/transportation/stops")
            .whereEqualTo("city_id", configCiudad.cityId)
            .whereEqualTo("stop_code", stop.stopId)
            .limit(1)
            .get()
            .addOnCompleteListener(::onStopQueried)
    }

    /**
     * Stores the found document id in StopDetailsActivity.stopId, which both the vote read and the
     * vote write build their paths from.
     */
    private fun onStopQueried(task: Task<QuerySnapshot?>) {
        if (task.isSuccessful) {
            if (task.result != null && task.result!!.size() > 0) {
                val document = task.result!!.documents[0]
                StopDetailsActivity.stopId = document.id
                if (document.contains("secure_count")) {
                    // If a count field is absent, the label shows "0" but the counter keeps its
                    // current value, which starts at 0.
                    secureCount = document.getLong("secure_count") ?: 0
                    binding.l.text = secureCount.toString()
                } else {
                    binding.l.text = "0"
                }
                if (document.contains("insecure_count")) {
                    insecureCount = document.getLong("insecure_count") ?: 0
                    binding.k.text = insecureCount.toString()
                } else {
                    binding.k.text = "0"
                }
                // Each reason's count is read from the field "<id>_count", so an id "x" reads
                // "x_count", and a missing field gives 0. The entries are appended to reasonCounts
                // without clearing it first.
                if (lstReasons.isNotEmpty()) {
                    for (reason: HashMap<String, Any> in lstReasons) {
                        val reasonCount = HashMap<String, Any>()
                        reasonCount["id"] = reason["id"] as String
                        reasonCount["name_es"] = reason["name_es"] as String
                        reasonCount["icon"] = reason["icon"] as String

                        if (document.contains("${reason["id"]}_count")) {
                            reasonCount["count"] = document.getLong("${reason["id"]}_count")!!.toInt()
                        } else {
                            reasonCount["count"] = 0
                        }
                        reasonCounts.add(reasonCount)
                    }
                }
                // Loading is still in progress until loadUserVote completes it; loaded and loading
                // are not changed here.
                loadUserVote()
            } else {
                // No stop document exists yet, so loading completes with zero counts. The shared
                // id is cleared so that a first vote creates the document. reasonCounts becomes
                // the config list itself, whose maps have no "count" key; saveVote treats a
                // missing count as 0.
                loadResult.trySetResult(true)
                loaded = true
                loading = false
                StopDetailsActivity.stopId = ""
                reasonCounts = lstReasons
                binding.l.text = "0"
                binding.k.text = "0"
                binding.j.isEnabled = true
                binding.i.isEnabled = true
            }
        } else {
            Log.d(logTag, "Error getting documents: ", task.exception)
            loadResult.trySetException(task.exception!!)
        }
    }

    /**
     * On the B1 path, FirebaseAuth.currentUser must be non-null, or the !! throws. The vote
     * document id is the user's uid.
     */
    fun loadUserVote() {
        // When the l0.B1 check fails, there is no user vote to read, so loading completes here.
        if (l0.B1(context)) {
            l0.h0().collection("global/transportation/stops/${StopDetailsActivity.stopId}/quality_surveys/security/votes/")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .get()
                .addOnCompleteListener(::onUserVoteLoaded)
        } else {
            binding.j.isEnabled = true
            binding.i.isEnabled = true
            loadResult.trySetResult(true)
            loaded = true
            loading = false
        }
    }

    /**
     * The toggles are enabled only after a successful read. If no vote document exists, all
     * selection flags keep their defaults.
     */
    private fun onUserVoteLoaded(task: Task<DocumentSnapshot?>) {
        if (task.isSuccessful) {
            binding.j.isEnabled = true
            binding.i.isEnabled = true

            if (task.result != null && task.result!!.exists()) {
                // A stored vote document must contain a boolean "value" field, or the !! throws.
                if (task.result!!.getBoolean("value")!!) {
                    selectedReasonId = ""
                    secureSelected = true
                    votedSecure = true
                    binding.j.isChecked = true
                    binding.i.isChecked = false
                } else {
                    // For an unsafe vote, the stored reason_id is restored, or an empty string if
                    // it is absent. votedSecure stays false.
                    selectedReasonId = ""
                    if (task.result != null && task.result!!.contains("reason_id")) {
                        selectedReasonId = task.result!!.getString("reason_id") ?: ""
                    }
                    unsafeSelected = true
                    binding.i.isChecked = true
                    binding.j.isChecked = false
                }
            }

            loadResult.trySetResult(true)
            loaded = true
            loading = false
        } else {
            // On failure, the toggles stay as they were and loadResult fails, so
            // bindClickListeners attaches nothing.
            Log.d(logTag, "Error getting documents: ", task.exception)
            loadResult.trySetException(task.exception!!)
        }
    }

    /**
     * Rebuilds the UI from the last saved vote, inferring an unsafe vote from a non-empty
     * selectedReasonId. Example: the saved vote is unsafe with reason "x" and a safe write fails;
     * the result is secureSelected false and unsafeSelected true.
     */
    private fun restoreVoteState() {
        secureSelected = votedSecure
        unsafeSelected = selectedReasonId.isNotEmpty()
        binding.j.isChecked = secureSelected
        binding.i.isChecked = unsafeSelected
        binding.j.isEnabled = true
        binding.i.isEnabled = true
    }

    /**
     * A document is created only when stopId is an empty string. Its generated id is stored before
     * saveVote runs, so the vote path points at that document. A null stopId goes straight to
     * saveVote.
     */
    fun createStopThenVote(secure: Boolean, reasonId: String, reasonName: String) {
        if (StopDetailsActivity.stopId?.isEmpty() == true) {
            val stopMap = HashMap<String, Any>()
            stopMap["city_id"] = configCiudad.cityId
            stopMap["stop_code"] = stop.stopId.toString()
            l0.h0().collection("global/transportation/stops")
                .add(stopMap)
                .addOnCompleteListener { task: Task<DocumentReference> ->
                    if (task.isSuccessful) {
                        StopDetailsActivity.stopId = task.result.id
                        saveVote(secure, reasonId, reasonName)
                    } else {
                        task.exception!!.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        Toast.makeText(context, R.string.survey_error, Toast.LENGTH_SHORT).show()
                        restoreVoteState()
                    }
                }
        } else {
            saveVote(secure, reasonId, reasonName)
        }
    }

    fun saveVote(secure: Boolean, reasonId: String, reasonName: String) {
        // Built from the shared stop id, so createStopThenVote or onStopQueried must have set it
        // first.
        val pathName = "global/transportation/stops/${StopDetailsActivity.stopId}/quality_surveys/security/votes/"
        val securityVote = HashMap<String, Any>()
        securityVote["value"] = secure
        securityVote["timestamp"] = FieldValue.serverTimestamp()
        // A merge write keeps any other fields already in the user's vote document. A safe vote
        // clears reason_id.
        if (secure) securityVote["reason_id"] = "" else securityVote["reason_id"] = reasonId
        l0.h0().collection(pathName)
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .set(securityVote, SetOptions.merge())
            .addOnCompleteListener { task: Task<Void?> ->
                if (task.isSuccessful) {
                    // After a successful write, builds a bundle describing the user, the stop and
                    // the vote, and passes it to l0.O0 under the name "stop_security_vote".
                    // Location and stop coordinates are added only when present.
                    val params = Bundle()
                    params.putString("city_id", configCiudad.cityId.toString())
                    params.putString("city_name", configCiudad.cityName)
                    params.putString("user_id", UalabeeUser.getInstance().userId)
                    params.putString("os", "android")
                    if (UalabeeUser.getInstance().location != null) {
                        params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                        params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                    }
                    params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                    params.putString("user_gender", UalabeeUser.getInstance().gender)
                    params.putString("from", StopSecuritySurveyView::class.java.name)
                    if (stop.stopLat != null) {
                        params.putDouble("stop_lat", stop.stopLat!!.toDouble())
                    }
                    if (stop.stopLon != null) {
                        params.putDouble("stop_lng", stop.stopLon!!.toDouble())
                    }
                    params.putString("stop_code", stop.stopId)
                    params.putString("stop_address", stop.stopName)
                    stop.transportType?.let {
                        params.putInt("stop_transportation_type_id", it.transportTypeId)
                    }
                    params.putString("stop_transportation_type_name", stop.transportType?.name)
                    params.putBoolean("vote_value", secure)
                    if (!secure) {
                        params.putString("reason_id", reasonId)
                        params.putString("reason_name", reasonName)
                    }
                    l0.O0(context, "stop_security_vote", params)
                    Toast.makeText(context, R.string.survey_thanks, Toast.LENGTH_SHORT).show()
                    // The entry for the new reason gains one and the entry for the previously
                    // stored reason loses one. Both are rebuilt as new maps and moved to the end
                    // of the list. Example: old reason "a" at 3 and new reason "b" at 1 become a=2
                    // and b=2.
                    val iter = reasonCounts.iterator()
                    val reasonIncreased = HashMap<String, Any>()
                    val reasonDecreased = HashMap<String, Any>()
                    while (iter.hasNext()) {
                        val reasonCount = iter.next()
                        if (reasonCount["id"] == reasonId) {
                            reasonIncreased["id"] = reasonCount["id"] as String
                            reasonIncreased["name_es"] = reasonCount["name_es"] as String
                            reasonIncreased["icon"] = reasonCount["icon"] as String
                            reasonIncreased["count"] = ((reasonCount["count"] as Int?) ?: 0) + 1
                            iter.remove()
                        }
                        if (selectedReasonId.isNotEmpty() && reasonCount["id"] == selectedReasonId) {
                            reasonDecreased["id"] = reasonCount["id"] as String
                            reasonDecreased["name_es"] = reasonCount["name_es"] as String
                            reasonDecreased["icon"] = reasonCount["icon"] as String
                            reasonDecreased["count"] = ((reasonCount["count"] as Int?) ?: 0) - 1
                            iter.remove()
                        }
                    }
                    if (reasonIncreased.isNotEmpty()) {
                        reasonCounts.add(reasonIncreased)
                    }
                    if (reasonDecreased.isNotEmpty()) {
                        reasonCounts.add(reasonDecreased)
                    }
                    // A safe vote adds one safe vote and removes one unsafe vote only when a
                    // reason was stored before. Example: 5 safe, 2 unsafe and previous reason "a"
                    // become 6 and 1.
                    if (secure) {
                        secureCount++
                        binding.l.text = secureCount.toString()
                        if (insecureCount > 0 && selectedReasonId.isNotEmpty()) {
                            insecureCount--
                            binding.k.text = insecureCount.toString()
                        }
                    } else {
                        // An unsafe vote changes the totals only when no reason was stored,
                        // meaning a first vote or a switch from safe. Example: 4 safe and 1 unsafe
                        // after a previous safe vote become 3 and 2. Switching between reasons
                        // leaves the totals unchanged.
                        if (selectedReasonId.isEmpty()) {
                            insecureCount++
                            binding.k.text = insecureCount.toString()
                            if (secureCount > 0 && votedSecure) {
                                secureCount--
                                binding.l.text = secureCount.toString()
                            }
                        }
                    }
                    // The saved vote becomes the baseline that restoreVoteState and the next
                    // saveVote compare against.
                    selectedReasonId = reasonId
                    votedSecure = secure
                    binding.j.isEnabled = true
                    binding.i.isEnabled = true
                } else {
                    task.exception!!.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                    // The write failed, so the user sees an error message and the toggles roll
                    // back to the last saved vote.
                    Toast.makeText(context, R.string.survey_error, Toast.LENGTH_SHORT).show()
                    restoreVoteState()
                }
            }
    }
}
