/*
 * Shows a vertically scrolling list of card rows supplied by a ComplexListAdapter, where each row
 * has a header view and a horizontal ViewPager of card pages that stays hidden until the row is
 * selected. setAdapter builds one row per adapter position, and every setter or adapter change
 * goes through requestUpdate, which batches into one posted pass that restyles every row and snaps
 * it to its selected or unselected look. Tapping a header runs showSelectAnimation to close the
 * current row and open the tapped one, then scrolls the opened row into view, raising the
 * container's minimum height first so the scroll target exists before the pager has grown.
 * expandCollapsePager toggles a shared expanded flag that switches open pagers between the normal
 * and expanded page height. Methods that create a Handler must run on a thread with a Looper,
 * normally the UI thread.
 */
package com.EvmeVan.ui.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.util.Util;

public class ComplexList extends LtgScrollView {

    /**
     * Animation length in milliseconds, passed to ValueAnimator.setDuration; SLOW_DURATION works
     * out to 300 * 4 / 3 = 400 ms and is used while pagers are at expanded height.
     */
    public static final int DURATION = 300;
    public static final int SLOW_DURATION = DURATION * 4 / 3;

    /**
     * Child indices inside each row's LinearLayout: createItem adds the header at 0 and the pager
     * at 1, and every later getChildAt relies on that order.
     */
    private static final int HEADER_INDEX = 0;
    private static final int PAGER_INDEX = 1;

    /**
     * Sizes in the units taken by Util.convertToPixels; initView converts each once into the pixel
     * fields below. The derived values work out to 10 for horizontal margin, pager vertical
     * padding and page margin, 5 for corner radius, 4 for border padding and 300 for the expanded
     * page height.
     */
    private static final int VERTICAL_MARGIN = 5;
    private static final int HORIZONTAL_MARGIN = 2 * VERTICAL_MARGIN;
    private static final int PAGER_VERTICAL_PADDING = 2 * VERTICAL_MARGIN;
    private static final int PAGER_HORIZONTAL_PADDING = 25;
    private static final int PAGER_MARGIN = PAGER_VERTICAL_PADDING;
    private static final int BORDER_RADIUS = VERTICAL_MARGIN;
    private static final int BORDER_WIDTH = 2;
    private static final int BORDER_PADDING = BORDER_WIDTH * 2;
    private static final int CARD_ELEVATION = 3;
    private static final int PAGER_ITEM_HEIGHT = 150;
    private static final int PAGER_ITEM_EXPANDED_HEIGHT = PAGER_ITEM_HEIGHT * 2;
    /**
     * NO_COLOR is the value the adapter returns for "use the list default". As an ARGB int, -1 is
     * 0xFFFFFFFF, so it also serves as the opaque white end of the selection colour animations.
     * NO_POSITION marks that no row is open.
     */
    private static final int NO_COLOR = -1;
    private static final int NO_POSITION = -1;

    /**
     * Holds one row per adapter position in adapter order, so a child index equals a list
     * position.
     */
    private LinearLayout listContainer;
    private ComplexListAdapter adapter;

    /**
     * Pixel values filled from the constants in initView and replaceable through the setters;
     * update passes and running animations read them live.
     */
    private int verticalMargin;
    private int horizontalMargin;
    private int pagerVerticalPadding;
    private int pagerHorizontalPadding;
    private int pagerMargin;
    private int borderRadius;
    private int borderWidth;
    private int borderPadding;
    private float cardElevation;
    private int borderColor;
    private int selectedItemColor;
    private int pagerItemHeight;
    private int pagerItemExpandedHeight;

    /**
     * True while an update pass is posted but has not finished, so repeated requestUpdate calls
     * collapse into one pass.
     */
    private boolean isUpdateRequested;
    /**
     * Shared state: it picks the page height in showSelectAnimation and the scroll helpers and the
     * click duration, and only expandCollapsePager changes it.
     */
    private boolean isExpanded;
    /**
     * Position of the open row, or NO_POSITION; changed by header clicks and
     * setCurrentSelectedItem.
     */
    private int currentSelectedItem;

