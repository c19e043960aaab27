/*
 * Stand-in for materialshowcaseview's MaterialShowcaseView (the library is not served): an overlay laid on
 * the activity's window that darkens everything but a hole round the target view and shows a text with a
 * dismiss button beside it (above the target when it is in the lower half, else below). Built with the
 * builder under the short name the app calls, d, whose setters keep their short names too; the listener
 * (com.microsoft.clarity.e8.b) is told when it shows (a) and when it is dismissed (b).
 */
package uk.co.deanwild.materialshowcaseview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.microsoft.clarity.e8.b;

public class MaterialShowcaseView extends FrameLayout {

    private final Activity activity;
    private final LinearLayout content;
    private final TextView contentText;
    private final TextView dismissButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();
    private View target;
    private int maskColour = 0xDD000000;
    private int highlightColour;
    private int shapePadding = 10;
    private boolean rectangle;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private int delay;
    private b listener;
    private boolean shown;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        contentText = new TextView(activity);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dismissButton = new TextView(activity);
        dismissButton.setGravity(Gravity.CENTER);
        dismissButton.setTextColor(Color.WHITE);
        dismissButton.setVisibility(GONE);
        dismissButton.setOnClickListener(v -> dismiss());
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(contentText);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = Math.round(16 * getResources().getDisplayMetrics().density);
        content.addView(dismissButton, buttonParams);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The hole round the target, in this overlay's coordinates (empty while the target is not laid out). */
    private void updateHole() {
        hole.setEmpty();
        if (target == null || !target.isAttachedToWindow() || target.getWidth() == 0) return;
        int[] at = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(own);
        float left = at[0] - own[0];
        float top = at[1] - own[1];
        if (rectangle) {
            hole.set(left - shapePadding, top - shapePadding,
                    left + target.getWidth() + shapePadding, top + target.getHeight() + shapePadding);
        } else {
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + shapePadding;
            float cx = left + target.getWidth() / 2f;
            float cy = top + target.getHeight() / 2f;
            hole.set(cx - radius, cy - radius, cx + radius, cy + radius);
        }
    }

    private void show() {
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        window.postDelayed(() -> {
            if (shown || activity.isFinishing()) return;
            shown = true;
            window.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            updateHole();
            LayoutParams params = (LayoutParams) content.getLayoutParams();
            if (hole.isEmpty()) {
                params.gravity = Gravity.CENTER_VERTICAL;
            } else if (hole.centerY() > window.getHeight() / 2f) {
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = Math.round(window.getHeight() - hole.top);
            } else {
                params.gravity = Gravity.TOP;
                params.topMargin = Math.round(hole.bottom);
            }
            content.setLayoutParams(params);
            if (listener != null) listener.a(this);
        }, delay);
    }

    /** Takes the overlay off the window and tells the listener. */
    public void dismiss() {
        if (!shown) return;
        shown = false;
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.b(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateHole();
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!hole.isEmpty()) {
            if (rectangle) mask.addRect(hole, Path.Direction.CW);
            else mask.addOval(hole, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColour);
        canvas.drawPath(mask, paint);
        if (highlightColour != 0 && !hole.isEmpty()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(highlightColour);
            if (rectangle) canvas.drawRect(hole, paint);
            else canvas.drawOval(hole, paint);
        }
    }

    /** The overlay takes every touch; a tap dismisses it when it is set to (anywhere, or on the target). */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && (dismissOnTouch || (dismissOnTargetTouch && hole.contains(event.getX(), event.getY())))) {
            dismiss();
        }
        return true;
    }

    /** The builder (MaterialShowcaseView.Builder) under the short names the app calls. */
    public static class d {
        private final MaterialShowcaseView view;

        public d(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        /** setTarget. */
        public d r(View target) {
            view.target = target;
            return this;
        }

        /** setDismissText: the dismiss button's text. */
        public d m(String text) {
            view.dismissButton.setText(text);
            view.dismissButton.setVisibility(VISIBLE);
            return this;
        }

        /** The dismiss button's text style (a Typeface style such as Typeface.BOLD). */
        public d h(int style) {
            view.dismissButton.setTypeface(Typeface.defaultFromStyle(style));
            return this;
        }

        /** setDismissOnTouch: a tap anywhere dismisses. */
        public d e(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** The padding of the text and button block, in pixels. */
        public d i(int left, int top, int right, int bottom) {
            view.content.setPadding(left, top, right, bottom);
            return this;
        }

        /** The dismiss button's padding, in pixels. */
        public d j(int left, int top, int right, int bottom) {
            view.dismissButton.setPadding(left, top, right, bottom);
            return this;
        }

        /** The dismiss button's text size, in sp. */
        public d k(float size) {
            view.dismissButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            return this;
        }

        /** The dismiss button's background. */
        public d f(Drawable background) {
            view.dismissButton.setBackground(background);
            return this;
        }

        /** setDismissTextColor. */
        public d g(int color) {
            view.dismissButton.setTextColor(color);
            return this;
        }

        /** setShapePadding: the room between the target and the edge of its hole, in pixels. */
        public d o(int padding) {
            view.shapePadding = padding;
            return this;
        }

        /** setContentText. */
        public d b(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        /** setContentTextColor. */
        public d c(int color) {
            view.contentText.setTextColor(color);
            return this;
        }

        /** setMaskColour: the colour that covers the rest of the screen. */
        public d q(int color) {
            view.maskColour = color;
            return this;
        }

        /** setDelay: how long after s() the overlay shows, in milliseconds. */
        public d d(int delayMs) {
            view.delay = delayMs;
            return this;
        }

        /** withRectangleShape: the hole is a rectangle round the target (a circle otherwise). */
        public d t() {
            view.rectangle = true;
            return this;
        }

        /** setDismissOnTargetTouch: a tap on the target dismisses. */
        public d l(boolean dismissOnTargetTouch) {
            view.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        /** The colour of the line drawn round the hole. */
        public d n(int color) {
            view.highlightColour = color;
            return this;
        }

        /** setListener. */
        public d p(b listener) {
            view.listener = listener;
            return this;
        }

        /** show(): the overlay appears after the delay. */
        public MaterialShowcaseView s() {
            view.show();
            return view;
        }
    }
}
