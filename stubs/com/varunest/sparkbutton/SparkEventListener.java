/*
 * Stand-in for sparkbutton's SparkEventListener (the library is not served): told by SparkButton when its
 * animation starts and ends (onEvent is for the library's own click toggling, which the app replaces).
 */
package com.varunest.sparkbutton;

import android.widget.ImageView;

public interface SparkEventListener {
    void onEvent(ImageView button, boolean buttonState);

    void onEventAnimationEnd(ImageView button, boolean buttonState);

    void onEventAnimationStart(ImageView button, boolean buttonState);
}
