/*
 * Stores, finds, lists and deletes HTTPRequest objects in the semantic object repository, filing
 * each one under a namespace built from a dataspace name and a server name below a shared root.
 * Most operations come in two forms. The ObjectName form passes the schema name and the object's
 * own name to the string form, which builds the namespace path and delegates to RepositoryUtils.
 * Listing and pruning work through SemanticObjectReferenceStore's current reference context, so
 * each such step sets that context between beginXact and commitXact. A migration helper copies
 * requests from an older single-level namespace into the nested layout.
 */
package com.alvitra.ds.schema.server.web;

import com.alvitra.Trace;
import com.alvitra.ds.NameManager;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sef.utils.RepositoryUtils;

import java.util.List;

public class HTTPRequestRepositoryUtils {

    /**
     * Root of every path built here; it is public, static and not final, so assigning it changes
     * all later namespace and lookup calls.
     */
    public static String HTTP_REQUEST_OBJECTS_NAMESPACE = "/http/request";

    public static ReferenceContext getReferenceContext() throws ObjectConfigurationException {
        return SemanticObjectReferenceStore.lookupReferenceContext(HTTP_REQUEST_OBJECTS_NAMESPACE);
    }

    /**
     * Looks up a context one level below the root, e.g. "sales" gives "/http/request/sales"; the
     * callers in this class pass a dataspace name, so they get the dataspace-level context.
     */
    public static ReferenceContext getReferenceContext(String subdirectory) throws ObjectConfigurationException {
        return SemanticObjectReferenceStore.lookupReferenceContext(
                HTTP_REQUEST_OBJECTS_NAMESPACE + "/" + subdirectory);
    }

    public static ReferenceContext getReferenceContext(String dataspaceName, String serverName)
            throws ObjectConfigurationException {
        return SemanticObjectReferenceStore.lookupReferenceContext(namespace(dataspaceName, serverName));
    }

    /**
     * Lists the names of the contexts directly below the root, which are the dataspace-level
     * contexts; the finally block commits the transaction even when listing throws.
     */
    public static List<String> listSubdirectories() throws ObjectConfigurationException {
        SemanticObjectReferenceStore.beginXact();
        try {
            SemanticObjectReferenceStore.setReferenceContext(getReferenceContext());
            return SemanticObjectReferenceStore.listSubcontexts();
        } finally {
            SemanticObjectReferenceStore.commitXact();
        }
    }

    /**
     * Works one level lower than the method above: the dataspace name selects the subdirectory, so
     * the result names the server contexts in that dataspace.
     */
    public static List<String> listSubdirectories(String dataspaceName) throws ObjectConfigurationException {
        SemanticObjectReferenceStore.beginXact();
        try {
            SemanticObjectReferenceStore.setReferenceContext(getReferenceContext(dataspaceName));
            return SemanticObjectReferenceStore.listSubcontexts();
        } finally {
            SemanticObjectReferenceStore.commitXact();
        }
    }

    /**
     * The ObjectName overloads here and below take the dataspace from objectName.schema and the
     * server from the object's own name.
     */
    public static boolean existsHttpRequest(NameManager.ObjectName objectName, String name)
            throws ObjectConfigurationException {
        return existsHttpRequest(objectName.schema.getNameString(), objectName.getNameString(), name);
    }

    public static boolean existsHttpRequest(String dataspaceName, String serverName, String name)
            throws ObjectConfigurationException {
        return RepositoryUtils.existsObject(namespace(dataspaceName, serverName), name);
    }

    public static HTTPRequest lookupHttpRequest(NameManager.ObjectName objectName, String name)
            throws ObjectConfigurationException {
        return lookupHttpRequest(objectName.schema.getNameString(), objectName.getNameString(), name);
    }

    public static HTTPRequest lookupHttpRequest(String dataspaceName, String serverName, String name)
            throws ObjectConfigurationException {
        return (HTTPRequest) RepositoryUtils.lookupObject(namespace(dataspaceName, serverName), name);
    }

    public static void saveHttpRequest(NameManager.ObjectName objectName, String name, HTTPRequest request)
            throws ObjectConfigurationException {
        saveHttpRequest(objectName.schema.getNameString(), objectName.getNameString(), name, request);
    }

    public static void saveHttpRequest(String dataspaceName, String serverName, String name, HTTPRequest request)
            throws ObjectConfigurationException {
        RepositoryUtils.bindObject(namespace(dataspaceName, serverName), name, request);
    }

    public static boolean removeHttpRequest(NameManager.ObjectName objectName, String name)
            throws ObjectConfigurationException {
        return removeHttpRequest(objectName.schema.getNameString(), objectName.getNameString(), name);
    }

