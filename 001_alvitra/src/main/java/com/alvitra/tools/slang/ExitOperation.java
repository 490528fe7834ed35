/*
 * Implements the parameterless "exit" command, also accepted as "QUIT". invoke tells the inherited
 * callable to exit and returns an AbstractSLANGTool.IgnoredResponse instead of a result. The
 * Definition carries only the command name.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSLANGTool;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class ExitOperation extends AbstractSessionOperation {
    private static final String NAME = "exit";


    ExitOperation() {
        createDSLSyntax(NAME); //defines the operation syntax

        syntax.setAction("EXIT");

        // The alias lets "quit" run this same operation.
        syntax.setAlias("QUIT");

        syntax.setDescription("Exits the tool.");
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession mfSession, long serRef) throws Exception {

        callable.exit();

        return new AbstractSLANGTool.IgnoredResponse( );
    }

    @Override
    public SLStatement convertDslToSl( DSLStatement dsl ) throws ParsingException 
    {
        return new Definition();
    }


    static class Definition extends AbstractSLStatement {
        Definition() {
            super(NAME);
        }
    }
}
