/*
 * Exercises a city's community chat under Robolectric. Messages are written either through the
 * screen, by typing and tapping send, or straight into Firestore with post. The tests then read
 * the rendered rows and the stored documents. setUp signs out and marks the chat terms as
 * accepted, and each test then signs in the kind of user it needs. The open helper waits for the
 * list adapter before any test reads rows.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.ChatActivity;
import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pe.treep.app.R;

/** Community chat of a city (cities/{city}/community/chat), through the real chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Every message of city 1 lives in this collection, which matches the city-id extra that open
     * passes.
     */
    private static final String MESSAGES = "cities/1/community/chat/messages";
    private Application app;
    private ConfigCiudad city;

    @Before
    public void setUp() throws Exception {
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        city = Steps.city(app);
        // apply writes to disk later, but the in-memory preferences change at once, so screens
        // opened next already see the terms as accepted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref-key-chat-tos", true).apply();
    }

    private ChatActivity open() throws Exception {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("city-id", "1").putExtra("extra-config-ciudad", city);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        // Waiting for the list's adapter marks the screen's first load; rows are read only after
        // it.
        Steps.until("chat loaded", () -> list.getAdapter() != null);
        return chat;
    }

    private static List<String> shown(ChatActivity chat) {
        return Steps.texts(chat.findViewById(R.id.rv_messages), R.id.chat_text);
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_edit_text)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
        // Runs pending work so the send has been handled before the caller reads the store.
        Launcher.idle();
    }

    private static List<DocumentSnapshot> sentBy(String uid) throws Exception {
        // Filtering on the author keeps messages posted by other tests or by post out of the
        // count.
        return Launcher.await(FirebaseFirestore.getInstance().collection(MESSAGES).whereEqualTo("user_id", uid).get()).getDocuments();
    }

    /**
     * Writes a message as another user without the screen; the add is not awaited, so callers wait
     * on what the screen shows. The fields match a sent message, with topic city and zero
     * counters.
     */
    private static void post(String userId, String nickname, String text, long at) {
        Map<String, Object> message = new HashMap<>();
        message.put("text", text);
        message.put("user_id", userId);
        message.put("user_nickname", nickname);
        message.put("topic_id", "city");
        message.put("timestamp", new Timestamp(new Date(at)));
        message.put("report_count", 0);
        message.put("likes_count", 0);
        FirebaseFirestore.getInstance().collection(MESSAGES).add(message);
    }

    // ---- job ----

    @Test
    public void sentMessageIsStoredAndShownByTheListener() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        ChatActivity chat = open();

        // The text must come back through the list, not just be written, so the check covers both
        // storing and showing.
        type(chat, "¿Pasa el 10 por la plaza?");

        Steps.until("message shown", () -> shown(chat).contains("¿Pasa el 10 por la plaza?"));
        List<DocumentSnapshot> sent = sentBy(uid);
        assertEquals(1, sent.size());
        assertEquals("¿Pasa el 10 por la plaza?", sent.get(0).getString("text"));
        assertEquals("viajera", sent.get(0).getString("user_nickname"));
        assertEquals("city", sent.get(0).getString("topic_id"));
    }

    @Test
    public void linkToAMessageOfTheUsersAssistantTopicOpensThatChat() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        // The forced flag enables the assistant for this user, and initialize reloads the user so
        // the change is seen. The finally block turns it off and reloads again, so later tests
        // start without it.
        Launcher.await(FirebaseFirestore.getInstance().document("users/" + uid).update("force_ai_assistant_enabled", true));
        Launcher.await(UalabeeUser.getInstance().initialize(app, false, true));
        try {
            Map<String, Object> question = new HashMap<>();
            question.put("text", "¿Cómo llego a la terminal?");
            question.put("user_id", uid);
            question.put("user_nickname", "viajera");
            // An assistant topic is ai_bot_ followed by a user's own id, so this topic belongs to
            // the signed-in user.
            question.put("topic_id", "ai_bot_" + uid);
            question.put("timestamp", new Timestamp(new Date()));
            String id = Launcher.await(FirebaseFirestore.getInstance().collection(MESSAGES).add(question)).getId();

            // The link path carries the city 1, the topic and the message id; the host comes from
            // the app's own string resource.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + app.getString(R.string.deep_link_host)
                    + "/community_chat/1/ai_bot_" + uid + "/" + id));
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, link.setClass(app, ChatActivity.class)).setup().get();

            Steps.until("assistant chat shown", () -> ((RecyclerView) chat.findViewById(R.id.rv_messages)).getAdapter() != null
                    && shown(chat).contains("¿Cómo llego a la terminal?"));
        } finally {
            Launcher.await(FirebaseFirestore.getInstance().document("users/" + uid).update("force_ai_assistant_enabled", false));
            Launcher.await(UalabeeUser.getInstance().initialize(app, false, true));
        }
    }

    // ---- rules ----

    @Test
    public void blockedAuthorIsHiddenAtOnceAndWhenTheChatOpensAgain() throws Exception {
        // Random ids keep these authors apart from any other test's messages; the troll's message
        // is 30 seconds older than the friend's.
        String troll = "u-" + UUID.randomUUID(), friend = "u-" + UUID.randomUUID();
        long now = System.currentTimeMillis();
        post(troll, "troll", "mensaje molesto", now - 60_000);
        post(friend, "amiga", "el 10 viene lleno", now - 30_000);
        Steps.signIn(app, "viajera");
        ChatActivity chat = open();
        Steps.until("both shown", () -> shown(chat).containsAll(List.of("mensaje molesto", "el 10 viene lleno")));

        RecyclerView list = chat.findViewById(R.id.rv_messages);
        // A long press on the bubble, not the row, opens the options dialog.
        Steps.row(list, R.id.chat_text, "mensaje molesto").findViewById(R.id.chat_bubble).performLongClick();
        Steps.until("options shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog options = ShadowDialog.getLatestDialog();
        // The option is found by its label text in the dialog's list.
        Steps.row(options.findViewById(R.id.chat_options_rv), android.R.id.text1, app.getString(R.string.block_unblock)).performClick();

        Steps.until("blocked author hidden", () -> !shown(chat).contains("mensaje molesto"));
        assertTrue(shown(chat).contains("el 10 viene lleno"));
        // Reopening checks that the block outlives the open screen and still hides the author on a
        // new load.
        ChatActivity again = open();
        Steps.until("friend shown again", () -> shown(again).contains("el 10 viene lleno"));
        assertFalse(shown(again).contains("mensaje molesto"));
    }

    @Test
    public void blankIsNotSentLongIsCutTo250AndASecondWithinThreeSecondsIsRefused() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        ChatActivity chat = open();

        // A text of only spaces counts as blank, so no document is stored.
        type(chat, "   ");
        assertEquals(0, sentBy(uid).size());
        // The 300-character text is stored cut to 250, and the next send comes within the
        // three-second window, so one document exists.
        type(chat, "x".repeat(300));
        type(chat, "otra vez");

        assertEquals(1, sentBy(uid).size());
        assertEquals(250, sentBy(uid).get(0).getString("text").length());
    }

    @Test
    public void restrictedUserIsTurnedAwayAndBannedUserCannotWrite() throws Exception {
        String restricted = Steps.signIn(app, "vetado");
        // The update is not awaited; the restricted user is expected to be sent away with the
        // user_restricted toast.
        FirebaseFirestore.getInstance().document("users/" + restricted).update("chat_restricted", true);
        ChatActivity turnedAway = open();
        Steps.until("restricted user leaves", turnedAway::isFinishing);
        assertEquals(app.getString(R.string.user_restricted), ShadowToast.getTextOfLatestToast());

        String banned = Steps.signIn(app, "suspendido");
        Map<String, Object> flagged = new HashMap<>();
        // The stored value is an end time, now plus 3,600,000 ms, one hour ahead, not a length.
        flagged.put("ban_duration_ms", System.currentTimeMillis() + 3_600_000L);
        FirebaseFirestore.getInstance().document("cities/1/community/chat/flagged_users/" + banned).set(flagged);
        ChatActivity chat = open();
        EditText input = chat.findViewById(R.id.message_edit_text);
        // The banned_time_left text is formatted with an empty argument and trimmed, so only its
        // fixed prefix is compared, whatever time remains.
        Steps.until("ban shown", () -> input.getHint() != null
                && input.getHint().toString().startsWith(app.getString(R.string.banned_time_left, "").trim()));
        // Tapping the input as a banned user shows a toast instead of letting them write.
        input.performClick();
        assertEquals(app.getString(R.string.you_are_banned_from_chat), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestIsSentToSignInInsteadOfWriting() throws Exception {
        // An anonymous account can open the chat, but sending starts LoginActivity and stores no
        // message with that text.
        Launcher.await(FirebaseAuth.getInstance().signInAnonymously());
        ChatActivity chat = open();

        type(chat, "hola");

        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, Launcher.await(FirebaseFirestore.getInstance().collection(MESSAGES).whereEqualTo("text", "hola").get()).size());
    }
}
