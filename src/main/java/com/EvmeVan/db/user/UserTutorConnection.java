/*
 * Records the user's link to a Tutor: whether it is connected, the connect code, device and
 * creation date. Unlike the other user tables, which use the creation-date handler, this table
 * syncs through the plain LtgServerHandler.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class UserTutorConnection extends DbElement {
    public static final DbParcelable<UserTutorConnection> CREATOR = new DbParcelable<>(UserTutorConnection.class);

    public static final UserTutorConnectionTable table = new UserTutorConnectionTable();

    /**
     * Follows table so that it is initialised before getElement() runs.
     */
    public static final UserTutorConnection properties = table.getElement();

    public DbBoolean is_connected = new DbBoolean("is_connected", null);
    public DbString connect_code = new DbString("connect_code", null);
    public DbString device_uuid = new DbString("device_uuid", null);
    public @DbClientCreationDate DbString client_creation_date = new DbString("client_creation_date", null);

    public @DbUniqueIndex @DbCascadeDelete DbElementProperty<Tutor> tutor = new DbElementProperty<>(Tutor.table, "tutor");

    public UserTutorConnection() {}

    /**
     * A connection built from a tutor starts as connected; the no-argument form leaves
     * is_connected null.
     */
    public UserTutorConnection(Tutor tutor) {
        this.tutor.setElement(tutor);
        this.is_connected.set(true);
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(is_connected, connect_code, device_uuid, client_creation_date, tutor);
    }

    public static class UserTutorConnectionTable extends DbTable<UserTutorConnection> {
        public UserTutorConnectionTable() {
            super(UserTutorConnection.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
