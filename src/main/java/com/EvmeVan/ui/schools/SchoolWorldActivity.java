/*
 * An activity that holds three school tabs (top schools, explore, school matcher) in a ViewPager
 * with swiping turned off, so the page changes only through the tab buttons or code. Page
 * positions are the SchoolsTabs ordinals, and the enum creates each page's fragment. onCreate
 * picks the first tab from matcher progress, the intent or saved state. onPageSelected keeps the
 * tab buttons' selected state in step and passes the matcher-finished flag to the matcher
 * fragment. Results from the profile and matcher screens are forwarded to every child fragment and
 * can move the pager or refresh the matcher state.
 */
package com.EvmeVan.ui.schools;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.popups.PopupManager;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProfileProgress;

public class SchoolWorldActivity extends LtgActivity implements ViewPager.OnPageChangeListener {

    /**
     * This one key serves both as the intent extra that picks a starting tab and as the
     * saved-state key for the current page.
     */
    public final static String SELECTED_TAB_ARGUMENT = "selectd_tab";
    public static final String HAS_BADGE = "has_badge";

    public boolean hasBadge;
    public boolean fromNotification;

    protected LtgViewPager viewPager;

    /**
     * When a result with this request code comes back with data, real-time results are reloaded
     * and the matcher flag is taken from it.
     */
    public final static int SCHOOL_MATCHER_REQUEST = 53;

    /**
     * a static var, to indicate we already have answers for school matcher
     */
    protected static boolean schoolMatcherFinished = false;

    private int selectedTab;

    public static enum SchoolsTabs {
        TOP_SCHOOLS,
        EXPLORE_SCHOOLS,
        SCHOOL_MATCHER;


        /**
         * Each call builds a new fragment. The matcher fragment receives the static flag as it
         * stands at creation time. Pager positions depend on the declaration order of these
         * constants.
         */
        Fragment getFragment() {
            return equals(TOP_SCHOOLS) ? new TopSchoolsFragment() : equals(EXPLORE_SCHOOLS) ? new SchoolExploreFragment() : SchoolMatcherFragment.newInstance(schoolMatcherFinished);
        }
    }

