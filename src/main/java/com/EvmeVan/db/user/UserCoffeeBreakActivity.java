/*
 * Stores one user's progress record for a coffee break: visited and completed flags, a client
 * creation date, a device id, and links to a CoffeeBreak and a Popup. The nested table class hands
 * its records to a LtgServerClientCreationDateHandler. When an older database is upgraded, the
 * table fills in null flags. The static properties element supplies the column names used in that
 * upgrade SQL.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.CoffeeBreak;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class UserCoffeeBreakActivity extends DbElement {


    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(client_creation_date, device_uuid, is_visited, is_completed, coffee_break, popup);
    }

    public static final UserCoffeeBreakActivityTable table    = new UserCoffeeBreakActivityTable();
    public static final DbParcelable<UserCoffeeBreakActivity> CREATOR = new DbParcelable(UserCoffeeBreakActivity.class);
    /**
     * Prototype element taken from the table, used only for its property objects: upgradeTable
     * reads column names from it (getName() or string concatenation). Because table is initialised
     * first, the table exists when this line runs.
     */
    public static final UserCoffeeBreakActivity              properties = table.getElement();

    public static class UserCoffeeBreakActivityTable extends DbTable<UserCoffeeBreakActivity> {
        public UserCoffeeBreakActivityTable() { super(UserCoffeeBreakActivity.class); setServerHandler(new LtgServerClientCreationDateHandler(this));}

        @Override
        protected void upgradeTable(SQLiteDatabase db, int version) {
            super.upgradeTable(db, version);

            // The back-fill runs only when the stored schema is older than 7035. For example,
            // upgrading from 7034 runs both updates, and upgrading from 7035 or later skips them.
            if (version < 7035) {

                ContentValues values = new ContentValues();

                // Rows written before these flags had values hold null; this sets them to false,
                // the same default the fields declare.
                values.put(properties.is_visited.getName(),new Boolean(false));
                db.update(name,values, properties.is_visited + " is null", null);

                values.clear();
                values.put(properties.is_completed.getName(),new Boolean(false));
                // The ContentValues was cleared just before, so this update writes only
                // is_completed and leaves is_visited alone.
                db.update(name,values, properties.is_completed + " is null", null);
            }
        }


    }


    @DbClientCreationDate
    public DbString                          client_creation_date = new DbString("client_creation_date",null);
    public DbString device_uuid = new DbString("device_uuid",null);
    public DbBoolean is_visited = new DbBoolean("is_visited",false);
    public DbBoolean is_completed = new DbBoolean("is_completed",false);

    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementProperty<CoffeeBreak>    coffee_break = new DbElementProperty<CoffeeBreak>(CoffeeBreak.table,"coffee_break");
    public DbElementProperty<Popup>    popup = new DbElementProperty<Popup>(Popup.table,"popup");

    public UserCoffeeBreakActivity() {
    }



    /**
     * Links the new record to the given coffee break; all other properties keep their declared
     * defaults until set.
     */
    public UserCoffeeBreakActivity(CoffeeBreak cb) {
        coffee_break.setElement(cb);
    }



}
