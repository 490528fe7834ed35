package com.alvitra.ds.schema;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.utils.Pair;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.WrapperIterator;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dataspaces of a store and the objects in them. It finds objects by name, adds and
 * removes them, keeps which objects refer to which, and writes the statements that create
 * them all.
 */
public class SchemaManager {

    private final DataspaceStore database;

    /** The dataspaces by name, in the order they were added. */
    private final HashMappedList schemaMap = new HashMappedList();

    /** For each object, the objects that refer to it. */
    private final Map<NameManager.ObjectName, Set<NameManager.ObjectName>> referenceMap =
        new LinkedHashMap<>();

    /** The name of the catalog, as the single lock name of statements that change it. */
    public NameManager.ObjectName[] catalogNameArray;

    private NameManager.ObjectName defaultSchemaHsqlName;
    private MemoryModel            defaultMemoryModel = MemoryModel.MEMORY;
    private long                   schemaChangeTimestamp;

    public SchemaManager(DataspaceStore database) {

        this.database         = database;
        this.catalogNameArray = new NameManager.ObjectName[]{ database.getCatalogName() };
    }

    // ------------------------------------------------------------------ dataspaces

    /**
     * Adds a dataspace; its name must not be in use.
     */
    public void addSchema(DataspaceSchema schema) {

        String name = schema.getObjectName().name;

        if (schemaMap.containsKey(name)) {
            throw com.alvitra.ds.error.Error.error(5504, name);
        }

        schemaMap.add(name, schema);
        setSchemaChangeTimestamp();
    }

    /**
     * Removes a dataspace with the objects in it, and the references of those objects.
     */
    public DataspaceSchema removeSchema(String name) {

        DataspaceSchema schema = (DataspaceSchema) schemaMap.get(name);

        if (schema == null) {
            throw com.alvitra.ds.error.Error.error(4850, name);
        }

        Iterator it = schema.schemaObjectIterator();

        while (it.hasNext()) {
            removeReferencesFrom((SchemaObject) it.next());
        }

        schema.clearStructures();
        schemaMap.remove(name);

        if (defaultSchemaHsqlName != null && defaultSchemaHsqlName.name.equals(name)) {
            defaultSchemaHsqlName = null;
        }

        setSchemaChangeTimestamp();

        return schema;
    }

    public DataspaceSchema findSchema(String name) {
        return name == null ? null
                            : (DataspaceSchema) schemaMap.get(name);
    }

    private DataspaceSchema getSchema(String name) {

        DataspaceSchema schema = findSchema(name);

        if (schema == null) {
            throw com.alvitra.ds.error.Error.error(4850, name);
        }

        return schema;
    }

    /**
     * Returns the name of the dataspace, or null when there is none of that name.
     */
    public NameManager.ObjectName findSchemaHsqlName(String name) {

        DataspaceSchema schema = findSchema(name);

        return schema == null ? null
                              : schema.getObjectName();
    }

    /**
     * Returns the name of the dataspace; fails when there is none of that name.
     */
    public NameManager.ObjectName getSchemaHsqlName(String name) {
        return getSchema(name).getObjectName();
    }

    public DataspaceSchema[] getAllSchemas() {

        DataspaceSchema[] schemas = new DataspaceSchema[schemaMap.size()];

        schemaMap.toValuesArray(schemas);

        return schemas;
    }

    public String[] getSchemaNamesArray() {

        String[] names = new String[schemaMap.size()];

        schemaMap.toKeysArray(names);

        return names;
    }

    public NameManager.ObjectName getDefaultSchemaHsqlName() {
        return defaultSchemaHsqlName;
    }

    public void setDefaultSchemaHsqlName(NameManager.ObjectName name) {
        defaultSchemaHsqlName = name;
    }

    public MemoryModel getDefaultMemoryModel() {
        return defaultMemoryModel;
    }

