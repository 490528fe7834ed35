package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the rows of a table that have the same key in a unique index, which a damaged index or
 * an interrupted recovery can leave, and removes all but one of each group.
 */
public class TableDuplicatesResolver {

    /**
     * The column that orders the rows of a group; the first row in that order is kept by a fix.
     */
    public static class OrderBy {

        private final String  columnName;
        private final boolean desc;

        public OrderBy(String columnName, boolean desc) {
            this.columnName = columnName;
            this.desc       = desc;
        }

        public String getColumnName() {
            return columnName;
        }

        public boolean isDesc() {
            return desc;
        }
    }

    /**
     * The duplicates of one unique index: for each key value found more than once, the data of
     * its rows.
     */
    public static class TableIndexDuplicates {

        public String                      constraintName;
        public boolean                     isPrimaryKey;
        public List<String>                constraintColumnNames   = new ArrayList<>();
        public List<Integer>               constraintColumnIndexes = new ArrayList<>();
        public List<String>                columnNames             = new ArrayList<>();
        public Map<String, List<Object[]>> duplicateValues         = new LinkedHashMap<>();

        /** the rows of each key, in the same order as their data */
        final Map<String, List<Row>> duplicateRows = new LinkedHashMap<>();

        public int getDuplicateKeysCount() {
            return duplicateValues.size();
        }
    }

    /**
     * The duplicates of all unique indexes of a table.
     */
    public static class TableDuplicates {

        public String                     dataspaceName;
        public String                     tableName;
        public List<TableIndexDuplicates> indexDuplicates = new ArrayList<>();

        public boolean hasDuplicates() {

            for (TableIndexDuplicates duplicates : indexDuplicates) {
                if (!duplicates.duplicateValues.isEmpty()) {
                    return true;
                }
            }

            return false;
        }

        public int getDuplicateKeysCount() {
            return indexDuplicates.stream().mapToInt(TableIndexDuplicates::getDuplicateKeysCount)
                .sum();
        }

        /**
         * Drops the data of the rows, keeping the keys and their counts.
         */
        public void deleteValues() {

            for (TableIndexDuplicates duplicates : indexDuplicates) {
                for (Map.Entry<String, List<Object[]>> entry :
                        duplicates.duplicateValues.entrySet()) {
                    List<Object[]> empty = new ArrayList<>();

                    for (int i = 0; i < entry.getValue().size(); i++) {
                        empty.add(new Object[0]);
                    }

                    entry.setValue(empty);
                }

                duplicates.duplicateRows.clear();
            }
        }
    }

    private final DataspaceStore store;
    private final Table          table;

    public TableDuplicatesResolver(DataspaceStore store, Table table) {
        this.store = store;
        this.table = table;
    }

    /**
     * Groups the rows of the table by the key of each unique index; the groups of more than one
     * row are the duplicates, ordered by orderBy when it is given.
     */
    public TableDuplicates findDuplicates(OrderBy orderBy) {

        TableDuplicates result = new TableDuplicates();

        result.dataspaceName = table.getObjectName().schema.name;
        result.tableName     = table.getObjectName().name;

        PersistentStore rowStore = store.persistentStoreCollection.getStore(table);

        if (rowStore == null) {
            return result;
        }

        Index[] indexes = table.getIndexList();
        int     orderColumn = orderBy == null ? -1
                                              : table.findColumn(orderBy.getColumnName());

        for (Index index : indexes) {
            if (!index.isUnique() || index.getColumns().length == 0) {
                continue;
            }

            TableIndexDuplicates duplicates = findIndexDuplicates(rowStore, index);

            if (duplicates.duplicateValues.isEmpty()) {
                continue;
            }

            if (orderColumn >= 0) {
                sortGroups(duplicates, orderColumn, orderBy.isDesc());
            }

            result.indexDuplicates.add(duplicates);
        }

        return result;
    }

    private TableIndexDuplicates findIndexDuplicates(PersistentStore rowStore, Index index) {

        TableIndexDuplicates duplicates = new TableIndexDuplicates();
        int[]                columns    = index.getColumns();

        duplicates.constraintName = index.getObjectName().name;
        duplicates.isPrimaryKey   = index == table.getPrimaryIndex() && table.hasPrimaryKey();

        for (int i = 0; i < table.getColumnCount(); i++) {
            duplicates.columnNames.add(table.getColumn(i).getNameString());
        }

        for (int column : columns) {
            duplicates.constraintColumnIndexes.add(column);
            duplicates.constraintColumnNames.add(table.getColumn(column).getNameString());
        }

        Map<String, List<Row>> groups = new LinkedHashMap<>();
        RowIterator            it     = rowStore.rowIterator();

        try {
            while (it.hasNext()) {
                Row      row  = it.getNextRow();
                Object[] data = row.getData();
                Object[] key  = new Object[columns.length];
                boolean  null_ = false;

                for (int i = 0; i < columns.length; i++) {
                    key[i] = data[columns[i]];

                    if (key[i] == null) {
                        null_ = true;
                    }
                }

                // rows with a null in the key never conflict
                if (null_) {
                    continue;
                }

                groups.computeIfAbsent(keyString(key), k -> new ArrayList<>()).add(row);
            }
        } finally {
            it.release();
        }

        for (Map.Entry<String, List<Row>> entry : groups.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }

            List<Object[]> values = new ArrayList<>();

            for (Row row : entry.getValue()) {
                values.add(row.getData());
            }

            duplicates.duplicateRows.put(entry.getKey(), entry.getValue());
            duplicates.duplicateValues.put(entry.getKey(), values);
        }

        return duplicates;
    }

    private static String keyString(Object[] key) {

        if (key.length == 1) {
            return String.valueOf(key[0]);
        }

        return Arrays.toString(key);
    }

    private void sortGroups(TableIndexDuplicates duplicates, int column, boolean desc) {

        Type             type       = table.getColumnTypes()[column];
        Comparator<Row>  comparator = (a, b) -> type.compare(null, a.getData()[column],
                                                             b.getData()[column]);

        if (desc) {
            comparator = comparator.reversed();
        }

        for (Map.Entry<String, List<Row>> entry : duplicates.duplicateRows.entrySet()) {
            List<Row> rows = entry.getValue();

            rows.sort(comparator);

            List<Object[]> values = new ArrayList<>();

            for (Row row : rows) {
                values.add(row.getData());
            }

            duplicates.duplicateValues.put(entry.getKey(), values);
        }
    }

    /**
     * Deletes all rows but the first of each group, in a transaction of a system session, so
     * that the deletes are logged.
     */
    public void fixDuplicates(TableIndexDuplicates duplicates) {

        if (duplicates.duplicateRows.isEmpty()) {
            return;
        }

        Session session = store.getSessionManager().newSysSession();

        try {
            session.setAutoCommit(false);

            for (List<Row> rows : duplicates.duplicateRows.values()) {
                for (int i = 1; i < rows.size(); i++) {
                    session.addDeleteAction(table, rows.get(i), null);
                }
            }

            session.commit(false);
        } catch (RuntimeException e) {
            session.rollback(false);

            throw e;
        } finally {
            session.close();
        }

        duplicates.duplicateRows.clear();
    }
}
