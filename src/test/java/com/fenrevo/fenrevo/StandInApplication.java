package com.fenrevo.fenrevo;

import com.google.android.gms.maps.standin.MapRendererStandIn;
import com.google.firebase.firestore.FirestoreSeed;

import java.io.FileInputStream;
import java.io.InputStream;

import standin.api.ApiStandIn;

/**
 * The app as the start and the tests run it (robolectric.properties names it): the real
 * Application, with the stand-ins of stubs/ brought up first — the API server, to which every HTTP
 * request of the JVM goes, a fresh Firestore seeded from stubs/seed/firestore.json, and the map
 * renderer's factories.
 */
public class StandInApplication extends UalabeeApplication {

    @Override
    public void onCreate() {
        try {
            ApiStandIn.routeAllHttpHere();
            FirestoreSeed.reset();
            try (InputStream seed = new FileInputStream("stubs/seed/firestore.json")) {
                FirestoreSeed.load(seed);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins of stubs/ did not start", e);
        }
        MapRendererStandIn.install();
        super.onCreate();
    }
}
