/*
 * Walks the city choice under Robolectric: CountriesActivity lists countries, and a tapped country
 * starts CitiesActivity for a result. The picked city's config then comes back through both
 * screens. Robolectric only records started activities, so the test builds CitiesActivity from the
 * recorded intent and returns its result with receiveResult. Other tests cover a cache giving way
 * to the server list, beta cities and accent-insensitive search. They also cover the back rules,
 * which refuse to leave until a country and city were chosen before.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.Screens.row;
import static com.fenrevo.fenrevo.Screens.texts;
import static com.fenrevo.fenrevo.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.CitiesActivity;
import com.fenrevo.fenrevo.activities.CountriesActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Country;
import com.microsoft.clarity.d5.C;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pe.treep.app.R;

/** Picking a city: countries from the API, then the country's cities, then the city's config. */
@RunWith(RobolectricTestRunner.class)
public class CityPickTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // Providers are started and the database emptied so no cached country or stored city
        // carries over from another test.
        Screens.startProviders();
        Screens.emptyDatabase();
    }

    @Test
    public void pickingACountryThenACityStoresTheCityAndReturnsIt() throws Exception {
        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class,
                new Intent(app, CountriesActivity.class)).setup().get();
        RecyclerView countryList = countries.findViewById(R.id.recycler_countries);
        until(() -> texts(countryList, R.id.country_name).size() == 2);
        assertEquals(List.of("Argentina", "Perú"), texts(countryList, R.id.country_name));

        row(countryList, R.id.country_name, "Argentina").performClick();
        // The cities screen is started for a result, so it is the countries screen that finishes
        // last with the full choice.
        ShadowActivity.IntentForResult toCities = shadowOf(countries).getNextStartedActivityForResult();
        assertEquals(CitiesActivity.class.getName(), toCities.intent.getComponent().getClassName());
        CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, toCities.intent).setup().get();
        RecyclerView cityList = cities.findViewById(R.id.recycler_cities);
        until(() -> !texts(cityList, R.id.city_name).isEmpty());
        // Rosario is a beta city of Argentina: not offered.
        assertEquals(List.of("Córdoba"), texts(cityList, R.id.city_name));

        row(cityList, R.id.city_name, "Córdoba").performClick();
        until(cities::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        Intent picked = shadowOf(cities).getResultIntent();
        assertEquals(1, ((ConfigCiudad) picked.getParcelableExtra("extra-config-ciudad")).getCityId());
        // The choice is also saved under pref-current-city, so it outlasts these screens.
        assertEquals(1, prefs.getInt("pref-current-city", -1));
        assertEquals(1, C.Companion.I(app).getCityId());

        // receiveResult hands the cities result to the countries screen, which then finishes with
        // both the country and the city config.
        shadowOf(countries).receiveResult(toCities.intent, Activity.RESULT_OK, picked);
        assertTrue(countries.isFinishing());
        Intent result = shadowOf(countries).getResultIntent();
        assertEquals(1, ((Country) result.getParcelableExtra("extra-country")).getId());
        assertEquals(1, ((ConfigCiudad) result.getParcelableExtra("extra-config-ciudad")).getCityId());
    }

    @Test
    public void anOutdatedCacheGivesWayToTheServerList() throws Exception {
        // A cache holding only Argentina is behind the server's two-country list.
        Launcher.await(Country.Companion.insertCountriesSQLite(app, new ArrayList<>(List.of(argentina()))));
        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class,
                new Intent(app, CountriesActivity.class)).setup().get();
        RecyclerView countryList = countries.findViewById(R.id.recycler_countries);
        until(() -> !texts(countryList, R.id.country_name).isEmpty());
        // Cache and server answer in either order; a cache shown first keeps the screen until the
        // user accepts the server's list.
        Screens.settle();
        Screens.acceptChanges(countries);
        until(() -> texts(countryList, R.id.country_name).size() >= 2);
        assertEquals(List.of("Argentina", "Perú"), texts(countryList, R.id.country_name));
    }

    private static Country argentina() {
        return new Country(1, "Argentina", "Argentina", null, null, true, "ARS", "$");
    }

    @Test
    public void betaModeOffersTheCitiesNotYetEnabled() throws Exception {
        // With the beta flag on, CitiesActivity also offers Rosario, so Argentina shows two
        // cities.
        prefs.edit().putBoolean("beta-mode-unlocked", true).apply();
        Intent intent = new Intent(app, CitiesActivity.class)
                .putExtra("extra-country", argentina());
        CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, intent).setup().get();
        RecyclerView cityList = cities.findViewById(R.id.recycler_cities);
        until(() -> texts(cityList, R.id.city_name).size() == 2);
        assertTrue(texts(cityList, R.id.city_name).contains("Rosario"));
    }

    @Test
    public void searchIgnoresAccents() throws Exception {
        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class,
                new Intent(app, CountriesActivity.class)).setup().get();
        RecyclerView countryList = countries.findViewById(R.id.recycler_countries);
        until(() -> texts(countryList, R.id.country_name).size() == 2);
        ((EditText) countries.findViewById(R.id.search_view)).setText("peru");
        until(() -> texts(countryList, R.id.country_name).size() == 1);
        assertEquals(List.of("Perú"), texts(countryList, R.id.country_name));
    }

    @Test
    public void systemBackOnTheFirstCountryListIsRefused() throws Exception {
        CountriesActivity first = Robolectric.buildActivity(CountriesActivity.class,
                new Intent(app, CountriesActivity.class)).setup().get();
        // A full back press is a down event followed by an up event, so both are sent.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(first.isFinishing());
        assertEquals("Para continuar debe seleccionar uno de los paises de la lista", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithoutAChoiceIsRefusedOnlyWhileNoneWasMadeBefore() throws Exception {
        CountriesActivity first = Robolectric.buildActivity(CountriesActivity.class,
                new Intent(app, CountriesActivity.class)).setup().get();
        first.findViewById(R.id.button_back).performClick();
        assertFalse(first.isFinishing());
        assertEquals("Para continuar debe seleccionar uno de los paises de la lista", ShadowToast.getTextOfLatestToast());

        Intent withCity = new Intent(app, CitiesActivity.class).putExtra("extra-country",
                argentina());
        CitiesActivity firstCity = Robolectric.buildActivity(CitiesActivity.class, withCity).setup().get();
        firstCity.findViewById(R.id.button_back).performClick();
        assertFalse(firstCity.isFinishing());
        assertEquals(app.getString(R.string.choose_your_city), ShadowToast.getTextOfLatestToast());

        // The current country and city extras mark an earlier choice; with them the back button
        // closes each screen.
        CountriesActivity again = Robolectric.buildActivity(CountriesActivity.class, new Intent(app, CountriesActivity.class)
                .putExtra("extra-pref-current-country-id", 1).putExtra("extra-pref-current-city-id", 1)).setup().get();
        again.findViewById(R.id.button_back).performClick();
        assertTrue(again.isFinishing());
        // Copying withCity keeps its country extra and adds the current city.
        CitiesActivity againCity = Robolectric.buildActivity(CitiesActivity.class,
                new Intent(withCity).putExtra("extra-pref-current-city-id", 1)).setup().get();
        againCity.findViewById(R.id.button_back).performClick();
        assertTrue(againCity.isFinishing());
    }
}
