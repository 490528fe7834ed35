package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.MFSession;

/**
 * Base class for activator connections that invoke session commands.
 */
public abstract class AbstractActivatorConnection {

protected AbstractActivatorConnection() {
}

/**
 * Invokes a command in the session context.
 * @param responseProvider The DSL provider.
 * @param session The current user session.
 * @param command The command wrapper.
 * @param timeout The timeout.
 * @return The response object, or null if the command could not be invoked.
 */
protected SLResponse invokeSessionCommand(DSLProvider responseProvider,
                                          MFSession session,
                                          Object command,
                                          long timeout) throws Exception {
    // Only the two wrapper types are handled; any other object, null included, makes this method
    // return null.
    if (command instanceof SLTextWrapper) {
        SLStatement statement = responseProvider.parse(((SLTextWrapper) command).getText(), session);
        // A null parse result means the text was not a recognised command, and the method falls
        // through to return null.
        if (statement != null) {
            // The command was parsed.
            return doInvokeCommand(responseProvider, statement, session, timeout);
        }
    } else if (command instanceof SLStatementWrapper) {
        return doInvokeCommand(responseProvider, ((SLStatementWrapper) command).getStatement(), session, timeout);
    }
    return null;
}

/**
 * Invokes the parsed command.
 * @param responseProvider The DSL provider.
 * @param statement The parsed command object.
 * @param session The current user session.
 * @param timeout The timeout.
 */
private SLResponse doInvokeCommand(DSLProvider responseProvider,
                                   SLStatement statement,
                                   MFSession session,
                                   long timeout) throws Exception {
    // The statement runs only if the provider reports an operation visible to this session;
    // otherwise the caller gets null, as with an unparsed command.
    Operation operation = responseProvider.getVisibleOperation(statement, session);
    return (operation != null) ? operation.invoke(statement, session, timeout) : null;
}

}
