package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.ComponentOwner;

/**
 * MF session for service component clients.
 *
 */
public class ServiceMFSession extends AbstractRuntimeServiceMFSession {

    /**
     * Constructor for service session.
     * @param name session name.
     * @param componentName component name.
     * @param owner an owner of this MF session.
     * @param isRouted flag indicates for routed session.
     * @param context a runtime context.
     * @param slSessionName SL session name.
     * @param resourceName resource name.
     * @param defaultDataspaceName name of the default dataspace.
     */
    ServiceMFSession(
            String name,
            String componentName,
            ComponentOwner owner,
            boolean isRouted,
            RuntimeContext context,
            String slSessionName,
            String resourceName,
            String defaultDataspaceName
    ) {
        // The fixed false argument is the one flag the service session does not take from its
        // caller; all other values pass through unchanged.
        super(name, componentName, owner, isRouted, false, context, slSessionName, resourceName,
                defaultDataspaceName
        );
    }
}
