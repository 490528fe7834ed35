/*
 * Defines the "set reconnect interval" command. The constructor registers one long parameter
 * limited to positive values, convertDslToSl parses it into a Definition, and invoke passes it to
 * callable.setReconnectInterval before returning an empty SLResponse. The value stays in seconds
 * throughout this class.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.LongParameter;

/**
 * DSL: set reconnect interval {@literal <seconds>}
 */
class SetReconnectIntervalOperation extends AbstractSessionOperation
{
    private static final String NAME = "set reconnect interval";

    SetReconnectIntervalOperation()
    {
        createDSLSyntax(NAME);
        // The range 1..Long.MAX_VALUE rejects 0 and negative values at syntax level, so the
        // interval is at least one second.
        syntax.setAction("SET RECONNECT INTERVAL").addActionParameter(new LongParameter("Interval").setRange(1L, Long.MAX_VALUE));
        syntax.setDescription("Sets a time (in seconds) between successive reconnect attempts after connection break.\n"
                + "Default is 30 seconds.");
        syntax.setExamples(NAME + " 10");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // Long.parseLong turns "10" into 10L, which has already passed the range check.
        return new Definition(Long.parseLong(dsl.getParameter("Interval").getValue()));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // Passed on in seconds unchanged, unlike the timeout commands, which multiply by 1000.
        callable.setReconnectInterval(((Definition)sl).reconnectInterval);

        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * Seconds between attempts, always at least 1 given the syntax range.
         */
        private long reconnectInterval;

        Definition(long reconnectInterval)
        {
            super(NAME);

            this.reconnectInterval = reconnectInterval;
        }
    }
}
