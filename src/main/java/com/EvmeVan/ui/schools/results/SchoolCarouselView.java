/*
 * A paging carousel of schools with a dots indicator that follows the selected page and an
 * auto-advance loop that moves one page every 3000 ms while the view is attached. The adapter, the
 * auto-scroll runnable and setSchools all read the shared schools list, which stays null (zero
 * pages) until setSchools is called. Subclasses can set showDots before calling super.init and
 * swap the page view through createViewItem. Clicks on a page are forwarded to the optional school
 * click listener.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.view.LtgViewPager;

import java.util.List;

public class SchoolCarouselView extends FrameLayout {

    protected LtgViewPager schoolsList;

    private SchoolsListAdapter adapter;
    private List<School> schools;

    protected DotsView dotsLayout;

    protected boolean showDots = true;
    private boolean autoScroll = true;
    /**
     * The runnable reposts itself only while autoScroll is true and schools is set. Once it stops,
     * only a new attach starts it again.
     */
    private Runnable autoScrollRunnable;

    private SchoolResultListView.SchoolClickListener schoolClickListener;

    public SchoolCarouselView(Context context) {
        super(context);
        init(null);
    }

    public SchoolCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SchoolCarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    protected void init(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attributeSet,
                    R.styleable.SchoolCarouselView,
                    0, 0);

            try {
                // Index 0 of the SchoolCarouselView styleable; dots are shown by default.
                showDots = a.getBoolean(0, true);
            } finally {
                a.recycle();
            }
        }

        inflate(getContext(), R.layout.view_school_carousel, this);
        initView(this);
        // This has to follow initView, because dotsLayout is found only after inflation.
        dotsLayout.setVisibility(showDots ? VISIBLE : GONE);

        adapter = new SchoolsListAdapter();
        schoolsList.setAdapter(adapter);
        schoolsList.setPageTransformer(false, new Transformer());
        schoolsList.setScrollDuration(1000);
        schoolsList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dot indicator matched to the page the user or the auto-scroll lands
                // on.
                dotsLayout.setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (autoScroll && schools != null) {
                    int nextPage = schoolsList.getCurrentItem() + 1;
                    // Wraps around: with 3 schools, from page 2 nextPage becomes 3, which is not
                    // below the size, so it goes back to 0.
                    if (nextPage >= schools.size()) nextPage = 0;
                    schoolsList.setCurrentItem(nextPage, true);
                    getHandler().postDelayed(this, 3000);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach schedules the first tick 3000 ms later. Detaching removes any pending tick,
        // so the loop does not run off-window.
        getHandler().postDelayed(autoScrollRunnable, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getHandler().removeCallbacks(autoScrollRunnable);
    }

    /**
     * Setting false stops the loop at its next tick. Setting true again does not restart it until
     * the view is re-attached.
     */
    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public List<School> getSchools() {
        return schools;
    }

    /**
     * The list must be non-null because its size is read. Together with POSITION_NONE,
     * notifyDataSetChanged rebuilds every page. The dots are rebuilt (selection reset to 0) and
     * then moved to the pager's current page.
     */
    public void setSchools(List<School> schools) {
        this.schools = schools;
        adapter.notifyDataSetChanged();
        dotsLayout.setNumberOfDots(schools.size());
        dotsLayout.setSelected(schoolsList.getCurrentItem());
    }

    public void scrollTopPosition(int position) {
        // Any position in the list moves the pager; -1 (a school not in the list) does not.
        // Requires schools to be set.
        if (position >= 0 && position < schools.size()) {
            schoolsList.setCurrentItem(position);
        }
    }

    public void addOnPageChangedListener(ViewPager.OnPageChangeListener onPageChangedListener) {
        schoolsList.addOnPageChangeListener(onPageChangedListener);
    }

    public void setSchoolClickListener(SchoolResultListView.SchoolClickListener schoolClickListener) {
        this.schoolClickListener = schoolClickListener;
    }

    protected SchoolResultBoxView createViewItem() {
        return new SchoolCarouselViewItem(getContext());
    }

    private void initView(View rootView) {
        schoolsList = (LtgViewPager) rootView.findViewById(R.id.schoolsList);
        dotsLayout = (DotsView) rootView.findViewById(R.id.dotsLayout);
    }

    /**
     * Reads the outer schools field for both the page count and each page's content.
     */
    class SchoolsListAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // A new item view is created for every instantiated page; views are never reused.
            final SchoolResultBoxView viewItem = createViewItem();

            viewItem.setSchool(schools.get(position));
            viewItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The school is looked up in the current list at click time, not when the page
                    // was built.
                    if (schoolClickListener != null)
                        schoolClickListener.onSchoolClicked(schools.get(position), viewItem);
                }
            });

            container.addView(viewItem);
            return viewItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return schools == null ? 0 : schools.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as stale, so notifyDataSetChanged destroys and recreates all of
            // them instead of keeping old bindings.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Parallax: for pages within one width of the centre, the building image moves against the
     * scroll by half the page width per unit of offset. Example: position 0.5 with width 400 gives
     * translationX -100. Every page layout must contain building_image, since the lookup result is
     * used without a null check.
     */
    public class Transformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position >= -1 && position <= 1) {
                View buildingImageView = page.findViewById(R.id.building_image);
                buildingImageView.setTranslationX(-position * page.getWidth() / 2f);
            } else {
                // Pages further than one width away get their alpha reset to fully opaque.
                page.setAlpha(1f);
            }
        }
    }
}
