/*
 * Finds which services, event handlers and generic invoke endpoints the given resources grant
 * access to, and builds a ServicesAccessList from them. Services are listed without filtering. An
 * accessor is opened for each service, and URLs of the form "/service/invoke/<service>" and
 * "/service/invoke/<service>/<handler>" are tested against a matcher built from the resources. A
 * service is included only when its handlers or its generic invoke URL produce a non-empty method
 * mask. A service whose accessor fails is logged and skipped, and the result is null when no
 * service is accepted.
 */
package com.alvitra.sef.network.http.server.swagger.service;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApplicationResourceMatcher;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceApiDiscover;

import java.util.List;
import java.util.Set;

public class ServiceApiDiscover {

  private FabricConnection connection;
  private Set<Application.Resource> resources;
  private ApplicationResourceMatcher.Matcher matcher;

  public ServiceApiDiscover(FabricConnection connection, Set<Application.Resource> resources) {
    this.connection = connection;
    this.resources = resources;

    // The matcher is built once from the resources and reused for every service and handler URL.
    matcher = ApplicationResourceMatcher.create(resources, (m, url) -> new Application.Resource(m, url));
  }

  public ServicesAccessList discoverServicesAccessList() throws SwaggerBuilderException {
    // Allows all services
    ServicesAccessList allowAllList = new ServicesAccessList();

    // Only accepted services go into this list. The allow-all list above is used only to enumerate
    // services.
    ServicesAccessList accessList = new ServicesAccessList();

    // Passing the allow-all list keeps any service from being filtered out before matching.
    List<String> services = ServiceSwaggerBuilder.listServices(allowAllList, connection);
    for (String service : services) {
      ServiceAccessor accessor = null;

      try {
        accessor = ServiceSwaggerBuilder.createServiceAccessor(service, null, connection);

        ServicesAccessList.ServiceObjectsAccessList objectsAccessList = new ServicesAccessList.ServiceObjectsAccessList();

        boolean accepted = false;

        // The non-short-circuit |= runs both checks, so handler masks and the generic invoke mask
        // are both recorded even when the first check accepts.
        accepted |= acceptEventHandlers(accessor, service, objectsAccessList);
        accepted |= acceptGenericInvoke(service, objectsAccessList);

        if (accepted) {
          accessList.getServicesAccessList().include(service);
          accessList.addServiceObjectsAccessList(service, objectsAccessList);
        }
      } catch (Exception exception) {
        // Logging and continuing means one failing service does not stop discovery of the rest.
        Trace.logError(this, "Failed to create accessor to service '{}'.", service);
        Trace.logException(this, exception, true);
      } finally {
        // The finally block closes the accessor on both success and failure. It stays null when
        // creation itself failed.
        if (accessor != null) {
          accessor.close();
          accessor = null;
        }
      }
    }

    // Callers get null rather than an empty list when nothing matched.
    return accessList.isEmpty() ? null : accessList;
  }

  private boolean acceptEventHandlers(ServiceAccessor accessor, String service,
      ServicesAccessList.ServiceObjectsAccessList objectsAccessList) throws FabricComponentAccessorException {
    boolean accepted = false;

    String handlerInvokePrefix = "/service/invoke/" + service;
    for (String eventHandler : accessor.listEventHandlers()) {
      String handlerInvoke = handlerInvokePrefix + "/" + eventHandler;
      ApplicationResourceMatcher.ResourceInfo info = matcher.matches(handlerInvoke);

      // An empty mask means no HTTP method is granted for this handler URL, so the handler is not
      // included.
      String mask = DataspaceApiDiscover.getMethodMask(info);
      if (mask.length() > 0) {
        objectsAccessList.includeHandler(eventHandler, mask);

        accepted = true;
      }
    }

    // When no handler matched, all handlers are excluded with a wildcard instead of leaving them
    // unlisted.
    if (!accepted) {
      objectsAccessList.excludeHandlers("*");
    }

    return accepted;
  } 

  private boolean acceptGenericInvoke(String service, ServicesAccessList.ServiceObjectsAccessList accessList) {
    String genericInvoke = "/service/invoke/" + service;
    ApplicationResourceMatcher.ResourceInfo info = matcher.matches(genericInvoke);

    String mask = DataspaceApiDiscover.getMethodMask(info);
    if (mask.length() > 0) {
      accessList.setGenericInvokeMethodMask(mask);
      return true;
    } else {
      // A null mask marks generic invoke as not allowed for this service.
      accessList.setGenericInvokeMethodMask(null);
    }

    return false;
  }
}
