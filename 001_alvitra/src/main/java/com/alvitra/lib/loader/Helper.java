package com.alvitra.lib.loader;

import com.alvitra.repository.cache.TFCache;

/**
 * Gives access to the open Runtime Cache to code that has no reference to it, such as the
 * tfcache URL handler. The cache sets itself when it is opened and unsets itself when it is
 * closed.
 */
public class Helper {

    private static volatile TFCache tfCache = null;

    public static void setTFCache(TFCache cache) {
        tfCache = cache;
    }

    public static void unsetTFCache() {
        tfCache = null;
    }

    /**
     * Returns null while no cache is open.
     */
    public static TFCache getTfCache() {
        return tfCache;
    }
}
