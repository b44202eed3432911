/*
 * Maps a school row, with profile, location, ranking and admission columns plus links to a
 * concentration category, a concentration and a consent text. SchoolTable registers an
 * LtgServerHandler and calls clearAndSetToUpdate when upgrading from a version below 7032. After a
 * sync it deletes unnamed rows and recomputes havePrograms from the Program table. properties is
 * read from the table instance and supplies the column names for those queries. Two School objects
 * are equal when their resource_uri values match.
 */
package com.EvmeVan.db.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class School extends DbElement {

    final public static SchoolTable table = new SchoolTable();
    final public static DbParcelable<School> CREATOR = new DbParcelable<>(School.class);
    public final static School properties = table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);

    @DbUniqueIndex
    public DbString id = new DbString("id", null);

    public DbString uuid = new DbString("uuid", null);
    public DbString list_display_name = new DbString("list_display_name", null);
    public DbString program = new DbString("program", null);
    public DbString name = new DbString("name", null);
    public DbString tags = new DbString("tags", null);

    public DbString logo = new DbString("logo", null);
    public DbString building_image = new DbString("building_image", null);
    public DbInteger average_score = new DbInteger("average_score", null);
    public DbString address = new DbString("address", null);
    public DbString city = new DbString("city", null);
    public DbString country = new DbString("country", null);
    public DbInteger world_region = new DbInteger("world_region", null);
    public DbString latitude = new DbString("latitude", null);
    public DbString longitude = new DbString("longitude", null);
    public DbString website_url = new DbString("website_url", null);
    public DbString phone_number = new DbString("phone_number", null);

    @DbFilter(values = "true")
    public DbBoolean is_approved = new DbBoolean("is_approved", null);
    public DbString video_url = new DbString("video_url", null);
    public DbString class_size = new DbString("class_size", null);
    public DbString average_gpa = new DbString("average_gpa", null);
    public DbString acceptance_rate = new DbString("acceptance_rate", null);

    @DbFilter(values = "true")
    public DbBoolean havePrograms = new DbBoolean(true, "havePrograms", true);
    public DbBoolean is_featured = new DbBoolean("is_featured", null);
    public DbInteger lead_price = new DbInteger("lead_price", null);

    public DbInteger us_ranking = new DbInteger("us_ranking", null);
    /**
     * The 7032 here is the same threshold upgradeTable uses to decide on clearing older tables.
     */
    @DbVersion(version = 7032)
    public DbInteger tuition = new DbInteger("tuition", null);
    public DbBoolean is_test_required = new DbBoolean("is_test_required", null);
    public DbBoolean is_private = new DbBoolean("is_private", null);
    public DbInteger featured_priority = new DbInteger("featured_priority", null);

    /**
     * Its default is 0, where the other numeric columns default to null.
     */
    @DbVersion(version = 7036)
    public DbInteger toefl_minimum = new DbInteger("toefl_minimum", 0);

    public DbElementProperty<SchoolConcentrationCategory> concentration_category = new DbElementProperty<>(SchoolConcentrationCategory.table, "concentration_category");
    public DbElementProperty<SchoolConcentration> concentration = new DbElementProperty<>(SchoolConcentration.table, "concentration");
    public DbElementProperty<SchoolConsent> consent = new DbElementProperty<>(SchoolConsent.table, "consent");

    public enum WORLD_REGIONS {
        AFRICA, ASIA, AUSTRALIA, CANADA, CENTRAL_ASIA, EASTERN_EUROPE, WESTERN_EUROPE, MEXICO, MIDDLE_EAST, US
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                id,
                uuid,
                list_display_name,
                program,
                name,
                tags,

                logo,
                building_image,
                average_score,
                address,
                city,
                country,
                world_region,
                latitude,
                longitude,
                website_url,
                phone_number,

                is_approved,
                video_url,
                class_size,
                average_gpa,
                acceptance_rate,

                havePrograms,
                is_featured,
                lead_price,
                us_ranking,
                tuition,
                is_test_required,
                is_private,
                featured_priority,
                concentration_category,
                concentration,
                consent
        );
    }

    public static class SchoolTable extends DbTable<School> {

        public SchoolTable() {
            super(School.class);
            setServerHandler(new LtgServerHandler(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase database, int version) {
            super.upgradeTable(database, version);
            if (version < 7032) {
                clearAndSetToUpdate(database);
            }
        }

        @Override
        public void fixTable(List<DbTable> updatedTables, @NonNull SQLiteDatabase database) {
            super.fixTable(updatedTables, database);
            if (updatedTables.contains(this)) {
                database.delete(name, "list_display_name is null or list_display_name = ''", null);
            }
            // Follows the same reset-then-set pattern as QuestionSet. Every school goes to false,
            // then schools whose id appears in a non-null, non-empty Program.school column go to
            // true, with no status check on programs. Example: programs with school values X, X
            // and null turn only X true, and distinct keeps X once in the subquery.
            if (updatedTables.contains(Program.table)) {
                ContentValues values = new ContentValues();
                values.put(properties.havePrograms.getName(), false);
                database.update(name, values, null, null);
                values.put(properties.havePrograms.getName(), true);
                String schoolPropertyName = Program.properties.school.getName();
                String idPropertyName = getIdProperty().getName();
                database.update(name, values,
                        idPropertyName + " in (select distinct " + schoolPropertyName + " from " + Program.table.name + " where " + schoolPropertyName + " is not null and " + schoolPropertyName + " is not '')"
                        , null);
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else {
            if (!(object instanceof School)) return false;
            School secondSchool = (School) object;
            return (secondSchool.resource_uri.getValue().equals(resource_uri.getValue()));
        }
    }

}
