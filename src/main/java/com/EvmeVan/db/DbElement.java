/*
 * Base class for database records whose subclasses supply their typed properties through
 * getProperties. Conversion to and from JSON, ContentValues and Cursor is handed to the DbTable
 * returned for the runtime class. Id, creation date and index lookups take property names from
 * that same table and match them against this element's own properties by name. Each property
 * keeps a value and an updated flag, and set raises that flag only on a real change;
 * getUpdatedProperties collects the flagged properties. Reference properties store ids and load
 * the referenced elements lazily from their own DbTable. A parcel carries the ContentValues form,
 * which DbParcelable reads back.
 */
package com.EvmeVan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * getPropertyByName and getUpdatedProperties act on the objects that getProperties returns, so
 * they only see an element's changes if it returns the element's own property instances rather
 * than fresh ones.
 */
public abstract class DbElement implements Parcelable {

    ///////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////

    //is the element new
    public DbBoolean isNew = new DbBoolean("is_new", false);

    // must implement
    protected abstract List<DbProperty> getProperties();

    ///////////////////////////////////////////////////////////////////////////
    // json and db
    ///////////////////////////////////////////////////////////////////////////

    public JSONObject getJsonObject() {
        // get it as json
        return DbTable.forType(getClass()).getJsonObject(this);
    }

    /**
     * The table is chosen by getClass(), so the subclass's own column mapping applies.
     */
    public ContentValues getContentValues() {
        // get it as content values
        return DbTable.forType(getClass()).getContentValues(this);
    }

    /**
     * DbParcelable.createFromParcel calls this to restore an element from a parcel.
     */
    public void setValues(ContentValues values) {
        //take anything from content values
        DbTable.forType(getClass()).setValues(this, values);
    }

    public void setValues(Cursor cursor) {
        //take anything from cursor
        DbTable.forType(getClass()).setValues(this, cursor);
    }

    public void setValues(JSONObject json) {
        //take anything from json
        DbTable.forType(getClass()).setValues(this, json);
    }

    ///////////////////////////////////////////////////////////////////////////
    // id
    ///////////////////////////////////////////////////////////////////////////

    public DbProperty getPropertyByName(String name) {
        // get the property by name and return it
        DbProperty foundProperty = null;

        // Scans in list order with an exact, case-sensitive name match; the first match wins, and
        // null is returned when no property carries the name.
        for (DbProperty property : getProperties()) {
            if (name.equals(property.getName())) {
                foundProperty = property;
                break;
            }
        }

        return foundProperty;
    }

    /**
     * The id column name comes from the table; the result is null when none of this element's
     * properties has that name.
     */
    public DbProperty<String> getId() {
        // get the id property
        String idName = DbTable.forType(getClass()).getIdProperty().getName();

        return (DbProperty<String>) getPropertyByName(idName);
    }

    /**
     * Null both when there is no id property and when its value is null.
     */
    public String getIdValue() {
        // get the id value
        DbProperty<String> idProperty = getId();
        String value = null;

        if (idProperty != null) {
            value = idProperty.value;
        }

        return value;
    }

    @Override
    public String toString() {
        // May return null, because the id value may be unset.
        return getIdValue();
    }

    ///////////////////////////////////////////////////////////////////////////
    // client creation date
    ///////////////////////////////////////////////////////////////////////////

    public DbProperty<String> getClientCreationDate() {
        // get the client creation date property
        String clientCreationDateName = DbTable.forType(getClass()).getClientCreationDateProperty().getName();

        // The column name comes from the table; the result is null when no property of this
        // element has it.
        return (DbProperty<String>) getPropertyByName(clientCreationDateName);
    }

    public String getClientCreationDateValue() {
        // get the client creation date value
        DbProperty<String> clientCreationDate = getClientCreationDate();
        String value = null;

        // Null both when the property is missing and when its value is unset.
        if (clientCreationDate != null) {
            value = clientCreationDate.value;
        }

        return value;
    }

    ///////////////////////////////////////////////////////////////////////////
    // database indexes
    ///////////////////////////////////////////////////////////////////////////

    public List<DbProperty> getIndexes() {
        // Maps each index property the table lists to this element's property of the same name, in
        // the table's order; an entry is null when no property of this element has that name.
        List<DbProperty> indexProperties = new ArrayList<>();

        for (DbProperty property : DbTable.forType(getClass()).getIndexProperties()) {
            indexProperties.add(getPropertyByName(property.getName()));
        }

        return indexProperties;
    }

