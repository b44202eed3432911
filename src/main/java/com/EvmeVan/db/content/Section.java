/*
 * Maps a section row that belongs to a Category, with a title, an order column, a test percentage,
 * a type and a status. Its table syncs through an LtgServerHandler and has no upgrade or fix-up
 * step.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Section extends DbElement {

    final public static SectionTable table = new SectionTable();
    final public static DbParcelable<Section> CREATOR = new DbParcelable<>(Section.class);
    public final static Section properties = table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    /**
     * Unlike the other string columns in this file, title passes a third argument of true to
     * DbString.
     */
    public DbString title = new DbString("title", null, true);

    @DbOrder
    public DbInteger order = new DbInteger("order", null);

    public DbInteger test_percentage = new DbInteger("test_percentage", null);

    /**
     * Uses the same filter literal "6" as QuestionSet.status and as the question status check in
     * QuestionSet's fixTable.
     */
    @DbFilter(values = "6")
    public DbInteger status = new DbInteger("status", null);
    public DbString uuid = new DbString("uuid", null);
    public DbInteger type = new DbInteger("type", null);
    public DbElementProperty<Category> category = new DbElementProperty<>(Category.table, "category");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                title,
                order,
                test_percentage,
                status,
                uuid,
                type,

                category
        );
    }

    public static class SectionTable extends DbTable<Section> {

        public SectionTable() {
            super(Section.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
