/*
 * Unregisters an acceptor from its factory by name. While the acceptor is started the command
 * refuses with a FabricException, so a running acceptor must be stopped first.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.slex.lang.DSLStatement;

public class UnregisterAcceptorOperation extends AbstractSingleAcceptorOperation {

    public final static String NAME = "unregister acceptor";

    public UnregisterAcceptorOperation() {
        super(NAME, "Unregisters the specified acceptor and removes its configuration from the Repository.");
    }

    @Override
    protected void doOperation(Definition definition, AcceptorFactory factory, Acceptor acceptor) throws Exception {
        // The started check runs before anything else, so a failed command leaves a running
        // acceptor registered and its configuration untouched.
        if (acceptor.isStarted())
            throw new FabricException("Acceptor is started.");
        factory.unregisterAcceptor(acceptor.getName());
    }

    @Override
    public AbstractSingleAcceptorOperation.Definition createDefinition(AbstractSingleAcceptorOperation.Definition.Protocol protocol, String acceptorName, DSLStatement statement) {
        return new AbstractSingleAcceptorOperation.Definition(NAME, protocol, acceptorName);
    }
}
