package com.alvitra.sef.network.http.server.jetty.sysint;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.slang.SLSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The class SysInitScriptExecutor is responsible for script execution.
 * <p/>
 */
public class SysInitScriptExecutor
{
    /**
     * SL accessor to be used while execution of statements
     */
    private SLSession slSession;

    /**
     * Flag if at statement fail should immediate scripts process interruption
     */
    private boolean interruptOnFail = true;

    /**
     * Constructor.
     *
     * @param accessor - SL accessor to be used while execution of statements.
     */
    public SysInitScriptExecutor(final SLSession accessor)
    {
        // The session is borrowed and never closed here; the caller owns it and closes it.
        this.slSession = accessor;
    }

    /**
     * @param interruptOnFail - if at statement fail should immediate scripts process interruption.
     */
    public void setInterruptOnFail(final boolean interruptOnFail)
    {
        // When false, execute collects every failing statement and continues with the next one.
        this.interruptOnFail = interruptOnFail;
    }

    /**
     * The method executes all statements from reader. The result consists of exceptions for which error occur.
     * If flag interruptOnFail is true the execution of script will be terminated at first statement execution failure.
     *
     * @param reader - script statements reader.
     * @return list of error exceptions which occur at statements execution.
     * @throws SysInitScriptExecutorException
     */
    public List<SysInitScriptExecutorException> execute(final SysInitScriptReader reader) throws SysInitScriptExecutorException
    {
        // This stays empty when every statement succeeds, or when interruptOnFail makes the first
        // failure throw.
        final List<SysInitScriptExecutorException> result = new ArrayList<SysInitScriptExecutorException>();
        while (reader.hasNext())
        {
            String statement = reader.next();
            try
            {
                // Each statement has its own 30000 ms (30 s) timeout.
                final SLResponse response = slSession.slangRequest(statement, 30000);
                // A response that is not OK is turned into a throw so the catch below handles both
                // failure sources the same way.
                if (!response.isOK())
                {
                    if (response.getException() != null)
                    {
                        throw response.getException();
                    }
                    else
                    {
                        throw new SysInitScriptExecutorException(response.getText(), null);
                    }
                }
            }
            catch (final Throwable exception)
            {
                // The cause, when present, is reported in place of the wrapper, so a wrapped SL
                // error shows its own message.
                final Throwable cause = exception.getCause();
                final SysInitScriptExecutorException scriptException;
                scriptException = new SysInitScriptExecutorException(cause != null ? cause.getMessage() : exception.getMessage(),
                        cause != null ? cause : exception);
                scriptException.setLine(statement);
                // The position comes from the reader's last statement, so it must be read before
                // reader.hasNext() is called again.
                scriptException.setLineNumber(reader.getLastStatementLineNumber());
                scriptException.setPositionInLine(reader.getLastStatementPositionInLine());
                if (interruptOnFail) throw scriptException;
                result.add(scriptException);
            }
        }
        return result;
    }
}
