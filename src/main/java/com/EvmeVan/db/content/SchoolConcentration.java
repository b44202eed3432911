/*
 * Maps a school concentration with a title, a code and a link to its SchoolConcentrationCategory,
 * and registers a table instance that syncs through an LtgServerHandler. The table has no upgrade
 * or fix-up overrides, so it relies on DbTable behaviour alone. resource_uri is the @DbId although
 * title is declared first, and getProperties puts resource_uri first.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class SchoolConcentration extends DbElement {

    final public static SchoolConcentrationTable table = new SchoolConcentrationTable();
    final public static DbParcelable<SchoolConcentration> CREATOR = new DbParcelable<>(SchoolConcentration.class);
    public final static SchoolConcentration properties = table.getElement();

    public DbString title = new DbString("title", null);

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString code = new DbString("code", null);

    public DbElementProperty<SchoolConcentrationCategory> category = new DbElementProperty<>(SchoolConcentrationCategory.table, "category");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                title,
                code,

                category
        );
    }

    public static class SchoolConcentrationTable extends DbTable<SchoolConcentration> {

        public SchoolConcentrationTable() {
            super(SchoolConcentration.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