    public void setDefaultMemoryModel(MemoryModel model) {
        defaultMemoryModel = model;
    }

    public NameManager.ObjectName[] getCatalogNameArray() {
        return catalogNameArray;
    }

    /**
     * Returns the catalog name followed by the names of the tables of the dataspaces, the
     * names a statement locks when it changes them all.
     */
    public NameManager.ObjectName[] getCatalogAndBaseTableNames() {

        HsqlArrayList tables = getAllTables(false);
        NameManager.ObjectName[] names = new NameManager.ObjectName[tables.size() + 1];

        names[0] = catalogNameArray[0];

        for (int i = 0; i < tables.size(); i++) {
            names[i + 1] = ((Table) tables.get(i)).getObjectName();
        }

        return names;
    }

    /**
     * Notes that the definitions changed, which makes compiled statements compile again.
     */
    public void setSchemaChangeTimestamp() {
        schemaChangeTimestamp = System.nanoTime();
    }

    // ------------------------------------------------------------------ iterators

    /**
     * Returns the objects of the given kind in the dataspace.
     */
    public Iterator dataspaceObjectIterator(String schemaName, int type) {
        return getSchema(schemaName).schemaObjectIterator(type);
    }

    /**
     * Returns the objects of the given kind in every dataspace.
     */
    public Iterator databaseObjectIterator(int type) {

        Iterator          it      = new WrapperIterator();
        DataspaceSchema[] schemas = getAllSchemas();

        for (int i = 0; i < schemas.length; i++) {
            it = new WrapperIterator(it, schemas[i].schemaObjectIterator(type));
        }

        return it;
    }

    // ------------------------------------------------------------------ finding objects

    /**
     * Returns the object of the given kind and name in the dataspace, or null. A routine is a
     * function or a procedure.
     */
    public SchemaObject findSchemaObject(String name, String schemaName, int type) {

        DataspaceSchema schema = findSchema(schemaName);

        if (schema == null) {
            return null;
        }

        if (type == SchemaObject.ROUTINE) {
            SchemaObject object = schema.getObjectSet(SchemaObject.FUNCTION).getObject(name);

            return object != null ? object
                                  : schema.getObjectSet(SchemaObject.PROCEDURE).getObject(name);
        }

        return schema.getObjectSet(type).getObject(name);
    }

    /**
     * Returns the object of the given name, or null; the name of a column gives the column of
     * its table.
     */
    public SchemaObject findSchemaObject(NameManager.ObjectName name) {

        if (name == null || name.schema == null) {
            return null;
        }

        if (name.type == SchemaObject.COLUMN) {
            if (name.parent == null) {
                return null;
            }

            SchemaObject table = findSchemaObject(name.parent.name, name.schema.name,
                                                  SchemaObject.TABLE);

            if (!(table instanceof Table)) {
                return null;
            }

            int i = ((Table) table).findColumn(name.name);

            return i < 0 ? null
                         : ((Table) table).getColumn(i);
        }

        switch (name.type) {

            case SchemaObject.CATALOG :
            case SchemaObject.SCHEMA :
                return findSchema(name.name);
        }

        try {
            return findSchemaObject(name.name, name.schema.name, name.type);
        } catch (RuntimeException e) {

            // a kind of object that no dataspace keeps
            return null;
        }
    }

    public SchemaObject getSchemaObject(NameManager.ObjectName name) {
        return findSchemaObject(name);
    }

    /**
     * Returns the object of the given kind and name in the dataspace; fails when there is
     * none.
     */
    public SchemaObject getSchemaObject(String name, String schemaName, int type) {

        SchemaObject object = findSchemaObject(name, getSchema(schemaName).getObjectName().name,
                                               type);

        if (object == null) {
            throw com.alvitra.ds.error.Error.error(5501, name);
        }

        return object;
    }

