package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.loader.Helper;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.URLUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.enums.RepositoryState;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.naming.NamingException;

public class TFCache extends AbstractTFCache implements FileChangeListener
{
	/**
	 * This is one open cache file held under a file lock. lockCounter counts nested lockEntity
	 * calls, and the file is closed only when the count drops back to 0.
	 */
	protected static class FileObject
	{
		RandomAccessFile	file		= null;
		FileLock			lock		= null;
		CachedEntity		type		= null;
		int					lockCounter;

		FileObject(RandomAccessFile raf,
				FileLock flock,
				CachedEntity entity)
		{
			this.file = raf;
			this.lock = flock;
			this.type = entity;
			// This starts at 1 because the creator of the entry already holds one lock.
			this.lockCounter = 1;
		}

		public int getLockCounter()
		{
			return this.lockCounter;
		}

		public void lock()
		{
			this.lockCounter++;
		}

		public void unlock()
		{
			this.lockCounter--;
		}
	}

	protected File								cacheLocationCanonicalFile;

	/* 'cache' dir sub-dirs */
	protected CacheSubDirWithContext			artifacts;

	private PackagesCacheSubDir					packages;

	private CacheSubDirWithContext				objects;
	private CacheSubDir							types;
	private CacheSubDir							globals;
	private CacheSubDir							services;
	private CacheSubDir							transportFactories;
	private CacheSubDir							jdbcFactories;
	private CacheSubDir							clientFactories;
	private CacheSubDir							lib;
	private CacheSubDir							ext;
	private String								eMapDir;

	private String								slash;

	private boolean								isOpened				= false;
	private final Map<String, FileObject>		lockTable				= new ConcurrentHashMap<String, FileObject>();
	private XSerializerFactory					xFactory;

	private PackageLoaderRegistry				loaderRegistry;

	protected CacheIOThread						ioThread;
	private CacheStatistics						Statistics				= new CacheStatistics();

	protected final ExpirablePathStorage		createdByCache			= new ExpirablePathStorage();
	protected final OwnersTable					ownersTable;

	@Override
	protected boolean addSemanticType(SemanticType semanticType)
	throws Exception
	{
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
			// A class that cannot be loaded does not abort registration. The type is stored as
			// invalid and true is returned, which sets this outcome apart from a successful alias
			// (false) and from an alias failure.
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
			// An alias failure removes the type from the cache: its created-by-cache mark, its
			// owner entry and its file are all dropped.
			removeInvalidSemanticType(semanticType.getTypeName());
			return false;
		}
		// A type that was already valid needs only the serialVersionUID check. An invalid one
		// whose class now loads and aliases is flipped to valid and written back.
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
		// A type carrying this one specific serialVersionUID is rewritten with 0; the value itself
		// is matched as is and not interpreted here.
		if (type.getSerialVersionUID() == 9969000000302071L)
		{
			setSerialVersionUID(type, 0L);
			// The cache entry is only rewritten when the caller asks for it, so callers that
			// persist the type anyway through updateSemanticType(type, flag) do not write it
			// twice.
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
			// An existing alias is dropped before re-aliasing, so the serializer always reflects
			// the type definition being written.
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
			// Cache exceptions pass through unchanged and anything else is wrapped, so callers
			// only see TFCacheException. The same pattern is used throughout this class.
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
		setValid(type, isValid);
		updateSemanticType(type);
	}

