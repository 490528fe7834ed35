package com.alvitra.sef.network.http.server.jetty.sysint;

import com.alvitra.tools.parser.AbstractParserException;

/**
 * The class SysInitScriptExecutorException is responsible for reporting script statement execution errors.
 * <p/>
 */
public class SysInitScriptExecutorException extends AbstractParserException
{

    /**
     * Constructor.
     *
     * @param errorMesssage - message will be saved as exception message.
     * @param cause         - encapsulated throwable
     */
    public SysInitScriptExecutorException(final String errorMesssage, final Throwable cause)
    {
        // cause may be null when the SL response had no exception, only text.
        super(errorMesssage, cause);
    }
}
