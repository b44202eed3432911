/*
 * Maps a question-set row, with its columns declared as property objects, a link to a Lesson and a
 * derived haveQuestions flag. The static table instance is built first and properties is then read
 * from it, so fixTable can take column names from properties. After a sync that touched Question
 * rows, fixTable recomputes haveQuestions for every set from the question table.
 */
package com.EvmeVan.db.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class QuestionSet extends DbElement {

    final public static QuestionSetTable table = new QuestionSetTable();
    final public static DbParcelable<QuestionSet> CREATOR = new DbParcelable<>(QuestionSet.class);
    public final static QuestionSet properties = table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);
    @DbOrder
    public DbInteger order = new DbInteger("order", null);

    /**
     * The filter value "6" is the same literal that fixTable requires of a question's status
     * column.
     */
    @DbFilter(values = "6")
    public DbInteger status = new DbInteger("status", null);
    @DbFilter(values = "true")
    public DbBoolean haveQuestions = new DbBoolean(true, "haveQuestions", true);
    public DbElementProperty<Lesson> lesson = new DbElementProperty<>(Lesson.table, "lesson");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                uuid,
                order,
                status,
                haveQuestions,
                lesson
        );
    }

    public static class QuestionSetTable extends DbTable<QuestionSet> {

        public QuestionSetTable() {
            super(QuestionSet.class);
            setServerHandler(new LtgServerHandler(this));
        }

        @Override
        public void fixTable(List<DbTable> updatedTables, @NonNull SQLiteDatabase database) {
            super.fixTable(updatedTables, database);
            if (updatedTables.contains(Question.table)) {
                ContentValues values = new ContentValues();
                values.put(properties.haveQuestions.getName(), false);
                database.update(name, values, null, null);
                values.put(properties.haveQuestions.getName(), true);
                String questionPropertyName = Question.properties.question_set.getName();
                String idPropertyName = getIdProperty().getName();
                database.update(name, values,
                        idPropertyName + " in (select distinct " + questionPropertyName + " from " + Question.table.name + " where " + questionPropertyName + " is not null and " + questionPropertyName + " is not '' and status = 6)"
                        , null);
            }
        }
    }
}
