/*
 * Updates a stored user by handing the requesting user and the changed user record to the runtime
 * security manager, with no state of its own.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.security.AbstractUserOperation;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

/**
 * <p>Base class for the operation that updates a user.</p>
 */
public abstract class AbstractAlterUserOperation
extends AbstractUserOperation {

    protected AbstractAlterUserOperation() {
        super(false);
    }
    
    /**
     * Both casts run on every call, so a callable or security manager of another type throws
     * ClassCastException; failures of the update surface as SecurityManagerException.
     */
    protected void doInvoke(User requestorUser, User existingUser)
                throws SecurityManagerException {
        ((RuntimeSecurityManagerProxy) ((RuntimeContext) callable)
                .securityManager).doUpdateUser(requestorUser, existingUser);
    }
    
}
