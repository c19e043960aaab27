package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.microsoft.clarity.O4.b
import pe.treep.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A card's balance, as CardsActivity and NewCardActivity read it from the card provider: the
 * card's name, the balance and when the provider last updated it, with the online recharge of the
 * city's card (its first card type) when the city has one.
 */
class CardBalance : b() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_balance)
        val cityConfig = intent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")

        val toolbar: Toolbar = findViewById(R.id.action_bar)
        setSupportActionBar(toolbar)
        toolbar.findViewById<TextView>(R.id.text_action_bar).setText(R.string.cards_balance_title)
        findViewById<ImageView>(R.id.button_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<ImageView>(R.id.curve_action_bar).setColorFilter(resources.getColor(R.color.arrival_info_background))

        findViewById<TextView>(R.id.card_balance_name).text = intent.getStringExtra("extra-card-name")
        findViewById<TextView>(R.id.card_balance_amount).text =
            getString(R.string.cards_balance_value, intent.getDoubleExtra("extra-card-balance", 0.0))
        val lastUpdate = Date(intent.getLongExtra("extra-card-last-update", System.currentTimeMillis()))
        findViewById<TextView>(R.id.card_balance_last_update).text = getString(
            R.string.cards_last_update,
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(lastUpdate)
        )

        val recharge = findViewById<View>(R.id.card_balance_recharge)
        val rechargeUrl = cityConfig?.cardTypes?.firstOrNull()?.rechargeUrl
        recharge.visibility = if (rechargeUrl == null) View.GONE else View.VISIBLE
        recharge.setOnClickListener {
            val webIntent = Intent(this, WebViewActivity::class.java)
            webIntent.putExtra("title", getString(R.string.online_recharge))
            webIntent.putExtra("url", rechargeUrl)
            webIntent.putExtra("extra-config-ciudad", cityConfig)
            webIntent.putExtra("open-by", 0)
            startActivity(webIntent)
        }
        findViewById<View>(R.id.card_balance_done).setOnClickListener { finish() }
    }
}
