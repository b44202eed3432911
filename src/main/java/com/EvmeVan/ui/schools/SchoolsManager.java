/*
 * Keeps the app-wide school lists a user sees: real-time matches parsed from a comma-separated id
 * string, featured schools fetched through FeaturedSchools, a short fixed featured list picked
 * from those two, and the user's active top schools read from UserSchool rows. Top schools take
 * precedence: a school already in the top list is left out of the real-time and fixed featured
 * lists when they are built, so top schools should be loaded before real-time results arrive.
 * Changing the top schools reloads the featured list, and each setter of the three lists posts an
 * EventBus event so screens can refresh. All state lives in the single instance and is shared by
 * every caller.
 */
package com.EvmeVan.ui.schools;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.FeaturedSchools;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class SchoolsManager {

    private static SchoolsManager ourInstance = new SchoolsManager();

    public static SchoolsManager getInstance() {
        return ourInstance;
    }

    // Real Time
    private static final long REAL_TIME_EXPRIATION_TIME = 4320000L;
    /**
     * Null until loadRealTime gets a non-empty string, so updateRealTimeUpdated must not run
     * before that.
     */
    private String[] currentResult;
    /**
     * Taken at the start of loadRealTime, so the reported duration covers the comparison and the
     * database lookup.
     */
    private long startRealTimeCall;
    private boolean isRealTimeUpdated;

    // Ranking
    private final List<School> realTimeSchools = new ArrayList<>();
    private List<School> featuredSchools = new ArrayList<>();
    private Set<String> featuredSchoolIds = new LinkedHashSet<>();
    private List<School> fixedFeaturedSchools = new ArrayList<>();
    private List<School> topSchools = new ArrayList<>();
    private LinkedHashSet<String> topSchoolsIds = new LinkedHashSet<>();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int maxSelectionForRealTime = 3;

    private SchoolsManager() {
    }

    //region REAL TIME
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    public void loadFeatures() {
        int source = 0;
        loadFeatures(source);
    }

    public void loadFeatures(final int source) {
        // The callback hands the list to setFeaturedSchools, which rebuilds the fixed featured
        // list and posts a FeaturedEvent carrying source.
        FeaturedSchools.getInstance().getFeaturedSchools(3, 10, true, new FeaturedSchools.FeaturedSchoolsCallback() {
            @Override
            public void onFinished(List<School> featureSchoolsList) {
                setFeaturedSchools(featureSchoolsList, source);
            }
        });
    }

    public void updateRealTimeUpdated() {
        // Result updated?
        Arrays.sort(currentResult);
        String[] previousResult = LocalStorage.getInstance().get("real_time_result", "").split(",");
        Arrays.sort(previousResult);
        // Defaults to now when nothing is stored, so a missing date gives an elapsed time near
        // zero and never triggers expiry by itself.
        long lastUpdateTime = LocalStorage.getInstance().getLong("real_time_added_date", System.currentTimeMillis());
        isRealTimeUpdated = previousResult.length <= 0 || !Arrays.equals(previousResult, currentResult);
        isRealTimeUpdated |= (System.currentTimeMillis() - lastUpdateTime) > REAL_TIME_EXPRIATION_TIME;
        // The new result is stored before the flag below is cleared, so the next call compares
        // against this result.
        LocalStorage.getInstance().set("real_time_result", TextUtils.join(",", currentResult));

        // Clearing the stored flag makes isRealTimeResultUpdated return true until the flag is set
        // again.
        if (LocalStorage.getInstance().getBoolean("real_time_added") && isRealTimeUpdated) {
            LocalStorage.getInstance().set("real_time_added", Boolean.valueOf(false));
        }
    }

    public void loadRealTime(final String schoolsIdsString, final RealTimeCallSource source) {
        startRealTimeCall = System.currentTimeMillis();
        if (TextUtils.isEmpty(schoolsIdsString)) {
            // Empty input clears the real-time list without touching currentResult or the stored
            // result.
            setRealTimeSchools(Collections.<School>emptyList());
        } else {
            currentResult = schoolsIdsString.split(",");
            updateRealTimeUpdated();

            List<String> schoolIds = Arrays.asList(currentResult);

            // A string of only commas, such as ",,", splits to an empty array and lands in the
            // else branch.
            if (schoolIds.size() > 0) {

                // Get the Schools
                List<School> edSchools = School.table.getBy(School.properties.id, schoolIds);
                // Schools already in the top list are dropped here, so the count sent below can be
                // larger than the list kept.
                setRealTimeSchools(edSchools);

                // Send event
                new AnalyticsEvent("RealTimeSchoolsResults")
                        .set("Count", Integer.valueOf(schoolIds.size()), false)
                        .set("Source", source.toString())
                        .set("Total Duration", Long.valueOf(System.currentTimeMillis() - startRealTimeCall))
                        .setProfileAttribute(Integer.valueOf(schoolIds.size())).send();
            } else {
                setRealTimeSchools(new ArrayList<School>());
            }
        }
    }

    /**
     * Always passes an empty string, so this only clears the real-time list and posts the event.
     */
    public void loadRealTime(final RealTimeCallSource source) {
        loadRealTime("", source);
    }

    /**
     * Ids come back in the order of the filtered real-time list, with top schools already removed.
     */
    public String[] getRealTimeResultIds() {
        String[] schoolsIds = new String[realTimeSchools.size()];
        for (int i = 0; i < schoolsIds.length; i++) {
            schoolsIds[i] = realTimeSchools.get(i).id.getValue();
        }
        return schoolsIds;
    }

    public boolean isRealTimeResultUpdated() {
        // True when the added flag is unset or the last comparison found a change or expiry.
        return !LocalStorage.getInstance().getBoolean("real_time_added") || isRealTimeUpdated;
    }

    public int getMaxSelectionForRealTime() {
        return maxSelectionForRealTime;
    }

    public void setMaxSelectionForRealTime(int maxSelectionForRealTime) {
        this.maxSelectionForRealTime = maxSelectionForRealTime;
    }

    public List<School> getRealTimeSchools() {
        return realTimeSchools;
    }

    /**
     * The fixed featured list is not rebuilt here; it changes only when featured or top schools
     * are set.
     */
    private void setRealTimeSchools(List<School> realTimeSchools) {
        this.realTimeSchools.clear();

        for (School school : realTimeSchools) {
            if (!topSchools.contains(school)) {
                this.realTimeSchools.add(school);
            }
        }

        // Notify
        EventBus.getDefault().postSticky(new RealTimeEvent());
    }

    public static class RealTimeEvent {
    }

    /**
     * Its nested School shadows the imported School type and holds only a string id.
     */
    private class RealTimeResponse {
        List<School> schools;
        int dispatch_quota_left;

        /**
         * Joins ids with commas, the same format loadRealTime splits.
         */
        String getSchoolsIds() {
            String[] ids = new String[schools.size()];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = schools.get(i).id;
            }

            return TextUtils.join(",", ids);
        }

        class School {
            String id;
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    //endregion

    //region SCHOOL MATCHER (FEATURED)

    //------------------------------------------------------------------------------------------------------------------------------------------------------
    public List<School> getFeaturedSchools() {
        // The field is replaced on each update, so a list returned earlier is not refreshed.
        return featuredSchools;
    }

    private void setFeaturedSchools(List<School> featuredSchools, int source) {
        // The callback's list is kept as given, not copied.
        this.featuredSchools = featuredSchools;

        updateFixedFeatured();

        // Notify
        EventBus.getDefault().post(new FeaturedEvent(source));
    }

    /**
     * With two or more real-time schools it keeps the first two not in the top list, e.g.
     * real-time [A, B, C] with B a top school gives [A]; with exactly one it keeps that school
     * plus the first featured school if it has a featured priority and is not a top school; with
     * none the list stays empty.
     */
    private void updateFixedFeatured() {
        fixedFeaturedSchools.clear();

        int rtSize = realTimeSchools.size();
        if (rtSize > 1) {
            for (int i = 0; i < realTimeSchools.size() && i < 2; i++) {
                School school = realTimeSchools.get(i);
                // The top list may have changed since the real-time list was filtered, so it is
                // checked again.
                if (!topSchools.contains(school)) {
                    fixedFeaturedSchools.add(school);
                }
            }

        } else if (rtSize > 0) {

            School school = realTimeSchools.get(0);
            fixedFeaturedSchools.add(school);

            if (featuredSchools.size() > 0) {
                school = featuredSchools.get(0);
                if (school.featured_priority.getValue() != null && !topSchools.contains(school)) {
                    fixedFeaturedSchools.add(school);
                }
            }
        }

        // Ids are rebuilt from the whole featured list, not just the fixed picks.
        featuredSchoolIds.clear();
        for (School school : featuredSchools) {
            featuredSchoolIds.add(school.resource_uri.getValue());
        }
    }

    public boolean isFeaturedSchool(School school) {
        // Matches by resource URI, not by object equality.
        return featuredSchoolIds.contains(school.resource_uri.getValue());
    }

    public static class FeaturedEvent {
        public FeaturedEvent(int source) {
            this.source = source;
        }

        public FeaturedEvent() {
            this(0);
        }

        /**
         * Zero when built with the no-argument constructor, the same value loadFeatures() passes.
         */
        int source;
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    //endregion

    public enum RealTimeCallSource {
        SCHOOL_MATCHER, SNAKE, PUSH;


        @Override
        public String toString() {
            // This text is what loadRealTime sends as the analytics Source value.
            return Util.splitCamelCase(name());
        }
    }

    //region TOP SCHOOLS
    //------------------------------------------------------------------------------------------------------------------------------------------------------

    public List<School> getTopSchools() {
        return topSchools;
    }

    private void setTopSchools(ArrayList<School> userSchools) {
        // Replaces the list reference, so a list returned earlier by getTopSchools goes stale.
        this.topSchools = userSchools;

        // Update the Ids
        topSchoolsIds.clear();
        for (School school : topSchools) {
            topSchoolsIds.add(school.resource_uri.getValue());
        }

        // Refetching featured schools lets their callback rebuild the fixed list against the new
        // top set.
        loadFeatures();

        EventBus.getDefault().postSticky(new TopSchoolsEvent());
    }

    public void updateTopSchools() {
        List<UserSchool> userSchools = UserSchool.table.getBy(UserSchool.properties.is_active, true);

        ArrayList<School> toBeAdded = new ArrayList<>();
        for (UserSchool userSchool : userSchools) {
            toBeAdded.add(userSchool.school.get());
        }

        setTopSchools(toBeAdded);
        // Rebuilds the fixed list now from the featured list already held, whatever the featured
        // callback does.
        updateFixedFeatured();
    }

    public void addTopSchool(School school) {
        String consent = null;
        // Falls back to a null consent when the school has no consent or its body is null.
        if (school.consent.get() != null && school.consent.get().body.getValue() != null) {
            consent = school.consent.get().body.getValue();
        }

        addTopSchool(school, consent);
    }

    public void addTopSchool(final School school, String consent) {
        List<UserSchool> userSchools = UserSchool.table.getBy(school);

        // Counts every UserSchool row, inactive ones too; with three rows of which one is
        // inactive, the new rank is 4.
        int rank = UserSchool.table.getAll().size() + 1;

        if (userSchools.size() > 0) {
            // Set active
            UserSchool userSchool = userSchools.get(0);

            // An already active school is left as it is; the top lists are still refreshed below.
            if (!userSchool.is_active.getValue()) {
                userSchool.rank.set(rank);
                userSchool.is_active.set(true);

                userSchool.client_creation_date.set(Util.getUtcDate());
                userSchool.device_uuid.set(LtgApp.ANDROID_UID);

                if (consent != null) {
                    userSchool.consent.set(consent);
                }

                UserSchool.table.save(userSchool);
            }
        } else {
            // Create a new UserSchool ranked after the existing ones
            UserSchool userSchool = new UserSchool(rank, school);

            userSchool.client_creation_date.set(Util.getUtcDate());
            userSchool.device_uuid.set(LtgApp.ANDROID_UID);

            if (consent != null) {
                userSchool.consent.set(consent);
            }

            UserSchool.table.add(userSchool);
            // Flushed before updateTopSchools queries active rows, so the new row is part of the
            // result.
            UserSchool.table.flush();

            UserInfo.getInstance().initPopups();
        }

        // Runs on every path, so the top and fixed featured lists and the event follow each call.
        updateTopSchools();
    }

    public void removeTopSchool(School school) {
        String date = Util.getUtcDate();

        List<UserSchool> schools = UserSchool.table.getBy(school);
        if (schools != null && schools.size() > 0) {
            final UserSchool schoolToRemove = schools.get(0);

            if (schoolToRemove.is_removable.getValue()) {
                schoolToRemove.is_active.set(false);
                // Clamps the rank to at least 1, e.g. 0 becomes 1 and 5 stays 5.
                schoolToRemove.rank.set(schoolToRemove.rank.getValue() > 1 ? schoolToRemove.rank.getValue() : 1); // Ensure it's > 0
                schoolToRemove.client_creation_date.set(date);
                schoolToRemove.device_uuid.set(LtgApp.ANDROID_UID);

                UserSchool.table.save(schoolToRemove);

                // The remaining active schools are renumbered 1 to n in rank order, closing the
                // gap: ranks [1, 3, 4] become [1, 2, 3].
                List<UserSchool> userSchools = UserSchool.table.addOrder(UserSchool.properties.rank).getBy(UserSchool.properties.is_active, true);

                for (int i = 0; i < userSchools.size(); i++) {
                    UserSchool userSchool = userSchools.get(i);
                    userSchool.rank.set(i + 1);
                    // Each renumbered row gets the same timestamp as the removed one.
                    userSchool.client_creation_date.set(date);
                    userSchool.device_uuid.set(LtgApp.ANDROID_UID);

                    UserSchool.table.save(userSchool);
                }

                // Track
                new AnalyticsEvent("School Click").set("Remove", schoolToRemove.school.get().name.getValue(), false).increment("School Click - Remove").send();
            } else {
                // Not removable: tell the user (a dialog needs the screen's window, not the application's)
                new AlertDialog.Builder(LtgApp.getInstance().getCurrentActivity())
                        .setMessage(LtgApp.getInstance().getString(R.string.top_school_no_remove_dialog, schoolToRemove.school.get().name.getValue()))
                        .setNeutralButton(R.string.choice_ok, null)
                        .show();
            }
        }

        // Runs even when no row matched or the school was not removable.
        updateTopSchools();
    }

    public void openSchoolPage(String source) {
    }

    public boolean isTopSchool(School school) {
        // Matches by resource URI, not by object equality.
        return topSchoolsIds.contains(school.resource_uri.getValue());
    }

    public static class TopSchoolsEvent {
    }

    public List<School> getFixedFeaturedSchools() {
        // Cleared and refilled in place, so the returned list reflects later rebuilds.
        return fixedFeaturedSchools;
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    //endregion
}
