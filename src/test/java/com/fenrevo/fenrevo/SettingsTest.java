/*
 * Drives SettingsActivity under Robolectric through its preference fragment. setUp selects country
 * and city 1 and passes city 1's fetched configuration as an extra. Each test presses a preference
 * with click(), then checks either the activity-for-result it starts, a picker dialog answered
 * through pick(), or the stored preference. The tests cover changing city, the trip result
 * pickers, recreation, data-collection consent, and the about dialog's beta toggle.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.CountriesActivity;
import com.fenrevo.fenrevo.activities.DataCollectionOptInActivity;
import com.fenrevo.fenrevo.activities.SettingsActivity;
import com.fenrevo.fenrevo.tasks.CitiesKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pe.treep.app.R;

/** Settings: the preference screen, its pickers for the trip results, city change and data consent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default SharedPreferences shared with the app, so values written here are the ones the
     * screen reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsActivity settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Country and city 1 are selected before the activity starts, so the screen opens on city
        // 1.
        prefs.edit().putInt("pref-current-country", 1).putInt("pref-current-city", 1).apply();
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra("extra-config-ciudad", Launcher.await(CitiesKt.getCityConfig(app, 1)))).setup().get();
        // The preferences live in a framework PreferenceFragment held in the
        // userProfileFragmentFrame container.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.userProfileFragmentFrame);
    }

    private Preference click(int key) {
        // Preferences are looked up by their string resource key, as the screen registers them.
        Preference preference = fragment.findPreference(app.getString(key));
        // Pressing through the preference screen runs the same click handling as a tap. The idle
        // lets any dialog or activity start that it triggers.
        preference.performClick(fragment.getPreferenceScreen());
        Launcher.idle();
        return preference;
    }

    /** Picks row [which] of the picker dialog shown under [tag]. */
    private void pick(String tag, int which) {
        // Picker dialogs are support DialogFragments, found by the tag they were shown under.
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
        ListView rows = ((AlertDialog) picker.getDialog()).getListView();
        // Clicks the adapter's view for row which, as a tap on that row of the dialog's list
        // would.
        rows.performItemClick(rows.getAdapter().getView(which, null, rows), which, which);
        Launcher.idle();
    }

    @Test
    public void changingTheCityGoesThroughTheCityPickerAndReturnsItsChoice() {
        click(R.string.pref_key_change_city);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CountriesActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The city picker is opened with request code 22, and both current ids are passed on as
        // extras.
        assertEquals(22, picker.requestCode);
        assertEquals(1, picker.intent.getIntExtra("extra-pref-current-country-id", -1));
        assertEquals(1, picker.intent.getIntExtra("extra-pref-current-city-id", -1));

        Intent choice = new Intent().putExtra("extra-city-id", 22);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, choice);
        // Settings relay the picker's result by finishing with RESULT_OK and the same Intent, for
        // example extra-city-id 22.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(choice, shadowOf(settings).getResultIntent());
    }

    @Test
    public void theTripResultPickersStoreTheirChoice() {
        click(R.string.pref_key_walk_results_activity);
        pick("user_set_walk", 2);
        // Row 2 of the walk picker is expected to store the float 800.
        assertEquals(800f, prefs.getFloat("pref-key-walk-results-activity", 0), 0);

        // Opening the transport types stores the default for the city: 1 when it has no type 3.
        click(R.string.pref_key_transport_types_results_activity);
        // The key carries a _1 suffix, so the value is kept per city.
        assertEquals(1, prefs.getInt("pref-key-transport-type-results-activity_1", -1));
        pick("user_set_transport_type", 2);
        // Picking row 2 replaces the default 1 with 2.
        assertEquals(2, prefs.getInt("pref-key-transport-type-results-activity_1", -1));

        // An older version stored the transfers as a boolean.
        prefs.edit().putBoolean("pref_key_transfer_results_activity", true).apply();
        click(R.string.pref_key_transfer_results_activity);
        pick("user_set_transfer", 1);
        // Picking row 1 leaves an int 1 under the key that held a boolean, with no type error on
        // read.
        assertEquals(1, prefs.getInt("pref_key_transfer_results_activity", -1));
    }

    /** Settings created again on their intent, as on a rotation, offer the "all" transport type once. */
    @Test
    public void recreatedSettingsOfferTheAllTransportTypeOnce() {
        // A fresh activity on the same intent, recreated so the menu is rebuilt from its saved
        // state.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup();
        controller.recreate();
        settings = controller.get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.userProfileFragmentFrame);
        click(R.string.pref_key_transport_types_results_activity);
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("user_set_transport_type");
        ListView rows = ((AlertDialog) picker.getDialog()).getListView();
        int all = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) if ("Todos".equals(String.valueOf(rows.getAdapter().getItem(i)))) all++;
        assertEquals(1, all);
    }

    @Test
    public void dataCollectionNeedsTheConsentScreenAndIsUncheckedWhenDeclined() {
        CheckBoxPreference consent = (CheckBoxPreference) click(R.string.pref_key_data_collection);
        // The click checks the box at once, and the consent screen decides whether it stays
        // checked.
        assertTrue(consent.isChecked());
        ShadowActivity.IntentForResult optIn = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DataCollectionOptInActivity.class.getName(), optIn.intent.getComponent().getClassName());
        // The extra tells the opt-in screen it was opened from settings.
        assertTrue(optIn.intent.getBooleanExtra("comes-from-settings", false));

        shadowOf(settings).receiveResult(optIn.intent, Activity.RESULT_CANCELED, null);
        // A cancelled consent screen unchecks the box again.
        assertFalse(consent.isChecked());
    }

    @Test
    public void aboutShowsTheVersionAndItsFourthLogoLongPressTogglesBetaMode() {
        click(R.string.pref_key_about_us);
        android.view.View logo = ShadowDialog.getLatestDialog().findViewById(R.id.about_us_logo);
        // The about dialog shows the version name and code as "Versión 1.0 (1)".
        assertEquals("Versión 1.0 (1)", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_us_version)).getText().toString());
        // Three long presses on the logo leave beta mode locked.
        for (int i = 0; i < 3; i++) logo.performLongClick();
        assertFalse(prefs.getBoolean("beta-mode-unlocked", false));
        // The fourth long press unlocks beta mode, and a fifth locks it again.
        logo.performLongClick();
        assertTrue(prefs.getBoolean("beta-mode-unlocked", false));
        logo.performLongClick();
        assertFalse(prefs.getBoolean("beta-mode-unlocked", false));
    }
}
