/*
 * Records, per cache-relative path, an owner id, a modification lock type, a size, a content hash
 * and a creation time, and stores the whole map as a system object in the cache. Two maps are kept
 * in step: infoByPathExactCase holds the records, and pathByIgnoreCase maps each upper-cased path
 * back to its stored spelling, so a path that differs only in case can be detected and reported
 * with TFCacheException. Mutators take the fair lock, update both maps, then call changed, which
 * saves at once unless auto-flush is off. init must run once before use; it loads the stored
 * table, converts first-format records, or starts an empty table and raises a recovery advisory.
 * synchronizeWithFs walks the cache directory, checking or creating records through
 * checkEntityInfo and dropping records whose paths are gone.
 */
package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.LockType;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.container.ContainerLockSupport;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps track of operation ownership, modification locks, and creation time of entities within the cache.
 * Owners table is flushed to disk after every modification while auto-flushing is enabled.
 * <p>
 * Call {@code init} for correct initialization after creating an instance.
 */
public class OwnersTable {

    /**
     * Relative path of the stored table inside the cache; the static block turns its slashes into
     * the platform separator so it compares equal to paths that synchronizeWithFs builds with
     * File.separator.
     */
    protected static String OWNERS_TABLE_PATH_IN_CACHE = "objects/sys/security/Owners.sdo";
    static {OWNERS_TABLE_PATH_IN_CACHE = OWNERS_TABLE_PATH_IN_CACHE.replace('/', File.separatorChar);}

    public static final String UNKNOWN_USER = "UNKNOWN";

    private TFCache cache;
    /**
     * isCorrupted is set when load had to start an empty table; isDirty is set when the last save
     * failed and cleared by a successful one.
     */
    private boolean isCorrupted, isDirty;
    /**
     * Fair lock guarding both maps in every mutator, load and save; being reentrant lets
     * checkEntityInfo call createNewEntityInfo and synchronizeWithFs call save while already
     * holding it.
     */
    private ReentrantLock lock = new ReentrantLock(true);
    /**
     * Guarded by the object monitor in init rather than by lock, so load runs at most once per
     * instance.
     */
    private boolean isInitialized = false;

    // owners table
    private Map<String, EntityInfoV2> infoByPathExactCase;
    // path in case-insensitive hash
    // key: path.toUpperCase(), value: path, for case ignoring
    private Map<String, String> pathByIgnoreCase;

    // we allow disabling auto-flushing for particular actions like initial sync with FS
    private boolean isAutoFlushEnabled;

    /**
     * Entity metadata record of the first table format.
     * {@link EntityInfoV2} extends it with the creation timestamp.
     */
    static class EntityInfo {
        /**
         * A new record has no owner, LockType.NONE, size 0 and no hash until a setter or
         * createNewEntityInfo fills them.
         */
        private String ownerId = null;
        private LockType modificationLock = LockType.NONE;
        private long size;
        private byte[] hash = null;

        public EntityInfo() {
        }

        public String getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public LockType getModificationLock() {
            return modificationLock;
        }

        public void setModificationLock(LockType modificationLock) {
            this.modificationLock = modificationLock;
        }

        public byte[] getHash() {
            return hash;
        }

