/*
 * Stand-in for materialshowcaseview's IShowcaseListener under the short name the app implements it by (the
 * library is not served): a = onShowcaseDisplayed, b = onShowcaseDismissed.
 */
package com.microsoft.clarity.e8;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public interface b {
    void a(MaterialShowcaseView showcaseView);

    void b(MaterialShowcaseView showcaseView);
}
