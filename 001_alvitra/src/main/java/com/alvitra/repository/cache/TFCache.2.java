package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.loader.Helper;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.RepositoryState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Runtime Cache Manager is responsible for creating, managing and
 * maintaining the state of the Repository Cache
 */
public class TFCache extends AbstractTFCache implements FileChangeListener {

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
	private ContainerLockSupport.CurrentNodeLock nodeLock = null;
	// fair lock
	protected ReentrantLock lock = new ReentrantLock(true);
	private boolean isOpened = false;
	private boolean isSynchronizedWithFs = false;

	// The eviction table contains artifact entries that should be removed from
	// the cache by  IO Thread.
	private ArtifactCachePolicy evictionMap = new ArtifactCachePolicy();
	/**
	 * Keyed by path in cache; the concurrent map allows printLocksTable to iterate while entries
	 * are added or removed.
	 */
	private final Map<String, FileObject> lockTable = new ConcurrentHashMap<>();

	/**
	 * a controlling reference
	 */
	protected CacheIOThread ioThread;

	// A "cache miss" statistics
	static class CacheStatistics {
		protected long PkgMiss = 0;
		protected long ArtifactMiss = 0;
		protected long ObjectMiss = 0;
		protected long TypeMiss = 0;
		protected long GlobalsMiss = 0;
		protected long SvcMiss = 0;
		protected long TransportMiss = 0;
		protected long JDBCMiss = 0;
		protected long ClientMiss = 0;
		protected long ToolMiss = 0;
		protected long libMiss = 0;
		protected long extMiss = 0;
		protected long evictMiss = 0;
	}

	private CacheStatistics Statistics = new CacheStatistics();
	private Map<CachedEntity, CacheSubDir> subDirByType = new HashMap<CachedEntity, CacheSubDir>();
	/**
	 * The paths of files that were recently created by the cache itself.
	 */
	protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();
	/**
	 * The owners table of this Runtime Container's cache.
	 */
	protected final OwnersTable ownersTable;
	/**
	 * Handles opened only for hashing during synchronization; access is guarded by synchronizing
	 * on the set itself.
	 */
	private final Set<RandomAccessFile> syncFilesToClose = new HashSet<>();
	private long ioThreadCycle = 1000L;
	private int ioThreadGc;

	protected static class FileObject {
		RandomAccessFile file = null;
		FileLock lock = null;
		CachedEntity type = null;
		// number of holders of this lock.
		int lockCounter;

