/*
 * Implements the parameterless "disconnect" command. invoke asks the inherited callable to
 * disconnect and returns an AbstractSLANGTool.IgnoredResponse rather than a result set or message.
 * The Definition carries only the command name.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSLANGTool;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class DisconnectOperation extends AbstractSessionOperation {
    private static final String NAME = "disconnect";


    DisconnectOperation() {
        createDSLSyntax(NAME); //defines the operation syntax

        syntax.setAction("DISCONNECT");

        syntax.setDescription("Disconnects from the sysplex.");
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession mfSession, long serRef) throws Exception {

        callable.disconnect();

        return new AbstractSLANGTool.IgnoredResponse( );
    }

    @Override
    public SLStatement convertDslToSl( DSLStatement dsl ) throws ParsingException
    {
        // The command has no parameters, so the parsed statement is not inspected.
        return new Definition();
    }


    static class Definition extends AbstractSLStatement {
        Definition() {
            super(NAME);
        }
    }
}
