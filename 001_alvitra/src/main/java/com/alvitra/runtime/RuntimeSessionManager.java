package com.alvitra.runtime;

import com.alvitra.sef.dispatcher.AbstractSessionManager;
import com.alvitra.sef.dispatcher.AccessorProxy;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.SLSessionData;

/**
 * Session manager of the runtime ("sys$SessionManager" of the node): each session gets a
 * RuntimeAccessorProxy that runs the session's SLANG requests against the runtime context.
 */
public class RuntimeSessionManager extends AbstractSessionManager {

    public RuntimeSessionManager(RuntimeContext context) {
        super(context);
    }

    @Override
    protected AccessorProxy createAccessorProxy(String sessionName, String componentName, ComponentOwner owner,
            boolean isRouted, boolean isInstant, String slSessionName, SLSessionData slSessionData) {
        return new RuntimeAccessorProxy(sessionName, componentName, owner, isRouted, isInstant, context, slSessionName,
                slSessionData);
    }
}
