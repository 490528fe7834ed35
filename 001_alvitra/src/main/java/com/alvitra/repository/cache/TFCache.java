/*
 * Keeps an on-disk cache under a ".tfcache" root, with one area per kind of entity: packages, lib
 * and ext archives, artifacts, objects, semantic types, globals, services, and transport, JDBC and
 * client factories. Each file the cache holds stays open and locked through a lock-table entry, an
 * owners table records owner, hash and creation data, and an eviction map schedules expiry.
 * Callers run init once, then open, which takes the node lock, starts the I/O thread, registers
 * the per-type handlers and reconciles the owners table with the disk. Most reads and all writes
 * need a transaction that the calling thread begins with beginXLocked and ends with endXLocked or
 * abortXLocked. Files that appear on disk without the cache creating them arrive through onChange
 * and go to the handler for their area, which validates, locks or junks them.
 */
package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.jar.JarFile;
import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.loader.Helper;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.lib.loader.net.AbstractURLHandler;
import com.alvitra.lib.loader.net.URLHandler;
import com.alvitra.lib.loader.net.jar.JarURLHandler;
import com.alvitra.lib.loader.net.tfcache.TFCacheURLHandler;
import com.alvitra.lib.utils.ArrayIterator;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.URLUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.LockType;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.listeners.RepositoryArtifactChangeListener;
import com.alvitra.repository.listeners.RepositoryStateChangeListener;
import com.alvitra.repository.namespace.EntityName;
import com.alvitra.repository.namespace.EntityScope;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.runtime.mf.admin.dfo.JDBCFactoryObject;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.RepositoryArtifactStateChangeAdvisory;
import com.alvitra.sdo.advisory.RepositoryStateChangeAdvisory;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.RepositoryState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;

//
// Internal cache used by Transaction Factory to cache configuration
// data agents and clients factories,semantic types, globals, services etc.
//
//
/**
 * The Runtime Cache Manager is responsible for creating, managing and
 * maintaining the state of the Repository Cache
 */
public class TFCache extends AbstractTFCache implements FileChangeListener {

    /**
     * Name of the cache root, appended to the directory given to the constructor; with dir
     * "/srv/node" the root becomes the canonical form of "/srv/node/.tfcache", and every path in
     * the lock table, owners table and eviction map is relative to it.
     */
    public static final String ROOT_DIRECTORY = ".tfcache";
    /**
     * Canonical cache root; every pathInCache in this class is resolved against it with new
     * File(root, pathInCache), so paths must stay relative, which checkCachePath and
     * getAbsolutePath enforce for callers' input.
     */
    protected File cacheLocationCanonicalFile;
    /**
     * Junk directory, created on demand by processJunk; it sits beside the cache root as
     * dir/.junk, not inside it, so files moved there leave the monitored tree.
     */
    private File junk;
    /**
     * Artifact area with a movable context that mirrors pwd; changeToDirectory keeps both in step.
     */
    protected CacheSubDirWithContext artifacts;
    
    
    /**
     * Package area; besides the directory it keeps the archive-to-package map that stops two
     * packages from claiming one archive.
     */
    private PackagesCacheSubDir packages;
    /**
     * Object area whose context follows the current reference context, set in setReferenceContext.
     */
    private CacheSubDirWithContext objects;
    private CacheSubDir types;
    private CacheSubDir globals;
    private CacheSubDir services;
    private CacheSubDir transportFactories;
    private CacheSubDir jdbcFactories;
    private CacheSubDir clientFactories;
    private CacheSubDir lib;
    private CacheSubDir ext;
    /**
     * Relative location of the eviction map file, objects/sys; loadEvictionMap reads it as object
     * EvictionMap of type ArtifactCachePolicy from the /sys context, which resolves to the same
     * file saveEvictionMap writes.
     */
    private String eMapDir;

    /**
     * Platform separator string, used where whole paths from directory listings are split or
     * matched, as in listSemanticTypes and ObjectProcessor.
     */
    private String slash; // to hide \ and / differences between UNIX and WIN
    
    // Reference context for Object.
    private ReferenceContext rctx;
    /**
     * Present working directory inside the artifact area, kept as an absolute slash-separated
     * namespace that starts at "/".
     */
    private String pwd = "/";
        
    /**
     * Node lock on the cache location shared through ContainerLockSupport; open refuses to proceed
     * if another VM holds it and then writes the serialized SysId into its lock file.
     */
    private ContainerLockSupport.CurrentNodeLock nodeLock = null;
    
    /** Fabric Component 
     * that is in charge of transactional access to the cache
     */
    protected FabricComponent ctxComponent;
    /**
     * Fair transaction lock: the thread between beginXLocked and endXLocked or abortXLocked holds
     * it, and allowedToXact checks ownership through isHeldByCurrentThread.
     */
    protected ReentrantLock lock = new ReentrantLock(true);
    /**
     * Set only while a transaction is active; beginXLocked uses it to refuse a nested begin from
     * the thread that already holds the reentrant lock.
     */
    protected boolean inTransaction = false;
    /**
     * Set by open once the required directories, node lock and I/O thread are in place, and
     * cleared by close or a failed open; checkOpened guards most methods with it.
     */
    private boolean isOpened = false;

    /**
     * False during the startup pass in open and true afterwards; ExtProcessor reads it to choose
     * between its opening-time and runtime handling of extension archives.
     */
    private boolean isSynchronizedWithFs = false; 
    
    /**
     * Scheduled expiry time per pathInCache; replaced by loadEvictionMap during open when a saved
     * map exists, and written back by saveEvictionMap.
     */
    private ArtifactCachePolicy evictionMap  = new ArtifactCachePolicy();
    /**
     * Every file the cache keeps open and locked, keyed by pathInCache; openCacheFile refuses to
     * add a second entry for a path, and closeCacheFile is the normal way to drop one.
     */
    private final Map<String,FileObject> lockTable 
                     = new ConcurrentHashMap<String,FileObject>();
    
    
    
    /**
     * Serializer factory; semantic types are aliased here so instances of them can be serialized.
     */
    private XSerializerFactory xFactory;
    private XSerializer xf;
    /**
     * Supplies the system class-loader chain used to load semantic type classes and, when no
     * component is in context, for serialization.
     */
    private PackageLoaderRegistry loaderRegistry;
    private com.alvitra.sef.security.SecurityManager securityManager;
    
    /**
     * I/O thread created and started by open and stopped by close; setIoTimeout changes its cycle
     * while it runs.
     */
    protected CacheIOThread ioThread;
    private RepositoryStateChangeListener rscListener;
    private RepositoryArtifactChangeListener racListener;
    
    /**
     * Miss counters per entity type, incremented by lookups that fail and by incMiss, and read by
     * printStatistics and getStatistics.
     */
    private CacheStatistics Statistics = new CacheStatistics();
    /**
     * Starts true and is recomputed by checkAdminRole whenever the current user or the security
     * manager changes; checkRights and removeEntity consult it for changes under /sys.
     */
    private boolean isAdmin = true;
    
    /**
     * User recorded as owner of the entities and directories created through this instance.
     */
    private String currentUser = "UNKNOWN";
    
    /**
     * Plain counters of cache misses by entity type, printed by printStatistics and returned live
     * by getStatistics.
     */
    static class CacheStatistics {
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
     * Bookkeeping for one locked cache file: its open handle, the channel lock taken on it and the
     * entity type reported in advisories.
     */
    protected static class FileObject {
        RandomAccessFile file = null;
        FileLock lock = null;
        CachedEntity type = null;
        /**
         * Reference count of holds on the file; a FileObject starts at 1 for the open that created
         * it, lockEntity adds one and unlockEntity closes the file when the count reaches 0.
         */
        int lockCounter;

        FileObject(RandomAccessFile raf, FileLock flock, CachedEntity entity) {
            file = raf;
            lock = flock;
            type = entity;
            lockCounter = 1;
        }

        public int getLockCounter() {
            return lockCounter;
        }

        /**
         * Unsynchronized increment; lockEntity and unlockEntity call these only while holding the
         * TFCache monitor.
         */
        public void lock() {
            lockCounter++;
        }

        public void unlock() {
            lockCounter--;
        }
    }
    
    /**
     * Filled by the CacheSubDir constructor itself, so each area built in the TFCache constructor
     * registers under its entity type; every lookup of an area by type goes through this map.
     */
    private Map<CachedEntity, CacheSubDir> subDirByType 
        = new HashMap<CachedEntity, CacheSubDir>();
    
    /**
     * Contract for the per-type handlers that inspect a file found on disk: pathInCache is
     * relative to the root, the set holds owners-table paths not yet seen during a startup pass
     * and is null for files reported by onChange, and isNew tells whether the file appeared on its
     * own rather than being already known. A handler returns an open handle when it accepts the
     * file and null when it skips, defers or junks it.
     */
    interface EntityProcessor {                
        RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, 
                                   Set<String> obsolete, boolean isNew);
    }
    
    /**
     * Handler registered for global variables: a file that appears on its own is moved to junk,
     * while a known file is opened and locked so it stays in the lock table; directories are
     * accepted without a handle.
     */
    class JunkNewKeepLockOldProcessor implements EntityProcessor {

        @Override
        public RandomAccessFile doProcess(String pathInCache, 
                                          CachedEntity entityType, 
                                          Set<String> scheduledJunk, 
                                          boolean isNew) 
        {            
            if (isNew) {
                // Moving to .junk
                processJunk(pathInCache, entityType);
            } else {
                // Keep file open, thereby locking it.
                File file = new File(cacheLocationCanonicalFile, pathInCache);
                // Directories are left for synchronizeWithFs to descend into; only files get a
                // locked handle.
                if (!file.isDirectory()) {
                    return openCacheFileSafeIfNotLocked(pathInCache, entityType);
                }
            }

            return null;
        }
        
    }
    
    /**
     * Handler for the lib area: a file that appears at runtime is junked, and at startup a file
     * must pass the jar checks in AbstractArchiveProcessor and must not share its name with an
     * extension archive before it is opened and locked.
     */
    class LibProcessor extends AbstractArchiveProcessor {

        LibProcessor() {
            super(lib);
        }
        
        @Override
        public RandomAccessFile 
        doProcess(String pathInCache, CachedEntity entityType, 
                          Set<String> scheduledJunk, boolean isNew) 
        {
            if (isNew) {
                // Moving to .junk
                processJunk(pathInCache, entityType);
                return null;
            }

            // Returns null both for the lib directory itself and when the file has already been
            // moved to junk.
            String jarName = doProcess(pathInCache, entityType);
            
            // The parameter named scheduledJunk is the caller's obsolete set, not the field of
            // that name; ext is walked before lib in synchronizeWithFs, so an ext archive of the
            // same name has already left that set and the lib copy goes to junk.
            if (jarName == null) return null;

            // Check for uniqueness against the ext directory
            if (!checkArchiveUniqueness(pathInCache, entityType, ext,
                                        jarName, scheduledJunk)) 
            {
                return null;
            }

            // If we get here, then the archive file name is unique
            return openCacheFileSafeIfNotLocked(pathInCache, entityType);
            
        }
    }
    
    /**
     * Handler for .cfo files: the file is deserialized as ClientFactory at startup and at runtime,
     * and its factory type and name must match the file name.
     */
    class ClientFactoryProcessor extends SimpleSerializedEntityProcessor
    {

        ClientFactoryProcessor() {
            super(CachedEntity.CLIENT_FACTORY, "Client Factory", 
                   clientFactories, ".cfo", false);
        }
        
        @Override
        public TypeNamePair 
        readTypeName(String pathInCache, CachedEntity entityType) 
            throws TFCacheException.AlreadyLocked
        {            
            // Opens and locks the file as a side effect; null means the content could not be read,
            // and AlreadyLocked means another holder has the file.
            ClientFactory cf = (ClientFactory)deserialize(pathInCache, 
                                                        "ClientFactory",
                                                        entityType);
            return (cf == null) ? null 
                    : new TypeNamePair(cf.getFactoryType(), 
                                       cf.getFactoryName());
        }
        
    }
    
    /**
     * Same checks as ClientFactoryProcessor for .dfo files, deserialized with the JDBCFactory
     * root.
     */
    class JDBCFactoryProcessor extends SimpleSerializedEntityProcessor
    {

        JDBCFactoryProcessor() {
            super(CachedEntity.JDBC_FACTORY, "JDBC Factory", 
                   jdbcFactories, ".dfo", false);
        }
        
        @Override
        public TypeNamePair 
        readTypeName(String pathInCache, CachedEntity entityType) 
            throws TFCacheException.AlreadyLocked
        {            
            JDBCFactoryObject jf = (JDBCFactoryObject)deserialize(pathInCache, 
                                                                  "JDBCFactory",
                                                                  entityType);
            return (jf == null) ? null 
                    : new TypeNamePair(jf.getFactoryType(), 
                                       jf.getFactoryName());

        }
        
    }
    
    /**
     * Same checks for .tfo files, deserialized with the TransportFactory root.
     */
    class TransportFactoryProcessor 
        extends SimpleSerializedEntityProcessor
    {

        TransportFactoryProcessor() {
            super(CachedEntity.TRANSPORT_FACTORY, "Transport Factory", 
                   transportFactories, ".tfo", false);
        }
        
        @Override
        public TypeNamePair 
        readTypeName(String pathInCache, CachedEntity entityType) 
            throws TFCacheException.AlreadyLocked
        {            
            TransportFactory tf = (TransportFactory)deserialize(pathInCache, 
                                                        "TransportFactory",
                                                        entityType);
            return (tf == null) ? null 
                    : new TypeNamePair(tf.getFactoryType(), 
                                       tf.getFactoryName());
        }
        
    }    
    
    
    /**
     * Registers one handler per area entity type; open calls this before the startup pass, because
     * processEntity junks any file whose type has no handler.
     */
    private void initProcessors() {
        entityProcessors.put(CachedEntity.ARTIFACT, 
                             new ArtifactProcessor());
        entityProcessors.put(CachedEntity.EXT, 
                             new ExtProcessor());
        entityProcessors.put(CachedEntity.GLOBAL_VARIABLES, 
                             new JunkNewKeepLockOldProcessor());
        entityProcessors.put(CachedEntity.LIB,
                             new LibProcessor());
        entityProcessors.put(CachedEntity.PACKAGE, 
                             new PackageProcessor());
        entityProcessors.put(CachedEntity.OBJECT, 
                             new ObjectProcessor());
        entityProcessors.put(CachedEntity.TYPE, 
                             new TypeProcessor());
        entityProcessors.put(CachedEntity.CLIENT_FACTORY, 
                             new ClientFactoryProcessor());
        entityProcessors.put(CachedEntity.JDBC_FACTORY, 
                             new JDBCFactoryProcessor());
        entityProcessors.put(CachedEntity.TRANSPORT_FACTORY, 
                             new TransportFactoryProcessor());
        entityProcessors.put(CachedEntity.SERVICE, 
                             new ServiceProcessor());

    }
    
    
    /**
     * Empty until open runs initProcessors.
     */
    private final Map<CachedEntity, EntityProcessor> entityProcessors 
        = new HashMap<CachedEntity, EntityProcessor>();
    
    /**
     * Paths processJunk failed to move; processScheduledJunk retries them. Guarded by
     * synchronizing on the set itself.
     */
    private final Set<String> scheduledJunk = new HashSet<String>();
    /**
     * Paths the cache itself just created, with the time each was added; onChange consumes a
     * matching entry instead of treating the creation as external, and expireOldOwnCreatedInfo
     * drops stale ones.
     */
    protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();
    /**
     * Per-path owner, hash, creation time and modification lock; existence checks such as
     * existsDistinctEntity are answered from it, not from the disk.
     */
    protected final OwnersTable ownersTable;
    /**
     * Reset to 0 by resetOwnersSaveRetries; volatile so a reset from another thread is seen at
     * once.
     */
    private volatile int ownersSaveRetries = 0;
    /**
     * Writes and reads system objects with their backups, behind saveSystemObject and
     * loadSystemObject.
     */
    protected final SystemObjectsPersister systemObjectsPersister;
    /**
     * Read-only handles opened during the startup pass, which synchronizeWithFs closes right after
     * hashing; guarded by synchronizing on the set.
     */
    private final Set<RandomAccessFile> syncFilesToClose = new HashSet<RandomAccessFile>();
    /**
     * Upper-cased paths of registered system objects and their .v backups, which skipProcessing
     * ignores regardless of case.
     */
    private final Set<String> skipMonitoringPaths = new HashSet<String>();
    /**
     * Cycle in milliseconds handed to the I/O thread when open creates it.
     */
    private long ioThreadCycle = 1000L;
    private int ioThreadGc;
    private static final String XDO_EXT = ".xdo";
    private static final String GLOBALS_ENTITY_NAME = "GlobalVariables";
    private static final String GLOBALS_FILE = "GlobalVariables.xdo";
    private static final String EVICTION_MAP_FILENAME = "ArtifactCachePolicy.EvictionMap.xdo";
    /**
     * Case-insensitive match of two dot-free parts separated by a dot; find on
     * "STANDARD.orders.pkg" gives groups "STANDARD" and "orders".
     */
    private static Pattern PACKAGE_PATTERN;
    private static final int BUFFER_SIZE = 65536;
    // Reflective access to Package.setDirty(boolean)
    private static final Method SET_DIRTY_METHOD;

    static {
        // Registers the tfcache and jar URL handlers once per class load, so URLs such as those
        // built by getArchiveURL and ArchiveURLInputStream can be opened.
        AbstractURLHandler.initHandlers(Arrays.asList(new URLHandler[]{new TFCacheURLHandler(), new JarURLHandler()}));
        PACKAGE_PATTERN = Pattern.compile("(?i)([^\\.]+)\\.([^\\.]+)");
        try {
            // Package.setDirty is looked up and made accessible once; if that fails the class
            // cannot initialize, since checkPackage depends on it through setDirty.
            SET_DIRTY_METHOD = com.alvitra.repository.pkg.Package.class.getDeclaredMethod("setDirty", boolean.class);
            TFCache.SET_DIRTY_METHOD.setAccessible(true);
        } catch (Throwable e) {
            throw new RuntimeException("Initialization of TFCache failed.", e);
        }
    }
    
    /** 
     *  Constructor
     */
    public TFCache(String dir, PackageLoaderRegistry loaderRegistry, XSerializerFactory xFactory) {
        checkContext();
        this.loaderRegistry = loaderRegistry;
        this.xFactory = xFactory;
        
        try {
            // Creates the serializer used by every serialize and deserialize call in this class;
            // any failure here aborts construction.
            xf= xFactory.createSerializer("RuntimeCache$Serializer");
            xf.mapAttribute("SemanticType", "class");
            this.rctx = ReferenceContext.ROOT;
        } catch (Exception ex) {
            throw new RuntimeException("Initialization of Runtime Cache failed.", ex);
        }
        
        slash = System.getProperty("file.separator");
        try {
            // The root is canonicalized once so relative-path calculations in getPathInCache and
            // the containment check in onChange compare against a stable form.
            cacheLocationCanonicalFile = new File(dir 
                                               + File.separatorChar 
                                               + ROOT_DIRECTORY).getCanonicalFile();
        } catch(IOException e) {
            throw new RuntimeException("Runtime Cache initialization failed.", e);
        }
        // Unlike the root, the junk directory is built from the raw dir string and is not
        // canonicalized.
        junk = new File(dir + File.separatorChar + ".junk");
        // The node lock is shared through ContainerLockSupport; it is pointed at dir only if
        // nothing initialized it earlier, so an earlier setup keeps its directory.
        nodeLock = ContainerLockSupport.getCurrentNodeLock();
        if (!nodeLock.isInitialized()) {
            nodeLock.setUpDir(dir);
        }
        
        // Must match the objects/sys location that loadEvictionMap reaches through the /sys
        // reference context.
        eMapDir = "objects" + File.separatorChar + "sys";
        
        // Areas are built after the root is known, because each resolves its base file against
        // cacheLocationCanonicalFile and registers itself in subDirByType when constructed.
        packages = new PackagesCacheSubDir(CachedEntity.PACKAGE, "pkg");
        artifacts = new CacheSubDirWithContext(CachedEntity.ARTIFACT, "artifacts");
        objects = new CacheSubDirWithContext(CachedEntity.OBJECT, "objects");
        types = new CacheSubDir(CachedEntity.TYPE, "types");
        globals = new CacheSubDir(CachedEntity.GLOBAL_VARIABLES, "globals");
        services = new CacheSubDir(CachedEntity.SERVICE, "services");
        transportFactories = new CacheSubDir(CachedEntity.TRANSPORT_FACTORY,
                                             "transports");
        jdbcFactories = new CacheSubDir(CachedEntity.JDBC_FACTORY, "jdbc");
        clientFactories = new CacheSubDir(CachedEntity.CLIENT_FACTORY,
                                          "clients");
        lib = new CacheSubDir(CachedEntity.LIB, "lib");
        ext = new CacheSubDir(CachedEntity.EXT, "ext");
        
        // Both helpers receive this instance; automatic flushing of the owners table stays off
        // until synchronizeWithFs has rebuilt it during open.
        try {
            systemObjectsPersister = new SystemObjectsPersister(this);
            ownersTable = new OwnersTable(this);
            ownersTable.setAutoFlushEnabled(false);
        } catch(Exception e) {
            throw new RuntimeException("Initialization of Runtime Cache failed.", e);
        }

    }
    // Transactional interface
    /**
     * Returns name of the cache location.
     * @return String the name of the cache location.
     */
    public String getCacheLocation() {
        // Ends with a separator, e.g. "/srv/node/.tfcache/".
        return cacheLocationCanonicalFile.getAbsolutePath() + File.separatorChar;
    }
    
    
    /**
     * Checks if current thread has cache locked and cache is within transaction.
     */
    protected boolean allowedToXact() throws TFCacheException, IllegalStateException {
        
        // Checks in order that the cache is open, that the calling thread holds the transaction
        // lock and that the transaction flag is set; each failure throws, so the method never
        // returns false.
        checkOpened();
        
        if (!lock.isHeldByCurrentThread()) {
            throw new TFCacheException("Transaction not started " +
                                    "or cache is locked by another user.");
        }
        if (!inXact()) {
            throw new TFCacheException("Transaction not started.");
        }
        return true;
    }    
    
    @Override
    public boolean inXact() {
        return inTransaction;
    }
    
    /** 
     * Begins transactionally locked context on runtime cache 
     */
    @Override
    public void beginXLocked(FabricComponent component, long timeout)  
         throws InterruptedException, TFCacheException, IllegalStateException 
    {
                        
        checkOpened();
        
        // Negative values are rejected before any waiting; a timeout of 0 makes tryLock answer at
        // once.
        if (timeout < 0) {
            throw new TFCacheException("Invalid Timeout value specified: " + 
                    timeout);
        }
        
        // Waits up to timeout milliseconds; the lock is fair, so waiting threads get it in arrival
        // order.
        if (!lock.tryLock(timeout, TimeUnit.MILLISECONDS)){
            throw new TFCacheException("Begin XLocked aborted" +
                                    " due to timeout.");    
        }
        
        // The lock is reentrant, so a second beginXLocked from the thread already in a transaction
        // succeeds in tryLock; the extra hold is released and the call fails, leaving the first
        // transaction intact. The hold count goes from 1 to 2 and back to 1.
        if (inTransaction) {
            lock.unlock();
            throw new TFCacheException("Internal error. inTransaction flag is true," +
                                    " but lock is not locked.");
        }
        // The component decides which class loader serialization uses until the transaction ends;
        // see setClassLoader.
        inTransaction = true;
        ctxComponent = component;
    }
    
    @Override
    public void endXLocked() throws InterruptedException, TFCacheException, IllegalStateException {
            
        checkOpened();
            
        // Only lock ownership is checked, not the transaction flag; each successful call releases
        // one hold of the reentrant lock.
        if (!lock.isHeldByCurrentThread()) {
            throw new TFCacheException("End XLocked failed." +
                                    " Cache resources are locked by another thread.");

        }
        inTransaction = false;
        ctxComponent = null;
        lock.unlock();
    }    
    
    /**
     * Aborts current transaction and unlocks cache
     */
    @Override
    public void abortXLocked() {
            
        // A closed cache has no transaction to abort, so the call returns silently.
        if (!isOpen()) {
            // cache is not open
            return;
        }
            
        // When another thread owns the transaction the failure is only logged, never thrown, so
        // callers can use this in cleanup paths.
        if (!lock.isHeldByCurrentThread()) {
            // An attempt to invoke abortXLocked() from 
            // thread that lock has not been acquired
            Trace.logError(TFCache.class, "Transaction abort failed:" 
                          + " transaction was started by another thread.");
            return;
        }

        // Same state reset as endXLocked; open relies on it to release the lock after a failure
        // during its startup pass.
        inTransaction = false;
        ctxComponent = null;
        lock.unlock();
    }
    
    // non-transactional interface:
    // don't require lock to be held
    
    protected String normalizePathInCache(String pathInCache) {
        // Trims slashes, then replaces each non-overlapping doubled separator once, so on a system
        // whose separator is '/' "a//b" becomes "a/b" while "a///b" becomes "a//b".
        return StringUtils.trimSlashes(pathInCache)
              .replace(File.separator + File.separator,
                       File.separator);
    }

    /**
     * Exact-case membership in the owners table; a file on disk that the table does not know
     * counts as absent.
     */
    protected boolean existsDistinctEntity(String pathInCache) {
        return ownersTable.containsPathExact(pathInCache);
    }
    
    /**
     * Exact-case owners-table check used before creating or reusing an entity, so names that
     * differ only in letter case are decided through the owners table rather than by the file
     * system.
     */
    private boolean existsDistinctEntityErrorIfDiffCase(String pathInCache)
        throws TFCacheException 
    {
        return ownersTable.checkExistenceInExactCaseErrorIfDiff(pathInCache);
    }
    
    /**
     * Case-insensitive membership in the owners table.
     */
    protected boolean existsSemanticEntity(String pathInCache) {
        return ownersTable.containsPathIgnoreCase(pathInCache);
    }
    
    /**
     * Counts the miss against the given area before throwing, so statistics reflect each failed
     * lookup.
     */
    private void requireExistsDistinctEntity(String pathInCache, CacheSubDir subDirForMissInc) 
            throws TFCacheException 
    {
        if (!existsDistinctEntity(pathInCache)) {
            subDirForMissInc.incMiss();
            throw new CacheMissException("Entity '" + pathInCache + "' not in cache.");
        }
    }
    
    /**
     * A type with no registered area yields false.
     */
    @Override
    public synchronized boolean existsDistinctEntity(String name, CachedEntity type) {
        return existsDistinctEntity(name, subDirByType.get(type));
    }
    
    private synchronized boolean existsDistinctEntity(
            String name, CacheSubDir subDir) {
        // The name is resolved within the area's current context, so for objects and artifacts the
        // answer depends on the current reference context or pwd.
        return (subDir != null)
                && (existsDistinctEntity(subDir.getPathInCacheWithinContext(name)));
        
    } 
    
    protected boolean existsEntity(String instanceName, String typeName, String ext, CachedEntity type) throws IllegalStateException, TFCacheException, NamingException {
        
        // Both names are validated before the file name typeName.instanceName plus ext is built;
        // e.g. "HTTP", "main" and ".tfo" check "HTTP.main.tfo" in the transport area.
        checkOpened();
        checkNames(instanceName, typeName);

        return existsDistinctEntity(typeName + "." + instanceName + ext, type);
    }

    protected boolean isFilenameMatched(String filename, String entityName) {
        
        // Exact match, or the second-to-last dot part of a two- or three-part name matches: for
        // entity "NAME", "NAME.XDO" and "TYPE.NAME.XDO" match while "A.B.NAME.XDO" does not.
        // Callers upper-case both sides, making the test case-insensitive.
        if (filename.equals(entityName)) {
            return true;
        } else {
            String[] parts = filename.split("\\.");
            return ((parts.length >= 2) && (parts.length <= 3))
                    && (parts[parts.length - 2].equals(entityName));
        }
        
    } 
    
    private List<CacheSubDir> getSubDirsByScope(EntityScope scope) {
        List<CacheSubDir> result = new ArrayList<CacheSubDir>();
        
        // The non-short-circuit | evaluates every operand; NON_OBJECT selects every area except
        // objects, ALL adds objects, and any other scope selects its single area.
        final boolean isAll = scope.equals(EntityScope.ALL);
        final boolean isNonObject = scope.equals(EntityScope.NON_OBJECT);
        
        if (isAll | isNonObject | scope.equals(EntityScope.CLIENT_FACTORY)) {
            result.add(clientFactories);
        }
        if (isAll | isNonObject | scope.equals(EntityScope.JDBC_FACTORY)) {
            result.add(jdbcFactories);
        }
        if (isAll | isNonObject | scope.equals(EntityScope.PACKAGE)) {
            result.add(packages);
        }
        if (isAll | isNonObject | scope.equals(EntityScope.SERVICE)) {
            result.add(services);
        }
        if (isAll | isNonObject | scope.equals(EntityScope.TRANSPORT_FACTORY)) {
            result.add(transportFactories);
        }
        if (isAll | isNonObject | scope.equals(EntityScope.TYPE)) {
            result.add(types);
        }
        if (isAll | scope.equals(EntityScope.OBJECT)) {
            result.add(objects);
        }        
        return result;
    }
    
