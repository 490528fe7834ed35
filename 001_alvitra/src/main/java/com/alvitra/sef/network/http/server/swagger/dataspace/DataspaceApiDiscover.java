/*
 * Works out which dataspaces, functions and collections a set of application resources can reach,
 * by matching synthetic URL paths against those resources. Each dataspace is listed, opened over
 * JDBC, and its function and collection names are queried. Each name becomes a path such as
 * "/ds/<dataspace>/fn/<name>", and the methods the matcher accepts form a mask. A dataspace is
 * included in the result only when its any-DSQL path, at least one function or at least one
 * collection yields a non-empty mask.
 */
package com.alvitra.sef.network.http.server.swagger.dataspace;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.omf.odata.v4.server.jdbc.connector.JdbcOverFabricConnectionImpl;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApplicationResourceMatcher;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class DataspaceApiDiscover {

    private FabricConnection connection;
    private Set<Application.Resource> resources;
    private ApplicationResourceMatcher.Matcher matcher;

    public DataspaceApiDiscover(FabricConnection connection, Set<Application.Resource> resources) {
        this.connection = connection;
        this.resources = resources;
        // The matcher is built once from the resources and reused for every path checked by this
        // instance.
        matcher = ApplicationResourceMatcher.create(resources, (m, u) -> new Application.Resource(m, u));
    }

    /**
     * Dataspaces are listed with an allow-all list so none are filtered before matching. A
     * dataspace whose connection or queries fail is logged and left out. Returns null rather than
     * an empty list when nothing is accessible.
     */
    public DataspacesAccessList discoverDataspacesAccessList() throws SwaggerBuilderException {
        DataspacesAccessList allowAllList = new DataspacesAccessList();
        DataspacesAccessList accessList = new DataspacesAccessList();
        List<String> dataspaces = DataspaceSwaggerBuilder.listDataspaces(allowAllList, connection);

        for (String dataspace : dataspaces) {
            try (JdbcOverFabricConnectionImpl jdbc = new JdbcOverFabricConnectionImpl(connection, dataspace);) {
                jdbc.connect();

                DataspacesAccessList.DataspaceObjectsAccessList objectsAccessList = new DataspacesAccessList.DataspaceObjectsAccessList();

                boolean accepted = false;
                // The |= form still evaluates all three checks, so the objects list always gets
                // its DSQL, function and collection entries even after an earlier check has
                // accepted.
                accepted |= acceptAnyDsqlQuery(dataspace, objectsAccessList);
                accepted |= acceptFunctionsQuery(dataspace, listFunctionNames(jdbc), objectsAccessList);
                accepted |= acceptCollectionsQuery(dataspace, listCollectionNames(jdbc, true, false, false), objectsAccessList);

                if (accepted) {
                    accessList.getDataspacesAccessList().include(dataspace);
                    accessList.addDataspaceObjectsAccessList(dataspace, objectsAccessList);
                }

            } catch (Exception exception) {
                Trace.logError(this, "Failed to establish JDBC connection to dataspace '{}'.", dataspace);
                Trace.logException(this, exception, true);
            }
        }

        return accessList.isEmpty() ? null : accessList;
    }

    /**
     * Reads function names from column 1 of "list functions" into a sorted, duplicate-free set. On
     * error the names gathered so far are returned.
     */
    public static Set<String> listFunctionNames(JdbcOverFabricConnectionImpl jdbc) {
        Set<String> names = new TreeSet<>();
        try {
            RowSet rowSet = jdbc.getDataspaceAccessor().executeQuery("list functions");
            while (rowSet.next()) {
                names.add(rowSet.getString(1));
            }
        } catch (Exception exception) {
            Trace.logException(DataspaceApiDiscover.class, exception, true);
        }
        return names;
    }

    /**
     * Skips system collections, whose names are in column 2. If all is true, every other
     * collection is kept. Otherwise onlyTables keeps types without "queue" and onlyQueues keeps
     * types containing it. For all=false and onlyTables=true, a "queue" type is skipped and a
     * "table" type is kept.
     */
    public static Set<String> listCollectionNames(JdbcOverFabricConnectionImpl jdbc, boolean all, boolean onlyTables, boolean onlyQueues) {
        Set<String> names = new TreeSet<>();
        try {
            RowSet rowSet = jdbc.getDataspaceAccessor().executeQuery("list collections");
            while (rowSet.next()) {
                if (SqlInvariants.isSystemCollection(jdbc.getDataspaceAccessor().getComponentType(), jdbc.getDataspaceAccessor().getComponentName(), rowSet.getString(2))) {
                    continue;
                }

                String type = rowSet.getString(1).toLowerCase();
                if (!all && (!onlyTables || type.contains("queue")) && (!onlyQueues || !type.contains("queue"))) {
                    continue;
                }

                names.add(rowSet.getString(2));
            }
        } catch (Exception exception) {
            Trace.logException(DataspaceApiDiscover.class, exception, true);
        }
        return names;
    }

    /**
     * Candidate methods, tested in this order, so masks always list them as GET, POST, PUT,
     * DELETE, PATCH.
     */
    private static final List<String> methods = Arrays.asList("GET", "POST", "PUT", "DELETE", "PATCH");

    /**
     * The mask for "/ds/<dataspace>/dsql" is stored as is, and null is stored when no method
     * matches.
     */
    private boolean acceptAnyDsqlQuery(String dataspace, DataspacesAccessList.DataspaceObjectsAccessList accessList) {
        String dsqlCall = "/ds/" + dataspace + "/dsql";
        ApplicationResourceMatcher.ResourceInfo info = matcher.matches(dsqlCall);
        String mask = getMethodMask(info);
        if (mask.length() > 0) {
            accessList.setAnyDsql(mask);
            return true;
        }

        accessList.setAnyDsql(null);

        return false;
    }

    /**
     * Each function accepted for at least one method is included with its mask. When none is
     * accepted, all functions are excluded with "*".
     */
    private boolean acceptFunctionsQuery(String dataspace, Set<String> functionNames, DataspacesAccessList.DataspaceObjectsAccessList objectsAccessList) {
        boolean accepted = false;
        for (String functionName : functionNames) {
            String functionCall = "/ds/" + dataspace + "/fn/" + functionName;
            ApplicationResourceMatcher.ResourceInfo info = matcher.matches(functionCall);
            String mask = getMethodMask(info);
            if (mask.length() > 0) {
                objectsAccessList.includeFunction(functionName, mask);
                accepted = true;
            }
        }
        if (!accepted) {
            objectsAccessList.excludeFunctions("*");
        }

        return accepted;

    }

    /**
     * Called with all=true, so tables and queues are both checked against
     * "/ds/<dataspace>/collection/<name>". When none is accepted, all collections are excluded
     * with "*".
     */
    private boolean acceptCollectionsQuery(String dataspace, Set<String> names, DataspacesAccessList.DataspaceObjectsAccessList objectsAccessList) {
        boolean accepted = false;
        for (String name : names) {
            String collectionCall = "/ds/" + dataspace + "/collection/" + name;
            ApplicationResourceMatcher.ResourceInfo info = matcher.matches(collectionCall);
            String mask = getMethodMask(info);
            if (mask.length() > 0) {
                objectsAccessList.includeTable(name, mask);
                accepted = true;
            }
        }
        if (!accepted) {
            objectsAccessList.excludeTables("*");
        }
        return accepted;
    }

    /**
     * Joins the accepted methods with "|". A matcher accepting GET and POST gives "GET|POST",
     * while no match or no accepted method gives "", which callers treat as no access.
     */
    public static String getMethodMask(ApplicationResourceMatcher.ResourceInfo info) {
        if (info != null) {
            return methods.stream().filter(method -> info.getMethodMatcher().matches(method)).collect(Collectors.joining("|"));
        }
        return "";
    }
}
