/*
 * Defines the "set session timeout" command. A seconds value parsed by convertDslToSl is stored in
 * a Definition, and invoke passes it to callable.setSessionTimeout in milliseconds. Per the
 * description, this setting is not persistent, while the reply timeout is.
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
 * DSL: set session timeout {@literal <timeout>}
 */
public class SetSessionTimeoutOperation extends AbstractSessionOperation
{
    private static final String NAME = "set session timeout";

    SetSessionTimeoutOperation()
    {
        createDSLSyntax(NAME);
        // The range 0..Integer.MAX_VALUE rejects negative values at syntax level; 0 is accepted.
        syntax.setAction("SET SESSION TIMEOUT").addActionParameter(new IntegerParameter("timeout").setRange(0, Integer.MAX_VALUE));
        syntax.setDescription("Sets the wait time (in seconds) for a reply to SLANG request in dataspace or service session.\n"
                + "Default is the same as reply timeout (30 seconds).\n"
                + "Session timeout is not persistent.");
        syntax.setExamples(NAME + " 60");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // Integer.parseInt turns "60" into 60, which widens to long in Definition.
        return new Definition(Integer.parseInt(dsl.getParameter("timeout").getValue()));
    }

    /**
     * The product is computed in long through the 1000L literal, so 60 becomes 60000 ms, and the
     * maximum int value cannot overflow.
     */
    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // convert seconds to milliseconds
        callable.setSessionTimeout(((Definition)sl).timeout * 1000L);
        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
        /**
         * Seconds as given by the user; the millisecond value is computed only in invoke.
         */
        private long timeout;

        Definition(long timeout)
        {
            super(NAME);

            this.timeout = timeout;
        }
    }
}
