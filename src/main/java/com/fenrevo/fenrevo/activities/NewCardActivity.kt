/*
 * Lets the user register a new transit card or check the balance of a card passed in through the
 * intent, then opens CardBalance with the result. onCreate reads the city config, the onlyBalance
 * flag and the optional card from the intent, and initViews changes the form and its checks to
 * suit that mode. In register mode, queryCard first looks in the /global/users/cards collection
 * for the same city, card number and user, and only calls fetchCardBalance when no match exists.
 * fetchCardBalance calls the balance endpoint off the main thread and parses one of two response
 * formats chosen by cityId. It then either stores a new card document (saveCard) or updates the
 * existing one (updateCard) before navigating.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Tarjeta
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.d5.l0
import com.microsoft.clarity.L4.h

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import pe.treep.app.R

/**
 * Extends b; all Firestore and event calls go through l0, and all network calls go through h.
 */
class NewCardActivity : b() {

    /**
     * Log tag used by every Log call in this activity.
     */
    private val tag = "NewCardActivity"

    private lateinit var etCardName: EditText
    private lateinit var etCardId: EditText
    private lateinit var etCaptcha: EditText
    private lateinit var ivCaptcha: SimpleDraweeView
    private lateinit var loaderCard: LinearLayout
    private lateinit var llCaptcha: LinearLayout
    private lateinit var flCaptchaText: FrameLayout

    /**
     * Set once in onCreate from the "extra-config-ciudad" extra. Only cardTypes[0] is ever read,
     * so at least one card type is assumed whenever this is non-null.
     */
    private var cityConfig: ConfigCiudad? = null
    /**
     * True when the activity only refreshes the balance of the existing card instead of
     * registering a new one; it controls the layout, the checks and whether saveCard or updateCard
     * runs.
     */
    private var onlyBalance = false
    /**
     * The card being checked in balance-only mode; updateCard uses its Firestore document id.
     */
    private var card: Tarjeta? = null
    /**
     * Owns the fetchCardBalance coroutines so onDestroy can cancel them before they touch views of
     * a destroyed activity.
     */
    private val balanceScope = MainScope()

