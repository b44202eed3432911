/*
 * Persists one user's progress on a single quiz: when and on which device it was created, whether
 * it was visited and completed, and a link to the Quiz it belongs to. The nested table binds the
 * record to a server handler that works off the client creation date. When an existing database is
 * upgraded from a version below 7035, it backfills missing visited and completed flags with false.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class UserQuizActivity extends DbElement {
    public static final UserQuizActivityTable table = new UserQuizActivityTable();

    public static final DbParcelable<UserQuizActivity> CREATOR = new DbParcelable<>(UserQuizActivity.class);

    /**
     * Must stay below the table field, because static fields initialise in source order and
     * table.getElement() would otherwise run on a null table.
     */
    public static final UserQuizActivity properties = table.getElement();

    public @DbClientCreationDate DbString client_creation_date = new DbString("client_creation_date", null);
    public DbString device_uuid = new DbString("device_uuid", null);
    public DbBoolean is_visited = new DbBoolean("is_visited", false);
    public DbBoolean is_completed = new DbBoolean("is_completed", false);

    public @DbUniqueIndex @DbCascadeDelete DbElementProperty<Quiz> quiz = new DbElementProperty<>(Quiz.table, "quiz");

    public UserQuizActivity() {

    }

    public UserQuizActivity(Quiz quiz) {
        this.quiz.setElement(quiz);
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(client_creation_date, device_uuid, is_visited, is_completed, quiz);
    }

    public static class UserQuizActivityTable extends DbTable<UserQuizActivity> {
        public UserQuizActivityTable() {
            super(UserQuizActivity.class);
            setServerHandler(new LtgServerClientCreationDateHandler(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase db, int oldVersion) {
            // The base upgrade runs first, so the column changes it makes are in place before
            // these rows are patched.
            super.upgradeTable(db, oldVersion);

            if (oldVersion < 7035) {
                ContentValues contentValues = new ContentValues();
                // Rows written before version 7035 can hold null here; this sets them to false,
                // matching the field default.
                contentValues.put(properties.is_visited.getName(), false);

                db.update(
                        name,
                        contentValues,
                        properties.is_visited + " is null",
                        null);

                // Without clearing, the second update would also set is_visited to false on every
                // row whose is_completed is null, wiping visited flags that are already true.
                contentValues.clear();
                contentValues.put(properties.is_completed.getName(), false);

                db.update(
                        name,
                        contentValues,
                        properties.is_completed + " is null",
                        null);
            }
        }
    }
}
