/*
 * Runs a multi-step setup flow for a routine: a ViewPager2 of setup fragments, a chain of picker
 * activities launched for results, and a summary screen where each part can be edited again. User
 * actions and picker results become events sent through viewModel.a().t(...) inside lifecycleScope
 * coroutines. The view model answers with g5.c states, which g() passes to onStateUpdate; that
 * method opens the next picker, changes pages or fills the summary. currentStep and editTarget are
 * shared by handleResult, onStateUpdate and the edit handlers, and together they decide whether a
 * result moves forward, moves back or returns to the summary. Remote Config flags control the
 * background tracking views and dialog, and updateNavigation can replace the normal back handling
 * with a callback that ignores back presses.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.microsoft.clarity.N4.P0
import com.microsoft.clarity.N4.z1
import com.microsoft.clarity.Q4.M
import com.microsoft.clarity.V4.Y0
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import com.microsoft.clarity.e5.l
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.services.TripCompanionService
import kotlinx.coroutines.launch
import pe.treep.app.R

/**
 * The activity is typed on view model l. It reports its binding through G, its view model through
 * F, and receives view model states through g.
 */
class RoutinesSetupActivity : com.microsoft.clarity.O4.c<l>() {

    companion object {
        /**
         * Records which summary section the user chose to edit. NONE means the normal linear
         * setup. handleResult uses it to decide whether a cancelled or finished picker returns to
         * the summary or continues the sequence.
         */
        enum class EditTarget {
            EDIT_START_POINT, EDIT_ARRIVAL_POINT,
            EDIT_DEPARTURE_TRIPS, EDIT_RETURN_TRIPS,
            EDIT_DAYS_AND_TIMES, NONE
        }

        /**
         * These steps are passed to the X4.c event builders to name which picker or page the view
         * model should move to.
         */
        enum class RoutineStep {
            ARRIVAL_POINT, DAYS_AND_TIMES_PICKER,
            DEPARTURE_TRIPS, RETURN_TRIPS, START_POINT
        }
    }

    lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the position in the picker sequence, compared against step0..step5. It starts at -1,
     * so the first forward result in handleResult takes it to 0. The edit handlers set it directly
     * before re-entering the flow.
     */
    var currentStep = -1
    /**
     * Reset to NONE nowhere in this class. Once an edit target is set, it keeps steering
     * handleResult and onStateUpdate until another target replaces it.
     */
    var editTarget = EditTarget.NONE
    /**
     * Set when state e carries EDIT_START_POINT. In that case, cancelling at step2 steps back two
     * positions to the start point instead of one. dispatchFavoriteEdit clears it.
     */
    var startPointEdited = false
    /**
     * Inflates M and stores it in the lateinit binding. Any binding access before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun G(): ViewBinding {
        binding = M.c(layoutInflater)
        return binding
    }

    /**
     * The viewModels() delegate returns the activity-scoped instance from its ViewModelStore, so
     * repeated calls of F() yield the same object rather than a new view model.
     */
    override fun F(): l {
        val routinesViewModel: l by viewModels()
        return routinesViewModel
    }

    /**
     * Casts whatever H() returns to l. If H() returns another type, every access throws
     * ClassCastException.
     */
    val viewModel: l
        get() = H() as l

    /**
     * These constants mirror currentStep values 0..5 and are used only in comparisons.
     */
    var step0 = 0
    val step1 = 1
    val step2 = 2
    val step3 = 3
    val step4 = 4
    val step5 = 5
    /**
     * Set when a state reopens the trips pickers. At step4 with EDIT_DEPARTURE_TRIPS, a false
     * value makes a finished pick end the flow with event p instead of moving on to return trips.
     */
    var tripsEdited = false
    lateinit var binding: M
    /**
     * Rebuilt by every setupPager call. Code that holds an older adapter instance no longer
     * controls the pager.
     */
    lateinit var adapter: RoutinesPagerAdapter
    /**
     * Initializes the screen. The launchers must be registered here before any open* method, the
     * login state or the city state calls launch on them; otherwise the lateinit access throws.
     */
    override fun n() {
        title = ""

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        l0.U()
        // Mostrar la opción de seguimiento en segundo plano si está activada en Remote Config
        if (FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled")) {
            binding.Q.visibility = View.VISIBLE

        } else {
            binding.Q.visibility = View.GONE
        }
        // This checks the same Remote Config key again, for the help icon l, so Q and l are always
        // both shown or both hidden.
        if (FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled")) {
            binding.l.visibility = View.VISIBLE
        } else {
            binding.l.visibility = View.GONE
        }
        // The callback is registered before setupPager. A block callback added later by
        // updateNavigation is therefore newer and runs first.
        setupBackCallback()
        setupPager()



        // All picker activities and the login screen share this launcher, so every one of their
        // results goes through onPlaceResult.
        pickPlaceOnRoutineSetupResultLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                onPlaceResult(result)
            }

