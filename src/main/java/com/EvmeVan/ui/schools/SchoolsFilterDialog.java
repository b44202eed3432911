/*
 * Shows a full-screen dialog of filter views that narrow the list of schools, shows a live count
 * of matching schools, stores the chosen filters as SchoolsFilter rows and hands the filtered
 * school list to registered listeners. On creation it fills every filter's options, restores saved
 * selections, then counts matches; each later change goes through onUpdate, which re-derives
 * dependent filters and recounts. Every query joins a fixed base clause with the clauses the
 * filter views produce, and joins the program table only when a clause names program columns. The
 * three maps cache each filter's full options or range, so narrowing starts from the complete set
 * rather than from an already narrowed one.
 */
package com.EvmeVan.ui.schools;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.SchoolConcentration;
import com.EvmeVan.db.content.SchoolConcentrationCategory;
import com.EvmeVan.db.user.SchoolsFilter;
import com.EvmeVan.util.Util;
import com.meldelin.FilterView;
import com.meldelin.FiltersCategoryView;
import com.meldelin.FiltersLayout;
import com.meldelin.RangeFilterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own FiltersLayout update listener, which is registered only after the initial
 * entries and restored selections are in place.
 */
public class SchoolsFilterDialog extends DialogFragment implements FiltersLayout.OnFilterUpdateListener {

    /**
     * Receives the filtered schools after Save and after fetchedSchools; both call it on the main
     * thread.
     */
    public interface OnFilterListener {
        void onFilter(List<School> schoolList);
    }

    /**
     * Compared with the first selected region value; on a match the state filter is shown,
     * otherwise it is hidden.
     */
    private static final String US = "9";

    /**
     * Notified in the order the listeners were added.
     */
    private List<OnFilterListener> onFilterListenerList = new ArrayList<>();
    /**
     * The count task in flight, kept so a newer count can cancel it; it is set back to null when
     * it finishes.
     */
    private AsyncTask<String, Void, Integer> findMatchedSchoolsTask;

    /**
     * Full option labels per filter key, captured the first time initFilterViewsValues sees the
     * filter; fixEntriesFilter narrows from these. The concentration entry is replaced or removed
     * whenever the category changes.
     */
    private Map<String, String[]> keyToEntries = new HashMap<>();
    /**
     * Option values parallel to keyToEntries, index for index.
     */
    private Map<String, String[]> keyToEntryValues = new HashMap<>();
    /**
     * The original {min, max} of each range filter, read from the view at first init;
     * fixRangeFilter clamps its computed range to these bounds.
     */
    private Map<String, Integer[]> keyToRangeValues = new HashMap<>();

    /**
     * Query schools with {@link SchoolsFilter} based queries.
     */
    private static List<School> getFilteredSchools(List<SchoolsFilter> schoolsFilters) {
        // Base clause: only approved schools with coordinates and programs. The same literal
        // appears in updateMatchedSchoolsCount and fixFilter, so a change here must be made in all
        // three places.
        String whereQuery = "latitude is not null and longitude is not null and havePrograms = 1 and is_approved = 1";

        List<String> params = new ArrayList<>();
        for (SchoolsFilter schoolsFilter : schoolsFilters) {
            // Saved clauses are appended in stored row order, and their parameters are collected
            // in the same order so each one lines up with its ? placeholder.
            String currentQuery = schoolsFilter.whereQuery.getValue();
            if (!TextUtils.isEmpty(currentQuery)) {
                whereQuery += " and " + currentQuery;
            }

            String queryParams = schoolsFilter.queryParams.getValue();
            if (!TextUtils.isEmpty(queryParams)) {
                // Saved parameters are a ", "-joined string; any brackets are stripped and the
                // string is split back into one argument per placeholder, e.g. "3, 7" gives "3"
                // and "7".
                String[] paramArray = queryParams.replace("[", "").replace("]", "").split(", ");
                params.addAll(Arrays.asList(paramArray));
            }
        }

        String query = "select distinct school.* from school";
        // The join is added only when a clause refers to program columns. Because one school can
        // match several programs, "distinct" collapses the repeated school rows.
        if (whereQuery.contains("program.")) {
            query += " left join program on school.resource_uri = program.school";
        }
        query += " where " + whereQuery;

        return School.table.getByQuery(query, params);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_schools_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a recreated fragment the dialog dismisses itself instead of rebuilding, because its
        // listeners and caches live only in fields and are not stored in the bundle.
        if (savedInstanceState != null) {
            dismiss();
            return;
        }

        // On KitKat and lower the top bar's card elevation is removed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            CardView topBar = (CardView) view.findViewById(R.id.top_bar);
            topBar.setCardElevation(0.0f);
            topBar.setMaxCardElevation(0.0f);
        }

