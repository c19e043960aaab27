/*
 * Binds each stored message to a row: the title is bold while the message is unread, the colour
 * bar takes the message's colour, and the row background also depends on the read state.
 */
package com.microsoft.clarity.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.clarity.T4.b
import com.microsoft.clarity.utils.AnalyticsLogger
import pe.treep.app.R

/**
 * The inbox list of MessagesActivity: one row per stored push message (title, text, its colour);
 * unread messages are tinted and bold. A tap hands the message to [listener].
 */
class MessagesAdapter(
    private var messages: List<b>,
    private val listener: AnalyticsLogger.OnMessageClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Shows another list; null (a failed read) keeps the rows shown. */
    fun setMessages(messages: List<b>?) {
        // No notify call is made here, so the rows change only when the caller notifies the
        // adapter.
        if (messages != null) this.messages = messages
    }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        val view = holder.itemView
        val context = view.context
        val title = view.findViewById<TextView>(R.id.message_title)
        title.text = message.title
        title.setTypeface(null, if (message.read) Typeface.NORMAL else Typeface.BOLD)
        view.findViewById<TextView>(R.id.message_content).text = message.content
        // If parseColor throws for any reason, for example on an unreadable colour string, the bar
        // falls back to colorPrimary.
        val color = try {
            Color.parseColor(message.color)
        } catch (e: Exception) {
            ContextCompat.getColor(context, R.color.colorPrimary)
        }
        view.findViewById<View>(R.id.message_color).setBackgroundColor(color)
        // The background is set for both read and unread messages, because recycled holders would
        // otherwise keep the tint of an earlier message.
        view.setBackgroundColor(ContextCompat.getColor(context, if (message.read) R.color.white else R.color.ualabee_main_color_15))
        // The listener gets the message bound to this holder.
        view.setOnClickListener { listener.onMessageClick(message) }
    }
}