    /**
     * Same mapping as getIndexes, for the table's unique index properties.
     */
    public List<DbProperty> getUniqueIndexes() {
        List<DbProperty> uniqueIndexProperties = new ArrayList<>();

        for (DbProperty property : DbTable.forType(getClass()).getUniqueIndexProperties()) {
            uniqueIndexProperties.add(getPropertyByName(property.getName()));
        }

        return uniqueIndexProperties;
    }

    ///////////////////////////////////////////////////////////////////////////
    // updated properties
    ///////////////////////////////////////////////////////////////////////////

    //return the properties that have been modified
    public List<DbProperty> getUpdatedProperties() {
        // set raises the flag only on a real change, and addAllIds and removeId raise it directly;
        // nothing in this class lowers it again.
        List<DbProperty> updatedProperties = new ArrayList<>();

        for (DbProperty property : getProperties()) {
            if (property.isUpdated) {
                updatedProperties.add(property);
            }
        }

        return updatedProperties;
    }

    ///////////////////////////////////////////////////////////////////////////
    // parcelable
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ContentValues form goes into the parcel; DbParcelable reads it back with
        // ContentValues.CREATOR, so the two sides must stay in step.
        getContentValues().writeToParcel(dest, flags);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ready4 properties
    ///////////////////////////////////////////////////////////////////////////

    public abstract class DbProperty<T> {

        ///////////////////////////////////////////////////////////////////////
        // members
        ///////////////////////////////////////////////////////////////////////

        private String name;
        /**
         * Private, but DbElement reads it directly (as getIdValue does), which Java allows inside
         * the enclosing top-level class.
         */
        private T value;
        /**
         * Starts false, so a value given to a constructor does not count as an update.
         */
        private boolean isUpdated = false;
        /**
         * Fixed at construction and only read through isIgnored().
         */
        private boolean isIgnored = false;

        ///////////////////////////////////////////////////////////////////////
        // constructor
        ///////////////////////////////////////////////////////////////////////

        public DbProperty(@NonNull String name, T value) {
            // This form leaves isIgnored false.
            this.name = name;
            this.value = value;
        }

        public DbProperty(boolean isIgnored, @NonNull String name, T value) {
            this.isIgnored = isIgnored;
            this.name = name;
            this.value = value;
        }

        ///////////////////////////////////////////////////////////////////////
        // methods
        ///////////////////////////////////////////////////////////////////////

        //set value (tracking changes)
        public boolean set(T newValue) {
            // A change happens only when newValue differs from the stored value by equals, or when
            // it is null while the stored value is not. For example, with "a" stored, set("a")
            // returns false and leaves the flag alone, set("b") stores "b" and returns true, and
            // set(null) returns false when null is already stored.
            boolean changed = false;

            //track changes: is updated
            if ((newValue == null && value != null) || (newValue != null && !newValue.equals(value))) {
                changed = true;
                isUpdated = true;
                value = newValue;
            }

            return changed;
        }

        //retrieve property value
        public T getValue() {
            return value;
        }

        //parse string and set according value
        public abstract void setFromString(String value);

        @Override
        public String toString() {
            // Returns the column name, not the value.
            return name;
        }

        //return column name
        public String getName() {
            return name;
        }

        public String getStringValue() {
            // A null value becomes "", not "null".
            return value != null ? value.toString() : "";
        }

        //is ignored?
        public boolean isIgnored() {
            return isIgnored;
        }

        //set whether the value is updated
        protected void setIsUpdate(boolean isUpdate) {
            // Lets subclasses flag edits made in place, which set cannot detect because the stored
            // object stays the same.
            this.isUpdated = isUpdate;
        }

    }

    /**
     * The multi-language flag is only stored and exposed here; it does not change how the value is
     * set or read.
     */
    public class DbString extends DbProperty<String> {

        ///////////////////////////////////////////////////////////////////////
        // members
        ///////////////////////////////////////////////////////////////////////
        private boolean isMultiLanguage = false;

        ///////////////////////////////////////////////////////////////////////
        // constructor
        ///////////////////////////////////////////////////////////////////////

        public DbString(@NonNull String name, String value) {
            super(name, value);
        }

        public DbString(boolean isIgnored, @NonNull String name, String value) {
            super(isIgnored, name, value);
        }

        public DbString(@NonNull String name, String value, boolean isMultiLanguage) {
            // Delegates with isIgnored false.
            this(false, name, value, isMultiLanguage);
        }

        public DbString(boolean isIgnored, @NonNull String name, String value, boolean isMultiLanguage) {
            super(isIgnored, name, value);

            this.isMultiLanguage = isMultiLanguage;
        }

        ///////////////////////////////////////////////////////////////////////
        // methods
        ///////////////////////////////////////////////////////////////////////