    /**
     * Every constructor ends in initView, so listContainer and the pixel sizes exist before any
     * setter or setAdapter call.
     */
    public ComplexList(Context context) {
        super(context);
        initView(context);
    }

    public ComplexList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ComplexList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ComplexListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Rebuilds every row from scratch and clears the selection. The row count is read only here,
     * so a later notifyDataSetChanged restyles existing rows and rebuilds their headers and pages
     * but adds or removes no rows.
     */
    public void setAdapter(final ComplexListAdapter adapter) {
        this.adapter = adapter;
        listContainer.removeAllViews();
        currentSelectedItem = NO_POSITION;

        int count = adapter.getCount();
        for (int position = 0; position < count; position++) {
            final View itemView = createItem(position);
            listContainer.addView(itemView);
        }

        // The adapter keeps a single listener, so if one adapter is given to two lists only the
        // last one is notified.
        adapter.setOnChangeListener(new Runnable() {
            @Override
            public void run() {
                requestUpdate();
            }
        });

        // Rows start as plain white LinearLayouts; this posted pass gives them the two-layer card
        // background that showSelectAnimation later casts to LayerDrawable.
        requestUpdate();
    }

    /**
     * Like every setter here, it only stores the value and schedules an update pass, so several
     * changes in one frame cost one restyle.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        requestUpdate();
    }

    public void setSelectedItemColor(int selectedItemColor) {
        this.selectedItemColor = selectedItemColor;
        requestUpdate();
    }

    public int getVerticalMargin() {
        return verticalMargin;
    }

    public void setVerticalMargin(int verticalMargin) {
        this.verticalMargin = verticalMargin;
        requestUpdate();
    }

    public void setHorizontalMargin(int horizontalMargin) {
        this.horizontalMargin = horizontalMargin;
        requestUpdate();
    }

    public int getPagerVerticalPadding() {
        return pagerVerticalPadding;
    }

    public void setPagerVerticalPadding(int pagerVerticalPadding) {
        this.pagerVerticalPadding = pagerVerticalPadding;
        requestUpdate();
    }

    public int getPagerHorizontalPadding() {
        return pagerHorizontalPadding;
    }

    public void setPagerHorizontalPadding(int pagerHorizontalPadding) {
        this.pagerHorizontalPadding = pagerHorizontalPadding;
        requestUpdate();
    }

    public void setPagerMargin(int pagerMargin) {
        this.pagerMargin = pagerMargin;
        requestUpdate();
    }

    public void setBorderPadding(int borderPadding) {
        this.borderPadding = borderPadding;
        requestUpdate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        requestUpdate();
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        requestUpdate();
    }

    public void setPagerItemHeight(int pagerItemHeight) {
        this.pagerItemHeight = pagerItemHeight;
        requestUpdate();
    }

    public void setPagerItemExpandedHeight(int pagerItemExpandedHeight) {
        this.pagerItemExpandedHeight = pagerItemExpandedHeight;
        requestUpdate();
    }

    /**
     * Uses the slower duration, since the height change here is the whole gap between normal and
     * expanded pages.
     */
    public void expandCollapsePager(int position) {
        expandCollapsePager(position, SLOW_DURATION);
    }

    /**
     * Animates the pager of the row at position, which must be an existing row, between
     * pagerItemHeight and pagerItemExpandedHeight, each plus top and bottom padding. Example with
     * heights 150 and 300 and padding 10: expanding runs from 170 to 320, and at half the fraction
     * the height is 170 + 150 * 0.5 = 245.
     */
    public void expandCollapsePager(final int position, final int duration) {
        // Flipped first so the update listener and the scroll choice below both see the new state.
        isExpanded = !isExpanded;

        ViewGroup listItemView = (ViewGroup) listContainer.getChildAt(position);

        final ViewPager pagerView = (ViewPager) listItemView.getChildAt(PAGER_INDEX);
        final LinearLayout.LayoutParams pagerParams = (LinearLayout.LayoutParams) pagerView.getLayoutParams();

        final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                isExpanded ? NO_COLOR : selectedItemColor,
                isExpanded ? selectedItemColor : NO_COLOR);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Expanding follows the fraction upward; collapsing uses 1 minus it, so the same
                // formula runs the height back down.
                float factor = isExpanded ? valueAnimator.getAnimatedFraction()
                        : 1 - valueAnimator.getAnimatedFraction();

