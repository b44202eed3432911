/*
 * Defines the Category record (uuid, title and default and maximum question counts) with its
 * table, which syncs through an LtgServerHandler.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Category extends DbElement {

    /**
     * table is declared before properties because properties is built by table.getElement() and
     * static fields initialise in order.
     */
    public static final CategoryTable table = new CategoryTable();
    public static final DbParcelable<Category> CREATOR = new DbParcelable<>(Category.class);
    public static final Category properties = table.getElement();

    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);
    public DbString title = new DbString("title", null);
    public DbInteger default_number_of_questions = new DbInteger("default_number_of_questions", null);
    public DbInteger max_number_of_questions = new DbInteger("max_number_of_questions", null);

    public static class CategoryTable extends DbTable<Category> {
        public CategoryTable() {
            super(Category.class);

            setServerHandler(new LtgServerHandler<Category>(this));
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, uuid, title, default_number_of_questions, max_number_of_questions);
    }
}