        @Override
        public void setFromString(String value) {
            set(value);
        }

        public boolean isMultiLanguage() {
            return isMultiLanguage;
        }

    }

    /**
     * setFromString uses Boolean.parseBoolean, so null and any text other than "true" (in any
     * letter case) store false.
     */
    public class DbBoolean extends DbProperty<Boolean> {

        ///////////////////////////////////////////////////////////////////////
        // constructor
        ///////////////////////////////////////////////////////////////////////

        public DbBoolean(@NonNull String name, Boolean value) {
            super(name, value);
        }

        public DbBoolean(boolean isIgnored, @NonNull String name, Boolean value) {
            super(isIgnored, name, value);
        }

        ///////////////////////////////////////////////////////////////////////
        // methods
        ///////////////////////////////////////////////////////////////////////

        @Override
        public void setFromString(String value) {
            set(Boolean.parseBoolean(value));
        }

    }

    /**
     * setFromString uses Integer.parseInt, which throws NumberFormatException on null, empty or
     * non-numeric text before set runs, so the value stays unchanged.
     */
    public class DbInteger extends DbProperty<Integer> {

        ///////////////////////////////////////////////////////////////////////
        // constructor
        ///////////////////////////////////////////////////////////////////////

        public DbInteger(@NonNull String name, Integer value) {
            super(name, value);
        }

        public DbInteger(boolean isIgnored, @NonNull String name, Integer value) {
            super(isIgnored, name, value);
        }

        ///////////////////////////////////////////////////////////////////////
        // methods
        ///////////////////////////////////////////////////////////////////////

        @Override
        public void setFromString(String value) {
            set(Integer.parseInt(value));
        }

    }

    /**
     * Stores the referenced element's id as its String value and loads the element itself from
     * elementTable only when get() asks for it.
     */
    public class DbElementProperty<T extends DbElement> extends DbProperty<String> {

        ///////////////////////////////////////////////////////////////////////
        // members
        ///////////////////////////////////////////////////////////////////////

        private DbTable<T> elementTable;
        /**
         * Cached referenced element; null means it is not loaded yet, or was dropped because the
         * id changed.
         */
        private T element;
        /**
         * All names passed to the constructor, including the first one, which also serves as the
         * column name.
         */
        private List<String> serverNames;

        ///////////////////////////////////////////////////////////////////////
        // constructor
        ///////////////////////////////////////////////////////////////////////

        public DbElementProperty(@NonNull DbTable<T> elementTable, @NonNull String... names) {
            this(false, elementTable, names);
        }

        public DbElementProperty(boolean isIgnored, @NonNull DbTable<T> elementTable, @NonNull String... names) {
            // The first name becomes the column name, and "" is used when no names are passed; the
            // value starts as null.
            super(isIgnored, names.length > 0 ? names[0] : "", null);

            this.elementTable = elementTable;
            // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove
            // on the list returned by getServerNames throws UnsupportedOperationException.
            serverNames = Arrays.asList(names);
        }

        ///////////////////////////////////////////////////////////////////////
        // methods
        ///////////////////////////////////////////////////////////////////////

        public void setElement(@NonNull T element) {
            // The id is set first, so set() dropping the cached element does not discard the
            // element given here.
            //set the id of the element
            set(element.getIdValue());
            this.element = element;
        }

        public String getId() {
            //return the element's id
            String id = getValue();

            // Same as getValue(); null when no reference is set.
            return id;
        }

        public void setId(String id) {
            set(id);
        }

        @Override
        public boolean set(String value) {
            // The cached element is dropped only on a real id change, so setting the same id again
            // keeps it.
            boolean changed = false;

            //reset the element when updating the value
            if (super.set(value)) {
                element = null;
                changed = true;
            }

            return changed;
        }

        @Override
        public void setFromString(String value) {
            set(value);
        }

        public T get() {
            // get the element associated with this id
            String id = getValue();

            // A lookup runs only when an id is set and nothing is cached; if the lookup yields
            // null, the next call looks up again.
            if (id != null && element == null) {
                element = elementTable.noFilters().getById(id);
            }

            return element;
        }

        public List<String> getServerNames() {
            return serverNames;
        }

        public DbTable<T> getTable() {
            return elementTable;
        }

    }

    /**
     * The value is a list of ids. Referenced elements are loaded through elementTable on demand
     * and cached twice: once by getAll(true) into cacheElements, and once by the plain getByIds
     * path into cacheFilteredElements, together with that list's count.
     */
    public class DbListProperty<T extends DbElement> extends DbProperty<List<String>> {

        ///////////////////////////////////////////////////////////////////////
        // members
        ///////////////////////////////////////////////////////////////////////

