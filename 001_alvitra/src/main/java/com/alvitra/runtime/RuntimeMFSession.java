/*
 * Session type for the runtime command processor; it forwards every constructor argument to
 * AbstractRuntimeServiceMFSession and adds the fixed value "SDS".
 */
package com.alvitra.runtime;

import com.alvitra.sef.dispatcher.AbstractRuntimeServiceMFSession;
import com.alvitra.sef.security.ComponentOwner;

/**
 * Runtime Command Processor session.
 */

public class RuntimeMFSession extends AbstractRuntimeServiceMFSession {

    RuntimeMFSession(String name, String componentName, ComponentOwner owner, boolean isRouted,
            boolean isInstant, RuntimeContext context, String slSessionName, String resourceName) {
        super(name, componentName, owner, isRouted, isInstant, context, slSessionName, resourceName,
                "SDS");
    }

}
