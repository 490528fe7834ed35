package com.alvitra.ds;

import com.alvitra.ds.error.Error;
import com.alvitra.ds.result.Result;
import com.alvitra.tools.parser.ParserPositionalException;

/**
 * The exception of the dataspace engine. Besides the message it carries the SQL state and the
 * error code that reach JDBC clients. The codes made by {@link Error} are negative; the code of
 * an exception made without one is that of the general error. A parser error also carries the
 * line and the position where it was found.
 */
public class DataspaceException extends RuntimeException implements ParserPositionalException {

    private final String state;
    private final int    code;

    /** Rank of a parser error; the parser reports the error of the highest level. */
    private int level;

    /** Set once the exception has been written to the trace. */
    private boolean logged;

    private int    lineNumber;
    private String line;
    private int    positionInLine = -1;

    /** The group and the type of the statement whose execution failed. */
    private int statementGroup;
    private int statementCode;

    public DataspaceException(String message) {
        this(null, message, Error.getStateString(Error.GENERAL_ERROR),
             -Error.GENERAL_ERROR);
    }

    public DataspaceException(String message, Throwable cause) {
        this(cause, message, Error.getStateString(Error.GENERAL_ERROR),
             -Error.GENERAL_ERROR);
    }

    /**
     * Wraps the cause. A dataspace exception keeps its message, state and code.
     */
    public DataspaceException(Throwable cause) {
        this(cause, messageOf(cause), stateOf(cause), codeOf(cause));
    }

    /**
     * Wraps a parser error and keeps its place in the source.
     */
    public DataspaceException(ParserPositionalException cause) {

        this((Throwable) cause);

        setLineNumber(cause.getLineNumber());
        setLine(cause.getLine());
        setPositionInLine(cause.getPositionInLine());
    }

    /**
     * Wraps the cause; the flag tells whether the failure has already been reported.
     */
    public DataspaceException(Throwable cause, boolean logged) {

        this(cause);

        this.logged = logged;
    }

    public DataspaceException(String message, String state, int code) {
        this(null, message, state, code);
    }

    /**
     * The state is that of the code in the error table.
     */
    public DataspaceException(Throwable cause, String message, int code) {
        this(cause, message, Error.getStateString(code), code);
    }

    public DataspaceException(Throwable cause, String message, String state, int code) {

        super(message, cause);

        this.state = state;
        this.code  = code;
    }

    /**
     * Makes the exception of an error result, such as one received from the server.
     */
    public DataspaceException(Result result) {
        this(result.getException(), result.getMainString(), result.getSubString(),
             result.getErrorCode());
    }

    private static String messageOf(Throwable cause) {
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    private static String stateOf(Throwable cause) {
        return cause instanceof DataspaceException
               ? ((DataspaceException) cause).getSQLState()
               : Error.getStateString(Error.GENERAL_ERROR);
    }

    private static int codeOf(Throwable cause) {
        return cause instanceof DataspaceException
               ? ((DataspaceException) cause).getErrorCode()
               : -Error.GENERAL_ERROR;
    }

    public String getSQLState() {
        return state;
    }

    public int getErrorCode() {
        return code;
    }

    public void setStatementType(int group, int code) {
        statementGroup = group;
        statementCode  = code;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getLine() {
        return line;
    }

    public int getPositionInLine() {
        return positionInLine;
    }

    public void setPositionInLine(int positionInLine) {
        this.positionInLine = positionInLine;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    /**
     * The message followed by the messages of the causes that do not repeat it.
     */
    public String getFullErrorMessage() {
        StringBuilder builder = new StringBuilder(String.valueOf(getMessage()));
        for (Throwable cause = getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            String message = cause.getMessage();
            if (message != null && builder.indexOf(message) < 0) {
                builder.append("\n").append(message);
            }
        }
        return builder.toString();
    }
}