        private DbTable<T> elementTable;
        /**
         * For all three caches, null means reload on the next read, while an empty list or zero
         * means known empty, so no query is needed.
         */
        private List<T> cacheElements;
        private List<T> cacheFilteredElements;
        private Integer cacheFilteredCount;

        ///////////////////////////////////////////////////////////////////////
        // constructor
        ///////////////////////////////////////////////////////////////////////

        public DbListProperty(@NonNull DbTable<T> elementTable, @NonNull String name) {
            this(false, elementTable, name);
        }

        public DbListProperty(boolean isIgnored, @NonNull DbTable<T> elementTable, @NonNull String name) {
            // Starts with an empty, modifiable list, so getIds is non-null from the start and the
            // caches begin as known empty.
            super(isIgnored, name, new ArrayList<>());

            this.elementTable = elementTable;
            cacheElements = new ArrayList<>();
            cacheFilteredElements = new ArrayList<>();
            cacheFilteredCount = 0;
        }

        ///////////////////////////////////////////////////////////////////////
        // methods
        ///////////////////////////////////////////////////////////////////////

        @Override
        public boolean set(List<String> newValue) {
            // A null input becomes an empty list and any other list is copied into a new
            // ArrayList. The stored value is therefore never null, can be changed in place by
            // addAllIds and removeId, and is not shared with the caller's list.
            boolean changed = false;

            if (newValue == null) {
                newValue = new ArrayList<String>();
            } else {
                //keep a modifiable copy so ids can be added and removed later
                newValue = new ArrayList<>(newValue);
            }

            // super.set compares with List.equals, element by element in order, so setting the
            // same ids again returns false and leaves the caches as they are.
            if (super.set(newValue)) {
                //reset the cached elements to empty lists when the value is empty
                if (newValue.isEmpty()) {
                    // An empty id list needs no query, so the caches become known empty instead of
                    // null.
                    cacheElements = new ArrayList<>();
                    cacheFilteredElements = new ArrayList<>();
                    cacheFilteredCount = 0;
                    //or clear them when the value changed (the elements will be fetched from the db the first time they are needed)
                } else {
                    // Null caches force getAll and getCount to query the table the next time they
                    // run.
                    cacheElements = null;
                    cacheFilteredElements = null;
                    cacheFilteredCount = null;
                }

                changed = true;
            }

            return changed;
        }

        @Override
        public void setFromString(String value) {
            // Null or empty text clears the list. Text such as ["a", "b"] matches the bracket
            // pattern, loses its brackets, quotes, backslashes and spaces to become a,b, and is
            // split into [a, b]. "[]" strips to "" and clears the list. Text without surrounding
            // brackets is ignored, and the value stays as it was.
            if (TextUtils.isEmpty(value)) {
                set(null);
            } else if (value.matches("\\[(.*,)*(.*)?\\]")) {
                value = value.replaceAll("[\\[\\]\"\\\\ ]", "");
                set(!value.isEmpty() ? Arrays.asList(value.split(",")) : null);
            }
        }

        @Override
        public String getStringValue() {
            // For ids a and b the loop builds ["a", "b", and the substring then removes the final
            // comma and space, giving ["a", "b"]. An empty list gives [], which setFromString
            // reads back as empty.
            String stringValue = "[";

            //list the ids separated by commas
            List<String> ids = getIds();
            if (!ids.isEmpty()) {
                for (String id : ids) {
                    stringValue += "\"" + id + "\", ";
                }
                stringValue = stringValue.substring(0, stringValue.length() - 2);
            }

            stringValue += "]";

            return stringValue;
        }

        ///////////////////////////////////////////////////////////////////////
        // elements
        ///////////////////////////////////////////////////////////////////////

        public void add(T element) {
            // addAll skips a null element, so add(null) changes nothing.
            addAll(Collections.singletonList(element));
        }

        public void addAll(@NonNull List<T> elements) {
            List<String> newIds = new ArrayList<>();

            // Null elements are skipped. An element whose id is null still adds a null id.
            for (T element : elements) {
                if (element != null) {
                    newIds.add(element.getIdValue());
                }
            }

            addAllIds(newIds);
        }

        public void setElement(T element) {
            // Replaces the whole list with this single element; setElement(null) yields an empty
            // id list and so clears it.
            setAllElements(Collections.singletonList(element));
        }

        public void setAllElements(List<T> elements) {
            List<String> ids = new ArrayList<>();

            for (T element : elements) {
                if (element != null) {
                    ids.add(element.getIdValue());
                }
            }

            setAllIds(ids);
        }

