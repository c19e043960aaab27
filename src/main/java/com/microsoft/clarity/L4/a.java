package com.microsoft.clarity.L4;

/**
 * The app's build constants.
 */
public final class a {
    /** Version code of the app; the API requests and the feedback logs carry it. */
    public static final int a = 1;

    private a() {
    }
}
