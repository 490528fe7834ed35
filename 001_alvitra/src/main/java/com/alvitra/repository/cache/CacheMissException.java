package com.alvitra.repository.cache;

/**
 * Specializes the TFCacheException to signal a cache miss in TFCache layer.
 */
public class CacheMissException extends TFCacheException {

    /**
     * Creates CacheMissException exception.
     */
    public CacheMissException() {
        super();
    }

    /**
     * Creates CacheMissException exception with the given message.
     * @param message The detailed message for exception.
     */
    public CacheMissException(final String message) {
        super(message);
    }

    /**
     * Creates CacheMissException exception with the given cause and its message.
     * @param cause The cause exception.
     */
    public CacheMissException(final Throwable cause) {
        // The message comes from the cause, so a null cause throws NullPointerException here.
        super(cause.getMessage(), cause);
    }

    /**
     * Creates CacheMissException exception with the given message and cause.
     * @param message The detailed message for exception.
     * @param cause The cause exception.
     */
    public CacheMissException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPrefix() {
        // Identifies cache misses in formatted messages of the TFCacheException family.
        return "Cache Miss Exception";
    }
}
