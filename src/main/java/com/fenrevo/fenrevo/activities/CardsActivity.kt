/*
 * Shows the signed-in user's saved transit cards for one city, taking the city settings from the
 * launching intent or, for a deep link, from the last city config stored in preferences. Cards are
 * first read from local SQLite storage. A snapshot listener on the remote cards collection,
 * filtered by user and city id, then rewrites the local copy whenever the remote set differs and
 * redraws the list. The list's callbacks open the balance, rename and delete flows, and each of
 * them writes to the same remote collection. A connectivity receiver, registered only while the
 * screen is resumed, closes the screen when the connection is lost.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Tarjeta
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.N4.t
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.d5.l0

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pe.treep.app.R

class CardsActivity : b() {

    private var cardsAdapter: t? = null
    /**
     * Cards last loaded from local storage. The snapshot listener compares remote results against
     * this list, and rename and delete edit it in place.
     */
    private var cards = ArrayList<Tarjeta>()
    /**
     * Null until it is set from the intent extra in onCreate or from preferences in
     * handleDeepLink. Most methods dereference it with !!, so they must only run after it is set.
     */
    private var cityConfig: ConfigCiudad? = null
    private lateinit var preferences: SharedPreferences
    private val logTag = "CardsActivity"
    /**
     * Assigned in initViews. Reading this field or emptyLayout before initViews has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressBarLayout: LinearLayout
    private lateinit var emptyLayout: LinearLayout
    /**
     * Built in onCreate before any lifecycle callback needs it. onResume registers it and onPause
     * unregisters it, so the two calls must stay paired.
     */
    private lateinit var connectivityReceiver: BroadcastReceiver
    /**
     * Held so the remote listener can be detached before a new one is attached, and again when the
     * activity is destroyed.
     */
    private var cardsListener: ListenerRegistration? = null


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cards)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // On any connectivity change, a lost connection shows a toast and closes the screen. A
        // restored connection does nothing.
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!isNetworkConnected()) {
                    Toast.makeText(
                        this@CardsActivity,
                        R.string.verify_internet_connection,
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }
        }
        // Without the config extra the views are left unbound here, though handleDeepLink may
        // still bind them from stored preferences.
        if (cityConfig != null) {
            initViews()
        }
        handleDeepLink()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes handleDeepLink, and the later l0.Q0 call in onResume,
        // receive the new link instead of the one that first started the activity.
        setIntent(intent)
        handleDeepLink()
    }

    private fun initViews() {
        emptyLayout = findViewById(R.id.ly_empty_cards)
        progressBarLayout = findViewById(R.id.progress_bar_card)
        // The progress bar stays visible until displayCards runs, or until the local or remote
        // load reports no cards or an error.
        progressBarLayout.visibility = View.VISIBLE
        val toolbar: Toolbar = findViewById(R.id.action_bar)
        setSupportActionBar(toolbar)

        val textTitle = toolbar.findViewById<TextView>(R.id.text_action_bar)
        textTitle.setText(R.string.my_cards)
        val buttonBack = findViewById<ImageView>(R.id.button_back)
        buttonBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        val curve = findViewById<ImageView>(R.id.curve_action_bar)
        curve.setColorFilter(
            resources.getColor(R.color.arrival_info_background)
        )

        val tvProvider = findViewById<TextView>(R.id.providerText)
        tvProvider.text = getString(R.string.provider_cards, getString(R.string.app_name))

        val btnAddCard = findViewById<ExtendedFloatingActionButton>(R.id.add_card)
        btnAddCard.setOnClickListener {
            // The only-balance flag is false here, unlike the balance path in displayCards, which
            // sets it to true.
            startActivity(Intent(this, NewCardActivity::class.java).apply {
                putExtra("extra-config-ciudad", cityConfig)
                putExtra("extra-only-balance", false)
            })
        }

        loadCardsFromLocal()
    }

    private fun loadCardsFromLocal() {
        // Needs cityConfig to be set and a user to be signed in, since both are dereferenced with
        // !!. The local read must complete, whatever its outcome, before the remote listener is
        // attached.
        Tarjeta.loadCardsSQLite(this, cityConfig!!.cityId.toString()).addOnCompleteListener { task ->
            if (task.isSuccessful && task.result.isNotEmpty()) {
                // A failed read and an empty result both fall through to the empty state below,
                // and the remote listener can still replace that state when cards arrive.
                cards = task.result as ArrayList<Tarjeta>
                displayCards(cards)
            } else {
                progressBarLayout.visibility = View.GONE
                emptyLayout.visibility = View.VISIBLE
            }
            // The previous snapshot listener is removed before a new one is attached, so only one
            // listener on the query is active at a time.
            cardsListener?.remove()
            cardsListener = l0.h0().collection("global/users/cards")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser!!.uid)
                .whereEqualTo("city_id", cityConfig!!.cityId.toString())
                .addSnapshotListener { snapshots: QuerySnapshot?, e: FirebaseFirestoreException? ->
                    if (e != null) {
                        // On error only the progress bar is hidden, so whatever the local load
                        // displayed stays on screen.
                        progressBarLayout.visibility = View.GONE
                        Log.w(logTag, "Listen failed.", e)
                        FirebaseCrashlytics.getInstance().recordException(e)
                        return@addSnapshotListener
                    }
                    // When e is null a snapshot is assumed to be present, and a null one throws
                    // here.
                    if (snapshots!!.size() > 0) {
                        val mCards = ArrayList<Tarjeta>()
                        for (document in snapshots) {
                            mCards.add(Tarjeta(document!!))
                        }
                        // Decides whether the local copy is stale. Equal sizes with every remote
                        // card found in cards, using Tarjeta's equality, keeps it, and anything
                        // else rewrites it. For example, local [A, B] and remote [A, C] have equal
                        // sizes, but C is missing, so the flag is set. Local [A] and remote [A, B]
                        // differ in size and set it directly.
                        var updateLocalCards = false
                        if (cards.size == mCards.size) {
                            for (card in mCards) {
                                if (!cards.contains(card)) {
                                    updateLocalCards = true
                                }
                            }
                        } else {
                            updateLocalCards = true
                        }
                        if (updateLocalCards) {
                            // Delete runs before insert, so the city's local rows end up holding
                            // exactly the remote set. The list is redrawn only when both steps
                            // report true.
                            Tarjeta.deleteCardsSQLite(this, cityConfig!!.cityId.toString()).addOnCompleteListener {
                                if (it.result) {
                                    Tarjeta.insertCardsSQLite(this, mCards).addOnCompleteListener {
                                        if (it.result) {
                                            displayCards(mCards)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // When there are no remote cards for this user and city, the local rows
                        // are cleared too, and the result of that delete is not awaited.
                        Tarjeta.deleteCardsSQLite(this, cityConfig!!.cityId.toString())
                        progressBarLayout.visibility = View.GONE
                        emptyLayout.visibility = View.VISIBLE
                    }
                }
        }
    }

    private fun handleDeepLink() {
        // Only a link with both data and a scheme is acted on, so ordinary launches pass through
        // untouched.
        if (intent.data != null && intent.scheme != null) {
            println("getIntent().getData() = " + intent.data)
            println("getIntent().getScheme() = " + intent.scheme)
            when (intent.scheme) {
                "ualabee", "http", "https" -> {
                    // Signed-in, non-anonymous users need a saved city config. Anonymous users and
                    // users with no session are sent to MapsActivity with the login invite flag.
                    if (FirebaseAuth.getInstance().currentUser != null && !FirebaseAuth.getInstance().currentUser!!.isAnonymous) {
                        // The key must exist and hold a non-null, non-empty string before Gson
                        // parses it.
                        if (preferences.contains("last-city-config-v1") && preferences.getString(
                                "last-city-config-v1",
                                ""
                            ) != null && preferences.getString(
                                "last-city-config-v1",
                                ""
                            ) != ""
                        ) {
                            cityConfig = Gson().fromJson(
                                preferences.getString("last-city-config-v1", ""),
                                cityConfigType
                            )
                            if (cityConfig != null) {
                                // Only the city's first card type is checked. City id 1, or a
                                // first type named "Red Bus", shows the native list. Any other
                                // city opens that type's url in WebViewActivity and closes this
                                // screen, and when there is no url nothing happens here.
                                val cardType = cityConfig?.cardTypes?.get(0)
                                if (cityConfig?.cityId == 1 || cardType?.name == "Red Bus") {
                                    initViews()
                                } else {
                                    if (cardType?.url != null) {
                                        val intent = Intent(this, WebViewActivity::class.java)
                                        intent.putExtra(
                                            "title",
                                            getString(
                                                R.string.card_name,
                                                cardType?.name
                                            )
                                        )
                                        intent.putExtra("url", cardType!!.url)
                                        intent.putExtra(
                                            "extra-config-ciudad",
                                            cityConfig
                                        )
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                            } else {
                                // A config that parses to null is handled like a missing one.
                                startActivity(Intent(this, MapsActivity::class.java))
                                finish()
                            }
                        } else {
                            startActivity(Intent(this, MapsActivity::class.java))
                            finish()
                        }
                    } else {
                        if (FirebaseAuth.getInstance().currentUser != null && FirebaseAuth.getInstance().currentUser!!.isAnonymous) {
                            val intent = Intent(this, MapsActivity::class.java)
                            intent.putExtra("extra-show-login-invite", true)
                            startActivity(intent)
                            finish()
                        } else {
                            // With no current user, the MapsActivity redirect waits for the task
                            // from l0.S0 to complete, whether it succeeds or fails.
                            l0.S0(this).addOnCompleteListener {
                                val intent = Intent(this, MapsActivity::class.java)
                                intent.putExtra("extra-show-login-invite", true)
                                startActivity(intent)
                                finish()
                            }
                        }
                    }
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Hides both the progress bar and the empty state. It then either builds the adapter once or
     * hands the new list to the existing one through g.
     */
    private fun displayCards(mCards: ArrayList<Tarjeta>) {
        progressBarLayout.visibility = View.GONE
        emptyLayout.visibility = View.GONE
        val recyclerView = findViewById<RecyclerView>(R.id.rv_cards)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        if (cardsAdapter == null) {
            // In the callback, a opens the balance flow, b opens the rename dialog and c opens the
            // delete confirmation.
            cardsAdapter = t(this, mCards, cityConfig!!.cityId, object : l0.B {
                override fun a(card: Tarjeta) {
                    // City 22 fetches the balance here in a coroutine, while every other city
                    // opens NewCardActivity with the only-balance flag set.
                    if (cityConfig!!.cityId == 22) {
                        progressBarLayout.visibility = View.VISIBLE
                        // GlobalScope runs loadCardBalance off the main thread, so that method
                        // switches to Dispatchers.Main for every view change.
                        GlobalScope.launch {
                            loadCardBalance(card)
                        }
                    } else {
                        val intent = Intent(this@CardsActivity, NewCardActivity::class.java)
                        intent.putExtra("extra-config-ciudad", cityConfig)
                        intent.putExtra("extra-card", card)
                        intent.putExtra("extra-only-balance", true)
                        startActivity(intent)
                    }
                }

                override fun b(card: Tarjeta) {
                    showEditCardDialog(card)
                }

                override fun c(card: Tarjeta) {
                    showDeleteCardDialog(card)
                }
            })
        } else {
            cardsAdapter!!.g(mCards)
            cardsAdapter!!.notifyDataSetChanged()
        }
        recyclerView.adapter = cardsAdapter
    }

    /**
     * Posts the card number as a form-encoded body to the first card type's balance uri. It shows
     * an error toast when the reply sets "error", and otherwise stores the balance remotely and
     * opens CardBalance.
     */
    private suspend fun loadCardBalance(card: Tarjeta) {
        val requestCode = "numero_tarjeta=" + card.cardId + "&key=YOUR_API_KEY"
        val response = h.s(cityConfig?.cardTypes?.get(0)?.cardUriBalance, requestCode, "POST")
        try {
            if (response.getBoolean("error")) {
                withContext(Dispatchers.Main) {
                    progressBarLayout.visibility = View.GONE
                    Toast.makeText(this@CardsActivity, R.string.error_card_balance_2, Toast.LENGTH_LONG).show()
                }
            } else {
                // Strips the currency sign and dots before parsing, so "$1.250" becomes "1250" and
                // then 1250.0. Text that still isn't a number throws and lands in the catch below
                // with the generic balance error.
                val balanceReplaced = response.getString("saldo_tarjeta").replace("$", "").replace(".", "")
                val amount = balanceReplaced.toDouble()
                val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
                var latestUpdateTime = Date(System.currentTimeMillis())
                // Falls back to the current time when the reply's date does not match dd/MM/yyyy
                // HH:mm.
                latestUpdateTime = try {
                    // Transform your string to date using you locale
                    dateFormat.parse(response.getString("fecha_saldo_tarjeta"))
                } catch (e: ParseException) {
                    e.printStackTrace()
                    // Otherwise
                    latestUpdateTime
                }
                // The remote write is started without waiting for it, and CardBalance opens with
                // the parsed values either way.
                updateCardBalance(amount, latestUpdateTime, card)
                withContext(Dispatchers.Main) {
                    progressBarLayout.visibility = View.GONE
                }
                // Display Card Balance
                val intent = Intent(this, CardBalance::class.java)
                intent.putExtra("extra-config-ciudad", cityConfig)
                intent.putExtra("extra-card-name", card.name)
                intent.putExtra("extra-card-balance", amount)
                intent.putExtra("extra-card-last-update", latestUpdateTime.time)
                startActivity(intent)
            }
            println(response)
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                progressBarLayout.visibility = View.GONE
                Toast.makeText(this@CardsActivity, R.string.error_card_balance, Toast.LENGTH_LONG).show()
            }
            e.printStackTrace()
        }
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)

        // The receiver is registered on every resume and removed on every pause, so the check runs
        // only while the screen is in front.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Redraws the rows when the user comes back from another screen. Before the first
        // displayCards there is no adapter to refresh.
        if (cardsAdapter != null) {
            cardsAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(connectivityReceiver)
    }

    override fun onDestroy() {
        // Detaching the listener here stops snapshot callbacks from touching views after the
        // activity is gone.
        cardsListener?.remove()
        cardsListener = null
        super.onDestroy()
    }

    /**
     * Update the balance of a card.
     *
     * @param balance          card balance
     * @param latestUpdateTime time of the balance
     * @param card             card
     */
    private fun updateCardBalance(balance: Double, latestUpdateTime: Date, card: Tarjeta) {
        // Writes the parsed balance and its timestamp to the card's remote document, which is
        // addressed by card.id rather than by the card number.
        val map: MutableMap<String, Any> = HashMap()
        map["balance"] = balance
        map["latest_update_time"] = latestUpdateTime

        l0.h0().collection("/global/users/cards").document(card.id).update(map).addOnSuccessListener { aVoid: Void? ->
            val bundle = Bundle()
            // Runs only after the write succeeds, and the location fields are added only when the
            // user has a location.
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("card_id", card.cardId)
            bundle.putString("card_name", card.name)
            bundle.putString("balance", balance.toString())
            bundle.putString("latestUpdateTime", latestUpdateTime.toString())
            l0.O0(this, "update_card", bundle)
            // Task listeners attached without an executor run on the main thread, so this adapter
            // refresh happens on the UI thread.
            cardsAdapter!!.notifyDataSetChanged()
        }.addOnFailureListener { e: Exception ->
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "NewCardActivity.updateCard" + ":Line: " + l0.k0())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun showEditCardDialog(card: Tarjeta) {
        val dialog = Dialog(this)
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_set_place_name)
        val textTitle = dialog.findViewById<TextView>(R.id.title)
        textTitle.setText(R.string.card_edit)
        val etNombre = dialog.findViewById<EditText>(R.id.etNombre)
        etNombre.setHint(R.string.card_name_prompt)
        etNombre.setText(card.name)
        val cancel = dialog.findViewById<MaterialButton>(R.id.btnCancelar)
        cancel.setOnClickListener { dialog.dismiss() }
        val save = dialog.findViewById<MaterialButton>(R.id.btnGuardar)
        save.setOnClickListener {
            // Only an empty name is rejected, and the dialog stays open for another try. A name
            // made only of spaces passes.
            if (etNombre.getText().toString().isEmpty()) {
                Toast.makeText(this@CardsActivity, R.string.empty_card_name, Toast.LENGTH_SHORT).show()
            } else {
                renameCard(etNombre.getText().toString(), card.id)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Updates the remote name first, then on success copies it into every entry of cards with the
     * same id. On failure the error is logged and the list keeps the old name.
     */
    private fun renameCard(newName: String, cardId: String) {
        val map: MutableMap<String, Any> = HashMap()
        map["name"] = newName
        l0.h0().collection("/global/users/cards").document(cardId).update(map).addOnSuccessListener {
            var i = 0
            while (i < cards.size) {
                if (cards[i].id == cardId) {
                    cards[i].name = newName
                }
                i++
            }
            Toast.makeText(this@CardsActivity, R.string.update_successfully, Toast.LENGTH_SHORT).show()
        }.addOnFailureListener { e: Exception ->
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + ": CardsActivity.updateCard" + ":Line: " + l0.k0())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun showDeleteCardDialog(card: Tarjeta) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_stop_exit_edit_report)
        dialog.setCancelable(true)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val textSubTitle = dialog.findViewById<TextView>(R.id.txtSubTitle)
        val btnOK = dialog.findViewById<Button>(R.id.btnOk)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        textSubTitle.setText(R.string.card_delete)
        btnOK.setText(R.string.yes)
        btnCancel.setText(R.string.no)
        btnOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog stays open until the delete finishes and is dismissed on both success
                // and failure.
                l0.h0().collection("/global/users/cards").document(card.id).delete().addOnSuccessListener {
                    // The size is read on every pass because items are removed inside the loop
                    var i = 0
                    while (i < cards.size) {
                        if (cards[i].id == card.id) {
                            cards.remove(cards[i])
                        }
                        i++
                    }
                    // Reloading from local storage also detaches and re-attaches the remote
                    // listener, which then brings the local rows back in line with the remote set.
                    loadCardsFromLocal()
                    cardsAdapter!!.g(cards)
                    cardsAdapter!!.notifyDataSetChanged()
                    Toast.makeText(this@CardsActivity, R.string.card_deleted, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }.addOnFailureListener { e: Exception ->
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + ": CardsActivity.deleteCard" + ":Line: " + l0.k0())
                    FirebaseCrashlytics.getInstance().recordException(e)
                    dialog.dismiss()
                }
            }
        })
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    companion object
}