        setupClickListeners()
        // Only the city picker uses this launcher. Any result from it, including a cancel, just
        // re-sends initial event g.
        pickCityResultLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                onCityResult(result)
            }
        // The first event depends on the launch intent. With no extra-fav-places list, g is sent;
        // otherwise l(intent) receives the whole intent.
        if (intent?.getParcelableArrayListExtra<Parcelable>("extra-fav-places") == null) {
            lifecycleScope.launch { viewModel.a().t(com.microsoft.clarity.X4.c.g) }
        } else {
            lifecycleScope.launch { viewModel.a().t(com.microsoft.clarity.X4.c.l(intent)) }
        }
    }

    /**
     * Routes a result by its extra-request-code. Missing data or a missing extra gives -1 and goes
     * to handleResult. Code 3 re-sends initial event g. Any other code is ignored.
     */
    private fun onPlaceResult(result: ActivityResult) {
        val requestCode = result.data?.getIntExtra("extra-request-code", -1) ?: -1
        if (requestCode == -1) {
            handleResult(result)
        } else if (requestCode == 3) {
            lifecycleScope.launch {
                viewModel.a().t(com.microsoft.clarity.X4.c.g)
            }
        }
    }

    private fun onCityResult(result: ActivityResult) {
        lifecycleScope.launch {
            viewModel.a().t(com.microsoft.clarity.X4.c.g)
        }
    }

    /**
     * Advances or rewinds the flow according to currentStep. A non-null result with a code other
     * than RESULT_OK rewinds. A null result or RESULT_OK advances. openDeparturePicker and
     * openReturnPicker pass null on purpose to take the forward path with no data.
     */
    fun handleResult(result: ActivityResult?) {
        if (result != null && result.resultCode != RESULT_OK) {
            val data = result.data
            // A picker can ask for the whole flow to be skipped. That goes through the back
            // dispatcher, so whichever back callback is newest decides what happens.
            if (data?.getBooleanExtra("skip", false) == true) {
                onBackPressedDispatcher.onBackPressed()
                return
            }
            // When a normal or start-point cancel happens at step0, the pager is rebuilt and moved
            // to page 1, and currentStep stays 0. For other edit targets, control falls through to
            // the final decrement, which gives -1.
            if (currentStep == step0) {
                if (editTarget == EditTarget.EDIT_START_POINT || editTarget == EditTarget.NONE) {
                    dispatchFavoriteEdit()
                    setupPager()
                    binding.J.setCurrentItem(1)
                    binding.J.isUserInputEnabled = true
                    return
                }
            } else if (currentStep == step1) {
                if (editTarget == EditTarget.EDIT_ARRIVAL_POINT) {
                    dispatchFavoriteEdit()
                    return
                }
                // Ir al paso anterior (seleccionar lugar de salida)
                lifecycleScope.launch {
                    viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.START_POINT))
                }
            } else if (currentStep == step2) {
                // With startPointEdited set, this decrement plus the final one take 2 down to 0,
                // matching the START_POINT event. Otherwise currentStep goes to 1 with
                // ARRIVAL_POINT.
                if (startPointEdited) {
                    currentStep--
                    lifecycleScope.launch {
                        viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.START_POINT))
                    }
                } else {
                    lifecycleScope.launch {
                        viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.ARRIVAL_POINT))
                    }
                }
            } else if (currentStep == step3) {
                // Rewinds through the step2 branch by recursion. The step goes 3, then 2 here,
                // then 1 or 0 inside the recursive call. The return skips the final decrement. For
                // any other edit target, currentStep drops to 2 and nothing is sent.
                if (editTarget == EditTarget.EDIT_START_POINT || editTarget == EditTarget.EDIT_ARRIVAL_POINT) {
                    currentStep--
                    handleResult(ActivityResult(RESULT_CANCELED, null))
                    return
                }
            } else if (currentStep == step4) {
                // Cancelling the departure trips picker while editing it returns to the summary
                // and leaves currentStep at 4.
                if (editTarget == EditTarget.EDIT_DEPARTURE_TRIPS) {
                    showSetupScreen()
                    return
                }
                lifecycleScope.launch {
                    viewModel.a().t(com.microsoft.clarity.X4.c.i(RoutineStep.DAYS_AND_TIMES_PICKER))
                }
            } else if (currentStep == step5) {
                // Cancelling the return trips picker while editing it changes nothing; currentStep
                // stays 5.
                if (editTarget == EditTarget.EDIT_RETURN_TRIPS) return
                lifecycleScope.launch {
                    viewModel.a().t(com.microsoft.clarity.X4.c.k(RoutineStep.DEPARTURE_TRIPS))
                }
            }
            // This decrement is shared by every backward branch that does not return early.
            currentStep--
        } else {
            val data = result?.data
            // The editTarget enum is Serializable, so it travels in the result intent for the view
            // model to read.
            data?.putExtra("edit-button-clicked", editTarget)
            // At step0 and step1, the picked place goes to event m. The boolean is true for the
            // start point and false for the arrival point. With no data nothing is sent, but
            // currentStep still increases.
            if (currentStep == step0) {
                if (data != null) {
                    lifecycleScope.launch {
                        F().a().t(com.microsoft.clarity.X4.c.m(data, true))
                    }
                }
            } else if (currentStep == step1) {
                if (data != null) {
                    data.putExtra("edit-button-clicked", editTarget)
                    lifecycleScope.launch {
                        F().a().t(com.microsoft.clarity.X4.c.m(data, false))
                    }
                }
            } else if (currentStep == step3) {
                if (data != null) {
                    lifecycleScope.launch {
                        viewModel.a().t(com.microsoft.clarity.X4.c.o(data))
                    }
                }
                lifecycleScope.launch {
                    viewModel.a().t(com.microsoft.clarity.X4.c.k(RoutineStep.DEPARTURE_TRIPS))
                }
            } else if (currentStep == step4) {
                if (data != null) {
                    lifecycleScope.launch {
                        viewModel.a().t(com.microsoft.clarity.X4.c.o(data))
                    }
                }
                // Editing departure trips from the summary without tripsEdited ends with event p
                // and keeps currentStep at 4. Every other case asks for return trips and moves on
                // to 5.
                if (editTarget == EditTarget.EDIT_DEPARTURE_TRIPS && !tripsEdited) {
                    lifecycleScope.launch { viewModel.a().t(com.microsoft.clarity.X4.c.p) }
                    return
                } else {
                    lifecycleScope.launch {
                        viewModel.a().t(com.microsoft.clarity.X4.c.k(RoutineStep.RETURN_TRIPS))
                    }
                }
            } else if (currentStep == step5) {
                // The last step sends o even when data is null and does not increment, so further
                // results keep landing at step5.
                lifecycleScope.launch {
                    viewModel.a().t(com.microsoft.clarity.X4.c.o(data))
                }
                return
            }
            // This increment is shared by the forward branches that do not return, including step2
            // and values outside 0..5.
            currentStep++
        }
    }

    lateinit var pickPlaceOnRoutineSetupResultLauncher: ActivityResultLauncher<Intent>
    fun openDaysAndTimesPicker(extras: Bundle?) {
        val intent = Intent(this, RoutinesDaysAndTimesPickerActivity::class.java)
        extras?.let { intent.putExtras(it) }
        pickPlaceOnRoutineSetupResultLauncher.launch(intent)
    }

    /**
     * extra-from-places is added only when extras exist. It is true only while the start point is
     * being edited.
     */
    fun openPlacePicker(extra: Bundle?) {
        val intent = Intent(this, PlacePickerActivity::class.java)
        if (extra != null) {
            intent.putExtra("extra-from-places", editTarget === EditTarget.EDIT_START_POINT)
            intent.putExtras(extra)
        }
        pickPlaceOnRoutineSetupResultLauncher.launch(intent)
    }

    fun openTripsPicker(extras: Bundle?) {
        val intent = Intent(this, RoutinesTripsPickerActivity::class.java)
        extras?.let { intent.putExtras(it) }
        pickPlaceOnRoutineSetupResultLauncher.launch(intent)
    }

    /**
     * Sets up the state that handleResult(null) expects at step3, so the step3 forward branch
     * runs. That branch sends k(DEPARTURE_TRIPS) and leaves currentStep at 4.
     */
    fun openDeparturePicker() {
        currentStep = step3
        editTarget = EditTarget.EDIT_DEPARTURE_TRIPS
        handleResult(null)
    }

    /**
     * Takes the step4 forward branch. Because editTarget is not EDIT_DEPARTURE_TRIPS, it sends
     * k(RETURN_TRIPS) and leaves currentStep at 5.
     */
    fun openReturnPicker() {
        currentStep = step4
        editTarget = EditTarget.EDIT_RETURN_TRIPS
        handleResult(null)
    }

    /**
     * Each call adds one more callback; none is removed. The newest enabled callback added to the
     * dispatcher is the one that handles a back press.
     */
    fun setupBackCallback() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // At step2, back acts like a cancelled picker. At any other step, it sends the
                // flow back to the start point picker.
                if (currentStep == step2) {
                    handleResult(ActivityResult(RESULT_CANCELED, null))
                } else {
                    lifecycleScope.launch {
                        viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.START_POINT))
                    }
                }
            }
        })
    }

    /**
     * Reacts to each view model state. States written without is are single objects compared by
     * equality. Any state not listed re-registers the back callback and then presses back through
     * it.
     */
    fun onStateUpdate(state: com.microsoft.clarity.g5.c) {
        when (state) {
            is com.microsoft.clarity.g5.c.m -> {
                // In the normal flow, this state adds the last two pages and makes the primary
                // button open the days picker. During a start or arrival edit, it moves one step
                // forward and opens the days picker at once.
                if (editTarget === EditTarget.NONE) {
                    setupRoutineButtons()
                    binding.L.setOnClickListener { onPrimaryClicked(state) }
                }
                if (editTarget === EditTarget.EDIT_START_POINT || editTarget === EditTarget.EDIT_ARRIVAL_POINT) {
                    currentStep += 1
                    val data = state.a()
                    openDaysAndTimesPicker(data?.extras)
                }
            }

            is com.microsoft.clarity.g5.c.e -> {
                // The optional step number puts the flow at that position and marks trips as
                // edited. The optional target replaces editTarget, and a start point target also
                // sets startPointEdited. The place picker opens in every case.
                state.b()?.let {
                    val step = it.toInt()
                    updateNavigation(true)
                    currentStep = step
                    tripsEdited = true
                    state.a()?.let {
                        if (it == EditTarget.EDIT_START_POINT) {
                            startPointEdited = true
                        }
                        editTarget = it
                    }
                }
                openPlacePicker(state.c().extras)
            }

            is com.microsoft.clarity.g5.c.d -> {
                val step = state.a()
                if (step != null) {
                    currentStep = step.toInt()
                }
                openDaysAndTimesPicker(state.b().extras)
            }

            is com.microsoft.clarity.g5.c.f -> {
                // A step number here also turns the flow into an edit of departure trips. Without
                // one, the picker opens and the current step and target stay unchanged.
                val step = state.a()
                if (step != null) {
                    currentStep = step.toInt()
                    tripsEdited = true
                    editTarget = EditTarget.EDIT_DEPARTURE_TRIPS
                }
                openTripsPicker(state.b().extras)

            }

            com.microsoft.clarity.g5.c.n -> {
                showSetupScreen()
            }

            is com.microsoft.clarity.g5.c.l -> {
                // Shows page 3 with the primary button set to restart from the start point. Pages
                // are added only while the pager holds 2, so repeating this state does not add
                // more.
                binding.S.visibility = View.GONE
                binding.I.visibility = View.GONE
                binding.K.visibility = View.VISIBLE
                if (adapter.itemCount == 2) {
                    setupRoutineButtons()
                }
                binding.J.setCurrentItem(3, false)
                binding.L.setOnClickListener { onLoadRoutinesClicked(it) }
                binding.M.visibility = View.GONE
            }

            is com.microsoft.clarity.g5.c.b -> {
                showNavigationForRoutines()
            }

            com.microsoft.clarity.g5.c.h -> {
                binding.I.visibility = View.VISIBLE
            }

            com.microsoft.clarity.g5.c.o -> {
                binding.I.visibility = View.GONE
                Toast.makeText(
                    this,
                    getString(R.string.upload_routine_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }

            is com.microsoft.clarity.g5.c.a -> {
                binding.I.visibility = View.GONE
                Toast.makeText(
                    this,
                    getString(R.string.routine_battery_optimizations_enabled),
                    Toast.LENGTH_LONG
                ).show()
            }

            com.microsoft.clarity.g5.c.j -> {
                Toast.makeText(
                    this,
                    getString(R.string.login_required_for_load_routines),
                    Toast.LENGTH_SHORT
                ).show()
                // Login is launched through the shared place launcher. Its result reaches
                // onPlaceResult and, when it has no request code, handleResult.
                binding.I.visibility = View.VISIBLE
                val i = Intent(this, LoginActivity::class.java)
                pickPlaceOnRoutineSetupResultLauncher.launch(i)
            }

            com.microsoft.clarity.g5.c.i -> {
                Toast.makeText(
                    this,
                    getString(R.string.city_required_for_load_routines),
                    Toast.LENGTH_SHORT
                ).show()
                binding.I.visibility = View.VISIBLE
                // The city picker result comes back through pickCityResultLauncher, which re-sends
                // initial event g.
                val i = Intent(this, CountriesActivity::class.java)
                pickCityResultLauncher.launch(i)
            }

            is com.microsoft.clarity.g5.c.k -> {
                // Shows or hides the previous-step control according to the boolean carried by the
                // state.
                binding.I.visibility = View.GONE
                if (state.a()) {
                    updateNavigation(true)
                } else {
                    updateNavigation(false)
                }

            }

            is com.microsoft.clarity.g5.c.g -> {
                // The state's value fills the placeholder in the empty-trips message.
                Toast.makeText(
                    this,
                    getString(
                        R.string.routine_trips_empty,
                        state.a()
                    ), Toast.LENGTH_SHORT
                ).show()
            }

            else -> {
                // The freshly added callback is the newest, so this back press reaches it. That
                // runs the step2 cancel or the START_POINT restart, unless an enabled block
                // callback was added later.
                setupBackCallback()
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Bound only in the normal flow. It advances currentStep before the days picker opens, so that
     * picker's result is handled as the next step.
     */
    private fun onPrimaryClicked(state: com.microsoft.clarity.g5.c.m) {
        currentStep++
        val data = state.a()
        openDaysAndTimesPicker(data?.extras)
    }

    private fun onLoadRoutinesClicked(v: View) {
        lifecycleScope.launch {
            viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.START_POINT))
        }
    }

    /**
     * Moves to the next page with animation. The page change callback then sets the button text
     * and calls updateNavigation again.
     */
    private fun onStepNextClicked(current: Int, showPrev: Boolean, v: View) {
        binding.J.setCurrentItem(current + 1, true)
        updateNavigation(showPrev)
    }

    /**
     * Finishing the last page restarts the picker sequence from step 0 and the start point.
     */
    private fun onStepFinishClicked(v: View) {
        currentStep = 0
        lifecycleScope.launch {
            viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.START_POINT))
        }
    }

    /**
     * Holds the back-swallowing callback so that it can be removed or replaced. It is null while
     * normal back handling is active.
     */
    private var blockBackCallback: OnBackPressedCallback? = null

    /**
     * Chooses the primary button action from the pager position. Example: with 2 pages, page 0
     * gets next and page 1 gets finish; with 4 pages, pages 0 to 2 get next and page 3 gets
     * finish.
     */
    fun updateNavigation(showPrevious: Boolean) {
        val currentItem = binding.J.currentItem
        val itemCount = binding.J.adapter?.itemCount ?: 0

        if (currentItem < itemCount - 1) {
            binding.L.setOnClickListener {
                onStepNextClicked(currentItem, showPrevious, it)
            }
        } else {
            binding.L.setOnClickListener { onStepFinishClicked(it) }
        }

        // hasRoutines is true only if the key exists and is true. An absent key counts as no
        // routines, because contains fails before the default applies.
        if (!showPrevious) {
            // Hide back arrow if user has no routines and cannot go back
            val hasRoutines = sharedPreferences.contains("user-has-routines") &&
                sharedPreferences.getBoolean("user-has-routines", true)

            if (!hasRoutines) {
                binding.M.visibility = View.GONE
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                // This callback swallows back presses. Each call on this path replaces the previous
                // one, and the dispatcher always runs the newest enabled callback first. As a
                // result, setupBackCallback no longer sees back presses until the back button is
                // shown again.
                blockBackCallback?.remove()
                val callback = object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {}
                }
                blockBackCallback = callback
                onBackPressedDispatcher.addCallback(this, callback)
                binding.M.setOnClickListener { onCancelRoutineClicked(it) }
                return
            }
        }

        // Default: show back button (either showPrevious is true or user already has routines)
        blockBackCallback?.remove()
        // Clearing the field keeps a later call from removing a callback that is already gone.
        blockBackCallback = null
        binding.M.visibility = View.VISIBLE
        binding.M.setOnClickListener { onCancelRoutineClicked(it) }
    }

    /**
     * Passes the routine_cancel key and C.G of the city config to l0.O0, then runs back through
     * the dispatcher, so the back callbacks still apply.
     */
    private fun onCancelRoutineClicked(v: View) {
        l0.O0(
            this,
            "routine_cancel",
            C.G(CityData.getInstance().config)
        )
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * The help icon reports its key through l0.O0 and always opens the dialog, whatever the
     * first-time flag holds.
     */
    private fun onBackgroundHelpClicked(it: View?) {
        l0.O0(
            this,
            "background_tracking_help",
            C.G(CityData.getInstance().config)
        )
        showBackgroundTrackingDialog()
    }

    private fun onBackArrowClicked(it: View?) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * C.y is applied to the four summary sections here. Each header then switches its section and
     * arrow through the toggles below.
     */
    fun setupClickListeners() {
        binding.l.setOnClickListener { onBackgroundHelpClicked(it) }
        C.y(binding.m)
        C.y(binding.s)
        C.y(binding.D)
        C.y(binding.H)
        binding.T.i.text = getString(R.string.summary_of_my_routine)
        binding.T.h.visibility = View.GONE
        binding.T.g.visibility = View.GONE
        binding.T.f.setOnClickListener { onBackArrowClicked(it) }
        binding.n.setOnClickListener { toggleHomeWork(it) }
        binding.o.setOnClickListener { toggleDepartureTrips(it) }
        binding.p.setOnClickListener { toggleReturnTrips(it) }
        binding.q.setOnClickListener { toggleRoutineSchedule(it) }
    }

    /**
     * Calls C.y and shows the down arrow when the section is visible; otherwise calls C.C and
     * shows the up arrow. The next three toggles follow the same pattern for their own section and
     * arrow.
     */
    private fun toggleHomeWork(it: View?) {
        val views = binding.m
        val expandImageView = binding.i
        if (views.visibility == View.VISIBLE) {
            C.y(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_down_fill
                )
            )
        } else {
            C.C(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_up_fill
                )
            )
        }
    }

    private fun toggleDepartureTrips(it: View?) {
        val views = binding.s
        val expandImageView = binding.h
        if (views.visibility == View.VISIBLE) {
            C.y(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_down_fill
                )
            )
        } else {
            C.C(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_up_fill
                )
            )
        }

    }

    private fun toggleReturnTrips(it: View?) {
        val views = binding.D
        val expandImageView = binding.j
        if (views.visibility == View.VISIBLE) {
            C.y(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_down_fill
                )
            )
        } else {
            C.C(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_up_fill
                )
            )
        }

    }

    private fun toggleRoutineSchedule(it: View?) {
        val views = binding.H
        val expandImageView = binding.k
        if (views.visibility == View.VISIBLE) {
            C.y(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_down_fill
                )
            )
        } else {
            C.C(views)
            expandImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_up_fill
                )
            )
        }
    }

    /**
     * Serves fragment instances it already holds instead of creating new ones, so the order of
     * addFragment calls sets the page order. Being inner, it uses the activity's lifecycle.
     */
    inner class RoutinesPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStateAdapter(fragmentManager, lifecycle) {
        /**
         * This list must stay in step with the adapter notifications. setupRoutineButtons appends
         * and then reports the inserted range.
         */
        val fragments: MutableList<Fragment> = ArrayList()
        val titles: MutableList<String> = ArrayList()

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemCount(): Int {
            return fragments.size
        }
    }

    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Replaces the pager adapter with a new one holding the first two pages. The previous page
     * callback is unregistered first, so repeated calls such as the step0 cancel do not stack
     * callbacks.
     */
    fun setupPager() {
        adapter = RoutinesPagerAdapter(supportFragmentManager)

        binding.J.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        pageChangeCallback?.let { binding.J.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                l0.U()
                // The back control is hidden only when ex_routines_login equals 2. Any other
                // value, including the Remote Config default of 0, passes true.
                val isExNewConfig = FirebaseRemoteConfig.getInstance().getLong("ex_routines_login")
                val show = isExNewConfig != 2L
                updateNavigation(show)
                // Only positions 0 to 3 have button labels. Any later page keeps the previous
                // text.
                when (position) {
                    0 -> binding.L.text = getString(R.string.routine_button_step_1)
                    1 -> binding.L.text = getString(R.string.routine_button_step_2)
                    2 -> binding.L.text = getString(R.string.routine_button_step_3)
                    3 -> binding.L.text = getString(R.string.routine_button_step_4)
                }
            }
        }.also { binding.J.registerOnPageChangeCallback(it) }
        // Inicializar fragments base
        val fragmentFactory = Y0
        adapter.addFragment(
            fragmentFactory.a(0),
            "FragmentSetupRoutines"
        )
        adapter.addFragment(
            fragmentFactory.a(1), "FragmentSetupRoutines"
        )
        binding.J.adapter = adapter
        // Keeps every page but the current one alive. With 2 pages this is 1; later pages added by
        // setupRoutineButtons do not change it.
        binding.J.offscreenPageLimit = adapter.itemCount - 1
    }

    fun showBackgroundTrackingDialog() {
        val roundedBackground = GradientDrawable().apply {
            cornerRadius =
                resources.getDimensionPixelSize(R.dimen.paddingSmall).toFloat()   // Bordes redondeados
            setColor(Color.WHITE)
        }

        // The rounded white drawable replaces the window background, so the dialog corners follow
        // the paddingSmall dimension.
        val dialog = Dialog(this)
        dialog.window?.setBackgroundDrawable(roundedBackground)
        dialog.setContentView(R.layout.dialog_background_tracking_routines)
        val finalizeButton =
            dialog.findViewById<MaterialButton>(R.id.finalize_button_ly)
        finalizeButton.setOnClickListener { onDialogDismissed(dialog, it) }

        val title = dialog.findViewById<TextView>(R.id.titleTextView)
        title.text = getString(
            R.string.ualabee_accompanies_you,
            getString(R.string.app_name)
        )


        dialog.show()
    }
    /**
     * Three values matter for this flag: absent means never shown, true also shows the dialog, and
     * false, written on dismiss, stops it.
     */
    val firstTimeBgTrackingKey = "first_time_bg_tracking_dialog"
    fun showSetupScreen() {
        // Solo si el seguimiento en segundo plano está activado en Remote Config
        if (FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled")) {

            // Mostrar el dialog solo la primera vez que se entra al setup
            if (sharedPreferences.getBoolean(firstTimeBgTrackingKey, false)) {
                // Example: on the first visit the key is absent, so the second check shows the
                // dialog. After dismissal it is false and neither check passes.
                showBackgroundTrackingDialog()
            } else if (!sharedPreferences.contains(firstTimeBgTrackingKey)) {
                showBackgroundTrackingDialog()
            }
        }
        // Switches the screen from the pager to the summary and makes the primary button restart
        // the flow from the start point.
        binding.I.visibility = View.GONE
        binding.L.setOnClickListener { onEditNewRoutine(it) }
        // A non-zero id marks an existing routine, so the save button label changes to save
        // changes.
        if (viewModel.q().id != 0) {
            binding.y.text = getString(R.string.save_changes)
        }
        binding.S.visibility = View.VISIBLE
        binding.K.visibility = View.GONE
        binding.P.text = viewModel.q().fromName
        val routinesSummary = P0
        val fromPlaceType = viewModel.q().fromType
        binding.N.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                routinesSummary.c(fromPlaceType, this)
            )
        )
        setTintForPlace(binding.O, binding.N, viewModel.q().fromType)
        binding.g.text = viewModel.q().toName
        binding.e.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                routinesSummary.c(viewModel.q().toType, this)
            )
        )
        setTintForPlace(binding.f, binding.e, viewModel.q().toType)
        binding.E.text = viewModel.q().routineCalendar.getCalendarText(this)
        binding.F.text = getString(
            R.string.routines_times,
            viewModel.q().time, viewModel.s().time
        )
        // When the routine from l.i() has days set, its calendar text and both times replace the
        // ones just taken from viewModel.q().
        if (l.i().routineCalendar.array.isNotEmpty()) {
            binding.E.text =
                l.i().routineCalendar.getCalendarText(this)
            binding.F.text =
                getString(
                    R.string.routines_times, l.i().time, l.j().time
                )
        }
        binding.x.setOnClickListener { onEditStartPoint(it) }
        binding.t.setOnClickListener { onEditArrival(it) }
        binding.v.setOnClickListener { onEditDaysAndTimes(it) }
        // t(true) feeds list r and t(false) feeds list C. An empty list shows the matching empty
        // view, which opens its picker when tapped.
        val borderingTrips = viewModel.t(true)
        if (borderingTrips.isEmpty()) {
            binding.u.visibility = View.VISIBLE
        }
        // The z1 adapter is built once per list. Later visits reuse it and swap its data through
        // k.
        if (binding.r.adapter == null) {
            val adapter = z1(
                borderingTrips,
                null,
                this,
                { },
                true,
                false,
                FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")
            )
            adapter.l()
            adapter.j(CityData.getInstance().config)
            binding.r.adapter = adapter
        } else {
            val previousSize = binding.r.adapter?.getItemCount()
            val adapter = binding.r.adapter as z1
            adapter.k(borderingTrips)
            if (previousSize != null) {
                // The whole old range is reported as removed and the new one as inserted. Example:
                // 3 old trips and 2 new ones give remove(0, 3) then insert(0, 2).
                adapter.notifyItemRangeRemoved(0, previousSize)
                adapter.notifyItemRangeInserted(0, borderingTrips.size)
            }
        }

        val borderingReturnTrips = viewModel.t(false)
        if (borderingReturnTrips.isEmpty()) {
            binding.w.visibility = View.VISIBLE
        }
        if (binding.C.adapter == null) {
            val adapter = z1(
                borderingReturnTrips,
                null,
                this,
                { },
                true,
                false,
                FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")
            )
            adapter.l()
            adapter.j(CityData.getInstance().config)
            binding.C.adapter = adapter
        } else {
            val previousSize = binding.C.adapter?.getItemCount()
            val adapter = binding.C.adapter as z1
            adapter.k(borderingReturnTrips)
            if (previousSize != null) {
                adapter.notifyItemRangeRemoved(0, previousSize)
                adapter.notifyItemRangeInserted(0, borderingReturnTrips.size)
            }
        }

        binding.u.setOnClickListener { onDeparture(it) }
        binding.w.setOnClickListener { onReturn(it) }
        binding.y.setOnClickListener { onSaveRoutine(it) }
        // Notifications default to on when the preference key has never been written.
        binding.G.isChecked = sharedPreferences.getBoolean(
            getString(R.string.pref_key_routine_notif_enable),
            true
        )
        binding.G.setOnCheckedChangeListener { button, checked ->
            onNotifToggled(
                button,
                checked
            )
        }
        // Place names from l.i() take priority over the view model names, but only when they are
        // not empty.
        if (l.i().fromName.isNotEmpty()) {
            binding.P.text = l.i().fromName
        }
        if (l.i().toName.isNotEmpty()) {
            binding.g.text = l.i().toName
        }
        // The switch starts from the routine's startTripMode, and every toggle writes back into
        // that same routine object.
        binding.R.isChecked = viewModel.q().startTripMode
        binding.R.setOnCheckedChangeListener { button, checked ->
            onStartTripModeToggled(
                button,
                checked
            )
        }
    }

    /**
     * Writing false, not removing the key, is what stops both checks in showSetupScreen from
     * showing the dialog again.
     */
    private fun onDialogDismissed(dialog: Dialog, it: View?) {
        // Seteamos que ya se le mostro el tutorial de Segundo Plano
        sharedPreferences.edit { putBoolean(firstTimeBgTrackingKey, false) }
        dialog.dismiss()
    }

    /**
     * Restarting from the summary clears the position to 0 but leaves editTarget as it was.
     */
    private fun onEditNewRoutine(it: View) {
        currentStep = 0
        lifecycleScope.launch {
            viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.START_POINT))
        }
    }

    /**
     * Primes a start point edit at step -1, then fires whatever listener the primary button
     * currently has; on the summary that is onEditNewRoutine.
     */
    private fun onEditStartPoint(it: View?) {
        currentStep = -1
        editTarget = EditTarget.EDIT_START_POINT
        binding.L.performClick()
    }

    /**
     * Step 1 with EDIT_ARRIVAL_POINT makes a cancel at step1 return through dispatchFavoriteEdit
     * instead of rewinding.
     */
    private fun onEditArrival(it: View?) {
        currentStep = 1
        editTarget = EditTarget.EDIT_ARRIVAL_POINT
        lifecycleScope.launch {
            viewModel.a().t(com.microsoft.clarity.X4.c.j(RoutineStep.ARRIVAL_POINT))
        }
    }

    /**
     * The step is set to step3 before the picker opens, so its finished result runs the step3
     * forward branch.
     */
    private fun onEditDaysAndTimes(it: View?) {
        editTarget = EditTarget.EDIT_DAYS_AND_TIMES
        currentStep = step3
        lifecycleScope.launch {
            viewModel.a().t(com.microsoft.clarity.X4.c.i(RoutineStep.DAYS_AND_TIMES_PICKER))
        }
    }

    private fun onDeparture(it: View?) {
        openDeparturePicker()
    }

    private fun onReturn(it: View?) {
        openReturnPicker()
    }

    private fun onSaveRoutine(it: View) {
        val config = CityData.getInstance().config
        // The companion service is started only when a city config exists. Event p is sent in
        // every case.
        if (config != null) {
            TripCompanionService.start(
                this,
                config,
                binding.R.isChecked,
                "routineSummary"
            )
        }

        lifecycleScope.launch { viewModel.a().t(com.microsoft.clarity.X4.c.p) }
    }

    /**
     * Stores the switch state under the same key that showSetupScreen reads for the initial
     * checked state.
     */
    private fun onNotifToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        lifecycleScope.launch {
            sharedPreferences.edit {
                putBoolean(getString(R.string.pref_key_routine_notif_enable), isChecked)
            }
        }
    }

    private fun onStartTripModeToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        lifecycleScope.launch { viewModel.q().startTripMode = isChecked }
    }

    /**
     * Picks one tint for both icons. Any type other than saved_place gets the main color.
     * saved_place uses the favourite_icon preference: one orange for both, or else two different
     * favorite colors.
     */
    fun setTintForPlace(colorStartingBusStop: ImageView, viewTripStart: ImageView, type: String) {
        if (type != "saved_place") {
            colorStartingBusStop.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.ualabee_main_color)
            )

            viewTripStart.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.ualabee_main_color)
            )
        } else {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            val favouriteIcon = sharedPrefs.getBoolean("favourite_icon", false)

            if (favouriteIcon) {
                colorStartingBusStop.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.alert_holo_orange_light)
                )
                viewTripStart.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.alert_holo_orange_light)
                )
            } else {
                colorStartingBusStop.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.pink_add_favorite_bg)
                )
                viewTripStart.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.red_add_favorite)
                )
            }
        }
    }

    lateinit var pickCityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Narrows the base state type to g5.c. Any other subtype throws ClassCastException.
     */
    override fun g(state: com.microsoft.clarity.O4.g) {
        onStateUpdate(state as com.microsoft.clarity.g5.c)
    }

    // Añade las dos últimas páginas del asistente y pasa a la tercera
    fun setupRoutineButtons() {
        val fragmentFactory = Y0
        adapter.addFragment(fragmentFactory.a(2), "FragmentSetupRoutines")
        adapter.addFragment(fragmentFactory.a(3), "FragmentSetupRoutines")
        // With the two new pages, itemCount is 4, so the insertion range starts at 2 and covers 2
        // items. Swiping is then disabled, so only the buttons change pages.
        adapter.notifyItemRangeInserted(adapter.itemCount - 2, 2)
        binding.J.setCurrentItem(2, false)
        binding.J.isUserInputEnabled = false
    }

    /**
     * On a first launch, a map screen is also started and marked as first launch before D() runs.
     */
    fun showNavigationForRoutines() {
        if (intent.getBooleanExtra("first-launch", false)) {
            val intent1 = Intent(this, MapsActivity::class.java)
            intent1.putExtra("first-launch", true)
            startActivity(intent1)
        }
        D()
    }

    /**
     * Clears startPointEdited before sending e, so the next step2 cancel rewinds one step, not
     * two.
     */
    fun dispatchFavoriteEdit() {
        startPointEdited = false
        lifecycleScope.launch { viewModel.a().t(com.microsoft.clarity.X4.c.e) }
    }

    /**
     * The toolbar home arrow uses the same dispatcher as system back, so the block callback also
     * swallows it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * l0.Q0 receives the activity and its launch intent on every resume, not only on creation.
     */
    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
    }

}
