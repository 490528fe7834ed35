/*
 * Implements the stop service command, which takes no arguments. invoke asks the runtime's service
 * manager to stop the service held in callable, identified by a type.name key.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class StopServiceOperation extends AbstractServiceOperation {
    /**
     * Command name.
     */
    public static final String NAME = "stop service";
    
    /**
     * Constructs a new stop service operation statement.
     */
    public StopServiceOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("STOP SERVICE");
        syntax.setDescription("Stops the service.");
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
        // The key is built the same way as for starting: type, a dot, then name, for example
        // "t.n".
        RuntimeContext.getInstance().getServiceManager().stopService(
            callable.getType() + "." + callable.getName());
        // An empty response is returned once stopService returns. Any exception it throws
        // propagates out of invoke.
        return new SLResponse();
    }
}
