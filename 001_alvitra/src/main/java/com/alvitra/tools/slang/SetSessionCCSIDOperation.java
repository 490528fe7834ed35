/*
 * Defines the "set session ccsid" command. It forwards the user's original statement text to the
 * session and, only when the reply is OK, sets the tool's console charset to the same name.
 * convertDslToSl keeps the whole DSLStatement so invoke can both resend it and reread the ccsid
 * parameter. The command is offered only on Windows with a connected, non-anonymous SLANGTool.
 */
package com.alvitra.tools.slang;

import com.alvitra.lib.utils.JVM;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.nio.charset.Charset;

class SetSessionCCSIDOperation extends AbstractSessionOperation
{
    public static final String NAME = "set session ccsid";

    SetSessionCCSIDOperation()
    {
        createDSLSyntax(NAME);

        // A free-form string with no validation at parse time; the name is first resolved by
        // Charset.forName inside invoke.
        syntax.setAction("SET SESSION CCSID").addActionParameter(new StringParameter("ccsid"));
        syntax.setDescription("Sets default session CCSID(Coded Character Set ID). Session CCSID overloads default datastore CCSID.\n"
                + "CCSID is used in file operations like read/write file and directory table operations\n"
                + "where characters encoding/decoding is needed.");
        syntax.setExamples(NAME + " 'UTF-8'");
    }

    /**
     * All four conditions must hold; the instanceof test runs before the connection checks because
     * && short-circuits.
     */
    @Override
    public boolean isVisible(MFSession session)
    {
        // only applicable when the tool runs on Windows
        return JVM.isWindowsOS() && callable instanceof SLANGTool && callable.isConnected() && !callable.isAnonymous();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // Keeping the raw statement lets invoke send the exact text the user typed.
        return new Definition(dsl);
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        Definition def = (Definition)sl;

        // The session request comes first, so the local charset changes only after the session
        // accepts the CCSID.
        SLResponse sr = callable.invokeSessionRequest(def.statement.getOriginalStatement());
        if (sr.isOK())
        {
            // Charset.forName resolves a name such as 'UTF-8', and throws
            // IllegalCharsetNameException or UnsupportedCharsetException for names the JVM does
            // not know.
            callable.setConsoleCCSID(Charset.forName(def.statement.getParameter("ccsid").getValue()));
        }
        // Returns the session's own response either way, so a rejection reaches the caller
        // unchanged.
        return sr;
    }

    static class Definition extends AbstractSLStatement
    {
        private DSLStatement statement;

        Definition(DSLStatement statement)
        {
            super(NAME);

            this.statement = statement;
        }
    }
}
