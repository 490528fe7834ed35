package com.alvitra.ds.schema.table;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.index.SIndexType;
import com.alvitra.ds.trigger.TriggerDef;
import org.hsqldb.lib.ArrayUtil;

/**
 * Changes the definition of a table that already holds rows: its indexes, its foreign keys
 * and its kind.
 */
public class TableWorks {

    private final DataspaceStore database;
    private final Session        session;
    private Table                table;

    public TableWorks(Session session, Table table) {

        this.database = table.database;
        this.table    = table;
        this.session  = session;
    }

    public Table getTable() {
        return table;
    }

    /**
     * Fails for a view, which has no rows of its own to index or constrain.
     */
    private void checkModifyTable() {

        if (table.isView()) {
            throw com.alvitra.ds.error.Error.error(5501, table.getObjectName().name);
        }
    }

    /**
     * Adds an index over the given columns and fills it from the rows of the table. A unique
     * index fails when two rows have the same values.
     */
    public Index addIndex(int[] col, NameManager.ObjectName name, boolean unique,
                          SIndexType sIndexType) {

        checkModifyTable();

        if (table.getIndex(name.name) != null) {
            throw com.alvitra.ds.error.Error.error(5504, name.statementName);
        }

        Index index = table.createIndex(session, name, col, unique, false, sIndexType);

        database.schemaManager.addSchemaObject((SchemaObject) index);
        database.schemaManager.setSchemaChangeTimestamp();

        return index;
    }

    /**
     * Drops the index with the given name; an index that a constraint uses cannot be dropped.
     */
    public void dropIndex(String indexName) {

        checkModifyTable();

        int i = table.getIndexIndex(indexName);

        if (i == -1) {
            throw com.alvitra.ds.error.Error.error(5501, indexName);
        }

        Index index = table.getIndex(i);

        if (index.isConstraint() || i == 0) {
            throw com.alvitra.ds.error.Error.error(5502, indexName);
        }

        table.dropIndex(i);
        database.schemaManager.removeSchemaObject(index.getObjectName());
        database.schemaManager.setSchemaChangeTimestamp();
    }

    /**
     * Adds a foreign key of the table. The main table must have a unique index over the
     * referenced columns; the table gets an index over the referencing columns when it has
     * none, and every row it holds must refer to an existing row.
     */
    public void addForeignKey(Constraint c) {

        checkModifyTable();

        if (table.getConstraint(c.getObjectName().name) != null) {
            throw com.alvitra.ds.error.Error.error(5504, c.getObjectName().statementName);
        }

        if (c.core.mainTable == null) {
            c.core.mainTable = database.schemaManager.getUserTable(session,
                    c.core.mainTableName);
        }

        if (c.core.refCols == null) {
            c.setColumnsIndexes(table);
        }

        Table mainTable = c.core.mainTable;
        Index mainIndex = findIndex(mainTable, c.core.mainCols, true);

        if (mainIndex == null) {
            throw com.alvitra.ds.error.Error.error(5529,
                    mainTable.getObjectName().statementName);
        }

        Index refIndex = findIndex(table, c.core.refCols, false);

        if (refIndex == null) {
            NameManager.ObjectName indexName = database.nameManager.newAutoName("IDX",
                    table.getSchemaName(), table.getObjectName(), SchemaObject.INDEX);

            refIndex = table.createIndex(session, indexName, c.core.refCols, false, true,
                                         null);
        }

        c.core.refTable  = table;
        c.core.mainIndex = mainIndex;
        c.core.refIndex  = refIndex;

        RowIterator it = table.rowIterator(session);

        while (it.hasNext()) {
            Row row = it.getNextRow();

            c.checkInsert(session, table, row.getData(), false);
        }

        table.addConstraint(c);

        if (mainTable != table) {
            mainTable.addMainConstraint(c);
        } else {
            table.addMainConstraint(c);
        }

        database.schemaManager.addSchemaObject(c);
        database.schemaManager.setSchemaChangeTimestamp();
    }

