package com.alvitra.tools.parser;

/**
 * Base of the parser and script errors that point at a place in the source: the line number, the
 * source line and the 1-based position in it.
 */
public abstract class AbstractParserException extends Exception implements ParserPositionalException {

    private int lineNumber = 0;
    private String line = null;
    private int positionInLine = -1;

    protected AbstractParserException (String errorMessage) {
        super(errorMessage);
    }

    protected AbstractParserException (String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public void setLineNumber (int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber () {
        return lineNumber;
    }

    public void setLine (String line) {
        this.line = line;
    }

    public String getLine () {
        return line;
    }

    public int getPositionInLine () {
        return positionInLine;
    }

    public void setPositionInLine (int positionInLine) {
        this.positionInLine = positionInLine;
    }

    /**
     * The error text alone, without the location.
     */
    public String getErrorMessage () {
        return super.getMessage();
    }

    /**
     * The location, when it is known, followed by the error text.
     */
    @Override
    public String getMessage () {
        return getLineAndPositionMessage() + getErrorMessage();
    }

    @Override
    public String toString () {
        return getPrefix() + ": " + getMessage();
    }

    protected String getPrefix () {
        return "Parser Exception";
    }

}
