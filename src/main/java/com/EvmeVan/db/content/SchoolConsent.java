/*
 * Maps a consent text referenced by School.consent, holding a body and a uuid keyed by
 * resource_uri. Its table registers an LtgServerHandler in the constructor and overrides nothing
 * else, so storage and sync follow DbTable's defaults. properties comes from that table instance.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class SchoolConsent extends DbElement {

    final public static SchoolConsentTable table = new SchoolConsentTable();
    final public static DbParcelable<SchoolConsent> CREATOR = new DbParcelable<>(SchoolConsent.class);
    public final static SchoolConsent properties = table.getElement();

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    public DbString body = new DbString("body", null);
    public DbString uuid = new DbString("uuid", null);

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                body,
                uuid
        );
    }

    public static class SchoolConsentTable extends DbTable<SchoolConsent> {

        public SchoolConsentTable() {
            super(SchoolConsent.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
