package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.util.Util;

import java.util.ArrayList;

/**
 * List component to show a list of sections having header and body for each section
 */
public class LtgList extends LtgScrollView {

    /**
     * Converted with Util.convertToPixels in initView and used as both the top and bottom padding
     * of the container.
     */
    public static final int DEFAULT_VERTICAL_PADDING = 10;

    // callbacks for the item view component
    public interface OnItemSelected {
        // when the item is selected and the body starts expanding
        public void startExpanded(int itemIndex);

        // when the item is expanded and fully visible
        public void endExpanded(int itemIndex);

        // when the body item is collapsing because the option is toggled or new item selected
        public void startCollapse(int itemIndex);

        // when the body item has fully collapsed
        public void endCollapse(int itemIndex);
    }

    // container of all the items
    private LinearLayout container;

    // flag to report when view is being animated
    private boolean isAnimated = false;

    // selected item index
    private Integer prevSelectedItemIndex = null;

    // holding item header list to enable view to move them around
    private ArrayList<View> itemHeaderList = new ArrayList<View>();

    // holding item body list to show and hide each item as requested
    private ArrayList<View> itemBodyList = new ArrayList<View>();

    // holding item footer list - optional
    private ArrayList<View> itemFooterList = new ArrayList<View>();

    // callback for listening to item select events
    private OnItemSelected itemSelectedCallbacks = new OnItemSelected() {
        @Override
        public void startExpanded(int itemIndex) {
        }

        @Override
        public void startCollapse(int itemIndex) {
        }

        @Override
        public void endExpanded(int itemIndex) {
        }

        @Override
        public void endCollapse(int itemIndex) {
        }
    };

    // constructors
    public LtgList(Context context) {
        super(context);

        initView(context);
    }

