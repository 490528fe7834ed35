package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerFactory;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes and reads the cache's system objects (owners table, security and node tables, serial
 * schemas). They are stored with the Java wire serializer directly in the cache directory,
 * outside the lock table, with a backup copy next to each one (see
 * TFCache.getSystemObjectBackupPathInCache).
 */
class SystemObjectsPersister {

    private final TFCache cache;

    SystemObjectsPersister(TFCache cache) {
        this.cache = cache;
    }

    /**
     * The previous content is copied to the backup file before the new content is written, so a
     * failed write leaves a copy that loadSystemObject can fall back to; deleteBackup removes that
     * copy once the write succeeded.
     */
    synchronized void saveSystemObject(Object obj, String pathInCache, boolean deleteBackup)
        throws TFCacheException
    {
        File file = getFile(pathInCache);
        File backup = getFile(cache.getSystemObjectBackupPathInCache(pathInCache));
        try {
            byte[] bytes = getSerializer().serialize(obj);
            file.getParentFile().mkdirs();
            if (file.exists()) {
                Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.write(file.toPath(), bytes);
            if (deleteBackup) {
                Files.deleteIfExists(backup.toPath());
            }
            Trace.logDebug(SystemObjectsPersister.class, "System object '" + pathInCache + "' saved.");
        } catch (Exception exception) {
            throw new TFCacheException("Saving system object '" + pathInCache + "' failed.", exception);
        }
    }

    synchronized void saveSystemObject(Object obj, OutputStream outputStream)
        throws TFCacheException
    {
        try {
            outputStream.write(getSerializer().serialize(obj));
        } catch (Exception exception) {
            throw new TFCacheException("Saving system object failed.", exception);
        }
    }

    /**
     * With useBackup set, the backup copy is read when the object file is missing or cannot be
     * deserialized. CacheMissException is thrown when there is nothing to read.
     */
    synchronized Object loadSystemObject(String pathInCache, boolean useBackup)
        throws TFCacheException
    {
        File file = getFile(pathInCache);
        File backup = getFile(cache.getSystemObjectBackupPathInCache(pathInCache));
        boolean backupUsable = useBackup && backup.exists();
        if (file.exists()) {
            try {
                return read(file);
            } catch (Exception exception) {
                if (!backupUsable) {
                    throw new TFCacheException("Loading system object '" + pathInCache + "' failed.", exception);
                }
                Trace.logException(SystemObjectsPersister.class, exception, true);
                Trace.logError(SystemObjectsPersister.class,
                    "Loading system object '" + pathInCache + "' failed. Loading its backup...");
            }
        } else if (!backupUsable) {
            throw new CacheMissException("System object '" + pathInCache + "' does not exist.");
        }
        try {
            return read(backup);
        } catch (Exception exception) {
            throw new TFCacheException("Loading backup of system object '" + pathInCache + "' failed.", exception);
        }
    }

    private Object read(File file) throws Exception {
        return getSerializer().deserialize(Files.readAllBytes(file.toPath()));
    }

    private File getFile(String pathInCache) {
        return new File(cache.getCacheLocation(), pathInCache);
    }

    private static JSerializer getSerializer() {
        return JSerializerFactory.getInstance().getDefaultSerializer();
    }
}
