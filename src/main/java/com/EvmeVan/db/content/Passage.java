/*
 * Defines the Passage record: body text, intro, a line-number flag and an integer highlight_type,
 * keyed by resource_uri. PassageTable registers an LtgServerHandler at construction. Unlike
 * several other content classes, it declares no reference columns and no order annotation.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Passage extends DbElement {

    public static final PassageTable table = new PassageTable();
    public static final DbParcelable<Passage> CREATOR = new DbParcelable<>(Passage.class);
    public static final Passage properties = table.getElement();

    public static enum HighlightType {Highlight, Underline}
    public @DbId DbString resource_uri = new DbString("resource_uri", null);
    public DbString body = new DbString("body", null);
    public DbBoolean is_line_numbers = new DbBoolean("is_line_numbers", null);
    /**
     * This is a plain integer column, not a typed enum column.
     */
    public DbInteger highlight_type = new DbInteger("highlight_type", null);
    public DbString intro = new DbString("intro", null);

    @Override
    protected List<DbProperty> getProperties() {
        // The list returns all five columns.
        return Arrays.asList(new DbProperty[]{resource_uri, body, is_line_numbers, highlight_type, intro});
    }

    public static class PassageTable extends DbTable<Passage> {

        public PassageTable() {
            super(Passage.class);
            setServerHandler(new LtgServerHandler<Passage>(this));
        }
    }
}
