/*
 * Implements the start service command, which takes no arguments. invoke asks the runtime's
 * service manager to start the service held in callable, using a key built from its type and name.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class StartServiceOperation extends AbstractServiceOperation {
    /**
     * Command name.
     */
    public static final String NAME = "start service";
    
    /**
     * Constructs a new start service operation statement.
     */
    public StartServiceOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("START SERVICE");
        syntax.setDescription("Starts the service.");
    }
    
    /**
     * Constructed SL statement
     */
    public class Definition extends AbstractSLStatement {
        /**
         * Definition is a non-static inner class, so each instance keeps a reference to the
         * operation that created it.
         */
        public Definition() {
            super(NAME);
        }
        
        /**
         * Returns the same NAME constant that was passed to the superclass constructor.
         */
        public String getName() {
            return NAME;
        }
    }
    
    /**
     * @see com.alvitra.slex.lang.DSLStatement
     */
    public SLStatement convertDslToSl(DSLStatement statement)
        throws ParsingException {
        // The parsed statement is not read, because the command has no parameters.
        return new Definition();
    }
    
    /**
     * @see com.alvitra.sdo.operation.SLStatement
     */
    public SLResponse invoke(SLStatement stmt, MFSession session, long timeout)
        throws Exception {
        // The service key is the type, a dot and the name, so a service of type t named n is
        // started as "t.n".
        RuntimeContext.getInstance().getServiceManager().startService(
            callable.getType() + "." + callable.getName());
        // An empty response is returned once startService returns. Any exception it throws
        // propagates out of invoke.
        return new SLResponse();
    }
}