    public LtgList(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public LtgList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    /**
     * Getter for the container of all list sections
     *
     * @return a linear layout container of all list items
     */
    public LinearLayout getContainer() {
        return this.container;
    }

    /**
     * method to clear the list from all its sections
     */
    public void clear() {
        // clear item list
        itemHeaderList.clear();
        itemBodyList.clear();
        itemFooterList.clear();

        // remove all views after clearing lists
        this.container.removeAllViews();

        // reset previous item selected index
        prevSelectedItemIndex = null;
        // Back to the top for the emptied container. isAnimated is reset as well, so clicks on new
        // items are not ignored if an animation was still running.
        scrollTo(0, 0);

        // reset animation flag
        isAnimated = false;
    }

    /**
     * method to add new section to the list
     *
     * @param itemHeader an object containing the section header
     * @param itemBody   an object containing the section body that will be expanded when the header is selected
     */
    public void addItem(final View itemHeader, final View itemBody) {
        addItem(itemHeader, itemBody, null);
    }

    /**
     * method to add new section to the list
     *
     * @param itemHeader an object containing the section header
     * @param itemBody   an object containing the section body that will be expanded when the header is selected
     * @param itemFooter an object containing the section footer, optional
     */
    public void addItem(final View itemHeader, final View itemBody, View itemFooter) {

        // initialize variable new item index
        final int itemIndex = itemHeaderList.size();

        // add header and body to list
        itemHeaderList.add(itemHeader);
        // Header and body lists share indices. itemIndex was taken from the size before these
        // adds.
        itemBodyList.add(itemBody);

        // collapse item
        itemBody.setScaleY(0.0f);

        // add section header and body to container
        container.addView(itemHeader);
        // Per item, the container order is header, body, then the optional footer.
        container.addView(itemBody);

        // initialize listener on header view to enable user click it
        addOnClickListener(itemHeader, itemIndex);

        // add footer when its not null
        if (itemFooter != null) {
            // Footers are looked up by item index, and moveItems only checks that this list is
            // non-empty before indexing it. Footers must be given for every item or for none.
            itemFooterList.add(itemFooter);

            container.addView(itemFooter);

            // A footer click behaves exactly like a header click on the same item.
            addOnClickListener(itemFooter, itemIndex);
        }

        // hide when body's height is not zero
        itemBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a real layout pass so the body's height is measured, then hides it.
                // Until then the body is only scaled to zero and still takes space. After it goes
                // GONE, getHeight keeps returning the last laid-out height, and moveItems and the
                // scroll helpers rely on that value.
                if (itemBody.getHeight() != 0) {
                    // remove layout listener
                    itemBody.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // and hide the item after layout is complete
                    itemBody.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * method to get header view instance by item index
     *
     * @param itemIndex an index of the item to get its header view
     * @return the header view for the item
     */
    public View getItemHeader(int itemIndex) {
        return itemHeaderList.get(itemIndex);
    }

    /**
     * method to get footer view instance by item index
     *
     * @param itemIndex an index of the item to get its footer view
     * @return the footer view for the item
     */
    public View getItemFooter(int itemIndex) {
        // Throws when items were added without footers, since the footer list is then empty.
        return itemFooterList.get(itemIndex);
    }

    /**
     * method to set the on item change callback of the class
     *
     * @param itemSelectedListener a listener to replace the current callback
     */
    public void addOnItemSelectedListener(OnItemSelected itemSelectedListener) {
        // Replaces rather than adds, so only one listener is held. The field starts as a no-op
        // listener, so click handling never checks for null.
        this.itemSelectedCallbacks = itemSelectedListener;
    }

    /**
     * method to get bottom padding from the container view
     *
     * @return an integer of pixels from the bottom
     */
    public int getPaddingBottom() {
        // Overrides the View getter to report the container's padding, not this view's own.
        return container.getPaddingBottom();
    }

    /**
     * method to set bottom padding to the container view
     *
     * @param pixels an integer of pixels from the bottom
     */
    public void setPaddingBottom(int pixels) {
        // Horizontal padding of the container is always reset to zero.
        container.setPadding(
                0,
                container.getPaddingTop(),
                0,
                pixels
        );
    }

    /**
     * method to get top padding from the container view
     *
     * @return an integer of pixels from the top
     */
    public int getPaddingTop() {
        return container.getPaddingTop();
    }

    /**
     * method to set top padding to the container view
     *
     * @param pixels an integer of pixels from the top
     */
    public void setPaddingTop(int pixels) {
        container.setPadding(
                0,
                pixels,
                0,
                container.getPaddingBottom()
        );
    }

    /**
     * method to add on click listener to our item view
     *
     * @param item view to add the on click listener
     * @param itemIndex an integer of the item being added
     */
    private void addOnClickListener(View item, final int itemIndex) {
        // init the header view listener
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing when the view is animated
                if (isAnimated)
                    return;

                // otherwise, set the object is animated
                isAnimated = true;

                // scroll and expand when there is no previous item or the click is on another item
                if ((prevSelectedItemIndex == null) || (prevSelectedItemIndex != itemIndex)) {
                    // Runs before moveItems and before prevSelectedItemIndex changes, because it
                    // subtracts the height of the still-open previous body.
                    scrollWhenExpanded(itemIndex);

                    itemSelectedCallbacks.startExpanded(itemIndex);
                }

                // change scroll view position when user click on previous item
                if (prevSelectedItemIndex != null) {
                    // scroll when collapsing
                    if (prevSelectedItemIndex == itemIndex) {
                        // Only clicking the open item collapses it without expanding another,
                        // which can leave the scroll past the new end.
                        scrollWhenCollapsed();
                    }

                    // tell item when collapsing
                    itemSelectedCallbacks.startCollapse(prevSelectedItemIndex);
                }

                // move items accordingly
                moveItems(itemIndex, new Util.LtgCallback() {
                    // With nothing open, moveItems calls done at once while the expand animation
                    // is still playing. Otherwise this runs when the previous body's collapse
                    // animation ends.
                    @Override
                    public void done() {
                        // finish animation start collapse from previous element
                        if (prevSelectedItemIndex != null) {
                            itemSelectedCallbacks.endCollapse(prevSelectedItemIndex);
                        }

                        // remove body of previous item when click is on it
                        if ((prevSelectedItemIndex != null) && (prevSelectedItemIndex == itemIndex)) {
                            // Toggling the same item closes it, leaving nothing selected.
                            prevSelectedItemIndex = null;

                        } else {
                            prevSelectedItemIndex = itemIndex;

                            // When switching items, the callbacks run in this order:
                            // startExpanded(new), startCollapse(old), endCollapse(old),
                            // endExpanded(new).
                            itemSelectedCallbacks.endExpanded(prevSelectedItemIndex);
                        }

                        // reset animation flag
                        isAnimated = false;
                    }
                });
            }
        });
    }

