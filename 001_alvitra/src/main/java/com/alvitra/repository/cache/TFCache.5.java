package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.dfo.JDBCFactoryObject;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import javax.naming.NamingException;

public class TFCache extends AbstractTFCache implements FileChangeListener {

	protected CacheSubDirWithContext artifacts;
	private CacheSubDirWithContext objects;
	private CacheSubDir types;
	private CacheSubDir services;
	private CacheSubDir transportFactories;
	private CacheSubDir jdbcFactories;
	private CacheSubDir clientFactories;
	private CacheSubDir lib;
	private CacheSubDir ext;
	/**
	 * A fair lock, so waiting threads acquire it in arrival order.
	 */
	protected ReentrantLock lock = new ReentrantLock(true);
	/**
	 * Keyed by path in cache. It holds every file the cache keeps open and locked, and entries
	 * must be rekeyed whenever a path changes.
	 */
	private final Map<String,FileObject> lockTable = new ConcurrentHashMap<>();
	private CacheStatistics Statistics = new CacheStatistics();
	
	private boolean isAdmin = true;
	
	/**
	 * Supplies bytes that are already in memory to putData without copying them.
	 */
	private static class SimpleDataProvider extends BytesDataProvider {
		
		private byte []data;
		
		public SimpleDataProvider(byte []data) {
			this.data = data;
		}
		
		@Override
		public byte[] getBytes() throws TFCacheException {
			return data;
		}
	}
	
	protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();
	protected final OwnersTable ownersTable;
	
	/**
	 * Holds an open file and its exclusive lock for one cached path. lockCounter starts at 1 for
	 * the opener and is adjusted by lock and unlock.
	 */
	protected static class FileObject {
		RandomAccessFile file = null;
		FileLock lock = null;
		CachedEntity type = null;
		int lockCounter;
		
		/**
		 * @param raf
		 * @param flock
		 * @param entity
		 */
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
	
	private Object getXmlData(
		String entityName,
		String extension,
		CacheSubDir subDir,
		String xmlRoot) throws TFCacheException, IllegalStateException {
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
		// The entity name is typeName.instanceName, so type "Oracle" with instance "main" reads
		// "Oracle.main" plus the extension.
		return getXmlData(typeName + "." + instanceName, extension, subDir, xmlRoot);
	}
	
	/**
	 * @param dfo
	 * @throws java.lang.IllegalStateException
	 */
	@Override
	public synchronized void putJDBCFactory(JDBCFactory dfo, long expiration)
		throws TFCacheException, IllegalStateException {
		putXmlData(dfo.getFactoryType(), dfo.getFactoryName(), ".dfo", jdbcFactories, expiration, dfo);
	}
	
	/**
	 * The stored name is factoryType.factoryName with the .dfo extension, the same key that
	 * getJDBCFactory and removeJDBCFactory(name, type) build.
	 */
	public synchronized void putJDBCFactoryXml(String factoryName, String factoryType, byte[] xDoc, long expiration,
											   boolean validate)
		throws TFCacheException, IllegalStateException, SerializerException {
		// Validation only checks that the document deserializes as the named root; the original
		// bytes, not a re-serialized copy, are what get stored.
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
		// The bytes are decoded with the platform default charset.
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
		doAddArchive(jar.getName(), jar, null, false);
	}
	
