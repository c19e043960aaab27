package com.fenrevo.fenrevo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.clarity.T4.b;
import com.microsoft.clarity.d5.l0;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Waits and list reading shared by the screen tests (work of the app runs on its own threads). */
final class Screens {
    /** Room refuses the main thread: the database is read here, as the app reads it, off it. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "test-db");
        thread.setDaemon(true);
        return thread;
    });

    private Screens() {
    }

    /** Runs the main looper until [condition] holds (at most ~10 s), then asserts it. */
    static void until(Check condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            Launcher.idle();
            Thread.sleep(10);
        }
        Launcher.idle();
        assertTrue("condition not reached", condition.holds());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Creates the manifest's and the libraries' content providers, as Android does before the
     * Application starts (Robolectric does not): androidx.startup's, which initialises WorkManager
     * once per process, and Picasso's, which gives Picasso.get() its context.
     */
    static void startProviders() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        if (androidx.work.impl.WorkManagerImpl.getInstance() == null) {
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app + ".androidx-startup");
        }
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, app + ".com.squareup.picasso");
    }

    /**
     * Empties the app's Room database: it is one per process (a static), so the rows a test
     * stored would otherwise be the next test's cache.
     */
    static void emptyDatabase() throws Exception {
        WORKER.submit(() -> l0.Y(RuntimeEnvironment.getApplication()).clearAllTables()).get();
    }

    /** A push as FCM hands it to the messaging service: sent by [from], with data [keysAndValues]. */
    static RemoteMessage push(String from, String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /** The inbox messages stored for [cityId], newest first. */
    static List<b> inbox(String cityId) {
        try {
            return WORKER.submit(() -> l0.Y(RuntimeEnvironment.getApplication()).messageDao().getMessages(cityId)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets work already under way land (e.g. the later of a cache read and a server answer). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Launcher.idle();
            Thread.sleep(10);
        }
    }

    /** Accepts the "list has changed" snackbar of [activity] if it is showing. */
    static void acceptChanges(Activity activity) {
        View accept = withText(activity.getWindow().getDecorView(), activity.getString(pe.treep.app.R.string.accept));
        if (accept != null) accept.performClick();
    }

    /** Lays the list out as a screen would and gives its rows. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The text of the view [id] in each row. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView text = row.findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The row whose view [id] shows [text]. */
    static View row(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            if (view != null && text.contentEquals(view.getText())) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The view under [root] (e.g. a snackbar's action) that shows [text], or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
