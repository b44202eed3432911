/*
 * Describes one vocabulary flashcard: its word, pronunciation, definition, context sentence,
 * hints, difficulty and order. It also has five links into the VocabularyGeneralData table, for
 * connotation, three groups and part of speech. Decks refer to these cards through their
 * flashcards list, and the table syncs through LtgServerHandler like the other content tables.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class VocabularyFlashcard extends DbElement {
    public static final VocabularyFlashcardTable table = new VocabularyFlashcardTable();
    public static final DbParcelable<VocabularyFlashcard> CREATOR = new DbParcelable<>(VocabularyFlashcard.class);
    public static final VocabularyFlashcard properties = VocabularyFlashcard.table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString word = new DbString("word", null);
    public DbString pronunciation = new DbString("pronunciation", null);
    public DbString definition = new DbString("definition", null);
    public DbString context_sentence = new DbString("context_sentence", null);
    public DbString not_to_be_confused_with = new DbString("not_to_be_confused_with", null);
    public DbString helpful_hints = new DbString("helpful_hints", null);
    public DbInteger difficulty = new DbInteger("difficulty", null);
    /**
     * Unlike the uuid fields of deck and category, this one carries no DbUniqueIndex annotation.
     */
    public DbString uuid = new DbString("uuid", null);

    /**
     * All five links point at the same VocabularyGeneralData table. Only the column name passed
     * here tells them apart.
     */
    public DbElementProperty<VocabularyGeneralData> connotation = new DbElementProperty<>(VocabularyGeneralData.table, "connotation");
    public DbElementProperty<VocabularyGeneralData> group_1 = new DbElementProperty<>(VocabularyGeneralData.table, "group_1");
    public DbElementProperty<VocabularyGeneralData> group_2 = new DbElementProperty<>(VocabularyGeneralData.table, "group_2");
    public DbElementProperty<VocabularyGeneralData> group_3 = new DbElementProperty<>(VocabularyGeneralData.table, "group_3");
    public DbElementProperty<VocabularyGeneralData> part_of_speech = new DbElementProperty<>(VocabularyGeneralData.table, "part_of_speech");

    @DbOrder
    public DbInteger order = new DbInteger("order", null);

    /**
     * status carries a DbFilter with the value 6, in the same way is_active in decks and
     * categories carries one with the value true.
     */
    @DbFilter(values = "6")
    public DbInteger status = new DbInteger("status", null);

    @Override
    protected List<DbProperty> getProperties() {
        // All sixteen property fields appear here, with the linked data followed by order and
        // status.
        return Arrays.asList(resource_uri, word, pronunciation, definition, context_sentence, not_to_be_confused_with,
                helpful_hints, difficulty, uuid, connotation, group_1, group_2, group_3, part_of_speech, order, status);
    }

    public static class VocabularyFlashcardTable extends DbTable<VocabularyFlashcard> {
        public VocabularyFlashcardTable() {
            super(VocabularyFlashcard.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
