/*
 * Draws one chat row per message, fitting each recycled row to the current message. Every bind
 * works out whether the message is the user's own, from a bot, reported past the limit or quoting
 * another. Clicks on the picture, nickname and quote are wired again or cleared on each bind. The
 * like state is read again from the message's likes list on each bind. toggleLike changes it at
 * once and rolls it back when the listener does not record the like.
 */
package com.microsoft.clarity.N4

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.ChatMessage
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.d5.l0
import pe.treep.app.R
import java.text.DateFormat

/**
 * The chat messages of a city topic or of a report's comments ([chatType] "city" or
 * "user_report"). The user's own messages sit at the end without a picture; a message the
 * community reported five times or more shows hidden. [listener] gets: a tap on an author's
 * picture (a) or nickname (c), a reply (b), a like (d), a tap on a quote (e) and a long press (f).
 * A banned user ([userBanned]) gets no reply or like buttons.
 */
class I(
    private val activity: Activity,
    private val messages: ArrayList<ChatMessage>,
    private val cityId: Int,
    private val userBanned: Boolean,
    private val listener: l0.C,
    private val chatType: String,
) : RecyclerView.Adapter<I.Holder>() {

    /**
     * Holds the row's views. The root of item_chat_message must be a LinearLayout, because it is
     * cast to one to set the row's gravity.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val row: LinearLayout = view as LinearLayout
        val picture: SimpleDraweeView = view.findViewById(R.id.chat_user_picture)
        val bubble: LinearLayout = view.findViewById(R.id.chat_bubble)
        val nickname: TextView = view.findViewById(R.id.chat_user_nickname)
        val typeIcon: SimpleDraweeView = view.findViewById(R.id.chat_user_type_icon)
        val quote: LinearLayout = view.findViewById(R.id.chat_quote)
        val quoteNickname: TextView = view.findViewById(R.id.chat_quote_nickname)
        val quoteText: TextView = view.findViewById(R.id.chat_quote_text)
        val text: TextView = view.findViewById(R.id.chat_text)
        val time: TextView = view.findViewById(R.id.chat_time)
        val reply: TextView = view.findViewById(R.id.chat_reply)
        val like: TextView = view.findViewById(R.id.chat_like)
    }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_chat_message, parent, false))

    /**
     * Every view is set on each bind, because a recycled holder still shows the previous message.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        val me = UalabeeUser.getInstance().userId
        // With no signed-in user id, no message counts as the user's own.
        val mine = me != null && me == message.user_id
        val bot = message.origin == "bot"

        holder.row.gravity = if (mine) Gravity.END else Gravity.START
        holder.picture.visibility = if (mine) View.GONE else View.VISIBLE
        // An empty picture address is passed on as null.
        holder.picture.setImageURI(message.user_photo_url?.takeIf { it.isNotEmpty() })
        holder.picture.contentDescription = activity.getString(R.string.chat_user_picture, message.user_nickname)
        holder.nickname.text = if (mine) activity.getString(R.string.you) else message.user_nickname
        val typeIcon = message.userTypeIcon
        holder.typeIcon.visibility = if (typeIcon.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!typeIcon.isNullOrEmpty()) holder.typeIcon.setImageURI(typeIcon)
        // Only other people's messages that are not from the bot open the author's profile. The
        // else branch removes any listener left from the row's earlier message.
        if (!mine && !bot) {
            holder.picture.setOnClickListener {
                listener.a(message.user_id, message.user_nickname, message.user_photo_url, message.userTypeIcon, message.userTypeName)
            }
            holder.nickname.setOnClickListener {
                listener.c(message.user_id, message.user_nickname, message.user_photo_url, message.userTypeIcon, message.userTypeName)
            }
        } else {
            holder.picture.setOnClickListener(null)
            holder.nickname.setOnClickListener(null)
        }

        val quoted = message.quoted_message
        // A quote needs a quoted message with a non-empty uid. Its nickname reads "you" for the
        // user's own message, and its text is hidden at the same report count as the message
        // itself.
        if (quoted != null && !quoted.uid.isNullOrEmpty()) {
            holder.quote.visibility = View.VISIBLE
            holder.quoteNickname.text =
                if (me != null && me == quoted.user_id) activity.getString(R.string.you) else quoted.user_nickname
            holder.quoteText.text =
                if (quoted.report_count >= HIDDEN_AT) activity.getString(R.string.chat_hidden_message) else quoted.text
            holder.quote.setOnClickListener { listener.e(message) }
        } else {
            holder.quote.visibility = View.GONE
            holder.quote.setOnClickListener(null)
        }

        val hidden = message.report_count >= HIDDEN_AT
        // Hidden is checked first, so a hidden message never shows its text or link. A bot message
        // with no text shows the typing string. A link goes on its own line after the text.
        holder.text.text = when {
            hidden -> activity.getString(R.string.chat_hidden_message)
            bot && message.text.isNullOrEmpty() -> activity.getString(R.string.chat_bot_typing)
            message.link.isNullOrEmpty() -> message.text
            else -> message.text + "\n" + message.link
        }
        holder.text.setTypeface(null, if (hidden) Typeface.ITALIC else Typeface.NORMAL)
        // Today's messages show only the short time, older ones the short date and time, and a
        // missing timestamp shows an empty string.
        holder.time.text = message.timestamp?.let {
            if (DateUtils.isToday(it.time)) DateFormat.getTimeInstance(DateFormat.SHORT).format(it)
            else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(it)
        } ?: ""

        // The likes list decides the like state on each bind, so a flag set elsewhere is
        // overwritten here.
        message.like = likedByMe(message)
        // likeCount is a Double, shown as a whole number; 3.0 shows as 3.
        holder.like.text = activity.getString(R.string.chat_like_count, message.likeCount.toInt())
        holder.like.setTypeface(null, if (message.like) Typeface.BOLD else Typeface.NORMAL)
        holder.like.setTextColor(activity.getColor(if (message.like) R.color.ualabee_main_color else R.color.gray_dark))
        // For example, a banned user sees no reply or like buttons on any message, and nobody sees
        // them on a hidden or bot message.
        val actions = if (userBanned || hidden || bot) View.GONE else View.VISIBLE
        holder.reply.visibility = actions
        holder.like.visibility = actions
        holder.reply.setOnClickListener { listener.b(message) }
        holder.like.setOnClickListener { toggleLike(holder, message) }
        holder.bubble.setOnLongClickListener {
            listener.f(message.uid)
            true
        }

        // The normal bubble is set before the highlight check, so a recycled row never keeps a
        // highlight from another message.
        holder.bubble.setBackgroundResource(if (mine) R.drawable.bg_chat_bubble_mine else R.drawable.bg_chat_bubble)
        if (message.isAnimate) {
            // A message the list jumped to lights up for a moment.
            message.isAnimate = false
            holder.bubble.setBackgroundResource(R.drawable.bg_chat_bubble_highlight)
            // After HIGHLIGHT_MS the bubble gets back its normal background, but only if the
            // holder still shows this exact message. A holder recycled for another message in the
            // meantime is left alone.
            Handler(Looper.getMainLooper()).postDelayed({
                val at = holder.bindingAdapterPosition
                if (at != RecyclerView.NO_POSITION && messages.getOrNull(at) === message) {
                    holder.bubble.setBackgroundResource(if (mine) R.drawable.bg_chat_bubble_mine else R.drawable.bg_chat_bubble)
                }
            }, HIGHLIGHT_MS)
        }
    }

    /**
     * Likes or unlikes the message here and asks the screen to store it. The screen adds the
     * user's entry to the message's likes when it does; when it refuses (not verified, banned),
     * the count goes back.
     */
    private fun toggleLike(holder: Holder, message: ChatMessage) {
        // The change is applied first so the listener sees the new state. For example, from like
        // false and count 3.0, the listener gets like true and count 4.0. If it adds no liking
        // entry to lstLikes, likedByMe stays false and the values go back to false and 3.0.
        val before = message.like
        message.like = !before
        message.likeCount += if (message.like) 1.0 else -1.0
        listener.d(message)
        if (likedByMe(message) != message.like) {
            message.like = before
            message.likeCount += if (before) 1.0 else -1.0
        }
        // The position is read when the tap happens. It is skipped when the row has no adapter
        // position any more.
        val at = holder.bindingAdapterPosition
        if (at != RecyclerView.NO_POSITION) notifyItemChanged(at)
    }

    /** Whether the user's latest entry in the message's likes is a like. */
    private fun likedByMe(message: ChatMessage): Boolean {
        // There is no like without a signed-in user id or a likes list.
        val me = UalabeeUser.getInstance().userId ?: return false
        // Only the user's last entry counts. A like entry followed by one whose "user_like" is
        // false reads as not liked, and any value other than true counts as not liked.
        val entry = message.lstLikes?.lastOrNull { it["user_id"] == me } ?: return false
        return entry["user_like"] == true
    }

    companion object {
        /** Reports after which a message shows hidden. */
        private const val HIDDEN_AT = 5.0
        /**
         * How long, in milliseconds, a highlighted bubble keeps its highlight.
         */
        private const val HIGHLIGHT_MS = 1500L
    }
}