	private void removeInvalidSemanticType(String typeName)
	throws TFCacheException, NamingException
	{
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
			Iterator<String> i = listObjects(false).iterator();
			while (i.hasNext())
			{
				closeCacheFile((String) i.next());
			}
			// The recursion walks subcontexts depth-first. setReferenceContext moves into a child
			// before the recursive call, and the parent-context step at the end of each call moves
			// back out. The order matters, because listObjects and listSubcontexts both read the
			// current context.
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
		// The root context has no parent, so the walk stops climbing there.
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
				// changeToDirectory is not undone here. After the loop the current artifacts
				// directory is the last one visited, not the one the call started in.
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

		// Only the protocol is checked. Host and path are not validated here.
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
		// Absolute paths and ".." segments are rejected, so a cache path can never resolve outside
		// the cache directory. A path like "a/../b" is caught by the middle check, and "a/.." by
		// the last one.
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

		// Slashes at both ends are trimmed, so the URL path becomes a relative cache path that
		// checkCachePath accepts.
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
		// The path is normalized before validation, so that "..", absolute paths and the
		// lock-table key are all checked on the same string.
		pathInCache = normalizePathInCache(pathInCache);

		checkCachePath(pathInCache);
		requireExistsDistinctEntity(pathInCache, this.artifacts);

		File file = getFile(pathInCache);
		// A path already in the lock table only has its counter raised. A new entry requires the
		// file to exist and to have a known entity type before it is opened.
		FileObject fileObject = (FileObject) this.lockTable.get(pathInCache);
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

		FileObject fileObject = (FileObject) this.lockTable.get(pathInCache);
		if (fileObject != null)
		{
			// A counter at 0 or below means unlock calls outnumbered lock calls. Decrementing
			// further would hide that, so it is rejected.
			if (fileObject.getLockCounter() <= 0)
			{
				throw new TFCacheException("Entity '" + pathInCache
						+ "' lock counter is in incorrect state.");
			}
			fileObject.unlock();
			// The counter reached 0, so the last holder is gone and the file and its OS lock are
			// released.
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
			// init only creates a new cache. An existing directory at the location is an error,
			// not something reused.
			if (this.cacheLocationCanonicalFile.exists())
			{
				throw new TFCacheException(
						"Runtime Cache already exists at this location.");
			}
			checkNotLocked();

			Trace.logInfo(TFCache.class, "Initializing cache "
					+ this.cacheLocationCanonicalFile.getPath());

			this.ownersTable.init();

			// The root directory is created first so every sub-directory below has a parent. The
			// objects tree also gets sys/serializer created up front.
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
		// Destroy requires an existing, closed cache, because open files would still be held by
		// the lock table.
		if (!exists())
		{
			throw new TFCacheException(
					"Runtime Cache does not exist at this location. Nothing to destroy().");
		}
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
		// In an active runtime the cache stays open, and the call returns without touching locks
		// or the IO thread.
		if (RuntimeState.isActive())
		{
			Trace.logInfo(TFCache.class,
					"Cache is in an Active runtime. Close ignored.");
			return;
		}
		// Pending evictions are flushed first, and each failure is only logged, so one bad file
		// does not stop the close.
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
		// Every lock still held is released regardless of its counter. Release failures are logged
		// and the remaining entries are still processed.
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
		// The monitor is suspended and drained before the thread is stopped, so no queued IO runs
		// against a cache marked closed.
		this.ioThread.suspendMonitorAndWait();
		this.ioThread.stop();
		this.isOpened = false;
		raiseRepositoryStateChangeAdvisory(RepositoryState.CLOSED,
				"Runtime Cache closed.");
		Helper.unsetTFCache();
		SystemTableHelper.unsetTFCache();
	}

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
		// This strips the four-character ".xdo" suffix from each file name, leaving the qualified
		// binding name.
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
		for (String binding : bindings)
		{
			// Trim off the extension XDO
			binding = binding.substring(0, binding.length() - 4);
			StringTokenizer st = new StringTokenizer(binding, ".");
			int nameTokens = st.countTokens();
			// With no filter, "type.name" yields the name and a bare "name" yields itself. Any
			// other number of dot-separated tokens is an error.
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
				// The first token is compared with the filter. For a one-token binding, that token
				// is the binding name itself, so a name equal to the filter is listed.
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
		this.artifacts.getCurrentCanonicalFile().listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				// The filter records plain file names as a side effect and returns false.
				// File.listFiles therefore yields an empty array, and the names come only from
				// result.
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
		List<String> allTypes = FileIOUtils.directoryList(this.types
				.getBaseCanonicalPath(), "*.type", absolute);
		StringTokenizer st = null;
		if (absolute)
		{
			Iterator<String> i = allTypes.iterator();
			while (i.hasNext())
			{
				String t = (String) i.next();
				// Absolute paths are matched on their last path segment, so the "sys." prefix test
				// sees the file name and not the directory.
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
				// Relative names like "sys.x.type" keep the first two tokens ("sys.x"). Non-system
				// names like "a.type" keep only the first token ("a").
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
		// The whole file is read from offset 0, because the shared RandomAccessFile may have been
		// left at any position. The int cast limits a file to 2 GB.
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
		// The package type's enum name is passed alongside the ".pkg" suffix to locate the file.
		return existsEntity(typeName, type.name(), ".pkg", CachedEntity.PACKAGE);
	}
}
