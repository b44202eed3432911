/*
 * Maps one entry of an ordered sequence. Its content_object column holds the id of a lesson, quiz,
 * coffee break or action row, and getContentElement resolves that id to the matching element. Each
 * entry also carries an order, an active flag and a popup flag, and content_object is marked with
 * a unique index.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class SnakeElement extends DbElement {

    final public static SnakeElementTable table = new SnakeElementTable();
    final public static DbParcelable<SnakeElement> CREATOR = new DbParcelable<>(SnakeElement.class);
    public final static SnakeElement properties = table.getElement();

    public DbString uuid = new DbString("uuid", null);

    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    @DbUniqueIndex
    public DbString content_object = new DbString("content_object", null);


    @DbOrder
    public DbInteger order = new DbInteger("order", null);

    @DbFilter(values = "true")
    public DbBoolean is_active = new DbBoolean("is_active", null);

    public DbBoolean is_popup = new DbBoolean("is_popup", null);

    /**
     * Picks the table by substring, checking lesson, quiz, coffeebreak and action in that order,
     * and returns the getById result for the first match. An id that contains both "lesson" and
     * "quiz" goes to Lesson. It returns null when content_object holds no value or no keyword
     * matches.
     */
    public DbElement getContentElement() {
        DbElement element = null;
        if (content_object != null && content_object.getValue() != null) {
            String contentObjectId = content_object.getValue();
            if (contentObjectId != null){
                if (contentObjectId.contains("lesson")) {
                    element = Lesson.table.getById(contentObjectId);
                } else if (contentObjectId.contains("quiz")) {
                    element = Quiz.table.getById(contentObjectId);
                } else if (contentObjectId.contains("coffeebreak")) {
                    element = CoffeeBreak.table.getById(contentObjectId);
                } else if (contentObjectId.contains("action")) {
                    element = Action.table.getById(contentObjectId);
                }
            }
        }
        return element;
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(
                resource_uri,
                uuid,
                content_object,

                order,
                is_active,

                is_popup
        );
    }

    public static class SnakeElementTable extends DbTable<SnakeElement> {

        public SnakeElementTable() {
            super(SnakeElement.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}
