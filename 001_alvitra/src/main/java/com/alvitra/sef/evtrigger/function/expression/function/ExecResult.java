/*
 * Holds the outcome of running an external command: a return code, captured output and an error
 * message, filled in through a Builder because the constructor is private. Two factory methods
 * build failure results using the negative codes declared here, and getOutputRowSet splits the
 * output into one row per line.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.Trace;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.sql.SQLException;

public class ExecResult
{
    /**
     * The factory methods below set these negative codes: homeDirectoryDoesntExist uses -2 and
     * execCallFailed uses -3.
     */
    public static int DIRECTORY_DOESNOT_EXISTS = -2;
    public static int EXEC_FAIELD = -3;

    public static int EXECUTION_EXCEPTION = -4;

    public static int EXECUTION_INTERRUPTED = -5;

    private int code;
    private String output;
    private String error;

    private ExecResult()
    {
    }

    public static class Builder
    {
        /**
         * The builder writes into this one ExecResult, and build returns that same instance rather
         * than a copy.
         */
        private ExecResult execResult = new ExecResult();

        private Builder()
        {
        }

        public Builder setCode(int code)
        {
            execResult.code = code;
            return this;
        }

        public Builder setOutput(String output)
        {
            execResult.output = output;
            return this;
        }

        public Builder setError(String error)
        {
            execResult.error = error;
            return this;
        }

        public ExecResult build()
        {
            return execResult;
        }
    }

    /**
     * Returns command return code.
     *
     * @return command exit code
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Returns command execution output.
     *
     * @return command execution output
     */
    public String getOutput()
    {
        return output;
    }

    /**
     * Returns command execution error message if command is failed.
     *
     * @return error message.
     */
    public String getError()
    {
        return error;
    }

    /**
     * Build row set where a single column contains the string line of output
     * text.
     *
     * @return output text per line in row set form
     */
    public RowSet getOutputRowSet()
    {
        RowMetaData meta = new RowMetaData();
        meta.addColumn("Output", String.class);
        RowSet rowSet = new RowSet(meta);

        if (output != null)
        {
            int posBegin = 0;
            int posEnd = 0;
            // The first test stores the next newline position in posEnd; when none remains, posEnd
            // is -1 and the second test still sees text left, so the tail becomes a row. For
            // "a\n\nb" the rows are "a", "" and "b"; "a\n" gives only "a"; an empty string gives
            // one empty row, because posEnd starts at 0.
            while (posBegin < output.length() && (posEnd = output.indexOf('\n', posBegin)) != -1 || posBegin < output.length() || (posBegin == 0 && output.length() == 0))
            {
                try
                {
                    if (posEnd == -1)
                    {
                        posEnd = output.length();
                    }
                    rowSet.addToRowSet(new Object[]{output.substring(posBegin, posEnd)});
                    posBegin = posEnd + 1;
                }
                catch (SQLException e)
                {
                    Trace.logException(this, e, true);
                }
            }
        }

        return rowSet;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static ExecResult homeDirectoryDoesntExist(String homeDirName)
    {
        return ExecResult.builder().
                setCode(DIRECTORY_DOESNOT_EXISTS).
                setError("Home directory '" + homeDirName + "' doesn't exist.").build();
    }

    public static ExecResult execCallFailed(Exception e)
    {
        return ExecResult.builder().
                setCode(EXEC_FAIELD).
                setError("Exec call failed: " + e.getMessage()).
                build();
    }
}
