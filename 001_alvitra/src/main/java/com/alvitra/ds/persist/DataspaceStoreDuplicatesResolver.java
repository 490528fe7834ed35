/*
 * Scans every schema of a dataspace store for duplicate keys, table by table, and can repair them
 * along the way. The result is a three-level report: store, then dataspace, then table. The outer
 * findDuplicates builds one DataspaceDuplicatesResolver per schema, and that resolver runs a
 * TableDuplicatesResolver per table. Each level keeps only the entries whose hasDuplicates is
 * true. withFix calls fixDuplicates on every index entry that has duplicate values, and
 * withValues=false calls deleteValues on each kept table entry. The store-level report also
 * records the elapsed wall time.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceStore;
import org.hsqldb.lib.Iterator;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.table.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataspaceStoreDuplicatesResolver {

	public static class DataspaceStoreDuplicates {

        public List<DataspaceDuplicatesResolver.DataspaceDuplicates> dataspaceDuplicates;

        /**
         * Stays 0 until the outer findDuplicates stores the elapsed milliseconds just before
         * returning.
         */
        public long durationMs = 0;

        public DataspaceStoreDuplicates() {

            dataspaceDuplicates = new ArrayList<>();
        }

        /**
         * Returns true at the first dataspace entry that reports duplicates. An empty list gives
         * false.
         */
        public boolean hasDuplicates() {

            for (DataspaceDuplicatesResolver.DataspaceDuplicates dataspaceDuplicates : this.dataspaceDuplicates) {

                if (dataspaceDuplicates.hasDuplicates()) {

                    return true;
                }
            }

            return false;
        }

        /**
         * Selects by a positive summed key count rather than by hasDuplicates, and keeps list
         * order.
         */
        public List<String> getDuplicateDataspaceNames() {

            return dataspaceDuplicates.stream()
                    .filter(d -> d.getDuplicateKeysCount() > 0)
                    .map(d -> d.dataspaceName)
                    .collect(Collectors.toList());
        }

        /**
         * Flattens the already qualified "dataspace.table" names of every dataspace entry into one
         * list, in order.
         */
        public List<String> getDuplicateTableNames() {

            return dataspaceDuplicates.stream()
                    .flatMap(d -> d.getDuplicateTableNames().stream())
                    .collect(Collectors.toList());
        }

        /**
         * Sums the per-dataspace counts starting from 0, so an empty report gives 0. For example,
         * entries with 3 and 4 duplicate keys give 7.
         */
        public int getDuplicateKeysCount() {

            return dataspaceDuplicates.stream()
                    .mapToInt(d -> d.getDuplicateKeysCount())
                    .reduce(0, (a, b) -> a + b);
        }

        /**
         * Delegates to each dataspace entry, which in turn delegates to each of its table entries.
         */
        public void deleteValues() {

            dataspaceDuplicates.stream().forEach(i -> i.deleteValues());
        }
    }

	public static class DataspaceDuplicatesResolver {

        public static class DataspaceDuplicates {

            public String dataspaceName;
            public List<TableDuplicatesResolver.TableDuplicates> tableDuplicates;

            public DataspaceDuplicates(String dataspaceName) {
                this.dataspaceName = dataspaceName;
                tableDuplicates = new ArrayList<>();
            }

            public boolean hasDuplicates() {

                for (TableDuplicatesResolver.TableDuplicates tableDuplicates : this.tableDuplicates) {

                    if (tableDuplicates.hasDuplicates()) {

                        return true;
                    }
                }

                return false;
            }

            /**
             * Builds names as dataspaceName + "." + tableName, for example "S1.ORDERS", and only
             * for table entries with a positive key count.
             */
            public List<String> getDuplicateTableNames() {

                return tableDuplicates.stream()
                        .filter(d -> d.getDuplicateKeysCount() > 0)
                        .map(d -> d.dataspaceName + "." + d.tableName)
                        .collect(Collectors.toList());
            }

            public int getDuplicateKeysCount() {

                return tableDuplicates.stream()
                        .mapToInt(d -> d.getDuplicateKeysCount())
                        .reduce(0, (a, b) -> a + b);
            }

            public void deleteValues() {

                tableDuplicates.stream().forEach(i -> i.deleteValues());
            }
        }

        private final DataspaceStore dataspaceStore;
        private final DataspaceSchema schema;

        public DataspaceDuplicatesResolver(DataspaceStore dataspaceStore, DataspaceSchema schema) {
            this.dataspaceStore = dataspaceStore;
            this.schema = schema;
        }

        /**
         * Checks every table of one schema and returns a report holding only the tables that have
         * duplicates, all named with the schema name.
         */
        public DataspaceDuplicates findDuplicates(boolean withValues, boolean withFix) {

            DataspaceDuplicates result = new DataspaceDuplicates(schema.getName());

            // This is the hsqldb Iterator, not java.util, so each element comes back untyped and
            // is cast to Table below.
            Iterator tablesIterator = schema.getTables().values().iterator();

            while (tablesIterator.hasNext()) {

                Table table = (Table)tablesIterator.next();

                TableDuplicatesResolver resolver = new TableDuplicatesResolver(this.dataspaceStore, table);

                // A null ordering is passed for every table except SYSLDEF, which is scanned
                // ordered by its MODIFIED column with the flag set to true.
                TableDuplicatesResolver.OrderBy orderBy = null;

                if (table.getObjectName().name.equals("SYSLDEF")) {

                    orderBy = new TableDuplicatesResolver.OrderBy("MODIFIED", true);
                }

                TableDuplicatesResolver.TableDuplicates tableDuplicates = resolver.findDuplicates(orderBy);

                // The fix runs on the report just produced, only for index entries with at least
                // one duplicate value, and before the table is filtered into the result.
                if (withFix) {

                    for (TableDuplicatesResolver.TableIndexDuplicates indexDuplicates : tableDuplicates.indexDuplicates) {

                        if (indexDuplicates.duplicateValues.size() > 0) {

                            resolver.fixDuplicates(indexDuplicates);
                        }
                    }
                }

                if (tableDuplicates.hasDuplicates()) {

                    // When values were not requested they are dropped from the kept table entry,
                    // so the report carries only what deleteValues leaves behind.
                    if (!withValues) {

                        tableDuplicates.deleteValues();
                    }

                    result.tableDuplicates.add(tableDuplicates);
                }
            }

            return result;
        }
    }

    private final DataspaceStore dataspaceStore;

    public DataspaceStoreDuplicatesResolver(DataspaceStore dataspaceStore) {
        this.dataspaceStore = dataspaceStore;
    }

    /**
     * Walks all schemas from the schema manager. Dataspaces without duplicates are left out, so an
     * empty dataspaceDuplicates list means nothing was found.
     */
    public DataspaceStoreDuplicates findDuplicates(boolean withValues, boolean withFix) {

        long startTime = System.currentTimeMillis();

        DataspaceStoreDuplicates result = new DataspaceStoreDuplicates();

        for (DataspaceSchema schema : this.dataspaceStore.schemaManager.getAllSchemas()) {

            DataspaceDuplicatesResolver.DataspaceDuplicates duplicates = new DataspaceDuplicatesResolver(this.dataspaceStore, schema).findDuplicates(withValues, withFix);

            if (duplicates.hasDuplicates()) {

                result.dataspaceDuplicates.add(duplicates);
            }
        }

        result.durationMs = System.currentTimeMillis() - startTime;

        return result;
    }

}