    /**
     * Fails when the dataspace of the name already has an object of its kind and name.
     */
    public void checkSchemaObjectNotExists(NameManager.ObjectName name) {
        getSchema(name.schema.name).getObjectSet(name.type).checkAdd(name);
    }

    private String getSchemaName(Session session, String schemaName) {
        return schemaName != null ? schemaName
                                  : session.getCurrentDataspaceName().name;
    }

    /**
     * Returns the table of the given name, in the current dataspace of the session when no
     * dataspace is given; fails when there is none.
     */
    public Table getTable(Session session, String name, String schemaName) {

        DataspaceSchema schema = getSchema(getSchemaName(session, schemaName));
        Table           table  = (Table) schema.getObjectSet(SchemaObject.TABLE).getObject(name);

        if (table == null) {
            throw com.alvitra.ds.error.Error.error(5501, name);
        }

        return table;
    }

    public Table getUserTable(Session session, NameManager.ObjectName name) {
        return getUserTable(session, name.name, name.schema == null ? null
                                                                    : name.schema.name);
    }

    /**
     * Returns the table of the given name that is not a view; fails when there is none.
     */
    public Table getUserTable(Session session, String name, String schemaName) {

        Table table = getTable(session, name, schemaName);

        if (table.isView()) {
            throw com.alvitra.ds.error.Error.error(5501, name);
        }

        return table;
    }

    public HashMappedList getTables(String schemaName) {
        return getSchema(schemaName).getTables();
    }

    /**
     * Returns the tables of every dataspace; the tables of the large object dataspaces only
     * when asked for.
     */
    public HsqlArrayList getAllTables(boolean withLobTables) {

        HsqlArrayList     list    = new HsqlArrayList();
        DataspaceSchema[] schemas = getAllSchemas();

        for (int i = 0; i < schemas.length; i++) {
            String name = schemas[i].getObjectName().name;

            if (!withLobTables && SqlInvariants.isLobsSchemaName(name)) {
                continue;
            }

            HashMappedList tables = schemas[i].getTables();

            for (int j = 0; j < tables.size(); j++) {
                list.add(tables.get(j));
            }
        }

        return list;
    }

    /**
     * Returns the collection of the given name; fails when there is none.
     */
    public Collection getCollection(Session session, String name, String schemaName) {

        Collection collection = findUserCollection(session, name, schemaName);

        if (collection == null) {
            throw com.alvitra.ds.error.Error.error(5501, name);
        }

        return collection;
    }

    /**
     * Returns the collection of the given name, in the current dataspace of the session when
     * no dataspace is given, or null.
     */
    public Collection findUserCollection(Session session, String name, String schemaName) {

        DataspaceSchema schema = findSchema(getSchemaName(session, schemaName));

        if (schema == null) {
            return null;
        }

        return (Collection) schema.getObjectSet(SchemaObject.COLLECTION).getObject(name);
    }

    /**
     * Returns the collections that routines return, which live only while the routine runs
     * and belong to no dataspace.
     */
    public List<Collection> listTransientCollections() {

        List<Collection> list = new ArrayList<>();
        Iterator         it   = databaseObjectIterator(SchemaObject.ROUTINE);

        while (it.hasNext()) {
            Object object = it.next();

            if (!(object instanceof RoutineSchema)) {
                continue;
            }

            RplScript[] routines = ((RoutineSchema) object).getSpecificRoutines();

            for (int i = 0; i < routines.length; i++) {
                if (routines[i].returnCollection != null) {
                    list.add(routines[i].returnCollection);
                }
            }
        }

        return list;
    }

    /**
     * Returns the domain or distinct type of the given name, or null; fails when asked to and
     * there is none.
     */
    public Type getDomainOrDistinctType(String name, String schemaName, boolean raise) {

        DataspaceSchema schema = findSchema(schemaName);
        Type type = schema == null ? null
                                   : (Type) schema.getObjectSet(SchemaObject.TYPE).getObject(name);

        if (type == null && raise) {
            throw com.alvitra.ds.error.Error.error(5501, name);
        }

        return type;
    }