                pagerParams.height = (int) (pagerItemHeight + pagerVerticalPadding * 2
                        + (pagerItemExpandedHeight - pagerItemHeight) * factor);
                pagerView.setLayoutParams(pagerParams);
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration).start();

        // Expanding grows the content, so the minimum height is raised and the row scrolled up;
        // collapsing shrinks it, so the scroll is pulled back before the minimum height drops.
        if (isExpanded) {
            scrollToExpandedItem(position, duration);
        } else {
            scrollAfterCollapseItem(duration);
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public int getCurrentSelectedItem() {
        return currentSelectedItem;
    }

    public void setCurrentSelectedItem(int currentSelectedItem) {
        this.currentSelectedItem = currentSelectedItem;
        requestUpdate();
    }

    /**
     * Turns the open row's pager to the given page. getChildAt returns null for NO_POSITION or an
     * index past the rows, and in that case the call reposts itself and retries on each main-loop
     * pass until the row exists.
     */
    public void setSelectedPagerCurrentItem(final int currentItem) {
        ViewGroup listItemView = (ViewGroup) listContainer.getChildAt(currentSelectedItem);
        ViewPager pager = listItemView != null ? (ViewPager) listItemView.getChildAt(PAGER_INDEX) : null;
        if (pager != null) {
            pager.setCurrentItem(currentItem);
        } else {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setSelectedPagerCurrentItem(currentItem);
                }
            });
        }
    }

    private void initView(Context context) {
        setVerticalScrollBarEnabled(false);

        listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        // Full width and wrapped height make listContainer.getHeight() the total content height
        // that the scroll helpers compare against.
        listContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(listContainer);

        borderColor = Color.LTGRAY;
        selectedItemColor = Color.DKGRAY;
        borderRadius = Util.convertToPixels(BORDER_RADIUS);
        borderWidth = Util.convertToPixels(BORDER_WIDTH);
        verticalMargin = Util.convertToPixels(VERTICAL_MARGIN);
        horizontalMargin = Util.convertToPixels(HORIZONTAL_MARGIN);
        pagerVerticalPadding = Util.convertToPixels(PAGER_VERTICAL_PADDING);
        pagerHorizontalPadding = Util.convertToPixels(PAGER_HORIZONTAL_PADDING);
        pagerMargin = Util.convertToPixels(PAGER_MARGIN);
        borderPadding = Util.convertToPixels(BORDER_PADDING);
        cardElevation = Util.convertToPixels(CARD_ELEVATION);
        pagerItemHeight = Util.convertToPixels(PAGER_ITEM_HEIGHT);
        pagerItemExpandedHeight = Util.convertToPixels(PAGER_ITEM_EXPANDED_HEIGHT);
    }

    /**
     * Builds the bare row with header at HEADER_INDEX and pager at PAGER_INDEX; on a fresh layout
     * both child-count checks pass, so each row gets exactly one of each.
     */
    private View createItem(int position) {
        LinearLayout listItemView = new LinearLayout(getContext());
        listItemView.setOrientation(LinearLayout.VERTICAL);
        listItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listItemView.setBackgroundColor(Color.WHITE);

        if (listItemView.getChildCount() <= HEADER_INDEX) {
            View headerView = createHeaderView(listItemView, position);
            listItemView.addView(headerView, HEADER_INDEX);
        }
        if (listItemView.getChildCount() <= PAGER_INDEX) {
            View pagerView = createPagerView(position);
            listItemView.addView(pagerView, PAGER_INDEX);
        }

        return listItemView;
    }

    /**
     * Gets a header from the adapter and wires the click that drives selection. updateItem calls
     * this again on every pass, so each pass installs a new header with a new listener bound to
     * the same position.
     */
    private View createHeaderView(LinearLayout listItemView, final int position) {
        final View headerView = adapter.onCreateHeaderView(listItemView, position);
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slower duration matches the larger distance the pagers travel while at
                // expanded height.
                int duration = isExpanded ? SLOW_DURATION : DURATION;

                // Any open row, including the tapped one, is closed first; the second
                // showSelectAnimation argument only matters when opening.
                if (position == currentSelectedItem || currentSelectedItem != NO_POSITION) {
                    ViewGroup listItemView = (ViewGroup) listContainer.getChildAt(currentSelectedItem);
                    showSelectAnimation(currentSelectedItem, currentSelectedItem, false, duration);
                    adapter.onDeselect(currentSelectedItem, listItemView.getChildAt(HEADER_INDEX));
                }

                // A different row opens and becomes current; tapping the open row leaves nothing
                // selected. Example: with row 2 open, tapping row 5 closes 2 and opens 5 with
                // previous position 2, while tapping row 2 again only closes it.
                if (position != currentSelectedItem) {
                    showSelectAnimation(position, currentSelectedItem, true, duration);
                    adapter.onSelect(position, headerView);
                    currentSelectedItem = position;
                } else {
                    // Pulls the scroll back over the space the closing pager frees and releases
                    // the raised minimum height.
                    scrollAfterUnselectItem(duration);
                    currentSelectedItem = NO_POSITION;
                }
            }
        });
        return headerView;
    }

    /**
     * Scrolls the newly opened row to the top of the viewport, allowing for layout the running
     * animation has not applied yet. When animated, the row's top margin is shrinking to 0, so
     * verticalMargin is subtracted from its current top.
     */
    private void scrollToSelectedItem(final int position, final int previousPosition, final int duration) {
        int selectedItemPos = listContainer.getChildAt(position).getTop();
        if (duration > 0) {
            selectedItemPos -= verticalMargin;
        }

        int startScrollPosition = listContainer.getHeight();

        int selectedHeight = !isExpanded ? pagerItemHeight : pagerItemExpandedHeight;
        selectedHeight += pagerVerticalPadding * 2;

        // With nothing open before, the content is about to grow by one pager, so the minimum
        // height is raised to let the scroll reach past the current end; with duration 0 nothing
        // is added.
        if (previousPosition == NO_POSITION) {
            if (duration > 0) {
                startScrollPosition += selectedHeight;
            }
            listContainer.setMinimumHeight(startScrollPosition);
        } else if (position > previousPosition && duration > 0) {
            selectedItemPos -= selectedHeight;
        }

        // Clamps so the viewport bottom stays within startScrollPosition. Example: container 2000,
        // viewport 800, pager with padding 300, row top 1710, margin 10, nothing open before:
        // target 1700, limit 2300, and 800 + 1700 = 2500 exceeds it, so the scroll goes to 1500.
        if (getHeight() + selectedItemPos > startScrollPosition) {
            selectedItemPos = startScrollPosition - getHeight();
        }

        animatedScrollTo(selectedItemPos, duration);
    }

    /**
     * Closing a row shrinks the content by one pager. If the viewport would then hang past the
     * end, it scrolls back first, clamped at 0, and drops the minimum height only when that scroll
     * finishes. Example: container 2300, viewport 800, scrollY 1500, pager 300: 1500 + 800 + 300
     * exceeds 2300, so it scrolls to 1200.
     */
    private void scrollAfterUnselectItem(final int duration) {
        int selectedHeight = !isExpanded ? pagerItemHeight : pagerItemExpandedHeight;
        selectedHeight += pagerVerticalPadding * 2;

        if (getScrollY() + getHeight() + selectedHeight > listContainer.getHeight()) {
            int scrollY = listContainer.getHeight() - getHeight() - selectedHeight;
            if (scrollY < 0) {
                scrollY = 0;
            }
            animatedScrollTo(scrollY, duration, new Util.LtgCallback(){

                @Override
                public void done() {
                    listContainer.setMinimumHeight(0);
                }
            });
        } else {
            listContainer.setMinimumHeight(0);
        }
    }

    /**
     * Raises the minimum height by the coming growth before the pager animation adds it, then
     * scrolls the row's top to the viewport top, clamped so the viewport ends at that new minimum.
     */
    private void scrollToExpandedItem(final int position, final int duration) {
        final int minScrollPosition = listContainer.getHeight() + pagerItemExpandedHeight - pagerItemHeight;
        listContainer.setMinimumHeight(minScrollPosition);
        int selectedItemPos = listContainer.getChildAt(position).getTop();
        if (getHeight() + selectedItemPos > minScrollPosition) {
            selectedItemPos = minScrollPosition - getHeight();
        }
        animatedScrollTo(selectedItemPos, duration);
    }

    /**
     * Mirrors scrollToExpandedItem: the content will lose the expanded-minus-normal height, so the
     * scroll is pulled back when the viewport would pass the end, and the minimum height is
     * lowered to the smaller total after that scroll, or at once when none is needed.
     */
    private void scrollAfterCollapseItem(final int duration) {
        final int minScrollPosition = listContainer.getHeight() + pagerItemHeight - pagerItemExpandedHeight;

        int delta = pagerItemExpandedHeight - pagerItemHeight;
        if (getScrollY() + getHeight() + delta > listContainer.getHeight()) {
            int scrollY = listContainer.getHeight() - getHeight() - delta;
            if (scrollY < 0) {
                scrollY = 0;
            }
            animatedScrollTo(scrollY, duration, new Util.LtgCallback() {
                @Override
                public void done() {
                    listContainer.setMinimumHeight(minScrollPosition);
                }
            });
        } else {
            listContainer.setMinimumHeight(minScrollPosition);
        }
    }

    private View createPagerView(final int listPosition) {
        ViewPager viewPager = new ViewPager(getContext());

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Full display width in pixels and height 0; together with alpha 0 below this keeps the
        // pager hidden until showSelectAnimation grows it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size.x, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        viewPager.setLayoutParams(params);

        viewPager.setAlpha(0);
        // Lets neighbouring pages show inside the horizontal padding that updateItem sets.
        viewPager.setClipToPadding(false);
        // Each page is a FrameLayout with its own card background around the adapter's view, and a
        // click on it reports the list position, page position and that view.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup collection, final int position) {
                FrameLayout pagerItemView = new FrameLayout(ComplexList.this.getContext());
                pagerItemView.setBackground(createCardDrawable(getPagerItemBorderColor(listPosition, position)));

                final View createdView = adapter.onCreatePagerItemView(pagerItemView, listPosition, position);
                pagerItemView.addView(createdView);

                pagerItemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.onPagerItemSelect(listPosition, position, createdView);
                    }
                });

                collection.addView(pagerItemView);
                return pagerItemView;
            }

            @Override
            public int getCount() {
                return adapter.getPagerItemCount(listPosition);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // POSITION_NONE makes every notifyDataSetChanged from updateItem destroy and recreate
            // all pages, so new border colours and content appear.
            @Override
            public int getItemPosition(Object object){
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }
        });

        return viewPager;
    }

    /**
     * Animates a row between the card look (margins, rounded corners, elevation, border stroke,
     * white fill, hidden pager) and the open look (flat, no margins, selected colour, pager
     * shown). Positions outside the rows, such as NO_POSITION, do nothing.
     */
    private void showSelectAnimation(final int position, final int previousPosition, final boolean toExpand, final int duration) {
        if (position < 0 || position >= listContainer.getChildCount()) {
            return;
        }

        final ViewGroup listItemView = (ViewGroup) listContainer.getChildAt(position);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listItemView.getLayoutParams();

        final int borderColor = getBorderColor(position);

        // Needs the two-layer background from createCardDrawable, with the fill at layer 0 and the
        // border at layer 1.
        final LayerDrawable layerDrawable = (LayerDrawable) listItemView.getBackground();
        final GradientDrawable backgroundDrawable = (GradientDrawable)layerDrawable.getDrawable(0);
        final GradientDrawable borderDrawable = (GradientDrawable)layerDrawable.getDrawable(1);

        final View pagerView = listItemView.getChildAt(PAGER_INDEX);
        final LinearLayout.LayoutParams pagerParams = (LinearLayout.LayoutParams) pagerView.getLayoutParams();

        final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                toExpand ? NO_COLOR : selectedItemColor,
                toExpand ? selectedItemColor : NO_COLOR);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // factor is 1 for the card look and 0 for the open look; opening runs it from 1 to
                // 0, closing from 0 to 1, and every property below scales with it. Example:
                // horizontalMargin 10 at fraction 0.25 while opening gives factor 0.75 and a
                // margin of 7.
                float factor = toExpand ? 1 - valueAnimator.getAnimatedFraction() : valueAnimator.getAnimatedFraction();

                backgroundDrawable.setCornerRadius(borderRadius * factor);
                borderDrawable.setCornerRadius(borderRadius * factor);
                ViewCompat.setElevation(listItemView, cardElevation * factor);

                // Indent.
                int param = (int) (horizontalMargin * factor);
                int secondParam = (int) (verticalMargin * factor);
                params.setMargins(param, secondParam, param, secondParam);
                listItemView.setLayoutParams(params);

                // Padding.
                int padding = verticalMargin - secondParam;
                // Padding grows as the margin shrinks, so margin plus padding stays verticalMargin
                // at every frame.
                listItemView.setPaddingRelative(0, padding, 0, padding);

                // Border padding.
                layerDrawable.setLayerInset(1, borderPadding, borderPadding, borderPadding, borderPadding);
                // Only the stroke width fades; the colour stays the row's border colour.
                borderDrawable.setStroke((int) (borderWidth * factor), borderColor);
                // Runs between opaque white and selectedItemColor.
                backgroundDrawable.setColor((int) valueAnimator.getAnimatedValue());

                // Pager.
                pagerParams.height = (int) (((isExpanded ? pagerItemExpandedHeight : pagerItemHeight) + pagerVerticalPadding * 2)
                    * (1 - factor));
                // Height is the current page height plus padding times (1 - factor), with
                // isExpanded read on each frame, and the alpha follows so the pager fades in as it
                // grows.
                pagerView.setLayoutParams(pagerParams);
                pagerView.setAlpha(1 - factor);
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration).start();

        // Posted so the scroll runs on a later main-loop pass, after the current click or update
        // handling has returned.
        if (toExpand) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollToSelectedItem(position, previousPosition, duration);
                }
            });
        }
    }

    /**
     * Fill first, border second; showSelectAnimation reads the layers by index 0 and 1, so this
     * order matters. The border is inset by borderPadding on every side.
     */
    private LayerDrawable createCardDrawable(int borderColor) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(Color.WHITE);
        backgroundDrawable.setCornerRadius(borderRadius);

        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setCornerRadius(borderRadius);
        borderDrawable.setStroke(borderWidth, borderColor);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, borderDrawable});
        layerDrawable.setLayerInset(1, borderPadding, borderPadding, borderPadding, borderPadding);

        return layerDrawable;
    }

    /**
     * NO_COLOR from the adapter means this list's borderColor; since NO_COLOR is -1, an adapter
     * that returns opaque white also gets the default.
     */
    private int getBorderColor(int position) {
        int borderColor = adapter.getBorderColor(position);
        return borderColor == NO_COLOR ? this.borderColor : borderColor;
    }

    private int getPagerItemBorderColor(int position, int pagerPosition) {
        int borderColor = adapter.getPagerItemBorderColor(position, pagerPosition);
        return borderColor == NO_COLOR ? this.borderColor : borderColor;
    }

    /**
     * Posts one pass over all rows that reads the latest field values. The flag clears only after
     * the loop, so any call made before the pass finishes, including one made during it, is
     * absorbed by it.
     */
    private void requestUpdate() {
        if(!isUpdateRequested) {
            isUpdateRequested = true;

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int position = 0; position < listContainer.getChildCount(); position++) {
                        updateItem(position);
                    }
                    isUpdateRequested = false;
                }
            });
        }
    }

    /**
     * Reapplies the current styling to one row: a new card drawable with its border colour,
     * elevation, margins, a new header, pager padding and page margin, then refreshes the pages
     * and snaps the row to the open or card look.
     */
    private void updateItem(final int position) {
        LinearLayout listItemView = (LinearLayout) listContainer.getChildAt(position);

        listItemView.setBackground(createCardDrawable(getBorderColor(position)));
        ViewCompat.setElevation(listItemView, cardElevation);

        ViewGroup.MarginLayoutParams listItemParams = (ViewGroup.MarginLayoutParams) listItemView.getLayoutParams();
        // Margins and pager padding are set only when they differ, since setLayoutParams asks for
        // a new layout.
        if (listItemParams.leftMargin != horizontalMargin || listItemParams.topMargin != verticalMargin) {
            listItemParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            listItemView.setLayoutParams(listItemParams);
        }

        // The header is replaced instead of reused, so changes in the adapter's header content
        // show.
        listItemView.removeViewAt(HEADER_INDEX);
        View headerView = createHeaderView(listItemView, position);
        listItemView.addView(headerView, HEADER_INDEX);

        ViewPager viewPager = (ViewPager) listItemView.getChildAt(PAGER_INDEX);
        if (viewPager.getPaddingStart() != pagerHorizontalPadding || viewPager.getPaddingTop() != pagerVerticalPadding) {
            viewPager.setPaddingRelative(pagerHorizontalPadding, pagerVerticalPadding, pagerHorizontalPadding, pagerVerticalPadding);
        }
        if (viewPager.getPageMargin() != pagerMargin) {
            viewPager.setPageMargin(pagerMargin);
        }

        viewPager.getAdapter().notifyDataSetChanged();

        // Duration 0 puts the row straight into its final state; for the open row this also posts
        // scrollToSelectedItem with NO_POSITION and no animation.
        showSelectAnimation(position, NO_POSITION, position == currentSelectedItem, 0);
    }

    /**
     * Supplies rows and pages to ComplexList. The four abstract methods must be implemented; the
     * selection callbacks default to doing nothing and both colour methods to NO_COLOR.
     */
    public static abstract class ComplexListAdapter {

        private Runnable onChangeListener;

        protected abstract int getCount();

        protected abstract View onCreateHeaderView(ViewGroup parent, int listPosition);

        protected abstract int getPagerItemCount(int listPosition);

        protected abstract View onCreatePagerItemView(ViewGroup parent, int listPosition, int pagerPosition);

        protected void onSelect(int listPosition, View headerView) {
        }

        protected void onDeselect(int listPosition, View headerView) {
        }

        protected void onPagerItemSelect(int listPosition, int pagerPosition, View pagerItemView) {
        }

        protected int getBorderColor(int listPosition) {
            return NO_COLOR;
        }

        protected int getPagerItemBorderColor(int listPosition, int pagerPosition) {
            return NO_COLOR;
        }

        /**
         * Does nothing until the adapter is passed to setAdapter, which installs the listener;
         * after that each call schedules one restyle pass.
         */
        public void notifyDataSetChanged() {
            if(onChangeListener != null) {
                onChangeListener.run();
            }
        }

        /**
         * Private, yet ComplexList can call it because this class is nested inside it; subclasses
         * cannot replace the listener.
         */
        private void setOnChangeListener(Runnable onChangeListener) {
            this.onChangeListener = onChangeListener;
        }
    }
}
