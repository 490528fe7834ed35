/*
 * Defines the "set reply timeout" command. A seconds value parsed by convertDslToSl is stored in a
 * Definition, and invoke hands it to callable.setReplyTimeout in milliseconds, then returns an
 * empty SLResponse. Per the description, the setting survives tool restarts, which is handled
 * outside this class.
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
 * DSL: set reply timeout {@literal <timeout>}
 */
class SetReplyTimeoutOperation extends AbstractSessionOperation
{
    private static final String NAME = "set reply timeout";

    SetReplyTimeoutOperation()
    {
        createDSLSyntax(NAME);
        // The range 0..Integer.MAX_VALUE allows 0 but rejects negative values before parsing.
        syntax.setAction("SET REPLY TIMEOUT").addActionParameter(new IntegerParameter("timeout").setRange(0, Integer.MAX_VALUE));
        syntax.setDescription("Sets the wait time (in seconds) for a reply to SLANG request.\n"
                + "Default is 30 seconds.\n"
                + "This timeout is persistent between slang tool restarts.");
        syntax.setExamples(NAME + " 60");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // The int result widens to long when it is passed into Definition.
        return new Definition(Integer.parseInt(dsl.getParameter("timeout").getValue()));
    }

    /**
     * The multiplication uses the 1000L literal on a long field, so even Integer.MAX_VALUE seconds
     * gives about 2.1e12 ms without overflow; for example, 60 becomes 60000.
     */
    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // convert seconds to milliseconds
        callable.setReplyTimeout(((Definition)sl).timeout * 1000L);

        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * Timeout in seconds, held as long so that the scaling in invoke is done in 64-bit
         * arithmetic.
         */
        private long timeout;

        Definition(long timeout)
        {
            super(NAME);

            this.timeout = timeout;
        }
    }
}
