/*
 * Shows filtered schools as markers on a Google map together with a swipeable carousel of school
 * cards, keeping the selected marker and the carousel page in step. showMaps adds the map, and
 * once onMapReady receives it, onFilter rebuilds the markers and the per-location tables, sorts
 * the list and hands it to the carousel, so carousel positions equal indexes in schools. Selecting
 * a marker by tap, swipe or zoomOnSchool goes through checkMarker, which swaps icons and recenters
 * the camera. A map tap or a new filter clears the selection and hides the carousel. The
 * location-keyed maps match only when keys are built from the same coordinate strings, in latitude
 * then longitude order.
 */
package com.EvmeVan.ui.schools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.results.SchoolCarouselMapView;
import com.EvmeVan.ui.schools.results.SchoolResultListView;
import com.EvmeVan.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ExploreMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, SchoolsFilterDialog.OnFilterListener {
    /**
     * Index last scrolled to by showMapItem; -1 before any school was shown.
     */
    int oldIndex = -1;
    private static final int PAGER_POSITION_FIRST = 0;
    private static final int PAGER_POSITION_MIDDLE = 1;
    private static final int PAGER_POSITION_LAST = 2;
    private static final int FRAME_TO_SCROLL = 4;
    private SchoolCarouselMapView mapPager;
    /**
     * List shown in the carousel; after onFilter it is the caller's list object, sorted in place,
     * so pager positions index into it.
     */
    private List<School> schools = new ArrayList<>();
    /**
     * Location key to the school whose marker stands there; when several schools share a location,
     * a featured one (the last seen) takes the slot, otherwise the first one seen keeps it.
     */
    private HashMap<LatLng, School> schoolsList = new HashMap<>();
    /**
     * Location key to the marker drawn there, used to find the marker for a school or a carousel
     * page.
     */
    private HashMap<LatLng, Marker> markersList = new HashMap<>();
    /**
     * Marker currently shown with a selected icon, or null when nothing is selected.
     */
    private Marker selectedMarker;
    /**
     * When true, the next onPageSelected skips marker selection; the flag is cleared after every
     * page change.
     */
    private boolean ignorePageChangeListener = false;
    private Bitmap locationIcon;
    private Bitmap locationIconSelected;
    private Bitmap featuredIcon;
    private Bitmap featuredIconSelected;
    /**
     * Locations that already received a marker during the current onFilter pass.
     */
    private List<LatLng> displayedLocations = new ArrayList<>();
    /**
     * Number of filtered schools per location, counting those that got no marker of their own; a
     * count above 1 makes the selected icon carry that number.
     */
    private HashMap<LatLng, Integer> schoolsAtLocationCounter = new HashMap<>();
    /**
     * Null until onMapReady stores the map; onFilter skips drawing while it is null.
     */
    private GoogleMap googleMap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapPager = (SchoolCarouselMapView) view.findViewById(R.id.map_pager);
        mapPager.setAutoScroll(false);
        mapPager.addOnPageChangedListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping the carousel selects the marker at the shown school's location, so the
                // map follows the carousel.
                if (!ignorePageChangeListener) {
                    School school = schools.get(position);
                    // Coordinates that fail to parse or a missing marker end in an exception that
                    // is swallowed here, so the swipe itself goes on.
                    try {
                        Marker marker = markersList.get(getCoordinatesFromSchool(school));
                        checkMarker(marker);
                    } catch (Exception e) {
                    }
                }
                // Reset after every page change, so a set flag suppresses only one selection.
                ignorePageChangeListener = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mapPager.setSchoolClickListener(new SchoolResultListView.SchoolClickListener() {
            @Override
            public void onSchoolClicked(School school, View view) {
                // The click may arrive after the fragment was detached; isAdded guards the
                // activity cast.
                if (isAdded()) {
                    ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, true, "Explore map");
                }
            }
        });
        // The carousel starts hidden and comes into view only when a school is selected through
        // showMapItem.
        Util.hideToBottom(mapPager);
    }

    /**
     * Parses the school's string coordinates; text that is not a number throws, and both callers
     * in this class catch it.
     */
    private LatLng getCoordinatesFromSchool(School school) {
        Double latitude = Double.parseDouble(school.latitude.getValue());
        Double longitude = Double.parseDouble(school.longitude.getValue());
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns null for a null marker, which makes isLatLngEquals report no match.
     */
    private LatLng getCoordinatesFromMarker(Marker m) {
        LatLng latLng = null;
        if (m != null) {
            Double latitude = m.getPosition().latitude;
            Double longitude = m.getPosition().longitude;
            latLng = new LatLng(latitude, longitude);
        }
        return latLng;
    }

    /**
     * False if either side is null, so an empty selection never equals a marker's position.
     */
    private boolean isLatLngEquals(LatLng l1, LatLng l2) {
        return l1 != null && l2 != null &&
                l1.latitude == l2.latitude && l1.longitude == l2.longitude;
    }

    /**
     * Each call creates a new map fragment in map_container; the map arrives later in onMapReady,
     * which then draws the current school list.
     */
    public void showMaps() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.useViewLifecycleInFragment(true);
        options.compassEnabled(false);
        SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);

        getFragmentManager().beginTransaction()
                .replace(R.id.map_container, mapFragment, "schools_map")
                .commit();
        mapFragment.getMapAsync(this);
    }

    /**
     * Move carousel to show some school
     *
     * @param school - The school to show
     */
    private void showMapItem(School school) {
        // indexOf gives -1 for a school not in the list; that index is passed to the pager
        // unchanged.
        showMapItem(schools.indexOf(school));
    }

    /**
     * Move carousel to show some school
     *
     * @param index - Index of the school
     */
    private void showMapItem(Integer index) {
        mapPager.scrollTopPosition(index);
        // Selecting a school brings the hidden carousel back into view.
        Util.showFromBottom(mapPager);
        oldIndex = index;
    }

    /**
     * Orders the list by longitude, then latitude, then display name; e.g. two schools with the
     * same longitude and latitudes 10 and 20 put the one at 10 first.
     */
    private void sortSchools() {
        Collections.sort(schools, new Comparator<School>() {
            @Override
            public int compare(School lhs, School rhs) {

                int compare = 0;
                // A value that fails to parse leaves compare at 0, so that pair falls through to
                // the next key.
                try {
                    compare = Double.compare(Double.parseDouble(lhs.longitude.getValue()), Double.parseDouble(rhs.longitude.getValue()));
                } catch (Exception e) {
                }
                if (compare == 0) {
                    try {
                        compare = Double.compare(Double.parseDouble(lhs.latitude.getValue()), Double.parseDouble(rhs.latitude.getValue()));
                    } catch (Exception e) {
                    }
                    if (compare != 0) {
                        return compare;
                    } else {
                        // Names decide only when both coordinates tie or fail to parse.
                        return lhs.list_display_name.getValue().compareTo(rhs.list_display_name.getValue());
                    }
                } else {
                    return compare;
                }
            }
        });
    }

    // THE MAP'S LOGIC//

    @Override
    public void onMapReady(GoogleMap map) {
        // Icons are decoded before the listeners are set because checkMarker and drawTextOnIcon
        // draw with them.
        locationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_location);
        featuredIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_featured);
        featuredIconSelected = BitmapFactory.decodeResource(getResources(), R.drawable.your_location_featured);
        locationIconSelected = BitmapFactory.decodeResource(getResources(), R.drawable.your_location_school);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        // Starting view at fixed coordinates; onFilter animates to the schools' bounds when there
        // are any.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.730610, -73.935242), -800000));
        googleMap = map;
        // Draws whatever list was set before the map was ready; an empty list just clears the map.
        onFilter(schools);
    }

    @Override
    public boolean onMarkerClick(Marker m) {
        // set the center of the map to location user selects.
        if (!isAdded() || getView() == null) {
            return false;
        }
        // The marker's position is the key under which onFilter stored its school; returning true
        // consumes the click, so the map's own marker handling does not run.
        School school = schoolsList.get(getCoordinatesFromMarker(m));
        showMapItem(school);
        checkMarker(m);
        return true;
    }

    /**
     * Builds the selected icon with the number of schools at the marker's location drawn in white
     * at its centre, used for locations shared by several schools.
     */
    private void drawTextOnIcon(Marker m) {
        School school = schoolsList.get(getCoordinatesFromMarker(m));
        boolean featured = SchoolsManager.getInstance().isFeaturedSchool(school);
        String schoolsInLocationCount = String.valueOf(schoolsAtLocationCounter.get(getCoordinatesFromMarker(m)));
        // Crops either selected icon to a square as wide as the featured selected icon.
        int size = featuredIconSelected.getWidth();
        Bitmap selectedIcon = Bitmap.createBitmap(featured ? featuredIconSelected : locationIconSelected, 0, 0, size, size);
        // The copy is mutable, which a Canvas needs in order to draw on it.
        selectedIcon = selectedIcon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(selectedIcon);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(28);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        textPaint.getTextBounds(schoolsInLocationCount, 0, schoolsInLocationCount.length(), bounds);
        int xPos = (canvas.getWidth() / 2);
        // Centre-aligned text is drawn from its baseline, so subtracting the bounds' centre puts
        // the glyphs' middle at the icon's middle; e.g. height 100 and bounds -20 to 0 give
        // centerY -10 and baseline 60, so the glyphs span 40 to 60.
        int yPos = (int) ((canvas.getHeight() / 2) - bounds.centerY());
        canvas.drawText(schoolsInLocationCount, xPos, yPos, textPaint);
        setIcon(m, selectedIcon);
    }

    /**
     * Moves the selection to m: restores the previous marker's plain icon, gives m a selected icon
     * and recenters the camera; selecting the marker already selected does nothing.
     */
    private void checkMarker(Marker m) {
        if (!isLatLngEquals(getCoordinatesFromMarker(selectedMarker), getCoordinatesFromMarker(m))) {
            if (selectedMarker != null) {
                School school = schoolsList.get(getCoordinatesFromMarker(selectedMarker));
                boolean featured = SchoolsManager.getInstance().isFeaturedSchool(school);
                setIcon(selectedMarker, featured ? featuredIcon : locationIcon);
            }
            LatLng schoolCoordinates = getCoordinatesFromMarker(m);
            // The count includes schools hidden behind this marker, so three schools at one spot
            // show 3.
            if(schoolsAtLocationCounter.get(schoolCoordinates) > 1) {
                drawTextOnIcon(m);

            } else {
                School school = schoolsList.get(getCoordinatesFromMarker(m));
                boolean featured = SchoolsManager.getInstance().isFeaturedSchool(school);
                setIcon(m, featured ? featuredIconSelected : locationIconSelected);
            }
            selectedMarker = m;
            // The camera follows every new selection, whether it came from a tap, a swipe or
            // zoomOnSchool.
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (!isAdded() || getView() == null) {
            return;
        }
        Util.hideToBottom(mapPager);
        if (selectedMarker != null) {
            School school = schoolsList.get(getCoordinatesFromMarker(selectedMarker));
            boolean featured = SchoolsManager.getInstance().isFeaturedSchool(school);
            setIcon(selectedMarker, featured ? featuredIcon : locationIcon);
            selectedMarker = null;
        }
    }

    /**
     * Method for filtered list of schools
     *
     * @param filteredSchools new filtered list
     */
    @Override
    public void onFilter(List<School> filteredSchools) {
        onMapClick(null);
        // A null list keeps the previous schools and markers.
        if (filteredSchools == null) return;
        schoolsAtLocationCounter.clear();
        try {
            // Stored even when the map is not ready, so onMapReady can draw it later.
            schools = filteredSchools;
            if (googleMap != null) {
                googleMap.clear();
                displayedLocations = new ArrayList<>();
                if (filteredSchools.size() > 0) {
                    BitmapDescriptor defaultMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_location);
                    BitmapDescriptor featuredMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_featured);
                    // One bounds builder and one marker count per world region; world_region
                    // values index these arrays.
                    LatLngBounds.Builder boundsBuilders[] = new LatLngBounds.Builder[School.WORLD_REGIONS.values().length];
                    int boundsCounts[] = new int[boundsBuilders.length];

                    for (int i = 0; i < boundsBuilders.length; i++) {
                        boundsBuilders[i] = new LatLngBounds.Builder();
                        boundsCounts[i] = 0;
                    }
                    for (School school : filteredSchools) {
                        try {
                            int index = school.world_region.getValue();
                            // Despite the variable names, the key is built as (latitude,
                            // longitude), the same order as getCoordinatesFromSchool, so lookups
                            // from either side match.
                            double longitude_d = Double.parseDouble(school.latitude.getValue());
                            double latitude_d = Double.parseDouble(school.longitude.getValue());

                            LatLng locatonAsKey = new LatLng(longitude_d, latitude_d);

                            // Counted before the duplicate check, so schools that get no marker
                            // still add to their location's number.
                            if (!schoolsAtLocationCounter.containsKey(locatonAsKey)) {
                                schoolsAtLocationCounter.put(locatonAsKey, 1);
                            } else {
                                schoolsAtLocationCounter.put(locatonAsKey, schoolsAtLocationCounter.get(locatonAsKey) + 1);
                            }

                            // A later non-featured school at an already marked location adds no
                            // marker; a featured one replaces the marker there.
                            if (displayedLocations.contains(locatonAsKey) && !SchoolsManager.getInstance().isFeaturedSchool(school))
                                continue;
                            schoolsList.put(locatonAsKey, school);

                            // Removes the marker already at this location so the featured marker
                            // is not drawn over another one.
                            if(SchoolsManager.getInstance().isFeaturedSchool(school)){
                                Marker oldMarker = markersList.get(locatonAsKey);
                                if (oldMarker != null) {
                                    oldMarker.remove();
                                }
                                markersList.remove(locatonAsKey);
                            }

                            boolean featured = SchoolsManager.getInstance().isFeaturedSchool(school);
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .icon(featured ? featuredMarker : defaultMarker)
                                    .position(locatonAsKey)
                                    .anchor(0.5f, 0.5f)
                            );
                            markersList.put(locatonAsKey, marker);
                            // Only schools whose marker was added extend their region's bounds.
                            boundsBuilders[index].include(marker.getPosition());
                            boundsCounts[index]++;

                            displayedLocations.add(locatonAsKey);
                        } catch (Exception e) {
                        }
                    }
                    int padding = Util.convertToPixels(50); // offset from edges of the map in pixels
                    int maxPoints = 0;
                    int biggestIndex = 0;
                    // Strict > keeps the lowest index on ties; e.g. counts 3, 5, 5 choose region
                    // 1.
                    for (int i = 0; i < boundsCounts.length; i++) {
                        if (boundsCounts[i] > maxPoints) {
                            maxPoints = boundsCounts[i];
                            biggestIndex = i;
                        }
                    }
                    // The camera fits only the region with most markers, so markers in other
                    // regions can lie off screen.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilders[biggestIndex].build(), padding);
                    googleMap.animateCamera(cu, 2000, null);
                    // schools is the same list object as filteredSchools here, so the carousel
                    // receives it sorted.
                    sortSchools();
                    mapPager.setSchools(filteredSchools);
                }
            }
        } catch (Exception e) {
            // Any failure while drawing still gives the carousel the current list.
            mapPager.setSchools(schools);
        }
    }

    /**
     * Re-centres the anchor with each icon change; errors from the marker are ignored.
     */
    private void setIcon(Marker marker, Bitmap icon) {
        try {
            marker.setAnchor(0.5f, 0.5f);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        } catch (Exception e) {
        }
    }

    /**
     * Hides the carousel if another school is selected, animates to this school at zoom level
     * zoomIndex, then selects its marker once the animation should be over.
     */
    public void zoomOnSchool(School school, int zoomIndex) {

        if(selectedMarker != null) {
            School oldSchool = schoolsList.get(getCoordinatesFromMarker(selectedMarker));
            // Reference comparison: only the same School object as the selected marker's counts as
            // the same school.
            if(school != oldSchool) {
                Util.hideToBottom(mapPager);
            }
        }
        final LatLng latLng;
        try {
            latLng = getCoordinatesFromSchool(school);
        } catch (Exception e) {
            // A school whose coordinates do not parse leaves the camera where it is.
            return;
        }
        final CameraUpdate locationAndZoom = CameraUpdateFactory.newLatLngZoom(latLng, zoomIndex);
        LatLng currentLatLng = googleMap.getCameraPosition().target;
        float[] distanceResult = new float[1];
        Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, latLng.latitude, latLng.longitude, distanceResult);
        // Duration grows with the natural log of the distance in metres, 200 ms per whole step;
        // e.g. 1000 m gives ln 6.9, truncated to 6, so 1200 ms.
        int animationDuration = ((int) Math.log(distanceResult[0])) * 200;
        // Distances under about 3 m give a duration of 0 or less, which is raised to 10 ms.
        if(animationDuration <= 0) animationDuration = 10;
        googleMap.animateCamera(locationAndZoom, animationDuration, null);

        // A Handler made here posts to the calling thread's looper, so the delayed click runs on
        // that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after the animation and selects the marker as a tap would, which
                // also shows the school in the carousel; the key comes from the same coordinate
                // strings as the one built in onFilter.
                Marker schoolMarker = markersList.get(latLng);
                onMarkerClick(schoolMarker);
            }
        }, animationDuration + 100);
    }
}
