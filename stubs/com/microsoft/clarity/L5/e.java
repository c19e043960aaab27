/*
 * Stand-in for sparkbutton's SparkEventListener under the short name the app implements it by (the library
 * is not served): a = onEvent, b = onEventAnimationEnd, c = onEventAnimationStart.
 */
package com.microsoft.clarity.L5;

import android.widget.ImageView;

public interface e {
    void a(ImageView button, boolean buttonState);

    void b(ImageView button, boolean buttonState);

    void c(ImageView button, boolean buttonState);
}
