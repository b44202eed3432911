/*
 * Keeps one element of a DbTable cached in memory. It reloads that element when the table reports
 * a later update time than the one last recorded, and creates and stores a new instance when the
 * table is empty. Saving removes every row from the table before adding the element, so the saved
 * element is then the table's only row. Flush calls go straight to the table.
 */
package com.EvmeVan.db;

import java.util.List;

public class DbSingleton<T extends DbElement> {

    ///////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////

    private DbTable<T> table;
    private T singletonElement;
    private long lastUpdateTime;

    ///////////////////////////////////////////////////////////////////////////
    // constructor
    ///////////////////////////////////////////////////////////////////////////

    public DbSingleton(DbTable<T> table) {
        this.table = table;
        // Although the time starts at the table's current value, the first get still loads,
        // because no element is cached yet.
        lastUpdateTime = table.getLastUpdate();
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////

    protected DbTable<T> getTable() {
        return table;
    }

    public T get() {
        //update element if the singleton element wasn't found or if the table was updated
        if (singletonElement == null || table.getLastUpdate() > lastUpdateTime) {
            List<T> elements = table.getAll();

            //return the first element or create one
            if (elements.size() > 0) {
                // The first row returned by getAll is used, so the order of getAll decides which
                // element is kept.
                singletonElement = elements.get(0);
            } else {
                try {
                    // Needs a no-argument constructor. The element is added with updateServer
                    // false; any exception is swallowed, and the cached element keeps its previous
                    // value, which may be null.
                    singletonElement = table.getElementType().newInstance();
                    table.add(singletonElement, false);
                } catch (Exception e) {
                    //creation failures are ignored
                }
            }

            // Recorded after any add, so a change to the table's time made by that add does not
            // cause another reload on the next call.
            lastUpdateTime = table.getLastUpdate();
        }

        return singletonElement;
    }

    public void save() {
        save(true);
    }

    public void save(T element) {
        save(element, true);
    }

    public void save(boolean updateServer) {
        //get current element
        if (singletonElement == null) {
            // When nothing is cached, get loads the element or creates one, so this saves the
            // element currently in the table.
            singletonElement = get();
        }

        //update it
        save(singletonElement, updateServer);
    }

    public void save(T element, boolean updateServer) {
        //keep only one element
        table.removeAll();
        table.add(element, updateServer);
        singletonElement = element;
    }

    public void flush() {
        table.flush();
    }

    public void flush(Runnable callback) {
        table.flush(callback);
    }

    public void flush(DbTable.OnFlushListener callback) {
        table.flush(callback);
    }

    public void clear() {
        // Only drops the cached reference and leaves the table as it is; the next get reloads from
        // the table.
        singletonElement = null;
    }

}
