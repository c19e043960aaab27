/*
 * Reacts when the awareness fence keyed "starting-in-vehicle" turns TRUE. It records state through
 * l0, may merge a "traveling" flag into a Firestore document, and decides whether to call l0.f1
 * for a leg whose transport type id is 1, 2, 3, 4 or 15. When l0.r is null or a WALK leg, that
 * decision moves to an asynchronous location path. The task from l0.j0 feeds handleLocationTask, a
 * failure falls back to an Awareness snapshot through handleLocationFailure, and both routes end
 * in handleLocation. handleLocation may first bind TripCompanionService to fill l0.s, then re-runs
 * itself from the bind callback.
 */
package com.fenrevo.fenrevo.receivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.snapshot.LocationResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.SetOptions;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.services.TripCompanionService;
import com.microsoft.clarity.d5.l0;

import java.util.HashMap;
import java.util.Map;

public class DetectedActivityReceiver extends BroadcastReceiver {
    /**
     * Set by onReceive before any location work starts. handleLocation passes it to l0.E, so the
     * location callbacks depend on onReceive having already run on this instance.
     */
    public Context appContext;
    public TripCompanionService tripService;
    /**
     * True only between serviceConnection connecting and either a disconnect or the unbind in
     * handleLocation. handleLocation reads tripService only while this is true.
     */
    public boolean serviceBound = false;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only succeeds for TripCompanionService's LocalBinder; any other IBinder
            // throws ClassCastException.
            TripCompanionService.LocalBinder binder = (TripCompanionService.LocalBinder) service;
            tripService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Matches the location against the trip's secondary legs and calls l0.f1 for a qualifying leg.
     * l0.E receives appContext, but l0.f1 receives the caller's context.
     */
    public final void handleLocation(Context context, Location location, CommonResult bestSuggestion, String startedFrom) {
        try {
            // Without a cached search result the trip service has to be bound first
            if (l0.s == null) {
                // The bind result arrives later, so this location is handled again once the
                // service is connected, and the binding is released afterwards.
                if (!serviceBound) {
                    // A BroadcastReceiver's own Context can refuse bindService, so both the bind
                    // and the later unbind go through the application context.
                    final Context bindContext = context.getApplicationContext();
                    bindContext.bindService(new Intent(bindContext, TripCompanionService.class), new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            serviceConnection.onServiceConnected(className, service);
                            // Re-entered with serviceBound now true, so this call skips binding
                            // and reads requireSearchResult from the connected service.
                            handleLocation(context, location, bestSuggestion, startedFrom);
                            // Unbinds this one-shot connection after the retry returns. Clearing
                            // serviceBound makes a later call bind again instead of using a
                            // released service.
                            bindContext.unbindService(this);
                            serviceBound = false;
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName arg0) {
                            serviceConnection.onServiceDisconnected(arg0);
                        }
                    }, Context.BIND_AUTO_CREATE);
                    // The location is only processed from the bind callback; if the service never
                    // connects, it is dropped.
                    return;
                }
                // Stored in l0.s so later calls skip binding for as long as it stays non-null.
                l0.s = tripService.requireSearchResult();
            }

            // Matches only within ONLY_TRIPS scope. A null leg ends the work after the l0.u update
            // below.
            Leg leg = l0.d0(l0.s.getSecondaryLegs(), new LatLng(location.getLatitude(), location.getLongitude()), TripCompanionService.LegScope.ONLY_TRIPS);

            // l0.m0 runs only for a non-null, non-empty l0.t, whether or not a leg matched.
            if (l0.t != null && l0.t.size() > 0)
                l0.u = l0.m0(l0.t, new LatLng(location.getLatitude(), location.getLongitude()));

