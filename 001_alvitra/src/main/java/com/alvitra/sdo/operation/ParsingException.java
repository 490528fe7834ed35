/*
 * Reports a failure to parse an operation, optionally keeping the Operation whose syntax was
 * broken.
 */
package com.alvitra.sdo.operation;

public class ParsingException extends Exception {

    public static String INVALID_OPERATION_SYNTAX = "Invalid operation syntax:\n\n";

    /**
     * Transient, so an exception that is serialized and restored returns null from getOperation.
     */
    private transient Operation operation;

    public ParsingException(final String message) {
        super(message);
    }

    public ParsingException(final String message, final Operation operation) {
        super(message);
        this.operation = operation;
    }

    @Override
    public String getMessage() {
        // Adds the prefix only when it is missing, so a message that already has it is not
        // prefixed twice.
        return super.getMessage().startsWith(INVALID_OPERATION_SYNTAX) ? super.getMessage() : INVALID_OPERATION_SYNTAX + super.getMessage();
    }

    public Operation getOperation() {
        return operation;
    }
}
