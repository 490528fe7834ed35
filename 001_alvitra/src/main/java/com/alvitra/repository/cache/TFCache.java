package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.loader.net.AbstractURLHandler;
import com.alvitra.lib.loader.net.URLHandler;
import com.alvitra.lib.loader.net.jar.JarURLHandler;
import com.alvitra.lib.loader.net.tfcache.TFCacheURLHandler;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.listeners.RepositoryArtifactChangeListener;
import com.alvitra.repository.listeners.RepositoryStateChangeListener;
import com.alvitra.repository.namespace.EntityName;
import com.alvitra.repository.namespace.EntityScope;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.dfo.JDBCFactoryObject;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.transports.TransportFactory;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;

public class TFCache extends AbstractTFCache implements FileChangeListener {

    public static final String ROOT_DIRECTORY = ".tfcache";
    protected File cacheLocationCanonicalFile;
    private File junk;
    protected CacheSubDirWithContext artifacts;
    
    
    private PackagesCacheSubDir packages;
    private CacheSubDirWithContext objects;
    private CacheSubDir types;
    private CacheSubDir globals;
    private CacheSubDir services;
    private CacheSubDir transportFactories;
    private CacheSubDir jdbcFactories;
    private CacheSubDir clientFactories;
    private CacheSubDir lib;
    private CacheSubDir ext;
    private String eMapDir;

    private String slash; // to hide \ and / differences between UNIX and WIN
    
    // Reference context for Object.
    private ReferenceContext rctx;
    private String pwd = "/";
        
    private ContainerLockSupport.CurrentNodeLock nodeLock = null;
    
    /** Fabric Component 
     * that is in charge of transactional access to the cache
     */
    protected FabricComponent ctxComponent;
    protected ReentrantLock lock = new ReentrantLock(true);
    protected boolean inTransaction = false;
    private boolean isOpened = false;

    private boolean isSynchronizedWithFs = false; 
    
    private ArtifactCachePolicy evictionMap  = new ArtifactCachePolicy();
    private final Map<String,FileObject> lockTable 
                     = new ConcurrentHashMap<String,FileObject>();
    
    
    
    private XSerializerFactory xFactory;
    private XSerializer xf;
    private PackageLoaderRegistry loaderRegistry;
    private com.alvitra.sef.security.SecurityManager securityManager;
    
    protected CacheIOThread ioThread;
    private RepositoryStateChangeListener rscListener;
    private RepositoryArtifactChangeListener racListener;
    
    private CacheStatistics Statistics = new CacheStatistics();
    private boolean isAdmin = true;
    
    private String currentUser = "UNKNOWN";
    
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
     * Tracks one open file and its file-system lock per path, with a reentrancy count. The count
     * starts at 1 for the opening holder; lock and unlock only adjust the count and never touch
     * the underlying FileLock.
     */
    protected static class FileObject {
        RandomAccessFile file = null;
        FileLock lock = null;
        CachedEntity type = null;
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

        public void lock() {
            lockCounter++;
        }

        public void unlock() {
            lockCounter--;
        }
    }
    
    private Map<CachedEntity, CacheSubDir> subDirByType 
        = new HashMap<CachedEntity, CacheSubDir>();
    
