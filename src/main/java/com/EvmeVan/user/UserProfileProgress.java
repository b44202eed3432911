/*
 * Computes a profile-completion score: a fixed sign-up amount, plus a grade for each of the first
 * five top schools chosen, plus the whole school-matcher amount once the matcher is done. update()
 * recomputes the score and the completion flags, while getProgress and the is... getters only
 * report what the last update() found. The maximum for each part is computed separately, so
 * callers can compare the score against it.
 */
package com.EvmeVan.user;

import android.content.res.Resources;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.SchoolsManager;

import java.util.HashSet;
import java.util.List;

public class UserProfileProgress {
    private static final int TOP_SCHOOLS_COUNT_FOR_COMPLETE = 5;

    private static UserProfileProgress sInstance;
    private static final int SIGNUP_PROGRESS = LtgApp.getInstance().getResources().getInteger(R.integer.signup_process);
    /**
     * Static, so it is shared across instances; before any update() it equals the sign-up amount.
     */
    private static int progress = SIGNUP_PROGRESS;
    private Resources resources;
    private boolean completedSchoolMatcher;
    private boolean startedSchoolMatcher;
    private boolean completedTopSchool;

    private UserProfileProgress(){
        resources = LtgApp.getInstance().getResources();
    }

    public static UserProfileProgress getInstance() {
        if(sInstance == null) {
            sInstance = new UserProfileProgress();
        }
        return sInstance;
    }

    public int getProgress(){
        return progress;
    }

    /**
     * Sums the first five entries of top_school_grades, so that array needs at least five entries;
     * this is the most updateTopSchoolProgress can add.
     */
    public int getTopSchoolMaxProgress(){
        int retVal = 0;
        for (int i = 0; i < TOP_SCHOOLS_COUNT_FOR_COMPLETE; i++)
            retVal += resources.getIntArray(R.array.top_school_grades)[i];
        return retVal;
    }
    public int getSchoolMatcherMaxProgress(){
        int retVal = 0;
        retVal += resources.getInteger(R.integer.school_matcher_age);
        retVal += resources.getInteger(R.integer.school_matcher_gender);
        retVal += resources.getInteger(R.integer.school_matcher_date_enrollment);
        retVal += resources.getInteger(R.integer.school_matcher_military);
        retVal += resources.getInteger(R.integer.school_matcher_tuition);
        retVal += resources.getInteger(R.integer.school_matcher_phone);

        int[] grades = resources.getIntArray(R.array.school_matcher_grades);
        HashSet<Integer> types = new HashSet<Integer>();

        // Each extra info type counts only once
        List<AppGeneralData> userExtraInfoList = AppGeneralData.table.getAll();
        // A type at or beyond the grades array length adds nothing; with types 0, 0 and 2, only
        // grades[0] and grades[2] are added.
        for ( AppGeneralData userExtraInfo : userExtraInfoList ) {
            int type = userExtraInfo.type.getValue();
            if (!types.contains(type) && type < grades.length) {
                retVal += grades[type];
                types.add(type);
            }
        }

        return retVal;
    }

    public void update() {
        // Resets to the base first so that repeated calls don't pile up.
        progress = SIGNUP_PROGRESS;
        updateTopSchoolProgress();
        updateSchoolMatcherProgress();
    }

    private void updateTopSchoolProgress() {
        List<School> schools = SchoolsManager.getInstance().getTopSchools();

        // Adds grade i for each school position that exists, capped at five: with three schools,
        // grades 0 through 2 are added.
        for (int i = 0; i < TOP_SCHOOLS_COUNT_FOR_COMPLETE; i++)
            if (schools.size() > i)
                progress += resources.getIntArray(R.array.top_school_grades)[i];

        completedTopSchool = schools.size() >= TOP_SCHOOLS_COUNT_FOR_COMPLETE;
    }

    /**
     * Started and completed are judged separately: a gender or age marks the matcher started but
     * adds nothing, while a recommended school or the stored done flag adds the whole matcher
     * maximum at once.
     */
    private void updateSchoolMatcherProgress() {
        int schoolMatcherProgress = 0;
        startedSchoolMatcher = false;
        completedSchoolMatcher = false;
        User user = User.singleton.get();
        if (user.gender.getValue() != null || user.age.getValue() != null){
            startedSchoolMatcher = true;
        }
        if (User.singleton.get().recommended_school.get() != null ||
                LocalStorage.getInstance().getBoolean("school_matcher_done", false)) {
            completedSchoolMatcher = true;
            schoolMatcherProgress = getSchoolMatcherMaxProgress();
        }

        progress += schoolMatcherProgress;
    }

    public boolean isCompletedTopSchool() {
        return completedTopSchool;
    }

    public boolean isCompletedSchoolMatcher() {
        return completedSchoolMatcher;
    }

    public boolean isStartedSchoolMatcher() {
        return startedSchoolMatcher;
    }
}
