/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that offers typed
 * getters and setters plus the preference key names. Two keys are templates: the last-sync key is
 * filled with an endpoint name, and the practice-instruction key is filled with an
 * InstructionsPopup.Instruction name. Each single setter and remove call writes with commit, while
 * clearUserData batches its removals into one editor and writes with apply. Keys not listed in
 * clearUserData, such as sync dates, version status and the default test question count, outlive a
 * user data clear.
 */
package com.EvmeVan.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.EvmeVan.ui.practice.InstructionsPopup;

import java.util.Set;

public class LocalStorage {
    public static final String USER_API_KEY = "user_api_key";
    public static final String POPUP_COUNTER = "popup_counter";
    public static final String TEST_DEFAULT_NUMBER_OF_QUESTIONS = "test_default_number_of_questions";
    public static final String SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_STAGE = "school_matcher_redone_questions_last_stage";
    public static final String SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_QUESTION = "school_matcher_redone_questions_last_question";
    public static final String QOD_SCHOOL_MATCHER_POPUP = "qod_school_matcher_popup";
    public static final String HELP_ANALYTICS_POPUP = "analytics";
    public static final String HELP_BROWSE_TOPICS_BACK_POPUP = "browse_topics_back";
    public static final String HELP_BROWSE_TOPICS_POPUP = "browse_topics";
    public static final String PHONE_AUTH_SHOW = "phone_auth_show";
    public static final String PHONE_AUTH_TWEAK = "phone_auth_tweak";
    public static final String GPN_POPUP_CYCLE_SHOW = "gpn_popup_cycle_show";
    public static final String GPN_DO_NOT_SHOW = "gpn_do_not_show";
    public static final String TEST_CODE = "test_name";
    /**
     * Filled in by getLastSyncDateKey; for example, isStatic true gives "last_sync_date_static"
     * and false gives "last_sync_date_dynamic".
     */
    public static final String LAST_SYNC_DATE = "last_sync_date_%1$s";
    public static final String SCHOLARSHIP_TAKEN_DATE = "scholarship_taken_date";
    public static final String TEST_SELECTED_CATEGORY_ID = "test_selected_category_id";
    public static final String SCHOLARSHIP_SM_DONE = "scholarship_sm_done";
    public static final String LOAN_IS_US = "loan_is_us";
    public static final String LOAN_TYPE = "loan_type";
    public static final String LOAN_AMOUNT = "loan_amount";
    public static final String LOAN_CITIZEN_ANSWERED = "loan_citizen_answered";
    public static final String REAL_TIME_ADDED = "real_time_added";
    public static final String REAL_TIME_ADDED_DATE = "real_time_added_date";
    public static final String KEY_SHOW_WELCOME_CARD = "show_welcome_card";
    public static final String FREE_WEBINAR_JOINED = "free_webinar_joind";
    public static final String PROFILE_EVALUATION_DONE = "profile_evaluation_done";
    public static final String KEY_ACTIVE_VOCABULARY_DECK = "active_vocabulary_deck";
    public static final String SCHOOL_MATCHER_DONE = "school_matcher_done";
    public static final String VERSION_STATUS_DISPLAYED = "version_status_displayed3633";
    public static final String VERSION_STATUS_OBJECT = "version_status_object";
    public static final String PURCHASE_FLOW_STARTED = "purchase_flow_started";
    /**
     * Filled with an Instruction constant's name, giving one key per instruction; clearUserData
     * removes them all.
     */
    public static final String PRACTICE_INSTRUCTION = "practice_instruction_%1$s";
    public static final String FORM_RESPONSES_ID = "form_responses_id";
    public static final String REAL_TIME_RESULT = "real_time_result";
    public static final String HIDE_PRACTICE_TIMER = "hide_practice_timer";

    /**
     * Static, yet assigned only by the private constructor, so getInstance must run before any
     * instance method can use it.
     */
    private static SharedPreferences preferenceManager;
    private static LocalStorage localStorage;

    private LocalStorage() {
        preferenceManager = PreferenceManager.getDefaultSharedPreferences(LtgApp.getInstance());
    }

