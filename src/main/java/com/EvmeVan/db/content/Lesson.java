/*
 * Defines the Lesson record and its type enum, linking each lesson to a Section through
 * Section.table. LessonTable registers an LtgServerHandler. It also overrides upgradeTable so
 * that, after the base upgrade, databases older than a threshold version are cleared through
 * clearAndSetToUpdate. The static table must initialize before properties, which reads from it.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Lesson extends DbElement {

    public static final LessonTable table = new LessonTable();
    public static final DbParcelable<Lesson> CREATOR = new DbParcelable<>(Lesson.class);
    public static final Lesson properties = table.getElement();

    /**
     * The type column's default is stored as an ordinal of this enum, so each constant's position
     * decides which integer it maps to.
     */
    public static enum LessonType {
        SECTION,
        STRATEGY,
        ESSAY,
        TIP
    }

    public @DbId DbString resource_uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);
    public DbString title = new DbString("title", null, true);
    public DbString intro = new DbString("intro", null, true);
    public @DbOrder DbInteger order = new DbInteger("order", null);
    public DbInteger study_guide_order = new DbInteger("study_guide_order", null);
    public @DbFilter(values = {"6"}) DbInteger status = new DbInteger("status", null);
    public DbInteger lock_state = new DbInteger("lock_state", null);
    /**
     * The default is LessonType.SECTION.ordinal(), which is 0; inserting a constant before SECTION
     * would change that default value.
     */
    public @DbVersion(version = 7035) DbInteger type = new DbInteger("type", LessonType.SECTION.ordinal());

    public DbElementProperty<Section> section = new DbElementProperty<>(Section.table, "section");

    @Override
    protected List<DbProperty> getProperties() {
        // Every column that should take part must appear in this array; a field declared but left
        // out of it is absent from the returned list.
        return Arrays.asList(
                new DbProperty[]{resource_uri, intro, title, uuid, study_guide_order, lock_state, type, order, status, section});
    }

    public static class LessonTable extends DbTable<Lesson> {

        public LessonTable() {
            super(Lesson.class);
            setServerHandler(new LtgServerHandler<Lesson>(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);

            // For example, oldVersion 7034 is below 7035 and triggers the clear, while 7035 skips
            // it.
            if (oldVersion < 7035) {
                clearAndSetToUpdate(db);
            }
        }
    }
}
