package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.tools.mnode.AbstractMNodeOperation;

/**
 * Base of the operation that synchronizes managed nodes with their management node. It gives
 * access to the management node's security store, which only this package can reach.
 */
public abstract class AbstractSyncManagedOperation extends AbstractMNodeOperation {

    /**
     * Copies the users, groups and organizations of the given runtime into the security directory
     * (.tfcache/objects/sys/security) of a managed node.
     */
    protected static void copySecurity(RuntimeContext context, String toPath) throws Exception {
        context.securityManagerImpl.copyStore(toPath);
    }
}
