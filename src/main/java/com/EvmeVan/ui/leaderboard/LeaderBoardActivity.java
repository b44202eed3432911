/*
 * Hosts the leaderboard tabs in a ViewPager and keeps the pager in step with the action-bar tabs:
 * selecting a tab moves the pager, and swiping the pager selects the tab. The Top Schools tab
 * exists only when a boolean resource enables it, so without it every pager position shifts down
 * by one. onPageSelected maps positions back to the full tab order for analytics. The pager
 * adapter builds each page's fragment by matching the tab's text. The options menu finishes the
 * activity on home and opens a points explanation popup.
 */
package com.EvmeVan.ui.leaderboard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;

public class LeaderBoardActivity extends LtgActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    /**
     * Read once from the app's resources when the class loads, so the value holds for every
     * instance.
     */
    private static boolean showTopSchools = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_top_schools);

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsEvent("Leaderboard").set("Button Type", "Enter Leaderboard").send();
        setContentView(R.layout.activity_leaderboard);

        final ActionBar actionBar = getActionBar();
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.darken)));
        actionBar.setTitle(getString(R.string.leaderboard_title));
        actionBar.setHomeButtonEnabled(true);

        // The tabs must exist before the pager adapter is set, because the adapter takes its count
        // and fragments from the action-bar tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        //setup tabs and viewpager for modes
        if (showTopSchools) {
            actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.leaderboard_top_school_tab)));
        }
        actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.leaderboard_general_tab)));
        actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.leaderboard_locations_tab)));

        viewPager = (ViewPager) findViewById(R.id.leaderboard_tabs);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        // Opens on the General tab, which is index 1 when Top Schools comes first and index 0
        // otherwise.
        viewPager.setCurrentItem(showTopSchools ? 1 : 0);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tabs are added before viewPager is assigned, so a selection callback can arrive while it
        // is still null.
        if (viewPager != null) {
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // ignore
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // ignore
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //ignore
    }

    @Override
    public void onPageSelected(int position) {
        if (getActionBar() != null) {
            // Selecting the tab that is already selected only reaches onTabReselected, which is
            // ignored, so syncing tab and pager never loops.
            getActionBar().setSelectedNavigationItem(position);
            // Example: without Top Schools, pager position 1 becomes page 2 and reports Location;
            // General, page 1, sends no event here.
            int page = showTopSchools ? position : position + 1;
            if (page == 0) {
                // Analytics labels are tied to the full tab order: 0 is reported as Top Schools and
                // 2 as Location.
                new AnalyticsEvent("Leaderboard").set("Button Type", "Top Schools").send();
            } else if (page == 2) {
                new AnalyticsEvent("Leaderboard").set("Button Type", "Location").send();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //ignore
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leaderboard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.leaderboard_question_menu_item) {
            showPointsPopUp();
        }
        // Both handled items still pass on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    protected void showPointsPopUp() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.popup_points, null);
        dialog.setView(view);
        final AlertDialog alertDialog = dialog.create();
        // The popup is dismissed by tapping outside it or anywhere on its content.
        alertDialog.setCanceledOnTouchOutside(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment type follows the tab's text rather than its index, so the optional tab
            // needs no index arithmetic; an unknown title yields null.
            String tabTitle = getActionBar().getTabAt(position).getText().toString();
            if (tabTitle.equals(getString(R.string.leaderboard_top_school_tab))) {
                return new LeaderboardTopSchoolsTab();
            } else if (tabTitle.equals(getString(R.string.leaderboard_general_tab))) {
                return new LeaderboardGeneralTab();
            } else if (tabTitle.equals(getString(R.string.leaderboard_locations_tab))) {
                return new LeaderboardLocationTab();
            }
            return null;
        }

        @Override
        public int getCount() {
            // The page count equals the tab count, so pages and tabs stay one-to-one.
            return getActionBar().getTabCount();
        }
    }
}
