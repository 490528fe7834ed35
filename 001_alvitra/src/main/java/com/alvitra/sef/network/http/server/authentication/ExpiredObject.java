package com.alvitra.sef.network.http.server.authentication;

/**
 * The ExpiredObject checks for the lifetime and returns true or false based on its expiration
 */
public class ExpiredObject {

	private long expiresIn;//lifetime for this token
	private long lastAccessTime;//time of the last access in milliseconds

	public ExpiredObject(long expiresIn) {//seconds
		this.expiresIn = expiresIn;
		this.lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * The Longevity for the token
	 * @return long
	 */
	public long getExpiresIn() {
		return expiresIn;
	}

	public synchronized void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public synchronized void setLastAccessTime() {
		this.lastAccessTime = System.currentTimeMillis();
	}
	public long getLastAccessTime() {
		return this.lastAccessTime;
	}

	/**
	 * Checks the token is expired or not
	 * @return true if expired otherwise false
	 */
	public boolean isExpired() {
		return (((System.currentTimeMillis() - lastAccessTime)/1000)) > expiresIn;
	}

	@Override
	public String toString() {
		return "expiresIn: " + expiresIn;
	}
}
