/*
 * Defines the Concept record, made of a resource URI, a title and a core flag, whose table syncs
 * through an LtgServerHandler.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Concept extends DbElement {

    public static final ConceptTable table = new ConceptTable();
    public static final DbParcelable<Concept> CREATOR = new DbParcelable<>(Concept.class);
    /**
     * properties is built from table.getElement(), so it must stay declared after table.
     */
    public static final Concept properties = table.getElement();

    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    public DbString title = new DbString("title", null, true);
    public DbBoolean is_core = new DbBoolean("is_core", null);

    public static class ConceptTable extends DbTable<Concept> {
        public ConceptTable() {
            super(Concept.class);

            setServerHandler(new LtgServerHandler<Concept>(this));
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, title, is_core);
    }
}
