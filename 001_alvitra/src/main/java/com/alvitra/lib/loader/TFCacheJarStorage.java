/*
 * Maps normalized cache-relative paths to jar files that are already open, so a jar URL can be
 * turned into its RandomAccessFile without reopening it. getJarFileInfo decodes the URL path,
 * converts it to platform separators and looks it up. putJar and removeJar normalize keys the same
 * way, so the keys match across calls. All map access is synchronized on the map, and getInstance
 * returns a lazily created shared instance.
 */
package com.alvitra.lib.loader;

import com.alvitra.lib.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import sun.net.www.ParseUtil;

/**
 * TFCacheJarStorage: Storage for jar files that already exist inside the cache, keyed by their path in the cache.
 *
 * If a requested jar is not registered in the storage, an exception is thrown.
 */
public class TFCacheJarStorage {


    private final Map<String, JarInfo> jars;

    private static final String LIB_PREFIX = "lib" + File.separator;
    private static final String EXT_PREFIX = "ext" + File.separator;

    /**
     * volatile lets the double-checked lazy initialization in getInstance publish a fully built
     * object; the public constructor still allows separate instances.
     */
    private static volatile TFCacheJarStorage instance = null;


    public TFCacheJarStorage() {
        jars = new HashMap<String, JarInfo>();
    }

    public static TFCacheJarStorage getInstance() {
        if (instance == null) {
            synchronized (TFCacheJarStorage.class) {
                if (instance == null) instance = new TFCacheJarStorage();
            }
        }
        return instance;
    }


    public JarInfo getJarFileInfo(URL url) throws IOException {
        // ParseUtil.decode undoes percent-escapes, so a space written as %20 in the URL matches a
        // key stored with a plain space.
        String path = ParseUtil.decode(url.getFile());
        if (File.separatorChar != '/') path = path.replace('/', File.separatorChar);
        return getJar(path);
    }

    public RandomAccessFile getJarFile(URL url) throws IOException {
        return getJarFileInfo(url).getRandomAccessFile();
    }

    private String normalizePathInCache(String pathInCache) {
        pathInCache = StringUtils.trimSlashes(pathInCache);
        pathInCache = pathInCache.replace(File.separator + File.separator, File.separator);
        return pathInCache;
    }


    private JarInfo getJar(String pathInCache) throws IOException {
        JarInfo jarInfo;
        synchronized (jars) {
            pathInCache = normalizePathInCache(pathInCache);
            // Only paths that start with lib or ext followed by a separator are served.
            if (!pathInCache.startsWith(LIB_PREFIX) && !pathInCache.startsWith(EXT_PREFIX))
                throw new IOException(pathInCache + " is not in 'jar' or 'ext' location.");
            jarInfo = jars.get(pathInCache);
            if (jarInfo == null) throw new IOException(pathInCache + " is not in cache.");
        }
        return jarInfo;
    }


    /**
     * The caller supplies the already-open RandomAccessFile; the storage only holds it.
     */
    public void putJar(String pathInCache, File file, RandomAccessFile randomAccessFile) {
        synchronized (jars) {
            pathInCache = normalizePathInCache(pathInCache);
            jars.put(pathInCache, new JarInfo(file, randomAccessFile));
        }
    }

    public void removeJar(String pathInCache) {
        synchronized (jars) {
            pathInCache = normalizePathInCache(pathInCache);
            // Dropping the entry does not close its RandomAccessFile.
            jars.remove(pathInCache);
        }
    }


    public static class JarInfo {
        private File file;
        private RandomAccessFile raf;

        /**
         * Private, so only the storage creates these pairs.
         */
        private JarInfo(File file, RandomAccessFile randomAccessFile) {
            this.file = file;
            this.raf = randomAccessFile;
        }

        public File getFile() {
            return file;
        }

        public RandomAccessFile getRandomAccessFile() {
            return raf;
        }
    }

}
