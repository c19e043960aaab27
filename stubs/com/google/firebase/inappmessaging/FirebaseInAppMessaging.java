// Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging, not
// served): there is no campaign server, so no message is ever shown; it keeps the click
// listeners the app registers, as the SDK does.
package com.google.firebase.inappmessaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private final Set<FirebaseInAppMessagingClickListener> clickListeners = new CopyOnWriteArraySet<>();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.add(listener);
    }
}
