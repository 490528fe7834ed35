package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;

/**
 * A system table kept in memory and stored as one system object of the open Runtime Cache.
 * Subclasses create and copy the store; changes reach the cache only through save.
 *
 * @param <T> type of the store
 */
public abstract class SystemTableFile<T> {

    private final String name;
    private final String fileName;
    /**
     * State reported by the advisory that is raised when a table that cannot be read is recreated.
     */
    private final ArtifactState recreatedState;

    protected T store;

    /**
     * @param name name of the table used in messages
     * @param fileName path of the table in the cache
     * @param recreatedState state of the advisory raised when the table is recreated on load
     */
    protected SystemTableFile(String name, String fileName, ArtifactState recreatedState) {
        this.name = name;
        this.fileName = fileName;
        this.recreatedState = recreatedState;
    }

    /**
     * Creates a new empty store.
     */
    protected abstract void createStore();

    /**
     * Returns a copy of the store that shares no changeable objects with it.
     */
    protected abstract T cloneStore();

    /**
     * Loads the table from the cache. A table that was never saved starts empty. A table that
     * cannot be read is recreated empty, with an advisory, when recreateIfCorrupted is set, and
     * the failure is thrown otherwise.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load(boolean recreateIfCorrupted) throws TFCacheException {
        TFCache cache = getCache();
        try {
            store = (T) cache.loadSystemObject(fileName);
        } catch (CacheMissException exception) {
            Trace.logInfo(SystemTableFile.class, "System table '" + name + "' was not found, it will be created.");
            createStore();
        } catch (TFCacheException exception) {
            if (!recreateIfCorrupted) {
                throw exception;
            }
            Trace.logException(SystemTableFile.class, exception, true);
            recreate();
            String message = "Corrupted system table '" + name + "' was recreated.";
            cache.raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, fileName, CachedEntity.OBJECT, recreatedState, message);
            Trace.logInfo(SystemTableFile.class, message);
        }
    }

    /**
     * Stores the table in the cache. A failure is thrown unchecked, so the table in memory can be
     * ahead of the stored one.
     */
    public synchronized void save() {
        try {
            getCache().saveSystemObject(store, fileName);
        } catch (TFCacheException exception) {
            throw new RuntimeException("Saving system table '" + name + "' failed.", exception);
        }
    }

    /**
     * Replaces the store by an empty one and saves it.
     */
    protected void recreate() {
        recreate(true);
    }

    /**
     * Replaces the store by an empty one; without save the stored table is left as it is.
     */
    protected synchronized void recreate(boolean save) {
        createStore();
        if (save) {
            save();
        }
    }

    /**
     * Stores a copy of the table under another path in the cache.
     */
    protected void copy(String toPath) throws Exception {
        getCache().saveSystemObject(cloneStore(), toPath);
    }

    private TFCache getCache() throws TFCacheException {
        TFCache cache = SystemTableHelper.getTFCache();
        if (cache == null) {
            throw new TFCacheException("Runtime Cache is not opened; system table '" + name + "' is not available.");
        }
        return cache;
    }
}
