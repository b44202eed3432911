/*
 * Maps one DbElement subclass onto one SQLite table: the constructor reads the element type's
 * public DbProperty fields and their annotations to learn its id, ordering, filter, index, unique,
 * cascade-delete, dependency and version rules, then registers the table in a static map keyed by
 * element type. Rows move between element objects, ContentValues and server JSON through the
 * getContentValues, setValues and getJsonObject families. Most reads build SQL with ? parameters
 * and go through getWithFilterAndOrder, which appends the annotated filter and order clauses
 * before getElementsByQuery walks the cursor. The modes set by getIds, noFilters and addOrder are
 * instance state that the next query consumes and resets, so they must be called just before that
 * query on the same table. flush first flushes the dependency tables, then uploads rows whose
 * isNew column is above zero through a ServerHandler; downloadData and updateData pass server
 * results through the same handler.
 */
package com.EvmeVan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement.DbBoolean;
import com.EvmeVan.db.DbElement.DbCascadeDelete;
import com.EvmeVan.db.DbElement.DbClientCreationDate;
import com.EvmeVan.db.DbElement.DbDependency;
import com.EvmeVan.db.DbElement.DbElementProperty;
import com.EvmeVan.db.DbElement.DbFilter;
import com.EvmeVan.db.DbElement.DbId;
import com.EvmeVan.db.DbElement.DbIndex;
import com.EvmeVan.db.DbElement.DbInteger;
import com.EvmeVan.db.DbElement.DbListProperty;
import com.EvmeVan.db.DbElement.DbOrder;
import com.EvmeVan.db.DbElement.DbProperty;
import com.EvmeVan.db.DbElement.DbString;
import com.EvmeVan.db.DbElement.DbUniqueIndex;
import com.EvmeVan.db.DbElement.DbVersion;
import com.EvmeVan.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbTable<T extends DbElement> {
    /**
     * Registry from element class to its table, written by every constructor call, including one
     * whose reflection step failed; forType reads it so flushDependencyElements can reach the
     * tables named in a DbDependency annotation.
     */
    private static Map<Class<? extends DbElement>,DbTable<? extends DbElement>> tablesMap = new HashMap<>();

    /**
     * Returns null for a type whose table was never constructed. flushDependencyElements calls
     * flush on the result directly, so every type listed in a DbDependency annotation must have
     * its table built before this table is flushed.
     */
    protected static DbTable<? extends DbElement> forType(Class<? extends DbElement> elementType) {
        return tablesMap.get(elementType);
    }

    private Class<T> elementType;
    protected Class<T> getElementType() {return elementType;}

    /**
     * Table name: the element class's simple name in lower case, e.g. a class TripStop gives
     * "tripstop". It goes straight into every SQL string and is the single entry of
     * getResourceNames.
     */
    public String name;
    /**
     * Prototype instance made with the no-arg constructor. Its property list defines the columns,
     * drives the JSON and ContentValues conversions when no concrete element is at hand, and
     * supplies the name of the isNew flag column.
     */
    private T element;
    /**
     * From the class-level DbVersion annotation, null when absent; upgradeTable compares it with
     * the old schema version to decide whether the whole table is new.
     */
    private Integer dbVersion;
    /**
     * Set from a field marked DbId, which must be a DbString; stays null when no field is marked.
     * getByIds, removeById and getCount with ids read its name without a null check, so those
     * calls need an id property.
     */
    private DbProperty<String> idProperty;
    private DbProperty<String> clientCreationDateProperty;
    private List<DbProperty> orderProperties; // properties by which the elements should be ordered
    /**
     * Each array holds the annotation's values as written; getWithFilterAndOrder and getCount
     * place them into an IN list unquoted and unbound.
     */
    private Map<DbProperty,String[]> filterProperties; // properties by which the element should be filtered.
    private List<DbProperty> indexProperties; // properties that should be indexed.
    private List<DbProperty> uniqueIndexProperties; // properties that should be defined as unique and indexed.
    private List<DbElementProperty> cascadeDeleteProperties; // properties by which the element should be deleted if relationship is deleted.
    private List<Class<? extends DbElement>> dependencyTypes; // types of tables that the table depends on.
    /**
     * upgradeTable adds these columns with ALTER TABLE when their version is newer than the old
     * schema version.
     */
    private Map<DbProperty,Integer> dbAddedProperties; // properties that were added to the table with the db version.

    /**
     * One-shot flag set by getIds(): while true, getElementsByQuery fills only the id property of
     * each element. getElementsByQuery clears it after every call, successful or not.
     */
    private boolean isGetIds;
    /**
     * Milliseconds timestamp refreshed by inserts, deletes, saves, table creation and upgrades,
     * and exposed by getLastUpdate so callers can compare it with a value they stored earlier.
     */
    private long lastUpdate;
    /**
     * One-shot flag set by noFilters(): it suppresses the DbFilter clause in the next
     * getWithFilterAndOrder or getCount, and both getElementsByQuery and getCount reset it.
     */
    private boolean isNoFilters;
    /**
     * When null, flush reports success without uploading, downloadData reports null results and
     * updateData just runs its callback.
     */
    private ServerHandler serverHandler;
    /**
     * Callers waiting on the current flush. A non-empty list means an upload is already running,
     * so later flush calls only add their listener and are notified when that upload finishes.
     */
    private List<OnFlushListener> onFlushListeners;
    /**
     * Results from the last downloadData, kept until updateData applies and clears them;
     * isNewDataDownloaded inspects them.
     */
    private Map<String, ServerRequest.DownloadResults> downloadResultsMap;
    /**
     * Per-query sort columns, each paired with a descending flag. addOrderToQuery puts them before
     * the annotated order columns and clears the list once it has used them.
     */
    private List<Pair<DbProperty,Boolean>> additionalOrderProperties;

    @SuppressWarnings("unchecked")
    public DbTable(@NonNull Class<T> elementType) {
        isGetIds = false;
        lastUpdate = System.currentTimeMillis();
        isNoFilters = false;
        onFlushListeners = new ArrayList<>();

        this.elementType = elementType;

        // The whole reflection setup shares one try: the first exception stops it at that point
        // and is only logged, and the table is still registered at the end of the constructor.
        try {
            name = elementType.getSimpleName().toLowerCase();

            // init attributes
            orderProperties = new ArrayList<>();
            filterProperties = new HashMap<>();
            indexProperties = new ArrayList<>();
            dependencyTypes = new ArrayList<>();
            uniqueIndexProperties = new ArrayList<>();
            cascadeDeleteProperties = new ArrayList<>();
            additionalOrderProperties = new ArrayList<>();

            // newInstance needs a public no-argument constructor; the property objects read from
            // this prototype's fields below are the instances the annotation lists hold and that
            // later code matches against.
            element = elementType.newInstance();

            // extract db version
            DbVersion v = elementType.getAnnotation(DbVersion.class);
            dbVersion = v != null ? v.version() : null;

            // extract dependency types
            DbDependency dependency = elementType.getAnnotation(DbDependency.class);
            if (dependency != null) {
                dependencyTypes.addAll(Arrays.asList(dependency.types()));
            }

            // extract db added properties list
            dbAddedProperties = new HashMap<>();
            // getFields returns public fields, inherited ones included; only fields whose declared
            // type is a DbProperty subtype are examined, and f.get reads the property object
            // stored in the prototype.
            for(Field f : elementType.getFields()) {
                if(DbProperty.class.isAssignableFrom(f.getType())) {
                    DbProperty p = (DbProperty) f.get(element);
                    // An id property is also added to the unique list, so
                    // createColumnCreationQuery declares its column UNIQUE NOT NULL. If several
                    // fields carry DbId, the last one read becomes idProperty and all of them are
                    // unique.
                    if (f.getAnnotation(DbId.class) != null) {
                        if (f.getType() != DbString.class) {
                            throw new RuntimeException("not-string property can't be marked as id property: " + f.getName());
                        }
                        idProperty = p;
                        uniqueIndexProperties.add(idProperty);
                    }
                    if (f.getAnnotation(DbClientCreationDate.class) != null) {
                        if (f.getType() != DbString.class) {
                            throw new RuntimeException("not-string property can't be marked as client-creation-date property: " + f.getName());
                        }
                        clientCreationDateProperty = p;
                    }
                    // Order columns are also indexed, because every getWithFilterAndOrder query
                    // sorts by them.
                    if (f.getAnnotation(DbOrder.class) != null) {
                        orderProperties.add(p);
                        indexProperties.add(p);
                    }
                    DbFilter filter = f.getAnnotation(DbFilter.class);
                    // Filter columns are indexed too; the contains checks keep a property that
                    // carries several of these annotations from being indexed twice.
                    if (filter != null) {
                        filterProperties.put(p, filter.values());
                        if (!indexProperties.contains(p)) indexProperties.add(p);
                    }
                    if (f.getAnnotation(DbIndex.class) != null) {
                        if (!indexProperties.contains(p)) indexProperties.add(p);
                    }
                    // Unique properties get no CREATE INDEX entry; their uniqueness comes from the
                    // UNIQUE constraint on the column.
                    if (f.getAnnotation(DbUniqueIndex.class) != null) {
                        uniqueIndexProperties.add(p);
                    }
                    if (f.getAnnotation(DbCascadeDelete.class) != null) {
                        // The cast needs a DbElementProperty; any other property type throws
                        // ClassCastException, which the outer catch logs, ending the setup.
                        cascadeDeleteProperties.add((DbElementProperty) p);
                    }

                    // A property-level DbVersion records the schema version in which this column
                    // was added.
                    DbVersion dbProperty = f.getAnnotation(DbVersion.class);
                    if (dbProperty != null) {
                        dbAddedProperties.put(p, dbProperty.version());
                    }
                }
            }
        }
        catch(Exception e) {
            Log.e("Ready4", "can't create table for element: " + name + ", reason: " + e.getMessage());
        }

        // A second table constructed for the same element type replaces this entry.
        tablesMap.put(elementType, this);
    }

    // region Json

    public JSONObject getJsonObject(@NonNull DbElement element) {
        // Builds the server JSON for one element and skips ignored properties. A reference to
        // another element is written under one of several server keys: the stored id is searched
        // for "/<resource>/" using the referenced table's resource names, and the server name at
        // the same index becomes the key. For example, resource names ["tripstop"] and server
        // names ["stop"] write "/api/tripstop/7" under "stop". When no resource name matches, the
        // reference is left out. Any exception ends the loop, and the partly built object is
        // returned.
        JSONObject json = new JSONObject();

        try {
            for(DbProperty p : element.getProperties()) {
                if(!p.isIgnored()) {
                    if(p.getClass() == DbElementProperty.class && p.getValue() != null) {
                        String objectId = p.getStringValue();
                        List<String> resourceNames = ((DbElementProperty)p).getTable().getResourceNames();
                        for(int i = 0; i < resourceNames.size(); i++) {
                            if(objectId.contains("/" + resourceNames.get(i) + "/")) {
                                List<String> names = ((DbElementProperty)p).getServerNames();
                                json.put(names.get(i), objectId);
                                break;
                            }
                        }
                    }
                    else if(p.getClass() == DbListProperty.class && p.getValue() != null) {
                        // The stored string is parsed as JSON array text, so a list property must
                        // hold valid array syntax or the conversion stops here.
                        json.put(p.getName(), new JSONArray(p.getStringValue()));
                    }
                    else if (p.getClass() == DbString.class && ((DbString)p).isMultiLanguage()) {
                        JSONObject message = new JSONObject();
                        if(p.getValue() != null) {
                            // support only in english for now.
                            message.put("english", p.getStringValue());
                        }
                        json.put(p.getName(), message);
                    }
                    else {
                        // JSONObject.put with a null value removes the key, so null properties are
                        // left out of the JSON instead of being sent as JSON null.
                        json.put(p.getName(), p.getValue());
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("Ready4", "failed to convert element to json object: " + e.getMessage());
        }

        return json;
    }

    public JSONObject getJsonObject(@NonNull Cursor cursor) {
        // Cursor variant of the same mapping. It uses the prototype only for names and types, and
        // reads typed values from the current row, so integers stay numbers and boolean columns
        // stored as 0/1 become false/true. The reference and multi-language rules match the
        // element variant.
        JSONObject json = new JSONObject();

        try {
            for(DbProperty p : element.getProperties()) {
                if(!p.isIgnored()) {
                    int columnIndex = cursor.getColumnIndex(p.getName());
                    if(columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                        if(p.getClass() == DbElementProperty.class) {
                            String objectId = cursor.getString(columnIndex);
                            List<String> resourceNames = ((DbElementProperty)p).getTable().getResourceNames();
                            for(int i = 0; i < resourceNames.size(); i++) {
                                if(objectId.contains("/" + resourceNames.get(i) + "/")) {
                                    List<String> names = ((DbElementProperty)p).getServerNames();
                                    json.put(names.get(i), objectId);
                                    break;
                                }
                            }
                        }
                        else if(p.getClass() == DbListProperty.class) {
                            json.put(p.getName(), new JSONArray(cursor.getString(columnIndex)));
                        }
                        else if (p.getClass() == DbString.class && ((DbString)p).isMultiLanguage()) {
                            JSONObject message = new JSONObject();
                            if(cursor.getString(columnIndex) != null) {
                                // support only in english for now.
                                message.put("english", cursor.getString(columnIndex));
                            }
                            json.put(p.getName(), message);
                        }
                        else if(p.getClass() == DbInteger.class) {
                            json.put(p.getName(), cursor.getInt(columnIndex));
                        }
                        else if(p.getClass() == DbBoolean.class) {
                            json.put(p.getName(), cursor.getInt(columnIndex) > 0);
                        }
                        else {
                            json.put(p.getName(), cursor.getString(columnIndex));
                        }
                    }
                    else {
                        // Putting null removes the key, so columns that are missing from the
                        // cursor or hold NULL are simply absent from the result.
                        json.put(p.getName(), null);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("Ready4", "failed to convert cursor to json object: " + e.getMessage());
        }

        return json;
    }

    // endregion

    // region Content values

    public ContentValues getContentValues(@NonNull DbElement element) {
        // Besides the element's properties, the isNew flag is written as its own column, because
        // createTable declares it apart from the properties and flush selects rows by it.
        List<DbProperty> props = element.getProperties();

        ContentValues values = getContentValues(props);
        values.put(element.isNew.getName(), element.isNew.getValue());

        return values;
    }

    public ContentValues getContentValues(@NonNull List<DbProperty> props) {
        // Keys are the names from LtgDatabase.getFixedName, the same names used as columns in
        // createColumnCreationQuery. A null value is stored as an explicit NULL, so an update
        // through save clears the column instead of leaving the old value.
        ContentValues values = new ContentValues();

        for(DbProperty p : props) {
            String propertyName = LtgDatabase.getInstance().getFixedName(p.getName());
            if(p.getValue() == null) {
                values.put(propertyName, (String)null);
            }
            else if(p.getClass() == DbInteger.class) {
                values.put(propertyName, ((DbInteger)p).getValue());
            }
            else if(p.getClass() == DbBoolean.class) {
                values.put(propertyName, ((DbBoolean)p).getValue());
            }
            else {
                // Every other type, element references and lists included, is stored as its string
                // form.
                values.put(propertyName, p.getStringValue());
            }
        }

        return values;
    }

    public ContentValues getContentValues(@NonNull JSONObject json) throws JSONException {
        // Converts one server JSON object into column values through the prototype's properties.
        // For a reference, each of its server names present and non-null in the JSON overwrites
        // the value, so the last one present wins. If none is present, the column is left out, and
        // the CONFLICT_REPLACE insert gives it the column default (NULL when none is declared).
        // JSON type errors from getBoolean, getInt or getJSONObject propagate to the caller.
        ContentValues values = new ContentValues();

        for(DbProperty p : getElement().getProperties()) {
            if(!p.isIgnored()) {
                String name = p.getName();
                String propertyName = LtgDatabase.getInstance().getFixedName(name);

                if(p.getClass() == DbElementProperty.class) {
                    List<String> serverNames = ((DbElementProperty)p).getServerNames();
                    for(String serverName : serverNames) {
                        if(!json.isNull(serverName)) {
                            values.put(propertyName, json.getString(serverName));
                        }
                    }
                }
                else {
                    // Any other property that is missing or JSON null becomes NULL.
                    if (json.isNull(name)) {
                        values.put(propertyName, (String) null);
                    } else if (p.getClass() == DbBoolean.class) {
                        values.put(propertyName, json.getBoolean(name));
                    } else if (p.getClass() == DbInteger.class) {
                        values.put(propertyName, json.getInt(name));
                    } else if (p.getClass() == DbString.class && ((DbString) p).isMultiLanguage()) {
                        // Only the "english" entry of a multi-language object is kept; getString
                        // throws when that key is missing.
                        values.put(propertyName, json.getJSONObject(name).getString("english"));
                    } else if (p.getClass() == DbListProperty.class) {
                        values.put(propertyName, json.getString(name));
                    } else {
                        values.put(propertyName, json.getString(name));
                    }
                }
            }
        }

        return values;
    }

    // endregion

    // region Set values

    public void setValues(@NonNull DbElement element, @NonNull Cursor cursor) {
        // The cursor must include the isNew column. Any value above zero reads as true, including
        // the value 2 that flush sets while an upload is in progress.
        element.isNew.set(cursor.getInt(cursor.getColumnIndex(element.isNew.getName())) > 0);

        // Every property is reassigned: a missing or NULL column sets it to null, so values left
        // from an earlier load never survive.
        for(DbProperty p : element.getProperties()) {
            int columnIndex = cursor.getColumnIndex(p.getName());
            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                if (p.getClass() == DbInteger.class) {
                    p.set(cursor.getInt(columnIndex));
                } else if (p.getClass() == DbBoolean.class) {
                    p.set(cursor.getInt(columnIndex) > 0);
                } else {
                    p.setFromString(cursor.getString(columnIndex));
                }
            } else {
                p.set(null);
            }
        }
    }

    public void setValues(@NonNull DbElement element, @NonNull ContentValues values) {
        // isNew defaults to true when the values have no flag key. Properties whose key is absent
        // come back null from the getAs methods, so they are cleared.
        element.isNew.set(!values.containsKey(element.isNew.getName()) || values.getAsBoolean(element.isNew.getName()));

        for(DbProperty p : element.getProperties()) {
            String propertyName = LtgDatabase.getInstance().getFixedName(p.getName());
            if(p.getClass() == DbInteger.class) {
                p.set(values.getAsInteger(propertyName));
            }
            else if(p.getClass() == DbBoolean.class) {
                p.set(values.getAsBoolean(propertyName));
            }
            else {
                p.setFromString(values.getAsString(propertyName));
            }
        }
    }

    public void setValues(@NonNull DbElement element, @NonNull JSONObject json) {
        // Applies server JSON to an element with the same rules as the JSON-to-ContentValues
        // conversion. A reference keeps its previous value when none of its server names is
        // present. The first exception stops the loop, and the properties already set keep their
        // new values.
        try {
            for (DbProperty p : element.getProperties()) {
                if(!p.isIgnored()) {
                    if(p.getClass() == DbElementProperty.class) {
                        List<String> names = ((DbElementProperty)p).getServerNames();
                        for(String name : names) {
                            if(!json.isNull(name)) {
                                p.set(json.getString(name));
                            }
                        }
                    }
                    else {
                        String name = p.getName();
                        if (json.isNull(name)) {
                            p.set(null);
                        } else if (p.getClass() == DbBoolean.class) {
                            p.set(json.getBoolean(name));
                        } else if (p.getClass() == DbInteger.class) {
                            p.set(json.getInt(name));
                        } else if (p.getClass() == DbString.class && ((DbString) p).isMultiLanguage()) {
                            p.set(json.getJSONObject(name).getString("english"));
                        } else {
                            p.setFromString(json.getString(name));
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("Ready4", "failed to set values from json object: " + e.getMessage());
        }
    }

    // endregion

    // region Getters

    public T getElement() { return element; }
    public DbProperty<String> getIdProperty() { return idProperty; }
    public DbProperty<String> getClientCreationDateProperty() { return clientCreationDateProperty; }
    public List<DbProperty> getIndexProperties() { return indexProperties; }
    public List<DbProperty> getUniqueIndexProperties() { return uniqueIndexProperties; }
    public List<DbElementProperty> getCascadeDeleteProperties() { return cascadeDeleteProperties; }
    /**
     * Collects this table's reference properties whose target table holds exactly the given
     * element class; subclasses are not matched. getBy and removeBy use the list to turn an
     * element into "column = its id" conditions, and an empty list means the table has no such
     * reference.
     */
    public List<DbElementProperty> getPropertiesByType(Class<? extends DbElement> elementType) {
        List<DbElementProperty> elementsProperties = new ArrayList<>();

        for (DbProperty p : element.getProperties()) {
            if (p.getClass() == DbElementProperty.class) {
                DbElementProperty elementProperty = (DbElementProperty) p;
                if (elementProperty.getTable().elementType == elementType) {
                    elementsProperties.add(elementProperty);
                }
            }
        }

        return elementsProperties;
    }

    // endregion

    // region Load Static Content

    public boolean isSynced() {
        // True only when every resource name has a last-sync key in LocalStorage.
        // loadStaticContent writes that key, and the clear methods remove it again.
        for(String resourceName : getResourceNames()) {
            if(!LocalStorage.getInstance().hasKey(LocalStorage.getLastSyncDateKey(resourceName))) {
                return false;
            }
        }
        return true;
    }

    public void loadStaticContent() {
        // For each resource not yet synced, imports every asset under "content" whose name
        // contains "<resource>_" or equals "<resource>.json". For "tripstop" this matches
        // "tripstop_1.json", "tripstop.json" and also "old_tripstop_a.json", but not
        // "tripstops.json". Each file's "objects" array goes through addAll(JSONArray).
        for(String resourceName : getResourceNames()) {
            if(!LocalStorage.getInstance().hasKey(LocalStorage.getLastSyncDateKey(resourceName))) {
                try {
                    for (String contentFileName : LtgApp.getInstance().getAssets().list("content")) {
                        if(contentFileName.contains(resourceName + "_") || contentFileName.equals(resourceName + ".json")) {
                            String textContent = Util.readFile(LtgApp.getInstance(), "content/" + contentFileName);
                            JSONObject json = new JSONObject(textContent);
                            addAll((JSONArray)json.get("objects"));
                        }
                    }

                    // The sync key is written only after all matching files were read. An
                    // exception skips it, so a later call tries the import again.
                    String lastModified = LtgApp.getInstance().getString(R.string.ltg_property_last_modified_data);
                    LocalStorage.getInstance().set(LocalStorage.getLastSyncDateKey(resourceName), lastModified);

                } catch (Exception e) {
                    Log.e("Ready4", "failed to create static data.\ntable name: " + name + ", reason: " + e.getMessage());
                }
            }
        }
    }

    // endregion

    // region Small internal functions

    @Override
    public String toString() {
        return name;
    }

    public void setServerHandler(ServerHandler serverHandler) {
        this.serverHandler = serverHandler;
    }

    public List<String> getResourceNames() {
        // Only this table's name. Overriding it changes the sync keys, the asset file matching,
        // the downloaded resources and the index pairing with server names used in the JSON
        // reference mapping.
        return Collections.singletonList(name);
    }

    public List<JSONObject> getAsJsonObjects(@NonNull String query, List<String> filterParams, @NonNull SQLiteDatabase db) {
        // Runs a raw query and converts each row to server JSON. The params bind to the ? marks in
        // order, and null means no bindings. On any exception the list is emptied, so no partial
        // result is returned.
        List<JSONObject> elements = new ArrayList<>();
        String[] filterValues = filterParams != null ? filterParams.toArray(new String[filterParams.size()]) : null;

        try {
            Cursor cursor = db.rawQuery(query, filterValues);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        elements.add(getJsonObject(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            elements.clear();
            Log.e("Ready4", "can't get objects: " + e.getMessage());
        }

        return elements;
    }

    public List<T> getElementsByQuery(@NonNull String query, List<String> filterParams) {
        return getElementsByQuery(query, filterParams, LtgDatabase.getInstance().getReadableDatabase());
    }

    public List<T> getElementsByQuery(@NonNull String query, List<String> filterParams, @NonNull SQLiteDatabase db) {
        // Builds one fresh element per row, filling it from the cursor. In ids-only mode only the
        // id is set, and only when the query returned the id column; otherwise each element keeps
        // its constructor defaults.
        List<T> elements = new ArrayList<>();
        String[] filterValues = filterParams != null ? filterParams.toArray(new String[filterParams.size()]) : null;

        try {
            Cursor cursor = db.rawQuery(query, filterValues);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int idPropertyIndex = idProperty == null ? -1 : cursor.getColumnIndex(idProperty.getName());
                    do {
                        T t = elementType.newInstance();
                        if (!isGetIds) {
                            t.setValues(cursor);
                        }
                        else if (idPropertyIndex >= 0) {
                            t.getId().set(cursor.getString(idPropertyIndex));
                        }
                        elements.add(t);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            elements.clear();
            Log.e("Ready4", "can't get elements: " + e.getMessage());
        }

        // Both one-shot flags are reset whether the query succeeded or failed, so each affects
        // exactly one call.
        isGetIds = false;
        isNoFilters = false;

        return elements;
    }

    // endregion

    // region Get

    public List<T> getByQuery(String query, List<String> filterParams) {
        // The filter and order clauses are still appended to the caller's query.
        return getWithFilterAndOrder(query, filterParams);
    }

    public List<T> getWithFilterAndOrder(String query, List<String> filterParams) {
        return getWithFilterAndOrder(query, filterParams, LtgDatabase.getInstance().getReadableDatabase());
    }

    public List<T> getWithFilterAndOrder(String query, List<String> filterParams, @NonNull SQLiteDatabase db) {
        // The params become "1"/"0" in place of "true"/"false" because boolean columns hold
        // integers. This writes into the caller's list, so that list must be modifiable when it
        // holds either string.
        List<String> actualFilterParams = filterParams == null ? new ArrayList<String>() : filterParams;
        String actualQuery = query == null ? "" : query;

        for(int i = 0; i < actualFilterParams.size(); i++) {
            String p = actualFilterParams.get(i);
            if(p.equals("true")) {
                actualFilterParams.set(i, "1");
            }
            else if(p.equals("false")) {
                actualFilterParams.set(i, "0");
            }
        }

        if (!isNoFilters && filterProperties.size() > 0) {
            // The check is case-insensitive and needs spaces around WHERE. "SELECT * FROM stop
            // WHERE a = ?" gets " AND ", while "SELECT * FROM stop" gets " WHERE ".
            actualQuery += actualQuery.toUpperCase().contains(" WHERE ") ? " AND " : " WHERE ";

            for(DbProperty filterProperty : filterProperties.keySet()) {
                try {
                    String filterPropertyName = LtgDatabase.getInstance().getFixedName(filterProperty.getName());
                    String[] values = filterProperties.get(filterProperty);

                    // Arrays.toString turns {"1", "2"} into "[1, 2]" and then "(1, 2)". For a
                    // boolean property, {"true"} becomes "(1)". Other values enter the SQL exactly
                    // as written in the annotation.
                    String inList = Arrays.toString(values).replace("[", "(").replace("]", ")");
                    if (filterProperty.getClass() == DbBoolean.class) {
                        inList = inList.replace("true", "1").replace("false", "0");
                    }
                    actualQuery += filterPropertyName + " IN " + inList + " AND ";
                } catch (Exception e) {
                    Log.e("Ready4", "can't parse filter property: " + e.getMessage());
                }
            }

            actualQuery = actualQuery.substring(0, actualQuery.length() - 5);    // 5 to remove extra 'AND' string.
        }

        // ORDER BY must follow the WHERE clause, so ordering is added only after the filters.
        actualQuery = addOrderToQuery(actualQuery);

        List<T> elements = getElementsByQuery(actualQuery, actualFilterParams, db);

        return elements;
    }

    public long getLastUpdate() { return lastUpdate; }

    public List<T> getAll() {
        // The whole table, sorted by the order columns and limited by the annotated filters unless
        // noFilters() was called just before.
        return getWithFilterAndOrder("SELECT * FROM " + name, null);
    }

    // endregion

    // region Add

    public void add(T t) {
        // New elements are queued for upload by default.
        add(t, true);
    }

    public void add(T t, boolean isToBeSentToServer) {
        // Goes through the batch path with a one-element collection.
        addAll(Collections.singleton(t), isToBeSentToServer);
    }

    public void addAll(@NonNull Collection<T> list) {
        addAll(list, true);
    }

    public void addAll(@NonNull Collection<T> list, boolean isToBeSentToServer) {
        SQLiteDatabase db = LtgDatabase.getInstance().getWritableDatabase();
        addAll(list, isToBeSentToServer, db);
    }

    public void addAll(@NonNull Collection<T> list, boolean isToBeSentToServer, @NonNull SQLiteDatabase db) {
        // All inserts share one transaction. The transaction is marked successful only after the
        // loop, so an exception in any element rolls back the whole batch; endTransaction sits
        // outside the try so it always runs. Null entries are skipped.
        db.beginTransaction();
        try {
            for (T t : list) {
                if (t != null) {
                    // The flag is set on the element itself: true makes the next flush upload the
                    // row, false treats it as already on the server.
                    t.isNew.set(isToBeSentToServer);
                    ContentValues values = getContentValues(t);
                    // CONFLICT_REPLACE deletes any row that clashes on a UNIQUE column (the id or
                    // a unique index) before inserting, so add also serves as an upsert; the
                    // replacing row gets a new _id.
                    db.insertWithOnConflict(name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
            lastUpdate = System.currentTimeMillis();
        }
        catch (Exception e) {
            Log.e("Ready4", "failed to add elements to the database: " + e.getMessage());
        }
        db.endTransaction();
    }

    public void add(@NonNull JSONObject json) {
        // Wraps the object in a one-element array so it takes the batch path.
        JSONArray array = new JSONArray();
        array.put(json);

        addAll(array);
    }

    public void addAll(@NonNull JSONArray elementsAsJson) {
        SQLiteDatabase db = LtgDatabase.getInstance().getWritableDatabase();
        addAll(elementsAsJson, db);
    }

    public void addAll(@NonNull JSONArray jsonArray, SQLiteDatabase db) {
        // Unlike the element batch, each failing object is logged and skipped, and the rest still
        // commit together when the transaction ends.
        db.beginTransaction();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ContentValues values = getContentValues(jsonArray.getJSONObject(i));
                db.insertWithOnConflict(name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                Log.e("Ready4", "failed to add json element to the database: " + e.getMessage());
            }
        }
        db.setTransactionSuccessful();
        lastUpdate = System.currentTimeMillis();
        db.endTransaction();
    }

    // endregion

    // region Get by

    public List<T> getBy(DbElement element) {
        // With an empty map, only the element condition remains: rows referencing the element
        // through any reference to its type. When the table has no such reference, the dangling "
        // WHERE " is stripped and every row matches.
        return getBy(element, Collections.<DbProperty, Object>emptyMap());
    }

    public List<T> getBy(DbProperty p, Object val) {
        // Wraps the single value in a collection and matches it with IN.
        return getBy(p, Collections.singleton(val));
    }

    public List<T> getBy(DbProperty p, Object[] values) {
        // Converts the array to a list and matches it with IN.
        return getBy(p, Arrays.asList(values));
    }

    public List<T> getBy(@NonNull DbProperty p, @NonNull Collection values) {
        return getBy((DbElement) null, p, values);
    }

    public List<T> getBy(DbElement element, @NonNull DbProperty p, @NonNull Collection values) {
        // Builds "column IN (...)": integer values are inlined as written, booleans are inlined as
        // 1 or 0, and everything else is bound as a ? parameter. A DbInteger with [3, 5] gives "IN
        // (3,5)", and a DbString with ["a", "b"] gives "IN (?,?)" with params a and b.
        String property = LtgDatabase.getInstance().getFixedName(p.getName());
        String query = "SELECT * FROM " + name + " WHERE " + property + " IN (";
        List<String> filterParams = new ArrayList<>();
        for (Object val : values) {
            if (p.getClass() == DbInteger.class) {
                query += val + ",";
            } else if (p.getClass() == DbBoolean.class) {
                query += (Boolean.valueOf(val.toString()) ? "1" : "0") + ",";
            } else {
                query += "?,";
                filterParams.add(String.valueOf(val));
            }
        }
        // The only commas in this query come from values, so a comma means at least one value was
        // added; with an empty collection the list stays "IN ()".
        query = (query.contains(",") ? query.substring(0, query.length() - 1) : query) + ")";
        // With an element, rows must also reference it through one of this table's reference
        // properties to its class. Two references to that type give "AND (a = ? OR b = ?)", with
        // the element id bound once per reference.
        if(element != null) {
            List<DbElementProperty> elementsProperties = getPropertiesByType(element.getClass());
            if (elementsProperties.size() > 0) {
                query += " AND (";
                for (DbElementProperty ep : elementsProperties) {
                    property = LtgDatabase.getInstance().getFixedName(ep.getName());
                    query += property + " = ? OR ";
                    filterParams.add(element.getIdValue());
                }
                query = query.substring(0, query.length() - " OR ".length()) + ")";
            }
        }

        return getWithFilterAndOrder(query, filterParams);
    }

    public List<T> getBy(DbElement element, DbProperty p, Object value) {
        // Goes through the map form with a single pair plus the element condition.
        return getBy(element, Collections.singletonMap(p, value));
    }

    public List<T> getBy(@NonNull Map<DbProperty, Object> properties) {
        return getBy((DbElement) null, properties);
    }

    public List<T> getBy(DbElement element, @NonNull Map<DbProperty, Object> properties) {
        // Builds a conjunction: the element clause first, then each pair whose key and value are
        // both non-null. A collection value becomes an IN list with the same inline and binding
        // rules as the single-property getBy. Any other value is bound through String.valueOf, so
        // Boolean true becomes "true", which getWithFilterAndOrder turns into "1". Pairs with a
        // null value are dropped, so they cannot select NULL columns.
        String query = "SELECT * FROM " + name + " WHERE ";
        List<String> filterParams = new ArrayList<>();

        if(element != null) {
            List<DbElementProperty> elementsProperties = getPropertiesByType(element.getClass());
            if (elementsProperties.size() > 0) {
                query += "(";
                for (DbElementProperty ep : elementsProperties) {
                    String p = LtgDatabase.getInstance().getFixedName(ep.getName());
                    query += p + " = ? OR ";
                    filterParams.add(element.getIdValue());
                }
                query = query.substring(0, query.length() - " OR ".length()) + ") AND ";
            }
        }

        for (Map.Entry<DbProperty, Object> prop : properties.entrySet()) {
            DbProperty p = prop.getKey();
            Object value = prop.getValue();
            if (p != null && value != null) {
                String property = LtgDatabase.getInstance().getFixedName(p.getName());
                if (value instanceof Collection) {
                    query += property + " IN (";
                    for (Object val : ((Collection) value)) {
                        if (p.getClass() == DbInteger.class) {
                            query += val + ",";
                        } else if (p.getClass() == DbBoolean.class) {
                            query += (Boolean.valueOf(val.toString()) ? "1" : "0") + ",";
                        } else {
                            query += "?,";
                            filterParams.add(String.valueOf(val));
                        }
                    }
                    query = (query.contains(",") ? query.substring(0, query.length() - 1) : query) + ") AND ";
                } else {
                    query += property + " = ? AND ";
                    filterParams.add(String.valueOf(value));
                }
            }
        }

        // remove the trailing 'AND' or, when no condition was added, the trailing 'WHERE'.
        int endIndex = query.endsWith(" AND ") ? " AND ".length() : " WHERE ".length();

        query = query.substring(0, query.length() - endIndex);

        return getWithFilterAndOrder(query, filterParams);
    }

    // endregion

    // region Add order

    public DbTable<T> addOrder(DbProperty p) { return addOrder(p, false); }

    public DbTable<T> addOrder(DbProperty p, boolean isDesc) {
        // Queued until the next query through getWithFilterAndOrder and placed before the
        // annotated order columns. It returns this for chaining, e.g. table.addOrder(p,
        // true).getAll().
        additionalOrderProperties.add(new Pair<DbProperty, Boolean>(p, isDesc));
        return this;
    }

    public DbTable<T> addOrderList(@NonNull List<Pair<DbProperty, Boolean>> list) {
        // A pair whose second value is null sorts ascending.
        additionalOrderProperties.addAll(list);
        return this;
    }

    // endregion

    // region Get only Ids

    public DbTable<T> getIds() {
        // Chain it straight into a query: table.getIds().getAll() returns elements with only the
        // id filled.
        isGetIds = true;
        return this;
    }

    // endregion

    // region Get by Id

    public T getById(String id) {
        // Returns the first match or null. An empty or null id adds no parameter, and the id
        // column is UNIQUE, so at most one row can match.
        List<T> elements = getByIds(Collections.singletonList(id));
        return elements.size() > 0 ? elements.get(0) : null;
    }

    public List<T> getByIds(@NonNull Collection<String> ids) {
        // Needs an id property. Empty and null ids are skipped; when none remain, the query ends
        // with an empty "IN ()".
        List<String> filterParams = new ArrayList<>();

        String query = "SELECT * FROM " + name + " WHERE " + LtgDatabase.getInstance().getFixedName(idProperty.getName()) + " IN (";
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                query += "?,";
                filterParams.add(id);
            }
        }

        query = (filterParams.size() > 0  ? query.substring(0, query.length() - 1) : query) + ")";

        return getWithFilterAndOrder(query, filterParams);
    }

    // endregion

    // region Clear table

    public void clearAndSetToUpdate(@NonNull SQLiteDatabase db) {

        // Removes each resource's sync date so isSynced turns false and the next sync treats the
        // table as new.
        for(String resourceName : getResourceNames()) {
            LocalStorage.getInstance().remove(LocalStorage.getLastSyncDateKey(resourceName));
        }
        // Deletes all rows but keeps the schema; clearAndRecreate also rebuilds it.
        removeAll(db);

        // handle static data.
        boolean isStatic = LtgDatabase.contentTables.contains(this);
        // Also removes the shared sync key that getLastSyncDateKey gives for whether this table is
        // in LtgDatabase.contentTables.
        LocalStorage.getInstance().remove(LocalStorage.getLastSyncDateKey(isStatic));

        lastUpdate = System.currentTimeMillis();
    }

    public void clearAndRecreate(@NonNull SQLiteDatabase db) {
        // Same key clearing as clearAndSetToUpdate, but the table is dropped and rebuilt from the
        // current element definition, so schema changes take effect and all data is lost.
        for(String resourceName : getResourceNames()) {
            LocalStorage.getInstance().remove(LocalStorage.getLastSyncDateKey(resourceName));
        }
        // Dropping the table also drops its indexes in SQLite, so createTable can recreate them
        // under the same names.
        db.execSQL("drop table if exists " + name);
        createTable(db);

        // handle static data.
        boolean isStatic = LtgDatabase.contentTables.contains(this);
        LocalStorage.getInstance().remove(LocalStorage.getLastSyncDateKey(isStatic));

        lastUpdate = System.currentTimeMillis();
    }

    public void removeAll() {
        removeAll(LtgDatabase.getInstance().getWritableDatabase());
    }

    public void removeAll(@NonNull SQLiteDatabase db) {
        // A null where clause deletes every row.
        db.delete(name, null, null);
        lastUpdate = System.currentTimeMillis();
    }

    public void removeByQuery(String query) {
        // The argument is a WHERE clause without the keyword and without bound arguments; null
        // deletes every row.
        LtgDatabase.getInstance().getWritableDatabase().delete(name, query, null);
        lastUpdate = System.currentTimeMillis();
    }

    public void removeBy(@NonNull DbProperty p, Object value) {
        // Wraps the single value; a null value leads to no delete.
        removeBy(p, Collections.singleton(value));
    }

    public void removeBy(@NonNull DbProperty p, @NonNull Collection values) {
        // Passes the raw property name; the string overload converts it with getFixedName.
        removeBy(p.getName(), values);
    }

    public void removeBy(DbElement element) {
        // Issues one delete per reference property that points at the element's type, removing
        // rows that refer to the element through any of them; a null element does nothing.
        if(element != null) {
            List<DbElementProperty> elementsProperties = getPropertiesByType(element.getClass());
            for (DbElementProperty ep : elementsProperties) {
                removeBy(ep.getName(), Collections.singleton(element.getIdValue()));
            }
        }
    }

    public void removeById(String id) {
        // Needs an id property, since removeBy reads its name without a check.
        removeBy(idProperty, Collections.singleton(id));
    }

    public void removeByIds(@NonNull Collection<String> ids) {
        if (idProperty != null) {
            removeBy(idProperty, ids);
        }
    }

    public void removeBy(String propertyName, @NonNull Collection values) {
        // Every value is bound as a string, and nulls are skipped: [a, null, b] gives "col IN
        // (?,?)" with a and b. When no value remains, nothing is deleted and lastUpdate stays
        // unchanged.
        String property = LtgDatabase.getInstance().getFixedName(propertyName);
        List<String> filterParams = new ArrayList<>();
        String query = property + " IN (";
        for (Object value : values) {
            if (value != null) {
                query += "?,";
                filterParams.add(String.valueOf(value));
            }
        }
        if (filterParams.size() > 0) {
            query = query.substring(0, query.length() - 1) + ")";
            SQLiteDatabase db = LtgDatabase.getInstance().getWritableDatabase();
            db.delete(name, query, filterParams.toArray(new String[filterParams.size()]));
            lastUpdate = System.currentTimeMillis();
        }
    }

    public void removeBy(@NonNull Map<DbProperty, Object> properties) {
        removeBy(properties, LtgDatabase.getInstance().getWritableDatabase());
    }

    public void removeBy(@NonNull Map<DbProperty, Object> properties, SQLiteDatabase db) {
        // Builds the same AND conjunction as getBy(Map), without an element clause. The last five
        // characters are always removed, so at least one pair with a non-null key and value is
        // required.
        String query = "";
        List<String> filterParams = new ArrayList<>();
        for (Map.Entry<DbProperty, Object> prop : properties.entrySet()) {
            DbProperty p = prop.getKey();
            Object value = prop.getValue();
            if (p != null && value != null) {
                String property = LtgDatabase.getInstance().getFixedName(p.getName());
                if (value instanceof Collection) {
                    query += property + " IN (";
                    for (Object val : ((Collection) value)) {
                        if (p.getClass() == DbInteger.class) {
                            query += val + ",";
                        } else if (p.getClass() == DbBoolean.class) {
                            query += (Boolean.valueOf(val.toString()) ? "1" : "0") + ",";
                        } else {
                            query += "?,";
                            filterParams.add(String.valueOf(val));
                        }
                    }
                    query = (query.contains(",") ? query.substring(0, query.length() - 1) : query) + ") AND ";
                } else {
                    query += property + " = ? AND ";
                    filterParams.add(String.valueOf(value));
                }
            }
        }
        query = query.substring(0, query.length() - " AND ".length());
        db.delete(name, query, filterParams.toArray(new String[filterParams.size()]));
        lastUpdate = System.currentTimeMillis();
    }

    // endregion

    // region Check to see if table should perform cascade delete - if master table deleted the slave properties

    public void fixTable(List<DbTable> updatedTables, @NonNull SQLiteDatabase db) {
        // For each cascade-delete reference whose master table is among the updated tables,
        // deletes rows whose stored reference no longer appears in the master's id column. The
        // subquery names the master table through its toString, which is its name.
        for (DbElementProperty elp : getCascadeDeleteProperties()) {
            DbTable masterTable = elp.getTable();
            // Thanks to short-circuiting, noFilters is set only when getCount runs and resets it;
            // an empty table skips the delete.
            if (updatedTables.contains(masterTable) && noFilters().getCount() > 0) {
                String propertyName = LtgDatabase.getInstance().getFixedName(elp.getName());
                String masterTableName = LtgDatabase.getInstance().getFixedName(masterTable.getIdProperty().getName());
                db.delete(name, propertyName + " not in (select " + masterTableName + " from " + elp.getTable() + ")", null);
            }
        }
    }

    // endregion

    // region Save

    public void save(T t) {
        // Queues the saved changes for upload by default.
        save(t, true);
    }

    public void save(T t, boolean isToBeSentToServer) {
        save(Collections.singleton(t), isToBeSentToServer);
    }

    public void save(@NonNull Collection<T> list) {
        save(list, true);
    }

    public void save(@NonNull Collection<T> list, boolean isToBeSentToServer) {
        SQLiteDatabase db = LtgDatabase.getInstance().getWritableDatabase();
        save(list, isToBeSentToServer, db);

    }

    public void save(@NonNull Collection<T> list, boolean isToBeSentToServer, @NonNull SQLiteDatabase db) {
        // Writes only the changed properties of rows that already exist, all in one transaction.
        // An element with no changes is not touched, and neither is its isNew flag. save never
        // inserts: an element without a matching row changes nothing.
        db.beginTransaction();
        try {
            for (T t : list) {
                if (t != null) {
                    List<DbProperty> updatedProperties = t.getUpdatedProperties();
                    if (updatedProperties.size() > 0) {
                        t.isNew.set(isToBeSentToServer);
                        ContentValues values = getContentValues(updatedProperties);
                        values.put(t.isNew.getName(), t.isNew.getValue());
                        // The row is found by the id, or else by the first unique-index property;
                        // when an id exists it is also the first unique entry, so the choice is
                        // the same. Without either, nothing is written and the update flags stay
                        // set.
                        DbProperty uniqueProperty = idProperty != null ? idProperty : !uniqueIndexProperties.isEmpty() ? uniqueIndexProperties.get(0) : null;
                        if (uniqueProperty != null) {
                            String property = LtgDatabase.getInstance().getFixedName(uniqueProperty.getName());
                            String query = property + " = ?";
                            // The match uses the element's current value of that property.
                            String filterParam = t.getPropertyByName(uniqueProperty.getName()).getStringValue();
                            db.update(name, values, query, new String[]{filterParam});
                            for (DbProperty p : updatedProperties) {
                                // Clearing the flags makes a later save of the same element write
                                // only properties changed since this one.
                                p.setIsUpdate(false);
                            }
                        }
                    }
                }
                lastUpdate = System.currentTimeMillis();
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("Ready4", "can't save updated properties: " + e.getMessage());
        }
        db.endTransaction();
    }

    // endregion

    // region Count

    public DbTable<T> noFilters() {
        // Chain it straight into a query: table.noFilters().getAll() or
        // table.noFilters().getCount().
        isNoFilters = true;
        return this;
    }

    public Integer getCount() {
        return getCount(Collections.<String>emptyList());
    }

    public Integer getCount(@NonNull Collection<String> ids) {
        // Counts rows, limited by the given ids as bound parameters when there are any, plus the
        // annotated filters. An empty collection counts the whole table; a non-empty one needs an
        // id property.
        String query = "SELECT COUNT(*) FROM " + name;

        List<String> filterParams = new ArrayList<>(ids.size());
        if (ids.size() > 0) {
            query += " WHERE " + LtgDatabase.getInstance().getFixedName(idProperty.getName()) + " IN (";
            for (String id : ids) {
                query += "?,";
                filterParams.add(id);
            }
            query = query.substring(0, query.length() - 1) + ")";
        }

        if (!isNoFilters && filterProperties.size() > 0) {
            query += (ids.size() > 0 ? " AND " : " WHERE ");
            for (DbProperty filterProperty : filterProperties.keySet()) {
                String filterPropertyName = LtgDatabase.getInstance().getFixedName(filterProperty.getName());
                String array = Arrays.toString(filterProperties.get(filterProperty));
                // Strips the brackets Arrays.toString adds: {"true", "false"} gives "true, false",
                // which becomes "1, 0" for a boolean property.
                array = array.substring(1, array.length() - 1);
                if (filterProperty.getClass() == DbBoolean.class) {
                    array = array.replace("true", "1").replace("false", "0");
                }
                query += filterPropertyName + " IN (" + array + ") AND ";
            }

            query = query.substring(0, query.length() - 5);    // 5 to remove extra 'AND' string.
        }

        isNoFilters = false;

        SQLiteDatabase db = LtgDatabase.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(query, filterParams.toArray(new String[filterParams.size()]));
        if (cursor != null) {
            // COUNT(*) always returns one row; the moveToFirst check only guards the read.
            int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            return count;
        }

        return 0;
    }

    // endregion

    // region Private functions

    private String addOrderToQuery(@NonNull String query) {
        // Order: per-query columns first, with DESC when flagged, then the annotated columns
        // ascending. Additional (date, true) and annotated [name] give " ORDER BY date DESC,name".
        // The trailing comma is cut off, and the per-query list is cleared so it applies to this
        // query only.
        String actualQuery = query;
        if (additionalOrderProperties.size() > 0 || orderProperties.size() > 0) {
            actualQuery += " ORDER BY ";
            for (Pair<DbProperty, Boolean> p : additionalOrderProperties) {
                DbProperty dbProperty = p.first;
                Boolean isDesc = p.second;
                String property = LtgDatabase.getInstance().getFixedName(dbProperty.getName());
                actualQuery += property + (isDesc != null && isDesc ? " DESC" : "") + ",";
            }
            for (DbProperty dbProperty : orderProperties) {
                actualQuery += LtgDatabase.getInstance().getFixedName(dbProperty.getName()) + ",";
            }
            additionalOrderProperties.clear();

            actualQuery = actualQuery.substring(0, actualQuery.length() - 1);
        }
        return actualQuery;
    }

    // endregion

    // region Flush

    public void flush() {
        // A flush whose caller ignores the outcome.
        flush(new OnFlushListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {

            }
        });
    }

    public void flush(final Runnable callback) {
        // Runs the same callback on success and on failure.
        flush(new OnFlushListener() {
            @Override
            public void onSuccess() {
                callback.run();
            }

            @Override
            public void onFailed() {
                callback.run();
            }
        });
    }

    public void flush(final OnFlushListener onFlushListener) {
        // The first caller starts the work; callers that arrive while it runs only add their
        // listener, and all of them are notified by whichever outcome ends it.
        onFlushListeners.add(onFlushListener);

        // check if other flush requests for the table already sent
        if (onFlushListeners.size() > 1) {
            return;
        }

        final Runnable onSuccessCallback = new Runnable() {
            @Override
            public void run() {
                // The listeners are copied and the list cleared before notifying, so a listener
                // that calls flush again starts a new upload instead of joining the finished one.
                // Exceptions from a listener are swallowed so the others still run.
                List<OnFlushListener> callbacks = new ArrayList<>(onFlushListeners);
                onFlushListeners.clear();

                for (OnFlushListener listener : callbacks) {
                    try {
                        listener.onSuccess();
                    } catch (Exception e) {
                    }
                }
            }
        };

        final Runnable onFailCallback = new Runnable() {
            @Override
            public void run() {
                List<OnFlushListener> callbacks = new ArrayList<>(onFlushListeners);
                onFlushListeners.clear();

                for (OnFlushListener listener : callbacks) {
                    try {
                        listener.onFailed();
                    } catch (Exception e) {
                    }
                }
            }
        };

        // Dependency tables are flushed first, so rows this table uploads never reference objects
        // the server has not received yet.
        flushDependencyElements(new OnFlushListener() {
            @Override
            public void onSuccess() {
                if(serverHandler == null) {
                    onSuccessCallback.run();
                }
                else {
                    // Only new rows are uploaded, marked 2 while they are sent. Rows inserted from
                    // JSON never get isNew set, so they hold NULL and are not matched. A row added
                    // or saved again during the upload holds 1, so it keeps its flag.
                    LtgDatabase.getInstance().getWritableDatabase().execSQL("update " + name + " set " + element.isNew.getName() + " = 2 where " + element.isNew.getName() + " > 0");
                    // The rows just marked 2 are read back as server JSON in one batch.
                    final List<JSONObject> elementsAsJson = getAsJsonObjects("select * from " + name + " where " + element.isNew.getName() + " = 2", null, LtgDatabase.getInstance().getReadableDatabase());
                    // Nothing pending: report success without calling the server.
                    if (elementsAsJson.size() == 0) {
                        onSuccessCallback.run();
                    } else {
                        serverHandler.sendNewObjects(elementsAsJson, new ServerSendCallback() {
                            @Override
                            public void onSuccess() {

                                // The sent rows are marked 0 on a background thread; onPostExecute
                                // then notifies the listeners on the main thread. A row saved
                                // again during the upload holds 1, not 2, so it stays queued.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        SQLiteDatabase db = LtgDatabase.getInstance().getWritableDatabase();
                                        ContentValues cv = new ContentValues();
                                        cv.put(element.isNew.getName(), 0);
                                        db.update(name, cv, element.isNew.getName() + " = 2", null);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        onSuccessCallback.run();
                                    }
                                }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
                            }

                            // Partial failure: as many rows with flag 2 as the server reports sent
                            // are set to 0, and the rest go back to 1 for the next flush. With 5
                            // sent and 3 accepted, three rows become 0 and two become 1.
                            @Override
                            public void onFailure(final int objectsSentCount) {

                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        SQLiteDatabase database = LtgDatabase.getInstance().getWritableDatabase();
                                        String isNewColumnName = element.isNew.getName();
                                        // clear the new flag of as many objects as were already uploaded.
                                        if (objectsSentCount > 0) {

                                            database.execSQL("UPDATE " + name + " SET " + isNewColumnName + " = 0 WHERE " + isNewColumnName + " = 2 LIMIT " + objectsSentCount);
                                        }
                                        // The rest stay new.
                                        database.execSQL("UPDATE " + name + " SET " + isNewColumnName + " = 1 WHERE " + isNewColumnName + " = 2");
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        onFailCallback.run();
                                    }
                                }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);

                            }
                        });
                    }
                }
            }

            @Override
            public void onFailed() {
                // A failed dependency fails this flush before anything is uploaded, so this
                // table's rows keep their flag.
                onFailCallback.run();
            }
        });
    }

    /**
     * Callback for one flush request; flush calls exactly one of the two methods per listener.
     */
    public interface OnFlushListener {
        void onSuccess();
        void onFailed();
    }

    // endregion

    // region Download

    public void downloadData(ServerDownloadCallback downloadCallbacks) {
        // Downloads every resource of this table.
        downloadData(getResourceNames(), downloadCallbacks);
    }

    public void downloadData(List<String> resourceNames, final ServerDownloadCallback downloadCallbacks) {

        // The results are stored before they are forwarded, so isNewDataDownloaded and updateData
        // can use them later. Without a handler, the callback gets null at once.
        if(serverHandler != null) {
            ServerDownloadCallback callbacks = new ServerDownloadCallback() {
                @Override
                public void onDownload(Map<String, ServerRequest.DownloadResults> resultsMap) {
                    downloadResultsMap = resultsMap;
                    downloadCallbacks.onDownload(downloadResultsMap);
                }
            };
            serverHandler.downloadData(resourceNames, callbacks);
        }
        else {
            downloadCallbacks.onDownload(null);
        }
    }

    public boolean isNewDataDownloaded() {
        // True when any resource returned elements or deleted ids; false before a download and
        // after updateData has cleared the results.
        if(downloadResultsMap != null) {
            for(ServerRequest.DownloadResults results : downloadResultsMap.values()) {
                if(results.elements.length() > 0 || results.deletedIds.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public Map<String, ServerRequest.DownloadResults> getDownloadResults() {
        return downloadResultsMap;
    }

    public void updateData(Runnable downloadCallbacks) {
        // Applies the stored results through the handler once and then forgets them, so a second
        // call only runs the callback. The clearing happens right after the handler is called, not
        // when its update finishes.
        if (serverHandler != null && downloadResultsMap != null) {
            updateData(downloadCallbacks, downloadResultsMap);
            downloadResultsMap = null;
        } else {
            downloadCallbacks.run();
        }
    }

    public void updateData(Runnable downloadCallbacks, Map<String, ServerRequest.DownloadResults> downloadResultsMap) {
        // Needs a handler; the no-map overload checks this before calling.
        serverHandler.updateData(downloadResultsMap, downloadCallbacks);
    }

    // endregion

    protected void flushDependencyElements(final OnFlushListener onFlushListener) {
        // Flushes every dependency table at the same time. The counter starts at their count, each
        // outcome decrements it, and the outcome that reaches zero reports failure if any
        // dependency failed. With three dependencies of which one fails, the counts go 2, 1, 0,
        // and at 0 onFailed runs.
        if (dependencyTypes != null && dependencyTypes.size() != 0) {
            final AtomicInteger counter = new AtomicInteger(dependencyTypes.size());
            final AtomicBoolean isFailed = new AtomicBoolean();
            final Runnable callback = new Runnable() {
                @Override
                public void run() {
                    int c = counter.decrementAndGet();
                    try {
                        if (c == 0) {
                            if (isFailed.get()) {
                                onFlushListener.onFailed();
                            } else {
                                onFlushListener.onSuccess();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            for (Class<? extends DbElement> type : dependencyTypes) {
                // A type listed twice flushes its table once: the second call joins the pending
                // listener list and still decrements the counter when notified.
                forType(type).flush(new OnFlushListener() {
                    @Override
                    public void onSuccess() {
                        callback.run();
                    }

                    @Override
                    public void onFailed() {
                        isFailed.set(true);
                        callback.run();
                    }
                });
            }
        } else {
            // No dependencies: succeed at once.
            try {
                onFlushListener.onSuccess();
            } catch (Exception e) {
            }
        }
    }

    // region Internal functions.

    protected void createTable(SQLiteDatabase db) {
        try {
            // Columns: an autoincrement _id, the isNew flag, then one column per prototype
            // property. Ignored properties are included too, since ignoring only affects the JSON
            // conversions.
            String query = "CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " + element.isNew.getName() + " BOOLEAN";
            for (DbProperty p : element.getProperties()) {
                query += ", " + createColumnCreationQuery(p);
            }
            query += ")";

            db.execSQL(query);

            // Only indexProperties get a CREATE INDEX. Unique columns rely on their constraint,
            // and any exception, such as an existing table, is logged and skips the remaining
            // indexes.
            for (DbProperty p : indexProperties) {
                db.execSQL(createIndexCreationQuery(p));
            }

            lastUpdate = System.currentTimeMillis();
        }
        catch (Exception e) {
            Log.e("Ready4", "can't create table: " + e.getMessage());
        }
    }

    protected void upgradeTable(SQLiteDatabase db, int oldVersion) {
        // If the table itself is newer than the old schema, it did not exist before and is created
        // whole. Otherwise only columns whose version is newer are added: with old version 3 and
        // column versions {p: 4, q: 2}, only p is added.
        if (dbVersion != null && dbVersion.intValue() > oldVersion) {
            createTable(db);
        }
        else {
            for (Map.Entry<DbProperty, Integer> entry : dbAddedProperties.entrySet()) {
                if (entry.getValue() > oldVersion) {
                    DbProperty property = entry.getKey();

                    try {
                        // Each column is added in its own try, so one failing ALTER does not stop
                        // the rest.
                        db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + createColumnCreationQuery(property));
                        if (indexProperties.contains(property)) {
                            db.execSQL(createIndexCreationQuery(property));
                        }
                    } catch (Exception e) {
                        Log.e("Ready4", "the column: " + property.getName() + " already exists in table: " + name + ": " + e.getMessage());
                    }
                }
            }

            lastUpdate = System.currentTimeMillis();
        }
    }

    private String createColumnCreationQuery(DbProperty p) {
        // Builds one column definition from the fixed name and the property class.
        // DbElementProperty and DbListProperty columns get the type word STRING, and other classes
        // get no type word.
        String query = LtgDatabase.getInstance().getFixedName(p.getName());
        if (p.getClass() == DbString.class) {
            query += " VARCHAR";
        }
        else if (p.getClass() == DbInteger.class) {
            query += " INTEGER";
        }
        else if(p.getClass() == DbBoolean.class) {
            query += " BOOLEAN";
        }
        else if (Arrays.asList(DbElementProperty.class, DbListProperty.class).contains(p.getClass())) {
            query += " STRING";
        }
        // The id is also in the unique list, so both checks give UNIQUE NOT NULL for it.
        query += idProperty == p || uniqueIndexProperties.contains(p) ? " UNIQUE NOT NULL" : "";

        // A non-null value in the prototype becomes the column DEFAULT: booleans as 1 or 0,
        // integers as digits, others single-quoted. A DbString holding none gives "status VARCHAR
        // DEFAULT 'none'".
        if (p.getValue() != null) {
            // add default value.
            query += " DEFAULT ";

            if(p.getClass() == DbBoolean.class) {
                query += ((Boolean)p.getValue() ? "1" : "0");
            }
            else if (p.getClass() == DbInteger.class) {
                query += p.getStringValue();
            }
            else {
                query += "'" + p.getStringValue() + "'";
            }
        }

        return query;
    }

    private String createIndexCreationQuery(DbProperty p) {
        // The index name joins the table name with the unfixed property name, while the column
        // uses the fixed name: table "tripstop" and property "date" give "CREATE INDEX
        // tripstop_date ON tripstop(date)" when the fixed name is unchanged.
        String propertyName = LtgDatabase.getInstance().getFixedName(p.getName());
        String indexName = name + "_" + p.getName();
        return "CREATE INDEX " + indexName + " ON " + name + "(" + propertyName + ")";
    }

    // endregion

    // region Listeners

    public interface ServerHandler {

        /**
         * Called by downloadData with this table's resource names; the results arrive through the
         * callback.
         */
        void downloadData(List<String> resourceNames, ServerDownloadCallback downloadCallbacks);
        /**
         * Called by updateData with stored download results; this class passes its callback as
         * onFinishUpdate.
         */
        void updateData(Map<String, ServerRequest.DownloadResults> downloadResultsMap, Runnable onFinishUpdate);
        /**
         * Called by flush with the rows marked 2. The callback's outcome decides whether those
         * rows become 0, or are split between 0 and 1.
         */
        void sendNewObjects(List<JSONObject> elementAsJson, ServerSendCallback onSend);
    }

    /**
     * The map is keyed by resource name; downloadData passes null when no handler is set.
     */
    public interface ServerDownloadCallback {
        void onDownload(Map<String, ServerRequest.DownloadResults> downloadResultsMap);
    }

    /**
     * objectsSentCount tells flush how many of the sent rows to mark as uploaded after a failure.
     */
    public interface ServerSendCallback {
        void onSuccess();
        void onFailure(int objectsSentCount);
    }

    // endregion
}
