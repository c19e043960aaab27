package com.microsoft.clarity.L4;

/**
 * The app's styleable arrays under the names the custom views read them by
 * (indices as declared in res/values/attrs.xml).
 */
public final class d {
    /** StopSecuritySurveyView: answer background, selector background, height, text colour. */
    public static final int[] B2 = pe.treep.app.R.styleable.StopSecuritySurveyView;
    /** TextViewOutline: shadow colour, dx, dy, radius, outline colour, outline size. */
    public static final int[] N2 = pe.treep.app.R.styleable.TextViewOutline;
    /** TripView: details shown, line colour, accent colour. */
    public static final int[] U2 = pe.treep.app.R.styleable.TripView;

    private d() {
    }
}
