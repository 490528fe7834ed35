package com.alvitra.ds.schema.table;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.types.Type;

/**
 * Builds the internal tables of collections and system objects.
 */
public class TableUtil {

    /**
     * Creates an empty table of the given kind: a journal file queue table, a snapshot table,
     * a file table or a plain table.
     */
    public static Table newTable(DataspaceStore store, int type, NameManager.ObjectName name) {

        switch (type) {

            case TableBase.JFQ_TABLE :
                return new JournalFileQueueTable(store, name, null);

            case TableBase.SNAPSHOT_TABLE :
                return new SnapshotDataspaceTable(store, name, null);

            case TableBase.TEMP_TEXT_TABLE :
            case TableBase.TEXT_TABLE :
                return new FileTable(store, name, type);

            default :
                return new Table(store, name, type);
        }
    }

    /**
     * Creates an empty virtual table whose changes and rows the helper handles.
     */
    public static Table newVirtualTable(DataspaceStore store, NameManager.ObjectName name,
                                        VirtualTable.VirtualTableHelper helper, int type) {
        return new VirtualTable(store, name, helper, type);
    }

    public static void addColumn(Table table, String name, Type type) {
        addColumn(table, name, type, true);
    }

    /**
     * Adds a column of the given type at the end of the table.
     */
    public static void addColumn(Table table, String name, Type type, boolean isNullable) {

        NameManager.ObjectName columnName =
            NameManager.newInfoSchemaColumnName(name, table.getObjectName());
        ColumnSchema column = new ColumnSchema(columnName, type, isNullable, false, null);

        table.addColumn(column);
    }

    /**
     * Adds an identity column of the given type, whose values start with 0.
     */
    public static void addIdentityColumn(Table table, String name, Type type) {

        NameManager.ObjectName columnName =
            NameManager.newInfoSchemaColumnName(name, table.getObjectName());
        ColumnSchema   column   = new ColumnSchema(columnName, type, false, false, null);
        NumberSequence sequence = new NumberSequence(null, 0, 1, type);

        column.setIdentity(sequence);
        table.addColumn(column);
    }
}
