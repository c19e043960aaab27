/*
 * Stand-in for smilerating's SmileRating (the library is not served): a row of five rating choices, from
 * 1 (worst) to 5 (best), drawn as plain text buttons. A tap selects one and tells the
 * OnRatingSelectedListener the level and whether it was already selected; getRating() is the selected
 * level, 0 while none is.
 */
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmileRating extends LinearLayout {

    /** Told of each choice: its level (1 to 5) and whether it was the one already selected. */
    public interface OnRatingSelectedListener {
        void onRatingSelected(int level, boolean reselected);
    }

    private static final String[] FACES = {":(", ":/", ":|", ":)", ":D"};
    private static final String[] NAMES = {"Pésimo", "Malo", "Regular", "Bueno", "Excelente"};
    private static final int SELECTED = Color.rgb(0xF5, 0xA6, 0x23);
    private static final int UNSELECTED = Color.GRAY;

    private final TextView[] choices = new TextView[5];
    private int rating;
    private OnRatingSelectedListener listener;

    public SmileRating(Context context) {
        this(context, null);
    }

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < choices.length; i++) {
            int level = i + 1;
            TextView choice = new TextView(context);
            choice.setText(FACES[i] + "\n" + NAMES[i]);
            choice.setGravity(Gravity.CENTER);
            choice.setPadding(0, 16, 0, 16);
            choice.setTextColor(UNSELECTED);
            choice.setContentDescription(NAMES[i]);
            choice.setOnClickListener(v -> select(level));
            addView(choice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            choices[i] = choice;
        }
    }

    public void setOnRatingSelectedListener(OnRatingSelectedListener listener) {
        this.listener = listener;
    }

    public int getRating() {
        return rating;
    }

    private void select(int level) {
        boolean reselected = level == rating;
        rating = level;
        for (int i = 0; i < choices.length; i++) {
            boolean selected = i + 1 == level;
            choices[i].setTextColor(selected ? SELECTED : UNSELECTED);
            choices[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (listener != null) listener.onRatingSelected(level, reselected);
    }
}