    override fun onDestroy() {
        balanceScope.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_card)
        // The extra keys must match what callers put in; extras that are missing give null or
        // false.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        onlyBalance = intent.getBooleanExtra("extra-only-balance", false)
        card = intent.getParcelableExtra("extra-card")
        initViews()
    }

    /**
     * Binds views, changes the form to suit the mode, and sets up the click handlers. It must run
     * after setContentView because every findViewById depends on that layout.
     */
    private fun initViews() {
        val toolbar: Toolbar = findViewById(R.id.action_bar)
        setSupportActionBar(toolbar)
        val textTitle: TextView = toolbar.findViewById(R.id.text_action_bar)
        val backButton: ImageView = findViewById(R.id.button_back)
        backButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        val curveBackground: ImageView = findViewById(R.id.curve_action_bar)
        curveBackground.setColorFilter(resources.getColor(R.color.arrival_info_background))
        etCardName = findViewById(R.id.card_name)
        val cardNameIcon: ImageView = findViewById(R.id.icon_card_name)
        val cardNumberIcon: ImageView = findViewById(R.id.icon_card_number)
        val cardNameHelp: TextView = findViewById(R.id.card_name_help)
        etCardId = findViewById(R.id.card_number)
        val cardNumberHelp: TextView = findViewById(R.id.card_number_help)
        val btnConsultarAndAdd: ExtendedFloatingActionButton = findViewById(R.id.btnConsultarAndAdd)
        etCaptcha = findViewById(R.id.et_captcha)
        // Any editor action on the captcha field clicks the main button, so the keyboard's action
        // key submits the form; returning true consumes the event.
        etCaptcha.setOnEditorActionListener { v, actionId, event ->
            btnConsultarAndAdd.performClick()
            true
        }
        ivCaptcha = findViewById(R.id.ivCaptcha)
        loaderCard = findViewById(R.id.loader)
        llCaptcha = findViewById(R.id.captcha)
        flCaptchaText = findViewById(R.id.fl_captcha_text)
        val refreshCaptcha: ExtendedFloatingActionButton = findViewById(R.id.refresh_captcha)
        // In balance-only mode the card name and number come from the card extra, so their inputs,
        // icons and help texts are hidden and only the captcha remains.
        if (onlyBalance) {
            textTitle.setText(R.string.consult_card)
            etCardName.visibility = View.GONE
            cardNameHelp.visibility = View.GONE
            etCardId.visibility = View.GONE
            cardNumberHelp.visibility = View.GONE
            cardNameIcon.visibility = View.GONE
            cardNumberIcon.visibility = View.GONE
            btnConsultarAndAdd.setText(R.string.btn_consultar_description)
        } else {
            textTitle.setText(R.string.new_card)
            etCardName.hint = resources.getString(R.string.card_name_prompt).uppercase(Locale.getDefault())
            etCardId.hint = resources.getString(R.string.card_number_prompt).uppercase(Locale.getDefault())
            // The field's background switches to the error drawable whenever it becomes empty and
            // switches back as soon as it has text; the captcha and card number fields use the
            // same pattern.
            etCardName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    if (s.isEmpty())
                        etCardName.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                    else
                        etCardName.background = resources.getDrawable(R.drawable.rounded_card_fields)
                }
            });
            etCardId.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    if (s.isEmpty())
                        etCardId.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                    else
                        etCardId.background = resources.getDrawable(R.drawable.rounded_card_fields)
                }
            });
        }
        etCaptcha.hint = resources.getString(R.string.captcha).uppercase(Locale.getDefault())
        etCaptcha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty())
                    etCaptcha.background = resources.getDrawable(R.drawable.rounded_card_fields)
                else
                    etCaptcha.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
            }
        });
        // The captcha row appears only when the first card type has a captcha URI; with no config,
        // or no URI, the captcha views are hidden and the captcha is never required.
        if (cityConfig != null && cityConfig!!.cardTypes[0].cardUriCaptcha != null) {
            loadCaptcha()
        } else {
            llCaptcha.visibility = View.GONE
            flCaptchaText.visibility = View.GONE
        }
        btnConsultarAndAdd.setOnClickListener {
            if (onlyBalance) {
                // Balance-only checks need only the captcha, because the name and number come from
                // card.
                if (etCaptcha.text.toString().isEmpty()) {
                    etCaptcha.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                    Toast.makeText(this@NewCardActivity, R.string.empty_card_captcha, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                loaderCard.visibility = View.VISIBLE
                // A null cardId is passed as an empty string.
                card?.let { fetchCardBalance(it.name, it.cardId.orEmpty(), etCaptcha.text.toString()) }
            } else {
                // Checks run in order name, number, captcha; the first empty field gets the error
                // background and a toast, and the click stops there.
                if (etCardName.text.toString().isEmpty()) {
                    etCardName.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                    Toast.makeText(this@NewCardActivity, R.string.empty_card_name, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (etCardId.text.toString().isEmpty()) {
                    etCardId.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                    Toast.makeText(this@NewCardActivity, R.string.empty_card_number, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Uses the same condition as above, so the captcha is required exactly when it is
                // shown.
                if (cityConfig != null && cityConfig!!.cardTypes[0].cardUriCaptcha != null)
                    if (etCaptcha.text.toString().isEmpty()) {
                        etCaptcha.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                        Toast.makeText(this@NewCardActivity, R.string.empty_card_captcha, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                loaderCard.visibility = View.VISIBLE
                // Registration always goes through the duplicate check first; the balance fetch
                // starts only from queryCard's callback.
                queryCard(etCardId.text.toString())
            }
        }
        // Clears the old image and the typed text before requesting a fresh captcha, so an answer
        // for the old image is not resent.
        refreshCaptcha.setOnClickListener {
            ivCaptcha.setImageBitmap(null)
            etCaptcha.setText("")
            loadCaptcha()
        }
    }

    /**
     * Looks for an existing card document that matches this city, card number and signed-in user,
     * and then chooses between an error and the balance fetch.
     */
    private fun queryCard(cardId: String) {
        val citiesRef: CollectionReference = l0.h0().collection("/global/users/cards")
        // city_id is compared as a string, which matches how saveCard stores it via toString().
        var query: Query = citiesRef.whereEqualTo("city_id", cityConfig?.cityId.toString())
        query = query.whereEqualTo("card_id", cardId)
        query = query.whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
        query.get()
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(tag, "Listen failed.", task.exception)
                        task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                        loaderCard.visibility = View.GONE
                        Toast.makeText(this@NewCardActivity, R.string.error_card_balance, Toast.LENGTH_LONG).show()
                        return@addOnCompleteListener
                    } else if (task.result != null && task.result!!.size() > 0) {
                        loaderCard.visibility = View.GONE
                        Toast.makeText(this@NewCardActivity, R.string.card_duplicated, Toast.LENGTH_SHORT).show()
                        etCardId.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                        return@addOnCompleteListener
                    }
                    // Reads all three fields again when the query finishes, so edits made while
                    // the query ran are the values sent.
                    fetchCardBalance(etCardName.text.toString(), etCardId.text.toString(), etCaptcha.text.toString())
                }
    }

    /**
     * Fetches the balance on the IO dispatcher, then on the main thread parses it, stores it and
     * opens CardBalance. A null result or any parsing exception ends in the generic error toast.
     */
    private fun fetchCardBalance(name: String, cardId: String, captchaText: String?) = balanceScope.launch(Dispatchers.Main) {
        val cardBalanceJSON: JSONObject? = withContext(Dispatchers.IO) {
            val config = cityConfig
            if (config != null) {
                // cityId 22 uses h.s with a form-encoded card number and "POST"; every other city
                // builds the URL as cardUriBalance/cardId/captcha, for example base/12345/ab3k,
                // and passes it to h.u.
                if (config.cityId == 22) {
                    h.s(config.cardTypes[0].cardUriBalance, "numero_tarjeta=$cardId&key=" + "YOUR_API_KEY", "POST")
                } else {
                    h.u(config.cardTypes[0].cardUriBalance + "/" + cardId + "/" + captchaText)
                }
            } else {
                null
            }
        }
        // The loader is hidden before any branch, so it disappears on success and on every error.
        loaderCard.visibility = View.GONE
        if (cardBalanceJSON != null) {
            try {
                // cityConfig cannot be null here, because a non-null result comes only from the
                // branch that had a config.
                if (cityConfig!!.cityId == 22) {
                    // This format reports failure with a boolean "error" field and gives a single
                    // generic message for it.
                    if (cardBalanceJSON.getBoolean("error"))
                        Toast.makeText(this@NewCardActivity, resources.getString(R.string.error_card_balance_2), Toast.LENGTH_LONG).show()
                    else {
                        // Strips "$" and every "." before parsing, so "$1.234" becomes "1234" and
                        // then 1234.0.
                        val balance = cardBalanceJSON.getString("saldo_tarjeta").replace("$", "").replace(".", "").toDouble()

                        // The time stamp is parsed with the pattern day/month/year hour:minute; if
                        // it cannot be parsed, the current time is kept.
                        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
                        var latestUpdate = Date(System.currentTimeMillis())
                        try {
                            latestUpdate = sdf.parse(cardBalanceJSON.getString("fecha_saldo_tarjeta"))
                        } catch (e1: ParseException) {
                            e1.printStackTrace()
                        }

                        // A new card is stored in register mode; in balance-only mode the existing
                        // document is updated. Navigation follows in both cases without waiting
                        // for the write to finish.
                        if (!onlyBalance) {
                            saveCard(name, cardId, balance, latestUpdate)
                        } else {
                            updateCard(balance, latestUpdate)
                        }

                        // CardBalance receives the config, the name, the balance and the update
                        // time in epoch milliseconds.
                        val intent = Intent(this@NewCardActivity, CardBalance::class.java)
                        intent.putExtra("extra-config-ciudad", cityConfig)
                        intent.putExtra("extra-card-name", name)
                        intent.putExtra("extra-card-balance", balance)
                        intent.putExtra("extra-card-last-update", latestUpdate.time)
                        startActivity(intent)
                    }
                } else {
                    // This format uses an integer error code, where 0 means success; a missing
                    // "error" field throws and leads to the generic toast.
                    val costoError: Int = cardBalanceJSON.getInt("error")
                    if (costoError > 0) {
                        val error = when(costoError) {
                            // Code 1 clears the answer and loads a new captcha, because the old
                            // image has already been used.
                            1 -> {
                                etCaptcha.setText("")
                                loadCaptcha()
                                resources.getString(R.string.error_card_balance_1)
                            }
                            // Code 2 marks the card number field with the error background; codes
                            // 3, 98 and 99 only choose a message, and any other positive code gets
                            // the generic one.
                            2 -> {
                                etCardId.background = resources.getDrawable(R.drawable.rounded_card_fields_error)
                                resources.getString(R.string.error_card_balance_2)
                            }
                            3 -> {
                                resources.getString(R.string.error_card_balance_3)
                            }
                            98 -> {
                                resources.getString(R.string.error_card_balance_98)
                            }
                            99 -> {
                                resources.getString(R.string.error_card_balance_99)
                            }
                            else -> {
                                resources.getString(R.string.error_card_balance)
                            }
                        }
                        Toast.makeText(this@NewCardActivity, error, Toast.LENGTH_LONG).show()
                    } else {
                        // Only the first entry of "saldos" is read; an empty array throws and
                        // leads to the generic error toast.
                        val arrayJSON = cardBalanceJSON.getJSONArray("saldos")
                        val jsonObject = arrayJSON.getJSONObject(0)
                        val balance = jsonObject.getDouble("saldo")

                        var latestUpdate = Date(System.currentTimeMillis())
                        // fechaSaldo is read as epoch milliseconds; if it is null or absent, the
                        // current time is used.
                        if (!cardBalanceJSON.isNull("fechaSaldo"))
                            latestUpdate = Date(cardBalanceJSON.getLong("fechaSaldo"))

                        if (!onlyBalance) {
                            saveCard(name, cardId, balance, latestUpdate)
                        } else {
                            updateCard(balance, latestUpdate)
                        }

                        val intent = Intent(this@NewCardActivity, CardBalance::class.java)
                        intent.putExtra("extra-config-ciudad", cityConfig)
                        intent.putExtra("extra-card-name", name)
                        intent.putExtra("extra-card-balance", balance)
                        intent.putExtra("extra-card-last-update", latestUpdate.time)
                        startActivity(intent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@NewCardActivity, R.string.error_card_balance, Toast.LENGTH_LONG).show()
            }
        } else
            Toast.makeText(this@NewCardActivity, R.string.error_card_balance, Toast.LENGTH_LONG).show()
    }

    /**
     * Fetches the captcha image on IO and sets it on ivCaptcha on the main thread. It expects
     * cityConfig and the captcha URI to be set, as the callers check first.
     */
    private fun loadCaptcha() = GlobalScope.launch(Dispatchers.Main) {
        ivCaptcha.setImageBitmap(withContext(Dispatchers.IO) {
            // Adds the current time in milliseconds as a query string, so the URL is different on
            // every call.
            h.f(cityConfig!!.cardTypes[0].cardUriCaptcha + "?" + Date().time)
        })
    }

    /**
     * Adds a new card document with the fetched balance. On success it sends a "register_card"
     * bundle to l0.O0; on failure it reports to Log and Crashlytics.
     */
    private fun saveCard(name: String, cardId: String, balance: Double, latestUpdate: Date) {
        val card: MutableMap<String, Any?> = HashMap()
        // Stored as a string so queryCard's string filter can find it in later duplicate checks.
        card["city_id"] = this@NewCardActivity.cityConfig?.cityId.toString()
        card["user_id"] = UalabeeUser.getInstance().userId
        card["card_id"] = cardId
        card["name"] = name
        card["balance"] = balance
        card["latest_update_time"] = latestUpdate
        println("card = $card")
        val db = l0.h0()
        // add creates a document with a generated id; the UI does not react to the result either
        // way.
        db.collection("/global/users/cards").add(card)
                .addOnCompleteListener(object : OnCompleteListener<DocumentReference> {
                    override fun onComplete(task: Task<DocumentReference>) {
                        if (task.isSuccessful) {
                            val bundle = Bundle()
                            bundle.putString("user_id", UalabeeUser.getInstance().userId)
                            bundle.putString("os", "android")
                            // Latitude and longitude are added only when the user has a location;
                            // the other fields are always included.
                            if (UalabeeUser.getInstance().location != null) {
                                bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                                bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                            }
                            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                            bundle.putString("card_id", cardId)
                            bundle.putString("card_name", name)
                            bundle.putString("balance", balance.toString())
                            bundle.putString("latestUpdateTime", latestUpdate.toString())
                            l0.O0(this@NewCardActivity, "register_card", bundle)
                        } else {
                            Log.e(tag, task.exception.toString(), task.exception)
                            // Adds a breadcrumb with the method name and the value of l0.k0()
                            // before recording the exception itself.
                            FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "NewCardActivity.saveCard" + ":Line: " + l0.k0())
                            task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                        }
                    }
                }).addOnFailureListener { e -> Log.e(tag, "onFailure: Firebase", e) }
    }

    /**
     * Updates only the balance and time fields of the existing card's document and leaves its
     * name, number and owner as they are.
     */
    private fun updateCard(balance: Double, latestUpdate: Date) {
        val card: MutableMap<String, Any> = HashMap()
        card["balance"] = balance
        card["latest_update_time"] = latestUpdate
        // With no card extra, nothing is written and no event is sent.
        if (this@NewCardActivity.card != null) {
            // Uses the card's document id, not its card number, to address the document.
            l0.h0().collection("/global/users/cards").document(this@NewCardActivity.card!!.id).update(card).addOnSuccessListener {
                val bundle = Bundle()
                bundle.putString("user_id", UalabeeUser.getInstance().userId)
                bundle.putString("os", "android")
                if (UalabeeUser.getInstance().location != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                bundle.putString("card_id", this@NewCardActivity.card!!.cardId)
                bundle.putString("card_name", this@NewCardActivity.card!!.name)
                bundle.putString("balance", balance.toString())
                bundle.putString("latestUpdateTime", latestUpdate.toString())
                // Sends the "update_card" bundle only after the update succeeds; failures go to
                // Crashlytics instead.
                l0.O0(this, "update_card", bundle)
            }.addOnFailureListener { e: Exception ->
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "NewCardActivity.updateCard" + ":Line: " + l0.k0())
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
