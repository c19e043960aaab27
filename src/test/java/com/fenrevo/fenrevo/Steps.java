package com.fenrevo.fenrevo;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** What the community, gamification, routine and survey tests set up and read. */
final class Steps {
    private Steps() {
    }

    /** Signs a new Google account in (a fresh uid each time) with a finished profile, as the user would. */
    static String signIn(Application app, String nickname) throws Exception {
        FirebaseAuth.getInstance().signOut();
        String uid = Launcher.await(FirebaseAuth.getInstance().signInWithCredential(
                new AuthCredential(GoogleAuthProvider.PROVIDER_ID, UUID.randomUUID() + "@example.com"))).getUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("nickname", nickname);
        user.put("initial_profile_setup", true);
        FirebaseFirestore.getInstance().document("users/" + uid).set(user);
        Launcher.await(UalabeeUser.getInstance().initialize(app, false, true));
        Launcher.idle();
        return uid;
    }

    static ConfigCiudad city(Application app) throws Exception {
        return Launcher.await(CitiesKt.getCityConfig(app, 1));
    }

    /** Runs the main looper until [condition] holds (at most ~10 s), then asserts it. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Launcher.idle();
            Thread.sleep(10);
        }
        Launcher.idle();
        assertTrue(what, condition.getAsBoolean());
    }

    /** Lays the list out as a screen would and gives the text of the view [id] in each row. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView text = row.findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The row whose view [id] shows [text]. */
    static View row(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            if (view != null && text.contentEquals(view.getText())) return row;
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list, id));
    }
}
