package com.alvitra.sef.network.http.server.swagger.dataspace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataspacesAccessList {
    private String nodeName;
    private AccessList dataspacesAccessList;
    private Map<String, DataspaceObjectsAccessList> dataspaceObjectsAccessList;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * List of allowed dataspaces.
     */
    public AccessList getDataspacesAccessList() {
        // When unset, the list is created and kept, so names included into it stay in this object.
        if (dataspacesAccessList == null) {
            dataspacesAccessList = new AccessList();
        }
        return dataspacesAccessList;
    }

    public void setDataspacesAccessList(AccessList dataspacesAccessList) {
        this.dataspacesAccessList = dataspacesAccessList;
    }

    public Map<String, DataspaceObjectsAccessList> getDataspaceObjectsAccessList() {
        return dataspaceObjectsAccessList != null ? dataspaceObjectsAccessList : new HashMap<>();
    }

    /**
     * The objects access list of a dataspace. An unknown dataspace, or an unset map, gives a new
     * list that allows every object; the entry stored under a null name applies to every
     * dataspace without one of its own.
     */
    public DataspaceObjectsAccessList getDataspaceObjectsAccessList(String dataspaceName) {
        DataspaceObjectsAccessList result = null;
        if (dataspaceObjectsAccessList != null) {
            result = dataspaceObjectsAccessList.get(dataspaceName);
            if (result == null) {
                result = dataspaceObjectsAccessList.get(null);
            }
        }
        if (result == null) {
            result = new DataspaceObjectsAccessList();
        }
        return result;
    }

    public void setDataspaceObjectsAccessList(Map<String, DataspaceObjectsAccessList> dataspaceObjectsAccessList) {
        this.dataspaceObjectsAccessList = dataspaceObjectsAccessList;
    }

    /**
     * Creates the map lazily on first add, which makes isEmpty() return false from then on.
     */
    public void addDataspaceObjectsAccessList(String dataspaceName, DataspaceObjectsAccessList dataspaceObjectsAccessList) {
        if (this.dataspaceObjectsAccessList == null) {
            this.dataspaceObjectsAccessList = new HashMap<>();
        }
        this.dataspaceObjectsAccessList.put(dataspaceName, dataspaceObjectsAccessList);
    }

    /**
     * @return true if neither a dataspaces access list, nor dataspace objects access lists, nor a node name are set.
     */
    public boolean isEmpty() {
        return (dataspacesAccessList == null || dataspacesAccessList.isAllAllowed()) && dataspaceObjectsAccessList == null && nodeName == null;
    }

    /**
     * Access list of the objects of a single dataspace: its collections (tables and queues) and
     * functions, each with the methods allowed on it, and the methods allowed for any DSQL
     * statement.
     */
    public static class DataspaceObjectsAccessList {
        private AccessList tables;
        private AccessList functions;
        /**
         * Defaults to "*" so any DSQL statement is allowed until a narrower mask is set; null
         * leaves the any DSQL call out.
         */
        private String anyDsqlMethods = "*";

        public AccessList getTables() {
            // An unset list yields a new empty list each call, which allows every table; use the
            // include/exclude methods to keep entries.
            return tables != null ? tables : new AccessList();
        }

        public void setTables(AccessList tables) {
            this.tables = tables;
        }

        public AccessList getFunctions() {
            return functions != null ? functions : new AccessList();
        }

        public void setFunctions(AccessList functions) {
            this.functions = functions;
        }

        public void includeTables(List<String> names) {
            if (tables == null) {
                tables = new AccessList();
            }
            tables.include(names);
        }

        public void includeTable(String name, String methods) {
            if (tables == null) {
                tables = new AccessList();
            }
            tables.includeWithMethod(name, methods);
        }

        public void excludeTables(String... names) {
            excludeTables(Arrays.asList(names));
        }

        public void excludeTables(List<String> names) {
            if (tables == null) {
                tables = new AccessList();
            }
            tables.exclude(names);
        }

        public void includeFunctions(List<String> names) {
            if (functions == null) {
                functions = new AccessList();
            }
            functions.include(names);
        }

        public void includeFunction(String name, String methods) {
            if (functions == null) {
                functions = new AccessList();
            }
            functions.includeWithMethod(name, methods);
        }

        public void excludeFunctions(String... names) {
            excludeFunctions(Arrays.asList(names));
        }

        public void excludeFunctions(List<String> names) {
            if (functions == null) {
                functions = new AccessList();
            }
            functions.exclude(names);
        }

        public void setAnyDsql(String anyDsqlMethods) {
            this.anyDsqlMethods = anyDsqlMethods;
        }

        public String getAnyDsqlMethods() {
            return anyDsqlMethods;
        }
    }
}
