/*
 * Lists tutors in two parts: a featured strip in a pager that scrolls back and forth by itself,
 * and a regular list sorted by distance from the user when a location is known. onCreate asks for
 * location permission if neither location permission is held; once it is known, loadTutors builds
 * the featured pager, connects a Google API client for the last location and queues loading of the
 * regular tutors. onConnected stores the coordinates and re-sorts the list. connectedTutorsUirs is
 * shared by both parts to mark connected tutors; onConnect adds to it when the connect dialog
 * reports a new connection, then shows TutorConnectionDialog. refreshTutors re-downloads tutor
 * data and rebuilds both parts.
 */
package com.EvmeVan.ui.tutors;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TutorListActivity extends LtgActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        TutorConnectDialog.OnTutorConnectionListener {

    /**
     * The custom action bar view; tapping it toggles the connect dialog.
     */
    private TextView mTutorConnectBtn;

    private TutorConnectDialog mTutorConnect;

    private TutorAdapter mAdapter;
    private ListView mRegularTutorsList;
    private List<Tutor> regularTutors;
    /**
     * Ids of tutors the user is connected to, filled from UserTutorConnection rows by both init
     * paths and by onConnect; it may hold repeats, which is harmless because it is only checked
     * with contains.
     */
    private ArrayList<String> connectedTutorsUirs;
    /**
     * Both coordinates stay null until onConnected finds a last location; while null the list is
     * not sorted and no distance text is shown.
     */
    private Double userLatitude;
    private Double userLongitude;
    /**
     * Direction of the auto-scroll: true steps to the next, higher page index, false to the
     * previous one.
     */
    private boolean moveLeft = true;
    /**
     * Set true by an idle auto-scroll tick and cleared by any page scroll or selection, so the
     * pager moves only after a whole quiet 3-second interval; since its own move also clears it,
     * automatic moves come at most every other tick, about every 6 seconds.
     */
    private boolean toMove = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True only after a location permission is found granted; it decides whether a location client
     * is built and whether the list is sorted.
     */
    private boolean useLocation = false;

    View.OnClickListener onClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (v.equals(mTutorConnectBtn)) {

                        new AnalyticsEvent("Tutor Screen")
                                .set("Button Type", "Connect")
                                .send();

                        mTutorConnect.toggleVisibility();
                    }
                }
    };

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts true only for a non-empty result, so a cancelled request counts as denied.
        boolean granted = grantResults.length > 0;

        // A denied permission is negative in grantResults. An empty array leaves granted false.
        for (int i : grantResults) {
            if (i < 0) {
                granted = false;
                break;
            }
        }

        // Tutors load either way; without permission they appear in table order with no distances.
        this.useLocation = granted;
        this.loadTutors();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_list);
        setTitle(getResources().getString(R.string.tutors));

        connectedTutorsUirs = new ArrayList<>();

        // Set up the regular tutors list
        this.mRegularTutorsList = (ListView) this.findViewById(R.id.regular_tutors);
        mAdapter = new TutorAdapter();
        this.mRegularTutorsList.setAdapter(mAdapter);

        // Add top bar
        ActionBar actionBar = getActionBar();
        ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        View actionbarView =
                LayoutInflater.from(this).inflate(R.layout.action_bar_tutor_list, null);
        actionBar.setCustomView(actionbarView, layoutParams);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // The root of the inflated action bar layout is itself the TextView used as the button.
        mTutorConnectBtn = (TextView) actionbarView;
        mTutorConnectBtn.setOnClickListener(onClickListener);
        // Built once here and reused by every click of the button through toggleVisibility.
        mTutorConnect = TutorConnectDialog.newInstance(mTutorConnectBtn, this);

        // Location is used if either the fine or the coarse permission is granted; only when both
        // are missing are both requested with code 1, and loading resumes in
        // onRequestPermissionsResult.
        if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)) {

            this.useLocation = true;
            this.loadTutors();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }

        new AnalyticsEvent("Tutors page view").send();
    }

    private void loadTutors() {
        // The featured pager is built at once, while the regular list is loaded through a posted
        // task.
        initFeaturedTutors();

        // The client is only created with permission, so mGoogleApiClient stays null otherwise,
        // which onDestroy checks.
        if (this.useLocation) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();
        }

        loadRegularTutors();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // The fused provider returns null when it has no last known location.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (lastLocation != null) {

            userLatitude = lastLocation.getLatitude();
            userLongitude = lastLocation.getLongitude();

        } else {

            // With no last known location the coordinates stay unset, so the list keeps table
            // order and shows no distances.
            userLatitude = null;
            userLongitude = null;
        }

        // Runs once coordinates are known so the regular list is sorted and rebound with
        // distances.
        initRegularTutors();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    protected void onDestroy() {
        // Null when location was never used, so there is nothing to disconnect.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * A null results map counts as failure; results with no new data call successCallback without
     * rebuilding anything. Both callbacks must be non-null since each path runs one of them.
     */
    public void refreshTutors(final Runnable successCallback, final Runnable failureCallback) {
        Tutor.table.downloadData(new DbTable.ServerDownloadCallback() {
            @Override
            public void onDownload(Map<String, ServerRequest.DownloadResults> results) {
                if (results != null) {
                    if (Tutor.table.isNewDataDownloaded()) {
                        Tutor.table.updateData(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared first because both loaders below append connected ids
                                // again.
                                connectedTutorsUirs.clear();

                                loadRegularTutors();
                                initFeaturedTutors();

                                successCallback.run();
                            }
                        });
                    } else {
                        successCallback.run();
                    }
                } else {
                    failureCallback.run();
                }

            }
        });
    }

    protected void initFeaturedTutors() {

        // This list is captured by the pager adapter below, which reads it for the page count and
        // contents.
        final List<Tutor> featuredTutors =
                Tutor.table.getBy(Tutor.properties.is_featured, true);

        if (featuredTutors.size() > 0) {

            final List<UserTutorConnection> userTutorConnections =
                    UserTutorConnection.table.getAll();

            for (UserTutorConnection userTutorConnection : userTutorConnections) {

                if (userTutorConnection.is_connected.getValue()) {
                    connectedTutorsUirs.add(userTutorConnection.tutor.getStringValue());
                }
            }

            final LtgViewPager featuredTutorsPager =
                    (LtgViewPager) this.findViewById(R.id.featured_tutors);

            // Keeps every featured page attached, because onConnect finds pages by tag.
            featuredTutorsPager.setOffscreenPageLimit(featuredTutors.size());
            featuredTutorsPager.setScrollDuration(600);

            PagerAdapter adapter =
                    new PagerAdapter() {

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            // Each page object is the page view itself, so identity is enough to
                            // match them.
                            return view == object;
                        }

                        @Override
                        public void destroyItem(View collection, int position, Object object) {
                            ((LtgViewPager) collection).removeView((View) object);
                        }

                        @Override
                        public Object instantiateItem(View collection, int position) {

                            // Each page is a tutor card built by createTutorView and tagged with
                            // the tutor id, which onConnect uses to find the card again.
                            Tutor tutor = featuredTutors.get(position);

                            View featuredTutorView = createTutorView(tutor, featuredTutorsPager);

                            featuredTutorView.setTag(tutor.getIdValue());

                            // The arrow in the shared card layout is hidden on featured pages.
                            featuredTutorView.findViewById(R.id.arrow).setVisibility(View.GONE);

                            ((LtgViewPager) collection).addView(featuredTutorView, 0);
                            return featuredTutorView;
                        }

                        @Override
                        public int getCount() {
                            return featuredTutors.size();
                        }
                    };

            featuredTutorsPager.setAdapter(adapter);

            // Every page selection, scroll or scroll-state change clears toMove, postponing the
            // next automatic move.
            featuredTutorsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    toMove = false;

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    toMove = false;

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    toMove = false;

                }
            });

            // Starts the self-repeating 3-second loop that drives the auto-scroll.
            autoMoveFeaturedTutors();

        } else {

            // Hide entire section.
            this.findViewById(R.id.featured_section).setVisibility(View.GONE);
        }
    }

    protected void loadRegularTutors() {

        // A Handler made here posts to the current thread's looper, so the query runs after the
        // current work, such as the rest of onCreate, has finished.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                // Regular tutors are those whose is_featured flag is false; the adapter reads this
                // field directly.
                regularTutors = Tutor.table.getBy(Tutor.properties.is_featured, false);

                final List<UserTutorConnection> userTutorConnections =
                        UserTutorConnection.table.getAll();

                for (UserTutorConnection userTutorConnection : userTutorConnections) {
                    if (userTutorConnection.is_connected.getValue()) {
                        connectedTutorsUirs.add(userTutorConnection.tutor.getStringValue());
                    }
                }

                initRegularTutors();
            }
        });
    }

    protected void initRegularTutors() {

        // Sorting needs both permission and coordinates; otherwise the table order is kept.
        if (this.useLocation && userLatitude != null && userLongitude != null) {

            // Sort by distance.
            Collections.sort(regularTutors, new Comparator<Tutor>() {
                @Override
                public int compare(Tutor lhs, Tutor rhs) {

                    // Distances are recomputed for every comparison; Integer.compareTo puts the
                    // nearest tutor first.
                    Integer distanceA = Util.calcDistance(userLatitude, userLongitude,
                            lhs.latitude.getValue(), lhs.longitude.getValue());

                    Integer distanceB = Util.calcDistance(userLatitude, userLongitude,
                            rhs.latitude.getValue(), rhs.longitude.getValue());

                    return distanceA.compareTo(distanceB);
                }
            });
        }

        mAdapter.notifyDataSetChanged();

        this.findViewById(R.id.tutors_loading_progress).setVisibility(View.GONE);
    }

    /**
     * Overloads taking a View, the shape of a click handler, that discard the boolean result of
     * the private moves.
     */
    public void moveFetaturedTutorsLeft(View v) {
        moveFetaturedTutorsLeft();
    }

    public void moveFetaturedTutorsRight(View v) {
        moveFetaturedTutorsRight();
    }

    /**
     * Example: 2500 distance units divide to 2.5; with MI units that becomes 2.5 × 0.621 = 1.5525,
     * formatted by ##.# as 1.6, giving "1.6 mi". Without coordinates the result is an empty
     * string.
     */
    private String getTutorDistanceToShow(Tutor tutor) {

        String distanceStr = "";

        if (userLatitude != null && userLongitude != null) {

            Util.DistanceUnits units = Util.getDistanceUnits();

            Integer distanceMeters =
                    Util.calcDistance(userLatitude, userLongitude,
                            tutor.latitude.getValue(), tutor.longitude.getValue());

            // Dividing by the double 1000. keeps the fraction; integer division would turn 2500
            // into 2.
            Double valueToShow = distanceMeters / 1000.;
            // 0.621 converts kilometres to miles; other units keep the kilometre value.
            if (units == Util.DistanceUnits.MI) {

                valueToShow = valueToShow * 0.621;
            }

            DecimalFormat df = new DecimalFormat("##.#");

            // The unit label is the enum constant's name in lower case.
            distanceStr =
                    df.format(valueToShow) + " " + units.name().toLowerCase(Locale.US);
        }

        return distanceStr;
    }

    /**
     * Builds a featured card with the same bindings as TutorAdapter.getView, but without a view
     * holder or the shadow background.
     */
    private View createTutorView(final Tutor tutor, ViewGroup root) {

        View view = getLayoutInflater().inflate(R.layout.component_tutor, root, false);


        final String tutorName =
                tutor.first_name.getValue() + " " + tutor.last_name.getValue();

        ((TextView) view.findViewById(R.id.name)).setText(tutorName);

        ((TextView) view.findViewById(R.id.speciality)).setText(tutor.speciality.getValue());

        SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.image);

        // The connect icon is shown exactly when the tutor's id is in connectedTutorsUirs.
        if (connectedTutorsUirs.contains(tutor.getIdValue())) {

            view.findViewById(R.id.connect_icon).setVisibility(View.VISIBLE);

        } else {

            view.findViewById(R.id.connect_icon).setVisibility(View.GONE);
        }

        String place = tutor.city.getValue() + ", " + tutor.country.getValue();
        ((TextView) view.findViewById(R.id.place)).setText(place);

        final String distanceToShow = getTutorDistanceToShow(tutor).trim();

        ((TextView) view.findViewById(R.id.distance)).setText(distanceToShow);

        String path = tutor.avatar.getValue();

        if (!TextUtils.isEmpty(path)) {
            image.setImageURI(Uri.parse(path));
        } else {
            // Passing null clears any image the drawee showed before.
            image.setImageURI(null);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AnalyticsEvent("Tutor Screen")
                        .set("Button Type", "Featured Tutor's Profile")
                        .set("Tutor Name", tutorName)
                        .send();

                Intent intent = new Intent(TutorListActivity.this, TutorActivity.class);
                intent.putExtra("tutor_id", tutor.getIdValue());
                // The distance text goes on to TutorActivity as displayed, so it is empty when no
                // location is known.
                intent.putExtra("tutor_distance", distanceToShow);
                TutorListActivity.this.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Advances to the next, higher page index; returns false on the last page so the auto-scroll
     * can reverse.
     */
    private boolean moveFetaturedTutorsLeft() {

        final LtgViewPager featuredTutorsPager =
                (LtgViewPager) this.findViewById(R.id.featured_tutors);

        int currentItem = featuredTutorsPager.getCurrentItem();

        if (currentItem < featuredTutorsPager.getAdapter().getCount() - 1) {

            featuredTutorsPager.setCurrentItem(currentItem + 1);

            return true;

        } else {

            return false;
        }
    }

    /**
     * Steps back to the previous page; returns false on page 0.
     */
    private boolean moveFetaturedTutorsRight() {

        final LtgViewPager featuredTutorsPager =
                (LtgViewPager) this.findViewById(R.id.featured_tutors);

        int currentItem = featuredTutorsPager.getCurrentItem();

        if (currentItem > 0) {

            featuredTutorsPager.setCurrentItem(currentItem - 1);

            return true;

        } else {

            return false;
        }
    }

    /**
     * Each tick posts the next one, and scheduling stops once the activity is destroyed. Example
     * with three pages moving forward: 0, 1, 2; at page 2 the forward move fails, so the same tick
     * steps back to 1 and flips the direction, then 0, then forward to 1 again.
     */
    private void autoMoveFeaturedTutors() {

        if (!this.isDestroyed()) {

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (toMove) {

                        if (moveLeft) {

                            boolean movedLeft = moveFetaturedTutorsLeft();

                            if (!movedLeft) {

                                // Reached the last one: step back and reverse direction.
                                moveFetaturedTutorsRight();
                                moveLeft = false;
                            }

                        } else {

                            boolean movedRight = moveFetaturedTutorsRight();

                            if (!movedRight) {

                                // Reached the first one: step forward and reverse direction.
                                moveFetaturedTutorsLeft();
                                moveLeft = true;
                            }
                        }
                    } else {
                        toMove = true;
                    }

                    autoMoveFeaturedTutors();
                }
            }, 3000); // Move every 3 seconds
        }
    }

    @Override
    public void onConnect(Tutor tutor) {

        // Recording the id makes every later binding of this tutor show the connect icon.
        connectedTutorsUirs.add(tutor.getIdValue());

        // A regular card is refreshed by rebinding the list; a featured card is found by its tag
        // and its icon is shown directly.
        if (!tutor.is_featured.getValue()) {

            // A regular tutor.
            mAdapter.notifyDataSetChanged();

        } else {

            // Featured tutor.
            final LtgViewPager featuredTutorsPager =
                    (LtgViewPager) this.findViewById(R.id.featured_tutors);

            View tutorView = featuredTutorsPager.findViewWithTag(tutor.getIdValue());

            tutorView.findViewById(R.id.connect_icon).setVisibility(View.VISIBLE);
        }

        TutorConnectionDialog dialog = TutorConnectionDialog.newInstance(tutor);
        // Shown for both kinds of tutor; the dialog dismisses itself after a delay.
        dialog.show(getFragmentManager(), "connection");
    }

    class TutorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero until the posted loader has filled regularTutors, so the list starts empty.
            return regularTutors == null ? 0 : regularTutors.size();
        }

        @Override
        public Tutor getItem(int position) {
            return regularTutors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used; every position reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            TutorViewHolder viewHolder;

            // A new row gets the shadow background and a holder stored in its tag; a recycled row
            // reuses its holder, so every field below is reset for the current tutor.
            if (convertView == null) {

                view = getLayoutInflater().inflate(R.layout.component_tutor, parent, false);
                view.setBackground(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.shadow, null));
                viewHolder = new TutorViewHolder(view);
                view.setTag(viewHolder);

            } else {

                view = convertView;
                viewHolder = (TutorViewHolder) view.getTag();
            }

            final Tutor tutor = getItem(position);

            if (connectedTutorsUirs.contains(tutor.getIdValue())) {

                viewHolder.tutorConnected.setVisibility(View.VISIBLE);

            } else {

                viewHolder.tutorConnected.setVisibility(View.GONE);
            }

            // Set data on the view.
            final String tutorName =
                    tutor.first_name.getValue() + " " + tutor.last_name.getValue();

            viewHolder.tutorName.setText(tutorName);
            viewHolder.tutorSpeciality.setText(tutor.speciality.getValue());

            String place = tutor.city.getValue() + ", " + tutor.country.getValue();
            viewHolder.tutorPlace.setText(place);

            final String distanceToShow = getTutorDistanceToShow(tutor).trim();

            viewHolder.tutorDistance.setText(distanceToShow);

            String path = tutor.avatar.getValue();

            if (!TextUtils.isEmpty(path)) {
                viewHolder.tutorImage.setImageURI(Uri.parse(path));
            } else {
                viewHolder.tutorImage.setImageURI(null);
            }

            // The listener is replaced on every bind so a recycled row opens the tutor it now
            // shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AnalyticsEvent("Tutor Screen")
                            .set("Button Type", "Tutor's Profile")
                            .set("Tutor Name", tutorName)
                            .send();

                    Intent intent = new Intent(TutorListActivity.this, TutorActivity.class);
                    intent.putExtra("tutor_id", tutor.getIdValue());
                    intent.putExtra("tutor_distance", distanceToShow);
                    TutorListActivity.this.startActivity(intent);
                }
            });

            return view;
        }

        /**
         * Caches the child views of a row so recycled rows skip repeated findViewById calls.
         */
        class TutorViewHolder {

            TextView tutorName;
            TextView tutorSpeciality;
            TextView tutorPlace;
            TextView tutorDistance;
            SimpleDraweeView tutorImage;
            ImageView tutorConnected;

            public TutorViewHolder(View view) {

                tutorName = (TextView) view.findViewById(R.id.name);
                tutorSpeciality = (TextView) view.findViewById(R.id.speciality);
                tutorPlace = (TextView) view.findViewById(R.id.place);
                tutorDistance = (TextView) view.findViewById(R.id.distance);
                tutorImage = (SimpleDraweeView) view.findViewById(R.id.image);
                tutorConnected = (ImageView) view.findViewById(R.id.connect_icon);
            }
        }
    }

}
