/*
 * Builds a list of recommended schools for the current user, either synchronously or on an
 * AsyncTask whose result goes to a callback. It reads the user's active profile answers (world
 * region or US states, undergraduate GPA, concentration, concentration category) from the local
 * database and turns each into an SQL condition on the school table. It then queries repeatedly,
 * dropping conditions in a fixed order (average score, GPA, concentration category, concentration,
 * then location for featured requests) while fewer than minResult schools are collected. Every
 * query excludes the user's top schools by resource URI, and when isFeatured is true,
 * featured-priority schools come first, followed by the real-time schools from SchoolsManager.
 * Results are de-duplicated by resource URI, keeping their order, and capped at maxResult.
 */
package com.EvmeVan.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.SchoolConcentration;
import com.EvmeVan.db.content.SchoolConcentrationCategory;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.schools.SchoolsManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeaturedSchools {

    /**
     * Eagerly created single instance; the class keeps no other fields, so every call works only
     * on its own locals.
     */
    private static FeaturedSchools ourInstance = new FeaturedSchools();

    public static FeaturedSchools getInstance() {
        return ourInstance;
    }

    private FeaturedSchools() { }

    public interface FeaturedSchoolsCallback {
        void onFinished(List<School> schools);
    }

    /**
     * Runs the synchronous overload on a new AsyncTask background thread for each call and hands
     * the list to the callback in onPostExecute; with a null callback the result is dropped.
     */
    public void getFeaturedSchools(final int minResult, final int maxResult, final boolean isFeatured, final FeaturedSchoolsCallback callback) {
        new AsyncTask<Void, Void, List<School>>() {
            @Override
            protected List<School> doInBackground(Void... params) {
                return getFeaturedSchools(minResult, maxResult, isFeatured);
            }

            @Override
            protected void onPostExecute(List<School> featuredSchools) {
                super.onPostExecute(featuredSchools);

                if (callback != null) {
                    callback.onFinished(featuredSchools);
                }
            }
        }.execute();
    }

    /**
     * Builds a list of recommended schools, excluding the user's own schools,
     * relaxing the filters step by step until minResult schools are found.
     *
     * @param isFeatured if true, schools are queried only among featured schools
     */
    public List<School> getFeaturedSchools (int minResult, int maxResult, boolean isFeatured) {

        // Collected in priority order: featured-priority schools, then real-time schools, then
        // each query pass in turn.
        List<School> results = new ArrayList<>();

        // Resource URIs of the user's top schools, bound as NOT IN arguments in every query and
        // used to strip the real-time list; a null or empty top list turns the exclusion off.
        List<String> userSchoolsIds = new ArrayList<>();
        List<School> userSchools = SchoolsManager.getInstance().getTopSchools();
        if (userSchools != null && userSchools.size() > 0) {
            for (School school : userSchools) {
                userSchoolsIds.add(school.resource_uri.getValue());
            }
        }

        try {
            // Selects active user answers whose info item is an AppGeneralData row of one type;
            // the single ? is bound to that type's ordinal in each lookup below.
            String query = "SELECT userextrainfo.* FROM userextrainfo LEFT JOIN appgeneraldata " +
                    "WHERE userextrainfo.is_active = 1 AND userextrainfo.info_item = appgeneraldata.resource_uri" +
                    " AND appgeneraldata.type = ?";

            // Condition fragments; an empty string, or null for averageScoreQuery, means the
            // condition is left out, since each is checked with TextUtils.isEmpty before being
            // appended.
            String schoolQuery = "";
                String locationQuery = "";
                String averageGpaQuery = "";
                String concentrationQuery = "";
                String concentrationCategoryQuery = "";
                String averageScoreQuery = null;

                // add location query to the query
                List<UserExtraInfo> worldRegion = UserExtraInfo.table.getElementsByQuery(query,
                        Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.WORLD_REGION.ordinal())));
                if (worldRegion.size() > 0) {
                    // Only the first world-region answer is used.
                    String regionEnumValue = worldRegion.get(0).info_item.get().code.getValue();
                    if (regionEnumValue.equals("US")) { // we have state
                        List<UserExtraInfo> states = UserExtraInfo.table.getElementsByQuery(query,
                                Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.STATE.ordinal())));
                        // Joins every state's English title into an OR chain: the loop covers all
                        // but the last state and the last is appended without a trailing OR, so
                        // states A and B give "country = 'A' OR country = 'B'". Only the first
                        // state answer is checked for NO_PREFERENCE.
                        if (states != null && states.size() > 0 && !states.get(0).info_item.get().code.getValue().equals("NO_PREFERENCE")) {
                            for (int i = 0; i < states.size() - 1 ; i++) {
                                String stateEnumValue = states.get(i).info_item.get().title_english.getValue();
                                locationQuery += School.properties.country.getName() + " = '" + stateEnumValue + "' OR ";
                            }
                            String stateEnumValue = states.get(states.size() - 1).info_item.get().title_english.getValue();
                            locationQuery += School.properties.country.getName() + " = '" + stateEnumValue + "'";

                        }
                    }
                    // Outside the US, or with no usable states, the region code is mapped to the
                    // ordinal of the School.WORLD_REGIONS constant of that name; an unknown code
                    // throws IllegalArgumentException, which the catch below turns into an empty
                    // result because nothing has been collected yet.
                    if (TextUtils.isEmpty(locationQuery)) {
                        regionEnumValue = String.valueOf(School.WORLD_REGIONS.valueOf(regionEnumValue).ordinal());
                        locationQuery += School.properties.world_region.getName() + " = '" + regionEnumValue + "'";
                    }
                }

                // add gpa score to query
                final List<UserExtraInfo> gpa = UserExtraInfo.table.getElementsByQuery(query,
                        Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA.ordinal())));
                // Keeps schools whose average_gpa, cast to real, is at most the user's value; a
                // code with no matching R.string field or a non-numeric first part throws, ending
                // the build through the catch. getInt ignores its argument because R fields are
                // static.
                if (gpa.size() > 0) {
                    // look up the string resource named after the gpa code and take its first value
                    Field field = R.string.class.getField(gpa.get(0).info_item.get().code.getValue());
                    double gpaScore = Double.parseDouble(LtgApp.getInstance().getString(field.getInt(field)).split(",")[0]);
                    averageGpaQuery = "(cast (average_gpa as real)) <= " + gpaScore;
                }

                // add concentration to query

                List<UserExtraInfo> rawRetVal = UserExtraInfo.table.getElementsByQuery(query,
                        Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.CONCENTRATION.ordinal())));
                // Only the first answer of each concentration type is used; no answer leaves its
                // condition out.
                UserExtraInfo concentration = null;
                if (rawRetVal.size() > 0) {
                    concentration = rawRetVal.get(0);
                }

                rawRetVal = UserExtraInfo.table.getElementsByQuery(query,
                        Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.CONCENTRATION_CATEGORY.ordinal())));
                UserExtraInfo concentrationCategory = null;
                if (rawRetVal.size() > 0) {
                    concentrationCategory = rawRetVal.get(0);
                }


                // The answer code is looked up in SchoolConcentration and the school's
                // concentration column is compared to that row's resource URI; with no matching
                // row the condition stays empty.
                if (concentration != null) {
                    final List<SchoolConcentration> concetrationResourceUri = SchoolConcentration.table.getBy(SchoolConcentration.properties.code
                            , concentration.info_item.get().code.getValue());
                    if (concetrationResourceUri != null && concetrationResourceUri.size() > 0) {
                        concentrationQuery += School.properties.concentration.getName() + " == \"" + concetrationResourceUri.get(0).resource_uri.getValue()+"\"";
                    }
                }
                if (concentrationCategory != null) {
                    final List<SchoolConcentrationCategory> concetrationCategoryResourceUri = SchoolConcentrationCategory.table.getBy(SchoolConcentrationCategory.properties.code
                            , concentrationCategory.info_item.get().code.getValue());
                    if (concetrationCategoryResourceUri != null && concetrationCategoryResourceUri.size() > 0) {
                        concentrationCategoryQuery += School.properties.concentration_category.getName() + " == \"" + concetrationCategoryResourceUri.get(0).resource_uri.getValue()+"\"";
                    }
                }

                // The score may be null; the average-score condition, which keeps schools with
                // average_score at most this total, is only built for non-featured requests with a
                // known score.
                Integer totalScore = ScoreManager.getInstance().getTotalScore();

                if (!isFeatured && totalScore != null) {
                    averageScoreQuery = School.properties.average_score.getName() + " <= " + totalScore;
                }

                // Base condition shared by every pass: approved schools that have programs.
                schoolQuery += "SELECT * FROM school WHERE is_approved IS (1) AND havePrograms IS (1)";

                // get featured schools
                if (isFeatured) {

                    // Built before the is_featured and lead_price conditions are appended, so this
                    // pass only requires a featured_priority. When it alone fills maxResult, the
                    // method returns at once and skips everything below.
                    query = schoolQuery + " AND featured_priority IS NOT NULL";

                    List<School> fixed = getSchoolWithoutUserSchools(query, maxResult, userSchoolsIds);
                    if (fixed.size() >= maxResult)
                        return new ArrayList<>(fixed.subList(0, maxResult));
                    else {
                        results.addAll(fixed);
                    }
                }

                // get real-time schools
                List<School> realTimeSchools = new ArrayList<>(SchoolsManager.getInstance().getRealTimeSchools());
                List<School> toBeRemoved = new ArrayList<>();

                for (School school : realTimeSchools) {
                    if (userSchoolsIds.contains(school.resource_uri.getValue())) {
                        toBeRemoved.add(school);
                    }
                }

                realTimeSchools.removeAll(toBeRemoved);

                // In featured mode, enough real-time schools end the build with only those
                // schools; the featured-priority schools gathered above are not part of that
                // return.
                if (isFeatured && realTimeSchools.size() >= maxResult) {
                    return new ArrayList<>(realTimeSchools.subList(0, maxResult));
                }

                // Real-time schools are added whatever their count, so results can exceed
                // maxResult here; the final cap trims them.
                results.addAll(realTimeSchools);

            // In featured mode, every relaxed pass below also requires is_featured and a positive
            // lead_price; the trailing space separates the next clause.
            schoolQuery += (isFeatured ? " AND is_featured IS (1) AND lead_price > 0" : "") +" ";

                // get all schools including location, average score, concentration and average gpa
                StringBuilder queryBuilder = new StringBuilder();

                // add base query
                queryBuilder.append(schoolQuery);

                // add location query
                if (!TextUtils.isEmpty(locationQuery))
                    queryBuilder.append(" AND (").append(locationQuery).append(")");
                // add concentration query
                if (!TextUtils.isEmpty(concentrationQuery))
                    queryBuilder.append(" AND ").append(concentrationQuery);
                // add concentration category query
                if (!TextUtils.isEmpty(concentrationCategoryQuery))
                    queryBuilder.append(" AND ").append(concentrationCategoryQuery);

                // add average score query
                if (!TextUtils.isEmpty(averageScoreQuery))
                    queryBuilder.append(" AND ").append(averageScoreQuery);
                // add gpa query
                if (!TextUtils.isEmpty(averageGpaQuery))
                    queryBuilder.append(" AND ").append(averageGpaQuery);

                // Strictest pass with every available condition, limited to maxResult rather than
                // to the remaining room.
                List<School> currentResults = getSchoolWithoutUserSchools(queryBuilder.toString(), maxResult, userSchoolsIds);

                results.addAll(currentResults);

                // Removes overlap between real-time and queried schools before the size check, so
                // duplicates don't count toward minResult.
                filterResults(results);

                // get all schools excluding the average score
                if (results.size() < minResult) {
                    queryBuilder = new StringBuilder();

                    // add base query
                    queryBuilder.append(schoolQuery);

                    // add location query
                    if (!TextUtils.isEmpty(locationQuery))
                        queryBuilder.append(" AND (").append(locationQuery).append(")");
                    // add concentration query
                    if (!TextUtils.isEmpty(concentrationQuery))
                        queryBuilder.append(" AND ").append(concentrationQuery);
                    // add concentration category query
                    if (!TextUtils.isEmpty(concentrationCategoryQuery))
                        queryBuilder.append(" AND ").append(concentrationCategoryQuery);
                    // add gpa query
                    if (!TextUtils.isEmpty(averageGpaQuery))
                        queryBuilder.append(" AND ").append(averageGpaQuery);

                    // The limit is the remaining room: with maxResult 10 and 3 schools held, at
                    // most 7 rows are fetched.
                    currentResults = getSchoolWithoutUserSchools(queryBuilder.toString(), maxResult - results.size(), userSchoolsIds);

                    results.addAll(currentResults);

                    filterResults(results);
                }

                // get all schools excluding the average score and gpa
                if (results.size() < minResult) {
                    queryBuilder = new StringBuilder();

                    // add base query
                    queryBuilder.append(schoolQuery);

                    // add location query
                    if (!TextUtils.isEmpty(locationQuery))
                        queryBuilder.append(" AND (").append(locationQuery).append(")");
                    // add concentration query
                    if (!TextUtils.isEmpty(concentrationQuery))
                        queryBuilder.append(" AND ").append(concentrationQuery);
                    // add concentration category query
                    if (!TextUtils.isEmpty(concentrationCategoryQuery))
                        queryBuilder.append(" AND ").append(concentrationCategoryQuery);

                    currentResults = getSchoolWithoutUserSchools(queryBuilder.toString(), maxResult - results.size(), userSchoolsIds);

                    results.addAll(currentResults);

                    filterResults(results);
                }

                // get all schools excluding the average score, gpa and concentration category
                if (results.size() < minResult) {
                    queryBuilder = new StringBuilder();

                    // add base query
                    queryBuilder.append(schoolQuery);

                    // add location query
                    if (!TextUtils.isEmpty(locationQuery))
                        queryBuilder.append(" AND (").append(locationQuery).append(")");
                    // add concentration query
                    if (!TextUtils.isEmpty(concentrationQuery))
                        queryBuilder.append(" AND ").append(concentrationQuery);

                    currentResults = getSchoolWithoutUserSchools(queryBuilder.toString(), maxResult - results.size(), userSchoolsIds);

                    results.addAll(currentResults);

                    filterResults(results);
                }


                //  get schools excluding the concentration, concentration category, gpa, average score || we only consider the location now
                if (results.size() < minResult) {

                    queryBuilder = new StringBuilder();
                    queryBuilder.append(schoolQuery);
                    if (!TextUtils.isEmpty(locationQuery))
                        queryBuilder.append(" AND (").append(locationQuery).append(")");

                    currentResults = getSchoolWithoutUserSchools(queryBuilder.toString(), maxResult - results.size(), userSchoolsIds);

                    // Adds schools one at a time only until minResult is reached and skips any
                    // that results already contains; needing 5 with 3 held, at most 2 of the
                    // fetched schools are added.
                    for (int currentSchoolIndex = 0; results.size() < minResult && currentSchoolIndex < currentResults.size(); currentSchoolIndex++) {
                        if (!results.contains(currentResults.get(currentSchoolIndex)))
                            results.add(currentResults.get(currentSchoolIndex));
                    }

                }

                // get featured schools excluding the location
                if (isFeatured && results.size() < minResult) {
                    queryBuilder = new StringBuilder();
                    queryBuilder.append(schoolQuery);

                    // Uses only the base featured conditions, with no location, and fetches
                    // minResult rows; every row is added, leaving overlap and excess to the final
                    // filter and cap.
                    currentResults = getSchoolWithoutUserSchools(queryBuilder.toString(), minResult
                        /* just get the minimum needed results*/, userSchoolsIds);

                    results.addAll(currentResults);
                }

        } catch (Exception e) {
            // On any failure, the schools collected so far are kept and still pass through the
            // final filter and cap.
            Log.e("Ready4", "can't parse coordinates or gpa: " + e.getMessage());
        }

        filterResults(results);

        // An empty list is returned as is; otherwise a copy of the first min(maxResult, size)
        // schools, so 12 schools with maxResult 10 give 10.
        List<School> realResults = results.size() <= 0 ? results : new ArrayList<>(results.subList(0, maxResult > results.size() ? results.size() : maxResult));

        return realResults;
    }

    /**
     * Appends a NOT IN clause with one bound ? per excluded URI and an optional LIMIT, then runs
     * the query with ordering pairs given to School.table.addOrderList; the excluded URIs are the
     * bind arguments.
     */
    private List<School> getSchoolWithoutUserSchools (String query, Integer limit, List<String> uriList) {

        List<School> schools;

        if (uriList != null && uriList.size() > 0) {
            // For three URIs, Arrays.toString gives "[?, ?, ?]" and removing the brackets leaves
            // "?, ?, ?".
            String[]  questionMark = new String[uriList.size()];
            for (int i=0; i<questionMark.length; i++){
                questionMark[i] = "?";
            }

            StringBuilder queryBuilder = new StringBuilder(query);

            queryBuilder.append(" AND resource_uri NOT IN (")
                    .append(Arrays.toString(questionMark).replace("[","").replace("]",""))
                    .append(")");
            // A null limit leaves the LIMIT clause off in this branch.
            if (limit != null) {
                queryBuilder.append(" LIMIT ").append(limit);
            }

            // Ordering keys in this order, featured_priority, us_ranking and lead_price, with the
            // flags false, true, true as read by addOrderList.
            List<Pair<DbElement.DbProperty, Boolean>> propertiesMap = new ArrayList<>();
            propertiesMap.add(new Pair<DbElement.DbProperty, Boolean>(School.properties.featured_priority, false));
            propertiesMap.add(new Pair<DbElement.DbProperty, Boolean>(School.properties.us_ranking, true));
            propertiesMap.add(new Pair<DbElement.DbProperty, Boolean>(School.properties.lead_price, true));

            schools = School.table.addOrderList(propertiesMap)
                    .getElementsByQuery(queryBuilder.toString(), uriList);
        } else {
            // Without exclusions, the ordering omits featured_priority and the limit is appended
            // directly.
            List<Pair<DbElement.DbProperty, Boolean>> propertiesMap = new ArrayList<>();
            propertiesMap.add(new Pair<DbElement.DbProperty, Boolean>(School.properties.us_ranking, true));
            propertiesMap.add(new Pair<DbElement.DbProperty, Boolean>(School.properties.lead_price, true));

            schools = School.table.addOrderList(propertiesMap)
                    .getElementsByQuery(query + " LIMIT " + limit, null);
        }


        return schools;
    }

    /**
     * De-duplicates the caller's list in place by resource URI: LinkedHashMap keeps each URI at
     * its first position, but put replaces the value, so the last School object with that URI is
     * the one kept.
     */
    private void filterResults (List<School> results) {
        Map<String, School> filteredResults = new LinkedHashMap<>();

        for (School school : results) {
            filteredResults.put(school.resource_uri.getValue(), school);
        }

        results.clear();

        for (School school : filteredResults.values()) {
            results.add(school);
        }
    }
}