        FiltersLayout filtersLayout = (FiltersLayout) view.findViewById(R.id.filters_layout);

        // The order matters: the entries and caches must exist before saved selections are
        // restored, since restoring a category fills the concentration filter from them. The count
        // comes last so it reflects the restored state.
        initFilterViewsValues(filtersLayout);
        fillPreviousSelectedValues(filtersLayout);
        updateMatchedSchoolsCount(view, filtersLayout);

        filtersLayout.addOnFilterUpdate(this);
        addTopBarActionsListener(view, filtersLayout);
    }

    @Override
    public void onUpdate(FiltersLayout filtersLayout, FiltersCategoryView category, FilterView filter) {
        // Updates can arrive after the fragment is detached, and getString or getResources would
        // throw at that point.
        if (!isAdded()) {
            return;
        }

        // Dependent filters are refreshed first, so the count uses the updated visibility and
        // values.
        updateFiltersByChanges(filtersLayout, filter);
        updateMatchedSchoolsCount(getView(), filtersLayout);
    }

    public void addOnFilterListener(OnFilterListener onFilterListener) {
        onFilterListenerList.add(onFilterListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature has to be requested before any content is set, which is why the
            // window is configured here rather than in onCreateView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // A transparent background with no dimming leaves the layout to draw the dialog's
            // whole look.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Stretches the dialog window to fill the screen once it exists at start.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    private void addTopBarActionsListener(final View view, final FiltersLayout filtersLayout) {
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Schools filter")
                        .set("Button type", "Save", false)
                        .send();

                // Builds one row per filter view, including filters with no selection.
                ArrayList<SchoolsFilter> schoolsFilters = createSchoolsFilters(filtersLayout);
                // The old rows are cleared first so that keys from an earlier save do not remain
                // next to the new ones.
                SchoolsFilter.table.removeAll();
                SchoolsFilter.table.addAll(schoolsFilters);

                // The query runs synchronously on the main thread before listeners are told and
                // the dialog closes.
                updateListeners(getFilteredSchools(schoolsFilters));

                dismiss();
            }
        });

        view.findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Schools filter")
                        .set("Button type", "Reset", false)
                        .send();

                Collection<FilterView> filterViews = filtersLayout.getFilterViewsMap().values();
                // Every view goes back to its defaults, hidden ones included.
                for (FilterView filterView : filterViews) {
                    filterView.setDefaultValues();
                }

                // Re-running init re-applies visibility and narrows every option list against the
                // base clause alone; the caches already filled are kept.
                initFilterViewsValues(filtersLayout);
                updateMatchedSchoolsCount(view, filtersLayout);
            }
        });

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Schools filter")
                        .set("Button type", "Exit", false)
                        .send();

                dismiss();
            }
        });
    }

    /**
     * Rebuilds the list from the stored filters on a background executor and notifies listeners on
     * the main thread; it needs no view, so it works without the dialog being shown.
     */
    public void fetchedSchools() {
        new AsyncTask<Void, Void, List<School>>() {
            @Override
            protected List<School> doInBackground(Void... params) {
                return getFilteredSchools(SchoolsFilter.table.getAll());
            }

            @Override
            protected void onPostExecute(List<School> schoolList) {
                updateListeners(schoolList);
            }
        }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
    }

    private void updateListeners(List<School> schoolList) {
        for (OnFilterListener onFilterListener : onFilterListenerList) {
            onFilterListener.onFilter(schoolList);
        }
    }

    /**
     * Creates {@link SchoolsFilter} list based on {@link FiltersLayout}.
     */
    private ArrayList<SchoolsFilter> createSchoolsFilters(FiltersLayout filtersLayout) {
        Collection<FilterView> filterViews = filtersLayout.getFilterViewsMap().values();
        ArrayList<SchoolsFilter> schoolsFilters = new ArrayList<>();
        for (FilterView filterView : filterViews) {
            List<String> queryParams = new ArrayList<>();
            String filterKey = filterView.getFilterKey();
            // getWhereQuery appends this filter's arguments to queryParams as a side effect, in
            // placeholder order.
            String whereQuery = filterView.getWhereQuery(queryParams);
            String paramsString = TextUtils.join(", ", queryParams);

            List<String> selectedValueList = filterView.getSelectedValues();
            // A null selection stays null instead of becoming an empty string.
            String selectedValuesString = (selectedValueList != null) ? TextUtils.join(", ", selectedValueList) : null;

            SchoolsFilter schoolsFilter = new SchoolsFilter(filterKey, whereQuery, paramsString, selectedValuesString);
            schoolsFilters.add(schoolsFilter);
        }

        return schoolsFilters;
    }

    /**
     * Updates number of matched schools based on filters changes.
     */
    private void updateMatchedSchoolsCount(final View view, final FiltersLayout filtersLayout) {
        if (findMatchedSchoolsTask != null) {
            // With cancel(true), the thread may be interrupted and AsyncTask calls onCancelled
            // instead of onPostExecute, so a stale count is never shown.
            findMatchedSchoolsTask.cancel(true);
        }

        String whereQuery = "latitude is not null and longitude is not null and havePrograms = 1 and is_approved = 1";

        Map<String, FilterView> filterViewMap = filtersLayout.getFilterViewsMap();
        // Final so the background task can read it; every filter appends its arguments in turn,
        // matching the placeholder order of the built clause.
        final List<String> queryParams = new ArrayList<>();
        for (FilterView filterView : filterViewMap.values()) {
            String currentQuery = filterView.getWhereQuery(queryParams);
            if (!TextUtils.isEmpty(currentQuery)) {
                whereQuery += " and " + currentQuery;
            }
        }

        // Schools are counted by distinct resource_uri, so a school matched through several joined
        // programs is counted once.
        String query = "select count(distinct school.resource_uri) from school";
        if (whereQuery.contains("program.")) {
            query += " left join program on school.resource_uri = program.school";
        }

        query += " where " + whereQuery;

        findMatchedSchoolsTask = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                SQLiteDatabase database = LtgDatabase.getInstance().getReadableDatabase();

                int result = 0;
                Cursor cursor = database.rawQuery(params[0], queryParams.toArray(new String[queryParams.size()]));
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);

                    cursor.close();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The dialog may have been dismissed while the count was running.
                if (isAdded()) {
                    TextView numSchoolsFilteredView =
                            ((TextView) view.findViewById(R.id.num_schools_filtered));

                    numSchoolsFilteredView.setText(getString(R.string.num_schools_filtered, result));
                }

                // Cleared so the next update does not cancel a task that has already finished.
                findMatchedSchoolsTask = null;
            }
        }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR, query);
    }

    /**
     * Sets state filter and the appropriate category to GONE,
     * and fill out the rest of filters with all possible values.
     */
    private void initFilterViewsValues(FiltersLayout filtersLayout) {
        Map<String, FilterView> filterViewMap = filtersLayout.getFilterViewsMap();
        // Every key in this array must have a view in the layout map, since the lookups below are
        // used without a null check.
        String[] filterKeys = getResources().getStringArray(R.array.filter_keys);
        for (String filterKey : filterKeys) {
            FilterView filterView = filterViewMap.get(filterKey);

            // Category options are loaded from the database only once, as every category plus a
            // trailing "all" entry whose label and value are the same string; e.g. 3 categories
            // give arrays of 4 with the "all" entry at index 3.
            if (filterKey.equals(getString(R.string.filter_key_concentration_category)) &&
                    (filterView.getEntries() == null || filterView.getEntryValues() == null)) {
                List<SchoolConcentrationCategory> categories = SchoolConcentrationCategory.table.getAll();
                String[] entries = new String[categories.size() + 1];
                String[] entryValues = new String[categories.size() + 1];
                for (int i = 0; i < categories.size(); i++) {
                    entries[i] = categories.get(i).title.getValue();
                    entryValues[i] = categories.get(i).resource_uri.getValue();
                }

                String entryAll = getString(R.string.filter_concentration_all_entry);
                entries[categories.size()] = entryAll;
                entryValues[categories.size()] = entryAll;
                filterView.setFilterEntries(entries, entryValues);
                filterView.setFilterEntryAll(entryAll);
            }

            // A range filter's original bounds are saved once. For other filters the full options
            // are saved once, except the concentration filter, whose cache is dropped because its
            // options depend on the chosen category.
            if (RangeFilterView.class.isAssignableFrom(filterView.getClass())) {
                if (!keyToRangeValues.containsKey(filterKey)) {
                    keyToRangeValues.put(filterKey, new Integer[]{
                            ((RangeFilterView) filterView).getMinValue(),
                            ((RangeFilterView) filterView).getMaxValue()});
                }
            } else {
                if (!filterKey.equals(getString(R.string.filter_key_concentration))) {
                    if (!keyToEntries.containsKey(filterKey)) {
                        keyToEntries.put(filterKey, filterView.getEntries());
                        keyToEntryValues.put(filterKey, filterView.getEntryValues());
                    }
                } else {
                    keyToEntries.remove(filterKey);
                    keyToEntryValues.remove(filterKey);
                }
            }

            // State and concentration start hidden and appear only through a region or category
            // selection in updateFiltersByChanges. All other filters are shown and then narrowed
            // against the base clause alone.
            if (filterKey.equals(getString(R.string.filter_key_state)) ||
                    filterKey.equals(getString(R.string.filter_key_concentration))) {
                hideFilterView(filterView);
            } else {
                showFilterView(filterView);
                fixFilter(filterView);
            }
        }
    }

    /**
     * Refresh filters with previous saved values.
     */
    private void fillPreviousSelectedValues(FiltersLayout filtersLayout) {
        Map<String, FilterView> filterViewMap = filtersLayout.getFilterViewsMap();

        DbElement.DbProperty dbProperty = SchoolsFilter.properties.filterKey;
        for (Map.Entry<String, FilterView> entry : filterViewMap.entrySet()) {
            // Only the first stored row for each key is used.
            List<SchoolsFilter> schoolsFilters = SchoolsFilter.table.getBy(dbProperty, entry.getKey());
            if (schoolsFilters != null && schoolsFilters.size() > 0) {
                String selectedValuesString = schoolsFilters.get(0).selectedValues.getValue();
                if (!TextUtils.isEmpty(selectedValuesString)) {
                    FilterView filterView = entry.getValue();
                    // The split undoes the ", " join used on save and tolerates spaces around the
                    // commas, e.g. "a, b" gives "a" and "b".
                    List<String> selectedValues = Arrays.asList(selectedValuesString.split("\\s*,\\s*"));

                    filterView.setSelectedValues(selectedValues);
                    // Applied for each restored filter so that dependent filters such as state and
                    // concentration appear, and options narrow to match.
                    updateFiltersByChanges(filtersLayout, filterView);
                }
            }
        }
    }

    /**
     * Only the first selected value is treated as the category. A real category shows the
     * concentration filter with that category's concentrations plus an "all" entry and caches
     * them; no value or the "all" entry hides it and drops the cache, which leaves
     * fixEntriesFilter with nothing to narrow.
     */
    private void setConcentrationCategory(FiltersLayout filtersLayout, List<String> selectedValues) {
        FilterView filterConcentration = (FilterView) filtersLayout.findViewById(R.id.filter_concentration);

        String categoryUri = (selectedValues != null && selectedValues.size() != 0) ? selectedValues.get(0) : null;
        if (categoryUri != null && !categoryUri.equals(getString(R.string.filter_concentration_all_entry))) {
            showFilterView(filterConcentration);

            List<SchoolConcentration> concentrations =
                    SchoolConcentration.table.getBy(SchoolConcentration.properties.category, categoryUri);

            String[] entries = new String[concentrations.size() + 1];
            String[] entryValues = new String[concentrations.size() + 1];
            for (int i = 0; i < concentrations.size(); i++) {
                entries[i] = concentrations.get(i).title.getValue();
                entryValues[i] = concentrations.get(i).resource_uri.getValue();
            }

            String entryAll = getString(R.string.filter_concentration_all_entry);
            entries[concentrations.size()] = entryAll;
            entryValues[concentrations.size()] = entryAll;
            filterConcentration.setFilterEntries(entries, entryValues);
            filterConcentration.setFilterEntryAll(entryAll);

            keyToEntries.put(filterConcentration.getFilterKey(), entries);
            keyToEntryValues.put(filterConcentration.getFilterKey(), entryValues);
        } else {
            hideFilterView(filterConcentration);

            keyToEntries.remove(filterConcentration.getFilterKey());
            keyToEntryValues.remove(filterConcentration.getFilterKey());
        }
    }

    private void updateFiltersByChanges(FiltersLayout filtersLayout, FilterView filterView) {
        List<String> selectedValues = filterView.getSelectedValues();
        if (filterView.getFilterKey().equals(getString(R.string.filter_key_concentration_category))) {
            setConcentrationCategory(filtersLayout, selectedValues);
        } else if (filterView.getFilterKey().equals(getString(R.string.filter_key_region))) {
            FilterView filterState = (FilterView) filtersLayout.findViewById(R.id.filter_state);
            // The state filter appears only when the first region value equals US; otherwise
            // hiding it also resets it to defaults.
            if (selectedValues != null && !selectedValues.isEmpty() && selectedValues.get(0).equals(US)) {
                showFilterView(filterState);
            } else {
                hideFilterView(filterState);
            }
        }

        // Update where query on filters which are not restricted,
        // and then refresh the restricted filters on the updated query.
        List<String> filtersToFix =
                Arrays.asList(getResources().getStringArray(R.array.filters_to_fix_after_changes));
        List<String> allFilters =
                Arrays.asList(getResources().getStringArray(R.array.filter_keys));

        Map<String, FilterView> filterViewMap = filtersLayout.getFilterViewsMap();

        String whereQuery = "";
        List<String> baseParams = new ArrayList<>();
        // Filters that are not listed to fix form a shared clause, and their arguments accumulate
        // in baseParams in the same order. Each clause ends in " and ".
        for (String filterKey : allFilters) {
            if (!filtersToFix.contains(filterKey)) {
                String currentQuery = filterViewMap.get(filterKey).getWhereQuery(baseParams);
                if (!TextUtils.isEmpty(currentQuery)) {
                    whereQuery += currentQuery + " and ";
                }
            }
        }

        if (whereQuery.isEmpty()) {
            whereQuery = "";
        } else {
            // Drops the trailing " and " (5 characters), e.g. "a = ? and b = ? and " becomes "a =
            // ? and b = ?".
            whereQuery = whereQuery.substring(0, whereQuery.length() - 5);
        }

        // Each listed filter is narrowed against the other filters only, never against the listed
        // filters themselves.
        for (String filterKey : filtersToFix) {
            fixFilter(whereQuery, baseParams, filterViewMap.get(filterKey));
        }

        // If all the concentration categories are chosen the concentration filter needs to be hidden.
        String concentrationCategoryKey = getString(R.string.filter_key_concentration_category);
        FilterView concentrationCategoryFilter =
                filtersLayout.getFilterViewsMap().get(concentrationCategoryKey);
        // Unlike hideFilterView, this neither resets the concentration values nor re-checks
        // whether its category should hide.
        if (concentrationCategoryFilter.getVisibility() == View.VISIBLE) {
            List<String> values = concentrationCategoryFilter.getSelectedValues();
            if (values.contains(getString(R.string.filter_concentration_all_entry))) {
                String concentrationKey = getString(R.string.filter_key_concentration);
                FilterView concentrationFilter = filtersLayout.getFilterViewsMap().get(concentrationKey);
                concentrationFilter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Excludes the unreachable options on the filters view,
     * if there is only one reachable option then the filter view will be GONE.
     */
    private void fixFilter(FilterView filterView) {
        // Narrows against the base clause alone, with no arguments.
        fixFilter("", new ArrayList<String>(), filterView);
    }

    private void fixFilter(@NonNull String baseWhereQuery, List<String> baseParams, FilterView filterView) {
        // The optional extra clause is joined to the base with " and ".
        String whereQuery = "latitude is not null and longitude is not null and havePrograms = 1 and is_approved = 1" +
                ((!baseWhereQuery.isEmpty()) ? " and " + baseWhereQuery : "");

        if (RangeFilterView.class.isAssignableFrom(filterView.getClass())) {
            fixRangeFilter(whereQuery, baseParams, (RangeFilterView) filterView);
        } else {
            fixEntriesFilter(whereQuery, baseParams, filterView);
        }
    }

    /**
     * Runs a count query for each cached option, taking that option as the only selection on top
     * of the base clause, and keeps options that match at least one school. E.g. five options
     * counting 0, 2, 0, 1, 4 keep indices 1, 3 and 4. With one or no survivors there is no real
     * choice, so the view is hidden. Without a cache, nothing changes.
     */
    private void fixEntriesFilter(String baseWhereQuery, List<String> baseParams, FilterView filterView) {
        SQLiteDatabase database = LtgDatabase.getInstance().getReadableDatabase();

        String[] entries = keyToEntries.get(filterView.getFilterKey());
        String[] entryValues = keyToEntryValues.get(filterView.getFilterKey());
        List<Integer> filteredIndexes = new ArrayList<>();
        if (entries != null && entryValues != null) {
            for (int index = 0; index < entryValues.length; index++) {
                List<String> selectedValue = Collections.singletonList(entryValues[index]);
                // A fresh copy per option stops each option's arguments from piling onto the next
                // option's query.
                List<String> params = new ArrayList<>(baseParams);
                String currentQuery = filterView.getWhereQuery(selectedValue, params);
                String whereQuery = baseWhereQuery +
                        (!TextUtils.isEmpty(currentQuery) ? " and " + currentQuery : "");
                String query = "select count(distinct school.resource_uri) from school";
                if (whereQuery.contains("program.")) {
                    query += " left join program on school.resource_uri = program.school";
                }

                query += " where " + whereQuery;

                Cursor cursor = database.rawQuery(query, params.toArray(new String[params.size()]));
                if (cursor != null) {
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        filteredIndexes.add(index);
                    }

                    cursor.close();
                }
            }

            if (filteredIndexes.size() > 1) {
                showFilterView(filterView);

                String[] fixedEntries = new String[filteredIndexes.size()];
                String[] fixedEntryValues = new String[filteredIndexes.size()];
                for (int i = 0; i < filteredIndexes.size(); i++) {
                    fixedEntries[i] = entries[filteredIndexes.get(i)];
                    fixedEntryValues[i] = entryValues[filteredIndexes.get(i)];
                }

                filterView.setFilterEntries(fixedEntries, fixedEntryValues);
            } else {
                hideFilterView(filterView);
            }
        }
    }

    private void fixRangeFilter(String baseWhereQuery, List<String> baseParams, RangeFilterView rangeFilterView) {
        SQLiteDatabase database = LtgDatabase.getInstance().getReadableDatabase();
        String filterKey = rangeFilterView.getFilterKey();
        // The filter key is used directly as a column name, so it must name a column in the school
        // table or the joined program table.
        String query = "select distinct " + filterKey + " from school";
        if (baseWhereQuery.contains("program.")) {
            query += " left join program on school.resource_uri = program.school";
        }

        query += " where " + baseWhereQuery +
                " and " + filterKey + " is not null" +
                " order by " + filterKey;

        Cursor cursor = database.rawQuery(query, baseParams.toArray(new String[baseParams.size()]));
        if (cursor != null) {
            // Relies on initFilterViewsValues having cached this key's original bounds.
            Integer[] rangeValues = keyToRangeValues.get(filterKey);

            int minValue = (cursor.moveToFirst()) ? cursor.getInt(0) : 0;
            // Rows are ordered, so the first row is the smallest value and the last is the
            // largest. With no rows both are 0.
            int maxValue = (cursor.moveToLast()) ? cursor.getInt(0) : 0;

            // Clamps to the original bounds, e.g. original [0, 100] and data 5..150 give 5..100.
            // With no rows and an original [10, 100], min becomes 10 and max stays 0, so the
            // filter is hidden.
            minValue = (minValue < rangeValues[0]) ? rangeValues[0] : minValue;
            maxValue = (maxValue > rangeValues[1]) ? rangeValues[1] : maxValue;

            if (maxValue > minValue) {
                showFilterView(rangeFilterView);
                rangeFilterView.setRange(minValue, maxValue);
            } else {
                hideFilterView(rangeFilterView);
            }

            cursor.close();
        } else {
            hideFilterView(rangeFilterView);
        }
    }

    private void hideFilterView(FilterView filterView) {
        // Acts only on a change, so defaults are not reapplied to a view that is already hidden.
        if (filterView.getVisibility() != View.GONE) {
            filterView.setVisibility(View.GONE);
            filterView.setDefaultValues();

            FiltersCategoryView category = filterView.getCategory();
            if (category != null && category.getVisibility() != View.GONE) {
                // Any filter that is not VISIBLE, including INVISIBLE ones, counts as hidden when
                // deciding whether to hide the category.
                for (FilterView filter : category.getFilterViews()) {
                    // There is at least one filter view that is VISIBLE so cancel.
                    if (filter.getVisibility() == View.VISIBLE) {
                        return;
                    }
                }

                category.setVisibility(View.GONE);
            }
        }
    }

    private void showFilterView(FilterView filterView) {
        // A shown filter always makes its category visible too.
        if (filterView.getVisibility() != View.VISIBLE) {
            filterView.setVisibility(View.VISIBLE);

            FiltersCategoryView category = filterView.getCategory();
            if (category != null && category.getVisibility() != View.VISIBLE) {
                category.setVisibility(View.VISIBLE);
            }
        }
    }
}