    private void scanForEntities(List<EntityName> results, 
                                 File location, 
                                 String entityName, 
                                 ReferenceContext context,
                                 int limit,
                                 boolean isRecursive) throws NamingException, IOException 
    {
        // A null listing means an I/O error rather than an empty directory and is reported as
        // such.
        File[] files = location.listFiles();
        if(files == null) {
            throw new IOException("Obtaining list of files in '" 
                                + location + "' failed due to I/O error.");
        }
        
        for (File file : files) {
            // Names are mapped to their exact case through the owners table; entries the table
            // does not know, including whole directories, are skipped.
            String pathInCache = ownersTable.getPathInExactCase(getPathInCache(file));
            if (pathInCache != null) {
                int slashPos = pathInCache.lastIndexOf(File.separatorChar);
                String exactCaseFilename 
                       = (slashPos < 0) ? pathInCache 
                                        : pathInCache.substring(slashPos + 1);
                if (file.isDirectory()) {
                    if (isRecursive) {
                        // Each directory level extends the reference context with its exact-case
                        // name, so results carry their path relative to where the scan started.
                        scanForEntities(results, file, entityName,
                                new ReferenceContext(context, exactCaseFilename), limit, isRecursive);
                    }
                } else {                
                    // The file name is matched in upper case, so lookups ignore letter case.
                    if (isFilenameMatched(exactCaseFilename.toUpperCase(), entityName.toUpperCase())) {
                        results.add(new EntityName(context, exactCaseFilename));
                    }
                }
                // A positive limit stops the scan after the entry that reaches it, and each
                // recursive caller checks the same condition after its own entry and returns too;
                // a limit of 0 means no limit.
                if ((limit > 0) && (results.size() >= limit)) {
                    return;
                }
            }
        }
    }

    private List<EntityName> getDistinguishedNameAll(EntityScope scope, String entityName, int limit) 
            throws IllegalStateException, NamingException, IOException 
    {
        List<EntityName> results = new ArrayList<EntityName>();

        List<CacheSubDir> subDirs = getSubDirsByScope(scope);
        // With one area the root context is used, so names are relative to that area; with
        // several, each result's context starts with the area's directory name, e.g. "types", to
        // keep them apart.
        if (subDirs.size() == 1) {
            scanForEntities(results, 
                    subDirs.get(0).getBaseCanonicalFile(), 
                    entityName, 
                    ReferenceContext.ROOT,
                    limit, 
                    true);            
        } else {
            for (CacheSubDir subDir : subDirs) {
                scanForEntities(
                        results, 
                        subDir.getBaseCanonicalFile(), 
                        entityName, 
                        new ReferenceContext(
                                ReferenceContext.ROOT, subDir.getBaseDirName()), 
                        limit, 
                        true);
            }
        }
        return results;
    }

    private List<EntityName> getDistinguishedNameAllObjectCurrentContext(
            EntityScope scope, String entityName, int limit) 
            throws TFCacheException, IllegalStateException, NamingException, IOException 
    {
        List<EntityName> results;
        // Object lookups look only in the current reference context and do not descend; every
        // other scope searches its whole areas from their base.
        if (scope.equals(EntityScope.OBJECT)) {
            results = new ArrayList<EntityName>();
            scanForEntities(results, objects.getCurrentCanonicalFile(), entityName, getReferenceContext(), limit, false);
        } else {
            results = getDistinguishedNameAll(scope, entityName, limit);
        }
        return results;
    }
    
    private void assertExists(List<EntityName> list, 
                              EntityScope scope, String entityName) throws TFCacheException {
        if (list.size() == 0) {
            throw new TFCacheException("'" + entityName 
                                       + "' is not found in scope '" 
                                       + scope.name() + "'.");
        }
    }
    
    private void assertUnique(List<EntityName> list, 
                              EntityScope scope, String entityName) throws TFCacheException {
        if (list.size() > 1) {
            throw new TFCacheException("'" + entityName 
                                       + "' is not unique in scope '" 
                                       + scope.name() + "'.");
        }
    } 
    
    public List<EntityName> getDistinguishedNameAll(EntityScope scope, 
                                                    String entityName) 
            throws IllegalStateException, NamingException, IOException 
    {
        return getDistinguishedNameAll(scope, entityName, 0);
    }
    
    public EntityName getDistinguishedName(EntityScope scope, 
                                           String entityName) 
            throws TFCacheException, IllegalStateException, NamingException, IOException 
    {
        // A limit of 2 is enough to tell a unique match from a duplicate: no result fails
        // assertExists and two fail assertUnique.
        List<EntityName> results 
                = getDistinguishedNameAllObjectCurrentContext(scope, entityName, 2);
        
        assertExists(results, scope, entityName);
        assertUnique(results, scope, entityName);
        
        return results.get(0);
    }

    public boolean assertDistinguishedName(EntityScope scope, 
                                           String entityName) 
            throws TFCacheException, IllegalStateException, NamingException, IOException 
    {
        List<EntityName> results 
                = getDistinguishedNameAllObjectCurrentContext(scope, entityName, 2);

        // Unlike getDistinguishedName, absence is not an error here: false means no match, true
        // one match, and two or more throw.
        assertUnique(results, scope, entityName);
        
        return (results.size() > 0);
    }
    
    public EntityName getDistinguishedContextName() throws TFCacheException, IllegalStateException, InvalidNameException {
        ReferenceContext context = getReferenceContext();
        List<String> path = new ArrayList<String>();
        
        // Walks from the current context up to the root, collecting names leaf-first; the loop
        // below adds them in reverse so the result reads root-first, e.g. a chain root, a, b is
        // collected as b, a and added as a, b.
        while (context.getParentContext() != null) {
            path.add(context.getContextName());
            context = context.getParentContext();
        }

        EntityName eName = new EntityName(ReferenceContext.ROOT, "");
        for (int i = path.size() - 1; i >= 0; i--) {
            eName.add(path.get(i));
        }
        return eName;
    }
    
    private File getFile(String pathInCache) {
        return new File(cacheLocationCanonicalFile, pathInCache);
    }

    private boolean isDirectory(String pathInCache) {
        return getFile(pathInCache).isDirectory();
    }

	/**
	 * Checks, ignoring case, whether the path equals the directory path or lies below it.
	 */
	private boolean isDescendantOrEquals(final String dirPathInCache, final String pathInCache) {
		// Upper-cases both sides, then requires the character right after the prefix to be a
		// separator, so with directory "objects" the paths "OBJECTS" and "Objects" plus separator
		// plus "x" qualify but "objectsX" does not.
		final String pathInCacheUp = pathInCache.toUpperCase();
		final String dirPathInCacheUp = dirPathInCache.toUpperCase();
		return pathInCacheUp.startsWith(dirPathInCacheUp)
			&& (pathInCacheUp.length() == dirPathInCacheUp.length()
				|| pathInCacheUp.charAt(dirPathInCacheUp.length()) == File.separatorChar);
	}

	public boolean hasRepositoryStructures() {
		// Tests only the globals, services, the three factory areas and types; the artifact,
		// object, package, lib and ext directories play no part here.
		return globals.getBaseCanonicalFile().exists()
				&&
			services.getBaseCanonicalFile().exists()
				&&
			transportFactories.getBaseCanonicalFile().exists()
				&&
			jdbcFactories.getBaseCanonicalFile().exists()
				&&
			clientFactories.getBaseCanonicalFile().exists()
				&&
			types.getBaseCanonicalFile().exists()
				;
	}

	/**
	 * This method retrieves a reference to the evictionMap
	 *
	 * @return ArtifactCachePolicy
	 */
	protected ArtifactCachePolicy getEvictionMap() {
		return evictionMap;
	}

