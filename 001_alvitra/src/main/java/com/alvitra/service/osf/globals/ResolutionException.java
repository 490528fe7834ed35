package com.alvitra.service.osf.globals;

/**
 * Exception used to signal a problem while resolving instances of this class of global variable
 * to their actual values as defined in the repository.
 */
public class ResolutionException extends Exception {
    public ResolutionException() {
        super();
    }

    public ResolutionException(final String message) {
        super(message);
    }

    public ResolutionException(final Throwable exception) {
        // Uses the cause's message as its own. exception must be non-null.
        super(exception.getMessage(), exception);
    }

    public ResolutionException(final String message, final Throwable exception) {
        super(message, exception);
    }
}
