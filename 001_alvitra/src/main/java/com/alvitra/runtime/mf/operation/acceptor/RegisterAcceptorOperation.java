/*
 * Handles the register acceptor command. The parsed statement becomes a Definition holding the
 * protocol, the acceptor name and whether the system modifier was given. invoke hands that
 * Definition to the protocol's factory. If the repository already holds a configuration under that
 * name, the factory registers it from there. Otherwise a new acceptor is created, given default
 * HTTP rules when asked, and then registered. Completion offers protocol-qualified names of
 * repository objects that are not registered yet.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorApplicationsUtils;
import com.alvitra.sef.network.mf.admin.AbstractAcceptorFactory;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManager;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.List;

public class RegisterAcceptorOperation extends AbstractSingleAcceptorOperation {

    public final static String NAME = "register acceptor";

    public RegisterAcceptorOperation() {
        super(NAME, "Loads the specified acceptor configuration from the repository and registers this acceptor in the current node."
                + "\nCreates and registers a new acceptor with default parameters if the configuration does not exist in the repository."
                + "\nIf system option is specified, default rules for OS and RTAI applications will be added to HTTP acceptor configuration.");
    }

    @Override
    void setSyntax(String name) {
        // The action keyword is the upper-cased operation name, REGISTER ACCEPTOR. It is followed
        // by the acceptor parameter and a system modifier, which createDefinition later reads with
        // existsModifier.
        syntax.setAction(name.toUpperCase());
        addActionParameter();
        syntax.addModifier(new Modifier("system", false));
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Walks every registered factory and lists the objects stored under that factory's
        // repository namespace. Each unregistered object is offered as PROTOCOL.name; for example,
        // protocol HTTP and stored object web1 give HTTP.web1. Any exception ends the walk
        // quietly, so the list keeps whatever was added before it and may be partial or empty.
        AcceptorFactory factory;
        try {
            AcceptorFactoryManager afm = callable.getAcceptorManager();
            for (String fa : afm.listRegisteredFactories()) {
                factory = afm.lookupFactory(fa);

                // offer only repository objects that are not registered yet
                for (String ro : RepositoryUtils.listObjects(factory.getNamespace())) {
                    if (!factory.isAcceptorRegistered(ro)) {
                        completions.add(factory.getAcceptorProtocol().name() + "." + ro);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long txTmo) throws Exception {
        // This cast depends on createDefinition below, which builds this class's own Definition
        // with the system flag.
        Definition oper = (Definition) definition;

        AbstractAcceptorFactory factory = (AbstractAcceptorFactory) getFactory(oper);
        final String acceptorName = oper.getAcceptorName();
        // A stored configuration wins: it is registered by name as it is, and the system modifier
        // has no effect on this path.
        if (factory.existsObject(acceptorName)) {
            factory.registerAcceptor(acceptorName);
        } else {
            Acceptor acceptor = factory.createAcceptor(acceptorName);

            // Default rules go only into a newly created acceptor that is an HTTPAcceptor and was
            // requested with the system modifier. If adding them throws, the exception is logged
            // and the acceptor is still registered.
            if (acceptor instanceof HTTPAcceptor && oper.isSystem()) {
                try {
                    HTTPAcceptorApplicationsUtils.addRulesForOsAndDash(((HTTPAcceptor)acceptor).getConfiguration());
                } catch (Exception e) {
                    Trace.logException(AlterAcceptorOperation.class, e, true);
                }
            }

            factory.registerAcceptor(acceptor);
        }
        return new SLResponse();
    }

    @Override
    public Definition createDefinition(AbstractSingleAcceptorOperation.Definition.Protocol protocol, String acceptorName, DSLStatement statement) {
        // system is true only when the statement carries the system modifier.
        return new Definition(NAME, protocol, acceptorName, statement.existsModifier("system"));
    }

    /**
     * Extends the base definition with the system flag, which is fixed at construction and read by
     * invoke.
     */
    public static class Definition extends AbstractSingleAcceptorOperation.Definition {
        private final boolean system;

        Definition(String operation, Protocol protocol, String acceptorName, boolean system) {
            super(operation, protocol, acceptorName);
            this.system = system;
        }

        public boolean isSystem() {
            return system;
        }
    }
}
