/*
 * Inflates the inbox layout and finds its message list, the Lottie empty view and the included
 * toolbar once each. The toolbar gets its own binding, so its Toolbar is reached as
 * toolbarLayout.toolbar.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import pe.treep.app.R;

// View binding of res/layout/messages.xml (the inbox), written by hand (the build has no binding generator).
public final class MessagesBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LayoutMessagesToolbarBinding toolbarLayout;
    public final RecyclerView recyclerMessages;
    public final LottieAnimationView emptyView;

    private MessagesBinding(LinearLayout root) {
        rootView = root;
        // LayoutMessagesToolbarBinding.bind casts the view under toolbar_layout to Toolbar, so the
        // include must have a Toolbar root.
        toolbarLayout = LayoutMessagesToolbarBinding.bind(root.findViewById(R.id.toolbar_layout));
        recyclerMessages = root.findViewById(R.id.recycler_messages);
        emptyView = root.findViewById(R.id.empty_view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static MessagesBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the unattached root, which must be a
        // LinearLayout for the cast.
        return new MessagesBinding((LinearLayout) inflater.inflate(R.layout.messages, null, false));
    }
}