    // ------------------------------------------------------------------ adding and removing

    /**
     * Adds an object to its dataspace and records the objects it refers to. A function or a
     * procedure is added to the routine of its name, which is created with its first one.
     */
    public void addSchemaObject(SchemaObject object) {

        NameManager.ObjectName name   = object.getObjectName();
        DataspaceSchema        schema = getSchema(name.schema.name);
        SchemaObjectSet        set    = schema.getObjectSet(name.type);

        if (object instanceof RplScript
                && (name.type == SchemaObject.FUNCTION
                    || name.type == SchemaObject.PROCEDURE)) {
            RplScript     routine = (RplScript) object;
            RoutineSchema routines = (RoutineSchema) set.getObject(name.name);

            if (routines == null) {
                routines = new RoutineSchema(name.type, name);

                set.add(routines);
            }

            routines.addSpecificRoutine(database, routine);

            schema.getObjectSet(SchemaObject.SPECIFIC_ROUTINE).map.put(
                routine.getSpecificName().name, routine);
        } else {
            set.add(object);
        }

        // the table of a collection is listed with the tables of its dataspace as well
        if (object instanceof Collection && ((Collection) object).getBaseTable() != null
                && !schema.getTables().containsKey(name.name)) {
            schema.getTables().add(name.name, ((Collection) object).getBaseTable());
        }

        addReferencesFrom(object);
    }

    /**
     * Removes the object of the given name from its dataspace, with the indexes, constraints
     * and triggers of a table, and the references of all of them.
     */
    public void removeSchemaObject(NameManager.ObjectName name) {

        DataspaceSchema schema = getSchema(name.schema.name);
        SchemaObjectSet set    = schema.getObjectSet(name.type);
        SchemaObject    object = set.getObject(name.name);

        if (object == null) {
            throw com.alvitra.ds.error.Error.error(5501, name.name);
        }

        if (object instanceof Table) {
            removeTableComponents(schema, (Table) object);
        } else if (object instanceof RoutineSchema) {
            RplScript[] routines = ((RoutineSchema) object).getSpecificRoutines();

            for (int i = 0; i < routines.length; i++) {
                if (routines[i].getSpecificName() != null) {
                    schema.getObjectSet(SchemaObject.SPECIFIC_ROUTINE)
                        .remove(routines[i].getSpecificName().name);
                }
            }
        }

        removeReferencesFrom(object);
        set.remove(name.name);
    }

    private void removeTableComponents(DataspaceSchema schema, Table table) {

        NameManager.ObjectName name = table.getObjectName();
        OrderedHashSet components   = table.getComponents();

        for (int i = 0; i < components.size(); i++) {
            removeReferencesFrom((SchemaObject) components.get(i));
        }

        schema.getObjectSet(SchemaObject.INDEX).removeParent(name);
        schema.getObjectSet(SchemaObject.CONSTRAINT).removeParent(name);

        TriggerDef[] triggers = table.getTriggers();

        for (int i = 0; i < triggers.length; i++) {
            schema.getObjectSet(SchemaObject.TRIGGER).remove(triggers[i].getObjectName().name);
        }

        for (int i = 0; i < table.fkConstraints.length; i++) {
            Table main = table.fkConstraints[i].getMain();

            if (main != null && main != table) {
                main.removeMainConstraint(table.fkConstraints[i]);
            }
        }
    }

