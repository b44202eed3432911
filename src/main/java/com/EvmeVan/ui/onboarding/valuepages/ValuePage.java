package com.EvmeVan.ui.onboarding.valuepages;

/**
 * A page of the value-page tour. ValuesPagesActivity starts a page's animation when the page is
 * selected and clears it when the page is left.
 */
public interface ValuePage {
    void startAnimation();

    void clearAnimation();
}