        public void remove(T element) {
            if (element != null) {
                removeId(element.getIdValue());
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // ids
        ///////////////////////////////////////////////////////////////////////

        public void addId(String id) {
            addAllIds(Collections.singletonList(id));
        }

        public void addAllIds(@NonNull List<String> ids) {
            // An empty input returns early and keeps the caches and the flag untouched.
            if (ids.size() > 0) {
                // Appends to the stored list itself, with no duplicate check. Because the list
                // object stays the same, set could not see the change, so the caches are reset and
                // the flag is raised by hand.
                getIds().addAll(ids);

                //reset cache
                cacheElements = null;
                cacheFilteredElements = null;
                cacheFilteredCount = null;

                setIsUpdate(true);
            }
        }

        public void setId(String id) {
            // Replaces the whole list with this single id.
            setAllIds(Collections.singletonList(id));
        }

        public void setAllIds(@NonNull List<String> ids) {
            set(ids);
        }

        public void removeId(String id) {
            // Nothing happens for a null or empty id, or for an id not in the list; otherwise only
            // the first occurrence is removed.
            if (!TextUtils.isEmpty(id) && getIds().remove(id)) {
                // The caches are edited in place rather than dropped, so no reload is needed. Each
                // loop stops right after its removal, so iteration never continues over a list it
                // has changed.
                if (cacheElements != null) {
                    for (T element : cacheElements) {
                        if (element.getIdValue().equals(id)) {
                            cacheElements.remove(element);

                            break;
                        }
                    }
                }

                // If the filtered cache exists but lacks this id, the element was not among the
                // filtered results, so the cached count is left as it is.
                if (cacheFilteredElements != null) {
                    for (T element : cacheFilteredElements) {
                        if (element.getIdValue().equals(id)) {
                            cacheFilteredElements.remove(element);

                            // The count follows the size of the filtered cache after the removal.
                            cacheFilteredCount = cacheFilteredElements.size();
                            break;
                        }
                    }
                } else {
                    // Without a filtered cache the count cannot be adjusted, so it is dropped and
                    // will be queried on the next read.
                    cacheFilteredCount = null;
                }

                setIsUpdate(true);
            }
        }

        /**
         * set(null) stores an empty list and makes the caches known empty.
         */
        public void clear() {
            set(null);
        }

        ///////////////////////////////////////////////////////////////////////
        // get
        ///////////////////////////////////////////////////////////////////////

        @NonNull
        public List<String> getIds() {
            // Returns the stored list itself, not a copy. Changes made through this list skip the
            // cache reset and the updated flag unless the caller handles them.
            return getValue();
        }

        public int getCount(boolean noFilters) {
            int count = 0;

            // With noFilters the result is just the number of stored ids, whether or not they
            // resolve to elements.
            if (noFilters) {
                count = getIds().size();
            } else {
                // Otherwise the count comes from elementTable.getCount for the ids and is cached
                // until the ids change.
                if (cacheFilteredCount == null) {
                    cacheFilteredCount = elementTable.getCount(getIds());
                }

                count = cacheFilteredCount;
            }

            return count;
        }

        public List<T> getAll() {
            return getAll(false);
        }

        public List<T> getAll(boolean noFilters) {
            List<T> elements = null;

            if (noFilters) {
                if (cacheElements == null) {
                    elementTable.noFilters();
                    cacheElements = elementTable.getByIds(getIds());
                }

                // Returns a copy, so callers cannot alter the cache.
                elements = new ArrayList<>(cacheElements);
            } else {
                if (cacheFilteredElements == null) {
                    cacheFilteredElements = elementTable.getByIds(getIds());
                    // A filtered load also refreshes the count, so a later getCount(false) needs
                    // no query.
                    cacheFilteredCount = cacheFilteredElements.size();
                }

                // Returns a copy, so callers cannot alter the cache.
                elements = new ArrayList<>(cacheFilteredElements);
            }

            return elements;
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////////////////

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DbId {}

    /**
     * These markers are retained at runtime and placed on fields, so they can be read by
     * reflection; no code in this class reads them.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DbIndex {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DbUniqueIndex {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DbOrder {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DbFilter {
        /**
         * values has no default, so every use must supply it.
         */
        String[] values();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DbClientCreationDate {}

    ///////////////////////////////////////////////////////////////////////////
    // elements
    ///////////////////////////////////////////////////////////////////////////

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    public @interface DbVersion {
        // Unlike the other markers, this one may be placed on element types as well as on fields.
        int version();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DbCascadeDelete {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface DbDependency {
        /**
         * Placed on element types; lists other DbElement subclasses.
         */
        Class<? extends DbElement>[] types();
    }

}
