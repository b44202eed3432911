/*
 * Counts how often a user has seen and completed a popup, with a client creation date and a device
 * id, keyed by a link to the Popup. Records go to the server through a
 * LtgServerClientCreationDateHandler. When a database older than version 7035 is upgraded, null
 * counts are set to 0.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class UserPopupActivity extends DbElement {


    public static final UserPopupActivityTable           table      = new UserPopupActivityTable();
    public static final DbParcelable<UserPopupActivity> CREATOR     = new DbParcelable(UserPopupActivity.class);
    /**
     * Used for its property objects, which supply column names in upgradeTable's SQL.
     */
    public static final UserPopupActivity                properties = table.getElement();

    public static class UserPopupActivityTable extends DbTable<UserPopupActivity> {
        public UserPopupActivityTable() { super(UserPopupActivity.class); setServerHandler(new LtgServerClientCreationDateHandler(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase db, int version) {
            super.upgradeTable(db, version);

            // Only schemas below 7035 get the back-fill. For example, 7034 runs both updates,
            // while 7035 skips them.
            if (version < 7035) {

                ContentValues values = new ContentValues();

                // Null counters become 0, the same default the fields declare.
                values.put(properties.visited_count.getName(),new Integer(0));
                db.update(name,values, properties.visited_count + " is null", null);

                // Clearing the values first makes the second update write only completed_count.
                values.clear();
                values.put(properties.completed_count.getName(),new Integer(0));
                db.update(name,values, properties.completed_count + " is null", null);
            }
        }


    }


    @DbClientCreationDate
    public DbString client_creation_date = new DbString("client_creation_date", null);
    public DbString device_uuid = new DbString("device_uuid", null);
    /**
     * Unlike the boolean flags in the other activity classes, these are counters that start at 0.
     */
    public DbInteger                         visited_count = new DbInteger("visited_count", 0);
    public DbInteger                         completed_count = new DbInteger("completed_count", 0);

    /**
     * Unlike the activity links in the other classes, this link has no DbCascadeDelete annotation.
     */
    @DbUniqueIndex
    public DbElementProperty<Popup>        popup = new DbElementProperty<Popup>(Popup.table, "popup");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(client_creation_date, device_uuid, visited_count, completed_count, popup);
    }

    public UserPopupActivity() {
    }

    /**
     * Links the record to the given popup; both counts start at 0.
     */
    public UserPopupActivity(Popup p) {
        this.popup.setElement(p);
    }

}