		/**
		 * Assigns initial values.
		 */
		FileObject(RandomAccessFile raf, FileLock flock, CachedEntity entity) {
			file = raf;
			lock = flock;
			type = entity;
			// A new entry starts with one holder. lock() and unlock() only change the count and
			// never touch the FileLock itself.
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

	/**
	 * Checks, ignoring case, whether the path equals the directory path or lies below it.
	 */
	private boolean isDescendantOrEquals(final String dirPathInCache, final String pathInCache) {
		final String pathInCacheUp = pathInCache.toUpperCase();
		final String dirPathInCacheUp = dirPathInCache.toUpperCase();
		// The character after the prefix must be a separator, so "LIB2" is not treated as lying
		// below "LIB", while "LIB" and "lib" both match "LIB".
		return pathInCacheUp.startsWith(dirPathInCacheUp)
			&& (pathInCacheUp.length() == dirPathInCacheUp.length()
				|| pathInCacheUp.charAt(dirPathInCacheUp.length()) == File.separatorChar);
	}

	public boolean hasRepositoryStructures() {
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

		// An unmapped type makes get() return null, which throws NullPointerException here.
		final String pathInCache = subDirByType.get(type)
			.getPathInCacheWithinContext(fileName);

		if (!evictionMap.containsArtifact(pathInCache)) {
			throw new CacheMissException("Entity '" + pathInCache + "' not in cache.");
		}
		final Date evict = evictionMap.getScheduledEventTime(pathInCache);

		// The Date held by the eviction map is changed in place, so the new time takes effect
		// without adding the artifact again. A negative time shortens the lease.
		evict.setTime(evict.getTime() + time);
		Trace.logDebug(TFCache.class,
				"Lease for entity '" + pathInCache + "' has been extended by "
						+ time + " millis." );

		try {
			saveEvictionMap();
		} catch (final Exception exception) {
			// A TFCacheException is rethrown as is; any other failure to save the eviction map is
			// wrapped, so callers only see TFCacheException.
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
		// Packages, archives and archive extensions must be removed through their own operations;
		// only the other entity types can be given a lease.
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
		requireExistsDistinctEntity(pathInCache, subDir);

		// make sure and check for the file first
		if (!getFile(pathInCache).exists()) {
			throw new CacheMissException("Entity '" + pathInCache + "' not in cache.");
		}

		// The lease is set to now, so the entity is evicted on the I/O thread's next pass, not in
		// this call. The owners and lock tables keep the entry until then.
		final Date expire = new Date(System.currentTimeMillis());

		// expire now
		evictionMap.addArtifact(pathInCache, expire) ;
		Trace.logDebug(TFCache.class, "Lease for entity '" + pathInCache +
	           "' has been set to expire at " + expire + ".");
	}




    public synchronized void setArtifactExpiration(String path, long expiration) throws TFCacheException, IllegalStateException  {

		allowedToXact();

		String pathInCache = artifacts.getPathInCacheWithinContext(path);

		// An expiration of zero or less removes the lease entirely, so the artifact is never
		// evicted by time; a positive value is taken in milliseconds from now.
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
		requireExistsDistinctEntity(pathInCache, subDir);
		evict(pathInCache);
	}
	
	
    protected synchronized void evict(String pathInCache) throws TFCacheException, IllegalStateException {

		// On a miss the stale lease is still removed and the change saved, so the I/O thread does
		// not keep trying to evict a path that is gone.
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
		// The FileObject is fetched before closeCacheFile, which may remove it from the lock
		// table; its type is still needed for the advisory sent at the end.
		FileObject fo = (FileObject) getLockTable().get(pathInCache);
		// close the cached file before deleting it
		closeCacheFile(pathInCache);
		file.delete();

		// also remove from the eviction cache and forget lineage.
		getEvictionMap().removeArtifact(pathInCache);
		createdByCache.remove(pathInCache);
		ownersTable.removeEntity(pathInCache);
		saveEvictionMap();
		final String message = "Entity '" + pathInCache + "' evicted from cache.";
		Trace.logDebug(TFCache.class, message);
		raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, fo.type,
				ArtifactState.DESTROYED, message, true);
	}
	
	
	
	
	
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


    public ArtifactCachePolicy getLeasedEntityTable() throws IllegalStateException   {
		checkOpened();
		return evictionMap;
	}

	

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
			// The length is shown in kilobytes with up to two decimals; for example, 1536 bytes
			// shows as "1.5 Kbytes".
			Double size =  new Double (Long.toString(f.file.length()))/1024;
			DecimalFormat mask = new DecimalFormat ("#########.##");
            String format = "%1$-11s \t %2$-14s \t %3$-45s \n";

			System.out.format(format, shr,
                    mask.format(size) + " Kbytes", artf);
	    }
		System.out.println ("\n");
	}
	
	
	    protected Map getLockTable() throws IllegalStateException {
		checkOpened();
		return lockTable;
	}
	
	
	
	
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
	
	
	
	@Override
    public synchronized CacheStatistics getStatistics() throws IllegalStateException {
		checkOpened();
		return Statistics;
	}

	@Override
	public synchronized boolean exists() {
		return cacheLocationCanonicalFile.exists();
	}

	@Override
	public synchronized boolean isLocked() throws IOException {
		// This only reports a lock held by another VM; a lock held by this VM returns false.
		return nodeLock.isLockedByAnotherVM();
	}

	@Override
	public synchronized boolean isOpen() {
		return this.isOpened;
	}

