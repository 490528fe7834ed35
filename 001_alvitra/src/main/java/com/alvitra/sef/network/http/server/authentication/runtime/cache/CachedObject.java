/*
 * Wraps one cached value with the time it was stored and the time it was last read, both in
 * milliseconds from System.currentTimeMillis.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.cache;

public class CachedObject<T> {
    private T object;
    private long cachedTime;
    private long lastAccessTime;

    public CachedObject(T object) {
        this.object = object;
        // Both timestamps start out equal.
        lastAccessTime = this.cachedTime = System.currentTimeMillis();
    }

    public T getObject() {
        return object;
    }

    public long getCachedTime() {
        return cachedTime;
    }
    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime() {
        this.lastAccessTime = System.currentTimeMillis();
    }
}