    /**
     * Maps each tab button's id to its page ordinal. This is how pages change, since paging by
     * swipe is off.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.topSchoolTab) {
                viewPager.setCurrentItem(SchoolsTabs.TOP_SCHOOLS.ordinal());
            } else if (v.getId() == R.id.exploreSchoolTab) {
                viewPager.setCurrentItem(SchoolsTabs.EXPLORE_SCHOOLS.ordinal());
            } else if (v.getId() == R.id.schoolMatcherTab) {
                viewPager.setCurrentItem(SchoolsTabs.SCHOOL_MATCHER.ordinal());
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The redo item is visible only while the pager is on the matcher page.
        MenuItem menuItem = menu.findItem(R.id.school_matcher_menu_redo);
        if (menuItem != null) {
            menuItem.setVisible(viewPager.getCurrentItem() == SchoolsTabs.SCHOOL_MATCHER.ordinal());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Every fragment is offered the item, even after one has handled it; the guard keeps an
        // earlier true from being overwritten, so the result is true if any fragment handled it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            boolean isHandled = fragment != null && fragment.onOptionsItemSelected(item);
            if (!handled) {
                handled = isHandled;
            }
        }

        if (!handled) {
            // Home or up falls back to a back press only when no fragment handled the item.
            if(item.getItemId() == android.R.id.home){
                this.onBackPressed();
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        schoolMatcherFinished = UserProfileProgress.getInstance().isCompletedSchoolMatcher();

        UserProfileProgress.getInstance().update();

        // The default tab is the matcher when it is unfinished and enabled, and top schools
        // otherwise. A fresh start lets the intent extra override this, for example 1 opens
        // explore. On recreation the saved page wins, and getInt gives 0, top schools, if the key
        // is absent.
        if (!schoolMatcherFinished && getResources().getBoolean(R.bool.ltg_property_school_matcher)) {
            selectedTab = SchoolsTabs.SCHOOL_MATCHER.ordinal();
        } else {
            selectedTab = SchoolsTabs.TOP_SCHOOLS.ordinal();
        }

        if (savedInstanceState == null) {
            selectedTab = getIntent().getIntExtra(SELECTED_TAB_ARGUMENT, selectedTab);
        } else {
            selectedTab = savedInstanceState.getInt(SELECTED_TAB_ARGUMENT);
        }

        hasBadge = getIntent().hasExtra(HAS_BADGE) && getIntent().getBooleanExtra(HAS_BADGE, false);

        fromNotification = getIntent().hasExtra("deep_link");

        setContentView(R.layout.activity_school_world);
        initDrawerLayout();

        viewPager = (LtgViewPager) findViewById(R.id.schoolsViewPager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // A limit of 2 with three pages keeps all the pages alive while any one is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPagingEnabled(false);
        viewPager.addOnPageChangeListener(this);

        viewPager.setCurrentItem(selectedTab);
        // Setting the page the pager is already on does not call the listener, so the tab
        // highlight and matcher flag are set here directly.
        onPageSelected(selectedTab);

        int missingTabCounter = 0;
        if (!getResources().getBoolean(R.bool.ltg_property_top_schools)) {
            findViewById(R.id.topSchoolTab).setVisibility(View.GONE);
            missingTabCounter++;
        }

        if (!getResources().getBoolean(R.bool.ltg_property_school_explore)) {
            findViewById(R.id.exploreSchoolTab).setVisibility(View.GONE);
            missingTabCounter++;
        }

        if (!getResources().getBoolean(R.bool.ltg_property_school_matcher)) {
            findViewById(R.id.schoolMatcherTab).setVisibility(View.GONE);
            missingTabCounter++;
        }

        // With two or more tabs hidden, at most one is left, so the whole tab bar is hidden.
        if (missingTabCounter >= 2) {
            findViewById(R.id.tabs).setVisibility(View.GONE);
        }

        setOnClickListener(findViewById(R.id.topSchoolTab), findViewById(R.id.exploreSchoolTab), findViewById(R.id.schoolMatcherTab));

        setInputActivity(true);

        SchoolsManager.getInstance().loadFeatures();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back on recreation and it takes priority over the intent extra.
        outState.putInt(SELECTED_TAB_ARGUMENT, viewPager.getCurrentItem());
    }

    protected void initDrawerLayout() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void setOnClickListener(View... views) {
        for (View view : views) {
            view.setOnClickListener(onClickListener);
        }
    }

    private void removeSelection(View... views) {
        for (View view : views) {
            view.setSelected(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    /**
     * Clears all three tab highlights, then highlights the tab for the position. On the matcher
     * page, each attached SchoolMatcherFragment gets the current static flag.
     */
    @Override
    public void onPageSelected(int position) {
        removeSelection(findViewById(R.id.topSchoolTab), findViewById(R.id.exploreSchoolTab), findViewById(R.id.schoolMatcherTab));
        if (position == SchoolsTabs.TOP_SCHOOLS.ordinal()) {
            findViewById(R.id.topSchoolTab).setSelected(true);
        } else if (position == SchoolsTabs.EXPLORE_SCHOOLS.ordinal()) {
            findViewById(R.id.exploreSchoolTab).setSelected(true);
        } else if (position == SchoolsTabs.SCHOOL_MATCHER.ordinal()) {
            findViewById(R.id.schoolMatcherTab).setSelected(true);
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SchoolMatcherFragment) {
                    ((SchoolMatcherFragment) fragment).setSchoolMatcherFinished(schoolMatcherFinished);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        selectedTab = viewPager.getCurrentItem();

        viewPager.setCurrentItem(selectedTab);

        // Every attached child fragment receives every result, whatever the request code.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        // 124 is the request code openSchoolProfile uses. A successful return with no "school"
        // extra moves the pager to top schools.
        if (requestCode == 124 && resultCode == RESULT_OK) {
            School school = data.getParcelableExtra("school");
            if (school == null) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(SchoolsTabs.TOP_SCHOOLS.ordinal());
                }
            }
        }

        // After the matcher returns, real-time results are reloaded, the flag is taken from the
        // extra (false when absent), and onPageSelected passes the new flag to the matcher
        // fragment.
        if (requestCode == SCHOOL_MATCHER_REQUEST && data != null) {
            SchoolsManager.getInstance().loadRealTime(SchoolsManager.RealTimeCallSource.SCHOOL_MATCHER);
            schoolMatcherFinished = data.getBooleanExtra("school_matcher_finished", false);
            onPageSelected(SchoolsTabs.SCHOOL_MATCHER.ordinal());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PopupManager.getInstance().updateActions();
    }

    /**
     * The adapter returns POSITION_NONE for every page, so this rebuilds all pages through
     * SchoolsTabs.getFragment.
     */
    public void notifyDataSetChanged() {
        viewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Starts the profile for a result with request code 124, which onActivityResult checks. The
     * extras carry the school, whether it was opened from the matcher, and a caller label.
     */
    public void openSchoolProfile(School school, boolean fromSchoolMatcher, String callingActivity) {
        Intent intent = new Intent(this, SchoolProfileActivity.class);
        intent.putExtra("school_matcher_argument", fromSchoolMatcher);
        intent.putExtra("school_argument", school);
        intent.putExtra("calling_activity", callingActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivityForResult(intent, 124);
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SchoolsTabs.values()[position].getFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed when notified, so the
            // fragments are recreated and the matcher picks up the current static flag.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return SchoolsTabs.values().length;
        }
    }
}