    public static boolean removeHttpRequest(String dataspaceName, String serverName, String name)
            throws ObjectConfigurationException {
        // The unbind result is what the method returns; the pruning below only removes contexts
        // that are now empty and does not change that result.
        boolean result = RepositoryUtils.unbindObject(namespace(dataspaceName, serverName), name);
        try {
            // Remove reference context if requests for this server doesn't exist anymore
            boolean noMoreRequests = false;
            ReferenceContext context = RepositoryUtils.getReferenceContext(namespace(dataspaceName, serverName), true, true);
            SemanticObjectReferenceStore.beginXact();
            SemanticObjectReferenceStore.setReferenceContext(context);
            // An empty bound-name list in the server context means the request just removed was
            // the last one.
            noMoreRequests = SemanticObjectReferenceStore.listBoundNames(null).size() == 0;
            if (noMoreRequests) {
                SemanticObjectReferenceStore.destroySubcontext(context);
            }
            SemanticObjectReferenceStore.commitXact();
            // Remove reference context for the dataspace if no more http request contexts exist for it
            if (noMoreRequests) {
                context = getReferenceContext(dataspaceName);
                SemanticObjectReferenceStore.beginXact();
                SemanticObjectReferenceStore.setReferenceContext(context);
                if (SemanticObjectReferenceStore.listSubcontexts().size() == 0) {
                    SemanticObjectReferenceStore.destroySubcontext(context);
                }
                SemanticObjectReferenceStore.commitXact();
            }
            return result;
        } catch (ObjectConfigurationException exception) {
            // abortXactSafe ends whichever transaction was open when pruning failed, and then the
            // exception propagates; the unbind above is not undone.
            SemanticObjectReferenceStore.abortXactSafe();
            throw exception;
        }
    }

    public static List<String> listHttpRequests(NameManager.ObjectName objectName) throws ObjectConfigurationException {
        return listHttpRequests(objectName.schema.getNameString(), objectName.getNameString());
    }

    public static List<String> listHttpRequests(String dataspaceName, String serverName)
            throws ObjectConfigurationException {
        return RepositoryUtils.listObjects(namespace(dataspaceName, serverName));
    }

    /**
     * Does nothing when no context exists for the pair; otherwise it destroys the whole server
     * context, which checkBeforeDrop uses for cascade drops.
     */
    public static void removeContext(String dataspaceName, String serverName) throws ObjectConfigurationException {
        ReferenceContext context = getReferenceContext(dataspaceName, serverName);
        if (context != null) {
            RepositoryUtils.destroyReferenceContext(getReferenceContext(dataspaceName, serverName));
        }
    }

    public static void removeContext(NameManager.ObjectName objectName) throws ObjectConfigurationException {
        removeContext(objectName.schema.getNameString(), objectName.getNameString());
    }

    /**
     * Nested layout, e.g. dataspace "sales" and server "crm" give "/http/request/sales/crm".
     */
    public static String namespace(String dataspaceName, String serverName) {
        return HTTP_REQUEST_OBJECTS_NAMESPACE + "/" + dataspaceName + "/" + serverName;
    }

    /**
     * Migrates one server's requests from the older layout into the nested one.
     */
    public static void moveRequestsFromOldNamespace(String dataspaceName, String serverName) {
        try {
            // The older layout joined the two names with an underscore at a single level, e.g.
            // "/http/request/sales_crm".
            String oldNamespace = HTTP_REQUEST_OBJECTS_NAMESPACE + "/" + dataspaceName + "_" + serverName;
            for (String name : RepositoryUtils.listObjects(oldNamespace)) {
                Trace.logInfo(HTTPRequestRepositoryUtils.class,
                        "Moving http request {}, from old namespace '{}' to new one '{}'.",
                        name, oldNamespace, namespace(dataspaceName, serverName));
                HTTPRequest request = (HTTPRequest) RepositoryUtils.lookupObject(oldNamespace, name);
                // Each request is rebound under the new path with the same name; the old bindings
                // are not unbound one by one but go away when the old context is destroyed below.
                saveHttpRequest(dataspaceName, serverName, name, request);
            }
            ReferenceContext context =
                    SemanticObjectReferenceStore.lookupReferenceContext(oldNamespace);
            // If the old namespace was never created, the lookup gives null and nothing is
            // destroyed.
            if (context != null) {
                Trace.logInfo(HTTPRequestRepositoryUtils.class,
                        "Removing old namespace for http requests {}.", oldNamespace);
                RepositoryUtils.destroyReferenceContext(context);
            }
        } catch (Exception exception) {
            Trace.logError(HTTPRequestRepositoryUtils.class,
                    "Failed to move http requests from old namespace to new one for dataspace {} and server {}.",
                    dataspaceName, serverName);
            Trace.logException(HTTPRequestRepositoryUtils.class, exception, true);
        }
    }
}
