/*
 * Defines the Action record stored in a local SQLite table through the DbElement/DbTable layer,
 * with its columns, its type codes and its table object. ActionTable attaches an LtgServerHandler
 * to sync rows. On upgrade from a database older than 7035 it hands the table to
 * clearAndSetToUpdate. After each update that includes this table, fixTable makes two passes over
 * the stored rows. The first fills an empty number from the JSON in extra_data. The second deletes
 * every row whose (type, number) pair was already seen.
 */
package com.EvmeVan.db.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Action extends DbElement {

    /**
     * Types are stored in the type column as ordinals, as fixTable's query shows, so inserting or
     * reordering constants changes which stored rows match a constant; today GMAC is 9 and
     * FinalTest is 10.
     */
    public enum ActionType {
        Rate,
        Share,
        VisitSchoolMatcher,
        VisitTopSchool,
        GetPhoneNumberGeneral,
        GetPhoneNumberSpecificSchool,
        AssessmentTest,
        Scholarship,
        Certificate,
        GMAC,
        FinalTest,
    }

    public static final ActionTable table = new ActionTable();
    public static final DbParcelable<Action> CREATOR = new DbParcelable<>(Action.class);
    /**
     * Must stay below table because static fields initialise in textual order and getElement needs
     * the table; this instance serves as a column-name template when building SQL, as in fixTable.
     */
    public static final Action properties = table.getElement();

    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    public DbInteger type = new DbInteger("type", null);
    public DbBoolean is_active = new DbBoolean("is_active", null);
    public DbString display_name = new DbString("display_name", null);
    public DbString name = new DbString("name", null);
    public DbString extra_data = new DbString("extra_data", null);
    public DbBoolean is_recurring = new DbBoolean("is_recurring", null);
    /**
     * number is the ordering column, and its version value of 7035 is the same threshold
     * upgradeTable checks.
     */
    @DbOrder @DbVersion(version = 7035) public DbInteger number = new DbInteger(true, "number", null);

    public static class ActionTable extends DbTable<Action> {
        public ActionTable() {
            super(Action.class);

            setServerHandler(new LtgServerHandler<>(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);

            // Rows from a database older than 7035 are handed to clearAndSetToUpdate instead of
            // being kept as they are.
            if (oldVersion < 7035) {
                clearAndSetToUpdate(db);
            }
        }

        @Override
        public void fixTable(List<DbTable> updatedTables, @NonNull SQLiteDatabase db) {
            super.fixTable(updatedTables, db);

            // Both repair passes run only when this table was among those just updated.
            if (updatedTables.contains(Action.table)) {
                // fill in missing numbers of GMAC and final test actions from their extra data
                String gmac = String.valueOf(ActionType.GMAC.ordinal());
                String finalTest = String.valueOf(ActionType.FinalTest.ordinal());
                // With the current enum this yields "9,10", which goes straight into the IN
                // clause.
                String typeValues = gmac + "," + finalTest;

                String namePropStr = "select " + properties.resource_uri + "," + properties.extra_data
                        + " from " + table
                        + " where " + properties.type + " in (" + typeValues + ")"
                        + " and (" + properties.number + " is null or " + properties.number + " is '')";
                Cursor namePropCursor = db.rawQuery(namePropStr, null);
                if(namePropCursor != null) {
                    if (namePropCursor.moveToFirst()) {
                        int uriColumnIndex = namePropCursor.getColumnIndex(properties.resource_uri.getName());
                        int jsonColumnIndex = namePropCursor.getColumnIndex(properties.extra_data.getName());
                        // One ContentValues is reused, and each put overwrites the same number key
                        // before that row's update.
                        ContentValues namePropCV = new ContentValues();

                        // All number updates share one transaction that is committed only after
                        // the whole loop has run.
                        db.beginTransaction();
                        do {
                            try {
                                String jsonStr = namePropCursor.getString(jsonColumnIndex);
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                // extra_data must be a JSON object holding an integer "number";
                                // for example, {"number": 3} sets the column to 3. A row that
                                // fails to parse is logged and skipped, so its number stays empty.
                                namePropCV.put(properties.number.getName(), jsonObject.getInt("number"));
                                String uriStr = namePropCursor.getString(uriColumnIndex);
                                String namePropWhere = properties.resource_uri.getName() + " = ?";
                                String[] namePropWhereArgs = {uriStr};
                                db.update(name, namePropCV, namePropWhere, namePropWhereArgs);
                            } catch (JSONException e) {
                                Log.e("Ready4", "can't fix action object: " + e.getMessage());
                            }
                        } while (namePropCursor.moveToNext());
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }

                    namePropCursor.close();
                }


                // delete actions whose type and number repeat an earlier row
                String actionUniqueness = "select * from " + table;
                Cursor uniqueCursor = db.rawQuery(actionUniqueness, null);
                if(uniqueCursor != null) {
                    if (uniqueCursor.moveToFirst()) {
                        int uriColumnIndex = uniqueCursor.getColumnIndex(properties.resource_uri.getName());
                        int typeColumnIndex = uniqueCursor.getColumnIndex(properties.type.getName());
                        int numberColumnIndex = uniqueCursor.getColumnIndex(properties.number.getName());

                        // Keyed by (type, number), the first row seen for each pair is kept and
                        // each later one is queued for deletion. The query has no ORDER BY, so
                        // which row counts as first follows the cursor's order.
                        Set<Pair<Integer, Integer>> relevantObjects = new HashSet<>();
                        String where = properties.resource_uri + " in (";
                        List<String> whereArgs = new ArrayList<>();
                        do {
                            int type = uniqueCursor.getInt(typeColumnIndex);
                            int number = uniqueCursor.getInt(numberColumnIndex);
                            Pair<Integer, Integer> obj = new Pair<Integer, Integer>(type, number);
                            if (relevantObjects.contains(obj)) {
                                where += "?,";
                                whereArgs.add(uniqueCursor.getString(uriColumnIndex));
                            } else {
                                relevantObjects.add(obj);
                            }
                        } while (uniqueCursor.moveToNext());

                        if (whereArgs.size() > 0) {
                            where = where.substring(0, where.length() - 1) + ")";
                            db.delete(name, where, whereArgs.toArray(new String[whereArgs.size()]));
                        }
                    }

                    uniqueCursor.close();
                }
            }
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, type, is_active, display_name, name, extra_data, is_recurring, number);
    }
}
