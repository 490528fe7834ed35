/*
 * Defines a console command that reports whether the associated management node is running. It
 * takes no arguments, so convertDslToSl builds an empty Definition and invoke answers from
 * callable.isMnodeStarted alone.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Shows a state of the associated management node.
 */
class ShowMnodeStateOperation extends AbstractActivatorOperation
{
    public final static String NAME = "show mnode state";

    ShowMnodeStateOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("SHOW MNODE STATE");

        syntax.setDescription("Shows a state of the associated management node.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStmt) throws ParsingException
    {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        // The statement is not consulted. The response text is RUNNING when isMnodeStarted returns
        // true and STOPPED otherwise.
        return new SLResponse(callable.isMnodeStarted() ? "RUNNING" : "STOPPED");
    }

    static class Definition extends AbstractSLStatement
    {
        Definition()
        {
            super(NAME);
        }
    }
}
