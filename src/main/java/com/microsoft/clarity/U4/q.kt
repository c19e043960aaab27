/*
 * Builds the blocked-users sheet in onCreateView. It copies the blocked list from UalabeeUser's
 * instance, adds one item_blocked_user row per entry and toggles the empty text. Each row shows
 * the user id at once and swaps in the nickname from the user's document when that read succeeds.
 * The unblock button hands the id to C.u and removes the row when that task succeeds with true.
 * Create the sheet with a(), since onCreateView reads the city id and chat type from required
 * arguments.
 */
package com.microsoft.clarity.U4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.fenrevo.fenrevo.activities.ChatActivity
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The chat filter: the users whose messages the chat hides because the user blocked them, with
 * their nicknames, each of whom can be unblocked here.
 */
class q : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_chat_filter, container, false)
        val list = view.findViewById<LinearLayout>(R.id.chat_filter_users)
        val empty = view.findViewById<TextView>(R.id.chat_filter_empty)
        // A copy, so the loop and the count sent below use the list as it was when the sheet
        // opened.
        val blocked = ArrayList(UalabeeUser.getInstance().blockedUsers)
        empty.visibility = if (blocked.isEmpty()) View.VISIBLE else View.GONE
        for (user in blocked) {
            val userId = user.b()
            val row = inflater.inflate(R.layout.item_blocked_user, list, false)
            val nickname = row.findViewById<TextView>(R.id.blocked_user_nickname)
            // The id shows until the nickname arrives; a failed read or a missing nickname field
            // leaves it in place.
            nickname.text = userId
            l0.h0().document("users/$userId").get().addOnSuccessListener { doc ->
                doc.getString("nickname")?.let { nickname.text = it }
            }
            // The button is disabled while the task runs, so repeated taps do not start another
            // call; it is re-enabled on failure or a false result.
            row.findViewById<View>(R.id.blocked_user_unblock).setOnClickListener { button ->
                button.isEnabled = false
                C.u(userId, (activity as? ChatActivity)?.cityConfig, requireActivity()).addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result == true) {
                        list.removeView(row)
                        // Removing the last row brings the empty text back.
                        empty.visibility = if (list.childCount == 0) View.VISIBLE else View.GONE
                    } else {
                        button.isEnabled = true
                    }
                }
            }
            list.addView(row)
        }
        val params = Bundle()
        params.putString("city_id", requireArguments().getString(CITY_ID))
        params.putString("chat_type", requireArguments().getString(CHAT_TYPE))
        // This is the number of blocked users when the sheet opened, not after any unblocking.
        params.putInt("blocked_users", blocked.size)
        l0.O0(requireContext(), "chat_filter_open", params)
        return view
    }

    companion object {
        private const val CITY_ID = "city-id"
        private const val CHAT_TYPE = "chat-type"

        @JvmStatic
        fun a(cityId: String, chatType: String): q {
            val fragment = q()
            val args = Bundle()
            args.putString(CITY_ID, cityId)
            args.putString(CHAT_TYPE, chatType)
            fragment.arguments = args
            return fragment
        }
    }
}
