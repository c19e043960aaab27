// Stand-in for Play services Awareness (com.google.android.gms:play-services-awareness, not
// served): hands out the snapshot client and the fence client.
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static SnapshotClient getSnapshotClient(Context context) {
        return new SnapshotClient(context.getApplicationContext());
    }

    public static FenceClient getFenceClient(Context context) {
        return FenceClient.INSTANCE;
    }
}
