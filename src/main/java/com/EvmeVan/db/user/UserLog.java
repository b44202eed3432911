/*
 * Stores user events as an integer type plus a creation date string, and sends them through a
 * LtgServerUserLogHandler. The table can find the creation date of the most recent course reset.
 * The shared static table and properties objects provide the table name and column names for that
 * query.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerUserLogHandler;

import java.util.Arrays;
import java.util.List;

@DbElement.DbVersion(version = 7033)
public class UserLog extends DbElement {

    /**
     * Each value is stored by its ordinal, so reordering or inserting constants would change the
     * meaning of rows already saved.
     */
    public static enum LogType {
        RESET_COURSE,

    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(type, creation_date);
    }


    public static class UserLogTable extends DbTable<UserLog> {

        public UserLogTable() {
            super(UserLog.class);

            setServerHandler(new LtgServerUserLogHandler(this));
        }

        /**
         * Selects rows whose type equals RESET_COURSE's ordinal (0). It orders them newest first
         * by running SQLite datetime() on the first 23 characters of creation_date, then returns
         * the top row's date string. If no reset was logged, it returns null.
         */
        public String getLastResetDate() {
            List<UserLog> result = table.getByQuery(
                    "select * from " + table + " where "
                            + properties.type
                            + " = " + LogType.RESET_COURSE.ordinal() + " order by datetime(substr(" + properties.creation_date + ",1,23)) desc", null);

            return !result.isEmpty() ? result.get(0).creation_date.getValue() : null;
        }

    }

    public static final UserLogTable table = new UserLogTable();
    public static final DbParcelable<UserLog> CREATOR = new DbParcelable<>(UserLog.class);
    public static final UserLog properties = table.getElement();

    /**
     * Holds a LogType ordinal, not the enum itself.
     */
    public DbInteger type = new DbInteger("type", null);
    public DbString creation_date = new DbString("creation_date", null);

}
