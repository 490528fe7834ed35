package com.alvitra.repository.cache;

/**
 * Marker interface for cache listeners.
 */
public interface CacheListener {
}
