/*
 * Maps a keyword, identified by its uuid, to a list of records from the Flashcard table rather
 * than the vocabulary flashcard table. Apart from its id, the keyword uuid and that list, it has
 * no properties, and it syncs through LtgServerHandler.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Xray extends DbElement {
    public static final XrayTable table = new XrayTable();
    public static final DbParcelable<Xray> CREATOR = new DbParcelable<>(Xray.class);
    public static final Xray properties = Xray.table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString keyword_uuid = new DbString("keyword_uuid", null);

    public DbListProperty<Flashcard> flashcards = new DbListProperty<>(Flashcard.table, "flashcards");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, keyword_uuid, flashcards);
    }

    public static class XrayTable extends DbTable<Xray> {
        public XrayTable() {
            super(Xray.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
