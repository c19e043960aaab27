/*
 * Each test empties the stored messages, loads city 1's config and starts the messaging service,
 * then feeds pushes in through receive. receive polls the stored inbox of the current city until
 * it has grown by one, so a test never opens the screen before its pushes are saved. openInbox
 * builds the messages screen for the city loaded in setUp. The tests then read the row titles, tap
 * rows and check the intent each tap started, or delete through the menu and its confirm dialog
 * and check both the store and the screen.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.Screens.inbox;
import static com.fenrevo.fenrevo.Screens.push;
import static com.fenrevo.fenrevo.Screens.row;
import static com.fenrevo.fenrevo.Screens.texts;
import static com.fenrevo.fenrevo.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.MessagesActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.services.UalabeeMessagingService;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.microsoft.clarity.d5.C;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import pe.treep.app.R;

/** The inbox: the pushes the messaging service stored for the city, listed and marked read. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * One application instance, used for config loading, the city id lookup and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * City 1's config, loaded once per test and passed to the messages screen as its extra.
     */
    private ConfigCiudad city;
    /**
     * Built with Robolectric.setupService, so its onCreate has run before any message is handed to
     * it.
     */
    private UalabeeMessagingService messaging;

    @Before
    public void setUp() throws Exception {
        // Clears what earlier tests stored, so inbox counts and the get(0) reads below start from
        // zero.
        Screens.emptyDatabase();
        city = Launcher.await(CitiesKt.getCityConfig(app, 1));
        messaging = Robolectric.setupService(UalabeeMessagingService.class);
    }

    /** Delivers a general push of the current city, as FCM would, and waits until it is stored. */
    private void receive(String title, String url) throws Exception {
        // The city id is read from the app at call time, not taken from the city field, so
        // deletingEmptiesOnlyThisCitysInbox can file a push under city 22 after switching to it.
        String cityId = String.valueOf(C.Companion.I(app).getCityId());
        // The count before delivery lets the wait below stop at exactly one new message instead of
        // at any non-empty inbox.
        int before = inbox(cityId).size();
        // notification_id is built from the title, so each call within a test uses a distinct
        // title.
        messaging.onMessageReceived(push("/topics/global", "action", "notification", "title", title,
                "content", "Texto de " + title, "url", url, "notification_id", "n-" + title));
        until(() -> inbox(cityId).size() == before + 1);
    }

    private MessagesActivity openInbox() {
        return Robolectric.buildActivity(MessagesActivity.class, new Intent(app, MessagesActivity.class)
                .putExtra("extra-config-ciudad", city)).setup().get();
    }

    @Test
    public void aReceivedPushIsListedAndMarkedRead() throws Exception {
        receive("Desvío en la línea 12", "https://transit-app.example/desvio");
        // Right after delivery the only stored message is still unread.
        assertFalse(inbox("1").get(0).read);

        RecyclerView list = openInbox().findViewById(R.id.recycler_messages);
        until(() -> texts(list, R.id.message_title).equals(List.of("Desvío en la línea 12")));
        // Opening the screen marks the message read; this is polled because the mark may be stored
        // after the row appears.
        until(() -> inbox("1").get(0).read);
    }

    @Test
    public void aTappedMessageOpensItsLinkInTheAppOutsideWhenBlacklistedOrElseTheMap() throws Exception {
        // Three kinds of link: a plain web page, a Play Store page, and no link at all.
        receive("Web", "https://transit-app.example/noticia");
        receive("Tienda", "https://play.google.com/store/apps");
        receive("Mapa", "");
        MessagesActivity screen = openInbox();
        RecyclerView list = screen.findViewById(R.id.recycler_messages);
        // All three rows must be bound before tapping, because row looks a row up by its title
        // text.
        until(() -> texts(list, R.id.message_title).size() == 3);

        row(list, R.id.message_title, "Web").performClick();
        // getNextStartedActivity removes the intent it returns, so each tap is checked against the
        // one intent it started.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://transit-app.example/noticia", web.getStringExtra("url"));
        row(list, R.id.message_title, "Tienda").performClick();
        // The Play Store link leaves the app as an ACTION_VIEW with the link as data, not a
        // WebViewActivity.
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://play.google.com/store/apps", outside.getDataString());
        // An empty link opens the map.
        row(list, R.id.message_title, "Mapa").performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingEmptiesOnlyThisCitysInbox() throws Exception {
        // Switching the current city to 22 first files this push under city 22.
        Launcher.await(CitiesKt.getCityConfig(app, 22));
        receive("Aviso de otra ciudad", "");
        // Switching back to city 1 files the next push there.
        Launcher.await(CitiesKt.getCityConfig(app, 1));
        receive("Aviso", "");
        MessagesActivity screen = openInbox();
        RecyclerView list = screen.findViewById(R.id.recycler_messages);
        // Only city 1's message is listed, even though city 22 has one too.
        until(() -> texts(list, R.id.message_title).equals(List.of("Aviso")));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete));
        // Deleting takes two steps: the menu item opens a dialog, and only its OK button empties
        // the inbox.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Waits for both the store and the empty view, since the list is cleared asynchronously.
        until(() -> inbox("1").isEmpty() && screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertTrue(texts(list, R.id.message_title).isEmpty());
        // City 22's message survives the delete.
        assertEquals(1, inbox("22").size());
    }
}
