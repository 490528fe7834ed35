/*
 * Restarts a running acceptor: it stops it, reloads it by name from its factory, then starts the
 * reloaded instance. An acceptor that is not started is rejected with a FabricException. Started
 * acceptors stay in completion suggestions because they are the only valid targets.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.slex.lang.DSLStatement;

public class RestartAcceptorOperation extends AbstractSingleAcceptorOperation {

    public final static String NAME = "restart acceptor";

    public RestartAcceptorOperation() {
        super(NAME, "Restarts the specified acceptor.");
    }

    @Override
    protected void doOperation(Definition definition, AcceptorFactory factory, Acceptor acceptor) throws Exception {
        if (!acceptor.isStarted())
            throw new FabricException("Acceptor is not started.");
        // The stop happens before the reload, so the old instance is no longer running when the
        // new one starts. The started object is the one loadAcceptor returns, not the passed-in
        // instance.
        acceptor.stop();
        acceptor = factory.loadAcceptor(acceptor.getName());
        acceptor.start();
    }

    @Override
    boolean skipStartedAcceptorsInCompletionList() {
        return false;
    }

    @Override
    public AbstractSingleAcceptorOperation.Definition createDefinition(AbstractSingleAcceptorOperation.Definition.Protocol protocol, String acceptorName, DSLStatement statement) {
        return new AbstractSingleAcceptorOperation.Definition(NAME, protocol, acceptorName);
    }
}
