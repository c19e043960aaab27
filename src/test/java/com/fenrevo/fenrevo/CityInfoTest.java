/*
 * Checks the city information list. setUp writes four info documents for city 1 straight to
 * Firestore; only two are both enabled and of variant 1. Each test opens CityInfoActivity and
 * polls the rendered titles, since the writes are not awaited. cached reads the Room copy, so a
 * test can wait until the server list has been saved locally before reopening.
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

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.CityInfoActivity;
import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.objects.CityInfo;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import pe.treep.app.R;

/** City information: the city's enabled cards of this app variant, from Firestore through the Room cache. */
@RunWith(RobolectricTestRunner.class)
public class CityInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Emptying the local database means no test starts with a cached list or stored city.
        Screens.emptyDatabase();
        info("fares", "Tarifas", 1L, true);
        info("lines", "Líneas nocturnas", 1L, true);
        info("old", "Horario de verano", 1L, false);
        // The disabled entry and the variant-2 entry are the ones that must never show, leaving
        // only fares and lines.
        info("other", "Otra variante", 2L, true);
    }

    private static void info(String id, String title, long variant, boolean enabled) {
        FirebaseFirestore.getInstance().document("cities/1/info/" + id).set(Map.of(
                "title", title, "description", "Descripción", "content", "<p>Texto</p>", "color", "#1E88E5",
                "variant_id", variant, "enabled", enabled));
    }

    private CityInfoActivity open(ConfigCiudad city) {
        return Robolectric.buildActivity(CityInfoActivity.class, new Intent(app, CityInfoActivity.class)
                .putExtra("city-id", city.getCityId()).putExtra("extra-config-ciudad", city)).setup().get();
    }

    private int cached() throws InterruptedException {
        // A null result from the cache counts as zero rows.
        List<CityInfo> rows = Launcher.await(CityInfo.Companion.loadCityInfoSQLite(app, "1"));
        return rows == null ? 0 : rows.size();
    }

    @Test
    public void showsTheCityEnabledInfoOfThisVariant() throws Exception {
        CityInfoActivity screen = open(Launcher.await(CitiesKt.getCityConfig(app, 1)));
        RecyclerView list = screen.findViewById(R.id.rv_city_info);
        until(() -> texts(list, R.id.city_info_title).size() == 2);
        assertEquals(List.of("Tarifas", "Líneas nocturnas"), texts(list, R.id.city_info_title));
    }

    @Test
    public void reopeningWithACacheEndsOnTheNewListWithEachCardOnce() throws Exception {
        ConfigCiudad city = Launcher.await(CitiesKt.getCityConfig(app, 1));
        RecyclerView first = open(city).findViewById(R.id.rv_city_info);
        until(() -> texts(first, R.id.city_info_title).size() == 2);
        // Waiting for two cached rows makes sure the second open starts with a cache.
        until(() -> cached() == 2);
        // Written after caching, so only the server has the third card.
        info("night", "Servicio nocturno", 1L, true);

        CityInfoActivity again = open(city);
        RecyclerView list = again.findViewById(R.id.rv_city_info);
        until(() -> texts(list, R.id.city_info_title).size() >= 2);
        // Cache and server answer in either order; a cache shown first keeps the screen until the
        // reader accepts the server's list.
        Screens.settle();
        Screens.acceptChanges(again);
        // After the server list is accepted, the three titles must each appear once, with none
        // doubled from cache and server.
        until(() -> texts(list, R.id.city_info_title).size() >= 3);
        assertEquals(List.of("Tarifas", "Líneas nocturnas", "Servicio nocturno"), texts(list, R.id.city_info_title));
    }

    @Test
    public void aLinkShowsTheStoredCityOrTheMapWhenThereIsNone() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://transit-app.example/city_info"))
                .setClass(app, CityInfoActivity.class);
        // With no city stored the link has no city to show, so the screen finishes and opens the
        // map.
        CityInfoActivity noCity = Robolectric.buildActivity(CityInfoActivity.class, link).setup().get();
        assertTrue(noCity.isFinishing());
        assertEquals(MapsActivity.class.getName(), shadowOf(noCity).getNextStartedActivity().getComponent().getClassName());

        // Fetching city 1 stores it, and the same link then lists that city's two entries.
        Launcher.await(CitiesKt.getCityConfig(app, 1));
        CityInfoActivity stored = Robolectric.buildActivity(CityInfoActivity.class, link).setup().get();
        RecyclerView list = stored.findViewById(R.id.rv_city_info);
        until(() -> texts(list, R.id.city_info_title).size() == 2);
    }
}
