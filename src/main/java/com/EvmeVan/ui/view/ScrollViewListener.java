package com.EvmeVan.ui.view;

/**
 * Listens to an LtgScrollView's vertical scroll position.
 */
public interface ScrollViewListener {

    /**
     * Every scroll change, from any cause.
     */
    void onScrollChanged(LtgScrollView scrollView, int y, int oldY);

    /**
     * Scroll changes while the user is dragging.
     */
    void onUserScrollChanged(LtgScrollView scrollView, int y, int oldY);
}
