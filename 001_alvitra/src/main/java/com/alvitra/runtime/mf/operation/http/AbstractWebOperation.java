/*
 * Base for web operations: tags the syntax as http and web. It offers a helper that authorizes the
 * session before handing out the HTTP authentication manager. It also holds a shared parser for
 * statements that name an object by ID, name and owner.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.network.http.server.authentication.runtime.HTTPAuthenticationManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

public abstract class AbstractWebOperation extends AbstractOperation<RuntimeContext> {

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.http);
        syntax.addTag(OperationTag.web);
    }

    protected HTTPAuthenticationManager getHTTPAuthenticationManager(MFSession session) {
        return getHTTPAuthenticationManager(callable, session);
    }

    /**
     * Authorization runs on every call, before the manager is returned, so each caller gets the
     * manager only after the session has been checked.
     */
    protected static HTTPAuthenticationManager getHTTPAuthenticationManager(RuntimeContext callable, MFSession session) {
        HTTPAuthenticationManager manager = callable.getHTTPAuthenticationManager();
        manager.authorize(session);
        return manager;
    }

    public static class IdNameOwnerDefinition {
        /**
         * Unlike name and owner, id is not final.
         */
        String id;
        final String name;
        final String owner;

        public IdNameOwnerDefinition(String id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }

        /**
         * "ID1" is always read, while Name and Owner fall back to "Name1" and "Owner1". For
         * example, if "Name" is absent, the value of "Name1" becomes the name.
         */
        public static IdNameOwnerDefinition parse(DSLStatement statement) {
            return new AbstractWebOperation.IdNameOwnerDefinition(
                    statement.getParameter("ID1").getValue(),
                    statement.getParameter("Name").isPresent() ? statement.getParameter("Name").getValue() : statement.getParameter("Name1").getValue(),
                    statement.getParameter("Owner").isPresent() ? statement.getParameter("Owner").getValue() : statement.getParameter("Owner1").getValue()
            );
        }
    }
}
