/*
 * Defines the vocabulary category record. Alongside its properties, the class holds a shared table
 * instance that syncs through LtgServerHandler and a parcel creator. It also keeps a template
 * element taken from that table, so other code can name its property objects, for example as keys
 * in getBy calls.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class VocabularyCategory extends DbElement {
    public static final VocabularyCategoryTable table = new VocabularyCategoryTable();
    public static final DbParcelable<VocabularyCategory> CREATOR = new DbParcelable<>(VocabularyCategory.class);
    /**
     * Taken from the shared table when the class loads, so the table must already exist; it is
     * declared after table for that reason.
     */
    public static final VocabularyCategory properties = VocabularyCategory.table.getElement();

    public DbString title = new DbString("title", null);
    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    @DbOrder
    public DbInteger order = new DbInteger("order", null);
    @DbUniqueIndex
    public DbString uuid = new DbString("uuid", null);
    @DbFilter(values = "true")
    public DbBoolean is_active = new DbBoolean("is_active", null);

    @Override
    protected List<DbProperty> getProperties() {
        // Every declared property field is listed, with resource_uri first.
        return Arrays.asList(resource_uri, title, order, uuid, is_active);
    }

    public static class VocabularyCategoryTable extends DbTable<VocabularyCategory> {
        public VocabularyCategoryTable() {
            super(VocabularyCategory.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
