/*
 * Stores a school the user has picked, with a rank for ordering, creation date and device, active
 * and removable flags, a consent string and a link to the School. Its table syncs through the
 * handler that keys on the client creation date.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class UserSchool extends DbElement {
    public static final DbParcelable<UserSchool> CREATOR = new DbParcelable<>(UserSchool.class);

    public static final UserSchoolTable table = new UserSchoolTable();

    /**
     * Declared after table so that table is already initialised when getElement() is called during
     * static setup.
     */
    public static final UserSchool properties = table.getElement();

    public @DbOrder DbInteger rank = new DbInteger("rank", null);
    public @DbClientCreationDate DbString client_creation_date = new DbString("client_creation_date", null);

    public DbString device_uuid = new DbString("device_uuid", null);
    public DbBoolean is_active = new DbBoolean("is_active", null);
    public DbBoolean is_removable = new DbBoolean("is_removable", null);
    public @DbUniqueIndex @DbCascadeDelete DbElementProperty<School> school = new DbElementProperty<>(School.table, "school");
    public DbString consent = new DbString("consent", null);

    public UserSchool() {
        super();
    }

    /**
     * Schools added through this constructor start out both active and removable; the no-argument
     * form leaves both flags null.
     */
    public UserSchool(int rank, School school) {
        this.rank.set(rank);
        this.school.setElement(school);

        this.is_active.set(true);
        this.is_removable.set(true);
    }

    @Override
    protected List<DbProperty> getProperties() {
        // The persisted fields, in the order this element reports them to the base class.
        return Arrays.asList(rank, client_creation_date, device_uuid, is_active, is_removable, school, consent);
    }

    public static class UserSchoolTable extends DbTable<UserSchool> {
        public UserSchoolTable() {
            super(UserSchool.class);
            setServerHandler(new LtgServerClientCreationDateHandler(this));
        }
    }
}