	/**
	 * This method is used to reset the artifact timer so that the artifact
	 * will stay in the cache for a longer period of time.
	 *
	 * @param fileName name of the entity within its cache directory
	 * @param type  the cached entity type
	 * @param time long time (in millisecods) to extend the lease by
	 * @throws TFCacheException if any other error should occur which prevents successful completion
	 */
	@Override
	public synchronized void extendLease(final String fileName,
			final CachedEntity type, final long time)
			throws TFCacheException, IllegalStateException {
		// extend the artifact lease by time in milliseconds

		allowedToXact();

		// The path is resolved in the area for type within its current context and must already be
		// scheduled in the eviction map.
		final String pathInCache = subDirByType.get(type)
			.getPathInCacheWithinContext(fileName);

		if (!evictionMap.containsArtifact(pathInCache)) {
			throw new CacheMissException("Entity '" + pathInCache + "' not in cache.");
		}
		// The Date stored in the map is changed in place, so no put is needed; an expiry at time T
		// with time 60000 becomes T plus 60000 ms.
		final Date evict = evictionMap.getScheduledEventTime(pathInCache);

		evict.setTime(evict.getTime() + time);
		Trace.logDebug(TFCache.class,
				"Lease for entity '" + pathInCache + "' has been extended by "
						+ time + " millis." );

		// The map is saved before the advisory is raised, so listeners only hear about an
		// extension that has been persisted.
		try {
			saveEvictionMap();
		} catch (final Exception exception) {
			// A TFCacheException passes through unchanged; anything else is wrapped.
			if (exception instanceof TFCacheException) throw (TFCacheException)exception;
			throw new TFCacheException(exception);
		}
		raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, type,
				ArtifactState.LEASE_EXTENDED, "Lease for Artifact '" + pathInCache + "' extended to: " + evict);
	}


	/**
	 * This method is used to schedule an entity to expire immediately.
	 * @param name name of the entity within its cache directory
	 * @param type CachedEntity type; packages, archives and archive extensions may not be expired
	 *
	 * @throws TFCacheException if any other error occurs
	 */
	@Override
	public synchronized void expireEntity(final String name, final CachedEntity type)
		throws IllegalStateException, TFCacheException {
		allowedToXact();
		// Packages, archives and extension archives are rejected before any lookup, since they
		// have their own removal paths.
		switch (type) {
			case PACKAGE:
				throw new TFCacheException("Packages may not be expired." +
		        " Use removePackage() instead.");
			case LIB:
				throw new TFCacheException("Archives may not be expired." +
			    " Use removePackage() instead.");
			case EXT:
				throw new TFCacheException("Archive extensions may not be expired.");
			default:
				break;
		}

		final CacheSubDir subDir = subDirByType.get(type);
		final String pathInCache = subDirByType.get(type).getPathInCacheWithinContext(name);
		// The entity must be known to the owners table and present on disk before it is scheduled.
		requireExistsDistinctEntity(pathInCache, subDir);

		// make sure and check for the file first
		if (!getFile(pathInCache).exists()) {
			throw new CacheMissException("Entity '" + pathInCache + "' not in cache.");
		}

		// Expiry is set to the current time, so the next eviction check finds it due; the schedule
		// entry is updated in memory.
		final Date expire = new Date(System.currentTimeMillis());

		// expire now
		evictionMap.addArtifact(pathInCache, expire) ;
		Trace.logDebug(TFCache.class, "Lease for entity '" + pathInCache +
	           "' has been set to expire at " + expire + ".");
	}




    public synchronized void setArtifactExpiration(String path, long expiration) throws TFCacheException, IllegalStateException  {

		allowedToXact();

		// The path is taken from the artifact area within the current pwd context.
		String pathInCache = artifacts.getPathInCacheWithinContext(path);

		// A positive expiration schedules eviction that many milliseconds from now, e.g. 30000
		// gives now plus 30 s; zero or negative removes any schedule. Either way the map is then
		// saved.
		if (expiration > 0)	{
			Date ts = new Date(System.currentTimeMillis() + expiration);
			evictionMap.addArtifact(pathInCache, ts) ;
			Trace.logDebug(TFCache.class, "Artifact '" + pathInCache +
               "' will expire at : " + ts);
	    }
	    else {
			evictionMap.removeArtifact(pathInCache);
		}
	    saveEvictionMap();
	}
	
	
	
	
	/**
	 * This method is used to evict an entity from the cache: its file is
	 * closed and deleted and it is removed from the eviction and owners tables.
	 * @param name String, the name of the entity within its cache directory.
	 * @param type CachedEntity type; packages, archives and archive extensions may not be evicted
	 *
	 * @throws TFCacheException  if any other error occurs
	 *
	 */
	public synchronized void evict(final String name, final CachedEntity type)
		throws TFCacheException, IllegalStateException {
		allowedToXact();
		// Same type restriction as expireEntity.
		switch (type) {
			case PACKAGE:
				throw new TFCacheException(
						"Packages may not be expired.  Use removePackage() instead.");
			case LIB:
				throw new TFCacheException(
						"Archives may not be expired.  Use removePackage() instead.");
			case EXT:
				throw new TFCacheException("Archive extensions may not be expired.");
			default:
				break;
		}
		final CacheSubDir subDir = subDirByType.get(type);
		final String pathInCache = subDir.getPathInCacheWithinContext(name);
		// Existence is checked here, before the path-level evict, so the miss is counted against
		// the matching area.
		requireExistsDistinctEntity(pathInCache, subDir);
		evict(pathInCache);
	}
	
	
    protected synchronized void evict(String pathInCache) throws TFCacheException, IllegalStateException {

		// An entity missing from the owners table only has its stale schedule removed and
		// persisted; a SEVERE advisory is raised and a CacheMissException thrown.
		if (!existsDistinctEntity(pathInCache)) {
			Statistics.evictMiss++;
			getEvictionMap().removeArtifact(pathInCache);
			saveEvictionMap();
			raiseRepositoryArtifactChangeAdvisory(Severity.SEVERE, pathInCache,
					CachedEntity.ARTIFACT, ArtifactState.NOT_IN_CACHE, "Eviction Error: Entity '" + pathInCache +
							"' not in cache.");
			throw new CacheMissException("Entity '" + pathInCache + "' not in cache. (will be removed from lock table)");
		}

		File file = getFile(pathInCache);
		// The FileObject is fetched before closeCacheFile removes it from the lock table, so its
		// entity type is still available for the advisory at the end; closeCacheFile throws when
		// the path has no lock-table entry, which stops the eviction before deletion.
		FileObject fo = (FileObject) getLockTable().get(pathInCache);
		// close the cached file before deleting it
		closeCacheFile(pathInCache);
		file.delete();

		// also remove from the eviction cache and forget lineage.
		getEvictionMap().removeArtifact(pathInCache);
		// Lineage, owners entry and schedule are all dropped so the path counts as absent
		// afterwards, and the eviction map is then persisted.
		createdByCache.remove(pathInCache);
		ownersTable.removeEntity(pathInCache);
		saveEvictionMap();
		final String message = "Entity '" + pathInCache + "' evicted from cache.";
		Trace.logDebug(TFCache.class, message);
		raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, fo.type,
				ArtifactState.DESTROYED, message, true);
	}
	
	
	
	
	
	/**
	 * Prints each scheduled path with its expiry time to standard output, in columns 30 and 45
	 * characters wide.
	 */
	@Override
    public synchronized void printLeasedEntities () {

		// print all entities that will expire from cache

		Iterator<String> leased = getEvictionMap().getArtifacts();
		System.out.println ("\nLease Expires                  " +
                " \t Artifact Path");
		System.out.println (
        "------------------------------ \t " +
        "---------------------------------------------") ;

		while (leased.hasNext())   {
			 String artf = leased.next();
			 Date leaseDt = getEvictionMap().getScheduledEventTime(artf);

             String format = "%1$-30s \t %2$-45s \n";
             System.out.format(format, leaseDt, artf);
	    }
		System.out.println ("\n");
	}


    /**
     * Returns the live map, not a copy, after checking that the cache is open.
     */
    public ArtifactCachePolicy getLeasedEntityTable() throws IllegalStateException   {
		checkOpened();
		return evictionMap;
	}

	

	/**
	 * Lists each lock-table entry with whether its lock is shared, its size in kilobytes and its
	 * path; sizes are length / 1024 with at most two decimals, so 1536 bytes prints as 1.5 Kbytes.
	 */
	public synchronized void printLocksTable () throws IOException  {

		Iterator<String> locked = lockTable.keySet().iterator();
		System.out.println ("\nShared Lock  \t File Size       " +
				" \t Artifact Path");
		System.out.println ("-----------  \t --------------  " +
				" \t ---------------------------------------------") ;

		while (locked.hasNext())   {

			String artf = locked.next();
			FileObject f = lockTable.get(artf);
			Boolean shr = f.lock.isShared();
			Double size =  new Double (Long.toString(f.file.length()))/1024;
			DecimalFormat mask = new DecimalFormat ("#########.##");
            String format = "%1$-11s \t %2$-14s \t %3$-45s \n";

			System.out.format(format, shr,
                    mask.format(size) + " Kbytes", artf);
	    }
		System.out.println ("\n");
	}
	
	
	    /**
	     * Raw map view of the lock table for subclasses and helpers; the cache must be open.
	     */
	    protected Map getLockTable() throws IllegalStateException {
		checkOpened();
		return lockTable;
	}
	
	
	
	
    /**
     * Prints each miss counter to standard output, one per line.
     */
    public synchronized void printStatistics () {

		// print cache statistics

		System.out.println ("\nStatistic Name       \t Value");
		System.out.println ("-------------------- \t ------------");

		String format = "%1$-20s \t %2$-12s \n";
		System.out.format(format, "Artifact Cache Miss ", Statistics.ArtifactMiss);
		System.out.format(format, "Object Cache Miss   ", Statistics.ObjectMiss);
		System.out.format(format, "Package Cache Miss  ", Statistics.PkgMiss);
		System.out.format(format, "Types Cache Miss    ", Statistics.TypeMiss);
		System.out.format(format, "Globals Cache Miss  ", Statistics.GlobalsMiss);
		System.out.format(format, "Service Cache Miss  ", Statistics.SvcMiss);
		System.out.format(format, "Transport Cache Miss", Statistics.TransportMiss);
	    System.out.format(format, "JDBC Cache Miss     ", Statistics.JDBCMiss);
	    System.out.format(format, "Client Cache Miss   ", Statistics.ClientMiss);
	    System.out.format(format, "Tools Cache Miss    ", Statistics.ToolMiss);
		System.out.format(format, "Archive Cache Miss  ", Statistics.libMiss);
		System.out.format(format, "Eviction Cache Miss ", Statistics.evictMiss);

		System.out.println ("\n");

	}	
	
	
	
	/**
	 * Returns the live counters object once the cache is open.
	 */
	@Override
    public synchronized CacheStatistics getStatistics() throws IllegalStateException {
		checkOpened();
		return Statistics;
	}

	@Override
	public synchronized boolean exists() {
		// True when the root directory exists, whether or not the cache is open.
		return cacheLocationCanonicalFile.exists();
	}

	@Override
	public synchronized boolean isLocked() throws IOException {
		// Delegates to the node lock and is true only when another VM holds it.
		return nodeLock.isLockedByAnotherVM();
	}

	@Override
	public synchronized boolean isOpen() {
		return this.isOpened;
	}

	/**
	 * Another VM's lock is detected first so the caller gets the locked-state
	 * IllegalStateException; then the node lock is taken and the serialized SysId is written into
	 * its lock file.
	 */
	private synchronized void lock(byte[] xdoc) throws TFCacheException, IllegalStateException {
		try {
			checkNotLocked();
		} catch (final IOException exception) {
			throw new TFCacheException(exception);
		}
		try {
			this.nodeLock.lock();
		} catch (final IOException exception) {
			throw new TFCacheException(exception);
		}
		this.nodeLock.writeToLockFile(xdoc);
	}

	private void synchronizeDirWithFs(final File file, final String pathInCache,
			final CachedEntity entityType, final Set<String> obsolete,
			final String owner) {
		// The directory itself is recorded in the owners table with no hash and size 0 before its
		// children are visited.
		ownersTable.checkEntityInfo(pathInCache, null, 0, owner);
		final String[] files = file.list();
		if (files != null) {
			for (final String child : files) {
				// Children of the root use their bare name; all others get pathInCache plus a
				// separator as prefix.
				synchronizeWithFs(
						(pathInCache.length() > 0 ?
								(pathInCache + File.separator) : pathInCache)
						+ child, entityType, obsolete, owner);
			}
		}

	}

	private void synchronizeFirstLevelDir(CacheSubDir subDir, Set<String> obsolete,
			String owner) {
		// The area's base path is taken out of the obsolete set so it is never reported missing,
		// and its children are visited with the area's entity type.
		obsolete.remove(subDir.getBaseDirName());
		synchronizeDirWithFs(subDir.getBaseCanonicalFile(),
				subDir.getBaseDirName(), subDir.getType(),
				obsolete, owner);
	}

	private void synchronizeWithFs(final String pathInCache,
			final CachedEntity entityType, final Set<String> obsolete,
			final String owner) {
		// Each visited path leaves the obsolete set first, so files that are skipped or junked
		// below are not reported later as vanished.
		obsolete.remove(pathInCache);
		if (skipProcessing(pathInCache)) {
			return;
		}
		// Open the file; archive extension entries are treated as new
		final RandomAccessFile raf = processEntity(pathInCache, entityType, obsolete,
				entityType == CachedEntity.EXT);
		// Directories are descended whatever the handler returned, unless the handler moved the
		// directory to junk, after which it no longer tests as a directory.
		File file = getFile(pathInCache);
		if (file.isDirectory()) {
			synchronizeDirWithFs(file, pathInCache, entityType, obsolete, owner);
		} else {
			// Only files a handler accepted are hashed: a SHA-256 calculator over the returned
			// handle, the file length and the owner go to the owners table's checkEntityInfo.
			if (raf != null) {
				ownersTable.checkEntityInfo(pathInCache,
						new CryptoUtils.Sha256RandomAccessFileHashCalculator(raf),
						file.length(), owner);
				// A read-only handle opened for this pass is closed right after hashing; handles
				// held in the lock table are not in this set and stay open.
				synchronized (syncFilesToClose) {
					if (syncFilesToClose.remove(raf)) {
						try {
							raf.close();
						} catch (final IOException e) {
							Trace.logException(TFCache.class, e, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Moves first-level entries of the cache location that are neither lock
	 * files, the junk directory nor of a known entity type to junk.
     * @throws IOException if the entries cannot be listed
	 */
	private void processFirstLevelJunk() throws IOException {
		final File[] files = cacheLocationCanonicalFile.listFiles();
		if (files == null) {
			throw new IOException("Obtaining list of files in '"
					+ cacheLocationCanonicalFile
					+ "' failed due to I/O error.");
		}
		for (final File file: files) {
			final String pathInCache = getPathInCache(file);
			// Root entries other than the node lock file, the lock-fail file, the junk directory
			// and a known area are moved to junk; a stray "tmp" directory goes, while "pkg"
			// matches the package area. Area names match ignoring case.
			if (
					!pathInCache.equals(ContainerLockSupport.CurrentNodeLock.getLockFileName())
					&&
					!pathInCache.equals(ContainerLockSupport.CurrentNodeLock.getLockFailFileName())
					&&
					!file.equals(junk)
					&&
					getEntityType(pathInCache) == null
			) {
				processJunk(pathInCache, CachedEntity.ARTIFACT);
			}
		}
	}

	private void synchronizeWithFs(boolean isUseUnknownUserIfCorrupted) throws Exception {
		Trace.logDebug(TFCache.class,
			"Synchronizing cache with filesystem...");
		// The owners table is reloaded before the walk so the obsolete set below reflects what it
		// recorded.
		ownersTable.init();
		// When the owners table is corrupted and the caller asks for it, entries found on disk are
		// attributed to "UNKNOWN" instead of the current user.
		final String owner = ownersTable.isCorrupted() && isUseUnknownUserIfCorrupted
				? "UNKNOWN" : getCurrentUser();
		Trace.logDebug(TFCache.class, "Building lock table for standard cached entities...");
		// Starts with every path the owners table knows; each path seen on disk is removed, and
		// whatever remains at the end has vanished from disk.
		final Set<String> obsolete =
			new HashSet<String>(ownersTable.getPathSetExactCase());
		/*
		 *  Iterate through EXT, LIB, and ARTIFACTS and add to lock table
		 */
		synchronizeFirstLevelDir(ext, obsolete, owner);
		// lib is walked after ext so LibProcessor's name check already sees every extension
		// archive, and both precede packages, whose validation asks whether each listed lib
		// archive exists.
		synchronizeFirstLevelDir(lib, obsolete, owner);
		synchronizeFirstLevelDir(artifacts, obsolete, owner);
		Trace.logDebug(TFCache.class, "Building lock table for repository cached entities...");
		/*
		 *  Iterate through various CACHED ITEMS and add to lock table
		 */
		synchronizeFirstLevelDir(types, obsolete, owner);
		synchronizeFirstLevelDir(objects, obsolete, owner);
		synchronizeFirstLevelDir(packages, obsolete, owner);
		synchronizeFirstLevelDir(transportFactories, obsolete, owner);
		synchronizeFirstLevelDir(services, obsolete, owner);
		synchronizeFirstLevelDir(jdbcFactories, obsolete, owner);
		synchronizeFirstLevelDir(clientFactories, obsolete, owner);
		// Handle globals - open file if found, recreate otherwise:
		final String globalsPathInCache = globals
			.getPathInCacheWithinContext("GlobalVariables.xdo");
		// The globals file is required: when missing it is recreated with a fresh collection,
		// which works because open holds the transaction putData needs; when present it is opened
		// and locked.
		if (!existsEntityFile(globalsPathInCache)) {
			ownersTable.removeEntity(globalsPathInCache);
			initGlobalVariables();
			Trace.logInfo(TFCache.class, "Global variables file not found and recreated.");
		} else {
			openCacheFile(globalsPathInCache,
					CachedEntity.GLOBAL_VARIABLES);
		}
		// Removed explicitly because the globals area is not walked above.
		obsolete.remove(globalsPathInCache);
		// Stray root entries are junked only after every area has been walked.
		processFirstLevelJunk();
		// Anything still in the set was in the owners table but not on disk; its entry is dropped
		// with a WARNING advisory.
		for (final String pathInCache : obsolete) {
			ownersTable.removeEntity(pathInCache);
			final String msg = "Entity '" + pathInCache
				+ "' not found on file system and removed from owners table.";
			Trace.logDebug(TFCache.class, msg);
			raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, pathInCache,
					getEntityType(pathInCache), ArtifactState.NOT_EXISTS, msg, false);
		}
		// The table is saved once, automatic flushing is enabled, and from here on ExtProcessor
		// uses its runtime handling.
		ownersTable.save();
		ownersTable.setAutoFlushEnabled(true);
		isSynchronizedWithFs = true;
	}

	/**
	 * Opens the cache.
	 *
	 * @param sysId The id of the node to be attached to this container.
	 *
     * @throws TFCacheException
	 *             if any other error occurs which prevents successful completion
	 */
	public synchronized void open(SysId sysId, boolean force, boolean isUseUnknownUserForCorruptedOwnersTable)
		throws TFCacheException, IllegalStateException {
		Trace.logInfo(TFCache.class, "Opening Runtime Cache...");
		try {
			// Opening needs an initialized cache: the root, no lock held by another VM and all
			// eleven area directories must exist before anything is changed.
			if (!cacheLocationCanonicalFile.exists()) {
				throw new TFCacheException("Runtime Cache does not exist at this location." );
			}
			checkNotLocked();
			if (!this.artifacts.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing Artifacts directory in Runtime Cache.");
			}
			if (!this.objects.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing Objects directory in Runtime Cache.");
			}
			if (!this.ext.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing ext directory in Runtime Cache.");
			}
			if (!this.packages.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing Packages directory in Repository Cache.");
			}
			if (!this.lib.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing lib directory in Repository Cache.");
			}
			if (!this.types.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing Types directory in Repository Cache.");
			}
			if (!this.globals.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing Globals directory in Repository Cache.");
			}
			if (!this.services.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing Services directory in Repository Cache.");
			}
			if (!this.transportFactories.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing TransportFactories directory in Repository Cache.");
			}
			if (!this.jdbcFactories.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing JDBCFactories directory in Repository Cache.");
			}
			if (!this.clientFactories.getBaseCanonicalFile().exists()) {
				throw new TFCacheException("Missing ClientFactories directory in Repository Cache.");
			}
			// The node lock is taken before any thread or file handle is created, so a second VM
			// is kept out of the startup pass.
			lock(serialize(sysId));
			// Create and run the IOThread
			Trace.logDebug(TFCache.class, "Creating and starting I/O thread...");
			try {
				this.ioThread = new CacheIOThread(this, ioThreadCycle, ioThreadGc);
				// Handlers are registered before the startup pass, which routes every file through
				// processEntity.
				initProcessors();
			} catch (Exception exception) {
				Trace.logException(TFCache.class, exception, true);
				Trace.logError(TFCache.class, "Creation of Cache IO Thread failed.");
				throw new TFCacheException(exception);
			}
			// The thread runs from here, but its directory monitor is started only at the end,
			// after the startup pass.
			this.ioThread.start();
			this.ioThread.resetMonitor();
			// Marked open before beginXLocked, which calls checkOpened.
			this.isOpened = true;
			// The static helpers refer to this instance from here on; close unsets them.
			Helper.setTFCache(this);
			SystemTableHelper.setTFCache(this);
			// The startup pass and the eviction map load run inside a transaction because putData
			// and setReferenceContext require one; the lock is awaited for at most one second.
			beginXLocked(null, 1000L);
			synchronizeWithFs(isUseUnknownUserForCorruptedOwnersTable);
			loadEvictionMap();
			endXLocked();
			this.ioThread.startMonitor();
		} catch (IllegalStateException exception) {
            // On failure the transaction is released if still held and the cache is marked closed;
            // an IllegalStateException is rethrown unchanged so its error code survives, anything
            // else is wrapped.
            if (inXact()) {
                abortXLocked();
            }
			this.isOpened = false;
			throw exception;
		} catch (Exception exception) {
            if (inXact()) {
                abortXLocked();
            }
			this.isOpened = false;
			throw new TFCacheException(exception);
		}
		Trace.logInfo(TFCache.class, "Runtime Cache opened.");
		raiseRepositoryStateChangeAdvisory(RepositoryState.OPENED, "Runtime Cache opened.");
	}

	@Override
	protected boolean addSemanticType(SemanticType semanticType)
	throws Exception
	{
		// Returns true when the type's class could not be loaded, in which case the type is stored
		// as invalid; otherwise false, including when aliasing fails and the type is moved to
		// junk.
		Trace.logDebug(TFCache.class,
				"Aliasing semantic type [" + semanticType.getTypeName()
						+ "]...");
		try
		{
			ClassUtils.loadClass(semanticType.getClassName(),
					this.loaderRegistry.getSystemClassLoaderChain());
		}
		catch (Throwable throwable)
		{
			if (throwable instanceof ClassNotFoundException)
			{
				Trace.logError(TFCache.class,
						"Semantic class '" + semanticType.getClassName()
								+ "' not found.");
			}
			else
			{
				Trace.logException(TFCache.class, throwable, true);
				Trace.logError(TFCache.class,
						"Registering semantic class '"
								+ semanticType.getClassName() + "' failed.");
			}
			// The class failed to load: the serialVersionUID is normalized without a write, then
			// the type is marked invalid and written once by updateSemanticType.
			checkSerialVersionUID(semanticType, false);
			updateSemanticType(semanticType, false);
			return true;
		}
		try
		{
			this.xFactory.alias(semanticType);
		}
		catch (FactoryManagerException fmException)
		{
			Trace.logError(TFCache.class,
					"Aliasing of semantic class '" + semanticType.getClassName()
							+ "' failed.");
			// A type that cannot be aliased is forgotten and moved to junk.
			removeInvalidSemanticType(semanticType.getTypeName());
			return false;
		}
		// A valid type only has its serialVersionUID normalized and rewritten if that changed it;
		// an invalid type that now loads and aliases is normalized, marked valid and written once.
		if (semanticType.isValid())
		{
			checkSerialVersionUID(semanticType, true);
		}
		else
		{
			checkSerialVersionUID(semanticType, false);
			updateSemanticType(semanticType, true);
			Trace.logInfo(TFCache.class,
					"Semantic type [" + semanticType.getTypeName()
							+ "] validated.");
		}
		Trace.logDebug(TFCache.class,
				"Semantic type [" + semanticType.getTypeName()
						+ "] aliased (for class '"
						+ semanticType.getClassName() + "').");
		return false;
	}

	private void checkSerialVersionUID(SemanticType type,
			boolean withUpdate)
	throws Exception
	{
		// When the type carries the constant 9969000000302071L it is reset to 0; withUpdate
		// decides whether this method writes the change or leaves that to an updateSemanticType
		// call that follows.
		if (type.getSerialVersionUID() == 9969000000302071L)
		{
			setSerialVersionUID(type, 0L);
			if (withUpdate)
			{
				updateSemanticType(type);
			}
		}
	}

	void updateSemanticType(SemanticType type)
	throws Exception
	{
		Trace.logDebug(TFCache.class,
				"Updating semantic type [" + type.getTypeName() + "]...");
		// Needs an active transaction; only the non-system file name typeName.type is looked up.
		allowedToXact();
		String pathInCache = getSemanticTypePathInCache(type.getTypeName());
		if (pathInCache == null)
		{
			this.Statistics.TypeMiss++;
			throw new CacheMissException("Semantic type ["
					+ type.getTypeName() + "] does not exist.");
		}
		try
		{
			// An existing alias is removed before re-aliasing so the factory holds the updated
			// definition; the file is then rewritten in place and its hash updated.
			if (this.xFactory.isAliased(type.getTypeName()))
			{
				this.xFactory.unalias(type.getTypeName());
			}
			this.xFactory.alias(type);
			updateEntity(pathInCache, getCacheFile(pathInCache),
					serialize(type));
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw exception;
			}
			throw new TFCacheException(exception);
		}
		Trace.logDebug(TFCache.class,
				"Semantic type [" + type.getTypeName() + "] updated.");
	}

	private void updateSemanticType(SemanticType type,
			boolean isValid)
	throws Exception
	{
		// The validity flag is set before writing so it becomes part of the stored form.
		setValid(type, isValid);
		updateSemanticType(type);
	}

	private void removeInvalidSemanticType(String typeName)
	throws TFCacheException, NamingException
	{
		// Lineage and the owners entry are dropped before the file is moved to junk.
		String pathInCache = getSemanticTypePathInCache(typeName);
		this.createdByCache.remove(pathInCache);
		this.ownersTable.removeEntity(pathInCache);
		processJunk(pathInCache, CachedEntity.TYPE);
	}

	protected void unlockSubcontextArtifacts()
	throws TFCacheException,
	IllegalStateException,
	NamingException
	{
		try
		{
			// Closes the handles of objects in the current context, then steps into each
			// subcontext and recurses. Each recursive call ends by stepping back to its parent, so
			// after it returns the loop is at this level again: at /a with subcontext b the
			// context goes to /a/b and back to /a. The outermost call finally steps to its own
			// parent unless it started at the root.
			Iterator<String> i = listObjects(false).iterator();
			while (i.hasNext())
			{
				closeCacheFile((String) i.next());
			}
			Iterator<String> contexts = listSubcontexts().iterator();
			while (contexts.hasNext())
			{
				ReferenceContext ctx = new ReferenceContext(
						getReferenceContext(), contexts.next());
				Trace.logDebug(TFCache.class, "Unlocking subcontext: "
						+ ctx.getContextNameSpace());
				setReferenceContext(ctx);
				unlockSubcontextArtifacts();
			}
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw (TFCacheException) exception;
			}
			throw new TFCacheException(exception);
		}
		if (!getReferenceContext().isRoot())
		{
			setReferenceContext(getReferenceContext().getParentContext());
		}
	}

	protected void unlockDirectoryTreeArtifacts()
	throws TFCacheException,
	IllegalStateException
	{
		try
		{
			// Closes the artifacts listed in the current pwd, then changes into each
			// sub-directory, relative to the pwd at that moment, and recurses.
			Iterator<String> i = listArtifacts(false).iterator();
			while (i.hasNext())
			{
				String filename = (String) i.next();
				closeCacheFile(this.artifacts
						.getPathInCacheWithinContext(filename));
			}
			List<String> dirs = listDirectories();
			Iterator<String> iterator = dirs.iterator();
			while (iterator.hasNext())
			{
				String dir = (String) iterator.next();
				changeToDirectory(dir);
				Trace
						.logDebug(TFCache.class,
								"Unlocking sub-directory: " + dir);
				unlockDirectoryTreeArtifacts();
			}
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw (TFCacheException) exception;
			}
			throw new TFCacheException(exception);
		}
	}

	public boolean isCacheURL(URL url)
	{
		String protocol = url.getProtocol();

		// Only the exact lower-case protocol "tfcache" belongs to the cache.
		return protocol.equals("tfcache");
	}

	protected void checkCacheURL(URL url)
	throws TFCacheException
	{
		if (!isCacheURL(url))
		{
			throw new TFCacheException("URL " + url.toExternalForm()
					+ " does not belong to Runtime Cache.");
		}
	}

	protected void checkCachePath(String pathInCache)
	throws TFCacheException
	{
		// Rejects absolute paths and any whole ".." segment at the start, in the middle or at the
		// end, using the platform separator: "../x", "a/../b" and "a/.." fail while "a..b" passes.
		if (new File(pathInCache).isAbsolute())
		{
			throw new TFCacheException(
					"Absolute paths are not allowed to access TFCache entities.");
		}
		if (pathInCache.startsWith(".." + File.separatorChar)
				|| pathInCache.contains(
						File.separatorChar + ".." + File.separatorChar)
				|| pathInCache
						.endsWith(File.separatorChar + ".."))
		{
			throw new TFCacheException(
					"TFCache path should not contain '..' pseudo directory.");
		}
	}

	private String getPathInCache(URL url)
	throws TFCacheException
	{
		checkCacheURL(url);

		// Converts a tfcache URL to a file-system path and trims slashes so it can be used as a
		// pathInCache.
		return StringUtils.trimSlashes(URLUtils.getFsPathByUrl(url));
	}

	public synchronized void lockEntity(URL url)
	throws TFCacheException
	{
		lockEntity(getPathInCache(url));
	}

	public synchronized void unlockEntity(URL url)
	throws TFCacheException
	{
		unlockEntity(getPathInCache(url));
	}

	public synchronized void lockEntity(String pathInCache)
	throws TFCacheException
	{
		// The path is normalized and checked before use; existence is tested in the owners table,
		// with misses counted as artifact misses whatever the area.
		pathInCache = normalizePathInCache(pathInCache);

		checkCachePath(pathInCache);
		requireExistsDistinctEntity(pathInCache, this.artifacts);

		File file = getFile(pathInCache);
		FileObject fileObject = (FileObject) this.lockTable.get(pathInCache);
		// Already locked: only the reference count grows. Otherwise the file must exist and lie in
		// a known area, and opening it creates the entry with a count of 1.
		if (fileObject != null)
		{
			fileObject.lock();
		}
		else
		{
			if (!file.exists())
			{
				throw new CacheMissException(
						"Entity '" + pathInCache + "' does not exist.");
			}
			CachedEntity type = getEntityType(pathInCache);
			if (type == null)
			{
				throw new TFCacheException(
						"Unknown entity type for '" + pathInCache + "'.");
			}
			openCacheFile(pathInCache, type);
		}
	}

	public synchronized void unlockEntity(String pathInCache)
	throws TFCacheException
	{
		pathInCache = normalizePathInCache(pathInCache);

		checkCachePath(pathInCache);
		requireExistsDistinctEntity(pathInCache, this.artifacts);

		// Each call undoes one hold; at 0 the file is closed and leaves the lock table. A file
		// locked at startup (count 1) and once by lockEntity (count 2) needs two unlockEntity
		// calls before it closes.
		FileObject fileObject = (FileObject) this.lockTable.get(pathInCache);
		if (fileObject != null)
		{
			// A count already at 0 or below means the entry is inconsistent, so it is not
			// decremented further.
			if (fileObject.getLockCounter() <= 0)
			{
				throw new TFCacheException("Entity '" + pathInCache
						+ "' lock counter is in incorrect state.");
			}
			fileObject.unlock();
			if (fileObject.getLockCounter() == 0)
			{
				closeCacheFile(pathInCache);
			}
		}
		else
		{
			throw new CacheMissException(
					"Entity '" + pathInCache + "' not in Lock Table.");
		}
	}

	protected void lockDirectoryTreeArtifacts()
	throws TFCacheException,
	IllegalStateException,
	NamingException
	{
		try
		{
			// Opens each name listed in the artifact area as given, then walks reference
			// subcontexts like lockSubcontextArtifacts, returning to the parent context at the
			// end.
			Iterator<String> i = listArtifacts(false).iterator();
			while (i.hasNext())
			{
				String artifact = (String) i.next();
				openCacheFile(artifact, CachedEntity.ARTIFACT);
			}
			Iterator<String> iterator = listSubcontexts().iterator();
			while (iterator.hasNext())
			{
				ReferenceContext ctx = new ReferenceContext(
						getReferenceContext(), (String) iterator.next());
				Trace.logDebug(TFCache.class,
						"Locking sub-directory '" + ctx.getContextNameSpace()
								+ "'...");
				setReferenceContext(ctx);
				lockDirectoryTreeArtifacts();
			}
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw (TFCacheException) exception;
			}
			throw new TFCacheException(exception);
		}
		if (!getReferenceContext().isRoot())
		{
			setReferenceContext(getReferenceContext().getParentContext());
		}
	}

	protected void lockSubcontextArtifacts()
	throws TFCacheException,
	IllegalStateException,
	NamingException
	{
		try
		{
			// Mirror of unlockSubcontextArtifacts: objects in the current context are opened and
			// locked, then each subcontext is entered, processed and left.
			Iterator<String> i = listObjects(false).iterator();
			while (i.hasNext())
			{
				String afs = (String) i.next();
				openCacheFile(afs, CachedEntity.OBJECT);
			}
			Iterator<String> iterator = listSubcontexts().iterator();
			while (iterator.hasNext())
			{
				ReferenceContext ctx = new ReferenceContext(
						getReferenceContext(), (String) iterator.next());
				Trace.logDebug(TFCache.class,
						"Locking subcontext: " + ctx.getContextNameSpace());
				setReferenceContext(ctx);
				lockSubcontextArtifacts();
			}
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw (TFCacheException) exception;
			}
			throw new TFCacheException(exception);
		}
		if (!getReferenceContext().isRoot())
		{
			setReferenceContext(getReferenceContext().getParentContext());
		}
	}

	/**
	 * Initializes the cache. This method must be successfully call once (for a
	 * particular location) prior to any attempts to open (and use) the cache.
	 * 
	 * @throws TFCacheException
	 *             if an attempt is made to locate the cache at an existing
	 *             location.
	 * @throws IllegalStateException
	 *             if the cache is currently in an invalid state for this
	 *             operation. Further information about invalid states can be
	 *             obtained from ErrorCode field in this exception.
	 */
	public synchronized void init()
	throws TFCacheException,
	IllegalStateException
	{
		try
		{
			// Refuses to overwrite: the root must not exist yet, and no other VM may hold the node
			// lock.
			if (this.cacheLocationCanonicalFile.exists())
			{
				throw new TFCacheException(
						"Runtime Cache already exists at this location.");
			}
			checkNotLocked();

			Trace.logInfo(TFCache.class, "Initializing cache "
					+ this.cacheLocationCanonicalFile.getPath());

			// The owners table is initialized before any directory is made, because mkdirs records
			// each new directory in it.
			this.ownersTable.init();

			// Each mkdirs call creates missing parents and records every new directory both in
			// createdByCache, so the monitor ignores it, and in the owners table under the current
			// user; objects/sys/serializer and the eviction map directory objects/sys are created
			// up front.
			mkdirs(this.cacheLocationCanonicalFile);
			mkdirs(this.artifacts);
			mkdirs(this.objects);
			mkdirs(this.objects.getBaseDirName()
					+ File.separatorChar + "sys"
					+ File.separatorChar + "serializer");
			mkdirs(this.eMapDir);
			mkdirs(this.ext);
			Trace.logInfo(TFCache.class, " Creating Repository extensions..");
			mkdirs(this.packages);
			mkdirs(this.lib);
			mkdirs(this.types);
			mkdirs(this.globals);
			mkdirs(this.services);
			mkdirs(this.transportFactories);
			mkdirs(this.jdbcFactories);
			mkdirs(this.clientFactories);
			Trace.logInfo(TFCache.class, "Done.");
			raiseRepositoryStateChangeAdvisory(RepositoryState.INIT,
					"Runtime Cache initialized.");
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw (TFCacheException) exception;
			}
			throw new TFCacheException(exception);
		}
	}

	/**
	 * Physically deletes the cache from file system.
	 * 
	 * @throws TFCacheException
	 *             if an attempt is made to destroy non-existing cache.
	 * @throws IllegalStateException
	 *             if the cache is currently in an invalid state for this
	 *             operation. Further information about invalid states can be
	 *             obtained from ErrorCode field in this exception.
	 */
	public synchronized void destroy()
	throws TFCacheException,
	IllegalStateException
	{
		if (!exists())
		{
			throw new TFCacheException(
					"Runtime Cache does not exist at this location. Nothing to destroy().");
		}
		// An open cache must be closed first; otherwise the whole root is deleted recursively.
		if (isOpen())
		{
			throw new IllegalStateException(
					"Runtime Cache is currently open. Must be closed prior to calling destroy().",
					IllegalStateException.ErrorCode.CACHE_ALREADY_OPENED);
		}
		FileIOUtils.deleteFileDir(this.cacheLocationCanonicalFile);
		Trace.logInfo(TFCache.class,
				"Cache destroyed at location: "
						+ this.cacheLocationCanonicalFile.getPath());
	}

	/**
	 * Closes the cache. The cache directory will remain untouched from this
	 * call. If the cache is in active mode (not in design mode), it will not be
	 * closed, and the operation will be ignored.
	 * 
	 * @throws IllegalStateException
	 *             if the cache is currently in an invalid state.
	 */
	public synchronized void close()
	throws IllegalStateException
	{
		if (!isOpen())
		{
			return;
		}
		// In an active runtime close is ignored and the cache stays open.
		if (RuntimeState.isActive())
		{
			Trace.logInfo(TFCache.class,
					"Cache is in an Active runtime. Close ignored.");
			return;
		}
		// Every entity scheduled in the eviction map is evicted, due or not; a failure for one is
		// logged and the loop moves on.
		Iterator evFiles = this.getEvictionMap().getArtifacts();
		while (evFiles.hasNext())
		{
			String file = (String) evFiles.next();
			try
			{
				evict(file);
			}
			catch (Exception exception)
			{
				Trace.logException(this, exception, true);
			}
		}
		// Each remaining lock-table entry has its lock released and its file closed, while the
		// entries stay in the map; errors are logged per entry.
		Iterator<Map.Entry<String, FileObject>> it = this.lockTable.entrySet()
				.iterator();
		while (it.hasNext())
		{
			Map.Entry<String, FileObject> entry = it.next();
			try
			{
				unlock(entry.getKey(), entry.getValue());
			}
			catch (TFCacheException exception1)
			{
				Trace.logException(TFCache.class, exception1, true);
			}
		}
		Trace.logInfo(TFCache.class,
				"Closing cache " + this.cacheLocationCanonicalFile.getPath());
		// The monitor is suspended and waited for before the thread is stopped, so no event is
		// being handled when the cache is marked closed.
		this.ioThread.suspendMonitorAndWait();
		this.ioThread.stop();
		this.isOpened = false;
		raiseRepositoryStateChangeAdvisory(RepositoryState.CLOSED,
				"Runtime Cache closed.");
		Helper.unsetTFCache();
		SystemTableHelper.unsetTFCache();
	}

	/**
	 * Releases the lock before closing the file and wraps any failure in a TFCacheException naming
	 * the path.
	 */
	private void unlock(String pathInCache,
			FileObject fileObject)
	throws TFCacheException
	{
		try
		{
			fileObject.lock.release();
			fileObject.file.close();
		}
		catch (Exception exception)
		{
			Trace.logException(SystemObjectsPersister.class, exception, true);
			throw new TFCacheException("Releasing and closing cached file '"
					+ pathInCache + "' failed.");
		}
	}

	@Override
	public synchronized List<String> listPackages(boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		// Lists *.pkg files in the package area.
		return list(this.packages, "*.pkg", absolute);
	}

	@Override
	public synchronized List<String> listQualifiedBindings()
	throws UtilitiesException,
	IllegalStateException
	{
		checkOpened();
		List<String> bindings = FileIOUtils.directoryList(
				this.objects.getCurrentCanonicalFile().getPath(), "*.xdo",
				false);
		// Drops the four-character ".xdo" suffix, e.g. "Order.o1.xdo" becomes "Order.o1".
		return bindings
				.stream()
				.map(binding -> binding.substring(0, binding.length() - 4))
				.collect(Collectors.toList());
	}

	@Override
	public synchronized List<String> listBindings(String typeFilter)
	throws UtilitiesException,
	IllegalStateException
	{
		checkOpened();
		List<String> result = new ArrayList<String>();
		List<String> bindings = FileIOUtils.directoryList(
				this.objects.getCurrentCanonicalFile().getPath(), "*.xdo",
				false);
		// Bindings are named type.instance.xdo or instance.xdo. Without a filter each yields its
		// de-normalized instance name; with one, only bindings whose first part equals the filter
		// are kept. With filter "Order", "Order.o1.xdo" yields the de-normalized form of "o1" and
		// "Order.xdo" that of "Order".
		for (String binding : bindings)
		{
			// Trim off the extension XDO
			binding = binding.substring(0, binding.length() - 4);
			StringTokenizer st = new StringTokenizer(binding, ".");
			int nameTokens = st.countTokens();
			if (typeFilter == null || typeFilter.equals(""))
			{
				// List Non-typed Bindings
				if (nameTokens == 2)
				{
					st.nextToken();
					binding = StringUtils.deNormalizeObjectName(st.nextToken());
				}
				else if (nameTokens == 1)
				{
					binding = StringUtils.deNormalizeObjectName(st.nextToken());
				}
				else
				{
					// Names with more than two dot parts cannot be split into type and instance,
					// so the whole listing fails.
					throw new UtilitiesException(
							"Unexpected number of tokens ("
									+ nameTokens
									+ ") encountered in Binding Name for filter '"
									+ typeFilter + "'.");
				}
				result.add(binding);
			}
			else
			{
				// List only those matching typeFilter
				binding = st.nextToken();
				if (binding.equals(typeFilter))
				{
					if (nameTokens == 2)
					{
						binding = StringUtils
								.deNormalizeObjectName(st.nextToken());
					}
					else if (nameTokens == 1)
					{
						binding = StringUtils.deNormalizeObjectName(binding);
					}
					else
					{
						throw new UtilitiesException(
								"Unexpected number of tokens ("
										+ nameTokens
										+ ") encountered in Binding Name for filter '"
										+ typeFilter + "'.");
					}
					result.add(binding);
				}
			}
		}
		return result;
	}

	protected synchronized List<String> listObjects(boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		// No filter, so every entry of the current object context is listed.
		return list(this.objects, "", absolute);
	}

	@Override
	public synchronized List<String> listArtifacts(boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		return list(this.artifacts, "", absolute);
	}

	public synchronized List<String> listFiles()
	{
		List<String> result = new ArrayList<String>();
		// The filter is used as a visitor: it collects plain-file names and always answers false,
		// so the array listFiles returns is empty and ignored. Unlike the other listings this one
		// does not check that the cache is open.
		this.artifacts.getCurrentCanonicalFile().listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				if (pathname.isFile())
				{
					result.add(pathname.getName());
				}
				return false;
			}
		});
		return result;
	}

	private List<String> list(CacheSubDir subDir,
			String filter,
			boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		// Lists the current directory of the area: the context directory for artifacts and
		// objects, the base for every other area.
		checkOpened();

		return FileIOUtils.directoryList(subDir
				.getCurrentCanonicalFile().getPath(), filter, absolute);
	}

	public synchronized List<String> listArchives(boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		return list(this.lib, "*.jar", absolute);
	}

	public synchronized List<String> listExtensionArchives(boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		return list(this.ext, "*.jar", absolute);
	}

	@Override
	public synchronized List<String> listServices(boolean absolute)
	throws UtilitiesException,
	IllegalStateException,
	TFCacheException
	{
		return list(this.services, "*.sco", absolute);
	}

	@Override
	public synchronized List<String> listTransportFactories(boolean absolute)
	throws UtilitiesException,
	IllegalStateException,
	TFCacheException
	{
		return list(this.transportFactories, "*.tfo", absolute);
	}

	@Override
	public synchronized List<String> listJDBCFactories(boolean absolute)
	throws UtilitiesException,
	IllegalStateException,
	TFCacheException
	{
		return list(this.jdbcFactories, "*.dfo", absolute);
	}

	@Override
	public synchronized List<String> listClientFactories(boolean absolute)
	throws UtilitiesException,
	IllegalStateException,
	TFCacheException
	{
		return list(this.clientFactories, "*.cfo", absolute);
	}

	@Override
	public synchronized List<String> listSemanticTypes(boolean absolute,
			boolean includeSystem)
	throws UtilitiesException,
	IllegalStateException,
	TFCacheException
	{
		checkOpened();
		List<String> result = new ArrayList<String>();
		// Reads the base of the types area, not a context, and separates system types by their
		// "sys." prefix; absolute names are tested on the part after the last separator. Relative
		// names keep their first dot part, or the first two for system types: "Order.type" gives
		// "Order" and "sys.Money.type" gives "sys.Money" when system types are included.
		List<String> allTypes = FileIOUtils.directoryList(this.types
				.getBaseCanonicalPath(), "*.type", absolute);
		StringTokenizer st = null;
		if (absolute)
		{
			Iterator<String> i = allTypes.iterator();
			while (i.hasNext())
			{
				String t = (String) i.next();
				String relativeName = t.substring(t.lastIndexOf(this.slash) + 1);
				if (includeSystem && relativeName.startsWith("sys."))
				{
					result.add(t);
				}
				else if (!relativeName.startsWith("sys."))
				{
					result.add(t);
				}
			}
		}
		else
		{
			Iterator<String> i = allTypes.iterator();
			while (i.hasNext())
			{
				String t = (String) i.next();
				st = new StringTokenizer(t, ".");
				if (includeSystem && t.startsWith("sys."))
				{
					// include sys types
					t = st.nextToken();
					t = t + "." + st.nextToken();
					result.add(t);
				}
				else if (!t.startsWith("sys."))
				{
					// get non sys types
					result.add(st.nextToken());
				}
			}
		}
		return result;
	}

	@Override
	public synchronized List<String> listLibs(boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		return list(this.lib, "*.jar", absolute);
	}

	@Override
	public synchronized List<String> listExts(boolean absolute)
	throws UtilitiesException,
	IllegalStateException
	{
		return list(this.ext, "*.jar", absolute);
	}

	/**
	 * @return List of URLs representing archive files that exist in the cache.
	 * @throws TFCacheException
	 *             if an error occurs during the method execution.
	 * @throws IllegalStateException
	 *             if the cache is currently in an invalid state (most frequent
	 *             reasons is that it is not currently open).
	 */
	public synchronized List<URL> getArchiveURLs()
	throws TFCacheException,
	IllegalStateException
	{
		// Builds a tfcache URL for each archive in the lib area; any failure, including a miss,
		// ends the call with a TFCacheException.
		List<URL> archiveURLs = new ArrayList<URL>();
		try
		{
			Iterator<String> archives = listLibs(false).iterator();
			while (archives.hasNext())
			{
				URL tempURL = getArchiveURL((String) archives.next());
				archiveURLs.add(tempURL);
			}
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw (TFCacheException) exception;
			}
			throw new TFCacheException(exception);
		}
		return archiveURLs;
	}

	@Override
	public synchronized List<URL> getExtensionURLs()
	throws TFCacheException,
	IllegalStateException
	{
		List<URL> extensionURLs = new ArrayList<URL>();
		try
		{
			Iterator<String> archives = listExts(false).iterator();
			while (archives.hasNext())
			{
				URL tempURL = getExtArchiveURL((String) archives.next());
				extensionURLs.add(tempURL);
			}
		}
		catch (Exception exception)
		{
			if (exception instanceof TFCacheException)
			{
				throw (TFCacheException) exception;
			}
			throw new TFCacheException(exception);
		}
		return extensionURLs;
	}

	private Object deserializeEntity(RandomAccessFile raf,
			String xmlRoot)
	throws TFCacheException,
	IOException,
	SerializerException
	{
		// Rewinds the shared handle and reads the whole file into one array before deserializing
		// with the given root element.
		raf.seek(0L);
		byte[] bytes = new byte[(int) raf.length()];
		raf.readFully(bytes);
		return deserialize(xmlRoot, bytes);
	}

	public boolean existsPackage(PackageType type,
			String typeName)
	throws TFCacheException,
	IllegalStateException,
	NamingException
	{
		// Package files are named after the enum name of the package type, e.g. TYPE.name.pkg.
		return existsEntity(typeName, type.name(), ".pkg", CachedEntity.PACKAGE);
	}

	/** PACKAGES */

	@Override
	public synchronized Package getPackage(PackageType pkgType, String pkgName) throws TFCacheException, IllegalStateException {
		// Reads type.name.pkg with root element "Package"; the read goes through getEntityAsFile,
		// so a transaction is required.
		return (Package) getXmlData(pkgType.name(), pkgName, ".pkg", packages, "Package");
	}

	public synchronized Package getPackageByArchive(String jarPathinCache) throws TFCacheException, IllegalStateException, NamingException {
		// Uses the in-memory archive map rather than the disk; an archive that no package claims
		// yields null.
		String pkgArtifact = packages.getPackage(jarPathinCache);
		if (pkgArtifact != null) {
			Pair<PackageType, String> nameAndType = Package.parseFullName(pkgArtifact);
			return getPackage(nameAndType.first, nameAndType.second);
		}
		return null;
	}

	@Override
	public synchronized void addPackage(Package pkg, File[] newJars) throws TFCacheException, IllegalStateException {

		Trace.logInfo(TFCache.class, "Adding package '" + pkg + "' to runtime cache...");

		// Every check runs before anything is written: the package must not exist, each supplied
		// jar must be listed by the package and exist on disk, none may clash with an extension
		// archive, and no other package may claim its archives. Then each jar replaces any lib
		// archive of the same name, the package file is written and its archives are registered to
		// it.
		allowedToXact();

		try {

			/*
			 *  Validating package
			 */

			String pkgPathInCache = packages.getPathInCacheWithinContext(pkg.getArtifactName());

			if (existsDistinctEntityErrorIfDiffCase(pkgPathInCache))
				throw new TFCacheException("Package '" + pkg + "' already exists.");

			List<String> requiredLibs = pkg.listJARs();

			for (File jar : newJars) {
				String jarPathInCache = jar.getName();
				if (!requiredLibs.contains(jarPathInCache)) {
					throw new TFCacheException("Package '" + pkg + "' does not contain archive '" + jarPathInCache + "'.");
				} else if (!jar.exists()) {
					throw new TFCacheException("Archive '" + jar.getAbsolutePath() + "' does not exist.");
				}
				if (existsDistinctEntityErrorIfDiffCase(ext.getPathInCacheWithinContext(jarPathInCache))) {
					throw new TFCacheException("Extension archive '" + jarPathInCache + "' already exists.");
				}
			}

			packages.checkPackage(pkg);

			/*
			 *  Caching archives
			 */

			for (File jar : newJars) {
				String jarPathInCache = jar.getName();
				if (existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarPathInCache))) {
					// An existing lib archive of the same name is removed with force before the
					// new copy is added.
					removeArchive(jarPathInCache, true);
				}
				addArchive(jar);
			}

			/*
			 *  Caching package
			 */

			updateEntity(pkgPathInCache, openCacheFile(pkgPathInCache, CachedEntity.PACKAGE), serialize(pkg));
			// Registered in the archive map only after the file has been written.
			packages.addPackage(pkg);

			raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pkgPathInCache, CachedEntity.PACKAGE, ArtifactState.CREATED, "Package '" + pkg + "' added.");

		} catch (Exception e) {
			if (e instanceof TFCacheException)
				throw (TFCacheException) e;
			else
				throw new TFCacheException(e);
		}
	}

	public synchronized void addPackage(Package pkg) throws TFCacheException, IllegalStateException {

		Trace.logDebug(TFCache.class, "Adding package '" + pkg + "' to runtime cache...");

		allowedToXact();

		/*
		 *  Validating package
		 */

		String pkgPathInCache = packages.getPathInCacheWithinContext(pkg.getArtifactName());

		// Here every archive must already be in the lib area; checkPackage also clears the dirty
		// flag, so the serialized form is stored clean.
		if (existsDistinctEntity(pkgPathInCache))
			throw new TFCacheException("Package '" + pkg + "' already exists.");

		checkPackage(pkg);

		try {

			/*
			 *  Caching package
			 */

			updateEntity(pkgPathInCache, openCacheFile(pkgPathInCache, CachedEntity.PACKAGE), serialize(pkg));
			packages.addPackage(pkg);

			raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pkgPathInCache, CachedEntity.PACKAGE, ArtifactState.CREATED, "Package '" + pkg + "' added.");

		} catch (Exception e) {
			if (e instanceof TFCacheException)
				throw (TFCacheException) e;
			else
				throw new TFCacheException(e);
		}
	}

	public synchronized void updatePackage(Package pkg, boolean strict) throws TFCacheException, IllegalStateException {

		Trace.logDebug(TFCache.class, "Updating package '" + pkg + "' in runtime cache...");

		allowedToXact();

		/*
		 *  Validating package
		 */

		String pkgPathInCache = packages.getPathInCacheWithinContext(pkg.getArtifactName());

		// The package must already exist; strict decides whether its archives and claims are
		// validated again.
		if (!existsDistinctEntity(pkgPathInCache)) {
			Statistics.PkgMiss++;
			throw new CacheMissException("Package '" + pkg + "' does not exist.");
		}

		if (strict)
			checkPackage(pkg);

		try {

			/*
			 *  Updating cached package
			 */

			Package oldPkg = getPackage(pkg.getType(), pkg.getName());

			// The stored version is read before being overwritten so its archive claims can be
			// dropped; the new package's claims are registered after the file is rewritten, which
			// frees archives the update no longer lists.
			updateEntity(pkgPathInCache, getCacheFile(pkgPathInCache), serialize(pkg));
			packages.removePackage(oldPkg);
			packages.addPackage(pkg);

			raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pkgPathInCache, CachedEntity.PACKAGE, ArtifactState.UPDATED, "Package '" + pkg + "' changed.");

		} catch (Exception e) {
			if (e instanceof TFCacheException)
				throw (TFCacheException) e;
			else
				throw new TFCacheException(e);
		}

	}

	/**
	 * True only when every archive the package lists is known in the lib area.
	 */
	boolean isPackageValid(Package pkg) throws TFCacheException {
		for (String jarPathInCache : pkg.listJARs()) {
			if (!existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarPathInCache))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates archives, then claims, then clears the dirty flag through reflection; the first
	 * failure throws.
	 */
	private void checkPackage(Package pkg) throws TFCacheException {

		for (String jarPathInCache : pkg.listJARs()) {
			if (!existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarPathInCache))) {
				throwInvalidPackage(pkg, "Archive '" + jarPathInCache + "' does not exist.");
			}
		}

		packages.checkPackage(pkg);

		setDirty(pkg, false);
	}

	@Override
	public synchronized void forcePackage(String pkgName, PackageType pkgType, boolean deleteArchives) throws TFCacheException, IllegalStateException {

		Trace.logInfo(TFCache.class, "Removing package '" + pkgType.name() + "." + pkgName + "' from repository...");

		// Order of removal: close the lock-table handle, delete the file, drop the owners entry
		// and lineage, release the archive claims, and with deleteArchives remove each listed lib
		// archive still known.
		allowedToXact();

		/*
		 *  Validating package
		 */

		if (!existsDistinctEntity(packages.getPathInCacheWithinContext(pkgType.name() + "." + pkgName + ".pkg"))) {
			Statistics.PkgMiss++;
			throw new CacheMissException("Package Artifact '" + pkgType.name() + "." + pkgName + ".pkg' does not exist.");
		}

		Package pkg = getPackage(pkgType, pkgName);

		String pkgPathInCache = packages.getPathInCacheWithinContext(pkg.getArtifactName());

		closeCacheFile(pkgPathInCache);
		getFile(pkgPathInCache).delete();
		ownersTable.removeEntity(pkgPathInCache);
		createdByCache.remove(pkgPathInCache);

		packages.removePackage(pkg);

		/*
		 *  Removing archives as well
		 */

		if (deleteArchives)
			for (String jarPathInCache : pkg.listJARs())
				if (existsDistinctEntity(lib.getPathInCacheWithinContext(jarPathInCache)))
					removeArchive(jarPathInCache, true);

		raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pkgPathInCache, CachedEntity.PACKAGE, ArtifactState.DESTROYED, "Package '" + pkg + "' removed.", true);
	}

	/** ARTIFACTS */

	@Override
	public synchronized boolean existsBinding(String identifier) throws TFCacheException, IllegalStateException {
		try {
			// Compares against de-normalized instance names of the current reference context only.
			return listBindings(null).contains(identifier);
		} catch (UtilitiesException e) {
			throw new TFCacheException(e);
		}
	}

	@Override
	public void putArtifact(File artifactAsFile, String identifier, long expiration_ms) throws TFCacheException, IllegalStateException {
		putArtifact(artifactAsFile, identifier, expiration_ms, false);
	}

	public synchronized void putArtifact(File artifactAsFile, String identifier, long expiration_ms, final boolean append) throws TFCacheException, IllegalStateException {

		// A null identifier defaults to the source file name.
		if (identifier == null)
			identifier = artifactAsFile.getName();

		Trace.logDebug(TFCache.class, "Put runtime cache artifact '" + identifier + "'...");

		allowedToXact();

		/*
		 *  Reading file to byte array
		 */

		try {
			// The source is opened read-write so an exclusive channel lock can be held while it is
			// read, which needs write access to it; the whole content is read into memory and
			// stored through the byte-array overload.
			RandomAccessFile raf = new RandomAccessFile(artifactAsFile, "rw");
			FileChannel fic = raf.getChannel();
			Trace.logDebug(TFCache.class, "Acquiring a lock on file resource: " + artifactAsFile.getAbsolutePath());
			FileLock lock = fic.lock();
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(raf.getFD()));
			byte[] content = new byte[(int) artifactAsFile.length()];
			inputStream.read(content);
			lock.release();
			raf.close();
			inputStream.close();
			putArtifact(content, identifier, expiration_ms, append);
		} catch (Exception e) {
			if (e instanceof TFCacheException)
				throw (TFCacheException) e;
			else
				throw new TFCacheException(e);
		}
	}

	public void putArtifact(InputStream inputStream, final int streamSize, String identifier, long expiration_ms) throws TFCacheException, IllegalStateException {
		putArtifact(inputStream, streamSize, identifier, expiration_ms, false);
	}

	public synchronized void putArtifact(final InputStream inputStream, final int streamSize, String identifier, long expiration_ms, final boolean append) throws TFCacheException, IllegalStateException {
		// Stream variant: getBytes answers null, so putData copies from the stream; a negative
		// size makes the copy use the stream's available() count.
		putData(identifier, "", artifacts, expiration_ms, append, new ArtifactDataCallback() {
			@Override
			public byte[] getBytes() throws TFCacheException {
				return null;
			}
			@Override
			public InputStream getStream() {
				return inputStream;
			}
			@Override
			public int getStreamSize() {
				return streamSize;
			}
		});
	}

	@Override
	public void putArtifact(final byte[] content, final String identifier, long expiration_ms) throws TFCacheException, IllegalStateException {
		putArtifact(content, identifier, expiration_ms, false);
	}

	public synchronized void putArtifact(final byte[] content, final String identifier, long expiration_ms, boolean append) throws TFCacheException, IllegalStateException {
		// Byte variant: getBytes returns the content, so putData writes it in one step.
		putData(identifier, "", artifacts, expiration_ms, append, new ArtifactDataCallback() {
			@Override
			public byte[] getBytes() throws TFCacheException {
				return content;
			}
			@Override
			public InputStream getStream() {
				return null;
			}
			@Override
			public int getStreamSize() {
				return 0;
			}
		});
	}

	/**
	 * Shared callbacks for artifacts: no name validation, and success raises an ARTIFACT advisory.
	 */
	private abstract class ArtifactDataCallback implements PutDataCallback {
		@Override
		public void checkNames() throws TFCacheException {
		}
		@Override
		public void success(String identifier, String pathInCache, ArtifactState state, String action) throws TFCacheException, IllegalStateException {
			raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, CachedEntity.ARTIFACT, state, "Artifact '" + pathInCache + "' " + action + ".", true);
		}
	}

	/**
	 * Source of data for putData: either getBytes returns non-null, or the stream and size are
	 * used.
	 */
	private static interface DataProvider {
		public byte[] getBytes() throws TFCacheException;
		public InputStream getStream();
		public int getStreamSize();
	}

	/**
	 * Stores serialized bytes under path in the current object context; the advisory names the
	 * context namespace, adding a slash before the identifier only outside the root.
	 */
	private void putObject(final byte[] content, final String path, long expiration_ms) throws TFCacheException, IllegalStateException {
		putData(path, "", objects, expiration_ms, new BytesPutDataCallback() {

			@Override
			public byte[] getBytes() throws TFCacheException {
				return content;
			}

			@Override
			public void checkNames() throws TFCacheException {
			}

			@Override
			public void success(String identifier, String pathInCache, ArtifactState state, String action) throws TFCacheException, IllegalStateException {
				ReferenceContext targetContext = getReferenceContext();
				raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, CachedEntity.OBJECT, state, "Object '" + targetContext.getContextNameSpace() + (!targetContext.isRoot() ? "/" : "") + identifier + "' " + action + ".", true);
			}

		});
	}

	@Override
	public synchronized byte[] getArtifact(String identifier) throws TFCacheException, IllegalStateException {
		// Reads the whole artifact from the artifact area within the current pwd.
		return getData(identifier, "", artifacts);
	}

	public synchronized void getArtifact(String identifier, OutputStream outputStream) throws TFCacheException, IllegalStateException {
		// Streams the artifact to outputStream instead of loading it; the stream is not closed
		// here.
		getData(identifier, "", artifacts, outputStream);
	}

	@Override
	public synchronized RandomAccessFile getEntityAsFile(String entityName, CachedEntity entityType) throws TFCacheException, IllegalStateException {
		// Looks up the area for the type and reads the named entity within its current context.
		return getEntityAsFile(entityName, subDirByType.get(entityType));
	}

	private synchronized RandomAccessFile getEntityAsFile(String identifier, CacheSubDir subDir) throws TFCacheException, IllegalStateException {
		return doGetEntityAsFile(identifier, subDir, identifier);
	}

	private synchronized RandomAccessFile getEntityAsFile(String identifier, String extension, CacheSubDir subDir) throws TFCacheException, IllegalStateException {
		return doGetEntityAsFile(identifier + extension, subDir, identifier);
	}

	private synchronized RandomAccessFile doGetEntityAsFile(String identifier, CacheSubDir subDir, String name) throws TFCacheException, IllegalStateException {

		// name only feeds the miss message; identifier is the file name within the area's current
		// context.
		allowedToXact();

		if (!existsDistinctEntity(identifier, subDir)) {
			subDir.incMiss();
			throw new CacheMissException(subDir.getType().toLabel() + " '" + name + "' does not exist.");
		}

		return getCacheFile(subDir.getPathInCacheWithinContext(identifier));
	}

	public synchronized RandomAccessFile getJar(String jarName) throws TFCacheException, IllegalStateException {
		// The path must lie under lib or ext, e.g. "lib/a.jar", while "artifacts/a.jar" is
		// rejected; no transaction is needed, but the archive must have a lock-table entry.
		jarName = normalizePathInCache(jarName);
		CacheSubDir subDir = getSubDir(jarName);
		if (subDir != lib && subDir != ext) {
			throw new TFCacheException(jarName + " is not in 'jar' or 'ext' location.");
		}
		requireExistsDistinctEntity(jarName, subDir);
		return getCacheFile(jarName);
	}

	public synchronized RandomAccessFile getEntityAsFile(String identifier) throws TFCacheException, IllegalStateException {

		// Unlike the other artifact readers, identifier is a path from the cache root, not from
		// the pwd; absolute paths are rejected before normalization.
		if ((new File(identifier)).isAbsolute())
			throw new TFCacheException("Absolute paths are not allowed to access TFCache entities.");

		allowedToXact();

		identifier = normalizePathInCache(identifier);

		requireExistsDistinctEntity(identifier, artifacts);

		return getCacheFile(identifier);
	}

	/** OBJECTS */

	private static abstract class BytesDataProvider implements DataProvider {
		@Override
		public InputStream getStream() {
			return null;
		}
		@Override
		public int getStreamSize() {
			return 0;
		}
	}

	private static class SimpleDataProvider extends BytesDataProvider {
		private byte[] data;
		public SimpleDataProvider(byte[] data) {
			this.data = data;
		}
		@Override
		public byte[] getBytes() throws TFCacheException {
			return data;
		}
	}

	private interface PutDataCallback extends DataProvider {
		/**
		 * checkNames runs before any write and may veto it; success runs only after the data and
		 * any expiry are stored.
		 */
		public void checkNames() throws TFCacheException;
		public void success(String typeName, String pathInCache, ArtifactState artifactState, String successMessage) throws TFCacheException, IllegalStateException;
	}

	private static abstract class BytesPutDataCallback extends BytesDataProvider implements PutDataCallback {
	}

	private static abstract class StreamPutDataCallback implements PutDataCallback {
		@Override
		public byte[] getBytes() throws TFCacheException {
			return null;
		}
	}

	/**
	 * Overload that always overwrites rather than appends.
	 */
	private void putData(String identifier, String postfix, CacheSubDir subDir, long expiration_ms, final PutDataCallback action) throws TFCacheException, IllegalStateException {
		putData(identifier, postfix, subDir, expiration_ms, false, action);
	}

	private void putData(String identifier, String postfix, CacheSubDir subDir, long expiration_ms, boolean append, final PutDataCallback action) throws TFCacheException, IllegalStateException {

		// The file name is identifier plus postfix, e.g. "HTTP.main" and ".tfo", resolved within
		// the area's current context.
		String shortIdentifier = identifier + postfix;

		String pathInCache = subDir.getPathInCacheWithinContext(shortIdentifier);

		switch (subDir.getType()) {
		case ARTIFACT:
		case OBJECT:
			Trace.logDebug(TFCache.class, "Caching " + subDir.getType().toLabel() + " '" + pathInCache + "'...");
			break;
		default:
			Trace.logDebug(TFCache.class, "Caching " + subDir.getType().toLabel() + " '" + shortIdentifier + "'...");
		}

		// Requires a transaction; names are checked before the owners table is consulted.
		allowedToXact();

		action.checkNames();

		// adding is true when the entity already exists: its lock-table handle is reused and the
		// advisory reports UPDATED; otherwise the file is created and locked through openCacheFile
		// and the advisory reports CREATED.
		boolean adding = existsDistinctEntityErrorIfDiffCase(pathInCache);

		try {

			RandomAccessFile raf = adding ? getCacheFile(pathInCache) : openCacheFile(pathInCache, subDir.getType());

			// Byte content takes precedence over a stream; getBytes may be called more than once,
			// so it must return the same data each time.
			if (append) {
				if (action.getBytes() != null) {
					appendEntity(pathInCache, raf, action.getBytes());
				}
				else {
					appendEntity(pathInCache, raf, action.getStream(), action.getStreamSize());
				}
			} else {
				if (action.getBytes() != null) {
					updateEntity(pathInCache, raf, action.getBytes());
				}
				else {
					updateEntity(pathInCache, raf, action.getStream(), action.getStreamSize());
				}
			}

			// Only a positive expiration schedules eviction, e.g. 5000 gives now plus 5 s, and the
			// map is persisted; zero or negative leaves any existing schedule untouched.
			if (expiration_ms > 0) {
				Date ts = new Date(System.currentTimeMillis() + expiration_ms);
				evictionMap.addArtifact(pathInCache, ts);
				Trace.logDebug(TFCache.class, subDir.getType().toLabel() + " '" + pathInCache + "' will expire at " + ts + ".");
				saveEvictionMap();
			}

		} catch (Exception e) {
			if (e instanceof TFCacheException)
				throw (TFCacheException) e;
			else
				throw new TFCacheException(e);
		}

		action.success(identifier, pathInCache, adding ? ArtifactState.UPDATED : ArtifactState.CREATED, adding ? "modified" : "added");
	}

	private void putData(final String typeName, final String instanceName, String postfix, final CacheSubDir subDir, long expiration_ms, final DataProvider provider) throws TFCacheException, IllegalStateException {
		putData(typeName, instanceName, postfix, subDir, expiration_ms, false, provider);
	}

	private void putData(final String typeName, final String instanceName, String postfix, final CacheSubDir subDir, long expiration_ms, boolean append, final DataProvider provider) throws TFCacheException, IllegalStateException {
		// Typed variant: the identifier becomes typeName.instanceName and both names are
		// validated.
		putData(typeName + "." + instanceName, postfix, subDir, expiration_ms, append, new BytesPutDataCallback() {

			@Override
			public byte[] getBytes() throws TFCacheException {
				return provider.getBytes();
			}

			@Override
			public void checkNames() throws TFCacheException {
				TFCache.checkNames(instanceName, typeName);
			}

			@Override
			public void success(String identifier, String pathInCache, ArtifactState state, String action) throws TFCacheException, IllegalStateException {
				raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, subDir.getType(), state, "Configuration '" + typeName + "." + instanceName + "' " + action + ".", true);
			}

		});
	}

	private void putXmlData(final String typeName, final String instanceName, String identifier, final CacheSubDir subDir, long expiration_ms, final Object config) throws TFCacheException, IllegalStateException {
		// Serialization happens inside getBytes, so a serializer failure surfaces as a
		// TFCacheException from putData.
		putData(typeName, instanceName, identifier, subDir, expiration_ms, new BytesDataProvider() {
			@Override
			public byte[] getBytes() throws TFCacheException {
				try {
					return serialize(config);
				} catch (Exception e) {
					throw new TFCacheException(e);
				}
			}
		});
	}

	private void putXmlData(final String name, String rootTag, final CacheSubDir subDir, long expiration_ms, final Object config) throws TFCacheException, IllegalStateException {
		// Named-entity variant: rootTag is appended to name as the file postfix, e.g.
		// "GlobalVariables" and ".xdo", and only name is validated.
		putData(name, rootTag, subDir, expiration_ms, new BytesPutDataCallback() {

			@Override
			public byte[] getBytes() throws TFCacheException {
				try {
					return serialize(config);
				} catch (Exception e) {
					throw new TFCacheException(e);
				}
			}

			@Override
			public void checkNames() throws TFCacheException {
				TFCache.checkName(name);
			}

			@Override
			public void success(String identifier, String pathInCache, ArtifactState state, String action) throws TFCacheException, IllegalStateException {
				raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, subDir.getType(), state, "Configuration '" + identifier + "' " + action + ".", true);
			}

		});
	}

	private byte[] getData(String identifier, String postfix, CacheSubDir subDir) throws TFCacheException, IllegalStateException {
		// getEntityAsFile leaves the handle rewound, so the whole file is read.
		return getFileContent(getEntityAsFile(identifier, postfix, subDir));
	}

	private static byte[] getFileContent(RandomAccessFile raf) throws TFCacheException {
		try {
			// Allocates a buffer of the file length and fills it completely.
			byte[] content = new byte[(int) raf.length()];
			raf.readFully(content);
			return content;
		} catch (IOException e) {
			throw new TFCacheException(e);
		}
	}

	private byte[] getData(String typeName, String instanceName, String postfix, CacheSubDir subDir) throws TFCacheException, IllegalStateException {
		return getData(typeName + "." + instanceName, postfix, subDir);
	}

	private void getData(String identifier, String postfix, CacheSubDir subDir, OutputStream outputStream) throws TFCacheException, IllegalStateException {
		try {
			RandomAccessFile raf = getEntityAsFile(identifier, postfix, subDir);
			// Copies the entity to the stream from the rewound handle.
			FileIOUtils.copyLarge(raf, outputStream);
		} catch (UtilitiesException e) {
			throw new TFCacheException(e);
		}
	}
	
	private Object getXmlData(
		String entityName,
		String extension,
		CacheSubDir subDir,
		String xmlRoot) throws TFCacheException, IllegalStateException {
		// Reads the bytes, then deserializes them with the given root element.
		byte []bytes = getData(entityName, extension, subDir);
		try {
			return deserialize(xmlRoot, bytes);
		}
		catch (SerializerException exception) {
			throw new TFCacheException(exception);
		}
	}
	
	private Object getXmlData(
		String typeName,
		String instanceName,
		String extension,
		CacheSubDir subDir,
		String xmlRoot) throws TFCacheException, IllegalStateException {
		return getXmlData(typeName + "." + instanceName, extension, subDir, xmlRoot);
	}
	
	/**
	 * @param dfo
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized void putJDBCFactory(JDBCFactory dfo, long expiration)
		throws TFCacheException, IllegalStateException {
		// Stored as factoryType.factoryName.dfo in the JDBC area.
		putXmlData(dfo.getFactoryType(), dfo.getFactoryName(), ".dfo", jdbcFactories, expiration, dfo);
	}
	
	public synchronized void putJDBCFactoryXml(String factoryName, String factoryType, byte[] xDoc, long expiration,
											   boolean validate)
		throws TFCacheException, IllegalStateException, SerializerException {
		// With validate, the XML is deserialized once and discarded, so invalid content fails
		// before storage; the bytes are stored unchanged either way.
		if(validate)
			deserialize("JDBCFactory", xDoc);
		putData(factoryType, factoryName, ".dfo", jdbcFactories, expiration, new SimpleDataProvider(xDoc));
	}
	
	/**
	 * @param factoryName
	 * @param factoryType
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized JDBCFactory getJDBCFactory(String factoryName, String factoryType) throws
		TFCacheException, IllegalStateException {
		return (JDBCFactoryObject) getXmlData(factoryType, factoryName, ".dfo", jdbcFactories, "JDBCFactory");
	}

	public synchronized String getJDBCFactoryXml(String factoryName, String factoryType)
		throws TFCacheException, IllegalStateException {
		// Decoded with the platform default charset.
		return new String(getData(factoryType, factoryName, ".dfo", jdbcFactories));
	}

	/**
	 * @param cfo
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized void putClientFactory(ClientFactory cfo, long expiration) throws TFCacheException,
																			   IllegalStateException {
		putXmlData(cfo.getFactoryType(), cfo.getFactoryName(), ".cfo", clientFactories, expiration, cfo);
	}
	
	public synchronized void putClientFactoryXml(String factoryName, String factoryType, byte[] xDoc,
										  long expiration,
										  boolean validate)
		throws TFCacheException, IllegalStateException, SerializerException {
		if(validate)
			deserialize("ClientFactory", xDoc);
		putData(factoryType, factoryName, ".cfo", clientFactories, expiration, new SimpleDataProvider(xDoc));
	}
	
	/**
	 * @param factoryName
	 * @param factoryType
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized ClientFactory getClientFactory(String factoryName, String factoryType) throws TFCacheException,
																							  IllegalStateException {
		// Reads factoryType.factoryName.cfo with root element ClientFactory.
		return (ClientFactory) getXmlData(factoryType, factoryName, ".cfo", clientFactories, "ClientFactory");
	}

	public synchronized String getClientFactoryXml(String factoryName, String factoryType)
		throws TFCacheException, IllegalStateException {
		return new String(getData(factoryType, factoryName, ".cfo", clientFactories));
	}

	/**
	 * @param tfo
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized void putTransportFactory(TransportFactory tfo, long expiration)
		throws TFCacheException, IllegalStateException {
		putXmlData(tfo.getFactoryType(), tfo.getFactoryName(), ".tfo", transportFactories, expiration, tfo);
	}
	
	public synchronized void putTransportFactoryXml(String factoryName, String factoryType, byte[] xDoc,
													long expiration,
													boolean validate)
		throws TFCacheException, IllegalStateException, SerializerException {
		if (validate)
			deserialize("TransportFactory", xDoc);
		putData(factoryType, factoryName, ".tfo", transportFactories, expiration, new SimpleDataProvider(xDoc));
	}
	/**
	 * @param factoryName
	 * @param factoryType
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized TransportFactory getTransportFactory(String factoryName, String factoryType)
		throws TFCacheException, IllegalStateException {
		return (TransportFactory) getXmlData(factoryType, factoryName, ".tfo", transportFactories, "TransportFactory");
	}

	public synchronized String getTransportFactoryXml(String factoryName, String factoryType)
		throws TFCacheException, IllegalStateException {
		return new String(getData(factoryType, factoryName, ".tfo", transportFactories));
	}

	/**
	 * @param jar
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized void addArchive(File jar) throws TFCacheException, IllegalStateException {
		// Copies a file into lib; the archive name is the file name.
		doAddArchive(jar.getName(), jar, null, false);
	}
	
	public void addArchive(String jarName, byte[] jarContent) throws TFCacheException, IllegalStateException {
		doAddArchive(jarName, null, jarContent, false);
	}

	/**
	 * @param jar
	 * @return
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public List<SemanticType> addExtensionArchive(File jar) throws TFCacheException, IllegalStateException {
		// Extension archives are also loaded into the extension class loader; the returned list
		// comes from that load.
		return doAddArchive(jar.getName(), jar, null, true);
	}

	public List<SemanticType> addExtensionArchive(String jarName, byte []jarContent)
		throws TFCacheException, IllegalStateException {
		return doAddArchive(jarName, null, jarContent, true);
	}

	/**
	 * @param jarName
	 * @param jarFile
	 * @param jarContent
	 * @param extension
	 * @return
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	private synchronized List<SemanticType> doAddArchive(String jarName, File jarFile, byte []jarContent,
														 boolean extension)
		throws TFCacheException, IllegalStateException {
		List<SemanticType> result = null;
		String entity = (extension ? "extension " : "") + "archive";

		Trace.logInfo(TFCache.class, "Adding " + entity + " '" +
			(jarFile != null ? jarFile.getAbsolutePath() : jarName) + "' to repository...");
		// A name already in use in ext or lib is rejected, whichever area is the target.
		allowedToXact();
		if (existsDistinctEntityErrorIfDiffCase(ext.getPathInCacheWithinContext(jarName)))
			throw new TFCacheException("Extension archive '" + jarName + "' already exists.");
		if (existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarName)))
			throw new TFCacheException("Archive '" + jarName + "' already exists.");

		try {
			CacheSubDir subDir = extension ? ext : lib;
			// The target is resolved and checked to stay inside the area before anything is
			// written.
			File targetFile = resolveArchiveFile(subDir, jarName);
			String pathInCache = subDir.getPathInCacheWithinContext(jarName);

			// The path is recorded as cache-created before the copy, so the monitor's creation
			// event for it is consumed in onChange instead of reaching LibProcessor or
			// ExtProcessor.
			createdByCache.add(pathInCache);
			if (jarFile != null)
				FileIOUtils.copyFileDir(
					jarFile,
					targetFile);
			else {
				InputStream inputStream = new ByteArrayInputStream(jarContent);
				OutputStream outputStream = new FileOutputStream(
					targetFile);
				FileIOUtils.copyLarge(inputStream, outputStream);
				inputStream.close();
				outputStream.close();
			}
			// Opening locks the copy and, for lib and ext, registers it in the jar storage.
			openCacheFile(pathInCache, subDir.type);
			if (extension) {
				Trace.logInfo(TFCache.class, "Extension archive added and will be auto-loaded.");
				result = addToExtClassLoader(jarName, getExtArchiveURL(jarName));
			}
			// The owner entry is written with the current user once the archive is in place.
			ownersTable.createNewEntityInfo(pathInCache, null, 0L, getCurrentUser());
			raiseRepositoryArtifactChangeAdvisory(
				Severity.INFO,
				pathInCache,
				subDir.getType(),
				ArtifactState.CREATED,
				StringUtils.toCapitalized(entity) + " '" + jarName +
					"' added.",
				extension);
		}
		catch (Exception exception) {
			if (exception instanceof TFCacheException)
				throw (TFCacheException) exception;
			else
				throw new TFCacheException(exception);
		}
		return result;
	}

	/**
	 * @param subDir
	 * @param jarName
	 * @return archive file located within the base directory of subDir
	 * @throws TFCacheException
	 */
	private static File resolveArchiveFile(CacheSubDir subDir, String jarName) throws TFCacheException {
		try {
			// Both paths are canonicalized, so ".." and links are resolved before the containment
			// test: "a.jar" passes, while "../a.jar" escapes the area and "." resolves to the area
			// itself, and both of those fail.
			File base = new File(subDir.getBaseCanonicalFile(), ".").getCanonicalFile();
			File target = new File(base, jarName).getCanonicalFile();
			if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
				throw new TFCacheException("Invalid archive name '" + jarName + "'.");
			return target;
		}
		catch (IOException exception) {
			throw new TFCacheException(exception);
		}
	}

	/**
	 * @param typeName
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized void removeSemanticType(String typeName)
		throws TFCacheException, IllegalStateException, NamingException {
		Trace.logDebug(TFCache.class, "Removing semantic type '" + typeName + "'...");
		
		allowedToXact();

		// Only the non-system file typeName.type is considered, and the type may not be removed
		// while any binding in the object tree uses it.
		String pathInCache = getSemanticTypePathInCache(typeName);
		if (pathInCache == null) {
			Statistics.TypeMiss++;
			throw new CacheMissException("Semantic type '" + typeName + "' does not exist.");
		}
		if (existsTypeInNamespace("/", typeName))
			throw new TFCacheException("Semantic type '" + typeName + "' has bound instances and may not be " +
				"removed.");
		
		// Eviction closes, deletes and unregisters the file.
		evict(pathInCache);
		raiseRepositoryArtifactChangeAdvisory(
			Severity.INFO,
			pathInCache,
			CachedEntity.TYPE,
			ArtifactState.DESTROYED,
			"Semantic type '" + typeName + "' has been removed.",
			true);
		Trace.logInfo(TFCache.class, "Semantic type '" + typeName + "' removed.");
	}
	
	/**
	 * @param typeName
	 * @return
	 * @throws TFCacheException
	 */
	private String getSemanticTypePathInCache(String typeName) throws TFCacheException {
		// Returns the path only when the owners table knows it, otherwise null.
		checkName(typeName);
		String result = types.getPathInCacheWithinContext(typeName + ".type");
		return existsDistinctEntity(result) ? result : null;
	}

	/**
	 * @param namespace
	 * @param typeName
	 * @throws IllegalStateException
	 * @throws TFCacheException
	 * @throws NamingException
	 */
	@Override
	public synchronized boolean existsTypeInNamespace(String namespace, String typeName)
		throws IllegalStateException, TFCacheException, NamingException {
		boolean exists = false;
		checkOpened();
		// Saves the current context, switches to namespace and recurses into each subcontext by
		// its relative name. A binding matches when it starts with typeName and a dot, so "Order"
		// matches "Order.o1" but not "OrderLine.x". The saved context is restored before
		// returning, or before throwing from the binding scan.
		ReferenceContext oldCtx = getReferenceContext();
		ReferenceContext currentCtx = lookupReferenceContext(namespace);
		setReferenceContext(currentCtx);

		//searching subcontexts
		for (String sub : listSubcontexts()) {
			boolean contains = existsTypeInNamespace(sub, typeName);
			if (!exists)
				exists = contains;
		}
		try {
			for (String bind : listQualifiedBindings()) {
				if (bind.startsWith(typeName + ".")) {
					exists = true;
					Trace.logDebug(TFCache.class, "Found a bound '" + typeName + "' instance: " + bind + ".");
				}
			}
		}
		catch (Exception exception) {
			setReferenceContext(oldCtx);
			throw new TFCacheException(exception);
		}
		setReferenceContext(oldCtx);

		return exists;
	}
	
	/**
	 * @param label
	 * @param subDir
	 * @param entityName
	 * @param force
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	private void removeEntity(String label, CacheSubDir subDir, String entityName, boolean force)
		throws TFCacheException, IllegalStateException {
		String capLabel = StringUtils.toCapitalized(label);
		String pathInSubDir = subDir.getPathInSubDirWithinContext(entityName);
		
		Trace.logDebug(TFCache.class, "Removing " + label + " '" + entityName + "' from cache...");
		
		allowedToXact();
		try {
			File file = subDir.getFileWithinContext(entityName);
			String pathInCache = subDir.getPathInCacheWithinContext(entityName);
			
			//check modifications rights
			ReferenceContext ctx = getReferenceContext();
			// Changes below /sys need the administrator role.
			if (ctx.getContextNameSpace().startsWith("/sys") && !isAdmin)
				throw new SecurityViolationException(4019, "System area '" + ctx.getContextNameSpace() + "' can only be " +
					"modified by administrator.");
			
			// The entity must be both in the owners table and on disk.
			if (!existsDistinctEntity(pathInCache) || !file.exists()) {
				subDir.incMiss();
				throw new CacheMissException(capLabel + " '" + pathInSubDir + "' does not exist.");
			}
			
			// force evicts through the cache, which needs a lock-table entry; without force only a
			// plain delete is tried, and a failed delete is reported as in use.
			if (force)
				evict(pathInCache);
			else if (!file.delete())
				throw new TFCacheException(capLabel + " '" + pathInSubDir + "' is in use and can not be removed.");
		}
		catch (Exception exception) {
			if (exception instanceof TFCacheException)
				throw (TFCacheException) exception;
			else
				throw new TFCacheException(exception);
		}
	}
	
	/**
	 *
	 * @param pathInCache
	 * @return
	 * @throws TFCacheException
	 */
	protected FileObject unlockEntityFile(String pathInCache) throws TFCacheException {
		// Releases the lock and closes the file but keeps the entry in the lock table; the
		// returned object is later reopened in place by restoreFileObject.
		FileObject fileObject = lockTable.get(pathInCache);
		if (fileObject != null) {
			try {
				fileObject.lock.release();
				fileObject.file.close();
			}
			catch (Exception exception) {
				Trace.logException(SystemObjectsPersister.class, exception, true);
				throw
					new TFCacheException("Releasing or closing cached file '" + pathInCache + "' failed.");
			}
		}
		return fileObject;
	}
	
	/**
	 *
	 * @param fileObject
	 * @param toFile
	 * @param pathInCache
	 * @return
	 */
	protected boolean restoreFileObject(FileObject fileObject, File toFile, String pathInCache) {
		try {
			// Reopens the same FileObject on toFile and takes a blocking exclusive lock; on
			// failure the entry is closed and removed through closeCacheFile and false is
			// returned.
			fileObject.file = new RandomAccessFile(toFile, "rw");
			fileObject.lock = fileObject.file.getChannel().lock();
			return true;
		}
		catch (Exception exception) {
			Trace.logException(TFCache.class, exception, true);
			try {
				closeCacheFile(pathInCache);
			}
			catch (TFCacheException ex2) {
				Trace.logException(TFCache.class, ex2, true);
			}
			return false;
		}
	}
	
	/**
	 *
	 * @param fileObjects
	 * @param basePathInCache
	 */
	private void restoreFileObjects(List<Pair<String,FileObject>> fileObjects, String basePathInCache) {
		for (Pair<String,FileObject> pair : fileObjects) {
			// Directory entries carry null and are skipped; an empty relative part stands for the
			// base path itself.
			if (pair.second != null) {
				String filePathInCache;
				if (pair.first.length() > 0)
					filePathInCache = basePathInCache + File.separator + pair.first;
				else
					filePathInCache = basePathInCache;
				restoreFileObject(pair.second, getFile(filePathInCache), filePathInCache);
			}
		}
	}
	
	/**
	 * Obtains list of directory files, unlocks concurrent acess to that files and puts
	 * the result into fileObjects.
	 * If there are subdirectories, handles files in them also.
	 *
	 * @param fileObjects
	 * @param basePathInCache
	 * @param pathInBase
	 * @throws TFCacheException
	 */
	private void deepUnlockEntityFile(List<Pair<String,FileObject>> fileObjects, String basePathInCache, String pathInBase)
		throws TFCacheException {
		// Depth-first: each directory's files are unlocked before the directory itself is recorded
		// with null.
		String path = basePathInCache + (pathInBase.length() > 0 ? File.separator + pathInBase : "");
		File []files = getFile(path).listFiles();
		if (files == null)
			throw new TFCacheException("Obtaining list of files in '" + path + "' failed due to I/O error.");
		for (File file : files) {
			String filePathInBase = (pathInBase.length() > 0 ? pathInBase + File.separator : "") + file.getName();
			if (file.isDirectory()) {
				deepUnlockEntityFile(fileObjects, basePathInCache, filePathInBase);
				fileObjects.add(new Pair<>(filePathInBase, null)); //null means this is a directory path,
				//not a file path. It will be meaningful while restoring file objects.
			}
			else
				fileObjects.add(new Pair<>(
					filePathInBase,
					unlockEntityFile(basePathInCache + File.separator + filePathInBase)));
		}
	}
	
	/**
	 * @param label
	 * @param subDir
	 * @param oldName
	 * @param newName
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	private void renameEntity(String label, CacheSubDir subDir, String oldName, String newName)
		throws TFCacheException, IllegalStateException {
		String capLabel = StringUtils.toCapitalized(label);
		String oldPathInSubDir = subDir.getPathInSubDirWithinContext(oldName);
		String newPathInSubDir = subDir.getPathInSubDirWithinContext(newName);
		
		// The old entity must exist in the owners table and on disk; the new name must be unknown
		// to the owners table and absent on disk.
		allowedToXact();
		String oldPathInCache = subDir.getPathInCacheWithinContext(oldName);
		String newPathInCache = subDir.getPathInCacheWithinContext(newName);
		File oldFile = getFile(oldPathInCache);
		File newFile = getFile(newPathInCache);
		if (!existsDistinctEntity(oldPathInCache) || !oldFile.exists()) {
			subDir.incMiss();
			throw new CacheMissException(capLabel + " '" + oldPathInSubDir + "' does not exist.");
		}
		else if (ownersTable.getPathInExactCase(newPathInCache) != null || newFile.exists())
			throw new TFCacheException(capLabel + " '" + newName + "' already exists");
		// Every handle under the old path is released first, since the files are renamed as a
		// unit; renaming directory a that holds x.txt collects ("", null) and ("x.txt", its
		// FileObject).
		List<Pair<String,FileObject>> fileObjects = new ArrayList<>();
		if (oldFile.isDirectory()) {
			fileObjects.add(new Pair<String,FileObject>("", null)); //pair with dir path.
			deepUnlockEntityFile(fileObjects, oldPathInCache, "");
		}
		else //simple file
			fileObjects.add(new Pair<>("", unlockEntityFile(oldPathInCache)));
		// After the rename each path is re-recorded as cache-created under the new name so the
		// monitor ignores the new entries, and each handle is reopened and re-keyed from old to
		// new path; a handle that fails to reopen is left out of the lock table.
		if (oldFile.renameTo(newFile)) {
			for (Pair<String,FileObject> pair : fileObjects) {
				String appendPath = (pair.first.length() > 0 ? File.separator + pair.first : "");
				String oldPath = oldPathInCache + appendPath;
				String newPath = newPathInCache + appendPath;
				createdByCache.remove(oldPath);
				createdByCache.add(newPath);
				if (pair.second != null) {
					lockTable.remove(oldPath);
					if (restoreFileObject(pair.second, getFile(newPath), newPath))
						lockTable.put(newPath, pair.second);
				}
			}
			ownersTable.rename(oldPathInCache, newPathInCache);
			raiseRepositoryArtifactChangeAdvisory(
				Severity.INFO,
				oldPathInCache,
				subDir.getType(),
				ArtifactState.CHANGED,
				capLabel + " '" + oldPathInSubDir + "' renamed to '" + newPathInSubDir + "'.");
			return;
		}
		// The rename failed: handles are reopened at the old paths before the error is thrown.
		restoreFileObjects(fileObjects, oldPathInCache);
		throw new TFCacheException("Renaming '" + oldPathInCache + " to '" + newPathInCache + "' failed.");
	}

	/**
	 * @param jarName
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	@Override
	public void removeArchive(String jarName, boolean force) throws TFCacheException, IllegalStateException {
		doRemoveArchive(jarName, force, false);
	}

	/**
	 * @param jarName
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	@Override
	public List<SemanticType> removeExtensionArchive(String jarName, boolean force)
		throws TFCacheException, IllegalStateException {
		return doRemoveArchive(jarName, force, true);
	}

	/**
	 * @param jarName
	 * @param extension
	 * @return
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	synchronized List<SemanticType> doRemoveArchive(String jarName, boolean force, boolean extension)
		throws TFCacheException, IllegalStateException {
		List<SemanticType> result = null;
		CacheSubDir subDir = extension ? ext : lib;
		String entity = (extension ? "extension " : "") + "archive";
		Trace.logInfo(TFCache.class, "Removing " + entity + " '" + jarName +  "' from repository...");
		// Existence needs both the owners table and the disk.
		String pathInCache = subDir.getPathInCacheWithinContext(jarName);
		File file = subDir.getFileWithinContext(jarName);
		
		if (!existsDistinctEntity(pathInCache) || !file.exists()) {
			subDir.incMiss();
			throw new CacheMissException(StringUtils.toCapitalized(entity) + " '" + jarName +
				"' does not exist.");
		}
		try {
			// Extension archives are taken out of the extension class loader first; the types that
			// removal reports are returned.
			if (extension)
				result = removeFromExtClassLoader(jarName, force);
		}
		catch (Exception exception) {
			if (exception instanceof TFCacheException)
				throw (TFCacheException) exception;
			else
				throw new TFCacheException(exception);
		}
		
		// A held archive goes through removeEntity, which evicts when force is set and always for
		// extensions; an unheld one is deleted directly after the transaction check and dropped
		// from lineage and the owners table.
		if (lockTable.containsKey(pathInCache))//archive file is held open by the cache: remove through the cache
			removeEntity(entity, subDir, jarName, extension || force);
		else { //archive file is not held open: delete it directly
			subDir.getPathInSubDirWithinContext(jarName);
			allowedToXact();
			file.delete();
			createdByCache.remove(pathInCache);
			ownersTable.removeEntity(pathInCache);
		}
		
		return result;
	}

	/**
	 * @param name
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeArtifact(String name) throws TFCacheException, IllegalStateException {
		// Always forced, so the artifact must be in the lock table.
		removeEntity("artifact", artifacts, name, true);
	}

	/**
	 * @param objectName
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeObject(String objectName) throws TFCacheException, IllegalStateException {
		// Object names get the .xdo suffix, e.g. "Order.o1" removes "Order.o1.xdo" from the
		// current context.
		removeEntity("object", objects, objectName + ".xdo", true);
	}

	/**
	 * @param entityName
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeServiceConfiguration(String entityName) throws TFCacheException,
																			IllegalStateException {
		removeEntity("service configuration", services, entityName, true);
	}

	/**
	 * @param serviceName
	 * @param serviceType
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeServiceConfiguration(String serviceName, String serviceType) throws TFCacheException,
																									   IllegalStateException {
		// Composes serviceType.serviceName.sco in the services area.
		removeServiceConfiguration(serviceType + "." + serviceName + ".sco");
	}

	/**
	 * @param entityName
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeTransportFactory(String entityName) throws TFCacheException, IllegalStateException {
		removeEntity("transport factory", transportFactories, entityName, true);
	}

	/**
	 * @param factoryName
	 * @param factoryType
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeTransportFactory(String factoryName, String factoryType) throws TFCacheException,
																								   IllegalStateException {
		removeTransportFactory(factoryType + "." + factoryName + ".tfo");
	}

	/**
	 * @param entityName
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeJDBCFactory(String entityName) throws TFCacheException, IllegalStateException {
		removeEntity("JDBC factory", jdbcFactories, entityName, true);
	}

	/**
	 * @param factoryName
	 * @param factoryType
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeJDBCFactory(String factoryName, String factoryType) throws TFCacheException,
																							  IllegalStateException {
		removeJDBCFactory(factoryType + "." + factoryName + ".dfo");
	}

	/**
	 * @param entityName
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeClientFactory(String entityName) throws TFCacheException, IllegalStateException {
		removeEntity("client factory", clientFactories, entityName, true);
	}

	/**
	 * @param factoryName
	 * @param factoryType
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeClientFactory(String factoryName, String factoryType)
		throws TFCacheException, IllegalStateException {
		removeClientFactory(factoryType + "." + factoryName + ".cfo");
	}

	/**
	 * @param oldName
	 * @param newName
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	public synchronized void renameObject(String oldName, String newName)
		throws TFCacheException, IllegalStateException {
		// Both names get .xdo appended before the rename.
		renameEntity("object artifact", objects, oldName + ".xdo", newName + ".xdo");
	}

	/**
	 * @param oldName
	 * @param newName
	 * @throws TFCacheException
	 * @throws IllegalStateException
	 */
	public synchronized void renameArtifact(String oldName, String newName)
		throws TFCacheException, IllegalStateException {
		renameEntity("artifact", artifacts, oldName, newName);
	}

    // input stream reading an archive through its tfcache URL
    private static class ArchiveURLInputStream extends InputStream
    {
        private URLConnection connection;
        private InputStream is;

        ArchiveURLInputStream(String jarName) throws IOException
        {
            // Reads the archive through the tfcache URL handler registered in the static block
            // instead of a new file handle.
            connection = new URL("tfcache:///lib/" + jarName).openConnection();
            is = connection.getInputStream();
        }

        public int read() throws IOException
        {
            return is.read();
        }

        public int read(byte b[]) throws IOException
        {
            return is.read(b);
        }

        public int read(byte b[], int off, int len) throws IOException
        {
            return is.read(b, off, len);
        }

        public long skip(long n) throws IOException
        {
            return is.skip(n);
        }

        public int available() throws IOException
        {
            // Reports the whole content length of the connection, not the bytes left to read.
            return connection.getContentLength();
        }
        public void close() throws IOException
        {
            is.close();
        }

        public synchronized void mark(int readlimit)
        {
            is.mark(readlimit);
        }

        public synchronized void reset() throws IOException
        {
            is.reset();
        }

        public boolean markSupported()
        {
            return is.markSupported();
        }
    }

    public synchronized URL getArchiveURL(String jarName) throws TFCacheException, IllegalStateException
    {
        try {
            if (existsDistinctEntity(jarName, CachedEntity.LIB)) {
                return new URL("tfcache:///lib/" + jarName);
            } else {
                Statistics.libMiss++;
                throw new CacheMissException("Archive '" + jarName + "' does not exist.");
            }
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized URL getExtArchiveURL(String jarName) throws TFCacheException, IllegalStateException
    {
        try {
            if (existsDistinctEntity(jarName, CachedEntity.EXT)) {
                return new URL("tfcache:///ext/" + jarName);
            } else {
                Statistics.extMiss++;
                throw new CacheMissException("Extension archive '" + jarName + "' does not exist.");
            }
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized byte[] getArchive(String jarName) throws TFCacheException, IllegalStateException
    {
        // Requires a transaction. A locked archive is read through its lock-table handle after
        // rewinding; an unlocked one is read from disk.
        allowedToXact();

        // convert to cach path
        try {
            String pathInCache = lib.getPathInCacheWithinContext(jarName);
            if (existsDistinctEntity(pathInCache)) {
                if (lockTable.containsKey(pathInCache)) {
                    // it may be busy while writing from another thread
                    RandomAccessFile artifact = getCacheFile(pathInCache);
                    artifact.seek(0);
                    byte buf[] = new byte[(int) artifact.length()];
                    artifact.readFully(buf);
                    return buf;
                } else {
                    return FileIOUtils.getFileContent(lib.getFileWithinContext(jarName));
                }
            } else {
                Statistics.libMiss++;
                throw new CacheMissException("Archive '" + jarName + "' does not exist.");
            }
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized InputStream getArchiveStream(String jarName) throws TFCacheException, IllegalStateException
    {
        // convert to cach path
        try {
            // No transaction is needed. A locked archive is streamed through its tfcache URL, an
            // unlocked one through a plain FileInputStream; the caller closes the stream.
            String pathInCache = lib.getPathInCacheWithinContext(jarName);
            if (existsDistinctEntity(pathInCache)) {
                if (lockTable.containsKey(pathInCache)) {
                    // it may be busy while writing from another thread
                    return new ArchiveURLInputStream(jarName);
                } else {
                    return new FileInputStream(lib.getFileWithinContext(jarName));
                }
            } else {
                Statistics.libMiss++;
                throw new CacheMissException("Archive '" + jarName + "' does not exist.");
            }
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized byte[] getExtensionArchive(String jarName) throws TFCacheException, IllegalStateException
    {
        // The archive must be held in the lock table because it is read only through getCacheFile;
        // misses are counted against lib.
        allowedToXact();
        try {
            String pathInCache = ext.getPathInCacheWithinContext(jarName);
            if (existsDistinctEntity(pathInCache)) {
                RandomAccessFile artifact = getCacheFile(pathInCache);
                artifact.seek(0);
                byte buf[] = new byte[(int) artifact.length()];
                artifact.readFully(buf);
                return buf;
            } else {
                Statistics.libMiss++;
                throw new CacheMissException("Extension archive '" + jarName + "' does not exist.");
            }
        } catch (IOException exception) {
            throw new TFCacheException(exception);
        }
    }

    //
    // 3. Services
    //

    public synchronized void putServiceConfiguration(ServiceConfigurationObject sco, long expiration) throws TFCacheException, IllegalStateException
    {
        // Stored as serviceType.serviceName.sco in the services area.
        putXmlData(sco.getServiceType(), sco.getServiceName(), ".sco", services, expiration, sco);
    }

    // stores the SCO as raw XML, optionally validating it first
    public synchronized void putServiceConfigurationXml(String serviceName, String serviceType, final byte[] xDoc, long expiration, boolean validate)
        throws TFCacheException, IllegalStateException, SerializerException
    {
        if (validate) {
            // Validation only deserializes; the raw bytes are stored as given.
            deserialize("ServiceConfiguration", xDoc);
        }
        putData(serviceType, serviceName, ".sco", services, expiration, new SimpleDataProvider(xDoc));
    }

    public synchronized ServiceConfigurationObject getServiceConfiguration(String serviceName, String serviceType) throws TFCacheException, IllegalStateException
    {
        return (ServiceConfigurationObject) getXmlData(serviceType, serviceName, ".sco", services, "ServiceConfiguration");
    }

    // returns the SCO as raw XML without unmarshaling it
    public synchronized String getServiceConfigurationXml(String serviceName, String serviceType) throws TFCacheException, IllegalStateException
    {
        // Decoded with the platform default charset.
        return new String(getData(serviceType, serviceName, ".sco", services));
    }

    public boolean existsService(String serviceName, String typeName) throws TFCacheException, IllegalStateException, NamingException
    {
        return existsEntity(serviceName, typeName, ".sco", CachedEntity.SERVICE);
    }

    public boolean existsTransportFactory(String factoryName, String factoryType) throws TFCacheException, IllegalStateException, NamingException
    {
        return existsEntity(factoryName, factoryType, ".tfo", CachedEntity.TRANSPORT_FACTORY);
    }

    public boolean existsJDBCFactory(String factoryName, String factoryType) throws TFCacheException, IllegalStateException, NamingException
    {
        return existsEntity(factoryName, factoryType, ".dfo", CachedEntity.JDBC_FACTORY);
    }

    public boolean existsClientFactory(String factoryName, String factoryType) throws TFCacheException, IllegalStateException, NamingException
    {
        return existsEntity(factoryName, factoryType, ".cfo", CachedEntity.CLIENT_FACTORY);
    }

    //
    // 4. Semantic types
    //

    public synchronized void addSemanticType(SemanticType type, boolean noAlias) throws TFCacheException, IllegalStateException
    {
        Trace.logDebug(TFCache.class, "Caching semantic type '" + type.getTypeName() + "'...");
        TFCache.checkSemanticName(type.getTypeName());
        allowedToXact();

        // A non-system type may not exist yet under either its system or plain name; a system type
        // may be overwritten.
        if (!type.isSystem()) { // no dups for non-system
            if (existsSemanticType(type.getTypeName())) {
                throw new TFCacheException("Semantic type '" + type.getTypeName() + "' already exists.");
            }
        }

        // as out fs might not be case-sensentive, we want to know if we are
        // updating the correct type:
        String path = types.getPathInCacheWithinContext((type.isSystem() ? "sys." : "") + type.getTypeName() + ".type");
        // System types are stored with a sys. prefix, so "Money" becomes types/sys.Money.type; the
        // exact-case test decides whether the existing handle is reused or a new file opened.
        boolean exists = existsDistinctEntityErrorIfDiffCase(path);
        try {
            // noAlias skips registering the type with the serializer factory.
            if (!noAlias) {
                xFactory.alias(type);
            }
            // serialize entity in cache:
            RandomAccessFile artifact = exists ? getCacheFile(path) : openCacheFile(path, CachedEntity.TYPE);
            updateEntity(path, artifact, serialize(type));
            // notify:
            raiseRepositoryArtifactChangeAdvisory(
                Severity.INFO, path, CachedEntity.TYPE, exists ? ArtifactState.UPDATED : ArtifactState.CREATED,
                "Configuration '" + type.getTypeName() + "' " + (exists ? "modified" : "added") + ".", true);

        } catch (Exception ee) {
            if (ee instanceof TFCacheException) {
                throw (TFCacheException) ee;
            } else {
                throw new TFCacheException(ee);
            }
        }
    }

    public boolean existsSemanticType(String typeName) throws TFCacheException, IllegalStateException
    {
        checkOpened();
        TFCache.checkSemanticName(typeName);
        // True if either the system or the plain file is known.
        return (existsDistinctEntity("sys." + typeName + ".type", CachedEntity.TYPE) || existsDistinctEntity(typeName + ".type", CachedEntity.TYPE));
    }

    public synchronized SemanticType getSemanticType(String typeName) throws TFCacheException, IllegalStateException
    {
        TFCache.checkSemanticName(typeName);
        allowedToXact();
        String effectiveName = null;
        // The system file wins when both exist: with sys.Money.type and Money.type present,
        // "Money" reads the first.
        if (existsDistinctEntity("sys." + typeName + ".type", CachedEntity.TYPE)) {
            effectiveName = "sys." + typeName + ".type";
        } else if (existsDistinctEntity(typeName + ".type", CachedEntity.TYPE)) {
            effectiveName = typeName + ".type";
        } else {
            Statistics.TypeMiss++;
            throw new CacheMissException("Semantic type '" + typeName + "' does not exist.");
        }
        try {
            // The handle is rewound by getCacheFile and read whole before deserializing with the
            // SemanticType root.
            RandomAccessFile artifact = getCacheFile(types.getPathInCacheWithinContext(effectiveName));
            byte buf[] = new byte[(int) artifact.length()];
            artifact.readFully(buf);
            return (SemanticType) deserialize("SemanticType", buf);
        } catch (Exception ee) {
            if (ee instanceof TFCacheException) {
                throw (TFCacheException) ee;
            } else {
                throw new TFCacheException(ee);
            }
        }
    }

    //
    // 5. Global variables
    //

    public void initGlobalVariables() throws IllegalStateException, TFCacheException
    {
        // Writes a fresh collection through putGlobalVariables.
        this.putGlobalVariables(this.createGlobalVariables());
    }

    // --------------------------------
    // GlobalVariableProvider interface
    // --------------------------------
    public GlobalVariableCollection getGlobalVariables() throws TFCacheException, IllegalStateException
    {
        // Reads globals/GlobalVariables.xdo with root element "SysGlobals".
        return (GlobalVariableCollection) getXmlData("GlobalVariables", ".xdo", globals, "SysGlobals");
    }

    public void putGlobalVariables(GlobalVariableCollection variables) throws TFCacheException,
        IllegalStateException
    {
        // Stored without an expiry.
        putXmlData("GlobalVariables", ".xdo", globals, 0, variables);
    }

    //
    // 6.0 Directories
    //
    public synchronized boolean isArtifactDirectory(String path)
    {
        // Resolved against the current pwd.
        return artifacts.getFileWithinContext(path).isDirectory();
    }

    public synchronized String getArtifactPathFromRoot(String path)
    {
        return artifacts.getPathInSubDirWithinContext(path);
    }

    //
    // Tracking dir juggling within artifacts area
    //
    public synchronized void createDirectory(String dirPath) throws TFCacheException, IllegalStateException
    {
        Trace.logDebug(TFCache.class, "Creating directory '" + dirPath + "'...");
        // Null, "/" and "." are rejected because they name no new directory.
        if (dirPath == null) {
            throw new TFCacheException("Null directory path.");
        } else if (dirPath.equals("/") || dirPath.equals(".")) {
            throw new TFCacheException("Invalid directory path.");
        }
        allowedToXact();
        try {
            // The path is made absolute against pwd and mapped under the artifact area: pwd "/a"
            // and "b" give "/a/b" and artifacts/a/b on a system whose separator is '/'; missing
            // parents are created too.
            String NS = getAbsoluteNamespace(dirPath, pwd);
            String path = artifacts.getPathInCache(getNamespacePathFromRoot(NS, "/"));
            if (existsDistinctEntityErrorIfDiffCase(path)) {
                throw new TFCacheException("Directory '" + NS + "' already exists.");
            }
            Trace.logDebug(TFCache.class, "Creating directory '" + NS + "' resolved to '" + path + "'...");
            mkdirs(path);
        } catch (UtilitiesException ue) {
            throw new TFCacheException(ue);
        }
    }

    private void deleteDirectoryInternal(String path, String label, CachedEntity entityType) throws TFCacheException
    {
        // first recurse into tree
        try {
            // Evicts each file, which needs owners-table and lock-table entries, recurses into
            // sub-directories, then deletes the directory itself; a directory that cannot be
            // deleted only raises a SHARE_VIOLATION warning, with no exception.
            File dirFile = getFile(path);
            String fsPath = dirFile.getAbsolutePath();

            // First go through the underlying entities:
            for (String filename : FileIOUtils.directoryList(fsPath, "", false)) {
                String fileInCache = path + File.separatorChar + filename;
                evict(fileInCache);
            }

            // Then go deeper:
            for (String dirName : FileIOUtils.directorySublist(fsPath, false)) {
                deleteDirectoryInternal(path + File.separatorChar + dirName, label, entityType);
            }

            if (dirFile.delete()) {
                createdByCache.remove(path);
                this.ownersTable.removeEntity(path);
                raiseRepositoryArtifactChangeAdvisory(Severity.INFO, path, entityType, ArtifactState.DESTROYED, "Entity '" + path + "' has been evicted from cache.", true);
            } else {
                raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, path, entityType, ArtifactState.SHARE_VIOLATION, "Could not delete " + label + " '" + path + "'. Make sure it is not in use.", true);
            }
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized void deleteDirectory(String dirPath) throws TFCacheException, IllegalStateException
    {
        Trace.logDebug(TFCache.class, "Deleting directory '" + dirPath + "'...");
        if (dirPath == null) {
            throw new TFCacheException("Null directory path specified.");
        }
        allowedToXact();
        try {
            // convert to cach path
            String path = artifacts.getPathInCache(getNamespacePathFromRoot(dirPath, pwd));
            // dirPath is resolved against pwd, and the directory must be known to the owners
            // table.
            if (existsDistinctEntity(path)) {
                deleteDirectoryInternal(path, "artifacts directory", CachedEntity.ARTIFACT);
            } else {
                throw new TFCacheException("Invalid directory path specified '" + dirPath + "'.");
            }
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized void changeToDirectory(String dirPath) throws TFCacheException, IllegalStateException
    {
        // The target must be known to the owners table; pwd and the artifact area's context then
        // change together.
        dirPath = getAbsoluteNamespace(dirPath, pwd);
        // check that new directory exists
        requireExistsDistinctEntity(artifacts.getPathInCache(getNamespacePathFromRoot(dirPath, "/")), artifacts);
        pwd = dirPath;
        artifacts.setContext(pwd);
    }

    public synchronized String getPresentWorkingDirectory() throws TFCacheException, IllegalStateException
    {
        return pwd;
    }

    public synchronized String getAbsoluteWorkingDirectory() throws TFCacheException, IllegalStateException
    {
        // Absolute path of the current artifact directory, with a trailing separator.
        return artifacts.getCurrentCanonicalFile().getAbsolutePath() + File.separatorChar;
    }

    public synchronized List<String> listDirectories() throws TFCacheException, IllegalStateException
    {
        checkOpened();
        try {
            // Lists sub-directory names of the current pwd.
            return FileIOUtils.directorySublist(artifacts.getCurrentCanonicalFile().getPath(), false);
        } catch (UtilitiesException ue) {
            throw new TFCacheException(ue);
        }
    }


    //
    // 6.2 Reference context management, persisted
    //

    public synchronized ReferenceContext createSubcontext(ReferenceContext parentContext, String ctxNamespace) throws TFCacheException, IllegalStateException
    {
        TFCache.checkName(ctxNamespace);
        allowedToXact();

        try {
            ReferenceContext parentCtx;
            // A null parent means the current context and a root parent the root; any other parent
            // must exist.
            if (parentContext == null) {
                parentCtx = lookupReferenceContext(".");
            } else if (parentContext.isRoot()) {
                parentCtx = lookupReferenceContext("/");
            } else {
                parentCtx = lookupReferenceContext(parentContext.getContextNameSpace());
                if (parentCtx == null) {
                    throw new TFCacheException("Parent context '" + parentContext.getContextNameSpace() + "' does not exist.");
                }
            }

            // The name is resolved against the parent's namespace, and anything under /sys needs
            // the administrator role; parent /a and "b" give /a/b and the directory objects/a/b.
            String NS = getNamespacePathFromRoot(ctxNamespace, parentCtx.getContextNameSpace());
            if (NS.startsWith("/sys") || NS.startsWith("sys")) {
                checkRights("System area '" + NS + "' can only be modified by administrator.");
            }
            String path = objects.getPathInCache(NS);
            if (existsDistinctEntityErrorIfDiffCase(path)) {
                throw new TFCacheException("Reference context '" + NS + "' already exists.");
            }
            Trace.logDebug(TFCache.class, "Creating subcontext '" + NS + "' resolved to '" + path + "'...");
            mkdirs(path);
            // Returns the context as lookupReferenceContext builds it for the new namespace.
            ReferenceContext newCtx = lookupReferenceContext(NS);
            return newCtx;
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized void destroySubcontext(ReferenceContext ctx) throws SecurityViolationException, TFCacheException, IllegalStateException
    {
        if (ctx == null) {
            throw new TFCacheException("Reference context is null.");
        }
        allowedToXact();

        if (ctx.getContextNameSpace().startsWith("/sys")) {
            checkRights("System area '" + ctx.getContextNameSpace() + "' can only be modified by administrator.");
        }

        Trace.logDebug(TFCache.class, "Destroying subcontext '" + ctx.getContextNameSpace() + "'...");
        try {
            // convert to cach path
            String path = objects.getPathInCache(getNamespacePathFromRoot(ctx.getContextNameSpace(), getReferenceContext().getContextNameSpace()));
            // The context's namespace is resolved against the current context, so an absolute one
            // is used as is; it must be known to the owners table.
            if (existsDistinctEntity(path)) {
                deleteDirectoryInternal(path, "reference context", CachedEntity.OBJECT);
            } else {
                throw new TFCacheException("Invalid Reference Context path specified '" + path + "'.");
            }
        } catch (Exception e) {
            if (e instanceof TFCacheException) {
                throw (TFCacheException) e;
            } else {
                throw new TFCacheException(e);
            }
        }
    }

    public synchronized void setReferenceContext(ReferenceContext ctx) throws TFCacheException, IllegalStateException, NamingException
    {
        allowedToXact();
        // null selects the root; the target must exist on disk, and the object area's context
        // follows it.
        ReferenceContext newCtx = (ctx == null) ? lookupReferenceContext("/") : lookupReferenceContext(ctx.getContextNameSpace());
        if (newCtx != null) {
            rctx = newCtx;
            objects.setContext(getNamespacePathFromRoot(this.rctx.getContextNameSpace(), "/"));
        } else {
            throw new TFCacheException("Reference context '" + ctx.getContextNameSpace() + "' does not exist.");
        }
    }

    public synchronized ReferenceContext getReferenceContext() throws IllegalStateException
    {
        checkOpened();
        return rctx;
    }

    // returns null when the context does not exist
    public synchronized ReferenceContext lookupReferenceContext(String ctxNamespace) throws TFCacheException, IllegalStateException, NamingException
    {
        // "/" and "." are answered without a lookup; otherwise existence is tested on disk below
        // the object area, not in the owners table, and a missing context yields null.
        if (ctxNamespace == null) {
            throw new TFCacheException("Reference context name is null.");
        } else if (ctxNamespace.equals("/")) {
            return ReferenceContext.ROOT;
        } else if (ctxNamespace.equals(".")) {
            return getReferenceContext();
        }
        String NS = getAbsoluteNamespace(ctxNamespace, getReferenceContext().getContextNameSpace());
        String pathInObjects = getNamespacePathFromRoot(NS, "/");

        if (!objects.getFileFromBase(pathInObjects).exists()) {
            return null;
        }
        // The returned context has the root as parent and the whole absolute namespace as its
        // name.
        return new ReferenceContext(ReferenceContext.ROOT, NS);
    }

    public synchronized boolean existsReferenceContext(String ctxNamespace) throws TFCacheException, IllegalStateException, NamingException
    {
        if (ctxNamespace == null) {
            throw new TFCacheException("Reference context name is null.");
        } else if (ctxNamespace.equals("/")) {
            return true;
        } else if (ctxNamespace.equals(".")) {
            // "." only asks whether a current context is set.
            return rctx != null;
        }
        String NS = getAbsoluteNamespace(ctxNamespace, getReferenceContext().getContextNameSpace());
        String pathInObjects = getNamespacePathFromRoot(NS, "/");
        return objects.getFileFromBase(pathInObjects).exists();
    }

    @Override
    public synchronized ReferenceContext createSubcontext(String ctxNamespace)
            throws SecurityViolationException,
                   TFCacheException,
                   IllegalStateException,
                   NamingException
    {
        // Unlike the two-argument overload, names resolve against the current context, "/" and "."
        // return existing contexts, and a duplicate raises NamingException.
        if ( ctxNamespace == null )
        {
            throw new TFCacheException( "Reference context name is null." );
        }

        this.allowedToXact();

        try
        {
            if ( ctxNamespace.equals( "/" ) )
            {
                return ReferenceContext.ROOT;
            }

            if ( ctxNamespace.equals( "." ) )
            {
                return getReferenceContext();
            }

            String absoluteNamespace = getAbsoluteNamespace( ctxNamespace,
                                                             getReferenceContext().getContextNameSpace() );

            if ( absoluteNamespace.startsWith("/sys") ||
                    absoluteNamespace.startsWith("sys") )
            {
                this.checkRights("System area '" + absoluteNamespace + "' can only be modified by administrator." );
            }

            String pathInCache = objects.getPathInCache(getNamespacePathFromRoot(absoluteNamespace, "/"));
            if (existsDistinctEntityErrorIfDiffCase(pathInCache))
            {
                throw new NamingException( "Reference context '" + absoluteNamespace + "' already exists." );
            }

            Trace.logDebug(TFCache.class, "Creating subcontext '" + absoluteNamespace + "' resolved to '" + pathInCache + "'...");

            mkdirs(pathInCache);

            return new ReferenceContext(ReferenceContext.ROOT, absoluteNamespace);
        }
        catch (UtilitiesException exception )
        {
            throw new TFCacheException( exception );
        }
    }

    @Override
    public synchronized List<String> listSubcontexts() throws TFCacheException, IllegalStateException
    {
        checkOpened();
        try
        {
            // Lists sub-directory names of the current object context.
            return FileIOUtils.directorySublist(objects.getCurrentCanonicalFile().getPath(), false);
        }
        catch (UtilitiesException exception)
        {
            throw new TFCacheException(exception);
        }
    }

    @Override
    public synchronized List<SemanticType> getTypes(boolean includeSystem)
            throws TFCacheException, IllegalStateException
    {
        this.allowedToXact();
        List<SemanticType> types = new ArrayList<>();

        try
        {
            // Loads each listed type through getSemanticType; one failure ends the call.
            for ( String typeName: listSemanticTypes(false, includeSystem))
            {
                types.add( getSemanticType( typeName ) );
            }
            return types;
        }
        catch (Exception exception)
        {
            if (exception instanceof TFCacheException)
            {
                throw (TFCacheException) exception;
            }
            throw new TFCacheException( exception );
        }
    }

    @Override
    public synchronized String resolveSemanticType( String typeName )
            throws TFCacheException, IllegalStateException
    {
        checkOpened();
        // Returns the implementing class name of the type.
        SemanticType type = getSemanticType( typeName );
        return type.getClassName();
    }

    @Override
    public synchronized void putObject(Object obj, String name, long expiration)
            throws SecurityViolationException,
                   TFCacheException,
                   IllegalStateException,
                   NamingException
    {
        Trace.logDebug(TFCache.class, "Saving object '" + ( obj == null ? null : obj.getClass().getName() ) + "' with name '" + name + "'...");
        this.allowedToXact();

        if ( obj == null )
        {
            throw new TFCacheException( "Object is null." );
        }

        if ( name == null )
        {
            throw new TFCacheException( "Object name is null." );
        }

        // Empty names and names rejected by validateObjectName are refused.
        if ( name.isEmpty() || !StringUtils.validateObjectName( name ) )
        {
            throw new TFCacheException( "Object name '" + name + "' is invalid." );
        }

        ReferenceContext  ctx = this.getReferenceContext();
        // Writing below /sys needs the administrator role.
        if ( ctx.getContextNameSpace().startsWith( "/sys" ) )
        {
            this.checkRights("System area '" + ctx.getContextNameSpace() + "' can only be modified by administrator." );
        }

        try
        {
            // An instance name may be bound only once per context whatever its type: any file
            // ending in the normalized .name.xdo is a clash.
            for(String objName: listObjects( false ))
            {
                if( objName.endsWith( ("." + StringUtils.normalizeObjectName( name ) + ".xdo" ) ) )
                {
                    throw new TFCacheException( "Object '" + name + "' already exists." );
                }
            }

            // The type comes from the object's class or, failing that, from the first directly
            // implemented interface that has a semantic type, which must itself be an interface
            // type.
            String typeName = xFactory.lookup( obj.getClass() );

            if ( typeName == null )
            {
                ArrayIterator<Class> interfaces = new ArrayIterator<>( obj.getClass().getInterfaces() );

                while ( interfaces.hasNext() )
                {
                    typeName = xFactory.lookup( interfaces.next() );
                    if ( typeName == null ) continue;

                    SemanticType type = xFactory.lookupSemanticType( typeName );
                    if ( !type.isInterface() )
                    {
                        throw new TFCacheException( "Class resolution failure."
                                + " Semantic type superclass '" + typeName + "' not an interface." );
                    }
                    Trace.logDebug(TFCache.class, "Found matching interface '" + typeName
                            + "' for class '" + obj.getClass().getName() + "'."  );
                    break;
                }

                if ( typeName == null )
                {
                    throw new TFCacheException(
                            "Class resolution failure. Semantic type not found for class '" + obj.getClass().getName() + "'.");
                }
            }

            // Save object in cache using its name and type
            String fileName = ( name.equals(typeName) )?
                    StringUtils.normalizeObjectName( name ) + ".xdo":
                    typeName + "." + StringUtils.normalizeObjectName( name ) + ".xdo";

            // The file is type.name.xdo, or name.xdo when the name equals the type: "o1" of type
            // "Order" gives Order.o1.xdo and "Order" of type "Order" gives Order.xdo.
            this.putObject(serialize(typeName, obj), fileName, expiration);
        }
        catch ( Exception exception )
        {
            if ( exception instanceof TFCacheException )
            {
                throw (TFCacheException)exception;
            }
            throw new TFCacheException( exception );
        }
    }

    void updateObject( String objectType, String objectName, Object obj )
            throws TFCacheException, IllegalStateException
    {
        // Same file-name rule as putObject; the object must already be held in the lock table,
        // since it is rewritten through getCacheFile.
        String filename = ( objectName.equals( objectType ) )?
                StringUtils.normalizeObjectName( objectName ) + ".xdo":
                objectType + "." + StringUtils.normalizeObjectName( objectName ) + ".xdo";

        Trace.logDebug( TFCache.class, "Updating object '"+ filename + "'..." );

        this.allowedToXact();

        try
        {
            String pathInCache = objects.getPathInCacheWithinContext( filename );
            if ( pathInCache == null )
            {
                ++Statistics.ObjectMiss;
                throw new CacheMissException( objectType + " object with name '" + objectName + "' does not exist." );
            }

            updateEntity(pathInCache, getCacheFile(pathInCache), serialize(objectType, obj));
        }
        catch ( Exception exception )
        {
            if ( exception instanceof TFCacheException )
            {
                throw (TFCacheException)exception;
            }
            throw new TFCacheException( exception );
        }

        Trace.logDebug(TFCache.class, "Object '" + filename + "' updated.");
    }

    @Override
    public synchronized Object lookup( String instanceName )
            throws TFCacheException, IllegalStateException
    {
        checkObjectName( instanceName );
        List<String> bindings;
        try
        {
            bindings = listQualifiedBindings();
        }
        catch (Exception exception)
        {
            if (exception instanceof TFCacheException)
            {
                throw (TFCacheException)exception;
            }
            throw new TFCacheException( exception );
        }

        // The first binding in the current context whose instance part equals the normalized name
        // is loaded; a one-part binding uses its name as both type and instance. Returns null when
        // nothing matches, and a binding with more than two parts throws.
        for( String binding: bindings )
        {
            StringTokenizer st = new StringTokenizer( binding, "." );

            String type;
            String instance;

            if ( st.countTokens() == 1 )
            {
                type = st.nextToken();
                instance = type;
            }
            else if ( st.countTokens() == 2 )
            {
                type = st.nextToken();
                instance = st.nextToken();
            } else
            {
                throw new TFCacheException( "Object name " + binding + " is invalid." );
            }

            if ( instance.equals( StringUtils.normalizeObjectName( instanceName ) ) )
            {
                return getObject( instanceName, type );
            }
        }

        return null;
    }

    @Override
    public synchronized Object getObject( String instanceName, String typeName )
            throws TFCacheException, IllegalStateException
    {
        // Requires a transaction; the artifact name follows the putObject rule and is looked up in
        // the current object context.
        this.allowedToXact();

        if ( instanceName == null || instanceName.isEmpty() )
        {
            throw new TFCacheException( "Instance name is null or empty." );
        }

        if ( typeName == null || typeName.isEmpty() )
        {
            throw new TFCacheException( "Type name is null or empty." );
        }

        checkSemanticName( typeName );
        checkObjectName( instanceName );

        String artifactName =
                ( instanceName.equals( typeName ) )?
                        StringUtils.normalizeObjectName(instanceName):
                        typeName + "." + StringUtils.normalizeObjectName( instanceName );

        String fullArtifactName = artifactName + ".xdo";
        if ( !existsDistinctEntity( fullArtifactName, CachedEntity.OBJECT ) )
        {
            ++Statistics.ObjectMiss;
            throw new CacheMissException("Object '" + fullArtifactName + "' does not exist.");
        }

        Trace.logDebug( TFCache.class, "Loading object '" + fullArtifactName + "' from cache..." );

        try
        {
            RandomAccessFile artifact = getCacheFile(objects.getPathInCacheWithinContext(fullArtifactName));

            byte[] bytes = new byte[( int ) artifact.length()];
            artifact.readFully(bytes);

            Object obj = deserialize(typeName, bytes);
            Trace.logDebug( TFCache.class, "Object '" + fullArtifactName + "' loaded." );
            return obj;
        }
        catch ( Exception exception )
        {
            // Failures carry the current object directory and the file name.
            if ( exception instanceof TFCacheException )
            {
                ((TFCacheException)exception).init( objects.getCurrentDir(), fullArtifactName );
                throw (TFCacheException)exception;
            }
            throw new TFCacheException( exception, objects.getCurrentDir(), fullArtifactName );
        }
    }

    @Override
    protected synchronized RandomAccessFile getCachedFileWithoutLocks(String path, CachedEntity type)
            throws TFCacheException
    {
        // No transaction check; the file must still be in the lock table.
        if ( !existsDistinctEntity( path, type ) )
        {
            throw new CacheMissException("File of type " + type + "'" + path + "' does not exist.");
        }

        return getCacheFile(subDirByType.get(type).getPathInCacheWithinContext(path));
    }

    @Override
    public synchronized String resolveClass( String implementingClass )
            throws TFCacheException, IllegalStateException
    {
        checkOpened();

        Trace.logDebug(TFCache.class,"Resolving cache class '"
                + implementingClass + "' to Semantic Type.." );

        // Linear search over all types, system ones included; the first with a matching class name
        // wins.
        for( SemanticType type: getTypes(true) )
        {
            if ( type.getClassName().equals( implementingClass ) )
            {
                return type.getTypeName();
            }
        }

        throw new TFCacheException(
                "Class resolution failure. Semantic type not found for class '" + implementingClass + "'." );
    }

    public synchronized void setStateChangeListener(RepositoryStateChangeListener listener)
    {
        rscListener = listener;
    }

    public synchronized void setArtifactChangeListener( RepositoryArtifactChangeListener listener )
    {
        racListener = listener;
    }

    void setIoThreadCycle(long ioThreadCycle)
    {
        this.ioThreadCycle = ioThreadCycle;
    }

    @Override
    public long getIoTimeout()
    {
        return ioThreadCycle;
    }

    @Override
    public void setIoTimeout(long timeout) throws TFCacheException
    {
        // The running thread is updated first, then the stored cycle used by any thread created
        // later.
        try
        {
            if ( ioThread != null )
            {
                ioThread.setTimeout( timeout );
            }
            this.setIoThreadCycle( timeout );
        }
        catch (FabricException exception)
        {
            throw new TFCacheException( "Changing timeout of CacheIOThread failed.", exception );
        }
    }

    void setIoThreadGc(int ioThreadGc)
    {
        this.ioThreadGc = ioThreadGc;
    }

    private void raiseRepositoryStateChangeAdvisory(RepositoryState state, String message)
    {
        // No listener, no advisory; listener exceptions are logged and never propagated, so a
        // failing listener cannot undo a cache operation.
        if ( rscListener != null )
        {
            RepositoryStateChangeAdvisory advisory = new RepositoryStateChangeAdvisory();
            advisory.setState(state);
            advisory.setMessage(message);
            advisory.setCode(0);

            try
            {
                rscListener.onEvent(advisory);
            }
            catch (Exception exception)
            {
                Trace.logException(TFCache.class, exception, true);
                Trace.logError(TFCache.class, "Raising of advisory '" + advisory.getEventId() + "' failed." );
            }
        }
    }

    protected void raiseRepositoryArtifactChangeAdvisory( Severity severity,
                                                          String pathInCache,
                                                          CachedEntity type,
                                                          ArtifactState state,
                                                          String message,
                                                          boolean raiseLockedForCreatedOrUnlockedForDestroyed)
    {
        // The flag is accepted from callers, but this implementation ignores it.
        raiseRepositoryArtifactChangeAdvisory( severity, pathInCache, type, state, message );
    } 

    protected void raiseRepositoryArtifactChangeAdvisory( Severity severity,
                                                          String pathInCache,
                                                          CachedEntity type,
                                                          ArtifactState state,
                                                          String message )
    {
        // Same handling as state advisories: listener failures are logged, never thrown.
        if ( racListener != null )
        {
            RepositoryArtifactStateChangeAdvisory advisory = new RepositoryArtifactStateChangeAdvisory();
            advisory.setArtifactPath( pathInCache );
            advisory.setEntityType( type );
            advisory.setState( state );
            advisory.setMessage( message );
            advisory.setSeverity( severity );
            try
            {
                racListener.onEvent(advisory);
            }
            catch (Exception exception)
            {
                Trace.logException(TFCache.class, exception, true);
                Trace.logError(TFCache.class, "Raising of advisory '" + advisory.getEventId() + "' failed." );
            }
        }
    }

    private synchronized void saveEvictionMap() throws IllegalStateException, TFCacheException
    {
        // Written to objects/sys/ArtifactCachePolicy.EvictionMap.xdo; the first save opens the
        // file as an object entity, later saves reuse the handle, and each save rewrites the whole
        // map.
        String pathInCache = eMapDir + File.separatorChar + "ArtifactCachePolicy.EvictionMap.xdo";

        try
        {
            RandomAccessFile artifact = (existsDistinctEntityErrorIfDiffCase(pathInCache))?
                    getCacheFile(pathInCache): openCacheFile(pathInCache, CachedEntity.OBJECT );

            updateEntity(pathInCache, artifact, serialize(evictionMap));
        }
        catch ( Exception exception )
        {
            if ( exception instanceof TFCacheException )
            {
                throw (TFCacheException)exception;
            }
            throw new TFCacheException( exception );
        }
    }

    private synchronized void loadEvictionMap() throws IllegalStateException, TFCacheException, NamingException
    {
        Trace.logDebug( TFCache.class, "Loading Eviction Map from cache..." );
        // If the saved map exists it is read as object EvictionMap of type ArtifactCachePolicy in
        // /sys, which resolves to the file saveEvictionMap writes; the previous context is
        // restored afterwards, and without a saved map the in-memory map stays as it is.
        ReferenceContext savedContext = getReferenceContext();

        if( existsDistinctEntityErrorIfDiffCase(eMapDir + File.separatorChar + "ArtifactCachePolicy.EvictionMap.xdo") )
        {
            ReferenceContext sys = new ReferenceContext( ReferenceContext.ROOT,"sys" );
            this.setReferenceContext( sys );
            evictionMap = (ArtifactCachePolicy) this.getObject( "EvictionMap", "ArtifactCachePolicy" );
        }

        this.setReferenceContext(savedContext);
    }

    private byte[] serialize( Object object ) throws SerializerException
    {
        // The serializer's class loader is swapped for the call and restored in finally only if it
        // was changed.
        ClassLoader baseLoader = this.setClassLoader();

        try
        {
            return xf.serialize(object).getBytes();
        }
        finally
        {
            if ( baseLoader != null )
            {
                xf.setClassLoader( baseLoader );
            }
        }
    }

    private byte[] serialize( String semanticType, Object object )
            throws SerializerException
    {
        ClassLoader baseLoader = this.setClassLoader();

        try
        {
            return xf.serialize(semanticType, object).getBytes();
        }
        finally
        {
            if ( baseLoader != null )
            {
                xf.setClassLoader( baseLoader );
            }
        }
    }

    private synchronized Object deserialize( String semanticType, byte[] data )
            throws SerializerException
    {
        ClassLoader baseLoader = this.setClassLoader();
        try
        {
            return xf.deserialize(semanticType, data);
        }
        finally
        {
            if ( baseLoader != null )
            {
                xf.setClassLoader( baseLoader );
            }
        }
    }

    private ClassLoader setClassLoader()
    {
        // Uses the manifest class loader of the transaction's component, or the system chain
        // outside one; loaders are compared after unwrapping references, and the old loader is
        // returned only when a swap happened, null telling the caller there is nothing to restore.
        ClassLoader baseLoader = xf.getClassLoader();
        ClassLoader currentLoader = ( ctxComponent != null )?
                ctxComponent.getPackageManifestManager().getManifestClassLoader():
                loaderRegistry.getSystemClassLoaderChain();

        if ( ClassLoaderReference.getRealClassLoader( baseLoader )
                != ClassLoaderReference.getRealClassLoader( currentLoader ) )
        {
            xf.setClassLoader( currentLoader );
            return baseLoader;
        }
        else
        {
            return null;
        }
    }

    private boolean canLockFile( String pathInCache )
    {
        // Probes by opening the file and trying a channel lock, released at once;
        // OverlappingFileLockException, which the JVM throws when it already holds a lock on the
        // file, gives false, as do unknown paths and other errors.
        try
        {
            if ( !existsDistinctEntity( pathInCache) )
            {
                return false;
            }

            File aFile = new File(cacheLocationCanonicalFile, pathInCache );
            RandomAccessFile artifact = new RandomAccessFile( aFile, "rw");
            FileLock lock = artifact.getChannel().tryLock();

            if( lock != null )
            {
                Trace.logDebug( TFCache.class, "Lock succeeded for '" + aFile.getAbsolutePath() + "'." );
                lock.release();
                artifact.getChannel().close();
                artifact.close();
            }
            return true;
        }
        catch( OverlappingFileLockException overlapping )
        {
            return false;
        }
        catch( Exception exception )
        {
            Trace.logDebug( TFCache.class,
                    "Lock Error: " + exception.getClass().getName() + ": " + exception.getMessage() );
            return false;
        }
    }

    protected String getPathInCache(File file) throws IOException
    {
        // Path of file relative to the canonical root.
        return FileIOUtils.getRelativePathForCanonicalBase(this.cacheLocationCanonicalFile, file);
    }

    protected RandomAccessFile openCacheFile( String pathInCache, CachedEntity type ) throws TFCacheException
    {
        return openCacheFile(pathInCache, type, false);
    }

    protected RandomAccessFile openCacheFile( String pathInCache, CachedEntity type, boolean skipOwnerTable ) throws TFCacheException
    {
        RandomAccessFile artifact = null;
        // Existence is sampled from the owners table before the file is opened, because opening in
        // rw mode creates a missing file.
        final boolean exists = this.existsDistinctEntity(pathInCache);
        File aFile = new File( cacheLocationCanonicalFile, pathInCache );

        try
        {
            if (!exists)
            {
                // A new path is recorded as cache-created first, so the creation event the open
                // causes is consumed in onChange.
                createdByCache.add(pathInCache);
            }
            artifact = new RandomAccessFile(aFile, "rw");
            // The lock-table test and insert happen under the table's monitor, so two threads
            // cannot both register the same path; the second gets AlreadyLocked.
            synchronized (lockTable)
            {
                if (lockTable.containsKey(pathInCache)) {
                    // Already held in the lock table.
                    throw new TFCacheException.AlreadyLocked();
                }
                FileLock lock = FileIOUtils.lock(artifact.getChannel(), aFile.getAbsolutePath());
            lockTable.put(pathInCache, new FileObject(artifact, lock, type));
        }
        Trace.logDebug(TFCache.class, type.name() + " '" + pathInCache + "' locked.");

        // Unless skipped, a known entity must pass the owners-table check on its SHA-256 hash,
        // length and user, or it is closed again and null returned; a new entity gets a fresh
        // owners entry.
        if (!skipOwnerTable)
        {
            if (exists)
            {
                if (!ownersTable.checkEntityInfo(pathInCache, new CryptoUtils.Sha256RandomAccessFileHashCalculator(artifact), artifact.length(), getCurrentUser()))
                {
                    closeCacheFile(pathInCache);
                    return null;
                }
            } else
            {
                ownersTable.createNewEntityInfo(pathInCache, null, 0L, getCurrentUser());
            }
        }

        // Archives in lib and ext are also handed to the jar storage, which closeCacheFile
        // releases again.
        switch (type) {
            case LIB:
            case EXT:
                TFCacheJarStorage.getInstance().putJar(pathInCache, aFile, artifact);
                break;
        }
    }
            catch( OverlappingFileLockException overlapping)
    {
        FileIOUtils.closeSafe(artifact);
        Trace.logDebug(TFCache.class, "Overlapping Lock Exception: resource '" + pathInCache + "', Message: " + overlapping.getMessage());
        synchronized (lockTable)
        {
            // An overlapping lock means the path is held already when it has a lock-table entry;
            // otherwise the lock is held elsewhere in this JVM and a plain TFCacheException is
            // thrown.
            if (lockTable.containsKey(pathInCache))
            {
                throw new TFCacheException.AlreadyLocked(overlapping);
            } else
            {
                throw new TFCacheException(overlapping);
            }
        }
    }
        catch(Exception exception)
    {
        FileIOUtils.closeSafe( artifact );
        Trace.logDebug(TFCache.class, "Lock Error: " + exception.getClass().getName() + ": " + exception.getMessage());
        exception.printStackTrace();
    }
        return artifact;
}

    protected synchronized RandomAccessFile getCacheFile( String pathInCache )
            throws TFCacheException
    {
        // Returns the shared lock-table handle rewound to 0; callers on the same path share one
        // file position.
        FileObject fileObject = lockTable.get( pathInCache );

        if ( fileObject == null )
        {
            throw new TFCacheException("File '" + pathInCache + "' not in Lock Table.");
        }

        try
        {
            RandomAccessFile raf = fileObject.file;
            raf.seek( 0 );
            return raf;
        }
        catch ( IOException exception )
        {
            throw new TFCacheException( exception );
        }
    }

  protected synchronized void closeCacheFile(String pathInCache)
    throws TFCacheException
  {
    File file = new File(cacheLocationCanonicalFile, pathInCache);

    FileObject fileObj = lockTable.get(pathInCache);

    if (fileObj == null)
    {
      throw new TFCacheException("File '" + pathInCache + "' not in Lock Table.");
    }

    try
    {
      // Archives are removed from the jar storage first so it stops using the handle.
      if (pathInCache.startsWith("lib" + File.separator) ||
        pathInCache.startsWith("ext" + File.separator))
      {
        //make sure that jar is closed
        TFCacheJarStorage.getInstance().removeJar(pathInCache);
      }

      // Lock release and channel close are skipped when the channel is already closed, e.g. after
      // close released the entry.
      if (fileObj.lock.channel().isOpen())
      {
        fileObj.lock.release();
        fileObj.lock.channel().close();
      }

      if (fileObj.file.getChannel().isOpen())
      {
        fileObj.file.close();
      }

      lockTable.remove(pathInCache);

      String msg = "Unlocked and closed resource artifact '" + pathInCache + "'.";
      Trace.logDebug(TFCache.class, msg);
      
      // Only artifact paths raise the LOCKED advisory here.
      if (artifacts.containsPathInBase(pathInCache))
      {
        raiseRepositoryArtifactChangeAdvisory(
          Severity.INFO, pathInCache, fileObj.type, ArtifactState.LOCKED, msg);
      }
    }
    catch (IOException exception)
    {
      throw new TFCacheException(exception);
    }
  }
  
  protected String getSystemObjectBackupPathInCache(String pathInCache)
  {
    // The backup path is pathInCache plus ".v", e.g. objects/sys/x.xdo.v.
    return pathInCache + ".v";
  }

  protected void saveSystemObject(Object obj, String pathInCache)
    throws TFCacheException
  {
    saveSystemObject(obj, pathInCache, true);
  }

  protected void saveSystemObject(Object obj, String pathInCache, boolean deleteBackup)
    throws TFCacheException
  {
    systemObjectsPersister.saveSystemObject(obj, pathInCache, deleteBackup);
  }

  public synchronized void saveSystemObject(Object obj, OutputStream outputStream)
    throws TFCacheException
  {
    systemObjectsPersister.saveSystemObject(obj, outputStream);
  }
  
  protected synchronized void flushOwnersTable()
  {
    // Saves only when dirty; still being dirty after the save means it failed.
    if (ownersTable.isDirty())
    {
      ownersTable.save();
      if (ownersTable.isDirty())
        Trace.logError(CacheIOThread.class, "Saving owners table failed.");
    }
  }
  
  protected void resetOwnersSaveRetries()
  {
    this.ownersSaveRetries = 0;
  }

  protected synchronized boolean existsEntityFile(String pathInCache)
  {
    // Checks the disk only, unlike existsDistinctEntity.
    File file = new File(cacheLocationCanonicalFile, pathInCache);
    return file.exists();
  }

  public Object loadSystemObject(String pathInCache)
    throws TFCacheException
  {
    return loadSystemObject(pathInCache, true);
  }

  public synchronized Object loadSystemObject(String pathInCache, boolean useBackup)
    throws TFCacheException
  {
    return systemObjectsPersister.loadSystemObject(pathInCache, useBackup);
  }

  /*
   * Return canonical absolute namespace
   */
  protected String getAbsoluteNamespace(String namespace, String currentNamespace)
    throws TFCacheException
  {
    // currentNamespace must start with "/". An empty namespace returns the trimmed current one, an
    // absolute one is returned as is, and a relative one is appended: current "/a/b" with "c"
    // gives "/a/b/c". ".." is not resolved.
    if (!currentNamespace.startsWith("/")) throw new TFCacheException
      ("Invalid current namespace specified: '" + currentNamespace + "'. Expected absolute namespace.");
      currentNamespace = StringUtils.trimTrailingSlashes(currentNamespace, '/', true);
    if (namespace == null || namespace.length() == 0) return currentNamespace;
    namespace = StringUtils.trimTrailingSlashes(namespace, '/', true);
    if (namespace.startsWith("/")) return namespace;
    return currentNamespace + (currentNamespace.endsWith("/") ? "" : "/") + namespace;
  }
  /*
   * return path of the namespace from cache root, separated with current OS dir separator
   */
  private String getNamespacePathFromRoot(String namespace, String currentNamespace)
    throws TFCacheException
  {
    // Drops the leading slash and switches to the platform separator, so "/a/b" becomes "a\b" on
    // Windows.
    return getAbsoluteNamespace(namespace, currentNamespace).substring(1).replace('/', File.separatorChar);
  }

  static void addSemanticType(Class typeClass, String description)
    throws SemanticTypeFactoryException
  {
    // Registers a system type only when none exists under the class's simple name.
    if (!TypeFactory.existsSemanticType(typeClass.getSimpleName()))
    {
      SemanticType type = createSemanticType(typeClass);
      type.setDescription(description + " Autogenerated System Type.");
      TypeFactory.addSemanticType(type);
    }
  }

  static SemanticType createSemanticType(Class typeClass)
  {
    SemanticType type = createSemanticType(typeClass.getSimpleName(), typeClass, true);
    type.setDescription("Autogenerated System Type.");
    return type;
  }
  
  protected CacheSubDir getSubDir(String pathInCache)
  {
    // First area whose directory name is a case-insensitive path prefix; area names do not nest,
    // so at most one matches, and paths outside every area give null.
    return subDirByType.values().stream()
        .filter(subDir -> subDir.containsPathInBase(pathInCache))
        .findFirst()
        .orElse(null);
  }
  
  protected CachedEntity getEntityType(String pathInCache)
  {
    CacheSubDir subDir = getSubDir(pathInCache);
    // null for a path outside every area.
    return subDir != null ? subDir.getType() : null;
  }

  public String getCurrentUser()
  {
    return currentUser;
  }

  public void setCurrentUser(String currentUser)
    throws SecurityManagerException
  {
    // Each change of user recomputes the admin role.
    this.currentUser = currentUser;
    checkAdminRole();
  }

  @Override
  public synchronized boolean isAdminRole()
  {
    return isAdmin;
  }

  private void checkAdminRole()
    throws SecurityManagerException
  {
    // With a security manager the user must be known and an administrator; without one, only the
    // user name "sysadmin" counts as administrator.
    if (securityManager != null)
    {
      User user = securityManager.lookupUser(getCurrentUser());
      isAdmin = user != null && user.isAdministrator();
    }
    else
    {
      // No security manager
      isAdmin = currentUser.equals("sysadmin");
    }
  }

  public void setSecurityManager(com.alvitra.sef.security.SecurityManager securityManager)
    throws SecurityManagerException
  {
    // Changing the security manager recomputes the admin role for the current user.
    this.securityManager = securityManager;
    checkAdminRole();
  }

  @Override
  public void forceSemanticType(String typeName, boolean sysType)
    throws TFCacheException, IllegalStateException, SecurityViolationException
  {
    Trace.logDebug(TFCache.class, "Forcing semantic type '" + (sysType ? "sys." : "") + typeName + "'...");
    allowedToXact();
    // Administrator only; the non-system file typeName.type is evicted even when objects are bound
    // to the type, unlike removeSemanticType, and sysType only changes the logged name.
    checkRights("Semantic type can only be removed by administrator.");

    String pathInCache = getSemanticTypePathInCache(typeName);
    if (pathInCache == null)
    {
      Statistics.TypeMiss++;
      throw new CacheMissException("Semantic type '" + typeName + "' does not exist.");
    }

    evict(pathInCache);
    raiseRepositoryArtifactChangeAdvisory(
      Severity.INFO, pathInCache, CachedEntity.TYPE, ArtifactState.DESTROYED,
        "Semantic type '" + typeName + "' has been forced.", true);
    Trace.logDebug(TFCache.class, "Semantic type '" + typeName + "' forced.");
  }

  private void checkRights(String message) throws SecurityViolationException
  {
    // Error 4019 is the same code removeEntity uses for /sys changes.
    if (!isAdmin)
      throw new SecurityViolationException(4019, message);
  }

  /*
   * Return True if directory has been actually created.
   */
  protected boolean mkdirs(String pathInCache)
      throws UtilitiesException
  {
    // Records the new directory in the owners table.
    return mkdirs(pathInCache, false);
  }
  
  protected boolean mkdirs(String pathInCache, boolean skipOwnersTable)
    throws UtilitiesException
  {
    try
    {
      // I/O failures become a UtilitiesException carrying the original message.
      return mkdirs(new File(cacheLocationCanonicalFile, pathInCache), skipOwnersTable);
    }
    catch (IOException e)
    {
      throw new UtilitiesException("Create File Directory Error: " + e.getMessage());
    }
  }

  /*
   * Return True if directory has been actually created.
   */
  private boolean mkdirs(CacheSubDir subDir) throws IOException
  {
    // Used by init for the area base directories.
    return mkdirs(subDir.getBaseCanonicalFile());
  }

  protected boolean mkdirs (File dir) 
      throws IOException 
  {
     return mkdirs(dir, false);
  }
  
  /*
   * Return True if directory has been actually created.
   */
  protected boolean mkdirs (File dir, boolean skipOwnersTable) 
      throws IOException 
  {
    File parent = dir.getParentFile();
    // Missing parents are created first, recursively; if one cannot be made the call returns
    // false.
    if (!parent.exists() && !mkdirs(parent, skipOwnersTable))
    {
      return false;
    }

    if (!dir.exists())
    {
      // Recorded as cache-created before mkdir so the monitor ignores the creation; the finally
      // block keeps that record only if the directory exists afterwards, which also covers one
      // made at the same moment by another thread, and then writes its owners entry unless
      // skipped.
      String pathInCache = getPathInCache(dir);
      createdByCache.add(pathInCache);
      try
      {
        boolean result = dir.mkdir();
        if (!result)
        {
          createdByCache.remove(pathInCache);
        }
         // Result can be false even if dir was actually created by concurrent thread.
        return result;
      }
      finally
      {
        if (dir.exists())
        {
          if (!skipOwnersTable) {
            try
            {
              ownersTable.createNewEntityInfo(pathInCache, null, 0L, getCurrentUser());
            }
            catch (Exception exception)
            {
              Trace.logException(TFCache.class, exception, true);
            }
          }
        }
        else
        {
          // Even if exception is thrown
          createdByCache.remove(pathInCache);
        }
      }
    }

    // An existing directory is left alone and reported as not created.
    return false;
  }

  private void closeCacheFileSafe(String pathInCache)
  {
    try
    {
      closeCacheFile(pathInCache);
    }
    catch (Exception exception)
    {
      // Log and ignore
      Trace.logException(TFCache.class, exception, true);
    }
  }

  /*
   * Throws exception in case of locking failure only!
   */
  private Object deserialize(String pathInCache, String xmlRoot, CachedEntity entityType)
      throws TFCacheException.AlreadyLocked
  {
    // Opens and locks the file, then deserializes it with xmlRoot. AlreadyLocked is passed on so
    // handlers can treat the file as busy; any other failure is logged, the file closed again if
    // it was opened, and null returned. On success the file stays open in the lock table.
    RandomAccessFile raf = null;
    try
    {
      raf = openCacheFile(pathInCache, entityType);
      return deserializeEntity(raf, xmlRoot);
    }
    catch (TFCacheException.AlreadyLocked alreadyLocked)
    {
      // Throw exception in case of locking failure
      throw alreadyLocked;
    }
    catch (Throwable exception)
    {
      Trace.logException(TFCache.class, exception, false);
      Trace.logError(TFCache.class, "Deserialization of '" + pathInCache + "' failed.");
      if (raf != null)
        closeCacheFileSafe(pathInCache);
    }
    return null;
  }

  private void scheduleForJunk(String pathInCache)
  {
    synchronized (scheduledJunk)
    {
      scheduledJunk.add(pathInCache);
    }
  }

  void processScheduledJunk()
  {
    // The set is copied under its monitor, and each path is removed just before processing, so a
    // failed move re-adds it for a later round; paths outside every area are handled as artifacts.
    String [] toProcess;
    synchronized (scheduledJunk)
    {
      toProcess = scheduledJunk.toArray(new String [0]);
    }

    for(String pathInCache : toProcess)
    {
      synchronized (scheduledJunk)
      {
        scheduledJunk.remove(pathInCache);
      }
      CachedEntity entityType = getEntityType(pathInCache);
      processJunk(pathInCache, entityType != null ? entityType : CachedEntity.ARTIFACT);
    }
  }
  
  void expireOldOwnCreatedInfo(long limit)
  {
    // Drops cache-created entries added at or before limit, in milliseconds since the epoch.
    createdByCache.expireOld(limit);
  }
  
  void incrementOldOwnCreatedInfoCounter()
  {
    createdByCache.incCounter();
  }
  
  long getOldOwnCreatedInfoCounter()
  {
    return createdByCache.getCounter();
  }

  void moveObjectToJunk(String name) throws TFCacheException, IllegalStateException
  {
    moveToJunk(CachedEntity.OBJECT, name);
  }
  
  void moveToJunk(CachedEntity entity, String artifactName)
      throws TFCacheException, IllegalStateException
  {
    // Requires a transaction; the type chooses the area and suffix, so OBJECT "Order.o1" becomes
    // Order.o1.xdo, and other types are ignored.
    allowedToXact();
    switch (entity)
    {
      case ARTIFACT:
        doMoveToJunk(CachedEntity.ARTIFACT, artifacts, artifactName, "");
        break;
      case PACKAGE:
        doMoveToJunk(CachedEntity.PACKAGE, packages, artifactName, ".pkg");
        break;
      case OBJECT:
        doMoveToJunk(CachedEntity.OBJECT, objects, artifactName, ".xdo");
        break;
      case TYPE:
        doMoveToJunk(CachedEntity.TYPE, types, artifactName, ".type");
        break;
      case GLOBAL_VARIABLES:
        doMoveToJunk(CachedEntity.GLOBAL_VARIABLES, globals, artifactName, ".xdo");
        break;
      case SERVICE:
        doMoveToJunk(CachedEntity.SERVICE, services, artifactName, ".sco");
        break;
      case TRANSPORT_FACTORY:
        doMoveToJunk(CachedEntity.TRANSPORT_FACTORY, transportFactories, artifactName, ".tfo");
        break;
      case JDBC_FACTORY:
        doMoveToJunk(CachedEntity.JDBC_FACTORY, jdbcFactories, artifactName, ".dfo");
        break;
      case CLIENT_FACTORY:
        doMoveToJunk(CachedEntity.CLIENT_FACTORY, clientFactories, artifactName, ".cfo");
        break;
      case LIB:
        doMoveToJunk(CachedEntity.LIB, lib, artifactName, ".jar");
        break;
      case EXT:
        doMoveToJunk(CachedEntity.EXT, ext, artifactName, ".jar");
        break;
      default:
    }
  }
  
  private void doMoveToJunk(CachedEntity entity, CacheSubDir subDir, String artifactName, String suffix)
  {
    // Appends the suffix only when missing and moves the file only when the owners table knows it.
    if (!artifactName.endsWith(suffix))
      artifactName += suffix;
    String pathInCache = subDir.getPathInCacheWithinContext(artifactName);
    if (existsDistinctEntity(pathInCache))
      processJunk(pathInCache, entity);
  }

  private void processJunk(String pathInCache, CachedEntity entityType)
  {
    Trace.logDebug(TFCache.class, "Illegal entity '" + pathInCache + "' found.");

    // The junk directory is created on demand; if it cannot be created or is not a directory, the
    // file stays in place and nothing is scheduled.
    if (!junk.exists())
    {
      Trace.logDebug(TFCache.class, "Creating Junk folder '" + junk.getAbsolutePath() + "'...");
      if (!junk.mkdir())
      {
        Trace.logError(TFCache.class, "Creation of Junk folder failed.");
        return;
      }
    }

    if (!junk.isDirectory())
    {
      Trace.logError(TFCache.class, "Non-directory file already exists at Junk folder location '" +
          junk.getAbsolutePath() + "'.");
      return;
    }

    try
    {
      // A held file is closed first so it can be moved.
      if (lockTable.containsKey(pathInCache))
      {
        closeCacheFile(pathInCache);
      }

      // Lineage and the owners entry are removed before the move; on failure the path is scheduled
      // for a retry by processScheduledJunk.
      createdByCache.remove(pathInCache);
      ownersTable.removeEntity(pathInCache);

      // Moved under a unique name, so junking the same path again does not collide.
      FileIOUtils.moveToDirWithUniqueName(new File(cacheLocationCanonicalFile, pathInCache), junk);
      raiseRepositoryArtifactChangeAdvisory(
        Severity.WARNING, pathInCache, entityType, ArtifactState.TO_JUNK,
          "Illegal entity '" + pathInCache + "' found. Moved to Junk folder.");
      Trace.logInfo(TFCache.class ,"Illegal entity '" + pathInCache + "' moved to Junk folder.");
    }
    catch (Exception exception)
    {
      Trace.logError(TFCache.class, exception.getMessage());
      scheduleForJunk(pathInCache);
    }
  }


  /**
   * Type and instance name, as parsed from a file name or read from its content.
   */
  static class TypeNamePair
  {
    private String type, name;
    public TypeNamePair(String type, String name)
    {
      this.type = type;
      this.name = name;
    }

    public String getType()
    {
      return type;
    }

    public String getName()
    {
      return name;
    }
  }

  /*
   * Parses Serialized Entity File Name as <typename>.<instanceName><suffix>
   */
  private TypeNamePair parseTypeNameFromFileName(String fileName, String expectedExt) throws UtilitiesException
  {
    // Splits at the first dot and strips the extension: "HTTP.main.tfo" with ".tfo" gives type
    // HTTP and name main, while "HTTP.a.b.tfo" leaves "a.b" and is rejected. The extension must
    // match.
    int dotPos = fileName.indexOf('.');
    if (!fileName.endsWith(expectedExt))
      throw new UtilitiesException("Expected '" + expectedExt + "' extension for " + fileName);
    String type = fileName.substring(0, dotPos);
    String name = fileName.substring(dotPos + 1, fileName.length() - expectedExt.length());
    if (name.indexOf('.') >= 0) throw new UtilitiesException("Filename " + fileName +
        " does not match <type name>.<instanceName name>" + expectedExt + " format.");
    return new TypeNamePair(type, name);
  }

  private RandomAccessFile openCacheFileSafeIfNotLocked(String pathInCache, CachedEntity entityType)
  {
    // Returns null both when the path is already held and on any other error, which is logged.
    try
    {
      return openCacheFile(pathInCache, entityType);
    }
    catch (TFCacheException.AlreadyLocked alreadyLocked)
    {
      // Already locked
      return null;
    }
    catch (Exception exception)
    {
      // Hide generic exceptions
      Trace.logException(TFCache.class, exception, true);
      return null;
    }
  }

  private RandomAccessFile getCacheFileSafe(String pathInCache)
  {
    // Returns null on any error, which is logged.
    try
    {
      return getCacheFile(pathInCache);
    }
    catch (Exception exception)
    {
      // Hide exceptions
      Trace.logException(TFCache.class, exception, true);
      return null;
    }
  }
  
  private RandomAccessFile openLockAddToSyncFilesToClose(String pathInCache)
  {
    try
    {
      // Opens read-only without a channel lock and records the handle so synchronizeWithFs closes
      // it after hashing; a missing file gives null.
      RandomAccessFile raf = new RandomAccessFile(new File(cacheLocationCanonicalFile, pathInCache), "r");
      synchronized (syncFilesToClose)
      {
        syncFilesToClose.add(raf);
      }
      return raf;
    }
    catch (FileNotFoundException e)
    {
      Trace.logException(TFCache.class, e, true);
      return null;
    }
  }

  /**
   * Like JunkNewKeepLockOldProcessor, except that a known file is opened read-only for hashing
   * instead of being locked.
   */
  class JunkNewKeepOldProcessor implements EntityProcessor
  {
    @Override
    public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
    {
      if (isNew)
      {
        processJunk(pathInCache, entityType);
        return null;
      }
      
      if (!isDirectory(pathInCache))
      {        
        // Read-only
        return openLockAddToSyncFilesToClose(pathInCache);
      }
      return null;
    }
  }
  class ArtifactProcessor implements EntityProcessor
  {
    @Override
    public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
    {
      // Artifacts are accepted anywhere in their area. A new one raises CREATED; a new file is
      // then locked and raises LOCKED if that worked, and a new directory gets an owners entry.
      // Known files are simply locked, and directories get no handle.
      boolean isDir = isDirectory(pathInCache);
      
      if (isNew)
      {
        String extension = FileIOUtils.getExtension(pathInCache);
        String msg = "Artifact '" + pathInCache + "' added.";
        raiseRepositoryArtifactChangeAdvisory(
          Severity.INFO, pathInCache, entityType, ArtifactState.CREATED, msg);
        if (!isDir)
        {
          RandomAccessFile raf = openCacheFileSafeIfNotLocked(pathInCache, entityType);
          if (raf != null)
          {
            raiseRepositoryArtifactChangeAdvisory(
              Severity.INFO, pathInCache, entityType, ArtifactState.LOCKED, msg);
          }
          return raf;
        }
        else
        {
          try
          {
            ownersTable.createNewEntityInfo(pathInCache, null, 0L, getCurrentUser());
          }
          catch (Exception exception)
          {
            Trace.logException(TFCache.class, exception, true);
          }
        }
      }
      else
      {
        if (!isDir)
        {
          return openCacheFileSafeIfNotLocked(pathInCache, entityType);
        }
      }
      return null;
    }
  }

    /**
     * Shared jar checks for lib and ext: an archive must be a readable .jar directly in its area,
     * and a name may exist in only one of the two areas.
     */
    abstract class AbstractArchiveProcessor implements EntityProcessor
    {
        private CacheSubDir subDir;

        AbstractArchiveProcessor(CacheSubDir subDir)
        {
            this.subDir = subDir;
        }

        String doProcess(String pathInCache, CachedEntity entityType)
        {
            // The area itself gives an empty name and null without junking, so the startup pass
            // can still descend; "lib/a.jar" gives "a.jar".
            String jarName = subDir.getPathRelativeToBase(pathInCache);
            if (jarName.length() == 0)
                return null;

            // Nested paths and non-jar files are junked, e.g. "lib/x/a.jar" or "lib/readme.txt".
            if (!jarName.endsWith(".jar") || jarName.contains(File.separator))
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            JarFile jarFile = null;
            try
            {
                // Opening the jar and reading its manifest is the readability test; any failure
                // moves the file to junk.
                jarFile = new JarFile(new File(cacheLocationCanonicalFile, pathInCache));
                jarFile.getManifest();
            }
            catch (Exception exception)
            {
                Trace.logException(TFCache.class, exception, true);
                Trace.logError(TFCache.class, "Checking archive '" + pathInCache + "' failed. Moving to junk...");
                processJunk(pathInCache, entityType);
                return null;
            }
            finally
            {
                if (jarFile != null)
                {
                    try
                    {
                        jarFile.close();
                    }
                    catch (Exception exception)
                    {
                        // silently
                    }
                }
            }
            return jarName;
        }

        boolean checkArchiveUniqueness(String pathInCache, CachedEntity entityType, CacheSubDir subDir, String jarName, Set<String> obsolete)
        {
            try
            {
                String pathInSubDir = subDir.getPathInCacheWithinContext(jarName);
                // The name is unique when the other area does not know it or it is still in the
                // obsolete set, meaning it has not been seen during this pass; otherwise, or when
                // the case check throws, the file is junked.
                if (!existsDistinctEntityErrorIfDiffCase(pathInSubDir) || obsolete != null && obsolete.contains(pathInSubDir))
                    return true;

                Trace.logError(TFCache.class, "Archive '" + jarName + "' already exists in " + subDir.getBaseDirName() + ". Moving '" + pathInCache + "' to Junk...");
                processJunk(pathInCache, entityType);
                return false;
            }
            catch (TFCacheException exception)
            {
                Trace.logException(TFCache.class, exception, true);
                Trace.logError(TFCache.class, "Archive '" + jarName + "' already exists in " + subDir.getBaseDirName() + ". Moving '" + pathInCache + "' to Junk...");
                processJunk(pathInCache, entityType);
                return false;
            }
        }
    }

    class ExtProcessor extends AbstractArchiveProcessor
    {
        ExtProcessor()
        {
            super(ext);
        }

        @Override
        public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
        {
            // Jar checks come first; a new archive found after the startup pass must also not
            // share a name with a lib archive.
            String jarName = doProcess(pathInCache, entityType);
            if (jarName == null)
                return null;

            if (isNew)
            {
                if (isSynchronizedWithFs && !checkArchiveUniqueness(pathInCache, entityType, lib, jarName, obsolete))
                    return null;
                Trace.logDebug(TFCache.class, "New extension archive '" + pathInCache + "' found.");
            }

            // During startup the file is locked and loaded into the extension class loader;
            // afterwards its content goes through addExtArchive and the existing lock-table handle
            // is returned.
            return isSynchronizedWithFs ? doProcessStandard(jarName, pathInCache, entityType, isNew)
                                        : doProcessAtOpening(jarName, pathInCache, entityType, isNew);
        }

        private RandomAccessFile doProcessAtOpening(String jarName, String pathInCache, CachedEntity entityType, boolean isNew)
        {
            // The class loader is extended only when the lock was obtained.
            RandomAccessFile raf = openCacheFileSafeIfNotLocked(pathInCache, entityType);
            if (isNew && raf != null)
            {
                try
                {
                    addToExtClassLoader(jarName, getExtArchiveURL(jarName));
                }
                catch (Exception exception)
                {
                    Trace.logException(TFCache.class, exception, true);
                }
            }
            return raf;
        }

        private RandomAccessFile doProcessStandard(String jarName, String pathInCache, CachedEntity entityType, boolean isNew)
        {
            if (isNew)
            {
                try
                {
                    // Failures of addExtArchive are logged, and the handle lookup still runs.
                    addExtArchive(jarName, FileIOUtils.getFileContent(new File(".tfcache/" + pathInCache)));
                }
                catch (Exception exception)
                {
                    Trace.logException(TFCache.class, exception, true);
                }
            }

            try
            {
                return getCacheFile(pathInCache);
            }
            catch (TFCacheException exception)
            {
                Trace.logException(TFCache.class, exception, true);
                return null;
            }
        }
    }

    class PackageProcessor implements EntityProcessor
    {
        @Override
        public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
        {
            // Package files may not appear on their own at runtime. At startup each file is
            // deserialized and locked, must be named after its package and must pass checkPackage,
            // or it is junked; accepted packages register their archives.
            if (isNew)
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            try
            {
                com.alvitra.repository.pkg.Package pkg = (com.alvitra.repository.pkg.Package) deserialize(pathInCache, "Package", entityType);
                if (pkg == null)
                {
                    processJunk(pathInCache, entityType);
                    return null;
                }
                try
                {
                    String pkgFilename = pathInCache.substring(pathInCache.lastIndexOf(File.separatorChar)+1);
                    // A package whose artifact name is STANDARD.orders.pkg must be stored in a
                    // file of exactly that name.
                    if (!pkg.getArtifactName().equals(pkgFilename))
                    {
                        throwInvalidPackage(pkg, "Package filename '"+pkgFilename+"' does not match to package name.");
                    }
                    checkPackage(pkg);
                }
                catch (TFCacheException exception)
                {
                    Trace.logException(this, exception, false);
                    processJunk(pathInCache, entityType);
                    return null;
                }

                packages.addPackage(pkg);
            }
            catch (TFCacheException.AlreadyLocked exception)
            {
                return null;
            }
            // Returns the handle that deserialize left in the lock table.
            return getCacheFileSafe(pathInCache);
        }

        private Pair<String, String> parseFilename(String filename)
        {
            // Splits a name into its first two dot parts with PACKAGE_PATTERN; Matcher.group
            // throws when find found no match.
            Matcher matcher = PACKAGE_PATTERN.matcher(filename);
            matcher.find();
            return new Pair<String, String>(matcher.group(1), matcher.group(2));
        }
    }

    private void throwInvalidPackage(com.alvitra.repository.pkg.Package pkg, String cause) throws TFCacheException
    {
        throw new TFCacheException("Package '" + pkg.getFullName() + "' is invalid. Cause: " + cause);
    }

    // ServiceConfiguration/ClientFactory/TransportFactory/JDBCFactory/Type.name?.extension
    abstract class SimpleSerializedEntityProcessor implements EntityProcessor
    {
        /**
         * Handler for files named type.instance plus an extension, whose content must carry the
         * same type and name.
         */
        private String extension;
        private CacheSubDir subDir;
        private CachedEntity entityType;
        private String entityTypeName;
        private boolean skipDeserializationAtStartup;

        public SimpleSerializedEntityProcessor(CachedEntity entityType, String entityTypeName, CacheSubDir subDir, String extension, boolean skipDeserializationAtStartup)
        {
            this.entityType = entityType;
            this.entityTypeName = entityTypeName;
            this.subDir = subDir;
            this.extension = extension;
            this.skipDeserializationAtStartup = skipDeserializationAtStartup;
        }

        public abstract TypeNamePair readTypeName(String pathInCache, CachedEntity entityType) throws TFCacheException.AlreadyLocked;

        @Override
        public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
        {
            // A handler used for another entity type junks the file.
            if (!this.entityType.equals(entityType))
            {
                Trace.logError(TFCache.class, "Entity processor type mismatch: " + this.entityType + " is used for " + entityType + ".");
                processJunk(pathInCache, entityType);
                return null;
            }

            // Only files directly in the area are accepted.
            String fileName = subDir.getPathRelativeToBase(pathInCache);
            if (fileName.contains(File.separator))
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            TypeNamePair typeName = null;
            try
            {
                typeName = TFCache.this.parseTypeNameFromFileName(fileName, extension);
            }
            catch (UtilitiesException exception)
            {
                Trace.logException(TFCache.class, exception, false);
                processJunk(pathInCache, entityType);
                return null;
            }

            // skipDeserializationAtStartup lets known files be locked without reading them; each
            // subclass here passes false.
            if (!isNew && skipDeserializationAtStartup)
                return openCacheFileSafeIfNotLocked(pathInCache, entityType);

            try
            {
                // readTypeName opens and locks the file; a type or name mismatch is logged, the
                // file closed and junked, and unreadable content is junked too. AlreadyLocked
                // means another holder has it, so the file is left alone.
                TypeNamePair readTypeName = readTypeName(pathInCache, entityType);
                if (readTypeName != null)
                {
                    if (!readTypeName.getType().equals(typeName.getType()) || !readTypeName.getName().equals(typeName.getName()))
                    {
                        Trace.logError(TFCache.class, entityTypeName + " type and name mismatch: '" + readTypeName.getType() + "." + readTypeName.getName() + " was read from file, but filename is '" + fileName + "'.");
                    }
                    else
                    {
                        if (isNew)
                        {
                            Trace.logDebug(TFCache.class, entityTypeName + " '" + typeName.getType() + "." + typeName.getName() + "' successfully loaded.");
                            raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, entityType, ArtifactState.CREATED,
                                                                  "Configuration '" + typeName.getType() + "." + typeName.getName() + "' added.", true);
                        }
                        return getCacheFileSafe(pathInCache);
                    }
                    closeCacheFileSafe(pathInCache);
                }
                processJunk(pathInCache, entityType);
            }
            catch (TFCacheException.AlreadyLocked exception)
            {
                return null;
            }
            return null;
        }
    }

    class ServiceProcessor extends SimpleSerializedEntityProcessor
    {
        ServiceProcessor()
        {
            // Handler for .sco files, checked against service type and name.
            super(CachedEntity.SERVICE, "Service Configuration", services, ".sco", false);
        }

        @Override
        public TypeNamePair readTypeName(String pathInCache, CachedEntity entityType) throws TFCacheException.AlreadyLocked
        {
            ServiceConfigurationObject sco = (ServiceConfigurationObject) deserialize(pathInCache, "ServiceConfiguration", entityType);
            return sco == null ? null : new TypeNamePair(sco.getServiceType(), sco.getServiceName());
        }
    }

    class ObjectProcessor implements EntityProcessor
    {
        /**
         * Per-file state is reset for each accepted file; the one handler instance is shared, so
         * calls must not overlap.
         */
        private final String objectsLocation;
        private final String protoLocation;

        private boolean isOk;
        private String model;
        private String instanceName;
        private String dirPath;
        private Object object;

        ObjectProcessor()
        {
            objectsLocation = objects.getBaseDirName();
            // Computed when open registers handlers, within the object area's context at that
            // time.
            protoLocation = objects.getPathInCacheWithinContext("sys"+File.separatorChar+"datagram"+File.separatorChar+"prototype");
        }

        private void parseFilename(String filename)
        {
            if (!isOk)
                return;

            // Splits at the first dot: "Order.o1" gives model Order and instance o1, "Order" gives
            // model Order and an empty instance, and "a.b.c" is rejected because the instance
            // would contain a dot.
            int dotPos = filename.indexOf('.');
            if (dotPos >= 0)
            {
                model = filename.substring(0, dotPos);
                instanceName = filename.substring(dotPos+1);
                if (instanceName.indexOf('.') >= 0)
                {
                    Trace.logError(TFCache.class, "Instance name should not contain '.': " + filename);
                    isOk = false;
                }
            }
            else
            {
                model = filename;
                instanceName = "";
            }
        }

        private void checkInstanceDuplication()
        {
            if (!isOk)
                return;

            if (instanceName.length() > 0)
            {
                // Another file in the same directory ending in .instance.xdo under a different
                // model is a duplicate, so Customer.o1.xdo blocks Order.o1.xdo; the file's own
                // model is excluded by the separator-plus-model suffix.
                String ending = "."+instanceName+".xdo";
                List<String> instances = null;
                try
                {
                    instances = FileIOUtils.directoryList(getAbsolutePath(dirPath), "*.xdo", true);
                }
                catch (Exception exception)
                {
                    Trace.logException(TFCache.class, exception, true);
                    isOk = false;
                    return;
                }

                for (String instance : instances)
                {
                    if (instance.endsWith(ending) && !instance.endsWith(slash+model+ending))
                    {
                        Trace.logError(TFCache.class, "Instance already exists within the same context: "+instance);
                        isOk = false;
                        return;
                    }
                }
            }
        }

        private void deserialize(String pathInCache, CachedEntity entityType, boolean isNew) throws TFCacheException.AlreadyLocked
        {
            if (!isOk)
                return;

            // New files are fully deserialized with the model as root element; known files are
            // only opened and locked.
            if (isNew)
            {
                isOk = TFCache.this.deserialize(pathInCache, model, entityType) != null;
            }
            else
            {
                try
                {
                    openCacheFile(pathInCache, entityType);
                }
                catch (TFCacheException.AlreadyLocked exception)
                {
                    throw exception;
                }
                catch (Exception exception)
                {
                    Trace.logException(TFCache.class, exception, false);
                    Trace.logError(TFCache.class, "Opening file '" + pathInCache + "' failed.");
                }
            }
        }

        @Override
        public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
        {
            boolean isDirectory = isDirectory(pathInCache);
            // Known directories are accepted without a handle, while new directories fall through
            // to junk. Files are accepted when known, or when new under the prototype location,
            // and must end in .xdo.
            if (isDirectory)
            {
                if (!isNew)
                    return null;
            }
            // new objects are accepted only within protoLocation
            else if ((!isNew || isDescendantOrEquals(protoLocation, pathInCache)) && isEntityValid(pathInCache))
            {
                isOk = true;
                int lastSlash = pathInCache.lastIndexOf(File.separatorChar);
                dirPath = pathInCache.substring(0, lastSlash+1);
                // The last four characters are the extension, ".xdo" for accepted files.
                String extension = pathInCache.substring(pathInCache.length()-4);

                String filename = pathInCache.substring(lastSlash+1, pathInCache.length()-extension.length());
                object = null;

                parseFilename(filename);
                checkInstanceDuplication();
                try
                {
                    deserialize(pathInCache, entityType, isNew);

                    if (isOk)
                    {
                        if (isNew)
                        {
                            Trace.logDebug(TFCache.class, "Object artifact '" + filename + "' successfully loaded.");
                            // The context in the message uses slashes, taken from the directory
                            // relative to the object area.
                            String context = objects.getPathRelativeToBase(dirPath).replace(slash, "/");
                            raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, CachedEntity.OBJECT, ArtifactState.CREATED,
                                                                  "Object '" + context + model + "." + instanceName + "' added.", true);
                        }
                        return getCacheFileSafe(pathInCache);
                    }
                }
                catch (TFCacheException.AlreadyLocked exception)
                {
                    return null;
                }
            }

            processJunk(pathInCache, entityType);
            return null;
        }

        private boolean isEntityValid(String pathInCache)
        {
            return pathInCache.endsWith(".xdo");
        }
    }

    class TypeProcessor implements EntityProcessor
    {
        private static final String extension = ".type";
        private static final String sysPrefix = "sys.";

        private boolean isOk;
        private boolean isNew;
        private String typeName;

        private void parseFilename(String filename)
        {
            if (!isOk)
                return;

            // System type files are accepted only at startup; a new one is rejected.
            if (filename.startsWith(sysPrefix))
            {
                if (isNew)
                {
                    Trace.logError(TFCache.class, "Addition of system types to filesystem is not allowed");
                    isOk = false;
                }
                else
                {
                    typeName = filename.substring(sysPrefix.length());
                }
            }
            else
            {
                typeName = filename;
            }
        }

        private void checkDuplication()
        {
            if (!isOk)
                return;

            try
            {
                // A new plain type may not shadow an existing system type of the same name.
                if (isNew && existsDistinctEntityErrorIfDiffCase(types.getPathInCacheWithinContext(sysPrefix+typeName+extension)))
                {
                    Trace.logError(TFCache.class, "System type with the same name '" + typeName + "' already exists.");
                    isOk = false;
                }
            }
            catch (TFCacheException exception)
            {
                Trace.logException(TFCache.class, exception, false);
                isOk = false;
            }
        }

        private void deserialize(String pathInCache, CachedEntity entityType) throws TFCacheException.AlreadyLocked
        {
            if (!isOk)
                return;

            SemanticType type = (SemanticType) TFCache.this.deserialize(pathInCache, "SemanticType", entityType);
            if (type != null)
            {
                // The content must not be a system type when new, and its name must equal the file
                // name without prefix and extension.
                if (isNew && type.isSystem())
                {
                    Trace.logError(TFCache.class, "Addition of system types to filesystem is not allowed.");
                    isOk = false;
                }
                else if (!type.getTypeName().equals(typeName))
                {
                    Trace.logError(TFCache.class, "Semantic type name mismatch, read '"+type.getTypeName()+"', but the filename is: '"+typeName+extension+"'.");
                    isOk = false;
                }
            }
            else
            {
                isOk = false;
            }
        }

        @Override
        public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
        {
            this.isNew = isNew;
            // only top-level type files are accepted
            if (!types.containsPathInBase(pathInCache) || !pathInCache.endsWith(extension))
            {
                processJunk(pathInCache, entityType);
                return null;
            }
            // The first and last separator must coincide: types/Order.type passes,
            // types/sub/Order.type is junked.
            int lastSlash = pathInCache.lastIndexOf(File.separatorChar);
            if (pathInCache.indexOf(File.separatorChar) != lastSlash)
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            isOk = true;

            // types/sys.Money.type gives "sys.Money", which parseFilename reduces to Money.
            String filename = pathInCache.substring(lastSlash+1, pathInCache.length()-extension.length());

            parseFilename(filename);
            checkDuplication();
            try
            {
                deserialize(pathInCache, entityType);

                if (isOk)
                {
                    if (isNew)
                    {
                        Trace.logDebug(TFCache.class, "Semantic type '" + typeName + "' successfully loaded.");
                        raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, CachedEntity.TYPE, ArtifactState.CREATED,
                                                              "Configuration '" + filename + "' added.", true);
                    }
                    return getCacheFileSafe(pathInCache);
                }
            }
            catch (TFCacheException.AlreadyLocked exception)
            {
                return null;
            }

            processJunk(pathInCache, entityType);
            return null;
        }
    }

    public void registerSystemObjectPath(String pathInCache)
    {
        // Both the object and its .v backup are stored upper-cased, so skipProcessing matches
        // regardless of case.
        skipMonitoringPaths.add(pathInCache.toUpperCase());
        skipMonitoringPaths.add(getSystemObjectBackupPathInCache(pathInCache).toUpperCase());
    }

    private boolean skipProcessing(String pathInCache)
    {
        // Node lock files and registered system objects are never routed to a handler.
        return pathInCache.equals(ContainerLockSupport.CurrentNodeLock.getLockFileName()) || pathInCache.equals(ContainerLockSupport.CurrentNodeLock.getLockFailFileName()) ||
               skipMonitoringPaths.contains(pathInCache.toUpperCase());
    }

    private void processNewEntity(String pathInCache) {
        if (skipProcessing(pathInCache)) {
            return;
        }
        Trace.logDebug(TFCache.class, "New cached file '" + pathInCache + "' found.");
        // A file outside every area is junked as an artifact.
        CachedEntity entityType = getEntityType(pathInCache);
        if (entityType == null) {
            processJunk(pathInCache, CachedEntity.ARTIFACT);
        } else {
            processEntity(pathInCache, entityType, null, true);
        }
    }

    private RandomAccessFile processEntity(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew) {
        // A type without a handler is logged and junked.
        EntityProcessor processor = this.entityProcessors.get(entityType);
        if (processor != null) {
            return processor.doProcess(pathInCache, entityType, obsolete, isNew);
        }
        Trace.logException(TFCache.class, new TFCacheException("Entity processor is not registered for entity type: " + entityType), true);
        processJunk(pathInCache, entityType);
        return null;
    }

    /**
     * One cache area: its entity type, directory name and base file, resolved against the root
     * when constructed. A plain area has no context, so its current directory is its base.
     */
    class CacheSubDir {
        private CachedEntity type;
        private String dirName;
        private File canonicalFile;

        CacheSubDir(CachedEntity type, String dirName) {
            this.type = type;
            this.dirName = dirName;
            this.canonicalFile = new File(cacheLocationCanonicalFile, dirName);
            // Self-registration; the last area built for a type wins.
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

        public String getPathRelativeToBase(String pathInCache) {
            // Strips the directory name by length, so pathInCache must start with it: "lib/a.jar"
            // gives "a.jar".
            return StringUtils.trimSlashes(StringUtils.trimLeadingSlashes(pathInCache).substring(this.dirName.length()));
        }

        public String getPathInCache(String entityName) {
            // Always resolved from the base, ignoring any context; slashes become platform
            // separators first.
            entityName = pathToFs(entityName);
            return getBaseDirName() + StringUtils.prependSeparatorIfNotEmptyAndRelative(entityName);
        }

        public String getPathInCacheWithinContext(String entityName) {
            entityName = pathToFs(entityName);
            // A name starting with a separator is taken from the base, any other from the current
            // directory, which for context areas includes the context.
            if (entityName.startsWith(File.separator)) {
                return getBaseDirName() + entityName;
            } else {
                return getCurrentDir() + StringUtils.prependSeparatorIfNotEmptyAndRelative(entityName);
            }
        }

        public String getPathInSubDir(String entityName) {
            // Display form with a leading slash; plain areas add no context.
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

        public void incMiss() {
            // OBJECT has no case here and counts as an artifact miss; ObjectMiss is raised only
            // directly by the object methods.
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

    /**
     * Area with a movable context below its base, used for artifacts and objects; listings and
     * relative names resolve inside the context.
     */
    class CacheSubDirWithContext extends CacheSubDir {
        private String context = "";
        /**
         * Starts at the base with an empty context.
         */
        private File contextCanonicalFile = getBaseCanonicalFile();

        CacheSubDirWithContext(CachedEntity type, String dirName) {
            super(type, dirName);
        }

        public String getContext() {
            return this.context;
        }

        public void setContext(String context) {
            // Leading slashes are dropped from the stored context, while the context file is built
            // from the argument as given.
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
                // Relative names get the context and a slash: context "a/b" and "x.txt" give
                // "a/b/x.txt".
                return getContext() + ((entityName.length() > 0) ? "/" + entityName : entityName);
            }
        }
    }

    /**
     * Package area that also maps each archive name to the full name of the package claiming it.
     */
    class PackagesCacheSubDir extends CacheSubDir {
        Map<String, String> packagesByArchive = new HashMap<>();

        PackagesCacheSubDir(CachedEntity type, String dirName) {
            super(type, dirName);
        }
        synchronized void checkPackage(com.alvitra.repository.pkg.Package pkg) throws TFCacheException {
            String pkgName = pkg.getFullName();
            for (String jarName : pkg.listJARs()) {
                String anotherPkgName = packagesByArchive.get(jarName);
                // A package may re-claim its own archives, as an update does; a claim by a
                // different package is refused.
                if (anotherPkgName != null && !anotherPkgName.equals(pkgName)) {
                    throwInvalidPackage(pkg, "Another package '" + anotherPkgName + "' already contains archive '" + jarName + "'.");
                }
            }
        }

        synchronized void addPackage(com.alvitra.repository.pkg.Package pkg) {
            String pkgName = pkg.getFullName();
            for (String jarName : pkg.listJARs()) {
                // A later claim overwrites an earlier one for the same archive.
                packagesByArchive.put(jarName, pkgName);
            }
        }

        synchronized void removePackage(com.alvitra.repository.pkg.Package pkg) {
            for (String jarName : pkg.listJARs()) {
                packagesByArchive.remove(jarName);
            }
        }

        synchronized String getPackage(String jarName) { return this.packagesByArchive.get(jarName); }
    }

    /**
     * Set of paths with the time each was added, guarded by its own lock; the counter is read
     * without it.
     */
    static class ExpirablePathStorage {
        private final HashMap<String, Long> pathSet = new HashMap<>();
        private final Lock lock = new ReentrantLock();
        private long counter = 0;

        public long getCounter() { return this.counter; }

        public void incCounter() {
            this.lock.lock();
            this.counter++;
            this.lock.unlock();
        }

        public void expireOld(long limit) {
            lock.lock();
            try {
                // Entries added at or before limit are collected first and removed afterwards, so
                // the map is not changed while the stream runs over it.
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
                // Trailing slashes are trimmed on add only, so remove and contains expect the
                // trimmed form.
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
        // Only creation events matter; files outside the root are logged and ignored.
        if (state.getLastState().equals(FileState.CREATED)) {
            File file = new File(state.getAbsoluteFileName());
            try {
                if (FileIOUtils.isDescendantForCanonicalBase(this.cacheLocationCanonicalFile, file)) {
                    String pathInCache = getPathInCache(file);
                    // A file the cache created itself has a lineage entry, which remove consumes
                    // while the event is dropped; after doAddArchive records lib/a.jar, the
                    // monitor's creation event for it ends here.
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
        // Converts slashes to the platform separator; on '/' systems the path is unchanged.
        if (File.separatorChar != '/') {
            path = path.replace('/', File.separatorChar);
        }
        return path;
    }

    private void updateEntity(String pathInCache, RandomAccessFile raf, byte[] content) throws IOException, NoSuchAlgorithmException, TFCacheException {
        // Truncates, writes the new content from the current position, which getCacheFile and a
        // fresh open leave at 0, forces it to disk and stores the SHA-256 of the content.
        if (raf.length() > 0) {
            raf.setLength(0);
        }
        byte[] hash = CryptoUtils.calcSha256Hash(content);
        raf.write(content);
        raf.getFD().sync();
        this.ownersTable.setHash(pathInCache, hash);
    }

    private void appendEntity(String pathInCache, RandomAccessFile raf, byte[] content) throws IOException, NoSuchAlgorithmException, TFCacheException {
        MessageDigest digest = CryptoUtils.createSha256Digest();
        if (raf.length() > 0) {
            // The existing bytes are read through a stream on the same descriptor to seed the
            // digest; that read moves the shared position to the end, which is where the following
            // write lands. With 10 existing bytes and 5 appended, the file ends at 15 bytes hashed
            // as a whole.
            try {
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
        // Truncates, then streams the content with a fresh digest.
        doUpdateEntity(pathInCache, raf, stream, size, CryptoUtils.createSha256Digest());
    }

    private void appendEntity(String pathInCache, RandomAccessFile raf, InputStream stream, int size) throws IOException, NoSuchAlgorithmException, TFCacheException {
        MessageDigest digest = CryptoUtils.createSha256Digest();
        // Seeds the digest with the existing bytes, as the byte-array append does, before
        // streaming the new data.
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
        // A negative size falls back to stream.available(). Reads are capped by the remaining
        // size, so size 150000 gives chunks of 65536, 65536 and 18928; the loop also stops at end
        // of stream, after which the file is synced and the final digest stored.
        if (size < 0) {
            size = stream.available();
        }
        byte[] buffer = new byte[65536];
        long nTotalReadBytes = 0;
        int nReadBytes;
        for (long remaining = size; remaining > 0
                && (nReadBytes = stream.read(buffer, 0, Utils.min(buffer.length, remaining))) != -1;
             remaining = size - nTotalReadBytes
        ) {
            raf.write(buffer, 0, nReadBytes);
            digest.update(buffer, 0, nReadBytes);
            nTotalReadBytes += nReadBytes;
        }
        raf.getFD().sync();
        this.ownersTable.setHash(pathInCache, digest.digest());
    }

    public synchronized void resumeDirectoryMonitor(){
        // Restarts directory monitoring and reports RESUMED.
        this.ioThread.startMonitor();
        raiseRepositoryStateChangeAdvisory(RepositoryState.RESUMED, "Runtime Cache directory monitor resumed.");
    }

    public synchronized void suspendDirectoryMonitor(){
        // Waits for the monitor to suspend before reporting SUSPENDED.
        this.ioThread.suspendMonitorAndWait();
        raiseRepositoryStateChangeAdvisory(RepositoryState.SUSPENDED, "Runtime Cache directory monitor suspended.");
    }

    private String getAbsolutePath(String pathInCache) throws TFCacheException {
        // Slashes are trimmed and absolute paths rejected before resolving under the root.
        pathInCache = StringUtils.trimSlashes(pathInCache);
        if (new File(pathInCache).isAbsolute()) {
            throw new TFCacheException("Absolute paths are not allowed to access TFCache entities");
        }
        return new File(this.cacheLocationCanonicalFile, pathInCache).getAbsolutePath();
    }

    public boolean isEntityLocked(String pathInCache) {
        // True while the path has a lock-table entry.
        return this.lockTable.containsKey(pathInCache);
    }

    public CacheArtifactInfo getCacheArtifactInfo(String pathInCache) throws TFCacheException {
        // The path is resolved in the artifact area within the current pwd.
        return getCacheEntityInfo(this.artifacts.getPathInCacheWithinContext(normalizePathInCache(pathInCache)), this.artifacts);
    }

    public CacheArtifactInfo getCacheEntityInfo(String pathInCache) throws TFCacheException {
        pathInCache = normalizePathInCache(pathInCache);
        // The area is found from the path's leading segment.
        CacheSubDir subDir = getSubDir(pathInCache);
        return getCacheEntityInfo(pathInCache, subDir);
    }

    private CacheArtifactInfo getCacheEntityInfo(String normalizedPathInCache, CacheSubDir subDir) throws TFCacheException {
        // The entity must be in the owners table and on disk; size and modification time come from
        // the disk, and owner, creation time, hash and modification lock from the owners table.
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
        // Makes the current user the owner of a known entity and raises OWNER_CHANGED.
        requireExistsDistinctEntity(pathInCache, this.artifacts);
        String user = getCurrentUser();
        this.ownersTable.setOwner(pathInCache, user);
        raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, getEntityType(pathInCache), ArtifactState.OWNER_CHANGED,
                "Entity '" + pathInCache + "' owner was set to '" + user + "'");
    }

    public String getEntityOwner(String pathInCache) {
        pathInCache = normalizePathInCache(pathInCache);
        // Normalizes the path and reads the owner from the owners table.
        return this.ownersTable.getOwner(pathInCache);
    }

    public void lockEntityForModify(String pathInCache, LockType mlock) throws TFCacheException {
        pathInCache = normalizePathInCache(pathInCache);
        this.ownersTable.setModificationLock(pathInCache, mlock);
        // LockType.NONE is reported as UNLOCKED_FOR_MODIFY, any other type as LOCKED_FOR_MODIFY.
        raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, getEntityType(pathInCache),
                mlock.equals(LockType.NONE) ? ArtifactState.UNLOCKED_FOR_MODIFY : ArtifactState.LOCKED_FOR_MODIFY,
                "Entity '" + pathInCache + "' modification lock was set to '" + mlock + "'");
    }

    public void unlockEntityForModify(String pathInCache) throws TFCacheException {
        lockEntityForModify(pathInCache, LockType.NONE);
    }

    public void lockServiceConfiguration(String serviceName, String serviceType, LockType mlock) throws TFCacheException {
        // Builds serviceType.serviceName.sco within the services area.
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
        // Both names are validated, the instance name first.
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

    static void setDirty(com.alvitra.repository.pkg.Package pkg, boolean dirty) {
        try {
            // A failed reflective call is only logged, leaving the flag as it was.
            SET_DIRTY_METHOD.invoke(pkg, dirty);
        } catch (Exception e) {
            Trace.logException(TFCache.class, e, true);
        }
    }

    @Override
    protected void nextVersion(com.alvitra.repository.pkg.Package pkg) {
        // Delegates to the inherited implementation.
        super.nextVersion(pkg);
    }

}