    /**
     * Drops a table: it leaves its dataspace with its indexes, constraints and triggers, its
     * rows are removed and its row store released. With cascade the objects that refer to it
     * are dropped as well; without, a table that other tables refer to cannot be dropped.
     * The collection of the same name goes with it when asked for.
     */
    public void dropTableOrView(Session session, Table table, boolean cascade,
                                boolean dropCollection) {

        NameManager.ObjectName name = table.getObjectName();

        for (int i = 0; i < table.fkMainConstraints.length; i++) {
            Table ref = table.fkMainConstraints[i].getRef();

            if (ref != null && ref != table) {
                if (!cascade) {
                    throw com.alvitra.ds.error.Error.error(5533,
                            table.fkMainConstraints[i].getObjectName().statementName);
                }

                ref.removeConstraint(table.fkMainConstraints[i].getObjectName().name);

                if (findSchemaObject(table.fkMainConstraints[i].getObjectName()) != null) {
                    removeSchemaObject(table.fkMainConstraints[i].getObjectName());
                }
            }
        }

        if (cascade) {
            OrderedHashSet references = getReferencesTo(name);

            for (int i = 0; i < references.size(); i++) {
                NameManager.ObjectName referencing = (NameManager.ObjectName) references.get(i);

                if (findSchemaObject(referencing) != null
                        && referencing.type != SchemaObject.COLUMN
                        && !name.equals(referencing.parent)) {
                    removeSchemaObject(referencing);
                }
            }
        }

        if (dropCollection && findSchemaObject(name.name, name.schema.name,
                                               SchemaObject.COLLECTION) != null) {
            getSchema(name.schema.name).getObjectSet(SchemaObject.COLLECTION).remove(name.name);
        }

        if (findSchemaObject(name.name, name.schema.name, SchemaObject.TABLE) == table) {
            DataspaceSchema schema = getSchema(name.schema.name);

            removeTableComponents(schema, table);
            removeReferencesFrom(table);
            schema.getTables().remove(name.name);
        }

        table.clearAllData(session);
        table.releaseRowStore(session);

        setSchemaChangeTimestamp();
    }

    /**
     * Puts a new definition of a table in the place of the old one in its dataspace, when the
     * dataspace lists the table.
     */
    public void replaceTable(Table oldTable, Table newTable) {

        NameManager.ObjectName name = oldTable.getObjectName();
        HashMappedList tables       = getSchema(name.schema.name).getTables();
        int            i            = tables.getIndex(name.name);

        removeReferencesFrom(oldTable);

        if (i >= 0 && tables.get(i) == oldTable) {
            tables.set(i, name.name, newTable);
        }

        addReferencesFrom(newTable);
    }

    // ------------------------------------------------------------------ references

    private void addReferencesFrom(SchemaObject object) {

        OrderedHashSet references = object.getReferences();

        if (references == null) {
            return;
        }

        for (int i = 0; i < references.size(); i++) {
            addReferenceFromTo(object.getObjectName(),
                               (NameManager.ObjectName) references.get(i));
        }
    }

    private void removeReferencesFrom(SchemaObject object) {

        NameManager.ObjectName name = object.getObjectName();

        for (Set<NameManager.ObjectName> referencing : referenceMap.values()) {
            referencing.remove(name);
        }

        referenceMap.values().removeIf(Set::isEmpty);
    }

