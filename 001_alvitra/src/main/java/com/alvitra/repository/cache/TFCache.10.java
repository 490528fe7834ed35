package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.LockType;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.RepositoryState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class TFCache extends AbstractTFCache implements FileChangeListener {

    protected File cacheLocationCanonicalFile;

    protected CacheSubDirWithContext artifacts;


    private CacheSubDir services;
    private CacheSubDir transportFactories;
    private CacheSubDir jdbcFactories;
    private CacheSubDir clientFactories;


    /**
     * One open, OS-locked cache file. `lockCounter` counts the holders that share this lock. It
     * starts at 1 for the opener, `lock` and `unlock` adjust it, and they do no synchronisation of
     * their own.
     */
    protected static class FileObject {
        RandomAccessFile file = null;
        FileLock lock = null;
        CachedEntity type = null;
        int lockCounter;

        FileObject(RandomAccessFile raf, FileLock flock, CachedEntity entity) {
            this.file = raf;
            this.lock = flock;
            this.type = entity;
            this.lockCounter = 1;
        }

        public int getLockCounter() {
            return lockCounter;
        }

        public void lock() {
            lockCounter++;
        }

        public void unlock() {
            lockCounter--;
        }
    }

    /**
     * Type-specific handling for a cached file. It may return the open file it produced, or null.
     */
    interface EntityProcessor {
        RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew);
    }

    /**
     * Keyed by normalized path in cache. A path present here is reported as locked by
     * `isEntityLocked`.
     */
    private final Map<String, FileObject> lockTable = new ConcurrentHashMap<>();

    protected CacheIOThread ioThread;

    private CacheStatistics Statistics = new CacheStatistics();

    private Map<CachedEntity, CacheSubDir> subDirByType = new HashMap<CachedEntity, CacheSubDir>();

    private final Map<CachedEntity, EntityProcessor> entityProcessors = new HashMap<CachedEntity, EntityProcessor>();

    protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();

    protected final OwnersTable ownersTable;

    private static final Method SET_DIRTY_METHOD;

    /**
     * Entry point for files that appear in the cache directory from outside. Paths whose entity
     * type cannot be determined are treated as junk under the artifact type.
     */
    private void processNewEntity(String pathInCache) {
        if (skipProcessing(pathInCache)) {
            return;
        }
        Trace.logDebug(TFCache.class, "New cached file '" + pathInCache + "' found.");
        CachedEntity entityType = getEntityType(pathInCache);
        if (entityType == null) {
            processJunk(pathInCache, CachedEntity.ARTIFACT);
        } else {
            processEntity(pathInCache, entityType, null, true);
        }
    }

    /**
     * If no processor is registered for the type, the error is logged, the file is handled as
     * junk, and null is returned.
     */
    private RandomAccessFile processEntity(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew) {
        EntityProcessor processor = this.entityProcessors.get(entityType);
        if (processor != null) {
            return processor.doProcess(pathInCache, entityType, obsolete, isNew);
        }
        Trace.logException(TFCache.class, new TFCacheException("Entity processor is not registered for entity type: " + entityType), true);
        processJunk(pathInCache, entityType);
        return null;
    }

    class CacheSubDir {
        private CachedEntity type;
        private String dirName;
        private File canonicalFile;

        /**
         * Registers itself in `subDirByType` on construction, so creating two subdirectories with
         * the same type replaces the earlier mapping. `cacheLocationCanonicalFile` must already be
         * set when this runs.
         */
        CacheSubDir(CachedEntity type, String dirName) {
            this.type = type;
            this.dirName = dirName;
            this.canonicalFile = new File(cacheLocationCanonicalFile, dirName);
            subDirByType.put(type, this);
        }

        public CachedEntity getType() {
            return this.type;
        }

        public String getBaseDirName() {
            return this.dirName;
        }

        public File getBaseCanonicalFile() {
            return this.canonicalFile;
        }

        public String getBaseCanonicalPath() {
            return this.canonicalFile.getPath();
        }

        public boolean containsPathInBase(String pathInCache) { return isDescendantOrEquals(this.dirName, pathInCache); }

        public String getCurrentDir() {
            return this.dirName;
        }

        public File getCurrentCanonicalFile() {
            return this.canonicalFile;
        }

        /**
         * Strips the base directory name from the path, then trims slashes. For base "svc",
         * "/svc/a/b.sco" gives "a/b.sco". The path must start with the base name, or the result is
         * the wrong substring.
         */
        public String getPathRelativeToBase(String pathInCache) {
            return StringUtils.trimSlashes(StringUtils.trimLeadingSlashes(pathInCache).substring(this.dirName.length()));
        }

        public String getPathInCache(String entityName) {
            entityName = pathToFs(entityName);
            return getBaseDirName() + StringUtils.prependSeparatorIfNotEmptyAndRelative(entityName);
        }

        /**
         * An entity name starting with a separator is resolved from the base directory and ignores
         * the context. Any other name is resolved under the current directory.
         */
        public String getPathInCacheWithinContext(String entityName) {
            entityName = pathToFs(entityName);
            if (entityName.startsWith(File.separator)) {
                return getBaseDirName() + entityName;
            } else {
                return getCurrentDir() + StringUtils.prependSeparatorIfNotEmptyAndRelative(entityName);
            }
        }

        public String getPathInSubDir(String entityName) {
            return (entityName.startsWith("/")) ? entityName : "/" + entityName;
        }

        public String getPathInSubDirWithinContext(String entityName) {
            return getPathInSubDir(entityName);
        }

        public File getFileWithinContext(String entityName) {
            return new File(getCurrentCanonicalFile(), entityName);
        }

        public File getFileFromBase(String entityName) {
            return new File(getBaseCanonicalFile(), entityName);
        }

        /**
         * Unrecognised types are counted as artifact misses.
         */
        public void incMiss() {
            switch (this.type) {
                case ARTIFACT:
                    Statistics.ArtifactMiss++;
                    break;
                case PACKAGE:
                    Statistics.PkgMiss++;
                    break;
                case TYPE:
                    Statistics.TypeMiss++;
                    break;
                case GLOBAL_VARIABLES:
                    Statistics.GlobalsMiss++;
                    break;
                case SERVICE:
                    Statistics.SvcMiss++;
                    break;
                case TRANSPORT_FACTORY:
                    Statistics.TransportMiss++;
                    break;
                case JDBC_FACTORY:
                    Statistics.JDBCMiss++;
                    break;
                case CLIENT_FACTORY:
                    Statistics.ClientMiss++;
                    break;
                case LIB:
                    Statistics.libMiss++;
                    break;
                case EXT:
                    Statistics.extMiss++;
                    break;
                default:
                    Statistics.ArtifactMiss++;
            }
        }
    }

    class CacheSubDirWithContext extends CacheSubDir {
        private String context = "";
        private File contextCanonicalFile = getBaseCanonicalFile();

        CacheSubDirWithContext(CachedEntity type, String dirName) {
            super(type, dirName);
        }

        public String getContext() {
            return this.context;
        }

        /**
         * The stored context has leading slashes removed, but the file is built from the untrimmed
         * argument. `new File(parent, child)` still resolves a leading-slash child under the
         * parent.
         */
        public void setContext(String context) {
            this.context = StringUtils.trimLeadingSlashes(context, '/');
            this.contextCanonicalFile = new File(getBaseCanonicalFile(), context);
        }

        @Override
        public String getCurrentDir() {
            return getBaseDirName() + StringUtils.prependSeparatorIfNotEmptyAndRelative(pathToFs(context));
        }

        @Override
        public File getCurrentCanonicalFile() {
            return this.contextCanonicalFile;
        }

        @Override
        public String getPathInSubDirWithinContext(String entityName) {
            if (entityName.startsWith("/")) {
                return getPathInSubDir(entityName);
            } else {
                // A relative name is joined to the context with '/'. An empty name yields just the
                // context, and with an empty context "x" becomes "/x".
                return getContext() + ((entityName.length() > 0) ? "/" + entityName : entityName);
            }
        }
    }

    class PackagesCacheSubDir extends CacheSubDir {
        Map<String, String> packagesByArchive = new HashMap<>();

        PackagesCacheSubDir(CachedEntity type, String dirName) {
            super(type, dirName);
        }
        /**
         * Fails if any archive of `pkg` is already registered to a different package. Archives
         * already owned by the same package are accepted, so re-adding a package passes.
         */
        synchronized void checkPackage(com.alvitra.repository.pkg.Package pkg) throws TFCacheException {
            String pkgName = pkg.getFullName();
            for (String jarName : pkg.listJARs()) {
                String anotherPkgName = packagesByArchive.get(jarName);
                if (anotherPkgName != null && !anotherPkgName.equals(pkgName)) {
                    throwInvalidPackage(pkg, "Another package '" + anotherPkgName + "' already contains archive '" + jarName + "'.");
                }
            }
        }

        synchronized void addPackage(com.alvitra.repository.pkg.Package pkg) {
            String pkgName = pkg.getFullName();
            for (String jarName : pkg.listJARs()) {
                packagesByArchive.put(jarName, pkgName);
            }
        }

        /**
         * Removes the archive entries regardless of which package owns them.
         */
        synchronized void removePackage(com.alvitra.repository.pkg.Package pkg) {
            for (String jarName : pkg.listJARs()) {
                packagesByArchive.remove(jarName);
            }
        }

        synchronized String getPackage(String jarName) { return this.packagesByArchive.get(jarName); }
    }

    static class CacheStatistics{
        protected long PkgMiss = 0L;
        protected long ArtifactMiss = 0L;
        protected long ObjectMiss = 0L;
        protected long TypeMiss = 0L;
        protected long GlobalsMiss = 0L;
        protected long SvcMiss = 0L;
        protected long TransportMiss = 0L;
        protected long JDBCMiss = 0L;
        protected long ClientMiss = 0L;
        protected long ToolMiss = 0L;
        protected long libMiss = 0L;
        protected long extMiss = 0L;
        protected long evictMiss = 0L;
    }

    /**
     * Paths written by the cache itself, each stamped with the time it was added. All access goes
     * through `lock`, so the watcher thread and writers can share it.
     */
    static class ExpirablePathStorage {
        private final HashMap<String, Long> pathSet = new HashMap<>();
        private final Lock lock = new ReentrantLock();
        private long counter = 0;

        /**
         * Read without taking the lock, so a concurrent `incCounter` may not be visible yet.
         */
        public long getCounter() { return this.counter; }

        public void incCounter() {
            this.lock.lock();
            this.counter++;
            this.lock.unlock();
        }

        /**
         * Drops every entry stamped at or before `limit` milliseconds, so markers for events that
         * never arrived do not stay forever.
         */
        public void expireOld(long limit) {
            lock.lock();
            try {
                List<String> toDelete= pathSet.entrySet()
                        .stream()
                        .filter((entry) -> entry.getValue() <= limit)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                toDelete.forEach(pathSet::remove);
            } finally {
                lock.unlock();
            }
        }

        public void add(String path) {
            lock.lock();
            try {
                // Trailing slashes are trimmed on insert, so `remove` and `contains` only match
                // when the caller passes the same trimmed form.
                pathSet.put(StringUtils.trimTrailingSlashes(path), System.currentTimeMillis());
            } finally {
                lock.unlock();
            }
        }

        public boolean remove(String path) {
            lock.lock();
            try {
                return pathSet.remove(path) != null;
            } finally {
                lock.unlock();
            }
        }

        public boolean contains(String path) {
            this.lock.lock();
            try {
                return pathSet.containsKey(path);
            } finally {
                this.lock.unlock();
            }
        }

        public void dump() {
            lock.lock();
            try{
                System.out.println(">>>CreatedByCache Dump");
                for (Map.Entry<String, Long> entry : pathSet.entrySet()) {
                    System.out.println(entry.getKey() + " " + entry.getValue());
                }
                System.out.println("<<<CreatedByCache Dump");
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void onChange(FileMetaInfo state)
    {
        // Only creation events are handled; modifications and deletions are ignored here.
        if (state.getLastState().equals(FileState.CREATED)) {
            File file = new File(state.getAbsoluteFileName());
            try {
                // Events for files outside the cache root are logged and dropped, so
                // `getPathInCache` is only given descendants of the cache location.
                if (FileIOUtils.isDescendantForCanonicalBase(this.cacheLocationCanonicalFile, file)) {
                    String pathInCache = getPathInCache(file);
                    // `createdByCache.remove` consumes the marker that a path was written by the
                    // cache itself. Such files are skipped once and not reprocessed as external
                    // additions, while any other new file goes to `processNewEntity`.
                    if (file.exists() && !this.createdByCache.remove(pathInCache)) {
                        processNewEntity(pathInCache);
                    }
                } else {
                    Trace.logError(TFCache.class, "Non-cache location file state change received: " + file.getPath());
                }
            } catch (Exception e) {
                Trace.logException(TFCache.class, e, true);
            }
        }
    }

    private String pathToFs(String path) {
        if (File.separatorChar != '/') {
            path = path.replace('/', File.separatorChar);
        }
        return path;
    }

    private void updateEntity(String pathInCache, RandomAccessFile raf, byte[] content) throws IOException, NoSuchAlgorithmException, TFCacheException {
        // Truncates before writing, so a shorter new content leaves no stale tail. The hash is
        // then computed over `content` alone.
        if (raf.length() > 0) {
            raf.setLength(0);
        }
        byte[] hash = CryptoUtils.calcSha256Hash(content);
        raf.write(content);
        raf.getFD().sync();
        this.ownersTable.setHash(pathInCache, hash);
    }

    private void appendEntity(String pathInCache, RandomAccessFile raf, byte[] content) throws IOException, NoSuchAlgorithmException, TFCacheException {
        // For an append, the stored hash must cover the whole file. The existing bytes are read
        // through the same descriptor and fed to the digest first, then the new content is added.
        MessageDigest digest = CryptoUtils.createSha256Digest();
        if (raf.length() > 0) {
            try {
                // Reading through the descriptor starts at the file's current position. This step
                // relies on that position being at the start, so the whole old content is hashed
                // and the write that follows lands at the end.
                FileIOUtils.processStream(new FileInputStream(raf.getFD()),
                        -1,
                        digest::update
                );
            } catch (UtilitiesException e) {
                throw new TFCacheException(e);
            }
        }
        digest.update(content);
        raf.write(content);
        raf.getFD().sync();
        this.ownersTable.setHash(pathInCache, digest.digest());
    }

    private void updateEntity(String pathInCache, RandomAccessFile raf, InputStream stream, int size) throws IOException, NoSuchAlgorithmException, TFCacheException {
        if (raf.length() > 0) {
            raf.setLength(0);
        }
        doUpdateEntity(pathInCache, raf, stream, size, CryptoUtils.createSha256Digest());
    }

    private void appendEntity(String pathInCache, RandomAccessFile raf, InputStream stream, int size) throws IOException, NoSuchAlgorithmException, TFCacheException {
        // Same approach as the byte-array append: the existing file content is digested first,
        // then `doUpdateEntity` continues the same digest with the streamed bytes.
        MessageDigest digest = CryptoUtils.createSha256Digest();
        if (raf.length() > 0) {
            try {
                FileIOUtils.processLargeStream(new FileInputStream(raf.getFD()),
                        -1,
                        digest::update
                );
            } catch (UtilitiesException e) {
                throw new TFCacheException(e);
            }
        }
        doUpdateEntity(pathInCache, raf, stream, size, digest);
    }

    private void doUpdateEntity(String pathInCache, RandomAccessFile raf, InputStream stream, int size, MessageDigest digest) throws IOException, NoSuchAlgorithmException, TFCacheException {
        // A negative size means "read what the stream reports as available". That is only the
        // count readable without blocking, so it can be smaller than the full content.
        if (size < 0) {
            size = stream.available();
        }
        byte[] buffer = new byte[65536];
        long nTotalReadBytes = 0;
        int nReadBytes;
        // Copies at most `remaining` bytes into the file while feeding the same bytes to the
        // digest, so the stored hash covers exactly what was written. The loop ends early if the
        // stream hits end-of-stream before `size` bytes have arrived. With size 100000 and a
        // 65536-byte buffer, the first read asks for 65536 bytes and the next asks for the
        // remaining 34464.
        for (long remaining = size; remaining > 0
                && (nReadBytes = stream.read(buffer, 0, Utils.min(buffer.length, remaining))) != -1;
             remaining = size - nTotalReadBytes
        ) {
            raf.write(buffer, 0, nReadBytes);
            digest.update(buffer, 0, nReadBytes);
            nTotalReadBytes += nReadBytes;
        }
        // Syncs to disk before recording the hash, so the owners table never holds a hash for data
        // that is still only in OS buffers.
        raf.getFD().sync();
        this.ownersTable.setHash(pathInCache, digest.digest());
    }

    public synchronized void resumeDirectoryMonitor(){
        this.ioThread.startMonitor();
        raiseRepositoryStateChangeAdvisory(RepositoryState.RESUMED, "Runtime Cache directory monitor resumed.");
    }

    /**
     * Waits until the monitor has actually stopped before raising the SUSPENDED advisory.
     */
    public synchronized void suspendDirectoryMonitor(){
        this.ioThread.suspendMonitorAndWait();
        raiseRepositoryStateChangeAdvisory(RepositoryState.SUSPENDED, "Runtime Cache directory monitor suspended.");
    }

    private String getAbsolutePath(String pathInCache) throws TFCacheException {
        // Slashes are trimmed first, so a leading '/' alone does not count as absolute. Anything
        // still absolute after trimming, such as a drive-letter path, is rejected rather than
        // resolved outside the cache root.
        pathInCache = StringUtils.trimSlashes(pathInCache);
        if (new File(pathInCache).isAbsolute()) {
            throw new TFCacheException("Absolute paths are not allowed to access TFCache entities");
        }
        return new File(this.cacheLocationCanonicalFile, pathInCache).getAbsolutePath();
    }

    public boolean isEntityLocked(String pathInCache) {
        return this.lockTable.containsKey(pathInCache);
    }

    public CacheArtifactInfo getCacheArtifactInfo(String pathInCache) throws TFCacheException {
        return getCacheEntityInfo(this.artifacts.getPathInCacheWithinContext(normalizePathInCache(pathInCache)), this.artifacts);
    }

    public CacheArtifactInfo getCacheEntityInfo(String pathInCache) throws TFCacheException {
        pathInCache = normalizePathInCache(pathInCache);
        CacheSubDir subDir = getSubDir(pathInCache);
        return getCacheEntityInfo(pathInCache, subDir);
    }

    /**
     * Existence is checked on disk after the entity check. A missing file counts as a miss for the
     * subdirectory's type and raises `CacheMissException`.
     */
    private CacheArtifactInfo getCacheEntityInfo(String normalizedPathInCache, CacheSubDir subDir) throws TFCacheException {
        requireExistsDistinctEntity(normalizedPathInCache, subDir);
        File file = new File(this.cacheLocationCanonicalFile, normalizedPathInCache);
        if (!file.exists()) {
            subDir.incMiss();
            throw new CacheMissException("Entity '" + normalizedPathInCache + "' does not exist.");
        }
        CacheArtifactInfo result = new CacheArtifactInfo();
        result.setPathInCache(normalizedPathInCache);
        result.setSize(file.length());
        result.setLastModifiedTime(new Date(file.lastModified()));
        result.setCreationTime(new Date(ownersTable.getCreationTimeStamp(normalizedPathInCache)));
        result.setOwner(ownersTable.getOwner(normalizedPathInCache));
        result.setHash(ownersTable.getHash(normalizedPathInCache));
        result.setModificationLock(ownersTable.getModificationLock(normalizedPathInCache));
        result.setLocked(isEntityLocked(normalizedPathInCache));
        return result;
    }

    public void setEntityOwner(String pathInCache) throws TFCacheException {
        pathInCache = normalizePathInCache(pathInCache);
        requireExistsDistinctEntity(pathInCache, this.artifacts);
        String user = getCurrentUser();
        this.ownersTable.setOwner(pathInCache, user);
        raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, getEntityType(pathInCache), ArtifactState.OWNER_CHANGED,
                "Entity '" + pathInCache + "' owner was set to '" + user + "'");
    }

    public String getEntityOwner(String pathInCache) {
        pathInCache = normalizePathInCache(pathInCache);
        return this.ownersTable.getOwner(pathInCache);
    }

    /**
     * A lock type of NONE is reported as an unlock.
     */
    public void lockEntityForModify(String pathInCache, LockType mlock) throws TFCacheException {
        pathInCache = normalizePathInCache(pathInCache);
        this.ownersTable.setModificationLock(pathInCache, mlock);
        raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, getEntityType(pathInCache),
                mlock.equals(LockType.NONE) ? ArtifactState.UNLOCKED_FOR_MODIFY : ArtifactState.LOCKED_FOR_MODIFY,
                "Entity '" + pathInCache + "' modification lock was set to '" + mlock + "'");
    }

    public void unlockEntityForModify(String pathInCache) throws TFCacheException {
        lockEntityForModify(pathInCache, LockType.NONE);
    }

    public void lockServiceConfiguration(String serviceName, String serviceType, LockType mlock) throws TFCacheException {
        // The entity file name is "<type>.<name>" plus an extension chosen per kind: ".sco" for
        // services, ".tfo" transport, ".dfo" JDBC, ".cfo" client.
        String pathInCache = this.services.getPathInCacheWithinContext(serviceType + "." + serviceName + ".sco");
        lockEntityForModify(pathInCache, mlock);
    }

    public void lockTransportFactory(String factoryName, String factoryType, LockType mlock) throws TFCacheException {
        String pathInCache = this.transportFactories.getPathInCacheWithinContext(factoryType + "." + factoryName + ".tfo");
        lockEntityForModify(pathInCache, mlock);
    }

    public void lockJDBCFactory(String factoryName, String factoryType, LockType mlock) throws TFCacheException {
        String pathInCache = this.jdbcFactories.getPathInCacheWithinContext(factoryType + "." + factoryName + ".dfo");
        lockEntityForModify(pathInCache, mlock);
    }

    public void lockClientFactory(String factoryName, String factoryType, LockType mlock) throws TFCacheException {
        String pathInCache = this.clientFactories.getPathInCacheWithinContext(factoryType + "." + factoryName + ".cfo");
        lockEntityForModify(pathInCache, mlock);
    }

    void checkOpened() throws IllegalStateException {
        if (!isOpen()) {
            throw new IllegalStateException("Runtime cache is not open.", IllegalStateException.ErrorCode.CACHE_NOT_OPENED);
        }
    }

    void checkNotLocked() throws IllegalStateException, IOException {
        if (isLocked()) {
            throw new IllegalStateException("Runtime Cache is locked by another application.", IllegalStateException.ErrorCode.CACHE_ALREADY_LOCKED);
        }
    }

    static void checkNames(String instanceName, String typeName) throws TFCacheException {
        if (!StringUtils.validateString(instanceName)) {
            throw new TFCacheException("Instance name '" + instanceName + "' is invalid.");
        }
        if (!StringUtils.validateString(typeName)) {
            throw new TFCacheException("Type name '" + typeName + "' is invalid.");
        }
    }

    static void checkName(String entityName) throws TFCacheException {
        if (!StringUtils.validateString(entityName)) {
            throw new TFCacheException("Name '" + entityName + "' is invalid.");
        }
    }

    static void checkObjectName(String name) throws TFCacheException {
        if (!StringUtils.validateObjectName(name)) {
            throw new TFCacheException("Object name '" + name + "' is invalid.");
        }
    }

    static void checkSemanticName(String typeName) throws TFCacheException {
        if (!StringUtils.validateSemanticName(typeName)) {
            throw new TFCacheException("Semantic type name '" + typeName + "' is invalid.");
        }
    }

    /**
     * Invoked reflectively through `SET_DIRTY_METHOD`. Any failure is logged and swallowed, so the
     * caller never sees an exception.
     */
    static void setDirty(com.alvitra.repository.pkg.Package pkg, boolean dirty) {
        try {
            SET_DIRTY_METHOD.invoke(pkg, dirty);
        } catch (Exception e) {
            Trace.logException(TFCache.class, e, true);
        }
    }

    @Override
    protected void nextVersion(com.alvitra.repository.pkg.Package pkg) {
        super.nextVersion(pkg);
    }

}
