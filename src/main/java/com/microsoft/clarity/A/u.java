/*
 * Casts any object to ImageDecoder.OnHeaderDecodedListener, throwing ClassCastException for other
 * types.
 */
package com.microsoft.clarity.A;

import android.graphics.ImageDecoder;

public abstract class u {
    public static ImageDecoder.OnHeaderDecodedListener a(Object o) {
        return (ImageDecoder.OnHeaderDecodedListener) o;
    }

}
