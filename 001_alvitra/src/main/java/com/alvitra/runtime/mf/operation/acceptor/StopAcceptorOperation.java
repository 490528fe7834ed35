/*
 * Stops a running acceptor in place, rejecting one that is not started with a FabricException.
 * Unlike start and restart, it does not reload the acceptor from its factory.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.slex.lang.DSLStatement;

public class StopAcceptorOperation extends AbstractSingleAcceptorOperation {

    public final static String NAME = "stop acceptor";

    public StopAcceptorOperation() {
        super(NAME, "Stops the specified acceptor.");
    }

    @Override
    protected void doOperation(Definition definition, AcceptorFactory factory, Acceptor acceptor) throws Exception {
        if (!acceptor.isStarted())
            throw new FabricException("Acceptor is not started.");
        acceptor.stop();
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
