package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.SLSessionData;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Implements session manager component for SERVICE. 
 */
class ServiceSessionManager extends AbstractSessionManager {

  /**
   * Creates an instance of SessionManager that accepts requests to create or close SLANG sessions.
   * 
   * @param context - MF-context
   * @param component - component implemented a service
   */
  ServiceSessionManager(RuntimeContext context, ServiceContextImpl component) {
    super(context, component);
  }

  @Override
  protected AccessorProxy createAccessorProxy(String sessionName, String componentName, ComponentOwner owner,
      boolean isRouted, boolean isInstant, String slSessionName, SLSessionData slSessionData) {
    
    // The isInstant argument is not passed on to the proxy.
    return new ServiceAccessorProxy(sessionName, componentName, owner, isRouted, (ServiceContextImpl)component,
        slSessionName, slSessionData);
  }

  @Override
  protected List<String> getHandlerEventIds() {
    // Handlers with no request event id, or an empty one, are left out, so the list holds only ids
    // that can be addressed.
    return ((ServiceContextImpl)component).getEventHandlers().stream()
        .filter(eh -> eh.getRequestEventId() != null && !eh.getRequestEventId().isEmpty())
        .map(EventHandler::getRequestEventId)
        .collect(Collectors.toList());
  }
}
