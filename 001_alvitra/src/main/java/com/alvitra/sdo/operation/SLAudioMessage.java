/*
 * Describes one step of an audio stream exchange (open for read, a read carrying bytes, or close)
 * with its format, stream id, timeout, session and resource names. getText turns the step into a
 * short progress line and falls back to toString for any other case. Setters for the stream
 * details return the message for chaining, while the operation and bytes setters return nothing.
 */
package com.alvitra.sdo.operation;

import javax.sound.sampled.AudioFormat;

public class SLAudioMessage extends SLMessage {

    public final static String EVENT_ID = "e.sys.sl.AudioMessage";
    public final static long OPERATION_NOT_SUPPORTED = -1234;

    /**
     * Fixed name of the consumer for audio requests, available without an instance.
     */
    public static String getRequestConsumerName() {
        return "sys$SlangAudioRequestConsumer";
    }

    public enum AudioOperation {
        OPEN_FOR_READ, CLOSE_READING, READ;
    }

    private AudioOperation operation;
    private AudioFormat audioFormat;
    private byte[] bytes;
    private int length;
    private String uniqueStreamId;
    /**
     * Can only be raised through setError; nothing in this class clears it.
     */
    private boolean isError = false;

    private boolean verbose = true; // Verbose by default

    /**
     * Defaults to -1; this class does not interpret the value.
     */
    private long timeout = -1;

    private String sessionName;
    private String resourceName;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public AudioOperation getOperation() {
        return operation;
    }

    public void setOperation(AudioOperation operation) {
        this.operation = operation;
    }

    public boolean isError() {
        return isError;
    }

    public void setError() {
        isError = true;
    }

    public String getText() {
        // The switch reads operation, so it must be set before getText is called.
        switch (operation) {
            case OPEN_FOR_READ:
                return "Open audio stream in format " + audioFormat + "...\n";
            case CLOSE_READING:
                return "Close audio stream in format " + audioFormat + "...\n";
            case READ:
                // Reports the length of the byte array, not the length field, and shows 0 when no
                // bytes are attached.
                return "Read " + (bytes != null ? bytes.length : "0") + " from audio stream...\n";
            default:
                return toString();
        }
    }

    public String toString() {
        // Appended after SLMessage's own string; null bytes show as "null" here, not the "0" used
        // by getText.
        return super.toString() + operation + " (bytes: " + (bytes != null ? bytes.length : "null") + ") (audioFormat: " + (audioFormat != null ? audioFormat : "null") + ")";
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setSessionName(final String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public long getTimeout() {
        return timeout;
    }

    public SLAudioMessage setTimeout(final long timeout) {
        this.timeout = timeout;
        return this;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public SLAudioMessage setAudioFormat(final AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
        return this;
    }

    public int getLength() {
        return length;
    }

    public SLAudioMessage setLength(final int length) {
        this.length = length;
        return this;
    }

    public String getUniqueStreamId() {
        return uniqueStreamId;
    }

    public SLAudioMessage setUniqueStreamId(final String uniqueStreamId) {
        this.uniqueStreamId = uniqueStreamId;
        return this;
    }
}
