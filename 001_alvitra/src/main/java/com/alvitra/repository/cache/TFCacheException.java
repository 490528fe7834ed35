package com.alvitra.repository.cache;

import com.alvitra.sef.FabricException;

import java.io.File;

/**
 * Signals a failure in the Runtime Cache (TFCache) layer.
 */
public class TFCacheException extends FabricException {

    /**
     * Cache directory and artifact the failure refers to; both stay null until init is called.
     */
    private String directory;
    private String artifact;

    /**
     * Creates TFCacheException exception.
     */
    public TFCacheException() {
        super();
    }

    /**
     * Creates TFCacheException exception with the given message.
     * @param message The detailed message for exception.
     */
    public TFCacheException(final String message) {
        super(message);
    }

    /**
     * Creates TFCacheException exception with the given cause and its message.
     * @param cause The cause exception.
     */
    public TFCacheException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates TFCacheException exception with the given message and cause.
     * @param message The detailed message for exception.
     * @param cause The cause exception.
     */
    public TFCacheException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates TFCacheException exception with the given cause for an artifact of a cache directory.
     * @param cause The cause exception.
     * @param directory The cache directory of the artifact.
     * @param artifactName The name of the artifact.
     */
    public TFCacheException(final Throwable cause, final String directory, final String artifactName) {
        super(cause);
        init(directory, artifactName);
    }

    /**
     * Records the cache directory and the artifact that the failure refers to; the message then
     * names them.
     * @param directory The cache directory of the artifact.
     * @param artifactName The name of the artifact.
     */
    public void init(final String directory, final String artifactName) {
        this.directory = directory;
        this.artifact = artifactName;
    }

    /**
     * Returns the name of the artifact the failure refers to, or null when it is not known.
     */
    public String getArtifact() {
        return artifact;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        // Without init the message is the plain one given to the constructor.
        if (artifact == null) {
            return super.getMessage();
        }
        return super.getMessage() + " Artifact: '" + directory + File.separatorChar + artifact + "'.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPrefix() {
        return "Runtime Cache Exception";
    }

    /**
     * Signals that a cache file is already locked, by this cache or by another holder of the file.
     */
    public static class AlreadyLocked extends TFCacheException {

        /**
         * Creates AlreadyLocked exception.
         */
        public AlreadyLocked() {
            super("Cache file is already locked.");
        }

        /**
         * Creates AlreadyLocked exception with the given cause and its message.
         * @param cause The cause exception.
         */
        public AlreadyLocked(final Throwable cause) {
            super(cause);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getPrefix() {
            return "Already Locked Exception";
        }
    }
}
