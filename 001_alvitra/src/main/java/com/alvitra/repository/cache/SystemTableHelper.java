package com.alvitra.repository.cache;

/**
 * Hands the open Runtime Cache to the system tables, which have no reference to it of their own.
 * The cache sets itself when it is opened and unsets itself when it is closed.
 */
class SystemTableHelper {

    private static volatile TFCache tfCache = null;

    static void setTFCache(TFCache cache) {
        tfCache = cache;
    }

    static void unsetTFCache() {
        tfCache = null;
    }

    /**
     * Returns null while no cache is open.
     */
    static TFCache getTFCache() {
        return tfCache;
    }
}
