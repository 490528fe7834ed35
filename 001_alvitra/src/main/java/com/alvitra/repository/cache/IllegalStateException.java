package com.alvitra.repository.cache;

import com.alvitra.sef.FabricException;

/**
 * Defines the abstraction of the illegal service state.
 */
public class IllegalStateException extends FabricException {
    
    /**
     * Specifies error codes for given Exception.
     */
    public static enum ErrorCode {
        CACHE_ALREADY_LOCKED,
        CACHE_ALREADY_OPENED,
        CACHE_NOT_OPENED,
        CACHE_NOT_LOCKED,
        UNDEFINED
    };
    
    /**
     * Codes stay UNDEFINED unless one of the error code constructors sets them.
     */
    private ErrorCode errorCode = ErrorCode.UNDEFINED;
    
    /**
     * Creates IllegalStateException exception.
     */
    public IllegalStateException() {
        super();
    }

    /**
     * Creates illegal state exception with the given message.
     * @param message The detailed message for exception.
     */
    public IllegalStateException(final String message) {
        super(message);
    }

    /**
     * Creates illegal state exception with the given cause and its message.
     * @param cause The cause exception.
     */
    public IllegalStateException(final Throwable cause) {
        // Takes the message from the cause, so the cause must not be null.
        super(cause.getMessage(), cause);
    }

    /**
     * Creates illegal state exception with the given message and cause.
     * @param message The detailed message for exception.
     * @param cause The cause exception.
     */
    public IllegalStateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates illegal state exception with given error code.
     * @param message The detailed message for exception.
     * @param errorCode The error code for current exception.
     */
    public IllegalStateException(final String message, final ErrorCode errorCode) {
        // These constructors set the code for callers that tell cases apart by ErrorCode instead
        // of by message text.
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Creates illegal state exception with given error code.
     * @param cause The cause exception which has thrown illegal state exception.
     * @param errorCode The error code for current exception.
     */
    public IllegalStateException(final Throwable cause, final ErrorCode errorCode) {
        // Unlike the cause-only constructor, this passes the cause straight to the parent, which
        // then decides the message.
        super(cause);
        this.errorCode = errorCode;
    }
    
    /**
     * Creates illegal state exception with given error code.
     * @param message The detailed message for exception.
     * @param cause The cause exception which has thrown illegal state exception.
     * @param errorCode The error code for current exception.
     */
    public IllegalStateException(final String message, final Throwable cause, final ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPrefix() {
        // Label used by FabricException formatting; this class shares the name of
        // java.lang.IllegalStateException, so imports must pick the right one.
        return "Illegal State Exception";
    }
}
