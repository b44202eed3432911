/*
 * Defines a general lookup record with English, simplified Chinese and traditional Chinese titles,
 * a type code, an order and codes, synced through an LtgServerHandler. getTitle picks the title
 * for the current user's language.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserInfo;

import java.util.Arrays;
import java.util.List;

public class AppGeneralData extends DbElement {

    public static final AppGeneralDataTable table = new AppGeneralDataTable();
    public static final DbParcelable<AppGeneralData> CREATOR = new DbParcelable<>(AppGeneralData.class);
    public static final AppGeneralData properties = table.getElement();

    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    @DbIndex public DbString title_english = new DbString("title_english", null);
    public DbString title_simplified_chinese = new DbString("title_simplified_chinese", null);
    public DbString title_traditional_chinese = new DbString("title_traditional_chinese", null);
    public DbInteger type = new DbInteger("type", null);
    @DbIndex public DbInteger order = new DbInteger("order", null);
    public DbString code = new DbString("code", null);
    public DbString related_codes = new DbString("related_codes", null);

    public static class AppGeneralDataTable extends DbTable<AppGeneralData> {
        public AppGeneralDataTable() {
            super(AppGeneralData.class);

            setServerHandler(new LtgServerHandler<AppGeneralData>(this));
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(title_english, title_simplified_chinese, title_traditional_chinese, type, order, code, resource_uri, related_codes);
    }

    public enum GeneralDataType {
        ETHNICITY,
        CONCENTRATION,
        WORLD_REGION,
        FINANCIAL_AID,
        NATIVE_LANGUAGE,
        COUNTRY,
        STATE,
        UNDERGRADUATE_MAJOR,
        EDUCATIONAL_BACKGROUND,
        WORK_EXPERIENCE,
        UNDERGRADUATE_GPA,
        TEACHING_FORMAT,
        POST_MBA,
        UNDERGRADUATE_INSTITUTE,
        SCHOOL_SIZE,
        SCHOOL_SETTING,
        SCHOOL_TYPE,
        SCHOOL_PUBLIC_PRIVATE,
        EXTRA_SCHOOL_PREF,
        SELECTIVITY,
        INTENDED_MAJOR,
        MILITARY_SERVICE,
        CONCENTRATION_CATEGORY,
        YEAR_OF_HIGHEST_EDUCATION_COMPLETED,
        PREFERRED_SCHOOL_DISTANCE,
        RN_LICENSE,
        IS_US_CITIZEN,
        HAS_TAKEN_LOAN,
        HAS_TAKEN_TOFEL,
    }

    /**
     * Starts from the English title and overrides it for either Chinese language from UserInfo.
     */
    public String getTitle() {
        User.Language lang = UserInfo.getInstance().getLanguage();
        String res = title_english.getValue();
        if (lang == User.Language.SIMPLIFIED_CHINESE) {
            res = title_simplified_chinese.getValue();
        }

        if (lang == User.Language.TRADITIONAL_CHINESE) {
            res = title_traditional_chinese.getValue();
        }

        // A null or empty translated title falls back to English; for example, a
        // simplified-Chinese user whose row has no simplified title gets title_english.
        if (res == null || res.isEmpty()) {
            res = title_english.getValue();
        }

        return res;
    }
}
