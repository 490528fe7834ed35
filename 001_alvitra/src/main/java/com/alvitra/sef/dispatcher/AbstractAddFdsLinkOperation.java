package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.mf.operation.discovery.AbstractDiscoveryOperation;

/**
 * <p>Base class for the operation that adds an FDS link.</p>
 */
public abstract class AbstractAddFdsLinkOperation
extends AbstractDiscoveryOperation {

protected AbstractAddFdsLinkOperation() {
    // Both flags of the discovery operation base are set to true for this operation.
    super(true, true);
}

/**
 * <p>Attaches the node through <code>AttachNodeOperation</code>.</p>
 */
protected void doAttach() throws Exception {

    // callable is the context held by the discovery operation base and is passed on unchanged.
    AttachNodeOperation.invoke(callable);

}

}
