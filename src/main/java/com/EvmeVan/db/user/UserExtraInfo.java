/*
 * Holds one per-device record tied to an AppGeneralData item through info_item, with an active
 * flag, a client creation date and a device id. Its table sends records to the server through a
 * LtgServerClientCreationDateHandler. Unlike the activity tables, it has no upgrade step.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class UserExtraInfo extends DbElement {
    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(is_active,client_creation_date,device_uuid,info_item);
    }

    public static final DbParcelable<UserExtraInfo> CREATOR = new DbParcelable<>(UserExtraInfo.class);
    public static final UserExtraInfoTable table    = new UserExtraInfoTable();
    public static final UserExtraInfo              properties = table.getElement();

    public static class UserExtraInfoTable extends DbTable<UserExtraInfo> {

        public UserExtraInfoTable() {
            super(UserExtraInfo.class);

            setServerHandler(new LtgServerClientCreationDateHandler(this));
        }

    }


    /**
     * Defaults to null rather than false, so a record whose flag was never set can be told apart
     * from one set to false.
     */
    public DbBoolean is_active = new DbBoolean("is_active",null);
    @DbClientCreationDate
    public DbString client_creation_date = new DbString("client_creation_date",null);
    public DbString device_uuid = new DbString("device_uuid",null);

    /**
     * The link column is stored under the name "info_item", and getProperties lists it last.
     */
    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementProperty<AppGeneralData> info_item  = new DbElementProperty<>(AppGeneralData.table,"info_item");

}
