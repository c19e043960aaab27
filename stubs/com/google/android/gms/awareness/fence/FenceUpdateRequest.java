// Stand-in for Play services Awareness (not served): a fence update that removes fences by key.
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.List;

public final class FenceUpdateRequest {
    private final List<String> removed;

    private FenceUpdateRequest(List<String> removed) {
        this.removed = removed;
    }

    public List<String> removedKeys() {
        return removed;
    }

    public static final class Builder {
        private final List<String> removed = new ArrayList<>();

        public Builder removeFence(String fenceKey) {
            removed.add(fenceKey);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(new ArrayList<>(removed));
        }
    }
}
