/*
 * Builds an unmodifiable one-element list through z.a; a null argument throws.
 */
package com.microsoft.clarity.A;

import java.util.List;

public abstract class y {
    public static List a(Object obj) {
        return z.a(new Object[]{obj});
    }

}
