package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * DESCRIBE CLIENT without a client id: shows the tool's own client. For a standard session the
 * node describes the client, and the tool adds its session settings; special and anonymous
 * sessions show the tool's settings only. With a client id the command goes to the node.
 */
class DescribeClientOperation extends AbstractSessionOperation
{
    private static final String NAME = com.alvitra.sef.dispatcher.DescribeClientOperation.NAME;

    DescribeClientOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE CLIENT");
        syntax.setDescription("Shows information about the current session's client.");
    }

    @Override
    public boolean isVisible(MFSession session)
    {
        return callable.isConnected();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        RowSet result;

        if (!callable.isSpecial() && !callable.isAnonymous())
        {
            SLResponse response = callable.invokeSessionRequest(NAME + " " +
                    ModeratorUtils.makeComponentFullName(callable.getNodeName(), callable.getConnection()));
            if (!response.isOK())
                return response;
            result = response.getRowSet();
        }
        else
            result = new RowSet(createSimpleResultDescriptor());

        callable.fillSessionInfo(result);
        return new SLResponse(result);
    }

    static class Definition extends AbstractSLStatement
    {
        Definition()
        {
            super(NAME);
        }
    }
}
