/*
 * Defines the "whoami" command, which answers with callable.getUserName as the response text. The
 * command is visible only while the tool is connected.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * DSL: whoami
 */
class WhoamiOperation extends AbstractSessionOperation
{
    private static final String NAME = "whoami";

    WhoamiOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("WHOAMI");
        syntax.setDescription("Shows a name of the session's user.");
    }

    @Override
    public boolean isVisible(MFSession session)
    {
        // Hidden until a connection exists.
        return callable.isConnected();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession ms, long timeout) throws Exception
    {
        // Answered from the user name the callable holds, with no session request.
        return new SLResponse(callable.getUserName());
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // The Definition carries only the command name, since the command takes no parameters.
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
