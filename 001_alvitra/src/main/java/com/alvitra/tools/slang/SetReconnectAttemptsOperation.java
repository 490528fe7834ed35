/*
 * Defines the "set reconnect attempts" command. The constructor registers a syntax with one
 * integer parameter, convertDslToSl parses that parameter into a Definition, and invoke hands the
 * stored count to callable.setReconnectAttempts and returns an empty SLResponse. This class makes
 * no session request.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IntegerParameter;

/**
 * DSL: set reconnect attempts {@literal <attempts>}
 */
class SetReconnectAttemptsOperation extends AbstractSessionOperation
{
    private static final String NAME = "set reconnect attempts";

    SetReconnectAttemptsOperation()
    {
        createDSLSyntax(NAME);
        // No setRange is applied here, unlike the timeout commands, so negative numbers pass the
        // syntax; the description gives negative values the meaning "no limit".
        syntax.setAction("SET RECONNECT ATTEMPTS").addActionParameter(new IntegerParameter("Attempts"));
        syntax.setDescription("Sets a number of reconnect attempts after connection break.\n"
                + "Default is -1.\n"
                + "Negative value means that a number of reconnect attempts is not limited (until successful connecting).");
        syntax.setExamples(NAME + " 3");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // Integer.parseInt turns "3" into 3 and throws NumberFormatException for text such as
        // "3.5".
        return new Definition(Integer.parseInt(dsl.getParameter("Attempts").getValue()));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // The cast relies on sl having been built by this class's convertDslToSl.
        callable.setReconnectAttempts(((Definition)sl).reconnectAttempts);

        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * Count carried from parsing to invoke, for example -1 from the default or 3 from the
         * example.
         */
        private int reconnectAttempts;

        Definition(int reconnectAttempts)
        {
            super(NAME);

            this.reconnectAttempts = reconnectAttempts;
        }
    }
}