    /**
     * Records that the first object refers to the second.
     */
    public void addReferenceFromTo(NameManager.ObjectName from, NameManager.ObjectName to) {

        if (to == null || from == null || to.equals(from)) {
            return;
        }

        referenceMap.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from);
    }

    /**
     * Forgets the references of the old object and records those of the new one, after an
     * object was compiled again; a null new object only forgets.
     */
    public void replaceReferences(SchemaObject oldObject, SchemaObject newObject) {

        if (oldObject != null) {
            removeReferencesFrom(oldObject);
        }

        if (newObject != null) {
            addReferencesFrom(newObject);
        }
    }

    /**
     * Returns the names of the objects that refer to the given one or to one of its columns.
     */
    public OrderedHashSet getReferencesTo(NameManager.ObjectName name) {

        OrderedHashSet set = new OrderedHashSet();

        for (Map.Entry<NameManager.ObjectName, Set<NameManager.ObjectName>> entry
                : referenceMap.entrySet()) {
            NameManager.ObjectName referenced = entry.getKey();

            if (referenced.equals(name)
                    || (referenced.type == SchemaObject.COLUMN && name.equals(referenced.parent))) {
                for (NameManager.ObjectName referencing : entry.getValue()) {
                    set.add(referencing);
                }
            }
        }

        return set;
    }

    /**
     * Adds to the set the objects of other dataspaces that refer, directly or through other
     * objects, to objects of the given dataspace.
     */
    public void getCascadingReferencesToSchema(NameManager.ObjectName schemaName,
                                               OrderedHashSet set) {

        Iterator it = getSchema(schemaName.name).schemaObjectIterator();

        while (it.hasNext()) {
            SchemaObject object = (SchemaObject) it.next();
            Map<NameManager.ObjectName, List<NameManager.ObjectName>> references =
                getCascadingReferencesToObject(object.getObjectName(), false, true, 0);

            for (NameManager.ObjectName name : references.keySet()) {
                set.add(name);
            }
        }
    }

    /**
     * Returns, for each object of the dataspace, the objects that refer to it.
     */
    public LinkedHashMap<NameManager.ObjectName,
                         Map<NameManager.ObjectName, List<NameManager.ObjectName>>>
        getCascadingReferencesToSchema(NameManager.ObjectName schemaName, boolean withLocal,
                                       boolean withExternal, int depth) {

        LinkedHashMap<NameManager.ObjectName,
                      Map<NameManager.ObjectName, List<NameManager.ObjectName>>> result =
            new LinkedHashMap<>();
        Iterator it = getSchema(schemaName.name).schemaObjectIterator();

        while (it.hasNext()) {
            NameManager.ObjectName name = ((SchemaObject) it.next()).getObjectName();

            result.put(name, getCascadingReferencesToObject(name, withLocal, withExternal,
                                                            depth));
        }

        return result;
    }

    /**
     * Returns the objects that refer to the given one, directly or through others up to the
     * given depth (0 for any depth), each with the objects in between, the nearest first.
     * Objects of the dataspace of the given one are local, all others external.
     */
    public Map<NameManager.ObjectName, List<NameManager.ObjectName>>
        getCascadingReferencesToObject(NameManager.ObjectName name, boolean withLocal,
                                       boolean withExternal, int depth) {

        Map<NameManager.ObjectName, List<NameManager.ObjectName>> result =
            new LinkedHashMap<>();
        Set<NameManager.ObjectName> visited = new LinkedHashSet<>();
        Deque<Object[]>             queue   = new ArrayDeque<>();

        visited.add(name);
        queue.add(new Object[]{ name, new ArrayList<NameManager.ObjectName>() });

        while (!queue.isEmpty()) {
            Object[] entry = queue.poll();
            NameManager.ObjectName current = (NameManager.ObjectName) entry[0];
            @SuppressWarnings("unchecked")
            List<NameManager.ObjectName> path = (List<NameManager.ObjectName>) entry[1];
            OrderedHashSet referencing = getReferencesTo(current);

            for (int i = 0; i < referencing.size(); i++) {
                NameManager.ObjectName next = (NameManager.ObjectName) referencing.get(i);

                if (!visited.add(next)) {
                    continue;
                }

                if (isIncluded(next, name.schema, withLocal, withExternal)) {
                    result.put(next, path);
                }

                if (depth <= 0 || path.size() + 1 < depth) {
                    List<NameManager.ObjectName> nextPath = new ArrayList<>(path);

                    nextPath.add(next);
                    queue.add(new Object[]{ next, nextPath });
                }
            }
        }

        return result;
    }

    /**
     * Returns, for each object of the dataspace, the objects it refers to.
     */
    public LinkedHashMap<NameManager.ObjectName,
                         Map<NameManager.ObjectName, List<NameManager.ObjectName>>>
        getCascadingReferencesFromSchema(NameManager.ObjectName schemaName, boolean withLocal,
                                         boolean withExternal, int depth) {

        LinkedHashMap<NameManager.ObjectName,
                      Map<NameManager.ObjectName, List<NameManager.ObjectName>>> result =
            new LinkedHashMap<>();
        Iterator it = getSchema(schemaName.name).schemaObjectIterator();

        while (it.hasNext()) {
            SchemaObject object = (SchemaObject) it.next();

            result.put(object.getObjectName(),
                       getCascadingReferencesFromObject(object, withLocal, withExternal, depth,
                                                        schemaName));
        }

        return result;
    }

    /**
     * Returns the objects the given one refers to, directly or through others up to the given
     * depth (0 for any depth), each with the objects in between, the nearest first. Objects of
     * the given dataspace are local, all others, such as semantic types and event prototypes,
     * external.
     */
    public Map<NameManager.ObjectName, List<NameManager.ObjectName>>
        getCascadingReferencesFromObject(SchemaObject object, boolean withLocal,
                                         boolean withExternal, int depth,
                                         NameManager.ObjectName schemaName) {

        Map<NameManager.ObjectName, List<NameManager.ObjectName>> result =
            new LinkedHashMap<>();

        if (object == null) {
            return result;
        }

        Set<NameManager.ObjectName> visited = new LinkedHashSet<>();
        Deque<Object[]>             queue   = new ArrayDeque<>();

        visited.add(object.getObjectName());
        queue.add(new Object[]{ object, new ArrayList<NameManager.ObjectName>() });

        while (!queue.isEmpty()) {
            Object[]     entry   = queue.poll();
            SchemaObject current = (SchemaObject) entry[0];
            @SuppressWarnings("unchecked")
            List<NameManager.ObjectName> path = (List<NameManager.ObjectName>) entry[1];
            OrderedHashSet references = current.getReferences();

            if (references == null) {
                continue;
            }

            for (int i = 0; i < references.size(); i++) {
                NameManager.ObjectName next = (NameManager.ObjectName) references.get(i);

                if (!visited.add(next)) {
                    continue;
                }

                if (isIncluded(next, schemaName, withLocal, withExternal)) {
                    result.put(next, path);
                }

                SchemaObject nextObject = findSchemaObject(next);

                if (nextObject != null && (depth <= 0 || path.size() + 1 < depth)) {
                    List<NameManager.ObjectName> nextPath = new ArrayList<>(path);

                    nextPath.add(next);
                    queue.add(new Object[]{ nextObject, nextPath });
                }
            }
        }

        return result;
    }

    private static boolean isIncluded(NameManager.ObjectName name,
                                      NameManager.ObjectName schemaName, boolean withLocal,
                                      boolean withExternal) {

        boolean isLocal = name.schema != null && schemaName != null
                          && name.schema.name.equals(schemaName.name);

        return isLocal ? withLocal
                       : withExternal;
    }

    // ------------------------------------------------------------------ definitions

    /**
     * Returns the stored statement that created the object, or null.
     */
    public String loadObjectDefinition(Session session, SchemaObject object) {

        DataspaceSchema schema = getSchema(object.getObjectName().schema.name);

        return SyntaxStore.loadSyntax(session, schema,
                                      SqlUtils.getSchemaObjectType(object.getObjectType()),
                                      object.getObjectName().name);
    }

    /**
     * Returns when the stored statement of the object was created and last changed.
     */
    public Pair<Timestamp, Timestamp> loadObjectTimestamps(Session session,
                                                           SchemaObject object) {

        DataspaceSchema schema = findSchema(object.getObjectName().schema == null ? null
                : object.getObjectName().schema.name);

        if (schema == null) {
            return null;
        }

        return SyntaxStore.loadObjectTimestamps(session, schema,
                SqlUtils.getSchemaObjectType(object.getObjectType()),
                object.getObjectName().name);
    }

    /**
     * Stores the statement that creates the object, or replaces the stored one.
     */
    public void saveObjectDefinition(Session session, SchemaObject object, String definition) {

        DataspaceSchema schema = getSchema(object.getObjectName().schema.name);
        String          type   = SqlUtils.getSchemaObjectType(object.getObjectType());
        String          name   = object.getObjectName().name;

        if (SyntaxStore.loadSyntax(session, schema, type, name) == null) {
            SyntaxStore.saveSyntax(session, schema, type, name, definition);
        } else {
            SyntaxStore.updateSyntax(session, schema, type, name, definition);
        }
    }

    /**
     * Removes the stored statement of the object.
     */
    public void deleteObjectDefinition(Session session, SchemaObject object) {

        DataspaceSchema schema = getSchema(object.getObjectName().schema.name);

        SyntaxStore.deleteSyntax(session, schema,
                                 SqlUtils.getSchemaObjectType(object.getObjectType()),
                                 object.getObjectName().name);
    }

    /**
     * Returns the statements that create the dataspaces and their objects, in an order in
     * which each object comes after those it refers to, followed by the triggers and the
     * restarts of the sequences. The dataspaces of large objects are left out; the system
     * dataspaces themselves are made by the store, only their objects are written.
     */
    public String[] getSQLArray() {

        OrderedHashSet    resolved   = new OrderedHashSet();
        OrderedHashSet    unresolved = new OrderedHashSet();
        List<String>      list       = new ArrayList<>();
        DataspaceSchema[] schemas    = getAllSchemas();

        for (int i = 0; i < schemas.length; i++) {
            DataspaceSchema        schema = schemas[i];
            NameManager.ObjectName name   = schema.getObjectName();

            if (SqlInvariants.isLobsSchemaName(name.name)) {
                continue;
            }

            if (!SqlInvariants.isSystemSchemaName(name.name)) {
                list.add(schema.getSQL());

                DataspaceStore.DDLRecordNode node = new DataspaceStore.DDLRecordNode();

                node.objectName  = name.getSchemaQualifiedStatementName();
                node.dataspaceId = name.getId();
                node.objectId    = name.getId();
                node.type        = LogRecordType.CREATE;

                database.logIndexBuilder.put(list.size() - 1, node);
            }

            resolved.add(name);
            schema.addSimpleObjects(unresolved);
        }

        resolveObjects(list, resolved, unresolved);

        for (int i = 0; i < schemas.length; i++) {
            if (SqlInvariants.isLobsSchemaName(schemas[i].getObjectName().name)) {
                continue;
            }

            schemas[i].getSQLArray(list, resolved, unresolved, database);
        }

        resolveObjects(list, resolved, unresolved);

        for (int i = 0; i < schemas.length; i++) {

            // the lob dataspaces are made anew by their managers; their sequences go on
            if (!SqlInvariants.isLobsSchemaName(schemas[i].getObjectName().name)) {
                schemas[i].addTriggerSQL(list, database);
            }

            schemas[i].getSequenceRestartSQL(list, database);
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Writes the unresolved objects whose references have become resolved, until none is
     * left; objects that refer to each other in a cycle are written as they come.
     */
    private void resolveObjects(List<String> list, OrderedHashSet resolved,
                                OrderedHashSet unresolved) {

        while (!unresolved.isEmpty()) {
            boolean progress = false;

            for (int i = 0; i < unresolved.size(); ) {
                SchemaObject object = (SchemaObject) unresolved.get(i);

                if (SchemaObjectSet.isResolved(object, resolved, database)) {
                    unresolved.remove(i);
                    SchemaObjectSet.addSQL(list, object, resolved, unresolved, database);

                    progress = true;
                } else {
                    i++;
                }
            }

            if (!progress) {
                SchemaObject object = (SchemaObject) unresolved.remove(0);

                SchemaObjectSet.addSQL(list, object, resolved, unresolved, database);
            }
        }
    }
}