    /**
     * method to auto scroll to section body when expanded, by translating the container
     *
     * @param sectionIndex a section index to scroll into
     */
    private void scrollWhenExpanded(int sectionIndex) {

        // current scroll position of the potential next item
        int positionTop = itemHeaderList.get(sectionIndex).getTop() - getScrollY();

        // get max scroll y
        int maxScrollY = container.getHeight() - getHeight() + itemBodyList.get(sectionIndex).getHeight();

        // adjust positionTop before collapsing the previous item
        if (prevSelectedItemIndex != null) {
            // previous item is above the current item
            if (sectionIndex > prevSelectedItemIndex)
                positionTop -= itemBodyList.get(prevSelectedItemIndex).getHeight();

            // adjust maximum scroll position after collapsing previous item
            maxScrollY -= itemBodyList.get(prevSelectedItemIndex).getHeight();
        }

        // we already in maximum scroll for the current item, scroll y is unchanged
        if ((getScrollY() + positionTop) > maxScrollY) {
            // The GONE body is not in the container height, so its height is added, and a previous
            // body about to collapse is subtracted. Example: header top 900 at scrollY 200 gives
            // positionTop 700. Container 1200, viewport 800 and body 300 give maxScrollY 700. 200
            // + 700 exceeds that, so positionTop becomes 500 and the target scroll is 700.
            positionTop = maxScrollY - getScrollY();
        }

        // target scroll position
        final int scrollTo = positionTop + getScrollY();

        // disable scrolling when changing view location
        setScrollingEnabled(false);

        // change translate scroll position
        Util.moveView(container, 0, 0, 0, -positionTop, new Util.LtgCallback() {
            @Override
            public void done() {
                // scroll when item is expanded
                container.setTranslationY(0.0f);
                // The container was slid up by positionTop. Dropping the translation and scrolling
                // by the same amount leaves the content where it is on screen. Touch scrolling was
                // off meanwhile, so a drag could not move getScrollY away from the stored target.
                scrollTo(0, scrollTo);

                // enable scrolling again when animation is complete
                setScrollingEnabled(true);
            }
        });
    }

    /**
     * method to auto scroll to section header when collapsed
     */
    private void scrollWhenCollapsed() {
        // max scroll y after the previous item body is collapsed
        int maxScrollY = container.getHeight() - getHeight() - itemBodyList.get(prevSelectedItemIndex).getHeight();

        // Here the previous body is still laid out and counted in the container height, so it is
        // subtracted. Only an overshoot past the new end is animated away. Example: container
        // 1500, viewport 800 and body 300 give 400. At scrollY 550 the container shifts by 150 and
        // the scroll settles at 400.
        if (getScrollY() > maxScrollY) {
            final int positionTop = getScrollY() - maxScrollY;

            // disable scrolling when changing view location
            setScrollingEnabled(false);

            // change translate scroll position
            Util.moveView(container, 0, 0, 0, positionTop, new Util.LtgCallback() {
                @Override
                public void done() {
                    // scroll when item is collapsed
                    scrollTo(0, maxScrollY);

                    // enable scrolling again when animation is complete
                    setScrollingEnabled(true);
                }
            });
        }
    }

