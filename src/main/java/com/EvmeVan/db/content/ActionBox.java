/*
 * Defines the ActionBox record, which holds a count, an ignore-completed flag and a list of sticky
 * actions linked to the Action table, synced through an LtgServerHandler.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class ActionBox extends DbElement {

    public static final ActionBoxTable table = new ActionBoxTable();
    public static final DbParcelable<ActionBox> CREATOR = new DbParcelable<>(ActionBox.class);
    public static final ActionBox properties = table.getElement();

    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    public DbInteger actions_num = new DbInteger("actions_num", null);
    public DbBoolean is_ignore_completed = new DbBoolean("is_ignore_completed", null);
    /**
     * Holds references to rows of Action.table rather than plain values, so the Action table must
     * exist for these links to resolve.
     */
    public DbListProperty<Action> sticky_actions = new DbListProperty<>(Action.table, "sticky_actions");

    public static class ActionBoxTable extends DbTable<ActionBox> {
        public ActionBoxTable() {
            super(ActionBox.class);

            setServerHandler(new LtgServerHandler<>(this));
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, actions_num, is_ignore_completed, sticky_actions);
    }
}
