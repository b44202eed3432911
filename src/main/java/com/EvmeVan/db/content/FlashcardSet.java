/*
 * Defines FlashcardSet, a lesson-scoped grouping whose flashcards column is a list reference into
 * Flashcard.table. The class itself carries a DbVersion annotation as well as field-level
 * annotations. FlashcardSetTable attaches an LtgServerHandler in its constructor. As in the other
 * content classes, table is declared before properties, which depends on it.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public @DbElement.DbVersion(version = 7035) class FlashcardSet extends DbElement {

    public static final FlashcardSetTable table = new FlashcardSetTable();
    public static final DbParcelable<FlashcardSet> CREATOR = new DbParcelable<>(FlashcardSet.class);
    public static final FlashcardSet properties = table.getElement();

    /**
     * The field is named uri, but it uses the same "resource_uri" column key as the other content
     * classes.
     */
    public @DbId DbString uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);
    public @DbOrder DbInteger order = new DbInteger("order", null);
    public DbString title = new DbString("title", null);
    public @DbFilter(values = {"true"}) DbBoolean isActive = new DbBoolean("is_active", null);
    public DbElementProperty<Lesson> lesson = new DbElementProperty<Lesson>(Lesson.table, "lesson");
    /**
     * Unlike lesson, which points at one row, this holds many Flashcard rows via DbListProperty.
     */
    public DbListProperty<Flashcard> flashcards = new DbListProperty<Flashcard>(Flashcard.table, "flashcards");

    @Override
    protected List<DbProperty> getProperties() {
        // The list order differs from the declaration order; isActive and title come before uuid
        // here.
        return Arrays.asList(new DbProperty[]{uri, isActive, title, uuid, order, lesson, flashcards});
    }

    public static class FlashcardSetTable extends DbTable<FlashcardSet> {

        public FlashcardSetTable() {
            super(FlashcardSet.class);
            setServerHandler(new LtgServerHandler<FlashcardSet>(this));
        }
    }
}