        public void setHash(byte[] hash) {
            this.hash = hash;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Current record format; its creationTimestamp is kept when a stored table already holds
     * these, and otherwise comes from the file's last-modified time in fillFrom.
     */
    static class EntityInfoV2 extends EntityInfo {
        private long creationTimestamp;

        public EntityInfoV2() {
        }

        /**
         * Copies the four first-format fields, leaving creationTimestamp at 0 for the caller to
         * set; the hash array reference is shared, not cloned.
         */
        public EntityInfoV2(EntityInfo i) {
            setHash(i.getHash());
            setSize(i.getSize());
            setModificationLock(i.getModificationLock());
            setOwnerId(i.getOwnerId());
        }

        public long getCreationTimestamp() {
            return creationTimestamp;
        }

        public void setCreationTimestamp(long creationTimestamp) {
            this.creationTimestamp = creationTimestamp;
        }
    }

    /**
     * Starts with empty maps, auto-flush on and both flags clear, and registers the table path as
     * a system object with the cache; the stored table is not read until init.
     */
    public OwnersTable(TFCache cache) throws FactoryManagerException {
        this.cache = cache;
        this.infoByPathExactCase = new HashMap<>();
        this.pathByIgnoreCase = new HashMap<>();
        this.isAutoFlushEnabled = true;
        setCorrupted(false);
        setDirty(false);
        cache.registerSystemObjectPath(OWNERS_TABLE_PATH_IN_CACHE);
    }

    /**
     * Disabling auto-flushing is useful when performing a series of actions. Save can be called explicitly after the action sequence.
     *
     * @param autoFlush if enabled, owners table is flushed after each modification.
     */
    public void setAutoFlushEnabled(boolean autoFlush) {
        isAutoFlushEnabled = autoFlush;
    }

    /**
     * These getters look up the exact spelling only, so a path recorded in another case yields
     * null.
     */
    public String getOwner(String pathInCase) {
        EntityInfoV2 info = infoByPathExactCase.get(pathInCase);
        return info != null ? info.getOwnerId() : null;
    }

    public byte[] getHash(String pathInCase) {
        EntityInfoV2 i = infoByPathExactCase.get(pathInCase);
        return i != null ? i.getHash() : null;
    }

    public LockType getModificationLock(String pathInCase) {
        EntityInfoV2 i = infoByPathExactCase.get(pathInCase);
        // null means no record at all, unlike LockType.NONE, which a record without a lock holds.
        return i != null ? i.getModificationLock() : null;
    }

    public long getCreationTimeStamp(String pathInCase) {
        EntityInfoV2 i = infoByPathExactCase.get(pathInCase);
        return i != null ? i.getCreationTimestamp() : null;
    }

    /**
     * @return true if the path is present in the owners table in exactly this case
     * @see #containsPathIgnoreCase(String)
     */
    public boolean containsPathExact(String pathInCase) {
        return infoByPathExactCase.containsKey(pathInCase);
    }

    /**
     * Upper-cases with the default locale, the same way keys are built in putInfo, rename and
     * fillPathsByIgnoreCase.
     */
    public boolean containsPathIgnoreCase(String pathInCase) {
        return pathByIgnoreCase.containsKey(pathInCase.toUpperCase());
    }

    /**
     * @return true/false when exists/not-exists in expected case
     * @throws TFCacheException if the path is present in a different case
     */
    public boolean checkExistenceInExactCaseErrorIfDiff(String pathInCase) throws TFCacheException {
        if (!this.infoByPathExactCase.containsKey(pathInCase)) {
            // throws if the path is present in a different case
            this.checkWithDifferentCase(pathInCase);
            return false;
        }
        return true;
    }

    /**
     * Returns the stored spelling for any casing of the path, e.g. a/B.x for A/b.X when a/B.x is
     * recorded, or null if none matches.
     */
    public String getPathInExactCase(String pathInCaseIgnoreCase) {
        return pathByIgnoreCase.get(pathInCaseIgnoreCase.toUpperCase());
    }

    /**
     * Callers invoke this after an exact-case miss, so any upper-case match it finds is
     * necessarily a different spelling and is thrown as TFCacheException.
     */
    private void checkWithDifferentCase(String pathInCase) throws TFCacheException {
        String pathDup = pathByIgnoreCase.get(pathInCase.toUpperCase());
        if (pathDup != null) {
            throw new TFCacheException("'" + pathInCase + "' already in owners table but in different case: '" + pathDup + "'.");
        }
    }

    /**
     * On a miss creates and registers an empty record, so the setters below also work for
     * untracked paths; such a record has creationTimestamp 0.
     */
    private EntityInfoV2 getOrCreateInfo(String pathInCase) throws TFCacheException {
        EntityInfoV2 info = infoByPathExactCase.get(pathInCase);
        if (info == null) {
            // expected to not throw, but still check
            this.checkWithDifferentCase(pathInCase);
            info = new EntityInfoV2();
            putInfo(pathInCase, info);
        }

        return info;
    }

    /**
     * Single insertion point for both maps, keeping each ignore-case key equal to the upper-cased
     * exact key.
     */
    private void putInfo(String pathInCase, EntityInfoV2 info) {
        this.infoByPathExactCase.put(pathInCase, info);
        this.pathByIgnoreCase.put(pathInCase.toUpperCase(), pathInCase);
    }

    /**
     * Saves through changed while still holding the lock, so the written table includes this
     * change.
     */
    public void setOwner(String pathInCase, String owner) throws TFCacheException {
        try {
            this.lock.lock();
            this.getOrCreateInfo(pathInCase).setOwnerId(owner);
            this.changed();
        } finally {
            this.lock.unlock();
        }
    }

    public void setHash(String pathInCase, byte[] hash) throws TFCacheException {
        try {
            this.lock.lock();
            this.getOrCreateInfo(pathInCase).setHash(hash);
            this.changed();
        } finally {
            this.lock.unlock();
        }
    }

    public void setModificationLock(String pathInCase, LockType mlock) throws TFCacheException {
        try {
            this.lock.lock();
            this.getOrCreateInfo(pathInCase).setModificationLock(mlock);
            this.changed();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Moves the record for pathInCache and every record beneath it to the new prefix, matching in
     * exact case; changed runs even when nothing matched.
     */
    public void rename(String pathInCache, String newPathInCache) throws TFCacheException {
        try {
            this.lock.lock();

            // Iterates over a copy of the keys because the loop removes and adds map entries.
            List<String> paths = new ArrayList<>(infoByPathExactCase.keySet());
            for (String path : paths) {
                // Requiring the separator after the prefix keeps sibling names out: renaming a
                // affects a and a/x but not ab.
                if ((path.equals(pathInCache) || path.startsWith(pathInCache + File.separator))) {
                    // Keeps the suffix after the old prefix, e.g. a/x/y renamed from a to b
                    // becomes b/x/y.
                    String newPath = newPathInCache + path.substring(pathInCache.length());

                    infoByPathExactCase.put(newPath, infoByPathExactCase.remove(path));
                    // removing from pathByIgnoreCase by old key, putting with new key
                    pathByIgnoreCase.remove(path.toUpperCase());
                    pathByIgnoreCase.put(newPath.toUpperCase(), newPath);
                }
            }

            this.changed();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * A miss saves nothing; it only throws when the path is recorded in another case.
     */
    public void removeEntity(String pathInCase) throws TFCacheException {
        try {
            this.lock.lock();
            if (this.infoByPathExactCase.remove(pathInCase) != null) {
                this.pathByIgnoreCase.remove(pathInCase.toUpperCase());
                this.changed();
            } else {
                // just see that we do not have "different case" record which can point to a bug
                this.checkWithDifferentCase(pathInCase);
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Neither locks nor saves, unlike removeEntity; synchronizeWithFs calls it under its own lock
     * and saves once at the end.
     */
    private void removeInfo(String pathInCase) {
        this.infoByPathExactCase.remove(pathInCase);
        this.pathByIgnoreCase.remove(pathInCase.toUpperCase());
    }

    /**
     * Rebuilds the ignore-case index from the exact keys; if two stored paths differ only in case,
     * the one iterated last wins.
     */
    private void fillPathsByIgnoreCase() {
        pathByIgnoreCase.clear();
        for (String path : this.infoByPathExactCase.keySet()) {
            this.pathByIgnoreCase.put(path.toUpperCase(), path);
        }
    }

    /**
     * Exceptions from save are logged rather than thrown, so a setter returns normally even when
     * the write fails.
     */
    private void changed() {
        if (this.isAutoFlushEnabled) {
            try {
                this.save();
            } catch(Exception e) {
                Trace.logException(this, e, true);
            }
        }
    }

    /**
     * Replaces any existing record for the path with a fresh one stamped with the current time; a
     * null calculator, as used for directories, leaves the hash null. An IOException or
     * NoSuchAlgorithmException from the calculator propagates before anything is stored.
     */
    public void createNewEntityInfo(String pathInCache, CryptoUtils.HashCalculator hcalc, long size, String owner) throws IOException, NoSuchAlgorithmException, TFCacheException {
        try {
            this.lock.lock();
            EntityInfoV2 info = new EntityInfoV2();
            info.setCreationTimestamp(System.currentTimeMillis());
            info.setOwnerId(owner);
            if (hcalc != null) {
                info.setHash(hcalc.calculateHash());
            }
            info.setSize(size);
            this.putInfo(pathInCache, info);

            this.changed();
            Trace.logDebug(OwnersTable.class, "Entity '" + pathInCache + "' added to owners table, set owner to " + owner + ".");
        } finally {
            this.lock.unlock();
        }
    }

    /*
     * Rules of entity check
     * - if not existing - create a record owned by the given owner and accept the entity
     * - if the owner differs - raise an advisory and accept the entity
     * - for files with a modification lock - compare size and hash, on mismatch raise an advisory and reject the entity
     */
    public boolean checkEntityInfo(String pathInCache, CryptoUtils.HashCalculator hcalc, long size, String owner) {
        // the owners table itself is not tracked
        if (pathInCache.equals(OWNERS_TABLE_PATH_IN_CACHE)) {
            return true;
        }

        try {
            this.lock.lock();

            // Exact-case lookup; a record under another spelling makes checkWithDifferentCase
            // throw, which the catch below turns into false.
            EntityInfoV2 info = this.infoByPathExactCase.get(pathInCache);
            if (info == null) {
                this.checkWithDifferentCase(pathInCache);
                this.createNewEntityInfo(pathInCache, hcalc, size, owner);
                // new entry owner table was just created, means cache is already consistent to whatever is found
                return true;
            }

            // entity record exists, need to verify if hash and authorized owner do match
            String eid = info.getOwnerId();
            // On an owner mismatch the method returns true straight after the advisory, so size
            // and hash are not compared for that entity.
            if (!StringUtils.equalsNullSafe(eid, owner)) {
                String msg = "Entity '" + pathInCache + "' owner '" + eid + "' does not equal to current owner '" + owner + "'.";
                cache.raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, pathInCache, cache.getEntityType(pathInCache),ArtifactState.RECOVER_OWNER_MISMATCH, msg);

                // owner mismatch is reported but does not fail the check
                return true;
            }

            // hash is null for directories
            if (hcalc == null) {
                return true;
            }

            // hash is checked only for entities with a modification lock
            switch (info.getModificationLock()) {
                case READ_ONLY:
                case EXCLUSIVE:
                case READ_WRITE:
                    // Sizes are compared first and || stops there, so a recorded size 120 against
                    // 121 on disk rejects without hashing the file.
                    if (size != info.getSize() || !Arrays.equals(hcalc.calculateHash(), info.getHash())) {
                        String errorMsg = "Entity '" + pathInCache + "' have been modified outside of runtime.";
                        Trace.logError(OwnersTable.class, errorMsg);
                        cache.raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, pathInCache, cache.getEntityType(pathInCache), ArtifactState.RECOVER_INVALID_MODIFICATION, errorMsg);
                        return false;
                    }
                default:
                    break;
            }
        } catch(Exception e) {
            // Any failure, including a different-case record or an error reading the hash, is
            // logged and rejects the entity.
            Trace.logException(OwnersTable.class, e, true);
            return false;
        } finally {
            this.lock.unlock();
        }
        return true;
    }

    /**
     * Recursive walk from the cache root: each visited path leaves obsolete, directories that
     * cache.artifacts knows get an owner check without a hash, and files are checked with a
     * Sha256FileHashCalculator over their contents.
     */
    private void synchronizeWithFs(String pathInCache, Set<String> obsolete, String owner) {
        // skip the owners table and the node lock file
        File f = new File(this.cache.cacheLocationCanonicalFile, pathInCache);
        // These two files return before obsolete.remove, so they are neither checked nor recorded
        // here.
        if (pathInCache.equals(OWNERS_TABLE_PATH_IN_CACHE) || pathInCache.equals(ContainerLockSupport.getCurrentNodeLock().getLockFileName())) {
            return;
        }
        obsolete.remove(pathInCache);
        if (f.isDirectory()) {
            if (this.cache.artifacts.containsPathInBase(pathInCache)) {
                this.checkEntityInfo(pathInCache, null, 0, owner);
            }
            // The root is the empty path, so its children are named like objects rather than with
            // a leading separator; deeper children get parent plus separator plus name.
            if (pathInCache.length() > 0) {
                pathInCache = pathInCache + File.separator;
            }
            for (String s : f.list()) {
                this.synchronizeWithFs(pathInCache + s, obsolete, owner);
            }
        } else {
            this.checkEntityInfo(pathInCache, new CryptoUtils.Sha256FileHashCalculator(f), f.length(), owner);
        }
    }

    /**
     * Returns the key-set view of the current map, not a copy, so it reflects later changes to
     * that map.
     */
    public Set<String> getPathSetExactCase() {
        return this.infoByPathExactCase.keySet();
    }

    public Set<String> getPathSetIgnoreCase() {
        return this.pathByIgnoreCase.keySet();
    }

    /**
     * Marks every recorded path obsolete, walks the file system with auto-flush off so the many
     * checks do not each save, removes the paths still marked with a NOT_EXISTS advisory for each,
     * then saves once and restores the earlier auto-flush setting.
     */
    public void synchronizeWithFs(String owner) throws TFCacheException {
        try {
            this.lock.lock();
            Set<String> obsolete = new HashSet<>(this.infoByPathExactCase.keySet());
            boolean saveAutoFlush = this.isAutoFlushEnabled;
            this.setAutoFlushEnabled(false);
            this.synchronizeWithFs("", obsolete, owner);
            for (String path : obsolete) {
                this.removeInfo(path);
                String msg = "Entity '" + path + "' not found on file system, removed from owners table.";
                Trace.logDebug(OwnersTable.class, msg);
                cache.raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, path, this.cache.getEntityType(path), ArtifactState.NOT_EXISTS, msg, false);
            }
            this.save();
            this.setAutoFlushEnabled(saveAutoFlush);
        } finally {
            this.lock.unlock();
        }
    }

    public boolean isCorrupted() {
        return isCorrupted;
    }

    public boolean isDirty() {
        return isDirty;
    }

    private void setCorrupted(boolean v) {
        isCorrupted = v;
    }

    private void setDirty(boolean v) {
        isDirty = v;
    }

    /**
     * Drops all records and marks the table corrupted; the empty table is not saved here, only on
     * the next save.
     */
    private void onTableCorrupt() {
        this.infoByPathExactCase = new HashMap<>();
        this.pathByIgnoreCase.clear();
        this.setCorrupted(true);
        String msg = "Corrupted owners table was recreated.";
        cache.raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, OWNERS_TABLE_PATH_IN_CACHE, CachedEntity.OBJECT, ArtifactState.RECOVER_OWNERS_TABLE, msg);
        Trace.logInfo(OwnersTable.class, "Owners table recreated.");
    }

    /**
     * synchronized makes concurrent first calls load once; later calls do nothing, even after a
     * recreated table.
     */
    public synchronized void init() {
        if (!isInitialized) {
            this.load();
            isInitialized = true;
        }
    }

    @SuppressWarnings("unchecked")
    private void fillFrom(Map m) {
        this.infoByPathExactCase = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Set<Map.Entry<String, Object>>) m.entrySet())) {
            String key = entry.getKey();

            if (entry.getValue() instanceof EntityInfo) {
                EntityInfoV2 i = new EntityInfoV2((EntityInfo) entry.getValue());

                // creation time is taken from the last modified timestamp of the entity file in the cache directory
                File entityOnFs = new File(this.cache.getCacheLocation(), key);

                long creationTimestamp = entityOnFs.lastModified();
                i.setCreationTimestamp(creationTimestamp);
                infoByPathExactCase.put(key, i);
            }
        }
        fillPathsByIgnoreCase();
    }

    @SuppressWarnings({"JdkObsolete", "unchecked"})
    private void load() {
        this.setCorrupted(false);
        try {
            this.lock.lock();
            
            // file can still be not present when fresh runtime is started
            if (this.cache.existsEntityFile(OWNERS_TABLE_PATH_IN_CACHE)) {
                try {
                    // Unchecked cast of the stored object; the first value's type decides whether
                    // the map is kept as is or converted.
                    this.infoByPathExactCase = (Map) this.cache.loadSystemObject(OWNERS_TABLE_PATH_IN_CACHE);

                    // V1 - entry is EntityInfo, convert to EntityInfoV2
                    if (!this.infoByPathExactCase.isEmpty()
                            && !(this.infoByPathExactCase.values().iterator().next() instanceof EntityInfoV2)) {
                        fillFrom(this.infoByPathExactCase);
                    }
                    fillPathsByIgnoreCase();
                } catch(TFCacheException ex) {
                    // A TFCacheException from the first read or from conversion leads to one more
                    // read that always converts; only if that fails too is the first exception
                    // logged and the table reset.
                    try {
                        // retry loading and converting the entries
                        fillFrom((Map)this.cache.loadSystemObject(OWNERS_TABLE_PATH_IN_CACHE));
                    } catch(TFCacheException ex1) {
                        Trace.logException(OwnersTable.class, ex, true);
                        Trace.logError(OwnersTable.class, "Failed to read owners table.");
                        this.onTableCorrupt();
                    }
                }
            } else {
                // A missing file also marks the table corrupted, so isCorrupted is true on a fresh
                // runtime.
                Trace.logInfo(OwnersTable.class, "Owners table was not found, will be recreated.");
                this.onTableCorrupt();
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Writes only the exact-case map; load rebuilds the ignore-case index. On success the dirty
     * flag clears and the cache's owners save retries are reset; on TFCacheException the table
     * stays dirty and the error is only logged.
     */
    public void save() {
        try {
            this.lock.lock();
            this.cache.saveSystemObject(this.infoByPathExactCase, OWNERS_TABLE_PATH_IN_CACHE);
            this.setDirty(false);
            this.cache.resetOwnersSaveRetries();
        } catch (TFCacheException ex) {
            this.setDirty(true);
            Trace.logException(OwnersTable.class, ex, true);
        } finally {
            this.lock.unlock();
        }
    }

}
