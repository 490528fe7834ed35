/*
 * Holds one node's access settings: a node name, an access list of services, and per-service
 * handler access lists, each with a generic-invoke method mask. The list getters never return
 * null; when nothing is stored they hand back a fresh empty object that is not kept, so changes
 * made to it are lost. The add, include and exclude methods instead create the container on first
 * use and store it, so their changes accumulate.
 */
package com.alvitra.sef.network.http.server.swagger.service;

import com.alvitra.sef.network.http.server.swagger.dataspace.AccessList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServicesAccessList {
    private String nodeName;
    private AccessList servicesAccessList;
    private Map<String, ServiceObjectsAccessList> serviceObjectsAccessList;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * List of allowed endpoints.
     */
    public AccessList getServicesAccessList() {
        // The fallback AccessList is not assigned to the field, so anything added to it is
        // dropped; call setServicesAccessList to keep a list.
        return servicesAccessList != null ? servicesAccessList : new AccessList();
    }

    public void setServicesAccessList(AccessList servicesAccessList) {
        this.servicesAccessList = servicesAccessList;
    }

    public Map<String, ServiceObjectsAccessList> getServiceObjectsAccessList() {
        // This empty map is not stored either; to register an entry, use
        // addServiceObjectsAccessList, which creates and keeps the map.
        return serviceObjectsAccessList != null ? serviceObjectsAccessList : new HashMap<>();
    }

    public ServiceObjectsAccessList getServiceObjectsAccessList(String serviceName) {
        // Two cases end up with a new empty entry: no map at all, or a map with no key for
        // serviceName, where get returns null and the check below replaces it. Neither fallback is
        // put into the map.
        ServiceObjectsAccessList result = serviceObjectsAccessList != null ? serviceObjectsAccessList.get(serviceName) : new ServiceObjectsAccessList();
        if(result == null) {
            result = new ServiceObjectsAccessList();
        }
        return result;
    }

    public void setServiceObjectsAccessList(Map<String, ServiceObjectsAccessList> serviceObjectsAccessList) {
        this.serviceObjectsAccessList = serviceObjectsAccessList;
    }

    public void addServiceObjectsAccessList(String serviceName, ServiceObjectsAccessList serviceObjectsAccessList) {
        if(this.serviceObjectsAccessList == null) {
            // The map is created only on the first add; from then on isEmpty returns false.
            this.serviceObjectsAccessList = new HashMap<>();
        }
        this.serviceObjectsAccessList.put(serviceName, serviceObjectsAccessList);
    }

    /**
     * @return true if neither a services access list, nor service objects access lists, nor a node name are set.
     */
    public boolean isEmpty() {
        // Only checks whether the fields are null, not what they contain, so an empty list or map
        // passed to a setter still makes this return false.
        return servicesAccessList == null && serviceObjectsAccessList == null && nodeName == null;
    }

    /**
     * Access list of the service objects (handlers) of a single service, together with the mask of methods
     * allowed for generic invocation.
     */
    public static class ServiceObjectsAccessList {
        private AccessList handlers;
        private String genericInvokeMethodMask = "*";

        public AccessList getHandlers() {
            return handlers != null ? handlers : new AccessList();
        }

        public void setHandlers(AccessList handlers) {
            this.handlers = handlers;
        }

        public void includeHandlers(List<String> names) {
            if(handlers == null) {
                // Unlike getHandlers, this keeps the new list in the field, so repeated include
                // and exclude calls build on the same AccessList.
                handlers = new AccessList();
            }
            handlers.include(names);
        }

        public void includeHandler(String names, String method) {
            if(handlers == null) {
                handlers = new AccessList();
            }
            handlers.includeWithMethod(names, method);
        }

        public void excludeHandlers(String... names) {
            // Wraps the varargs in a list and delegates, so both overloads share the lazy creation
            // below.
            excludeHandlers(Arrays.asList(names));
        }

        public void excludeHandlers(List<String> names) {
            if(handlers == null) {
                handlers = new AccessList();
            }
            handlers.exclude(names);
        }

        public void setGenericInvokeMethodMask(String genericInvokeMethodMask) {
            this.genericInvokeMethodMask = genericInvokeMethodMask;
        }

        public String getGenericInvokeMethodMask() {
            return genericInvokeMethodMask;
        }
    }
}
