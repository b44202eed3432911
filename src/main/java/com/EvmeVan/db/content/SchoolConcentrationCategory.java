/*
 * Maps a concentration category, the row that SchoolConcentration.category and
 * School.concentration_category point to, with a title, a code and a resource_uri key. The table
 * instance syncs through an LtgServerHandler and adds no upgrade or fix-up steps. properties is
 * read from that instance after it is built.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class SchoolConcentrationCategory extends DbElement {

    final public static SchoolConcentrationCategoryTable table = new SchoolConcentrationCategoryTable();
    final public static DbParcelable<SchoolConcentrationCategory> CREATOR = new DbParcelable<>(SchoolConcentrationCategory.class);
    public final static SchoolConcentrationCategory properties = table.getElement();

    public DbString title = new DbString("title", null);

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString code = new DbString("code", null);

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                title,
                code
        );
    }

    public static class SchoolConcentrationCategoryTable extends DbTable<SchoolConcentrationCategory> {

        public SchoolConcentrationCategoryTable() {
            super(SchoolConcentrationCategory.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
