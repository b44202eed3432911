/*
 * Defines the CoffeeBreak record, made of a resource URI, a uuid and an active flag, whose table
 * syncs through an LtgServerHandler.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class CoffeeBreak extends DbElement {

    public static final CoffeeBreakTable table = new CoffeeBreakTable();
    public static final DbParcelable<CoffeeBreak> CREATOR = new DbParcelable<>(CoffeeBreak.class);
    public static final CoffeeBreak properties = table.getElement();

    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);
    @DbFilter(values = { "true" }) public DbBoolean is_active = new DbBoolean("is_active", null);

    public static class CoffeeBreakTable extends DbTable<CoffeeBreak> {
        public CoffeeBreakTable() {
            super(CoffeeBreak.class);

            setServerHandler(new LtgServerHandler<>(this));
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, uuid, is_active);
    }
}
