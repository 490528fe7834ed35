/*
 * Mutable holder for HTTP connection statistics. It records whether the connection is opened and
 * connected, when it was lost, repaired or reopened, reopen counts, the last reopen error and
 * three HTTPRequestsStatistics objects. Every field has a plain getter and setter with no
 * validation or derived values, so each figure is whatever a caller last stored.
 */
package com.alvitra.cli.http;

public class HTTPStatistics
{
    /**
     * Until a setter runs, the boolean flags are false, the long fields are zero and the object
     * fields are null.
     */
    private boolean           opened;
    private long              openTime;

    // general statistics

    private boolean           connected; 
    /**
     * The time fields hold whatever long the writer supplies. Zero means never set.
     */
    private long              lastServerConnectionLostTime;
    private long              lastServerConnectionRepairedTime;
    /**
     * A plain count stored as given. Nothing here resets it between reconnects.
     */
    private long              lastReconnectRetries;
    
    // reopen statistics

    private long              lastReopenTime;
    /**
     * reopenCount is never incremented here. Callers set the whole count.
     */
    private long              reopenCount;
    private long              lastReopenFailedTime;
    /**
     * Keeps the exception reference passed in. It stays null until set.
     */
    private Exception         lastReopenError;
    /**
     * No comparison with the current time is made. Any value, including one in the past, is
     * stored.
     */
    private long              nextReopenAt; 
    
    // requests statistics
    
    private HTTPRequestsStatistics    reverseRequests;
    /**
     * The request statistics fields start as null, so their getters may return null until the
     * matching setters are called.
     */
    private HTTPRequestsStatistics    isOpenedRequests;
    private HTTPRequestsStatistics    allRequests;

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public long getOpenTime() {
		return openTime;
	}

	public void setOpenTime(long openTime) {
		this.openTime = openTime;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public long getLastServerConnectionLostTime() {
		return lastServerConnectionLostTime;
	}

	public void setLastServerConnectionLostTime(long lastServerConnectionLostTime) {
		this.lastServerConnectionLostTime = lastServerConnectionLostTime;
	}

	public long getLastServerConnectionRepairedTime() {
		return lastServerConnectionRepairedTime;
	}

	public void setLastServerConnectionRepairedTime(
			long lastServerConnectionRepairedTime) {
		this.lastServerConnectionRepairedTime = lastServerConnectionRepairedTime;
	}

	public long getLastReconnectRetries() {
		return lastReconnectRetries;
	}

	public void setLastReconnectRetries(long lastReconnectRetries) {
		this.lastReconnectRetries = lastReconnectRetries;
	}

	public long getLastReopenTime() {
		return lastReopenTime;
	}

	public void setLastReopenTime(long lastReopenTime) {
		this.lastReopenTime = lastReopenTime;
	}

	public long getReopenCount() {
		return reopenCount;
	}

	public void setReopenCount(long reopenCount) {
		this.reopenCount = reopenCount;
	}

	public Exception getLastReopenError() {
		return lastReopenError;
	}

	public void setLastReopenError(Exception lastReopenError) {
		this.lastReopenError = lastReopenError;
	}

	public long getLastReopenFailedTime() {
		return lastReopenFailedTime;
	}

	public void setLastReopenFailedTime(long lastReopenFailedTime) {
		this.lastReopenFailedTime = lastReopenFailedTime;
	}

	public long getNextReopenAt() {
		return nextReopenAt;
	}

	public void setNextReopenAt(long nextReopenAt) {
		this.nextReopenAt = nextReopenAt;
	}

	public HTTPRequestsStatistics getReverseRequests() {
		return reverseRequests;
	}

	public void setReverseRequests(HTTPRequestsStatistics reverseRequests) {
		this.reverseRequests = reverseRequests;
	}

	public HTTPRequestsStatistics getIsOpenedRequests() {
		return isOpenedRequests;
	}

	public void setIsOpenedRequests(HTTPRequestsStatistics isOpenedRequests) {
		this.isOpenedRequests = isOpenedRequests;
	}

	public HTTPRequestsStatistics getAllRequests() {
		return allRequests;
	}

	public void setAllRequests(HTTPRequestsStatistics allRequests) {
		this.allRequests = allRequests;
	}
}
