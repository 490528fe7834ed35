package com.alvitra.ds.schema;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import org.hsqldb.lib.HashMap;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;

import java.util.List;

/**
 * The objects of one kind in a dataspace, by name, in the order they were added.
 */
public class SchemaObjectSet {

    /** The objects by name; a HashMappedList, so that it keeps the order of the objects. */
    public HashMap map;

    int type;

    public SchemaObjectSet(int type) {

        this.type = type;
        this.map  = new HashMappedList();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public SchemaObject getObject(String name) {
        return (SchemaObject) map.get(name);
    }

    /**
     * Fails when an object of the name is already in the set.
     */
    public void checkAdd(NameManager.ObjectName name) {

        if (map.containsKey(name.name)) {
            throw com.alvitra.ds.error.Error.error(5504, name.name);
        }
    }

    public void add(SchemaObject object) {

        NameManager.ObjectName name = object.getObjectName();

        checkAdd(name);
        map.put(name.name, object);
    }

    public void remove(String name) {
        map.remove(name);
    }

    /**
     * Removes the objects that belong to the given parent, such as the indexes and the
     * constraints of a table.
     */
    public void removeParent(NameManager.ObjectName parent) {

        OrderedHashSet names = new OrderedHashSet();
        Iterator       it    = map.values().iterator();

        while (it.hasNext()) {
            SchemaObject object = (SchemaObject) it.next();

            if (parent.equals(object.getObjectName().parent)) {
                names.add(object.getObjectName().name);
            }
        }

        for (int i = 0; i < names.size(); i++) {
            map.remove(names.get(i));
        }
    }

    /**
     * Writes the statements that create the objects of the set whose references are all
     * resolved, with their entries in the log index of the store, and marks them resolved.
     * The others are added to the unresolved objects and written later. Objects whose changes
     * are not logged are left out.
     */
    public void getSQL(List<String> list, OrderedHashSet resolved, OrderedHashSet unresolved,
                       DataspaceStore store) {

        Iterator it = map.values().iterator();

        while (it.hasNext()) {
            SchemaObject object = (SchemaObject) it.next();

            if (object instanceof NotLoggable) {
                continue;
            }

            if (!isResolved(object, resolved, store)) {
                unresolved.add(object);

                continue;
            }

            addSQL(list, object, resolved, unresolved, store);
        }
    }

    /**
     * Whether every object the given one refers to is already written. Names that are not
     * objects of the store, such as event prototypes and semantic types, need nothing.
     */
    static boolean isResolved(SchemaObject object, OrderedHashSet resolved,
                              DataspaceStore store) {

        OrderedHashSet references = object.getReferences();

        if (references == null) {
            return true;
        }

        for (int i = 0; i < references.size(); i++) {
            NameManager.ObjectName name = (NameManager.ObjectName) references.get(i);

            if (name.type == SchemaObject.COLUMN) {
                name = name.parent;
            }

            if (name == null || name.equals(object.getObjectName()) || resolved.contains(name)) {
                continue;
            }

            if (name.schema == null || store.schemaManager.findSchemaObject(name) == null) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Adds the statements that create the object and marks it resolved.
     */
    static void addSQL(List<String> list, SchemaObject object, OrderedHashSet resolved,
                       OrderedHashSet unresolved, DataspaceStore store) {

        String[] statements;

        if (object instanceof Collection) {
            statements = ((Collection) object).getSQL(resolved, unresolved);
        } else if (object instanceof RoutineSchema) {
            statements = ((RoutineSchema) object).getSQLArray();
        } else {
            statements = new String[]{ object.getSQL() };
        }

        NameManager.ObjectName name = object.getObjectName();

        for (int i = 0; i < statements.length; i++) {
            if (statements[i] == null || statements[i].length() == 0) {
                continue;
            }

            list.add(statements[i]);

            DataspaceStore.DDLRecordNode node = new DataspaceStore.DDLRecordNode();

            node.objectName  = name.getSchemaQualifiedStatementName();
            node.dataspaceId = name.schema == null ? -1
                                                   : name.schema.getId();
            node.objectId    = name.getId();
            node.type        = LogRecordType.CREATE;

            store.logIndexBuilder.put(list.size() - 1, node);
        }

        resolved.add(name);
    }
}
