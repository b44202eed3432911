/*
 * Tracks, for each Action, whether the user has completed it. The action reference is annotated
 * for cascade delete and a unique index. The table's isCompleted queries look up rows by action
 * and is_completed = true, either for one action or for every action of a given type. setCompleted
 * reuses the first existing row for an action or creates one, stamps it with the current UTC date,
 * this device's id and is_completed = true, adds it, and flushes the table.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;
import com.EvmeVan.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserActionActivity extends DbElement {
    public final static UserActionActivityTable table = new UserActionActivityTable();
    public final static DbParcelable<UserActionActivity> CREATOR = new DbParcelable<>(UserActionActivity.class);
    public final static UserActionActivity properties = table.getElement();

    @DbClientCreationDate
    public DbString client_creation_date = new DbString("client_creation_date", null);
    public DbString device_uuid = new DbString("device_uuid", null);
    public DbBoolean is_completed = new DbBoolean("is_completed", false);
    public DbString extra_data = new DbString("extra_data", null);

    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementProperty<Action> action = new DbElementProperty<>(Action.table, "action");

    public UserActionActivity() {
    }

    public UserActionActivity(Action action) {
        this.action.setElement(action);
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(client_creation_date, device_uuid, is_completed, extra_data, action);
    }

    public static class UserActionActivityTable extends DbTable<UserActionActivity> {
        public UserActionActivityTable() {
            super(UserActionActivity.class);
            setServerHandler(new LtgServerClientCreationDateHandler<>(this));
        }

        /**
         * Databases upgraded from before 7035 have null is_completed values rewritten to false,
         * matching the property's default; this runs after the base upgrade.
         */
        @Override
        protected void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            if (oldVersion < 7035) {
                ContentValues values = new ContentValues();
                values.put(properties.is_completed.getName(), false);
                db.update(name, values, properties.is_completed + " is null", null);
            }
        }

        /**
         * Gathers every action whose type equals the type's ordinal and passes that list as the
         * action criterion together with is_completed = true; any match returns true.
         */
        public boolean isCompleted(@NonNull Action.ActionType actionType) {
            List<Action> actions = Action.table.getIds().getBy(Action.properties.type, actionType.ordinal());
            Map<DbProperty, Object> map = new HashMap<>();
            map.put(properties.action, actions);
            map.put(properties.is_completed, true);
            return getIds().getBy(map).size() > 0;
        }

        /**
         * Matches on the action's resource_uri value; a null action throws NullPointerException.
         */
        public boolean isCompleted(Action action) {
            Map<DbProperty, Object> map = new HashMap<>();
            map.put(properties.action, action.resource_uri.getValue());
            map.put(properties.is_completed, true);
            return getIds().getBy(map).size() > 0;
        }

        /**
         * With no actions of that type nothing is added or flushed; otherwise each action's first
         * existing row is reused (or a new one created), updated and added, and the table is
         * flushed once after the loop.
         */
        public void setCompleted(Action.ActionType actionType) {
            List<Action> actions = Action.table.getIds().getBy(Action.properties.type, actionType.ordinal());
            if (actions.size() > 0) {
                UserActionActivity userActionActivity;
                for (Action action : actions) {
                    List<UserActionActivity> activitys = getBy(properties.action, action.resource_uri.getValue());
                    if (activitys.size() > 0) userActionActivity = activitys.get(0);
                    else userActionActivity = new UserActionActivity(action);

                    userActionActivity.client_creation_date.set(Util.getUtcDate());
                    userActionActivity.device_uuid.set(LtgApp.ANDROID_UID);
                    userActionActivity.is_completed.set(true);

                    table.add(userActionActivity);
                }

                table.flush();
            }
        }

        /**
         * Single-action form of the loop above; it always adds a row and flushes, whether or not
         * one existed.
         */
        public void setCompleted(Action action) {
            UserActionActivity userActionActivity;
            List<UserActionActivity> activitys = getBy(properties.action, action.resource_uri.getValue());
            if (activitys.size() > 0) userActionActivity = activitys.get(0);
            else userActionActivity = new UserActionActivity(action);

            userActionActivity.client_creation_date.set(Util.getUtcDate());
            userActionActivity.device_uuid.set(LtgApp.ANDROID_UID);
            userActionActivity.is_completed.set(true);

            table.add(userActionActivity);

            table.flush();
        }
    }
}
