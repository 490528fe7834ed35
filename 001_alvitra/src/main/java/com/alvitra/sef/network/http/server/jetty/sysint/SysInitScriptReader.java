package com.alvitra.sef.network.http.server.jetty.sysint;

import com.alvitra.tools.lexer.BufferUtils;

/**
 * The class SysInitScriptReader is tokenize the script to statements.
 * The statements are separated by the tags 'set delimiter'. The default delimiter is "new line". In order to set custom delimiter
 * the following construction may be used
 * set delimiter ##
 * <p/>
 */
public class SysInitScriptReader
{
    /**
     * Current delimiter
     */
    private String delimiter;

    /**
     * Script to be tokenized
     */
    private String script;

    /**
     * Last statement
     */
    private String statement = "";

    /**
     * Current position in script
     */
    private int position = 0;

    /**
     * Position of last statement
     */
    private int lastStatementPosition;

    /**
     * Constructor.
     *
     * @param script - script text to be tokenized.
     */
    public SysInitScriptReader(final String script)
    {
        // Until a "set delimiter" line is met, the delimiter is null and each line is one
        // statement.
        this.script = script;
    }

    /**
     * The method reads the next statement from the script.
     *
     * @return true if a statement is available.
     */
    public boolean hasNext()
    {
        statement = null;
        // Leading blanks and comments are skipped before a statement, so blank or comment-only
        // scripts give no statements.
        position = BufferUtils.skipSpacesAndCommends(script, position);
        if (position >= script.length()) return false;
        String line;
        lastStatementPosition = position;
        line = readLine();
        // A "set delimiter" line is consumed here and is never returned as a statement; the
        // statement after it is read at once.
        if (isSetDelimiter(line))
        {
            // The reported position moves past the directive to the real statement start.
            lastStatementPosition = position;
            position = BufferUtils.skipSpacesAndCommends(script, position);
            if (position >= script.length()) return false;
            line = readLine();
        }
        if (delimiter == null || delimiter.length() == 0)
        {
            statement = line;
        }
        else
        {
            // A directive on the last line leaves a null line; the reader then reports that no
            // statement is left.
            if (line == null) return false;
            StringBuilder sb_statement = new StringBuilder();
            do
            {
                if (sb_statement.length() > 0) sb_statement.append("\n");
                // A statement runs until a line ending with the delimiter. With "##", the lines
                // "a" and "b ##" give "a\nb ". With no closing delimiter, the statement takes the
                // rest of the script.
                if (line.endsWith(delimiter))
                {
                    sb_statement.append(line.substring(0, line.length() - delimiter.length()));
                    break;
                }
                sb_statement.append(line);
                line = readLine();
            }
            while (line != null);
            statement = sb_statement.toString();
        }
        return true;
    }

    /**
     * Returns the statement prepared by hasNext() and clears it, so a second call without
     * hasNext() returns null.
     */
    public String next()
    {
        try
        {
            return statement;
        }
        finally
        {
            statement = null;
        }
    }

    /**
     * The method detects "set delimiter" statement.
     *
     * @param line - input line.
     * @return true if "set delimiter".
     */
    private boolean isSetDelimiter(final String line)
    {
        final String setDelimiter = "set delimiter";
        // The match is not case-sensitive, but the text after the keyword must start with
        // whitespace or be empty. For example, "set delimiterX" is not a directive.
        if (line.toLowerCase().startsWith(setDelimiter))
        {
            delimiter = line.substring(setDelimiter.length());
            if (delimiter.length() == 0 || Character.isWhitespace(delimiter.charAt(0)))
            {
                // "set delimiter" with nothing after it empties the delimiter, which returns to
                // one statement per line.
                delimiter = delimiter.trim();
                return true;
            }
        }
        return false;
    }

    /**
     * The method reads line from current recursor position.
     *
     * @return - input line.
     */
    private String readLine()
    {
        // A null result means end of script, and callers treat it that way.
        if (position >= script.length()) return null;
        int crPosition = -1;
        int newLinePosition = -1;
        final int startPosition = position;
        while (position < script.length())
        {
            final char c = script.charAt(position);
            if (c == '\r')
            {
                // Only the first '\r' of a run just before '\n' is kept, so "a\r\r\n" gives "a"
                // and the whole CRLF pair is cut off.
                if (crPosition == -1) crPosition = position;
            }
            else if (c == '\n')
            {
                if (crPosition == -1) newLinePosition = position;
                else newLinePosition = crPosition;
                position++;
                break;
            }
            else
            {
                // A '\r' followed by text is not a line end, so the '\r' stays inside the line.
                crPosition = -1;
            }
            position++;
        }
        String line = null;
        if (newLinePosition == -1)
        {
            // The last line has no terminator and runs to the end of the script; trailing '\r'
            // characters there are kept.
            line = script.substring(startPosition);
        }
        else
        {
            line = script.substring(startPosition, newLinePosition);
        }
        return line;
    }

    /**
     * @return position of last statement.
     */
    public int getLastStatementPosition()
    {
        return lastStatementPosition;
    }

    /**
     * @return line number of last statement position.
     */
    public int getLastStatementLineNumber()
    {
        return BufferUtils.getLineNumber(script, lastStatementPosition);
    }

    /**
     * @return position in line of last statement.
     */
    public int getLastStatementPositionInLine()
    {
        return BufferUtils.getPositionInLine(script, lastStatementPosition);
    }
}