	/**
	 * Unlike the File overload, this one is not synchronized itself; it relies on doAddArchive
	 * being synchronized.
	 */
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
		allowedToXact();
		// Both the extension and the plain archive directories are checked, so one jar name can
		// never exist as both kinds at once.
		if (existsDistinctEntityErrorIfDiffCase(ext.getPathInCacheWithinContext(jarName)))
			throw new TFCacheException("Extension archive '" + jarName + "' already exists.");
		if (existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarName)))
			throw new TFCacheException("Archive '" + jarName + "' already exists.");

		try {
			CacheSubDir subDir = extension ? ext : lib;
			File targetFile = resolveArchiveFile(subDir, jarName);
			String pathInCache = subDir.getPathInCacheWithinContext(jarName);

			// The path is registered as cache-created before any bytes are written, so change
			// notifications raised by the copy below can be told apart from external edits.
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
			// The archive is opened and locked only after it is fully written; opening first would
			// hold a lock while the content is still being copied.
			openCacheFile(pathInCache, subDir.type);
			if (extension) {
				Trace.logInfo(TFCache.class, "Extension archive added and will be auto-loaded.");
				result = addToExtClassLoader(jarName, getExtArchiveURL(jarName));
			}
			// Owner info and the advisory come last, so a failed copy or class-loader registration
			// leaves no owner record and raises no CREATED event.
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
			// Appending "." and canonicalizing yields the same normalized form that the target
			// gets, so the prefix test compares like with like.
			File base = new File(subDir.getBaseCanonicalFile(), ".").getCanonicalFile();
			File target = new File(base, jarName).getCanonicalFile();
			// Both paths are canonical, so "..", symlinks and redundant separators are already
			// resolved; the archive must land strictly inside the base directory. For a base of
			// /cache/lib, "x.jar" gives /cache/lib/x.jar and passes, while "../x.jar" gives
			// /cache/x.jar and "." gives the base itself, and both are rejected.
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

		String pathInCache = getSemanticTypePathInCache(typeName);
		if (pathInCache == null) {
			Statistics.TypeMiss++;
			throw new CacheMissException("Semantic type '" + typeName + "' does not exist.");
		}
		// Checking from the root namespace covers every context, so a type bound anywhere blocks
		// its removal.
		if (existsTypeInNamespace("/", typeName))
			throw new TFCacheException("Semantic type '" + typeName + "' has bound instances and may not be " +
				"removed.");
		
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
				// A binding counts as an instance of the type when its qualified name begins with
				// the type name followed by a dot; for type "Order", "Order.a1" matches but
				// "OrderLine.x" does not.
				if (bind.startsWith(typeName + ".")) {
					exists = true;
					Trace.logDebug(TFCache.class, "Found a bound '" + typeName + "' instance: " + bind + ".");
				}
			}
		}
		catch (Exception exception) {
			// The previous reference context is restored on both the error path and the normal
			// path, so callers never see the namespace switched.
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
			// Any namespace starting with /sys, including names such as /system, is writable only
			// when isAdmin is set.
			if (ctx.getContextNameSpace().startsWith("/sys") && !isAdmin)
				throw new SecurityViolationException(4019, "System area '" + ctx.getContextNameSpace() + "' can only be " +
					"modified by administrator.");
			
			if (!existsDistinctEntity(pathInCache) || !file.exists()) {
				subDir.incMiss();
				throw new CacheMissException(capLabel + " '" + pathInSubDir + "' does not exist.");
			}
			
			// Without force, deletion succeeds only if the file is not held open. Forced removal
			// goes through evict, which handles held files.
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
		// With no entry in the table, nothing is held open and null is returned; the entry itself
		// stays in the table for the caller to rekey or drop.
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
			fileObject.file = new RandomAccessFile(toFile, "rw");
			// The lock is exclusive and blocks until it is obtained. If reopening fails, the entry
			// is closed through closeCacheFile and false is returned, and the caller must not keep
			// the object.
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
			if (pair.second != null) {
				String filePathInCache;
				// An empty relative path means the base entry itself, so no separator is appended.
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
		// Paths are built relative to the base so they can be replayed under a different base
		// after a rename.
		String path = basePathInCache + (pathInBase.length() > 0 ? File.separator + pathInBase : "");
		File []files = getFile(path).listFiles();
		// listFiles returns null on an I/O error or when the path is not a directory; that case is
		// reported instead of being treated as an empty directory.
		if (files == null)
			throw new TFCacheException("Obtaining list of files in '" + path + "' failed due to I/O error.");
		for (File file : files) {
			String filePathInBase = (pathInBase.length() > 0 ? pathInBase + File.separator : "") + file.getName();
			if (file.isDirectory()) {
				deepUnlockEntityFile(fileObjects, basePathInCache, filePathInBase);
				// The directory entry is added after its contents, so restoring walks children
				// before parents.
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
		List<Pair<String,FileObject>> fileObjects = new ArrayList<>();
		if (oldFile.isDirectory()) {
			// The empty relative path stands for the renamed directory itself; a null FileObject
			// marks a directory, which has no lock to release or restore.
			fileObjects.add(new Pair<String,FileObject>("", null)); //pair with dir path.
			// Every file under the directory is unlocked and closed before the rename, because
			// renaming a tree that still holds open, locked files can fail on some platforms.
			deepUnlockEntityFile(fileObjects, oldPathInCache, "");
		}
		else //simple file
			fileObjects.add(new Pair<>("", unlockEntityFile(oldPathInCache)));
		// On success each lock is reopened under the new path and the lock table is rekeyed; if a
		// file cannot be reopened, it is left out of the table rather than kept under a stale key.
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
		// On failure the files are reopened and relocked at their old paths, so the cache keeps
		// holding the same files it held before the attempt.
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
		String pathInCache = subDir.getPathInCacheWithinContext(jarName);
		File file = subDir.getFileWithinContext(jarName);
		
		if (!existsDistinctEntity(pathInCache) || !file.exists()) {
			subDir.incMiss();
			throw new CacheMissException(StringUtils.toCapitalized(entity) + " '" + jarName +
				"' does not exist.");
		}
		try {
			// Removal from the extension class loader happens before the file is deleted; if that
			// step throws, the archive file is left in place.
			if (extension)
				result = removeFromExtClassLoader(jarName, force);
		}
		catch (Exception exception) {
			if (exception instanceof TFCacheException)
				throw (TFCacheException) exception;
			else
				throw new TFCacheException(exception);
		}
		
		// A held archive is removed through the cache; extension archives are always forced, since
		// they were registered with the class loader just above.
		if (lockTable.containsKey(pathInCache))//archive file is held open by the cache: remove through the cache
			removeEntity(entity, subDir, jarName, extension || force);
		else { //archive file is not held open: delete it directly
			subDir.getPathInSubDirWithinContext(jarName);
			allowedToXact();
			// The result of delete is ignored, so the owner and created-by-cache entries are
			// dropped even if the file is still on disk.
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
		removeEntity("artifact", artifacts, name, true);
	}

	/**
	 * @param objectName
	 * @throws java.lang.IllegalStateException
	 */
	public synchronized void removeObject(String objectName) throws TFCacheException, IllegalStateException {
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
		// The name given to the single-argument overload must already include the type prefix and
		// the .sco extension.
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
		// The .xdo extension is appended to both names, so callers pass bare object names.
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
}
