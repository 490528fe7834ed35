/*
 * Defines the "show version" command. When the tool is connected and not anonymous, the statement
 * is forwarded to the session and the session's reply is returned. Otherwise the local version is
 * printed through SLANGTool.showVersion and an IgnoredResponse is returned.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSLANGTool;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * DSL: show version
 */
class ShowVersionOperation extends AbstractSessionOperation
{
    private static final String NAME = "show version";

    ShowVersionOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("SHOW VERSION");
        syntax.setDescription("Shows information about a version of the tool.");
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // Both conditions are needed before the session is used; otherwise the local branch runs.
        if (callable.isConnected() && !callable.isAnonymous())
        {
            return callable.invokeSessionRequest(sl);
        }
        // The local branch prints the information directly, and IgnoredResponse is returned in
        // place of a normal reply.
        SLANGTool.showVersion();
        return new AbstractSLANGTool.IgnoredResponse();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // The Definition carries only the command name, which is all the session request needs.
        return new Definition();
    }

    static class Definition extends AbstractSLStatement
    {
        Definition()
        {
            super(NAME);
        }
    }
}
