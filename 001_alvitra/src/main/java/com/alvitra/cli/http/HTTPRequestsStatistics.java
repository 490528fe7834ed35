package com.alvitra.cli.http;

/**
 * Holder for http communication statistics.
 *
 */
public class HTTPRequestsStatistics {
    /**
     * Plain long counters with no synchronization, so updates from several threads at once can be
     * lost.
     */
    private long requestsCount = 0;
    private long unauthorizedResponsesCount = 0;
    private long successfulResponsesCount = 0;
    private long timeoutResponsesCount = 0;
    private long errorResponsesCount = 0;
    private long exceptionResponsesCount = 0;
    private long duplicateResponsesCount = 0;
    private long bytesSent = 0;
    private long bytesReceived = 0;
    private long retriesCount = 0;

    /**
     * Constructor.
     */
    HTTPRequestsStatistics() {
    }

    /**
     * Resets statistics values.
     */
    public void reset() {
        // reset() leaves duplicateResponsesCount and retriesCount untouched, so those two keep
        // counting across resets.
        requestsCount = 0;
        unauthorizedResponsesCount = 0;
        successfulResponsesCount = 0;
        timeoutResponsesCount = 0;
        errorResponsesCount = 0;
        exceptionResponsesCount = 0;
        bytesSent = 0;
        bytesReceived = 0;
    }

    /**
     * Increments the number of requests.
     */
    public void incRequestsCount() {
        requestsCount++;
    }

    /**
     * Increments the number of successful responses.
     */
    public void incSuccessfulResponsesCount() {
        successfulResponsesCount++;
    }

    /**
     * Increments the number of timeout responses.
     */
    public void incTimeoutResponsesCount() {
        timeoutResponsesCount++;
    }

    /**
     * Increments the number of error responses.
     */
    public void incErrorResponsesCount() {
        errorResponsesCount++;
    }

    /**
     * Increments the number of unauthorized responses.
     */
    public void incUnauthorizedResponsesCount() {
        unauthorizedResponsesCount++;
    }

    /**
     * Increments the number of exception responses.
     */
    public void incExceptionResponsesCount() {
        exceptionResponsesCount++;
    }

    /**
     * Returns the number of requests.
     */
    public long getRequestsCount() {
        return requestsCount;
    }

    /**
     * Returns the number of successful responses.
     */
    public long getSuccessfulResponsesCount() {
        return successfulResponsesCount;
    }

    /**
     * Returns the number of timeout responses.
     */
    public long getTimeoutResponsesCount() {
        return timeoutResponsesCount;
    }

    /**
     * Returns the number of error responses.
     */
    public long getErrorResponsesCount() {
        return errorResponsesCount;
    }

     /**
     * Returns the number of unauthorized responses.
     */
    public long getUnauthorizedResponsesCount() {
        return unauthorizedResponsesCount;
    }

     /**
     * Returns the number of exception responses.
     */
    public long getExceptionResponsesCount() {
        return exceptionResponsesCount;
    }

    /**
     * Returns the number of duplicate result responses.
     */
    public long getDuplicateResponsesCount() {
        return duplicateResponsesCount;
    }
    
     /**
     * Increments the number of duplicate result responses.
     */
    public void incDuplicateResponsesCount() {
        duplicateResponsesCount++;
    }

    /**
     * Returns the number of bytes sent.
     */
    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * Adds number of bytes sent.
     */
    public void addBytesSent(long bytesSent) {
        // The argument is added as given; a negative value lowers the total, and nothing guards
        // against long overflow.
        this.bytesSent += bytesSent;
    }

    /**
     * Returns the number of bytes received.
     */
    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
     * Adds number of bytes received.
     */
    public void addBytesReceived(long bytesReceived) {
        this.bytesReceived += bytesReceived;
    }

    /**
     * Returns number of retries.
     */
    public long getRetriesCount() {
        return retriesCount;
    }

    /**
     * Increments retries count.
     */
    public void intRetriesCount() {
        // This is the only method that increments retriesCount.
        retriesCount++;
    }
}
