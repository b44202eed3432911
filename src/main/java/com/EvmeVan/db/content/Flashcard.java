/*
 * Defines the Flashcard record, with scalar columns plus references to a Concept and a Lesson, and
 * exposes them through getProperties. FlashcardTable registers an LtgServerHandler when it is
 * built. On upgrade it first runs the base upgrade and then, for old enough databases, calls
 * clearAndSetToUpdate. CREATOR and properties are built from the class and its table at class
 * load.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Flashcard extends DbElement {

    public static final FlashcardTable table = new FlashcardTable();
    public static final DbParcelable<Flashcard> CREATOR = new DbParcelable<>(Flashcard.class);
    public static final Flashcard properties = table.getElement();

    public @DbId DbString resource_uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);
    public @DbVersion(version = 7034) DbString subtitle = new DbString("subtitle", null);
    /**
     * The field is named audioUrl but its column key is "audio_url"; the string, not the field
     * name, is what is passed to DbString.
     */
    public @DbVersion(version = 7034) DbString audioUrl = new DbString("audio_url", null);
    public DbString body = new DbString("body", null, true);
    public @DbOrder DbInteger order = new DbInteger("order", null);
    public @DbFilter(values = {"6"}) DbInteger status = new DbInteger("status", null);
    public DbElementProperty<Concept> concept = new DbElementProperty<>(Concept.table, "concept");
    public DbElementProperty<Lesson> lesson = new DbElementProperty<>(Lesson.table, "lesson");

    @Override
    protected List<DbProperty> getProperties() {
        // Arrays.asList returns a fixed-size list backed by a fresh array on each call, so add or
        // remove on it throws UnsupportedOperationException.
        return Arrays.asList(new DbProperty[]{
            resource_uri, uuid, subtitle, audioUrl, body, order, status, concept, lesson
        });
    }

    public static class FlashcardTable extends DbTable<Flashcard> {

        public FlashcardTable() {
            super(Flashcard.class);
            setServerHandler(new LtgServerHandler<Flashcard>(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase db, int oldVersion) {
            // The base upgrade runs before the clear, so its own handling is applied first and is
            // not skipped when the clear happens.
            super.upgradeTable(db, oldVersion);

            // For example, an oldVersion of 7034 passes the test and clears the table, while 7038
            // or higher leaves its rows in place.
            if (oldVersion < 7038) {
                clearAndSetToUpdate(db);
            }
        }
    }
}
