/*
 * Defines the PopupTemplate record: text fields, media URLs and three integer type columns, keyed
 * by resource_uri. It also declares the TemplateType enum. PopupTemplateTable registers an
 * LtgServerHandler at construction. Popup refers to this class through PopupTemplate.table, so
 * this table is created whenever Popup's template column is built.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class PopupTemplate extends DbElement {

    public static final PopupTemplateTable table = new PopupTemplateTable();
    public static final DbParcelable<PopupTemplate> CREATOR = new DbParcelable<>(PopupTemplate.class);
    public static final PopupTemplate properties = table.getElement();
    public @DbId
    DbString resource_uri = new DbString("resource_uri", null);
    /**
     * background_type, icon_type and type are all stored as plain integers rather than typed enum
     * columns.
     */
    public DbInteger background_type = new DbInteger("background_type", null);
    public DbString body = new DbString("body", null);
    public DbString headline = new DbString("headline", null);
    public DbInteger icon_type = new DbInteger("icon_type", null);
    public DbString image_url = new DbString("image_url", null);
    public DbString name = new DbString("name", null);
    public DbString sub_headline = new DbString("sub_headline", null);
    public DbInteger type = new DbInteger("type", null);
    public DbString video_url = new DbString("video_url", null);
    public DbString complete_button_title = new DbString("complete_button_title", null);

    @Override
    protected List<DbProperty> getProperties() {
        // All eleven declared columns appear here, including complete_button_title last.
        return Arrays
                .asList(new DbProperty[]{resource_uri, background_type, body, headline, icon_type, image_url, name, sub_headline, type,
                        video_url, complete_button_title});
    }

    /**
     * Positions fix the ordinals: Informative is 0, Video is 1 and None is 2.
     */
    public static enum TemplateType {

        Informative, Video, None
    }

    public static class PopupTemplateTable extends DbTable<PopupTemplate> {

        public PopupTemplateTable() {
            super(PopupTemplate.class);
            // Each template table gets its own handler bound to this instance.
            setServerHandler(new LtgServerHandler<PopupTemplate>(this));
        }
    }
}