            if (leg != null && !leg.getMode().equals("WALK")) {
                int legId = leg.getTransportTypeId();

                // Only ids 1, 2, 3, 4 and 15 qualify. For example, id 5 leaves isTransportType
                // false and nothing is called.
                boolean isTransportType = (legId == 1 || legId == 4 ||
                        legId == 3 || legId == 2 || legId == 15);

                // Either l0.o_2 or l0.q must be true, and l0.E must also agree, before l0.f1 runs.
                // onReceive applies the same check to l0.r.
                if ((l0.o_2 || l0.q) && isTransportType) {

                    if (l0.E(leg, appContext)) {
                        l0.f1(context, leg, bestSuggestion, startedFrom);
                    }
                }
            }
        } catch (Exception error) {
            // Any exception, such as a null mode, a null location or a failing service call, is
            // recorded in Crashlytics and swallowed so the receiver does not crash.
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    }

    public final void handleLocationTask(Context context, CommonResult bestSuggestion, String startedFrom, Task<Location> task) {
        // Failed or empty tasks are ignored here; failures reach the separate failure listener
        // registered in onReceive.
        if (task.isSuccessful() && null != task.getResult()) {
            handleLocation(context, task.getResult(), bestSuggestion, startedFrom);
        }
    }

    public final void handleLocationResponse(Context context, CommonResult bestSuggestion, String startedFrom, LocationResponse response) {
        // A null location from the snapshot is passed to handleLocation and ends in its catch
        // block.
        handleLocation(context, response.getLocation(), bestSuggestion, startedFrom);
    }

    @SuppressLint("MissingPermission")
    public final void handleLocationFailure(Context context, CommonResult bestSuggestion, String startedFrom, Exception e) {
        // Fine location, coarse location and activity recognition must all be granted. If any one
        // is missing, no snapshot is requested and the location is never handled. A failed
        // snapshot has no listener.
        boolean isGpsPermitted = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        boolean isLocationPermitted = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        boolean isActivityRecognitionPermitted = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED);

        if (isGpsPermitted && isLocationPermitted && isActivityRecognitionPermitted) {
            Awareness.getSnapshotClient(context).getLocation()
                    .addOnSuccessListener(response -> handleLocationResponse(context, bestSuggestion, startedFrom, response));
        }
    }

    @SuppressLint({"ApplySharedPref", "MissingPermission"})
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a non-null intent with a non-null action is processed. The action's value is never
        // compared; the fence key decides.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                appContext = context;

                FenceState fenceState = FenceState.extract(intent);

                if (TextUtils.equals(fenceState.getFenceKey(), "starting-in-vehicle")) {
                    // Only the TRUE state is handled; FALSE and UNKNOWN leave the switch with no
                    // effect.
                    switch (fenceState.getCurrentState()) {
                        case FenceState.TRUE:
                            // Either extra may be absent and is then passed on as null.
                            CommonResult bestSuggestion = intent.getParcelableExtra("common_result");
                            String startedFrom = intent.getStringExtra("extra-started-from");

                            // Runs on every TRUE transition, before any leg check.
                            l0.j1(true);

                            l0.h1(System.currentTimeMillis());

                            if (l0.o_2) {
                                Map<String, Object> travellingMap = new HashMap<>();
                                travellingMap.put("traveling", true);

                                // Merging keeps the document's other fields. The result of the
                                // write is not observed.
                                l0.h0().document("global/users/live_trip_share/" + l0.n)
                                        .set(travellingMap, SetOptions.merge());
                            }

                            // -1 is outside the accepted ids. So when l0.r is null or a WALK leg,
                            // the immediate check below fails and only the asynchronous location
                            // path can reach l0.f1.
                            int legId = -1;

                            Leg leg = l0.r;
                            if (leg != null && !leg.getMode().equals("WALK")) {
                                legId = leg.getTransportTypeId();
                            } else {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    // The complete listener sees both outcomes but acts only on
                                    // success, and the failure listener adds the Awareness
                                    // snapshot fallback. Without both location permissions,
                                    // nothing is requested.
                                    l0.j0(context).addOnCompleteListener(task -> handleLocationTask(context, bestSuggestion, startedFrom, task))
                                            .addOnFailureListener(e -> handleLocationFailure(context, bestSuggestion, startedFrom, e));
                                }
                            }

                            boolean isTransportType = (legId == 1 || legId == 4 ||
                                    legId == 3 || legId == 2 || legId == 15);

                            if ((l0.o_2 || l0.q) && isTransportType) {
                                if (l0.E(l0.r, appContext)) {
                                    l0.f1(context, l0.r, bestSuggestion, startedFrom);
                                }
                            }

                            // Sent on every TRUE transition whatever the leg outcome, and before
                            // any asynchronous location result arrives.
                            context.sendBroadcast(new Intent("user-is-in-vehicle"));
                            break;
                    }
                }
            }
        }
    }
}
