/*
 * Shows a user's sustainability statistics for a city and lets them share a summary as an image.
 * onCreate takes the city config from the intent extra; without one, handleDeepLink tries to
 * restore the last saved config from preferences, or else sends the user to MapsActivity and
 * finishes. setupUi starts a main-thread coroutine that awaits requestGeneralStatistics (run on
 * IO), passes its "result" object to Tc.d, then fills the bound views and route list from Tc.b().
 * shareStatistics builds an off-screen layout, draws it into a fixed-size bitmap, writes it as a
 * PNG under cacheDir and offers it through a FileProvider URI.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.M4.Tc
import com.microsoft.clarity.N4.s1
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.a0
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import pe.treep.app.R

class UserProfileStatisticsActivity : b(){

    /**
     * Assigned in onCreate right after inflation; setupUi reads it, so setupUi must never run
     * before onCreate has set it.
     */
    private lateinit var binding : a0
    /**
     * Filled from the intent extra or, on the deep-link path, parsed from the saved JSON; stays
     * null until one of those succeeds, and is passed as is to analytics and to the statistics
     * request.
     */
    private var cityConfig: ConfigCiudad? = null
    /**
     * Kept so onDestroy can cancel it, because GlobalScope is not tied to the activity and the
     * block would otherwise keep touching views after the activity is gone.
     */
    private var statisticsJob: Job? = null

    /**
     * Acts only when the intent carries both data and a scheme, and only for the three schemes
     * listed; in any other case it returns without changing the screen or finishing.
     */
    private fun handleDeepLink() {
        val intent = intent
        if (intent.data != null && intent.scheme != null) {
            println("getIntent().getData() = " + intent.data)
            println("getIntent().getScheme() = " + intent.scheme)
            val scheme = intent.scheme
            if (scheme == "ualabee" || scheme == "http" || scheme == "https") {
                l0.O0(this, "check_stats_detail", C.G(cityConfig))
                // Three outcomes: a signed-in, non-anonymous user gets the saved config restored;
                // an anonymous user goes to MapsActivity with the login invite; with no user,
                // l0.S0 runs first and the invite is shown once it completes.
                val currentUser = FirebaseAuth.getInstance().currentUser
                if (currentUser != null) {
                    if (!currentUser.isAnonymous) {
                        val prefs = Tc.a()!!
                        // Each failure step (missing key, empty string, JSON that parses to null)
                        // ends the same way: MapsActivity is opened and this activity finishes.
                        if (prefs.contains("last-city-config-v1")) {
                            val configJson = Tc.a()!!.getString("last-city-config-v1", "")
                            if (configJson != null && configJson != "") {
                                // Gson returns null for a JSON literal null, which is why the
                                // result is checked again before setupUi.
                                cityConfig = Gson().fromJson<ConfigCiudad>(configJson, cityConfigType)
                                if (cityConfig != null) {
                                    setupUi()
                                } else {
                                    val mapsIntent = Intent(this, MapsActivity::class.java)
                                    startActivity(mapsIntent)
                                    finish()
                                }
                            } else {
                                val mapsIntent = Intent(this, MapsActivity::class.java)
                                startActivity(mapsIntent)
                                finish()
                            }
                        } else {
                            val mapsIntent = Intent(this, MapsActivity::class.java)
                            startActivity(mapsIntent)
                            finish()
                        }
                    } else {
                        val mapsIntent = Intent(this, MapsActivity::class.java)
                        mapsIntent.putExtra("extra-show-login-invite", true)
                        startActivity(mapsIntent)
                        finish()
                    }
                } else {
                    // addOnCompleteListener fires on success and on failure alike, so the maps
                    // redirect happens whatever the task's outcome.
                    l0.S0(this).addOnCompleteListener { task -> openMapsWithLoginInvite(task) }
                }
            }
        }
    }
    /**
     * Ignores the task's result and always opens MapsActivity with the login-invite extra, then
     * finishes.
     */
    private fun openMapsWithLoginInvite(task: Task<*>) {
        val mapsIntent = Intent(this, MapsActivity::class.java)
        mapsIntent.putExtra("extra-show-login-invite", true)
        startActivity(mapsIntent)
        finish()
    }
    /**
     * Opens WebViewActivity with the help title, a URL read from remote config under
     * sustainability_kpis_help_url, and the current city config.
     */
    private fun openHelp(view: View) {
        l0.O0(this, "check_stats_help", C.G(cityConfig))
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.help))
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val myVoiceInfoUrl = remoteConfig.getString("sustainability_kpis_help_url")
        intent.putExtra("url", myVoiceInfoUrl)
        intent.putExtra("extra-config-ciudad",cityConfig)
        startActivity(intent)
    }


    /**
     * Going through the dispatcher lets any registered back callbacks run before the default back
     * handling.
     */
    private fun goBack(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Builds the share image from the values Tc.b() holds at click time, so it reflects the latest
     * fetched statistics.
     */
    private fun shareStatistics(view: View) {
        l0.O0(this, "share_stats", C.G(cityConfig))
        // Se verifica si se tiene permiso de escritura en memoria externa
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 (R) and newer the check is for MANAGE_EXTERNAL_STORAGE; older versions
            // check WRITE_EXTERNAL_STORAGE. Both requests use request code 0.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Si no se tiene permiso, se solicita
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(Manifest.permission.MANAGE_EXTERNAL_STORAGE),
                    0
                )
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Si no se tiene permiso, se solicita
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
            }
        }

        // Crea la vista de texto que se compartirá
        val layout = RelativeLayout(this)
        // attachToRoot is true, so the inflated views become children of layout and can be found
        // through layout.findViewById.
        LayoutInflater.from(this).inflate(R.layout.view_share_statistics, layout, true)

        val minutesSaved = layout.findViewById<TextView>(R.id.minutes_saved)
        // Integer division: a stored time of 150 yields 2. If Tc.b() is null the chain yields
        // null, while a missing "saved" or "time" key makes org.json throw a JSONException.
        val minutesSavedAmount = Tc.b()?.getJSONObject("saved")?.getInt("time")?.div(60)
        minutesSaved.text = getString(R.string.hours_left, minutesSavedAmount)

        val belowTextOfMinutes = layout.findViewById<TextView>(R.id.below_text_of_minutes)
        belowTextOfMinutes.text = getString(R.string.view_share_minutes_saved)

        val moneySaved = layout.findViewById<TextView>(R.id.money_saved_tv)
        val moneySavedAmount = Tc.b()?.getJSONObject("saved")?.getInt("money")
        // When the chain is null, toString() gives the text "null"; the coin symbol is passed as
        // null when the city config or its country is missing.
        moneySaved.text = getString(R.string.price, moneySavedAmount.toString(), cityConfig?.country?.coinSymbol)

        val co2Reduced = layout.findViewById<TextView>(R.id.co2_reduced_tv)
        val co2ReducedAmount = Tc.b()?.getJSONObject("saved")?.getDouble("co2")
        co2Reduced.text = getString(R.string.co2_kg, co2ReducedAmount.toString())

        val treesSaved = layout.findViewById<TextView>(R.id.trees_saved_tv)
        val treesSavedAmount = Tc.b()?.getJSONObject("saved")?.getInt("trees")
        treesSaved.text = getString(R.string.share_stats_trees,treesSavedAmount.toString())

        // Get the name of the application and apply capitalizeWord to each word
        val name = resources.getString(R.string.app_name).split(" ").joinToString(separator = " ") { it.capitalizeWord() }
        // Removing every whitespace character turns "Foo Bar" into "FooBar" for the hashtag text.
        val strWithoutTilde = StringBuilder()
        // Keep only the characters of the name that are not whitespace
        for (char in name) {
            if (!char.isWhitespace()) {
                strWithoutTilde.append(char)
            }
        }
        val nameString = strWithoutTilde.toString()
        val hashtagCommunityTV = layout.findViewById<TextView>(R.id.hashtag_community_tv)
        hashtagCommunityTV.text = resources.getString(R.string.hashtag_community, nameString)

        // Captura la vista como un bitmap
        val bitmap = captureViewBitmap(layout)

        // Guarda el bitmap en la memoria interna
        val file = File(cacheDir, "images")
        file.mkdirs()
        // The file name is fixed, so each share overwrites the previous image.
        val fos = FileOutputStream(file.toString() + "/app_statistics.png")
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.close()

        // Obtiene el archivo del bitmap guardado
        val imagePath = File(cacheDir, "images")
        val newFile = File(imagePath, "app_statistics.png")
        // The authority must match a FileProvider declared with packageName plus ".fileprovider";
        // getUriForFile throws IllegalArgumentException if the file is not under one of its
        // configured paths.
        val contentUri: Uri? = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".fileprovider",
            newFile
        )

        if (contentUri != null) {
            // Crea un Intent para compartir la imagen
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            // Without this flag the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(contentUri, contentResolver.getType(contentUri))
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            intent.putExtra(
                Intent.EXTRA_TEXT,
                resources.getString(R.string.share_screenshot_message, resources.getString(R.string.app_name))
            )

            // Inicia el Intent con el selector de aplicaciones para compartir
            startActivity(Intent.createChooser(intent, resources.getString(R.string.choose_app_share)))
        }
    }


    /**
     * Called only once cityConfig is set. It shows binding.q, starts the statistics fetch, and
     * wires the back and share buttons.
     */
    private fun setupUi() {
        setSupportActionBar(binding.e.e)
        binding.q.visibility = View.VISIBLE

        // set color status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(R.color.ualabee_main_color)

        // set text which includes name of the app
        val footprintTripsYouMake = findViewById<TextView>(R.id.footprint_trips_you_make)
        footprintTripsYouMake.text = getString(R.string.footprint_trips_you_make, getString(R.string.app_name))

        // hide the section when show_missions_option is off
        if(resources?.getBoolean(R.bool.show_missions_option) == false){
            binding.f.visibility = View.GONE
        } else {
            val btnKnowMore = findViewById<FrameLayout>(R.id.btn_know_more)
            btnKnowMore.setOnClickListener { view -> openHelp(view) }
        }

        // Runs on Main so views can be updated; await suspends without blocking while the request
        // runs on IO. A null result leads to Tc.d(null).
        statisticsJob = GlobalScope.launch(Dispatchers.Main) {
            val result = requestGeneralStatistics(cityConfig).await()
            val data = result?.optJSONObject("result")
            Tc.d(data)

            binding.e.h.text = getString(R.string.general_statistics)
            binding.e.g.visibility = View.GONE

            // get(...).toString() prints "null" when the chain is null; getJSONObject throws on a
            // missing key, and nothing in this coroutine catches it.
            binding.t.text = resources.getString(R.string.km_traveled_year, Tc.b()?.getJSONObject("distance_traveled")?.get("total").toString())
            binding.l.text = resources.getString(R.string.distance_traveled, Tc.b()?.getJSONObject("distance_traveled")?.get("walk").toString())
            binding.k.text = resources.getString(R.string.distance_traveled, Tc.b()?.getJSONObject("distance_traveled")?.getInt("transit").toString())

            binding.s.text = resources.getString(R.string.minutes, Tc.b()?.getJSONObject("saved")?.getInt("time").toString())
            binding.p.text = resources.getString(R.string.money, Tc.b()?.getJSONObject("saved")?.getInt("money").toString())
            binding.i.text = resources.getString(R.string.co2_kg, Tc.b()?.getJSONObject("saved")?.getDouble("co2").toString())
            binding.u.text = Tc.b()?.getJSONObject("saved")?.getInt("trees").toString()

            // The adapter receives the routes array from Tc.b(), which may be null when that chain
            // yields null.
            binding.r.layoutManager = LinearLayoutManager(this@UserProfileStatisticsActivity, LinearLayoutManager.VERTICAL, false)
            val routes = Tc.b()?.getJSONObject("distance_traveled")?.getJSONArray("routes")
            binding.r.adapter = s1(this@UserProfileStatisticsActivity, routes)
            // binding.q is hidden only after every field and the list have been filled.
            binding.q.visibility = View.GONE
        }

        // The listeners are attached at once, before the statistics arrive, so sharing can run
        // while the request is still pending.
        binding.e.f.setOnClickListener{view -> goBack(view)}
        binding.g.setOnClickListener{view -> shareStatistics(view)}
    }



    /**
     * Upper-cases only the first character, e.g. "bus" becomes "Bus"; an empty string comes back
     * unchanged.
     */
    private fun String.capitalizeWord(): CharSequence {
        return replaceFirstChar { it.titlecase() }
    }

    /**
     * Sends a POST with a city_id field to the URL built from h.g(). JSONObject.put with a null
     * value removes the key, so without a city the body is an empty object.
     */
    fun requestGeneralStatistics(ciudad: ConfigCiudad?): Deferred<JSONObject?> {
        val gerenalStatistics =
            h.g() + "sustainability/getGeneralStatistics "

        // Any exception is printed and turned into null, so callers get a null result instead of
        // an exception from await.
        return GlobalScope.async(Dispatchers.IO) {
            try {
                val data = JSONObject()
                data.put("city_id", ciudad?.cityId)

                // Whatever h.r returns becomes the value of the Deferred.
                h.r(
                    gerenalStatistics, data, "POST", com.microsoft.clarity.L4.a.a.toInt(),
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Measures the view with unspecified bounds but then forces a 1080 by 1990 layout, so content
     * beyond that area is cut off. With ARGB_8888 at 4 bytes per pixel, the bitmap takes 1080 ×
     * 1990 × 4 = 8,596,800 bytes.
     */
    private fun captureViewBitmap(view: View): Bitmap {
        // Mide la vista para que tenga el tamaño adecuado
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, 1080, 1990)
        val bitmap = Bitmap.createBitmap(
            1080,
            1990,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.save()
        canvas.translate(0f, 0f)
        view.draw(canvas)
        canvas.restore()
        return bitmap
    }

    /**
     * Inflates and sets the binding before anything else, then either builds the UI from the extra
     * or falls back to deep-link handling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= a0.c(layoutInflater)
        setContentView(binding.root)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")

        if(cityConfig != null){
            setupUi()
        } else {
            // Tc.c receives the default preferences before handleDeepLink reads through Tc.a(),
            // whose result it force-unwraps, so this order must stay.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            Tc.c(prefs)

            // No city config in the extras: the screen may have been opened from a deep link
            handleDeepLink()
        }

    }

    /**
     * Passes the current intent to l0.Q0 on every resume, not just on the first launch.
     */
    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
    }

    /**
     * Cancels the statistics coroutine before the activity is torn down.
     */
    override fun onDestroy() {
        statisticsJob?.cancel()
        super.onDestroy()
    }
}
