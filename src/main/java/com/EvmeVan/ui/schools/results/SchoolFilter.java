/*
 * Builds SQL from the user's stored profile answers to select approved schools that have programs,
 * runs it, and then reorders the rows in memory by how closely each school matches those answers.
 * A Builder gathers include conditions, exclude conditions, sort params, a limit, a title, a
 * priority and a code, and build() turns them into a SchoolFilter. getSchools() calls getQuery(),
 * which turns each FilterCondition into a WHERE fragment by reading UserExtraInfo answers through
 * BASE_USER_EXTRA_INFO_QUERY, and then appends an exclusion list, ORDER BY and LIMIT. Unless a
 * US_RANKING sort param is present, sort() then applies a multi-key comparator. The list is
 * wrapped in a SchoolFilterResult whose title may have been rewritten by the condition helpers.
 */
package com.EvmeVan.ui.schools.results;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.SchoolConcentration;
import com.EvmeVan.db.content.SchoolConcentrationCategory;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * {@link SchoolFilter} queries schools from the SQLite database
 * <p/>
 * example usage:
 * <pre>
 * SchoolFilter.SchoolFilterResult result = SchoolFilter.with(SchoolFilter.FilterCondition.AVERAGE_SCORE,
 *                                                 SchoolFilter.FilterCondition.TEST_REQUIRED)
 *                                                 .withLimit(10)
 *                                                 .withSortParams(new SchoolFilter.SortParam(SchoolFilter.SortCondition.AVERAGE_SCORE,
 *                                                                 SchoolFilter.ORDER_ASC))
 *                                                 .build()
 *                                                 .getSchools();
 * </pre>
 */
public class SchoolFilter {
    /**
     * Values for SortParam.order. Only ORDER_DSC changes the SQL, by appending DESC, so any other
     * value sorts ascending.
     */
    public static final int ORDER_ASC = 0;
    public static final int ORDER_DSC = 1;

    /**
     * Root of every query. DISTINCT is needed because the LEFT JOIN with program produces one row
     * per program, while several conditions filter on program columns. Only schools flagged as
     * approved and as having programs pass.
     */
    private final String BASE_QUERY;
    /**
     * Reads the user's active answers whose info_item points at an AppGeneralData row of the type
     * bound to the single ? parameter. Callers pass a GeneralDataType ordinal as a string.
     */
    private final String BASE_USER_EXTRA_INFO_QUERY;

    /**
     * Public and mutable. changeTitle swaps a condition's enum name inside it, so placeholders
     * such as REGION are only filled in after getQuery has run.
     */
    public String title;
    private int priority;
    private String code;
    private final Collection<FilterCondition> conditions;
    private Collection<SortParam> sortParams;
    private Collection<FilterCondition> excludeConditions;
    /**
     * Null means no LIMIT clause is appended.
     */
    private Integer limit;

    private SchoolFilter(Builder builder) {
        this.BASE_QUERY = "SELECT DISTINCT school.* FROM school LEFT JOIN program ON program.school = school.resource_uri WHERE " +
                School.table + "." + School.properties.is_approved + " IS (1)" +
                " AND " + School.table + "." + School.properties.havePrograms + " IS (1)";

        // The LEFT JOIN has no ON clause. The info_item = resource_uri match in WHERE acts as the
        // join condition.
        this.BASE_USER_EXTRA_INFO_QUERY = "SELECT " + UserExtraInfo.table + ".*" +
                " FROM " + UserExtraInfo.table +
                " LEFT JOIN " + AppGeneralData.table +
                " WHERE " + UserExtraInfo.table + "." + UserExtraInfo.properties.is_active + " = 1" +
                " AND " + UserExtraInfo.table + "." + UserExtraInfo.properties.info_item + " = " + AppGeneralData.table + "." + AppGeneralData.properties.resource_uri +
                " AND " + AppGeneralData.table + "." + AppGeneralData.properties.type + " =?";
        conditions = builder.conditions;
        sortParams = builder.sortParams;
        excludeConditions = builder.excludeConditions;
        limit = builder.limit;
        title = builder.title;
        // A filter built without withPriority gets priority 0.
        priority = builder.priority != null ? builder.priority : 0;
        code = builder.code;
    }

    /**
     * Entry point for building a filter. The Builder copies the varargs into its own list.
     */
    public static Builder with(FilterCondition... filterConditions) {
        return new Builder(filterConditions);
    }

