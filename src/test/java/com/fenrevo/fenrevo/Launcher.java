package com.fenrevo.fenrevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.PermissionsRequestActivity;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: boots the manifest's Application (with the stand-ins of stubs/ up, see
 * StandInApplication) and its launcher activity under Robolectric, this machine's Android host.
 * A first launch goes on to the terms screen; a later launch (terms accepted, a city chosen) goes
 * to the map, which gets its GoogleMap from the map renderer's stand-in as Play services would
 * hand it over. Each screen's view tree is printed and its picture saved in target/start/.
 * Kept out of the normal test run; README: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        System.out.println("== first launch");
        show(next(launch(app)));

        System.out.println("== later launch: terms accepted, city 1 chosen");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), true)
                .putBoolean(PermissionsRequestActivity.Companion.permissionsRequestedKey(), true)
                .apply();
        await(CitiesKt.getCityConfig(app, 1));
        Activity map = next(launch(app));
        if (map instanceof OnMapReadyCallback) {
            MapScreens.handMap((FragmentActivity) map);
            idle();
        }
        show(map);
    }

    /** Starts the launcher activity of the manifest, as the home screen would. */
    static Activity launch(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(activity);
        return activity;
    }

    /** Starts the activity that [from] started (waiting for it, as a user would), as the system would. */
    static Activity next(Activity from) throws Exception {
        Intent intent = null;
        for (int i = 0; i < 300 && (intent = shadowOf(from).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper until [task] completes (its work runs on other threads). */
    static <T> T await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            idle();
            Thread.sleep(10);
        }
        return task.getResult();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the activity's view tree and saves its picture as target/start/<Activity>.png. */
    static void show(Activity activity) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        print(root, "  ");
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + out.getPath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() == View.GONE) return;
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? safeName(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
