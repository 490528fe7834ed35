/*
 * Implements the "echo" command, which takes a single string parameter named message.
 * convertDslToSl stores that value in a Definition. invoke returns it as the response text,
 * unchanged.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.StringParameter;

class EchoOperation extends AbstractSessionOperation {
    private static final String NAME = "echo";


    EchoOperation() {
        createDSLSyntax(NAME); //defines the operation syntax

        //Action parameter is mandatory parameter that precedes operation parameters and modifiers
        syntax.setAction("ECHO")
        //Declares operation parameter
                .addParameter( new StringParameter("message"));

        syntax.setDescription("Shows the specified message to the display.");

        syntax.setExamples("echo 'Operation completed.'");
    }


    @Override
    public SLStatement convertDslToSl( DSLStatement dsl ) throws ParsingException
    {
        // The value is taken as parsed and not trimmed or validated. The parameter name must match
        // the one declared in the constructor.
        return new Definition( dsl.getParameter("message").getValue() );
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession mfSession, long serRef) throws Exception {
        // The cast assumes the statement came from convertDslToSl above, so other SLStatement
        // types would fail with a ClassCastException.
        return new SLResponse(((Definition) definition).getMessage());
    }

    /**
     * Holds the message between parsing and invocation. The field is set only in the constructor.
     */
    static class Definition extends AbstractSLStatement {
        private String message;

        Definition( String message )
        {
            super(NAME);
            this.message = message;
        }

        public String getMessage() { return message; }
    }
}
