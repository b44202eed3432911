package com.quaroren;

/**
 * Interface definition for a callback to be invoked when RoadView scrolls.
 */
public interface RoadScrollListener {

    /**
     * Both callbacks receive the scrolling RoadView, so one listener can serve several views.
     */
    void onScrollChanged(RoadView roadView, int x, int y);

    void onUserScrollChanged(RoadView roadView, int x, int y);

}
