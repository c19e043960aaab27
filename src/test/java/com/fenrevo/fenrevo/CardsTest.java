/*
 * Drives the transport-card screens under Robolectric against Firestore and the city's card
 * provider. Each test signs in afresh and opens activities with the city config as an extra. It
 * clicks through them, then checks both the views and the documents in global/users/cards.
 * Robolectric only records a started activity, so each next screen is built by passing the
 * recorded intent to open(). Results that arrive later are polled with until rather than asserted
 * at once. Card documents are matched to the user by user_id, so uid must be set in setUp before
 * any helper runs.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.Screens.texts;
import static com.fenrevo.fenrevo.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.CardBalance;
import com.fenrevo.fenrevo.activities.CardsActivity;
import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.NewCardActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.google.firebase.auth.AuthCredential;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pe.treep.app.R;

/**
 * Transport cards: a card is added (its balance read from the city's card provider, then kept in
 * Firestore) and listed, its balance checked again, renamed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp from the signed-in account; cards() and storeCard both key documents on it, so
     * each test sees only its own cards.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Emptying the local database first keeps a city or card cached by an earlier test from
        // leaking in. Signing out before the credential sign-in makes the current user this
        // password account rather than one left over.
        Screens.emptyDatabase();
        FirebaseAuth.getInstance().signOut();
        Launcher.await(FirebaseAuth.getInstance().signInWithCredential(new AuthCredential("password", "ana@example.org")));
        // getCurrentUser is not null here only because the awaited sign-in has finished.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Reads Firestore directly rather than the screen, so the assertions see what was stored and
     * not what was rendered.
     */
    private List<DocumentSnapshot> cards() throws InterruptedException {
        return Launcher.await(FirebaseFirestore.getInstance().collection("global/users/cards")
                .whereEqualTo("user_id", uid).get()).getDocuments();
    }

    /**
     * setup() runs create, start and resume, so the returned activity already has its views bound
     * and its first loads started.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Passes the city config under the extra key the card screens take; the link test leaves it
     * out so the screen has to find the city itself.
     */
    private Intent forCity(Class<?> screen, ConfigCiudad city) {
        return new Intent(app, screen).putExtra("extra-config-ciudad", city);
    }

    /** Fills the new-card form and sends it. */
    private static void submit(NewCardActivity form, String name, String number, String captcha) {
        ((EditText) form.findViewById(R.id.card_name)).setText(name);
        ((EditText) form.findViewById(R.id.card_number)).setText(number);
        ((EditText) form.findViewById(R.id.et_captcha)).setText(captcha);
        // One button both checks the balance with the captcha answer and adds the card, so each
        // call of submit is a full attempt.
        form.findViewById(R.id.btnConsultarAndAdd).performClick();
    }

    @Test
    public void anAddedCardIsSavedWithItsBalanceAndListed() throws Exception {
        // City 22's config is fetched and awaited first, so a complete object goes into the
        // intent.
        ConfigCiudad arequipa = Launcher.await(CitiesKt.getCityConfig(app, 22));
        CardsActivity cardsScreen = open(CardsActivity.class, forCity(CardsActivity.class, arequipa));
        // The empty-state view proves the user's list loaded with no cards before one is added.
        until(() -> cardsScreen.findViewById(R.id.ly_empty_cards).getVisibility() == View.VISIBLE);

        cardsScreen.findViewById(R.id.add_card).performClick();
        // The intent CardsActivity sent is taken from the shadow and built into a real form.
        NewCardActivity form = open(NewCardActivity.class, shadowOf(cardsScreen).getNextStartedActivity());
        submit(form, "Mi tarjeta", "5000123", "1234");
        // peek leaves the intent queued, so the getNextStartedActivity call below can still take
        // it for the balance screen.
        until(() -> shadowOf(form).peekNextStartedActivity() != null);

        CardBalance balance = open(CardBalance.class, shadowOf(form).getNextStartedActivity());
        assertEquals("Mi tarjeta", ((TextView) balance.findViewById(R.id.card_balance_name)).getText().toString());
        // The expected text is the same string resource formatted with 12.0, so the comparison
        // holds whatever number format the resource uses.
        assertEquals(app.getString(R.string.cards_balance_value, 12.0),
                ((TextView) balance.findViewById(R.id.card_balance_amount)).getText().toString());
        // The Firestore write can land after the balance screen starts, hence the poll. city_id is
        // stored as the string "22" although the config was fetched with the int 22.
        until(() -> cards().size() == 1);
        DocumentSnapshot card = cards().get(0);
        assertEquals("5000123", card.getString("card_id"));
        assertEquals("22", card.getString("city_id"));
        assertEquals(12.0, card.getDouble("balance"), 0);

        RecyclerView list = cardsScreen.findViewById(R.id.rv_cards);
        // The list screen opened at the start must show the new card without being reopened.
        until(() -> texts(list, R.id.card_item_name).equals(List.of("Mi tarjeta")));
    }

    /**
     * Writes a card straight to Firestore, skipping the provider and captcha; the returned
     * document id lets a test read or watch that card later.
     */
    private String storeCard(String cityId, String number, double balance) throws InterruptedException {
        Map<String, Object> card = new HashMap<>(Map.of("user_id", uid, "city_id", cityId, "card_id", number,
                "name", "Tarjeta del trabajo", "balance", balance));
        return Launcher.await(FirebaseFirestore.getInstance().collection("/global/users/cards").add(card)).getId();
    }

    @Test
    public void checkingAListedCardUpdatesItsBalance() throws Exception {
        // The stored balance 0.0 differs from the provider's 12.0, so a balance of 12.0 afterwards
        // can only come from a fresh check.
        String id = storeCard("22", "5000123", 0.0);
        CardsActivity cardsScreen = open(CardsActivity.class,
                forCity(CardsActivity.class, Launcher.await(CitiesKt.getCityConfig(app, 22))));
        RecyclerView list = cardsScreen.findViewById(R.id.rv_cards);
        until(() -> texts(list, R.id.card_item_name).size() == 1);

        Screens.rows(list).get(0).findViewById(R.id.card_item_balance_button).performClick();
        until(() -> shadowOf(cardsScreen).peekNextStartedActivity() != null);
        Intent shown = shadowOf(cardsScreen).getNextStartedActivity();
        assertEquals(CardBalance.class.getName(), shown.getComponent().getClassName());
        // The fresh balance reaches CardBalance as a double extra, and the poll below checks that
        // the same 12.0 was written back to the card's document.
        assertEquals(12.0, shown.getDoubleExtra("extra-card-balance", 0), 0);
        until(() -> Launcher.await(FirebaseFirestore.getInstance().document("global/users/cards/" + id).get())
                .getDouble("balance") == 12.0);
    }

    @Test
    public void aCardIsRefusedWhenAlreadyAddedOrUnknownToTheProvider() throws Exception {
        ConfigCiudad arequipa = Launcher.await(CitiesKt.getCityConfig(app, 22));
        // Stored with the same city and number the form sends next, so the first submit meets the
        // duplicate check.
        storeCard("22", "5000123", 12.0);
        NewCardActivity form = open(NewCardActivity.class, forCity(NewCardActivity.class, arequipa));
        submit(form, "Otra vez", "5000123", "1234");
        until(() -> app.getString(R.string.card_duplicated).equals(ShadowToast.getTextOfLatestToast()));

        // The same form is submitted again; number 999 is one the provider does not know, which
        // gives the second error message.
        submit(form, "Inventada", "999", "1234");
        until(() -> app.getString(R.string.error_card_balance_2).equals(ShadowToast.getTextOfLatestToast()));
        // Still one card and no started screen: neither refusal added a card or moved on.
        assertEquals(1, cards().size());
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void aWrongCaptchaAnswerIsRefusedAndANewCaptchaAsked() throws Exception {
        // City 1 is used here; its provider refuses the wrong captcha answer with
        // error_card_balance_1.
        NewCardActivity form = open(NewCardActivity.class,
                forCity(NewCardActivity.class, Launcher.await(CitiesKt.getCityConfig(app, 1))));
        submit(form, "Mi tarjeta", "0012345678", "captcha-equivocado");
        until(() -> app.getString(R.string.error_card_balance_1).equals(ShadowToast.getTextOfLatestToast()));
        // The captcha field is emptied so the user answers the new captcha instead of resending
        // the old text.
        assertEquals("", ((EditText) form.findViewById(R.id.et_captcha)).getText().toString());
        assertTrue(cards().isEmpty());
    }

    @Test
    public void renamingAndDeletingACardChangeItsDocument() throws Exception {
        String id = storeCard("22", "5000123", 12.0);
        CardsActivity cardsScreen = open(CardsActivity.class,
                forCity(CardsActivity.class, Launcher.await(CitiesKt.getCityConfig(app, 22))));
        RecyclerView list = cardsScreen.findViewById(R.id.rv_cards);
        until(() -> texts(list, R.id.card_item_name).size() == 1);

        Screens.rows(list).get(0).findViewById(R.id.card_item_edit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNombre)).setText("Tarjeta de casa");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGuardar).performClick();
        // The new name shows in the same list row once the edit dialog's save has gone through.
        until(() -> texts(list, R.id.card_item_name).equals(List.of("Tarjeta de casa")));

        Screens.rows(list).get(0).findViewById(R.id.card_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Delete is confirmed in a second dialog; the document goes first, then the list falls
        // back to the empty-state view.
        until(() -> cards().isEmpty());
        until(() -> cardsScreen.findViewById(R.id.ly_empty_cards).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLinkNeedsAnAccountAndOpensTheStoredCitysCards() throws Exception {
        // The same view link is opened three times under different stored state; setClass sends it
        // straight to CardsActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://transit-app.example/cards")).setClass(app, CardsActivity.class);
        // With city 22 fetched and no extra in the link, the screen opens the card info page in
        // WebViewActivity instead of a list.
        Launcher.await(CitiesKt.getCityConfig(app, 22));
        CardsActivity own = open(CardsActivity.class, link);
        Intent web = shadowOf(own).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://cards.transit-app.example/cards/info?card_type_id=2", web.getStringExtra("url"));

        // Fetching city 1 replaces the stored city, and with a card of that city saved, the same
        // link now opens the list.
        Launcher.await(CitiesKt.getCityConfig(app, 1));
        storeCard("1", "0012345678", 15.3);
        RecyclerView list = open(CardsActivity.class, link).findViewById(R.id.rv_cards);
        until(() -> texts(list, R.id.card_item_name).size() == 1);

        FirebaseAuth.getInstance().signOut();
        // An anonymous account counts as no account: the screen finishes and sends the user to the
        // map with the login-invite flag set.
        Launcher.await(FirebaseAuth.getInstance().signInAnonymously());
        CardsActivity guest = open(CardsActivity.class, link);
        assertTrue(guest.isFinishing());
        Intent map = shadowOf(guest).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("extra-show-login-invite", false));
    }
}