    /**
     * method to move items using translate y animation when item is expanded/ or change
     *
     * @param currentSelectedItemIndex a current selected item index to calculate the translate when moving the items
     * @param endCallback              set a callback to fire when animation is finished
     */
    private void moveItems(int currentSelectedItemIndex, final Util.LtgCallback endCallback) {

        // item body height
        int itemBodyHeight = itemBodyList.get(currentSelectedItemIndex).getHeight();

        // when no previous selected item index is available, only expand the current item
        if (prevSelectedItemIndex == null) {
            // body expand
            expandItemBody(currentSelectedItemIndex, 0, 0);

            // move all its below
            // special case, move the current item footer
            if (!itemFooterList.isEmpty()) {
                // With nothing open, only the clicked item expands, and its footer plus every item
                // below it shift. endCallback runs synchronously at the end rather than after an
                // animation.
                Util.moveView(itemFooterList.get(currentSelectedItemIndex), 0, 0, -itemBodyHeight, 0);
            }

            // Items above the clicked one keep their place.
            for (int i = currentSelectedItemIndex + 1; i < itemHeaderList.size(); i++) {
                // move footer of section next to the current item, doesn't make sense without footer
                if (!itemFooterList.isEmpty()) {
                    Util.moveView(itemFooterList.get(i), 0, 0, -itemBodyHeight, 0);
                }

                // move header of the below item
                Util.moveView(itemHeaderList.get(i), 0, 0, -itemBodyHeight, 0);
            }

            // call end callback as soon as everything is complete
            endCallback.done();

        } else {
            // get previous height
            int prevBodyHeight = itemBodyList.get(prevSelectedItemIndex).getHeight();

            // items for collapsing - collapse previous item body
            if (prevSelectedItemIndex > currentSelectedItemIndex) {
                // the collapse callback is responsible to finish the collapsing process
                collapseItemBody(prevSelectedItemIndex, -itemBodyHeight, 0, endCallback);

                // special case to collapse previous element footer
                if (!itemFooterList.isEmpty()) {
                    // The previous item lies below the clicked one. collapseItemBody, not this
                    // method, calls endCallback once the collapse animation ends.
                    Util.moveView(itemFooterList.get(prevSelectedItemIndex), 0, 0, -itemBodyHeight, -prevBodyHeight);
                }

            } else {
                // the collapse callback is responsible to finish the collapsing process
                collapseItemBody(prevSelectedItemIndex, 0, 0, endCallback);

                // special case to collapse previous element footer
                if (!itemFooterList.isEmpty()) {
                    // Reached when the previous item is above the clicked one, and also when it is
                    // the clicked item itself. In that second case nothing is expanded below.
                    Util.moveView(itemFooterList.get(prevSelectedItemIndex), 0, 0, 0, -itemBodyHeight);
                }
            }

            // items for expanding - expand current item body
            if (prevSelectedItemIndex < currentSelectedItemIndex) {
                // The body above is collapsing at the same time, so this body translates from 0 to
                // -prevBodyHeight while it expands.
                expandItemBody(currentSelectedItemIndex, 0, -prevBodyHeight);

                // special case to expand next item's footer
                if (!itemFooterList.isEmpty()) {
                    Util.moveView(itemFooterList.get(currentSelectedItemIndex), 0, 0,
                            -prevBodyHeight, -itemBodyHeight);
                }

            } else if (prevSelectedItemIndex > currentSelectedItemIndex) {
                // The collapsing body is below this one, so no translation is needed.
                expandItemBody(currentSelectedItemIndex, 0, 0);

                // special case to expand next item's footer
                if (!itemFooterList.isEmpty()) {
                    Util.moveView(itemFooterList.get(currentSelectedItemIndex), 0, 0, -prevBodyHeight, 0);
                }
            }

            // items for moving
            for (int i = 0; i < itemHeaderList.size(); i++) {
                // case move item section between current item and previous item
                if ((i > currentSelectedItemIndex) && (currentSelectedItemIndex < prevSelectedItemIndex) &&
                        (i <= prevSelectedItemIndex)) {
                    // The three cases in this loop cover disjoint ranges of i. The first is
                    // between current and previous when the previous is lower. The second is
                    // between previous and current when the previous is higher, or everything
                    // below when the same item is toggled. The third is everything below both.
                    // Items at or above the higher of the two are never moved.
                    Util.moveView(itemHeaderList.get(i), 0, 0, -prevBodyHeight, 0);

                    // move footer, except the previous item footer which is already moved
                    if (!itemFooterList.isEmpty() && (i != prevSelectedItemIndex)) {
                        Util.moveView(itemFooterList.get(i), 0, 0, -prevBodyHeight, 0);
                    }
                }

                // case move item below current item, or between previous item and current item
                if (((prevSelectedItemIndex == currentSelectedItemIndex) && (i > currentSelectedItemIndex)) || (
                        (currentSelectedItemIndex > prevSelectedItemIndex) && (i > prevSelectedItemIndex) &&
                                (i <= currentSelectedItemIndex))) {
                    Util.moveView(itemHeaderList.get(i), 0, 0, 0, -prevBodyHeight);

                    // move footer, except the current item footer which is already moved
                    if (!itemFooterList.isEmpty() && (i != currentSelectedItemIndex)) {
                        Util.moveView(itemFooterList.get(i), 0, 0, 0, -prevBodyHeight);
                    }
                }

                // case move item below both the previous item and the current item
                if ((i > prevSelectedItemIndex) && (i > currentSelectedItemIndex) && (
                        prevSelectedItemIndex != currentSelectedItemIndex)) {
                    Util.moveView(itemHeaderList.get(i), 0, 0, -prevBodyHeight, -itemBodyHeight);

                    // move footer of the item below
                    if (!itemFooterList.isEmpty() && (i != prevSelectedItemIndex)) {
                        Util.moveView(itemFooterList.get(i), 0, 0, -prevBodyHeight, -itemBodyHeight);
                    }
                }
            }
        }
    }