    interface EntityProcessor {                
        RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, 
                                   Set<String> obsolete, boolean isNew);
    }
    
    /**
     * Handles an entity depending on whether it is new. New entries are moved to junk. Existing
     * regular files are opened and kept open, which holds them locked; directories yield null.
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
                if (!file.isDirectory()) {
                    return openCacheFileSafeIfNotLocked(pathInCache, entityType);
                }
            }

            return null;
        }
        
    }
    
    class LibProcessor extends AbstractArchiveProcessor {

        LibProcessor() {
            super(lib);
        }
        
        @Override
        public RandomAccessFile 
        doProcess(String pathInCache, CachedEntity entityType, 
                          Set<String> scheduledJunk, boolean isNew) 
        {
            // A new archive is junked and never opened, so the caller gets null for it.
            if (isNew) {
                // Moving to .junk
                processJunk(pathInCache, entityType);
                return null;
            }

            String jarName = doProcess(pathInCache, entityType);
            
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
            // A null result from deserialize yields a null pair, which the caller must handle as
            // no entry.
            ClientFactory cf = (ClientFactory)deserialize(pathInCache, 
                                                        "ClientFactory",
                                                        entityType);
            return (cf == null) ? null 
                    : new TypeNamePair(cf.getFactoryType(), 
                                       cf.getFactoryName());
        }
        
    }
    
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
    
    
    private final Map<CachedEntity, EntityProcessor> entityProcessors 
        = new HashMap<CachedEntity, EntityProcessor>();
    
    private final Set<String> scheduledJunk = new HashSet<String>();
    protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();
    protected final OwnersTable ownersTable;
    private volatile int ownersSaveRetries = 0;
    protected final SystemObjectsPersister systemObjectsPersister;
    private final Set<RandomAccessFile> syncFilesToClose = new HashSet<RandomAccessFile>();
    private final Set<String> skipMonitoringPaths = new HashSet<String>();
    private long ioThreadCycle = 1000L;
    private int ioThreadGc;
    private static final String XDO_EXT = ".xdo";
    private static final String GLOBALS_ENTITY_NAME = "GlobalVariables";
    private static final String GLOBALS_FILE = "GlobalVariables.xdo";
    private static final String EVICTION_MAP_FILENAME = "ArtifactCachePolicy.EvictionMap.xdo";
    private static Pattern PACKAGE_PATTERN;
    private static final int BUFFER_SIZE = 65536;
    // Reflective access to Package.setDirty(boolean)
    private static final Method SET_DIRTY_METHOD;

    static {
        // Registers the URL handlers once per class load, before any instance can resolve cache or
        // jar URLs.
        AbstractURLHandler.initHandlers(Arrays.asList(new URLHandler[]{new TFCacheURLHandler(), new JarURLHandler()}));
        // Matches exactly two dot-free segments separated by a single dot, case-insensitively,
        // such as "a.b". "a.b.c" does not match as a whole.
        PACKAGE_PATTERN = Pattern.compile("(?i)([^\\.]+)\\.([^\\.]+)");
        try {
            // Resolved once here so a missing or renamed setDirty method fails class
            // initialization immediately, instead of failing later during a package write.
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
            xf= xFactory.createSerializer("RuntimeCache$Serializer");
            xf.mapAttribute("SemanticType", "class");
            this.rctx = ReferenceContext.ROOT;
        } catch (Exception ex) {
            throw new RuntimeException("Initialization of Runtime Cache failed.", ex);
        }
        
        slash = System.getProperty("file.separator");
        try {
            // The canonical form is kept so paths can be compared and made relative against it.
            // getCacheLocation always appends a separator, for example "/data/.tfcache/".
            cacheLocationCanonicalFile = new File(dir 
                                               + File.separatorChar 
                                               + ROOT_DIRECTORY).getCanonicalFile();
        } catch(IOException e) {
            throw new RuntimeException("Runtime Cache initialization failed.", e);
        }
        // The junk directory sits beside .tfcache under dir, not inside it.
        junk = new File(dir + File.separatorChar + ".junk");
        nodeLock = ContainerLockSupport.getCurrentNodeLock();
        // The node lock is shared per node, so only the first cache instance to see it
        // uninitialized sets its directory.
        if (!nodeLock.isInitialized()) {
            nodeLock.setUpDir(dir);
        }
        
        eMapDir = "objects" + File.separatorChar + "sys";
        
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
        
        try {
            // Both helpers receive this partially built instance. They are created last so that
            // every subdirectory field is already assigned.
            systemObjectsPersister = new SystemObjectsPersister(this);
            ownersTable = new OwnersTable(this);
            // Auto flush is disabled, so owners-table changes persist only when flushed
            // explicitly.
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
        return cacheLocationCanonicalFile.getAbsolutePath() + File.separatorChar;
    }
    
    
    /**
     * Checks if current thread has cache locked and cache is within transaction.
     */
    protected boolean allowedToXact() throws TFCacheException, IllegalStateException {
        
        checkOpened();
        
        // Both conditions are needed. Holding the lock alone is not enough, because the reentrant
        // lock can be held without beginXLocked having set inTransaction.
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
        
        if (timeout < 0) {
            throw new TFCacheException("Invalid Timeout value specified: " + 
                    timeout);
        }
        
        // Uses a fair lock, so threads waiting in beginXLocked acquire it in arrival order. A
        // timeout of 0 makes this a single non-blocking attempt. Negative timeouts are rejected
        // above.
        if (!lock.tryLock(timeout, TimeUnit.MILLISECONDS)){
            throw new TFCacheException("Begin XLocked aborted" +
                                    " due to timeout.");    
        }
        
        // The lock is reentrant, so a thread already inside a transaction can reacquire it here.
        // The extra hold is released before throwing, which leaves the original transaction and
        // its single hold intact.
        if (inTransaction) {
            lock.unlock();
            throw new TFCacheException("Internal error. inTransaction flag is true," +
                                    " but lock is not locked.");
        }
        inTransaction = true;
        ctxComponent = component;
    }
    
    @Override
    public void endXLocked() throws InterruptedException, TFCacheException, IllegalStateException {
            
        checkOpened();
            
        // Only checks that the current thread holds the lock, not that a transaction was begun.
        // Calling this without beginXLocked still throws IllegalMonitorStateException only if the
        // lock is not held, which this check already prevents.
        if (!lock.isHeldByCurrentThread()) {
            throw new TFCacheException("End XLocked failed." +
                                    " Cache resources are locked by another thread.");

        }
        // Clears the transaction state before releasing the lock. Any thread that acquires the
        // lock next then sees inTransaction as false.
        inTransaction = false;
        ctxComponent = null;
        lock.unlock();
    }    
    
    /**
     * Aborts current transaction and unlocks cache
     */
    @Override
    public void abortXLocked() {
            
        // Unlike endXLocked, this never throws. Abort can be called from cleanup paths on a closed
        // cache or from the wrong thread; those cases are only logged or ignored.
        if (!isOpen()) {
            // cache is not open
            return;
        }
            
        if (!lock.isHeldByCurrentThread()) {
            // An attempt to invoke abortXLocked() from 
            // thread that lock has not been acquired
            Trace.logError(TFCache.class, "Transaction abort failed:" 
                          + " transaction was started by another thread.");
            return;
        }

        inTransaction = false;
        ctxComponent = null;
        lock.unlock();
    }
    
    // non-transactional interface:
    // don't require lock to be held
    
    protected String normalizePathInCache(String pathInCache) {
        // Trims surrounding slashes and collapses one level of doubled separators. For example,
        // "/a//b/" becomes "a/b" on UNIX, but "a///b" still leaves "a//b".
        return StringUtils.trimSlashes(pathInCache)
              .replace(File.separator + File.separator,
                       File.separator);
    }

    protected boolean existsDistinctEntity(String pathInCache) {
        return ownersTable.containsPathExact(pathInCache);
    }
    
    private boolean existsDistinctEntityErrorIfDiffCase(String pathInCache)
        throws TFCacheException 
    {
        return ownersTable.checkExistenceInExactCaseErrorIfDiff(pathInCache);
    }
    
    protected boolean existsSemanticEntity(String pathInCache) {
        return ownersTable.containsPathIgnoreCase(pathInCache);
    }
    
    private void requireExistsDistinctEntity(String pathInCache, CacheSubDir subDirForMissInc) 
            throws TFCacheException 
    {
        if (!existsDistinctEntity(pathInCache)) {
            subDirForMissInc.incMiss();
            throw new CacheMissException("Entity '" + pathInCache + "' not in cache.");
        }
    }
    
    @Override
    public synchronized boolean existsDistinctEntity(String name, CachedEntity type) {
        return existsDistinctEntity(name, subDirByType.get(type));
    }
    
    private synchronized boolean existsDistinctEntity(
            String name, CacheSubDir subDir) {
        // An entity type with no registered subdirectory is reported as absent rather than causing
        // an error.
        return (subDir != null)
                && (existsDistinctEntity(subDir.getPathInCacheWithinContext(name)));
        
    } 
    
    protected boolean existsEntity(String instanceName, String typeName, String ext, CachedEntity type) throws IllegalStateException, TFCacheException, NamingException {
        
        checkOpened();
        checkNames(instanceName, typeName);

        // Cache file names follow type.instance plus an extension, for example "T" and "x" with
        // ".xdo" give "T.x.xdo".
        return existsDistinctEntity(typeName + "." + instanceName + ext, type);
    }

    /**
     * Both arguments must already be in the same case, because callers upper-case them first. A
     * two- or three-part name matches on its second-to-last part, so with entity "X" both "X.xdo"
     * and "T.X.xdo" match, while a one-part name must equal the entity exactly.
     */
    protected boolean isFilenameMatched(String filename, String entityName) {
        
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
        
        // NON_OBJECT selects every subdirectory except objects; ALL adds objects. Non-bitwise
        // evaluation is harmless here because every operand is a plain boolean.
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
        File[] files = location.listFiles();
        if(files == null) {
            throw new IOException("Obtaining list of files in '" 
                                + location + "' failed due to I/O error.");
        }
        
        for (File file : files) {
            // Files unknown to the owners table come back as null and are skipped entirely,
            // including directories, so untracked subtrees are never scanned.
            String pathInCache = ownersTable.getPathInExactCase(getPathInCache(file));
            if (pathInCache != null) {
                int slashPos = pathInCache.lastIndexOf(File.separatorChar);
                String exactCaseFilename 
                       = (slashPos < 0) ? pathInCache 
                                        : pathInCache.substring(slashPos + 1);
                if (file.isDirectory()) {
                    if (isRecursive) {
                        scanForEntities(results, file, entityName,
                                new ReferenceContext(context, exactCaseFilename), limit, isRecursive);
                    }
                } else {                
                    if (isFilenameMatched(exactCaseFilename.toUpperCase(), entityName.toUpperCase())) {
                        results.add(new EntityName(context, exactCaseFilename));
                    }
                }
                // A limit of 0 or less means no limit. The check also runs after recursion, so a
                // nested call that reached the limit stops the outer loops as well.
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
        // With a single subdirectory, results are rooted directly at ROOT. With several, each
        // result is prefixed by its subdirectory name so names stay distinguishable.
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
        // Only the OBJECT scope is limited to the current context and is non-recursive. Every
        // other scope searches its whole subtree.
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
        // A limit of 2 is enough to tell zero, one, and more than one apart without scanning the
        // whole cache.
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

        assertUnique(results, scope, entityName);
        
        // Unlike getDistinguishedName, an absent name returns false here instead of throwing,
        // while a duplicate still throws.
        return (results.size() > 0);
    }
    
    public EntityName getDistinguishedContextName() throws TFCacheException, IllegalStateException, InvalidNameException {
        ReferenceContext context = getReferenceContext();
        List<String> path = new ArrayList<String>();
        
        // Walks from the current context up to the root, collecting names leaf first. The names
        // are then added in reverse, so for the path a/b the result is built as "a" then "b".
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

}
