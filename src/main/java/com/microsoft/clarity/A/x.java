/*
 * Builds an unmodifiable two-element list through z.a; either argument being null throws.
 */
package com.microsoft.clarity.A;

import java.util.List;

public abstract class x {
    public static List a(Object obj, Object obj2) {
        return z.a(new Object[]{obj, obj2});
    }

}
