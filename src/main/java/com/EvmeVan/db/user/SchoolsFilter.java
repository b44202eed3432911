/*
 * Describes one stored filter as four string columns: the filter key that identifies it, a where
 * clause, its query parameters and the selected values. The static table, parcel creator and
 * shared properties element give other code one handle per class. getProperties returns the same
 * four properties in that order.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

import java.util.Arrays;
import java.util.List;

public class SchoolsFilter extends DbElement {
    public final static DbTable<SchoolsFilter> table = new DbTable<>(SchoolsFilter.class);
    public final static DbParcelable<SchoolsFilter> CREATOR = new DbParcelable<>(SchoolsFilter.class);
    public final static SchoolsFilter properties = table.getElement();

    /**
     * The identifier property; all four values start as null until set.
     */
    @DbElement.DbId
    public DbString filterKey = new DbString("filterKey", null);
    public DbString whereQuery = new DbString("whereQuery", null);
    public DbString queryParams = new DbString("queryParams", null);
    public DbString selectedValues = new DbString("selectedValues", null);


    public SchoolsFilter(){

    }

    /**
     * Copies each argument into its property, so a null argument leaves that column null.
     */
    public SchoolsFilter(String filterKey, String whereQuery, String queryParams, String selectedValues){
        this.filterKey.set(filterKey);
        this.whereQuery.set(whereQuery);
        this.queryParams.set(queryParams);
        this.selectedValues.set(selectedValues);
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(filterKey, whereQuery, queryParams, selectedValues);
    }
}
