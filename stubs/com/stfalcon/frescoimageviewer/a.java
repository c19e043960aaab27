/*
 * Stand-in for stfalcon's FrescoImageViewer (the library is not served), under the short names the
 * app calls it by: a full-screen viewer of picture URLs. The builder c takes the pictures, the one
 * to start with (x), the background colour (t), a view laid over the pictures (w), and three
 * switches: hide the status bar (r), zoom on tap (p) and close on a swipe down (o); y() shows the
 * viewer. The viewer pages through the pictures with a swipe and closes with onDismiss().
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class a {

    private final Dialog dialog;

    private a(c builder) {
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(builder.context);
        root.setBackgroundColor(ContextCompat.getColor(builder.context, builder.backgroundColorRes));
        SimpleDraweeView picture = new SimpleDraweeView(builder.context);
        root.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int[] position = {Math.max(0, Math.min(builder.startPosition, builder.urls.size() - 1))};
        if (!builder.urls.isEmpty()) picture.setImageURI(Uri.parse(builder.urls.get(position[0])));
        float[] downY = {0f};
        float[] downX = {0f};
        picture.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX[0] = event.getX();
                downY[0] = event.getY();
                return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
            float dx = event.getX() - downX[0];
            float dy = event.getY() - downY[0];
            int slop = view.getWidth() / 5;
            if (builder.swipeToDismiss && dy > slop && Math.abs(dy) > Math.abs(dx)) {
                onDismiss();
            } else if (Math.abs(dx) > slop && !builder.urls.isEmpty()) {
                position[0] = (position[0] + (dx < 0 ? 1 : builder.urls.size() - 1)) % builder.urls.size();
                picture.setScaleX(1f);
                picture.setScaleY(1f);
                picture.setImageURI(Uri.parse(builder.urls.get(position[0])));
            } else if (builder.zooming) {
                float scale = picture.getScaleX() > 1f ? 1f : 2f;
                picture.setScaleX(scale);
                picture.setScaleY(scale);
            }
            return true;
        });
        if (builder.overlay != null) {
            if (builder.overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) builder.overlay.getParent()).removeView(builder.overlay);
            }
            root.addView(builder.overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(root);
        if (builder.hideStatusBar && dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Closes the viewer. */
    public void onDismiss() {
        dialog.dismiss();
    }

    /** Builder of the viewer. */
    public static class c {
        private final Context context;
        private final List<String> urls;
        private int startPosition;
        private int backgroundColorRes = android.R.color.black;
        private View overlay;
        private boolean hideStatusBar = true;
        private boolean zooming = true;
        private boolean swipeToDismiss = true;

        public c(Context context, List<String> urls) {
            this.context = context;
            this.urls = new ArrayList<>(urls);
        }

        /** The picture shown first. */
        public c x(int position) {
            startPosition = position;
            return this;
        }

        /** Whether the status bar is hidden while the viewer shows. */
        public c r(boolean hide) {
            hideStatusBar = hide;
            return this;
        }

        /** Whether a tap zooms the picture in (and out again). */
        public c p(boolean allow) {
            zooming = allow;
            return this;
        }

        /** The background colour, as a colour resource. */
        public c t(int colorRes) {
            backgroundColorRes = colorRes;
            return this;
        }

        /** Whether a swipe down closes the viewer. */
        public c o(boolean allow) {
            swipeToDismiss = allow;
            return this;
        }

        /** A view laid over the top of the pictures (a title bar). */
        public c w(View view) {
            overlay = view;
            return this;
        }

        /** Builds the viewer and shows it. */
        public a y() {
            a viewer = new a(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
