/*
 * Maps a quiz row with an active flag and a list of Question references, and deletes quizzes with
 * no questions after its own table is synced. The table instance registers an LtgServerHandler in
 * its constructor, and properties is then read from that instance.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Quiz extends DbElement {

    final public static QuizTable table = new QuizTable();
    final public static DbParcelable<Quiz> CREATOR = new DbParcelable<>(Quiz.class);
    public final static Quiz properties = table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);

    @DbFilter(values = "true")
    public DbBoolean is_active = new DbBoolean("is_active", null);
    public DbListProperty<Question> questions = new DbListProperty<>(Question.table, "questions");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                uuid,

                is_active,
                questions

        );
    }

    public static class QuizTable extends DbTable<Quiz> {

        public QuizTable() {
            super(Quiz.class);
            setServerHandler(new LtgServerHandler(this));
        }

        @Override
        public void fixTable(List<DbTable> updatedTables, @NonNull SQLiteDatabase database) {
            super.fixTable(updatedTables, database);
            // Runs only when this table itself was refreshed. The raw SQL spells out the table and
            // column names, so it has to stay in step with the table and the questions property.
            // An empty list is caught as null, as the empty string or as the text '[]'.
            if (updatedTables.contains(this)) {
                database.execSQL("delete from quiz where questions is null or questions = '[]' or questions = ''");
            }
        }
    }
}