    /**
     * Returns an index of the table whose columns are the given ones, a unique one when asked
     * for, or null.
     */
    private static Index findIndex(Table table, int[] cols, boolean unique) {

        Index[] indexes = table.getIndexList();

        for (int i = 0; i < indexes.length; i++) {
            int[] indexCols = indexes[i].getColumns();

            if (unique && !indexes[i].isUnique()) {
                continue;
            }

            if (indexCols.length == cols.length
                    && ArrayUtil.haveEqualSets(indexCols, cols, cols.length)) {
                return indexes[i];
            }
        }

        return null;
    }

    /**
     * Changes the kind of the table, as MEMORY, LOGGED or PERSISTENT. The table is built again
     * with the new kind, takes the rows of the old one and replaces it in its dataspace and in
     * its collection.
     */
    public void setTableType(Session session, int newType) {

        int currentType = table.getTableType();

        if (currentType == newType) {
            return;
        }

        switch (newType) {

            case TableBase.MEMORY_TABLE :
            case TableBase.LOGGED_TABLE :
            case TableBase.CACHED_TABLE :
                break;

            default :
                throw com.alvitra.ds.error.Error.error(5523, table.getObjectName().statementName);
        }

        switch (currentType) {

            case TableBase.MEMORY_TABLE :
            case TableBase.LOGGED_TABLE :
            case TableBase.CACHED_TABLE :
                break;

            default :
                throw com.alvitra.ds.error.Error.error(5523, table.getObjectName().statementName);
        }

        Table tn = TableUtil.newTable(database, newType, table.getObjectName());

        for (int i = 0; i < table.getColumnCount(); i++) {
            tn.addColumn(table.getColumn(i));
        }

        Index primary = table.getPrimaryIndex();

        tn.createPrimaryKey(primary.getObjectName(), table.getPrimaryKey(), true);

        for (int i = 1; i < table.getIndexCount(); i++) {
            Index old = table.getIndex(i);

            tn.addIndex(tn.createIndexStructure(old.getObjectName(), old.getColumns(), null,
                                                null, old.isUnique(), old.isConstraint(),
                                                false, null));
        }

        Constraint[] constraints = table.getConstraints();

        for (int i = 0; i < constraints.length; i++) {
            Constraint c = constraints[i];

            if (c.core.mainTable == table) {
                c.core.mainTable = tn;
                c.core.mainIndex = tn.getIndex(c.core.mainIndex.getObjectName().name);
            }

            if (c.core.refTable == table) {
                c.core.refTable = tn;
                c.core.refIndex = c.core.refIndex == null ? null
                    : tn.getIndex(c.core.refIndex.getObjectName().name);
            }

            tn.addConstraint(c);
        }

        for (int i = 0; i < table.fkMainConstraints.length; i++) {
            Constraint c = table.fkMainConstraints[i];

            c.core.mainTable = tn;
            c.core.mainIndex = tn.getIndex(c.core.mainIndex.getObjectName().name);

            tn.addMainConstraint(c);
        }

        TriggerDef[] triggers = table.getTriggers();

        for (int i = 0; i < triggers.length; i++) {
            triggers[i].table = tn;

            tn.addTrigger(session, triggers[i], null, triggers[i].triggerOrder);
        }

        tn.setColumnStructures();
        tn.compile(session, null);

        tn.isReadOnly = table.isReadOnly;

        tn.setReplicationSource(table.getReplicationSource());

        if (table.getFullTextIndexes() != null) {
            for (int i = 0; i < table.getFullTextIndexes().size(); i++) {
                tn.addFullTextIndex(table.getFullTextIndexes().get(i));
            }
        }

        PersistentStore newStore = tn.getRowStore(session);
        RowIterator     it       = table.rowIterator(session);

        while (it.hasNext()) {
            Row row = it.getNextRow();

            tn.insertData(session, newStore, row.getData());
        }

        it.release();

        table.clearAllData(session);
        table.releaseRowStore(session);

        database.schemaManager.replaceTable(table, tn);

        Object collection = database.schemaManager.findSchemaObject(table.getObjectName().name,
            table.getSchemaName().name, SchemaObject.COLLECTION);

        if (collection instanceof Collection
                && ((Collection) collection).getBaseTable() == table) {
            ((Collection) collection).resetBaseTable(tn);
        }

        table = tn;

        database.schemaManager.setSchemaChangeTimestamp();
    }
}
