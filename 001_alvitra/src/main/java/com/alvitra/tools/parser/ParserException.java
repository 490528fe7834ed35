/*
 * Parse error whose message adds the inherited line and caret text, then the processed input, then
 * the error text.
 */
package com.alvitra.tools.parser;

public class ParserException extends AbstractParserException {

    private String processedPart = null;

    protected ParserException (String message) {
        super(message);
    }

    public ParserException (String processedPart, String errorMessage) {
        super(errorMessage);
        this.processedPart = processedPart;
    }

    /**
     * With a processed part of "abc", the text reads: position lines, then "After 'abc'", then the
     * error message.
     */
    public String getMessage () {
        StringBuilder builder = new StringBuilder();

        builder.append(super.getLineAndPositionMessage());

        if (processedPart != null) {
            builder.append("After '").append(processedPart).append("'\n");
        }
        builder.append(super.getErrorMessage());

        return builder.toString();
    }

    protected String getPrefix () {
        return "Parser Exception";
    }

}
