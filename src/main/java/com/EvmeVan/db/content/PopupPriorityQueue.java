/*
 * Defines PopupPriorityQueue, which ties a Popup reference to integer applies_to and priority
 * columns, keyed by resource_uri. PopupPriorityQueueTable registers an LtgServerHandler in its
 * constructor. It also declares the SnakeElementType enum, whose constants begin with All.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class PopupPriorityQueue extends DbElement {

    public static final PopupPriorityQueueTable table = new PopupPriorityQueueTable();
    public static final DbParcelable<PopupPriorityQueue> CREATOR = new DbParcelable<>(PopupPriorityQueue.class);
    public static final PopupPriorityQueue properties = table.getElement();
    public @DbId DbString resource_uri = new DbString("resource_uri", null);
    public DbInteger applies_to = new DbInteger("applies_to", null);
    public DbInteger priority = new DbInteger("priority", null);
    /**
     * This points at one Popup row through Popup.table under the "popup" key.
     */
    public DbElementProperty<Popup> popup = new DbElementProperty<>(Popup.table, "popup");

    @Override
    protected List<DbProperty> getProperties() {
        // Four columns are returned, in declaration order.
        return Arrays.asList(new DbProperty[]{resource_uri, applies_to, priority, popup});
    }

    public static class PopupPriorityQueueTable extends DbTable<PopupPriorityQueue> {

        public PopupPriorityQueueTable() {
            super(PopupPriorityQueue.class);
            setServerHandler(new LtgServerHandler<PopupPriorityQueue>(this));
        }
    }

    /**
     * Ordinals follow position, so All is 0 and CoffeeBreaks is 3.
     */
    public static enum SnakeElementType {
        All,
        Lesson,
        Quiz,
        CoffeeBreaks
    };
}
