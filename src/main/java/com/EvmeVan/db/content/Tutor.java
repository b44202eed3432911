/*
 * Maps a tutor profile, keyed by resource_uri, with contact and location fields, rate, speciality,
 * score, video links and active and approved flags. TutorTable syncs through an LtgServerHandler.
 * On upgrade from a stored version below 7034, it calls clearAndSetToUpdate after the base
 * upgrade. Two columns carry @DbVersion markers: id at 7034 and session_video_url at 7039.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Tutor extends DbElement {

    final public static TutorTable table = new TutorTable();
    final public static DbParcelable<Tutor> CREATOR = new DbParcelable<>(Tutor.class);
    /**
     * Must stay below table, because static fields initialise in textual order. Moving it above
     * would call getElement on a table field that is still null.
     */
    public final static Tutor properties = table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString avatar = new DbString("avatar", null);
    public DbString city = new DbString("city", null);
    public DbString country = new DbString("country", null);
    public DbString description = new DbString("description", null);
    public DbString email = new DbString("email", null);
    public DbString first_name = new DbString("first_name", null);
    public DbString last_name = new DbString("last_name", null);
    public DbBoolean is_featured = new DbBoolean("is_featured", null);

    /**
     * Both is_active and is_approved carry the filter value "true", as School does with
     * is_approved and havePrograms.
     */
    @DbFilter(values = "true")
    public DbBoolean is_active = new DbBoolean("is_active", null);
    @DbFilter(values = "true")
    public DbBoolean is_approved = new DbBoolean("is_approved", null);

    public DbString rate = new DbString("rate", null);
    public DbString speciality = new DbString("speciality", null);
    public DbBoolean tutor_groups = new DbBoolean("tutor_groups", null);
    public DbString video_url = new DbString("video_url", null);
    public DbString latitude = new DbString("latitude", null);
    public DbString longitude = new DbString("longitude", null);
    public DbString connect_code = new DbString("connect_code", null);
    public DbString skype_id = new DbString("skype_id", null);
    public DbString phone = new DbString("phone", null);
    public DbInteger score = new DbInteger("score", null);
    /**
     * Its 7034 is the same threshold upgradeTable uses to clear older tables.
     */
    @DbVersion(version = 7034)
    public DbString id = new DbString("id", null);
    @DbVersion(version = 7039)
    public DbString session_video_url = new DbString("session_video_url", null);

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                avatar,
                city,
                country,
                description,
                email,
                first_name,
                last_name,
                is_featured,
                is_active,
                is_approved,
                rate,
                speciality,
                tutor_groups,
                video_url,
                latitude,
                longitude,
                connect_code,
                skype_id,
                phone,
                score,
                id,
                session_video_url
        );
    }

    public static class TutorTable extends DbTable<Tutor> {

        public TutorTable() {
            super(Tutor.class);
            setServerHandler(new LtgServerHandler(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase database, int version) {
            super.upgradeTable(database, version);
            if (version < 7034) {
                clearAndSetToUpdate(database);
            }
        }
    }
}