	/**
	 * checkNotLocked throws when another VM holds the node lock. After locking, the serialized
	 * node id is written into the lock file.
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
		ownersTable.checkEntityInfo(pathInCache, null, 0, owner);
		// list() returns null on an I/O error or when the path is not a directory; the children
		// are then skipped and only the directory entry itself is recorded.
		final String[] files = file.list();
		if (files != null) {
			for (final String child : files) {
				synchronizeWithFs(
						(pathInCache.length() > 0 ?
								(pathInCache + File.separator) : pathInCache)
						+ child, entityType, obsolete, owner);
			}
		}

	}

	private void synchronizeFirstLevelDir(CacheSubDir subDir, Set<String> obsolete,
			String owner) {
		obsolete.remove(subDir.getBaseDirName());
		synchronizeDirWithFs(subDir.getBaseCanonicalFile(),
				subDir.getBaseDirName(), subDir.getType(),
				obsolete, owner);
	}

	private void synchronizeWithFs(final String pathInCache,
			final CachedEntity entityType, final Set<String> obsolete,
			final String owner) {
		obsolete.remove(pathInCache);
		if (skipProcessing(pathInCache)) {
			return;
		}
		// Open the file; archive extension entries are treated as new
		final RandomAccessFile raf = processEntity(pathInCache, entityType, obsolete,
				entityType == CachedEntity.EXT);
		File file = getFile(pathInCache);
		if (file.isDirectory()) {
			synchronizeDirWithFs(file, pathInCache, entityType, obsolete, owner);
		} else {
			if (raf != null) {
				// A regular file is hashed with SHA-256 through the open handle, and its length is
				// recorded for the owner; a directory is recorded with no hash and length 0.
				ownersTable.checkEntityInfo(pathInCache,
						new CryptoUtils.Sha256RandomAccessFileHashCalculator(raf),
						file.length(), owner);
				// The file handle is closed only if it was registered for closing after hashing;
				// other handles opened by processEntity stay open in the lock table.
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
		ownersTable.init();
		// When the owners table is corrupted and the caller allows it, rebuilt entries are
		// attributed to "UNKNOWN" rather than to the user opening the cache.
		final String owner = ownersTable.isCorrupted() && isUseUnknownUserIfCorrupted
				? "UNKNOWN" : getCurrentUser();
		Trace.logDebug(TFCache.class, "Building lock table for standard cached entities...");
		// The set starts as every path the owners table knows; each walk below removes the paths
		// it finds, and whatever is left no longer exists on disk.
		final Set<String> obsolete =
			new HashSet<String>(ownersTable.getPathSetExactCase());
		/*
		 *  Iterate through EXT, LIB, and ARTIFACTS and add to lock table
		 */
		synchronizeFirstLevelDir(ext, obsolete, owner);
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
		if (!existsEntityFile(globalsPathInCache)) {
			ownersTable.removeEntity(globalsPathInCache);
			initGlobalVariables();
			Trace.logInfo(TFCache.class, "Global variables file not found and recreated.");
		} else {
			openCacheFile(globalsPathInCache,
					CachedEntity.GLOBAL_VARIABLES);
		}
		// The globals file is removed from the obsolete set whether it was opened or recreated, so
		// the loop below never drops it from the owners table.
		obsolete.remove(globalsPathInCache);
		// Junk is processed after every known subdirectory has been walked, so an entry is moved
		// only when getEntityType does not recognise its first-level name.
		processFirstLevelJunk();
		for (final String pathInCache : obsolete) {
			ownersTable.removeEntity(pathInCache);
			final String msg = "Entity '" + pathInCache
				+ "' not found on file system and removed from owners table.";
			Trace.logDebug(TFCache.class, msg);
			raiseRepositoryArtifactChangeAdvisory(Severity.WARNING, pathInCache,
					getEntityType(pathInCache), ArtifactState.NOT_EXISTS, msg, false);
		}
		ownersTable.save();
		// Auto-flush is switched on only after the full rebuild has been saved once, so the many
		// checkEntityInfo and removeEntity calls above are not written one at a time.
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
			// The node lock is taken only after every required subdirectory has been checked, so a
			// cache with a missing directory is never left locked by this VM.
			lock(serialize(sysId));
			// Create and run the IOThread
			Trace.logDebug(TFCache.class, "Creating and starting I/O thread...");
			try {
				this.ioThread = new CacheIOThread(this, ioThreadCycle, ioThreadGc);
				initProcessors();
			} catch (Exception exception) {
				Trace.logException(TFCache.class, exception, true);
				Trace.logError(TFCache.class, "Creation of Cache IO Thread failed.");
				throw new TFCacheException(exception);
			}
			this.ioThread.start();
			this.ioThread.resetMonitor();
			// isOpened is set before synchronizing, because synchronizeWithFs and loadEvictionMap
			// go through members that call checkOpened and would otherwise throw
			// IllegalStateException.
			this.isOpened = true;
			Helper.setTFCache(this);
			SystemTableHelper.setTFCache(this);
			// The exclusive transaction waits up to 1000 ms; if it is still held when an exception
			// reaches the handlers below, it is aborted there before isOpened is reset.
			beginXLocked(null, 1000L);
			synchronizeWithFs(isUseUnknownUserForCorruptedOwnersTable);
			loadEvictionMap();
			// Only after synchronization and loading the eviction map does the I/O thread's
			// monitor start, so eviction never runs against a half-built lock table or an empty
			// lease table.
			endXLocked();
			this.ioThread.startMonitor();
		} catch (IllegalStateException exception) {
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

}
