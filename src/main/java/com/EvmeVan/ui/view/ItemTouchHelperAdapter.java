package com.EvmeVan.ui.view;

/**
 * An interface that receives move, dismiss and finish events for list items.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Report when an item with index 'from' was moved to 'to', so the list can be updated
     */
    void onItemMove(int from, int to);

    /**
     * Report when an item with index 'position' was swiped to dismiss, so the list can be updated
     */
    void onItemDismiss(int position);

    /**
     * Report when the interaction with the item with index 'position' is finished, so the item appearance will be restored
     */
    void onItemFinished(int position);

}
