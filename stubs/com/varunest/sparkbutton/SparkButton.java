/*
 * Stand-in for sparkbutton's SparkButton (the library is not served): a checkable ImageView. Its checked
 * state is part of its drawable state (state_checked, and activated), so a selector as its src shows the
 * two states; playAnimation() gives a short pop and tells the SparkEventListener when it starts and ends.
 * Clicks are the app's: it sets the listener and the checked state itself.
 */
package com.varunest.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class SparkButton extends AppCompatImageView implements Checkable {

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;
    private SparkEventListener eventListener;
    private Integer primaryColor, secondaryColor;

    public SparkButton(Context context) {
        super(context);
    }

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SparkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        setActivated(checked);
        refreshDrawableState();
        applyTint();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) mergeDrawableStates(state, CHECKED_STATE);
        return state;
    }

    /** The colour of the icon while checked; the secondary one is the unchecked icon's. */
    public void setPrimaryColor(int color) {
        primaryColor = color;
        applyTint();
    }

    public void setSecondaryColor(int color) {
        secondaryColor = color;
        applyTint();
    }

    private void applyTint() {
        Integer color = checked ? primaryColor : secondaryColor;
        if (color != null) setColorFilter(color);
    }

    public void setEventListener(SparkEventListener listener) {
        eventListener = listener;
    }

    /** A pop: the icon swells and settles back, the listener told at the start and the end. */
    public void playAnimation() {
        SparkEventListener listener = eventListener;
        if (listener != null) listener.onEventAnimationStart(this, checked);
        animate().cancel();
        setScaleX(0.8f);
        setScaleY(0.8f);
        animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).withEndAction(() ->
                animate().scaleX(1f).scaleY(1f).setDuration(150).withEndAction(() -> {
                    if (eventListener != null) eventListener.onEventAnimationEnd(this, checked);
                }));
    }
}
