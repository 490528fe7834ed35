/*
 * Handles SHOW VERSION, which takes no parameters. The parsed command becomes an empty Definition,
 * and invoke captures the banner that callable prints, returning that text as the response.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

class ShowVersionOperation extends AbstractActivatorOperation {
    public static final String NAME = "show version";

    public ShowVersionOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("SHOW VERSION");
        syntax.setDescription("Shows information about the version of Activator.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new ShowVersionOperation.Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The banner is printed into a PrintStream over a byte buffer instead of the console, so
        // its text can be sent back. toString decodes the buffer with the platform default
        // charset.
        callable.printBanner(new PrintStream(result));
        return new SLResponse(result.toString());
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
