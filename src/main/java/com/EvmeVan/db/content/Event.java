/*
 * Defines the Event record for the local database layer. Each field wraps one column and is keyed
 * by the string passed to it, and getProperties hands those fields to the DbElement base as one
 * list. The nested EventTable builds the table object and registers an LtgServerHandler for it.
 * Static fields initialize top to bottom, so table exists before properties is taken from it.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Event extends DbElement {

    public static final EventTable table = new EventTable();
    public static final DbParcelable<Event> CREATOR = new DbParcelable<>(Event.class);
    /**
     * This must stay below table; if it moved above, getElement would run on a still-null table
     * during class initialization.
     */
    public static final Event properties = table.getElement();
    public @DbId DbString resource_uri = new DbString("resource_uri", null);

    public DbString title = new DbString("title", null);
    public DbString uuid = new DbString("uuid", null);
    public DbString body = new DbString("body", null);
    public @DbOrder DbString start_date = new DbString("start_date", null);
    public DbString end_date = new DbString("end_date", null);
    public DbBoolean is_all_day = new DbBoolean("is_all_day", null);
    public DbString url = new DbString("url", null);
    /**
     * This reference column resolves through School.table under the key "school", rather than
     * holding a plain value.
     */
    public DbElementProperty<School> school = new DbElementProperty<>(School.table, "school");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(new DbProperty[]{
                resource_uri, title, uuid, body, start_date, end_date, is_all_day, url, school
        });
    }

    public static class EventTable extends DbTable<Event> {

        public EventTable() {
            super(Event.class);

            // The handler is set inside the constructor, so Event.table already has it by the time
            // the static field is assigned.
            setServerHandler(new LtgServerHandler<Event>(this));
        }
    }
}