    /**
     * The first call builds the instance and loads the default preferences for the LtgApp
     * instance; later calls return that same instance.
     */
    public static LocalStorage getInstance() {
        if (localStorage == null)
            localStorage = new LocalStorage();
        return localStorage;
    }

    public static String getLastSyncDateKey(boolean isStatic) {
        return getLastSyncDateKey(isStatic ? "static" : "dynamic");
    }

    public static String getLastSyncDateKey(String endpoint) {
        return String.format(LAST_SYNC_DATE, endpoint);
    }

    // Get / Set
    public String get(String key) {
        return get(key, null);
    }
    public String get(String key, String defValue) {
        return preferenceManager.getString(key, defValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferenceManager.getBoolean(key, defValue);

    }
    /**
     * Returns null when the key is absent, so a missing value can be told apart from a stored 0.
     */
    public Integer getInteger(String key) {
        if (preferenceManager.contains(key))
            return getInteger(key, 0);
        else
            return null;
    }

    public Long getLong(String key, long defValue) {
        return preferenceManager.getLong(key, defValue);

    }

    public int getInt(String key) {
        return preferenceManager.getInt(key, 0);
    }

    public boolean hasKey(String key) {
        return preferenceManager.contains(key);
    }

    /**
     * defValue is unboxed to int for getInt, so it must not be null.
     */
    public Integer getInteger(String key, Integer defValue) {
        return preferenceManager.getInt(key, defValue);
    }

    @SuppressLint("CommitPrefEdits")
    public void set(String key, String value) {
        // commit writes synchronously and its success flag is ignored; the boxed overloads below
        // likewise unbox their value and need it non-null.
        preferenceManager.edit().putString(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void set(String key, Boolean value) {
        preferenceManager.edit().putBoolean(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void set(String key, Integer value) {
        preferenceManager.edit().putInt(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void set(String key, Long value) {
        preferenceManager.edit().putLong(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void set(String key, Set<String> value) {
        preferenceManager.edit().putStringSet(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void remove(String key) {
        preferenceManager.edit().remove(key).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void clearUserData() {
        // Every removal is queued on one editor, so all the listed keys are dropped in a single
        // write.
        SharedPreferences.Editor preferenceEditor = preferenceManager.edit().remove(USER_API_KEY)
                .remove(POPUP_COUNTER)
                .remove(SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_STAGE)
                .remove(SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_QUESTION)
                .remove(QOD_SCHOOL_MATCHER_POPUP)
                .remove(HELP_ANALYTICS_POPUP)
                .remove(HELP_BROWSE_TOPICS_BACK_POPUP)
                .remove(PHONE_AUTH_SHOW)
                .remove(HELP_BROWSE_TOPICS_POPUP)
                .remove(GPN_POPUP_CYCLE_SHOW)
                .remove(GPN_DO_NOT_SHOW)
                .remove(TEST_CODE)
                .remove(SCHOLARSHIP_TAKEN_DATE)
                .remove(LOAN_IS_US)
                .remove(LOAN_TYPE)
                .remove(LOAN_AMOUNT)
                .remove(LOAN_CITIZEN_ANSWERED)
                .remove(SCHOLARSHIP_SM_DONE)
                .remove(REAL_TIME_ADDED)
                .remove(KEY_SHOW_WELCOME_CARD)
                .remove(KEY_ACTIVE_VOCABULARY_DECK)
                .remove(SCHOOL_MATCHER_DONE)
                .remove(PROFILE_EVALUATION_DONE)
                .remove(FORM_RESPONSES_ID);
        // Instruction keys are built from the enum at run time, so every constant's key is
        // cleared, including constants added later.
        for (InstructionsPopup.Instruction instruction : InstructionsPopup.Instruction.values()) {
            String key = String.format(PRACTICE_INSTRUCTION, instruction.name());
            preferenceEditor.remove(key);
        }
        // apply queues the write to disk asynchronously, unlike the commit used by the single
        // setters.
        preferenceEditor.apply();
    }
}
