/*
 * Models the app's single user as one stored row of nullable profile, contact, tutor, locale and
 * plan properties, with enums whose titles are read from app string resources when each enum is
 * first used. UserSingleton wraps a UserTable with a singleton server handler. Both table reset
 * methods read the first stored row, clear its client creation date, run the reset, and write that
 * row back. forceUpdate and updateWithStripe feed server data back through the table's updateData
 * and then keep the local plan and device fields in step.
 */
package com.EvmeVan.db.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbSingleton;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.serverhandlers.LtgServerSingletonHandler;
import com.EvmeVan.util.Util;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends DbElement {
    public final static DbParcelable<User> CREATOR = new DbParcelable<>(User.class);
    public final static UserSingleton singleton = new UserSingleton();

    /**
     * Titles are looked up through LtgApp.getInstance() when the enum is initialised, so the app
     * instance must exist by then; the constructor below stores ordinals, so reordering constants
     * changes the meaning of stored language values.
     */
    public enum Language{
        ENGLISH(LtgApp.getInstance().getString(R.string.english_value)),
        SIMPLIFIED_CHINESE(LtgApp.getInstance().getString(R.string.cn_zh_value)),
        TRADITIONAL_CHINESE(LtgApp.getInstance().getString(R.string.cn_tw_value));

        private String title;

        Language(String title){
            this.title = title;
        }

        public String getTitle(){
            return title;
        }
    }

    /**
     * info_level defaults to Basic.ordinal(), which is 0, so the order of these constants decides
     * the default.
     */
    public enum InfoLevel{
        Basic, Premium;
    }

    public enum Gender{
        Male(LtgApp.getInstance().getString(R.string.male)), Female(LtgApp.getInstance().getString(R.string.female)), Other(LtgApp.getInstance().getString(R.string.other));
        private String title;

        Gender(String title){
            this.title = title;
        }

        public String getTitle(){
            return title;
        }
    }

    /**
     * Mobile, MobileVerbaLNew and MobileQuantNew all share plan number 2, so getPlanNumber cannot
     * tell them apart.
     */
    public enum UserPlan{
        NoPlan(0, "NoPlan"),
        Trial(1, "Trial"),
        Mobile(2, "Mobile"),
        MobileVerbaLNew(2, "MobileVerbal"),
        MobileQuantNew(2, "MobileQuant"),
        Premium(3, "Premium"),
        PremiumLive(4, "PremiumLive");

        private final int planNumber;
        private final String planName;
        UserPlan(int planNumber, String planName){
            this.planNumber = planNumber;
            this.planName = planName;
        }

        public int getPlanNumber() {
            return planNumber;
        }

        /**
         * Uses planName, not the constant name, so MobileVerbaLNew is displayed from
         * "MobileVerbal".
         */
        public String getPlanNameForDisplay(){
            return Util.splitCamelCase(planName);
        }

        /**
         * Matches against the constant's name case-insensitively, not against planName:
         * "mobileverbalnew" returns MobileVerbaLNew, while "MobileVerbal" matches nothing and
         * returns null; a null argument throws NullPointerException.
         */
        public static UserPlan get(String plan){
            for(UserPlan userPlan : values()){
                if(plan.toLowerCase().equals(userPlan.toString().toLowerCase())) return userPlan;
            }

            return null;
        }
    }

    public enum PLATFORM{
        Android, IOS;
    }

    public enum Certainty{
        NO, YES, HAVE_SOME_IDEA;
    }

    public DbString uuid = new DbString("uuid", null);
    /**
     * The row identifier; it starts as "-" rather than null.
     */
    @DbId public DbString resource_uri = new DbString("resource_uri","-");
    public DbBoolean is_staff = new DbBoolean("is_staff", null);
    public DbString device_uuid = new DbString("device_uuid", null);
    public DbInteger language = new DbInteger("language", null);
    public DbInteger schools_and_score_certainty = new DbInteger("schools_and_score_certainty", null);
    public DbBoolean is_schools_visited = new DbBoolean("is_schools_visited", null);
    public DbString first_name = new DbString("first_name", null);
    public DbString last_name = new DbString("last_name", null);
    public DbString email = new DbString("email", null);
    public DbBoolean is_done_onboarding = new DbBoolean("is_done_onboarding", false);
    public DbBoolean is_rate_us = new DbBoolean("is_rate_us", false);
    public DbBoolean is_share = new DbBoolean("is_share", null);
    public DbString avatar = new DbString("avatar", null);
    public DbString nickname = new DbString("nickname", null);
    public DbString city = new DbString("city", null);
    public DbInteger toefl_score = new DbInteger("toefl_score", null);

    public DbString creation_date = new DbString("creation_date", null);
    /**
     * Cleared by the table resets and forceUpdate, and set to the current UTC date in
     * updateWithStripe.
     */
    @DbClientCreationDate public DbString client_creation_date = new DbString("client_creation_date", null);
    public DbInteger platform_last_logged_in = new DbInteger("platform_last_logged_in", null);
    public DbInteger device_last_logged_in = new DbInteger("device_last_logged_in", null);

    public DbString tutor_visited = new DbString("tutor_visited", null);
    public DbString tutor_visited_date = new DbString("tutor_visited_date", null);
    public DbString tutor_contacted = new DbString("tutor_contacted", null);
    public DbString tutor_contacted_date = new DbString("tutor_contacted_date", null);

    public DbInteger info_level = new DbInteger("info_level", InfoLevel.Basic.ordinal());
    public DbInteger gender = new DbInteger("gender", null);
    public DbInteger age = new DbInteger("age", null);
    public DbInteger tuition = new DbInteger("tuition", null);
    public DbBoolean is_military_service = new DbBoolean("is_military_service", null);
    public DbString enrollment_date = new DbString("enrollment_date", null);

    public DbString phone_number = new DbString("phone_number", null);
    public DbString address = new DbString("address", null);
    public DbString zipcode = new DbString("zipcode", null);
    public DbString phone_area_code = new DbString("phone_area_code", null);
    public DbString country = new DbString("country", null);
    public DbString country_code = new DbString("country_code", null);
    public DbString state = new DbString("state", null);
    public DbString state_code = new DbString("state_code", null);
    public DbString digits_uid = new DbString("digits_uid", null);
    public DbBoolean is_phone_verified = new DbBoolean("is_phone_verified", null);

    public DbElementProperty<School> recommended_school = new DbElementProperty<>(School.table, "recommended_school");
    /**
     * Default 0 equals NoPlan's plan number; updateWithStripe overwrites it with the server's
     * integer plan.
     */
    @DbVersion(version = 7037) public DbInteger plan = new DbInteger("plan", 0);

    /**
     * Picks a language ordinal from the default locale: zh_TW matches the traditional check
     * (language zh, country TW) and gives 2; zh_CN or zh_HK fail the country test but contain zh
     * and give 1; en_US gives 0.
     */
    public User(){
        String languageString = Locale.getDefault().getLanguage();
        if(languageString.contains(Locale.TRADITIONAL_CHINESE.getLanguage()) && Locale.getDefault().getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) language.set(Language.TRADITIONAL_CHINESE.ordinal());
        else if(languageString.contains(Locale.SIMPLIFIED_CHINESE.getLanguage())) language.set(Language.SIMPLIFIED_CHINESE.ordinal());
        else language.set(Language.ENGLISH.ordinal());
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(uuid, resource_uri, is_staff, device_uuid, language, schools_and_score_certainty, is_schools_visited, first_name, last_name, email, is_done_onboarding, is_rate_us, is_share, avatar, nickname, city, creation_date, client_creation_date, platform_last_logged_in, device_last_logged_in, tutor_visited, tutor_visited_date, tutor_contacted, tutor_contacted_date, info_level, gender, age, tuition, is_military_service, enrollment_date, phone_number, address, zipcode, phone_area_code, country, country_code, state, state_code, digits_uid, is_phone_verified, toefl_score, recommended_school, plan);
    }

    public static class UserTable extends DbTable<User>{

        public UserTable(){
            super(User.class);
            setServerHandler(new LtgServerSingletonHandler<>(this));
        }

        // Keeps the stored user row across the table reset
        @Override
        public void clearAndSetToUpdate(@NonNull SQLiteDatabase db) {
            // A fresh User is built first, so if the table is empty its constructor defaults,
            // including the locale-based language, are still written back below.
            User user = new User();
            // Reads before the super reset; doing this afterwards would find the table already
            // emptied.
            Cursor cursor = db.rawQuery("select * from "+this, null);
            if(cursor != null){
                // Only the first row is kept; any further rows are dropped by the reset.
                if(cursor.moveToFirst()){
                    user.setValues(cursor);
                    // The saved copy is re-inserted without a client creation date.
                    user.client_creation_date.set(null);
                }

                // Closed before the super call touches the same table.
                cursor.close();
            }
            super.clearAndSetToUpdate(db);
            // Runs after the reset so the saved row survives it; addAll is called with false as
            // its flag.
            addAll(Collections.singleton(user), false,db);
        }

        @Override
        public void clearAndRecreate(@NonNull SQLiteDatabase db) {
            // Same read, clear and re-insert sequence as clearAndSetToUpdate, but around the full
            // recreate; the row must be read before super drops the table.
            User user = new User();
            Cursor cursor = db.rawQuery("select * from "+this, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    user.setValues(cursor);
                    user.client_creation_date.set(null);
                }

                cursor.close();
            }
            super.clearAndRecreate(db);
            addAll(Collections.singleton(user), false,db);
        }
    }

    public static class UserSingleton extends DbSingleton<User>{
        public UserSingleton() {
            super(new UserTable());
        }

        /**
         * Order matters: pending changes are flushed first; then the user's client creation date
         * is cleared and saved, the stored last-sync date for this table's name is removed, and
         * only after the download completes is updateData run, which receives updateCallback; the
         * download results map itself is ignored.
         */
        public void forceUpdate(final Runnable updateCallback){
            flush(new Runnable() {
                @Override
                public void run() {
                    get().client_creation_date.set(null);
                    save(false);
                    LocalStorage.getInstance().remove(LocalStorage.getLastSyncDateKey(getTable().name));
                    getTable().downloadData(new DbTable.ServerDownloadCallback() {
                        @Override
                        public void onDownload(Map<String, ServerRequest.DownloadResults> results) {
                            getTable().updateData(updateCallback);
                        }
                    });
                }
            }) ;
        }

        /**
         * Posts to the server's user/auth path with an ApiKey header built from the current user's
         * email and the stored user_api_key, both read when the request is built.
         */
        public void updateWithStripe(final Runnable updateCallback){
            Ion.with(LtgApp.getInstance())
                    .load("POST", LtgApp.getInstance().getServerUrl() + "user/auth")
                    .addHeader("Authorization", "ApiKey " + User.singleton.get().email.getValue() + ":" + LocalStorage.getInstance().get("user_api_key"))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // The exception argument is never examined; nothing happens unless
                            // both the response and its body are non-null.
                            if(result != null && result.getResult() != null){
                                try {
                                    JSONObject resObj = new JSONObject(result.getResult());
                                    // Wraps the response object as a single downloaded element
                                    // with no deleted ids, dated now in UTC, so it goes through
                                    // the same updateData path as a normal download under the key
                                    // "user".
                                    ServerRequest.DownloadResults downloadResults = new ServerRequest.DownloadResults();
                                    downloadResults.deletedIds = new ArrayList<>();
                                    downloadResults.elements.put(resObj);
                                    downloadResults.getDate = Util.getUtcDate();

                                    Map<String, ServerRequest.DownloadResults> downloadResultsMap = new HashMap<>();
                                    downloadResultsMap.put("user", downloadResults);

                                    getTable().updateData(updateCallback, downloadResultsMap);

                                    // Runs after updateData has been started, so a missing "plan"
                                    // key throws JSONException here and skips the local save
                                    // below, while that update is already under way.
                                    int plan = resObj.getInt("plan");
                                    User user = User.singleton.get();
                                    // Stamps the plan, this device's id and a fresh client
                                    // creation date onto the singleton user before saving it
                                    // through the table.
                                    user.plan.set(plan);
                                    user.device_uuid.set(LtgApp.ANDROID_UID);
                                    user.client_creation_date.set(Util.getUtcDate());
                                    User.singleton.getTable().save(user);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }

    }
}
