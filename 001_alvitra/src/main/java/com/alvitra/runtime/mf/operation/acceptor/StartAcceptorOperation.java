/*
 * Starts an acceptor that is not running and rejects an already started one with a
 * FabricException. Before starting, the acceptor is reloaded by name from its factory. The
 * instance that loadAcceptor returns is the one started, so only the name of the passed-in
 * acceptor is used.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.slex.lang.DSLStatement;

public class StartAcceptorOperation extends AbstractSingleAcceptorOperation {

    public final static String NAME = "start acceptor";

    public StartAcceptorOperation() {
        super(NAME, "Starts the specified acceptor.");
    }

    @Override
    protected void doOperation(Definition definition, AcceptorFactory factory, Acceptor acceptor) throws Exception {
        if (acceptor.isStarted())
            throw new FabricException("Acceptor is already started.");
        // The local variable is reassigned, so the start call below acts on the reloaded instance.
        acceptor = factory.loadAcceptor(acceptor.getName());
        acceptor.start();
    }

    @Override
    public AbstractSingleAcceptorOperation.Definition createDefinition(AbstractSingleAcceptorOperation.Definition.Protocol protocol, String acceptorName, DSLStatement statement) {
        return new AbstractSingleAcceptorOperation.Definition(NAME, protocol, acceptorName);
    }
}