    /**
     * Each call re-reads the user's answers, so results follow the current profile, and the title
     * can be rewritten again.
     */
    public SchoolFilterResult getSchools() {
        String query = getQuery();

        List<School> schools = School.table.getElementsByQuery(query, null);

        // A US_RANKING sort param keeps the SQL ORDER BY as the final order. Otherwise
        // Collections.sort, which is stable, reorders the rows, and the SQL order only survives
        // among schools the comparator ties.
        boolean sort = true;
        if (sortParams != null) {
            for (SortParam sortParam : sortParams) {
                if (sortParam.condition.equals(SortCondition.US_RANKING))
                    sort = false;
            }
        }
        // sort() reorders the list in place, so its return value is not needed here.
        if (sort)
            sort(schools);
        return new SchoolFilterResult(title, priority, schools, code);
    }

    /**
     * Loads the user's concentration, concentration category, region, states and teaching format
     * once, precomputes lookup maps, and then sorts with a comparator that uses them. Keys apply
     * in this order: real-time schools, location match (skipped under ONLINE), concentration
     * category match, concentration match, and finally schools with online programs placed last
     * unless the user chose Online.
     */
    private List<School> sort(List<School> schools) {
        UserExtraInfo concentration = null;
        UserExtraInfo concentrationCategory = null;
        // Only the first stored answer of each type is used.
        List<UserExtraInfo> rawRetVal = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.CONCENTRATION.ordinal())));

        if (rawRetVal.size() > 0) {
            concentration = rawRetVal.get(0);
        }

        rawRetVal = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.CONCENTRATION_CATEGORY.ordinal())));
        if (rawRetVal.size() > 0) {
            concentrationCategory = rawRetVal.get(0);
        }
        List<String> states = new ArrayList<>();

        List<UserExtraInfo> worldRegion = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.WORLD_REGION.ordinal())));
        // The region is matched by its English title here, while getRegionQuery matches by code.
        // With no region answer this is an empty string, so the location key only splits schools
        // whose country equals that string.
        final String regionEnumValue = worldRegion.size() > 0 ? worldRegion.get(0).info_item.get().title_english.getValue() : "";
        // For the United States, states collects the English titles of the chosen states and skips
        // "No Preference". For example, answers "Texas" and "No Preference" give states =
        // ["Texas"].
        if (regionEnumValue.equals("United States")) {
            List<UserExtraInfo> statesElements = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.STATE.ordinal())));
            for (UserExtraInfo element : statesElements) {
                String code = element.info_item.get().title_english.getValue();
                if (!code.equals("No Preference"))
                    states.add(code);
            }
        }

        String finalConcentrationCategory;
        // Stays null when there is no answer or its info_item cannot be resolved. A null value
        // makes the category key tie for every pair.
        if (concentrationCategory == null || concentrationCategory.info_item.get() == null) {
            finalConcentrationCategory = null;
        } else {
            finalConcentrationCategory = concentrationCategory.info_item.get().code.getValue();
        }
        String finalConcentration;
        if (concentration == null || concentration.info_item.get() == null) {
            finalConcentration = null;
        } else {
            finalConcentration = concentration.info_item.get().code.getValue();
        }

        // Maps each concentration resource_uri to its code so the comparator can test a school's
        // reference against the user's code without querying. Rows with a null code are left out,
        // so those schools never count as a match.
        final Map<String, String> concentrationMap = new HashMap<>();
        for (SchoolConcentration value : SchoolConcentration.table.getAll()) {
            if (value.code.getValue() != null)
                concentrationMap.put(value.resource_uri.getValue(), value.code.getValue());
        }
        final Map<String, String> concentrationCategoryMap = new HashMap<>();
        for (SchoolConcentrationCategory value : SchoolConcentrationCategory.table.getAll()) {
            if (value.code.getValue() != null)
                concentrationCategoryMap.put(value.resource_uri.getValue(), value.code.getValue());
        }

        // When ONLINE is among the include conditions, location is not used as a sort key.
        boolean _sortByLocation = true;
        for (FilterCondition filterCondition : conditions) {
            if (filterCondition.equals(FilterCondition.ONLINE))
                _sortByLocation = false;
        }
        // Copied into a final local so the anonymous comparator can capture it.
        final boolean sortByLocation = _sortByLocation;
        // Stays true unless one of the teaching-format answers has the English title "Online".
        boolean _isCampusOnly = true;
        List<UserExtraInfo> executive = UserExtraInfo.table.getElementsByQuery(
                BASE_USER_EXTRA_INFO_QUERY,
                Collections.singletonList(String.valueOf(
                        AppGeneralData.GeneralDataType.TEACHING_FORMAT.ordinal()))
        );
        for (UserExtraInfo userExtraInfo : executive) {
            if (userExtraInfo.info_item.get().title_english.getValue().equals("Online")) {
                _isCampusOnly = false;
            }
        }
        List<School> onlineSchools = new ArrayList<>();
        // Collects schools with at least one program whose delivery_format is the Online ordinal,
        // using one program query per school. A school is added once per such program, but later
        // code only calls contains(), so repeats do not change the order. When the user chose
        // Online the list stays empty and the last key always ties.
        if (_isCampusOnly) {

            for (School school : schools) {
                List<Program> programs = Program.table.getBy(school);
                for (Program program : programs) {
                    if (program.delivery_format.getValue() != null && program.delivery_format.getValue() == Program.ProgramDeliveryFormat.Online.ordinal()) {
                        onlineSchools.add(school);
                    }
                }
            }
        }
        final String finalConcentration1 = finalConcentration;
        final String finalConcentrationCategory1 = finalConcentrationCategory;
        // Each key returns -1 when only the left school matches, 1 when only the right one does,
        // and otherwise falls through to the next key. For example, if neither school is real-time
        // and both are in the user's state, but only the right one is in the user's category, the
        // result is 1.
        Collections.sort(schools, new Comparator<School>() {
            @Override
            public int compare(School lhs, School rhs) {
                int retVal = 0;
                // Schools in SchoolsManager's real-time collection sort first. The collection is
                // fetched on every comparison.
                Boolean isARealTime = SchoolsManager.getInstance().getRealTimeSchools().contains(lhs);
                Boolean isBRealTime = SchoolsManager.getInstance().getRealTimeSchools().contains(rhs);
                if ((isARealTime && isBRealTime) || (!isARealTime && !isBRealTime)) { //in this case we compare countries
                    retVal = 0;
                } else {
                    if (isARealTime)
                        retVal = -1;
                    else
                        retVal = 1;
                }
                if (retVal == 0) {
                    if (sortByLocation) {
                        boolean isACountry;
                        boolean isBCountry;
                        // Location match depends on the answers. With chosen states, a school
                        // matches when its country field is one of the state titles. For the
                        // United States with no states, it matches when its country is a key of
                        // PhoneNumberManager.stateMap. For any other region, its country must
                        // equal the region title. For example, with states ["Texas"], lhs.country
                        // "Texas" and rhs.country "Ohio" give -1.
                        if (states.size() > 0) {
                            isACountry = states.contains(lhs.country.getValue());
                            isBCountry = states.contains(rhs.country.getValue());
                        } else {
                            if (regionEnumValue.equals("United States")) {
                                isACountry = PhoneNumberManager.stateMap.containsKey(lhs.country.getValue());
                                isBCountry = PhoneNumberManager.stateMap.containsKey(rhs.country.getValue());
                            } else {
                                isACountry = lhs.country.getValue().equals(regionEnumValue);
                                isBCountry = rhs.country.getValue().equals(regionEnumValue);
                            }
                        }
                        if ((isACountry && isBCountry) || (!isACountry && !isBCountry)) {
                            retVal = 0;
                        } else {
                            if (isACountry)
                                retVal = -1;
                            else
                                retVal = 1;
                        }

                        // Returns early only when the location key decides. A tie moves on to the
                        // category key.
                        if (retVal != 0)
                            return retVal;
                    }
                    String categoryA = null;
                    String categoryB = null;
                    // The school's category reference id is translated to a code through the
                    // precomputed map. A reference missing from the map leaves the code null, so
                    // that school never counts as in the user's category.
                    if (concentrationCategoryMap.containsKey(lhs.concentration_category.getId())) {
                        categoryA = concentrationCategoryMap.get(lhs.concentration_category.getId());
                    }
                    if (concentrationCategoryMap.containsKey(rhs.concentration_category.getId())) {
                        categoryB = concentrationCategoryMap.get(rhs.concentration_category.getId());
                    }
                    boolean isAUserCategory = false;
                    boolean isBUserCategory = false;
                    // Without a user category both flags stay false, so this key ties.
                    if (finalConcentrationCategory1 != null) {
                        if (categoryA != null) {
                            isAUserCategory = categoryA.equals(finalConcentrationCategory1);
                        }

                        if (categoryB != null) {
                            isBUserCategory = categoryB.equals(finalConcentrationCategory1);
                        }
                    }
                    if ((isAUserCategory && isBUserCategory) || (!isAUserCategory && !isBUserCategory)) {
                        retVal = 0;
                    } else {
                        if (isAUserCategory)
                            retVal = -1;
                        else
                            retVal = 1;
                    }
                    if (retVal != 0)
                        return retVal;

                    String conA = null;
                    String conB = null;
                    // Same matching as the category key, now against the user's concentration
                    // code.
                    if (concentrationMap.containsKey(lhs.concentration.getId())) {
                        conA = concentrationMap.get(lhs.concentration.getId());
                    }
                    if (concentrationMap.containsKey(rhs.concentration.getId())) {
                        conB = concentrationMap.get(rhs.concentration.getId());
                    }
                    boolean isAUserConcentration = false;
                    boolean isBUserConcentration = false;
                    if (finalConcentration1 != null) {
                        if (conA != null) {
                            isAUserConcentration = conA.equals(finalConcentration1);
                        }

                        if (conB != null) {
                            isBUserConcentration = conB.equals(finalConcentration1);
                        }
                    }
                    if ((isAUserConcentration && isBUserConcentration) || (!isAUserConcentration && !isBUserConcentration)) {
                        retVal = 0;
                    } else {
                        if (isAUserConcentration)
                            retVal = -1;
                        else
                            retVal = 1;
                    }
                    if (retVal != 0)
                        return retVal;

                    // isACampus and isBCampus are true for schools in onlineSchools, and such
                    // schools go after the others. Here the -1/1 direction is the reverse of the
                    // earlier keys.
                    boolean isACampus = onlineSchools.contains(lhs);
                    boolean isBCampus = onlineSchools.contains(rhs);

                    if ((isACampus && isBCampus) || (!isACampus && !isBCampus)) {
                        retVal = 0;
                    } else {
                        if (isACampus)
                            retVal = 1;
                        else
                            retVal = -1;
                    }
                }

                return retVal;
            }
        });
        return schools;
    }

    /**
     * Produces " ORDER BY " followed by each param's school column, " DESC " where the order is
     * ORDER_DSC, and a comma after each. For example, [AVERAGE_SCORE asc, TUITION dsc] becomes "
     * ORDER BY average_score,tuition DESC " once the final comma is trimmed. With null sortParams
     * it returns an empty string.
     */
    private String getSortProperties() {
        String retVal = "";
        if (sortParams != null) {
            StringBuilder builder = new StringBuilder(" ORDER BY ");

            for (SortParam sortParam : sortParams) {
                switch (sortParam.condition) {
                    case AVERAGE_SCORE:
                        builder.append(School.properties.average_score);
                        break;
                    case TUITION:
                        builder.append(School.properties.tuition);
                        break;
                    case US_RANKING:
                        builder.append(School.properties.us_ranking);
                        break;
                    case ACCEPTANCE_RATE:
                        builder.append(School.properties.acceptance_rate);
                        break;
                    case FEATURED:
                        builder.append(School.properties.featured_priority);
                        break;
                    case LEAD_PRICE:
                        builder.append(School.properties.lead_price);
                        break;
                }
                if (sortParam.order == ORDER_DSC)
                    builder.append(" DESC ");
                builder.append(",");
            }

            retVal = builder.toString();
            // Removes the comma that the loop appends after the last param.
            if (retVal.endsWith(","))
                retVal = retVal.substring(0, retVal.length() - 1);
        }
        return retVal;
    }

    /**
     * Joins BASE_QUERY with one AND fragment per include condition, then the exclusion clause,
     * ORDER BY and LIMIT. Clause order matters, because SQL needs WHERE terms before ORDER BY and
     * ORDER BY before LIMIT.
     */
    private String getQuery() {

        StringBuilder queryBuilder = new StringBuilder(BASE_QUERY);
        for (FilterCondition condition : conditions) {
            String query = getQueryWithFilterConditions(condition);
            // If any include condition cannot be expressed from the user's answers, the whole
            // method returns an empty string instead of a partial query.
            if (TextUtils.isEmpty(query))
                return "";
            queryBuilder.append(" AND " + query);
        }

        // Exclude conditions are ANDed into a second query over the same base. Its matching school
        // ids go into a NOT IN list, so excluding TOP_SCHOOL, for example, drops the top schools
        // from this filter.
        if (excludeConditions != null) {
            List<String> excludedSchools = new ArrayList<>();
            String excludeQuery = BASE_QUERY;
            boolean excludeNone = false;
            for (FilterCondition condition : excludeConditions) {
                String query = getQueryWithFilterConditions(condition);
                // An exclude condition with no fragment sets excludeNone. The id lookup is then
                // skipped and the NOT IN list stays empty, so nothing is excluded.
                if (TextUtils.isEmpty(query))
                    excludeNone = true;
                excludeQuery += " AND " + query;
            }

            if (!excludeNone) {
                for (School school : School.table.getIds().getByQuery(excludeQuery, null)) {
                    // Ids are wrapped in single quotes, giving a list such as 'a','b' inside NOT
                    // IN (...).
                    excludedSchools.add("'" + school.getId().getValue() + "'");
                }
            }

            queryBuilder.append(" AND " + School.table + "." + School.properties.resource_uri + " NOT IN (").append(TextUtils.join(",", excludedSchools)).append(")");
        }
        queryBuilder.append(getSortProperties());
        if (limit != null)
            queryBuilder.append(" LIMIT ").append(limit);
        return queryBuilder.toString();
    }

    /**
     * Maps one condition to a WHERE fragment. An empty string means the user's answers give
     * nothing to filter on. The REGION, CONCENTRATION and CONCENTRATION_CATEGORY helpers also
     * rewrite the title.
     */
    private String getQueryWithFilterConditions(FilterCondition conditions) {
        String query = "";
        switch (conditions) {
            case AVERAGE_SCORE:
                // Keeps schools whose average score is at or below the user's target total from
                // getTotalScore.
                Integer total_score = getTotalScore();
                query = "school." + School.properties.average_score.getName() + " <= " + total_score;
                break;
            case REGION:
                query = getRegionQuery();
                break;
            case CONCENTRATION:
                query = getConcentrationQuery();
                break;
            case CONCENTRATION_CATEGORY:
                query = getConcentrationTypeQuery();
                break;
            case ONLINE:
                query = getOnlineQuery();
                break;
            case TEST_REQUIRED:
                // Keeps schools that do not require the test.
                query = "school" + "." + School.properties.is_test_required + " IS (0)";
                break;
            case PROGRAM_TYPE_EXECUTIVE:
                query = getExecutiveQuery();
                break;
            case WORK_EXPERIENCE:
                query = getWorkQuery();
                break;
            case FINANCIAL_AID:
                query = getFinancialAidQuery();
                break;
            case TOEFL:
                query = getToeflQuery();
                break;
            case GPA:
                query = getGpaQuery();
                break;
            case US_RANKING:
                // Keeps schools with a US ranking below 100.
                query = "school." + School.properties.us_ranking + " < 100";
                break;
            case TOP_SCHOOL:
                // Builds a quoted, comma-separated list of SchoolsManager's top school
                // resource_uris, such as 'a','b'. With no top schools the parentheses are left
                // empty.
                StringBuilder sb= new StringBuilder();
                Iterator<School> iterator = SchoolsManager.getInstance().getTopSchools().iterator();
                if(iterator.hasNext()) {
                    sb.append("'"+iterator.next().resource_uri.getValue()+"'");
                    while (iterator.hasNext()) {
                        sb.append(",'").append(iterator.next().resource_uri.getValue()).append("'");
                    }
                }
                query="school."+School.properties.resource_uri+" in ("+sb.toString()+")";
                break;

        }
        return query;
    }

    /**
     * Any work-experience answer coded 1YEAR or NONE restricts results to programs whose minimum
     * work experience is at most 0. Any other answer leaves the fragment empty, which getQuery
     * treats as a condition it cannot apply.
     */
    private String getWorkQuery() {
        String retVal;
        List<UserExtraInfo> workEx = UserExtraInfo.table.getElementsByQuery(
                BASE_USER_EXTRA_INFO_QUERY,
                Collections.singletonList(String.valueOf(
                        AppGeneralData.GeneralDataType.WORK_EXPERIENCE.ordinal()))
        );
        retVal = "";
        for (UserExtraInfo userExtraInfo : workEx) {
            if (userExtraInfo.info_item.get().code.getValue().equals("1YEAR") || userExtraInfo.info_item.get().code.getValue().equals("NONE")) {
                retVal = "program." + Program.properties.minimum_work_experience + " <= 0";
            }
        }
        return retVal;
    }

    /**
     * For the five listed country codes, compared case-insensitively through toUpperCase, no TOEFL
     * filter is produced. Any other code keeps only schools whose TOEFL minimum is at most 0.
     */
    private String getToeflQuery() {
        String countryCode = User.singleton.get().country_code.getValue();
        if (countryCode.toUpperCase().equals("US")
                || countryCode.toUpperCase().equals("UK")
                || countryCode.toUpperCase().equals("CA")
                || countryCode.toUpperCase().equals("IE")
                || countryCode.toUpperCase().equals("AU"))
            return "";
        return "school." + School.properties.toefl_minimum + " <= 0";
    }

    /**
     * The first GPA answer's code is the name of an Android string resource. Reflection reads that
     * static field's resource id (getInt ignores its argument for static fields), and the resource
     * text before the first comma is parsed as a double. For example, a text of "3.5,4.0" gives
     * "(cast (average_gpa as real)) <= 3.5". A missing field leaves the fragment empty.
     */
    private String getGpaQuery() {
        String summaGpaQuery = "";
        List<UserExtraInfo> gpa = UserExtraInfo.table.getElementsByQuery(
                BASE_USER_EXTRA_INFO_QUERY,
                Collections.singletonList(String.valueOf(
                        AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA.ordinal()))
        );
        if (gpa.size() > 0) {
            try {
                Field field = R.string.class.getField(gpa.get(0).info_item.get().code.getValue());
                double gpaScore = Double.parseDouble(LtgApp.getInstance().getString(field.getInt(field)).split(",")[0]);
                summaGpaQuery = "(cast (average_gpa as real)) <= " + gpaScore;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return summaGpaQuery;
    }

    /**
     * Replaces every occurrence of the condition's enum name in the title. For example, "Best in
     * REGION" with "Texas, Ohio" becomes "Best in Texas, Ohio". Once replaced, later calls for the
     * same condition find nothing to swap. Does nothing when the title is null.
     */
    private void changeTitle(FilterCondition condition, String replacement) {
        if (title != null)
            title = title.replace(condition.name(), replacement);
    }

    /**
     * A teaching-format answer titled "Executive MBA" limits results to programs of the Executive
     * type ordinal. Without one, the fragment is empty.
     */
    private String getExecutiveQuery() {
        String retVal;
        List<UserExtraInfo> executive = UserExtraInfo.table.getElementsByQuery(
                BASE_USER_EXTRA_INFO_QUERY,
                Collections.singletonList(String.valueOf(
                        AppGeneralData.GeneralDataType.TEACHING_FORMAT.ordinal()))
        );
        retVal = "";
        for (UserExtraInfo userExtraInfo : executive) {
            if (userExtraInfo.info_item.get().title_english.getValue().equals("Executive MBA")) {
                retVal = "program." + Program.properties.type + " = " + Program.ProgramType.Executive.ordinal();
            }
        }
        return retVal;
    }

    /**
     * A teaching-format answer titled "Online" limits results to programs whose delivery format is
     * the Online ordinal. sort() checks the same answer to decide whether online schools are
     * pushed last.
     */
    private String getOnlineQuery() {
        List<UserExtraInfo> executive = UserExtraInfo.table.getElementsByQuery(
                BASE_USER_EXTRA_INFO_QUERY,
                Collections.singletonList(String.valueOf(
                        AppGeneralData.GeneralDataType.TEACHING_FORMAT.ordinal()))
        );
        String onlineQuery = "";
        for (UserExtraInfo userExtraInfo : executive) {
            if (userExtraInfo.info_item.get().title_english.getValue().equals("Online")) {
                onlineQuery = "program." + Program.properties.delivery_format + " = " + Program.ProgramDeliveryFormat.Online.ordinal();
            }
        }
        return onlineQuery;
    }

    /**
     * A financial-aid answer titled "Scholarship" limits results to programs flagged for financial
     * aid.
     */
    private String getFinancialAidQuery() {
        List<UserExtraInfo> executive = UserExtraInfo.table.getElementsByQuery(
                BASE_USER_EXTRA_INFO_QUERY,
                Collections.singletonList(String.valueOf(
                        AppGeneralData.GeneralDataType.FINANCIAL_AID.ordinal()))
        );
        String aidQuery = "";
        for (UserExtraInfo userExtraInfo : executive) {
            if (userExtraInfo.info_item.get().title_english.getValue().equals("Scholarship")) {
                aidQuery = "program." + Program.properties.is_financial_aid + " IS (1)";
            }
        }
        return aidQuery;
    }

    /**
     * Uses the user's Real test with number 1. When the boolean resource is set, it sums the
     * non-null per-category target scores, so categories of 150 and 160 give 310. Otherwise it
     * uses the overall target score. With no such test the total is 0.
     */
    private Integer getTotalScore() {
        Integer total_score = 0;
        UserTest userTest = UserTest.table.getBy(UserTest.TestType.Real, 1);
        if (userTest != null) {
            if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_score_categories_show)) {
                for (UserCategoryInfo categoryInfo : userTest.userCategoryInfoList.getAll()) {
                    if (categoryInfo != null)
                        if (categoryInfo.target_score.getValue() != null)
                            total_score += categoryInfo.target_score.getValue();
                }
            } else
                total_score = userTest.targetScore.getValue();
        }
        return total_score;
    }

    /**
     * For region code US with a first state answer other than NO_PREFERENCE, it filters
     * school.country against the chosen state titles. For example, Texas and Ohio give
     * "school.country in ('Texas', 'Ohio')", and the title's REGION becomes "Texas, Ohio". In
     * every other case it falls back to matching the world_region column.
     */
    private String getRegionQuery() {
        String locationQuery = "";
        List<UserExtraInfo> worldRegion = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.WORLD_REGION.ordinal())));
        if (worldRegion.size() > 0) {
            String regionEnumValue = worldRegion.get(0).info_item.get().code.getValue();
            if (regionEnumValue.equals("US")) {
                List<UserExtraInfo> states = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.STATE.ordinal())));
                if (states != null && states.size() > 0) {

                    // Only the first state answer is checked for NO_PREFERENCE.
                    if (!states.get(0).info_item.get().code.getValue().equals("NO_PREFERENCE")) {

                        List<String> statesValues = new ArrayList<>();
                        for (int i = 0; i < states.size(); i++) {
                            String stateEnumValue = states.get(i).info_item.get().title_english.getValue();
                            statesValues.add("'" + stateEnumValue + "'");
                        }

                        String statesString = TextUtils.join(", ", statesValues);

                        locationQuery = "school." + School.properties.country.getName() + " in (" + statesString + ")";
                        changeTitle(FilterCondition.REGION, statesString.replace("'", ""));
                    }
                } else {
                    changeTitle(FilterCondition.REGION, worldRegion.get(0).info_item.get().getTitle());
                }
            }
            if (TextUtils.isEmpty(locationQuery)) {
                // The region code must equal a WORLD_REGIONS constant name, because Enum.valueOf
                // throws IllegalArgumentException otherwise. The column is compared with that
                // constant's ordinal as a quoted string.
                regionEnumValue = String.valueOf(School.WORLD_REGIONS.valueOf(regionEnumValue).ordinal());
                locationQuery = "school." + School.properties.world_region.getName() + " = '" + regionEnumValue + "'";
                changeTitle(FilterCondition.REGION, worldRegion.get(0).info_item.get().getTitle());
            }
        }
        return locationQuery;
    }

    /**
     * Looks up the SchoolConcentration rows whose code equals the user's first concentration
     * answer. The first row's resource_uri must equal school.concentration, and that row's title
     * replaces CONCENTRATION in the title. No answer or no matching row leaves the fragment empty.
     */
    private String getConcentrationQuery() {
        UserExtraInfo concentration = null;
        List<UserExtraInfo> rawRetVal = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.CONCENTRATION.ordinal())));
        if (rawRetVal.size() > 0) {
            concentration = rawRetVal.get(0);
        }
        String concentrationQuery = "";
        if (concentration != null) {
            String concentrationResourceUri = "";
            List<SchoolConcentration> concentrationResourceUris = SchoolConcentration.table.getBy(SchoolConcentration.properties.code, concentration.info_item.get().code.getValue());
            if (concentrationResourceUris != null && concentrationResourceUris.size() > 0) {
                concentrationResourceUri = concentrationResourceUris.get(0).resource_uri.getValue();
                concentrationQuery = "school." + School.properties.concentration.getName() + " == \"" + concentrationResourceUri + "\"";
                changeTitle(FilterCondition.CONCENTRATION, concentrationResourceUris.get(0).title.getValue());
            }
        }
        return concentrationQuery;
    }

    /**
     * Does the same as getConcentrationQuery for the concentration category: it matches
     * school.concentration_category and replaces CONCENTRATION_CATEGORY in the title.
     */
    private String getConcentrationTypeQuery() {
        UserExtraInfo concentrationCategory = null;
        List<UserExtraInfo> rawRetVal = UserExtraInfo.table.getElementsByQuery(BASE_USER_EXTRA_INFO_QUERY, Collections.singletonList(String.valueOf(AppGeneralData.GeneralDataType.CONCENTRATION_CATEGORY.ordinal())));
        if (rawRetVal.size() > 0) {
            concentrationCategory = rawRetVal.get(0);
        }
        String concentrationCategoryQuery = "";
        if (concentrationCategory != null) {
            String concentrationCategoryResourceUri = "";
            List<SchoolConcentrationCategory> concentrationCategoryResourceUris = SchoolConcentrationCategory.table.getBy(SchoolConcentrationCategory.properties.code, concentrationCategory.info_item.get().code.getValue());
            if (concentrationCategoryResourceUris != null && concentrationCategoryResourceUris.size() > 0) {
                concentrationCategoryResourceUri = concentrationCategoryResourceUris.get(0).resource_uri.getValue();
                concentrationCategoryQuery = "school." + School.properties.concentration_category.getName() + " == \"" + concentrationCategoryResourceUri + "\"";
                changeTitle(FilterCondition.CONCENTRATION_CATEGORY, concentrationCategoryResourceUris.get(0).title.getValue());
            }
        }
        return concentrationCategoryQuery;
    }

    /**
     * Each with... call overwrites the earlier value rather than adding to it. Varargs are copied
     * into new lists, so later changes to the passed array do not affect the builder.
     */
    public static final class Builder {
        private String title;
        private Integer priority;
        private String code;
        private Collection<FilterCondition> conditions;
        private Collection<SortParam> sortParams;
        private Collection<FilterCondition> excludeConditions;
        private Integer limit;

        /**
         * Private, so with() is the only way to get a Builder.
         */
        private Builder(FilterCondition... filterConditions) {
            this.conditions = new ArrayList<>(Arrays.asList(filterConditions));
        }

        public Builder withSortParams(SortParam... sortParams) {
            this.sortParams = new ArrayList<>(Arrays.asList(sortParams));
            return this;
        }

        public Builder withExcludeConditions(FilterCondition... excludeConditions) {
            this.excludeConditions = new ArrayList<>(Arrays.asList(excludeConditions));
            return this;
        }

        public Builder withLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * The code is not used in any query. It is only passed through to SchoolFilterResult.
         */
        public Builder withStreamCode(String code) {
            this.code = code;
            return this;
        }

        /**
         * The new filter keeps the same collection instances this builder holds.
         */
        public SchoolFilter build() {
            return new SchoolFilter(this);
        }
    }

    /**
     * Pairs a SortCondition with ORDER_ASC or ORDER_DSC for getSortProperties.
     */
    public static class SortParam {
        SortCondition condition;
        int order;

        public SortParam(SortCondition sortCondition, int order) {
            this.condition = sortCondition;
            this.order = order;
        }
    }

    /**
     * getSortProperties turns these constants into school columns. US_RANKING also makes
     * getSchools skip the in-memory sort.
     */
    public static enum SortCondition {
        AVERAGE_SCORE,
        TUITION,
        US_RANKING,
        ACCEPTANCE_RATE,
        CONNECTION_DATE,
        LEAD_PRICE,
        FEATURED;
    }

    /**
     * Besides selecting a WHERE fragment, REGION, CONCENTRATION and CONCENTRATION_CATEGORY serve
     * as placeholders in the title that changeTitle replaces.
     */
    public static enum FilterCondition {
        AVERAGE_SCORE,
        REGION,
        CONCENTRATION,
        CONCENTRATION_CATEGORY,
        ONLINE,
        TEST_REQUIRED,
        PROGRAM_TYPE_EXECUTIVE,
        WORK_EXPERIENCE,
        FINANCIAL_AID,
        TOEFL,
        GPA,
        TOP_SCHOOL,
        US_RANKING;
    }

    /**
     * Holds one filter's output. The raw Comparable orders results by ascending priority: 2
     * against 5 gives -3, so priority 2 comes first. Any object that is not a SchoolFilterResult
     * compares as -1.
     */
    public static class SchoolFilterResult implements Comparable {
        public String title;
        public int priority;
        public String code;
        public List<School> schools;

        public SchoolFilterResult(String title, int priority, List<School> schools, String code) {
            this.title = title;
            this.priority = priority;
            this.schools = schools;
            this.code = code;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return (o instanceof SchoolFilterResult) ? this.priority - ((SchoolFilterResult) o).priority : -1;
        }
    }
}
