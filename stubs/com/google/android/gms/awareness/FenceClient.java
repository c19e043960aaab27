// Stand-in for Play services Awareness (not served): keeps the registered fence keys of the
// process; nothing on this machine triggers a fence.
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class FenceClient {
    static final FenceClient INSTANCE = new FenceClient();
    private final Set<String> fences = new HashSet<>();

    private FenceClient() {
    }

    public synchronized Task<Void> updateFences(FenceUpdateRequest request) {
        fences.removeAll(request.removedKeys());
        return Tasks.forResult(null);
    }
}
