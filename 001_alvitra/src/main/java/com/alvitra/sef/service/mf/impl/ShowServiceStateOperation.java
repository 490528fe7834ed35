/*
 * Implements the show service state command, which takes no arguments and answers with the string
 * form of the service state read from callable at the moment of the call.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ShowServiceStateOperation extends AbstractServiceOperation {
    /**
     * Command name.
     */
    public static final String NAME = "show service state";
    
    /**
     * Constructs a new show state operation statement.
     */
    public ShowServiceStateOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SHOW SERVICE STATE");
        syntax.setDescription("Returns state of the service.");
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
        // The state is read on every call, and its toString() text is the whole response.
        return new SLResponse(callable.getState().toString());
    }
}