    /**
     * method to expand item body by initiating an animation to move and show item body into a view
     *
     * @param index the item body index to expand
     * @param fromY the y position where animation start
     * @param toY   the y position where animation end
     */
    private void expandItemBody(final Integer index, int fromY, int toY) {
        // general animation variable
        AnimationSet animations = new AnimationSet(true);
        // Scales y from 0 to 1 about the top edge, where the default pivot is, while fading in.
        // AnimationSet(true) makes the parts share one interpolator.
        animations.addAnimation(new ScaleAnimation(1, 1, 0f, 1f));
        animations.addAnimation(new AlphaAnimation(0f, 1f));

        // adding translate when the body moves
        if (fromY != toY) {
            animations.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY));
        }

        // Same 300 ms as the collapse, so both halves of a switch finish together.
        animations.setDuration(300);
        animations.setFillAfter(true);
        animations.setInterpolator(new AccelerateDecelerateInterpolator());
        animations.setAnimationListener(new Animation.AnimationListener() {
            private boolean ended = false;

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag keeps the cleanup to a single run even if the end event is delivered
                // again.
                if (!ended) {
                    // clear animation
                    itemBodyList.get(index).clearAnimation();

                    // end animation
                    ended = true;
                }
            }
        });

        // The real properties are set right after starting, so the body stays visible at full size
        // once the animation is cleared. It becomes VISIBLE here, so it takes layout space at
        // once.
        itemBodyList.get(index).startAnimation(animations);

        // also set the `real` y scale to 1
        itemBodyList.get(index).setVisibility(VISIBLE);
        itemBodyList.get(index).setScaleY(1.0f);
        itemBodyList.get(index).setAlpha(1.0f);
    }

    /**
     * method to collapse item body by initiating an animation to move and hide item body into a view
     *
     * @param index       the item body index to collapse
     * @param fromY       the y position where animation start
     * @param toY         the y position where animation end
     * @param endCallback a callback when animation has ended
     */
    private void collapseItemBody(final int index, int fromY, int toY, final Util.LtgCallback endCallback) {

        // general animation variable
        AnimationSet animations = new AnimationSet(true);
        // Mirror of expandItemBody: y scales from 1 to 0 while fading out.
        animations.addAnimation(new ScaleAnimation(1, 1, 1f, 0f));
        animations.addAnimation(new AlphaAnimation(1f, 0f));

        // adding translate when the body moves
        if (fromY != toY) {
            animations.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY));
        }

        animations.setDuration(300);
        animations.setFillAfter(true);
        animations.setInterpolator(new AccelerateDecelerateInterpolator());
        animations.setAnimationListener(new Animation.AnimationListener() {
            private boolean ended = false;

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // animation end - clear previous animation
                if (!ended) {
                    // clear animation
                    itemBodyList.get(index).clearAnimation();

                    // also set the `real` y scale to 0 and hide the body
                    itemBodyList.get(index).setScaleY(0f);
                    itemBodyList.get(index).setAlpha(0f);
                    // Only here does the body leave the layout, so items below keep their layout
                    // position until the animation ends.
                    itemBodyList.get(index).setVisibility(GONE);

                    // end animation
                    ended = true;

                    // fire end callback
                    endCallback.done();
                }
            }
        });

        // The list's done callback, and with it the reset of isAnimated, waits on this animation
        // reaching onAnimationEnd.
        itemBodyList.get(index).startAnimation(animations);
    }

    /**
     * method to init draw views on the Item View
     */
    private void initView(Context context) {
        // init the container
        container = new LinearLayout(context);
        // ScrollView accepts a single direct child, so every header, body and footer goes into
        // this container.
        container.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                .MATCH_PARENT));

        // add padding to the container
        int paddingPixels = Util.convertToPixels(DEFAULT_VERTICAL_PADDING);
        container.setPadding(0, paddingPixels, 0, paddingPixels);

        // set container orientation
        container.setOrientation(LinearLayout.VERTICAL);

        // add container
        this.addView(container);
    }

    /**
     * method to set previous selected item index back to null
     */
    public void resetPrevSelectedItemIndex() {
        // Only the index is reset. Bodies keep their visibility and isAnimated is untouched, so
        // the next click expands without collapsing anything.
        prevSelectedItemIndex = null;
    }
}
