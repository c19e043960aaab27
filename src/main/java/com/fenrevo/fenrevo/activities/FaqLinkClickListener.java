/*
 * On click, opens WebViewActivity on a fixed FAQ page, using the held search results activity both
 * as the intent's context and as the launcher.
 */
package com.fenrevo.fenrevo.activities;

import android.content.Intent;
import android.view.View;

public class FaqLinkClickListener implements View.OnClickListener {
    public final SearchResultsActivity activity;

    public FaqLinkClickListener(SearchResultsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent faqIntent = new Intent(activity, WebViewActivity.class);
        faqIntent.putExtra("url", "https://transit-app.example/community/faqs/tiempos-de-arribo/");
        activity.startActivity(faqIntent);
    }
}
