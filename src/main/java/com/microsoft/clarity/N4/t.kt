package com.microsoft.clarity.N4

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.Tarjeta
import com.microsoft.clarity.d5.l0
import pe.treep.app.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The user's transport cards of one city (CardsActivity): name, number, the last balance read and
 * when. Its buttons hand the card to [listener]: a = check the balance, b = rename, c = delete.
 */
class t(
    private val activity: Activity,
    private var cards: List<Tarjeta>,
    @Suppress("UNUSED_PARAMETER") cityId: Int,
    private val listener: l0.B,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    /** Shows [cards] instead of the current list (the caller notifies the change). */
    fun g(cards: List<Tarjeta>) {
        this.cards = cards
    }

    override fun getItemCount() = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_card, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = cards[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.card_item_name).text = card.name
        view.findViewById<TextView>(R.id.card_item_number).text = card.cardId
        view.findViewById<TextView>(R.id.card_item_balance).text =
            activity.getString(R.string.cards_balance_value, card.balance)
        val lastUpdate = view.findViewById<TextView>(R.id.card_item_last_update)
        val time = card.latestUpdateTime
        lastUpdate.visibility = if (time == null) View.GONE else View.VISIBLE
        if (time != null) lastUpdate.text = activity.getString(R.string.cards_last_update, dateFormat.format(time))
        view.findViewById<View>(R.id.card_item_balance_button).setOnClickListener { listener.a(card) }
        view.findViewById<View>(R.id.card_item_edit).setOnClickListener { listener.b(card) }
        view.findViewById<View>(R.id.card_item_delete).setOnClickListener { listener.c(card) }
    }
}
