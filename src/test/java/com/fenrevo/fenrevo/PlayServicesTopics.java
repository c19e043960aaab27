package com.fenrevo.fenrevo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * FCM topic (un)subscriptions as Play services answers them on a device that reaches the
 * service; this host has no Play services, so without it they stay pending for ever. Named in
 * robolectric.properties, so the start and the tests both have it.
 */
@Implements(FirebaseMessaging.class)
public class PlayServicesTopics {
    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        return Tasks.forResult(null);
    }
}
