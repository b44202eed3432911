/*
 * Defines the Popup record, which combines scalar columns with references to a PopupTemplate and
 * an ActionBox. It also provides a PopupType enum whose toString yields short labels. PopupTable
 * registers an LtgServerHandler at construction. The static table is initialized before
 * properties, which is read from it.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Popup extends DbElement {

    public static final PopupTable table = new PopupTable();
    public static final DbParcelable<Popup> CREATOR = new DbParcelable<>(Popup.class);
    public static final Popup properties = table.getElement();
    public @DbId
    DbString resource_uri = new DbString("resource_uri", null);
    public DbString extra_data = new DbString("extra_data", null);
    /**
     * Both is_active and is_published carry the same DbFilter value "true".
     */
    public @DbFilter(values = {"true"})
    DbBoolean is_active = new DbBoolean("is_active", null);
    public @DbFilter(values = {"true"})
    DbBoolean is_published = new DbBoolean("is_published", null);
    public DbBoolean is_recurring = new DbBoolean("is_recurring", null);
    public DbString skip_title = new DbString("skip_title", null);
    public DbInteger type = new DbInteger("type", null);
    /**
     * template and action_box each resolve through the other class's static table, so those
     * classes initialize their own tables when first touched.
     */
    public DbElementProperty<PopupTemplate> template = new DbElementProperty<>(PopupTemplate.table, "template");
    public DbElementProperty<ActionBox> action_box = new DbElementProperty<>(ActionBox.table, "action_box");
    public DbString name = new DbString("name", null);

    @Override
    protected List<DbProperty> getProperties() {
        // The list includes all ten declared columns, including the two references.
        return Arrays
                .asList(new DbProperty[]{resource_uri, extra_data, is_active, is_published, is_recurring, skip_title, type, template,
                        action_box, name});
    }

    public enum PopupType {

        Combined, ActionOnly, TemplateOnly;

        @Override
        public String toString() {
            // The labels differ from the constant names for two cases: ActionOnly gives "Action"
            // and TemplateOnly gives "Template", while Combined returns "Combined" unchanged.
            switch (this) {
                case Combined:
                    return "Combined";
                case ActionOnly:
                    return "Action";
                case TemplateOnly:
                    return "Template";
                // No current constant reaches this branch, but without it the method would lack a
                // return on every path and would not compile.
                default:
                    return "";
            }
        }
    }

    public static class PopupTable extends DbTable<Popup> {

        public PopupTable() {
            super(Popup.class);
            setServerHandler(new LtgServerHandler<Popup>(this));
        }
    }
}
