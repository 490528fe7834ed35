package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.dispatcher.AbstractTFCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import javax.naming.NamingException;

public class TFCache extends AbstractTFCache implements FileChangeListener {

	protected CacheSubDirWithContext artifacts;
	private PackagesCacheSubDir packages;
	private CacheSubDirWithContext objects;
	private CacheSubDir lib;
	private CacheSubDir ext;
	protected ReentrantLock lock = new ReentrantLock(true);
	private ArtifactCachePolicy evictionMap = new ArtifactCachePolicy();
	private CacheStatistics Statistics = new CacheStatistics();
	private Map<CachedEntity, CacheSubDir> subDirByType = new HashMap<>();
	protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();
	protected final OwnersTable ownersTable;

	/** PACKAGES */

	@Override
	public synchronized Package getPackage(PackageType pkgType, String pkgName) throws TFCacheException, IllegalStateException {
		return (Package) getXmlData(pkgType.name(), pkgName, ".pkg", packages, "Package");
	}

	public synchronized Package getPackageByArchive(String jarPathinCache) throws TFCacheException, IllegalStateException, NamingException {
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
				// Each supplied jar must be listed by the package, must exist on disk, and must
				// not clash with an existing extension archive.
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
				// A library archive of the same name is removed before the new one is added, so
				// the supplied jar replaces it.
				if (existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarPathInCache))) {
					removeArchive(jarPathInCache, true);
				}
				addArchive(jar);
			}

			/*
			 *  Caching package
			 */

			updateEntity(pkgPathInCache, openCacheFile(pkgPathInCache, CachedEntity.PACKAGE), serialize(pkg));
			packages.addPackage(pkg);

			raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pkgPathInCache, CachedEntity.PACKAGE, ArtifactState.CREATED, "Package '" + pkg + "' added.");

		} catch (Exception e) {
			// Cache exceptions are rethrown unchanged, and any other failure is wrapped so that
			// callers see only TFCacheException.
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

		// This overload caches no archives, so every jar the package lists must already be in the
		// library directory; checkPackage enforces this.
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

		if (!existsDistinctEntity(pkgPathInCache)) {
			Statistics.PkgMiss++;
			throw new CacheMissException("Package '" + pkg + "' does not exist.");
		}

		// When strict is false the archive and package checks are skipped and the dirty flag is
		// left as it is.
		if (strict)
			checkPackage(pkg);

		try {

			/*
			 *  Updating cached package
			 */

			Package oldPkg = getPackage(pkg.getType(), pkg.getName());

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

	boolean isPackageValid(Package pkg) throws TFCacheException {
		for (String jarPathInCache : pkg.listJARs()) {
			// Returns false as soon as any listed jar is missing from the library directory. A
			// package that lists no jars is valid.
			if (!existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarPathInCache))) {
				return false;
			}
		}
		return true;
	}

	private void checkPackage(Package pkg) throws TFCacheException {

		for (String jarPathInCache : pkg.listJARs()) {
			if (!existsDistinctEntityErrorIfDiffCase(lib.getPathInCacheWithinContext(jarPathInCache))) {
				throwInvalidPackage(pkg, "Archive '" + jarPathInCache + "' does not exist.");
			}
		}

		packages.checkPackage(pkg);

		// The dirty flag is cleared only once every check has passed.
		setDirty(pkg, false);
	}

	@Override
	public synchronized void forcePackage(String pkgName, PackageType pkgType, boolean deleteArchives) throws TFCacheException, IllegalStateException {

		Trace.logInfo(TFCache.class, "Removing package '" + pkgType.name() + "." + pkgName + "' from repository...");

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

		// The cache file is closed before it is deleted, and its owner and created-by-cache
		// entries are dropped with it.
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
			// Listing with a null filter returns every binding; the identifier must then match one
			// exactly.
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

		// A null identifier falls back to the file name of the source.
		if (identifier == null)
			identifier = artifactAsFile.getName();

		Trace.logDebug(TFCache.class, "Put runtime cache artifact '" + identifier + "'...");

		allowedToXact();

		/*
		 *  Reading file to byte array
		 */

		try {
			RandomAccessFile raf = new RandomAccessFile(artifactAsFile, "rw");
			FileChannel fic = raf.getChannel();
			Trace.logDebug(TFCache.class, "Acquiring a lock on file resource: " + artifactAsFile.getAbsolutePath());
			// An exclusive lock on the source file is held while its bytes are read. The file is
			// opened "rw" because FileChannel.lock requires a writable channel.
			FileLock lock = fic.lock();
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(raf.getFD()));
			// The buffer is sized from the file length cast to int, so the file must stay under 2
			// GB. A single read call fills the buffer.
			byte[] content = new byte[(int) artifactAsFile.length()];
			inputStream.read(content);
			lock.release();
			raf.close();
			inputStream.close();
			// The locked bytes are handed to the byte-array overload, so file input follows the
			// same write path as in-memory content.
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
		// For streamed puts getBytes returns null, which makes putData take the stream branch with
		// the given size.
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

	private abstract class ArtifactDataCallback implements PutDataCallback {
		@Override
		public void checkNames() throws TFCacheException {
		}
		@Override
		public void success(String identifier, String pathInCache, ArtifactState state, String action) throws TFCacheException, IllegalStateException {
			raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, CachedEntity.ARTIFACT, state, "Artifact '" + pathInCache + "' " + action + ".", true);
		}
	}

	private static interface DataProvider {
		public byte[] getBytes() throws TFCacheException;
		public InputStream getStream();
		public int getStreamSize();
	}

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
				// The separator "/" is added only below a non-root context, so objects in the root
				// context show as the bare identifier.
				raiseRepositoryArtifactChangeAdvisory(Severity.INFO, pathInCache, CachedEntity.OBJECT, state, "Object '" + targetContext.getContextNameSpace() + (!targetContext.isRoot() ? "/" : "") + identifier + "' " + action + ".", true);
			}

		});
	}

	@Override
	public synchronized byte[] getArtifact(String identifier) throws TFCacheException, IllegalStateException {
		return getData(identifier, "", artifacts);
	}

	public synchronized void getArtifact(String identifier, OutputStream outputStream) throws TFCacheException, IllegalStateException {
		getData(identifier, "", artifacts, outputStream);
	}

	@Override
	public synchronized RandomAccessFile getEntityAsFile(String entityName, CachedEntity entityType) throws TFCacheException, IllegalStateException {
		return getEntityAsFile(entityName, subDirByType.get(entityType));
	}

	private synchronized RandomAccessFile getEntityAsFile(String identifier, CacheSubDir subDir) throws TFCacheException, IllegalStateException {
		return doGetEntityAsFile(identifier, subDir, identifier);
	}

	private synchronized RandomAccessFile getEntityAsFile(String identifier, String extension, CacheSubDir subDir) throws TFCacheException, IllegalStateException {
		return doGetEntityAsFile(identifier + extension, subDir, identifier);
	}

	private synchronized RandomAccessFile doGetEntityAsFile(String identifier, CacheSubDir subDir, String name) throws TFCacheException, IllegalStateException {

		allowedToXact();

		if (!existsDistinctEntity(identifier, subDir)) {
			subDir.incMiss();
			throw new CacheMissException(subDir.getType().toLabel() + " '" + name + "' does not exist.");
		}

		return getCacheFile(subDir.getPathInCacheWithinContext(identifier));
	}

	public synchronized RandomAccessFile getJar(String jarName) throws TFCacheException, IllegalStateException {
		jarName = normalizePathInCache(jarName);
		CacheSubDir subDir = getSubDir(jarName);
		// Only the library and extension directories may serve jars; the path is normalized first
		// so its subdirectory can be resolved.
		if (subDir != lib && subDir != ext) {
			throw new TFCacheException(jarName + " is not in 'jar' or 'ext' location.");
		}
		requireExistsDistinctEntity(jarName, subDir);
		return getCacheFile(jarName);
	}

	public synchronized RandomAccessFile getEntityAsFile(String identifier) throws TFCacheException, IllegalStateException {

		// Absolute paths are rejected outright, so callers can reach entities only through paths
		// relative to the cache.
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

	private void putData(String identifier, String postfix, CacheSubDir subDir, long expiration_ms, final PutDataCallback action) throws TFCacheException, IllegalStateException {
		putData(identifier, postfix, subDir, expiration_ms, false, action);
	}

	private void putData(String identifier, String postfix, CacheSubDir subDir, long expiration_ms, boolean append, final PutDataCallback action) throws TFCacheException, IllegalStateException {

		String shortIdentifier = identifier + postfix;

		String pathInCache = subDir.getPathInCacheWithinContext(shortIdentifier);

		// Artifacts and objects are logged by their full path within the context, other types by
		// their short identifier.
		switch (subDir.getType()) {
		case ARTIFACT:
		case OBJECT:
			Trace.logDebug(TFCache.class, "Caching " + subDir.getType().toLabel() + " '" + pathInCache + "'...");
			break;
		default:
			Trace.logDebug(TFCache.class, "Caching " + subDir.getType().toLabel() + " '" + shortIdentifier + "'...");
		}

		allowedToXact();

		// Name checks run before anything is written, so a rejected name leaves the cache
		// untouched.
		action.checkNames();

		// The flag is true when the entity already exists, so "adding" here means overwriting: the
		// existing cache file is reused and the change is reported as UPDATED/"modified"; a new
		// file is opened and reported as CREATED/"added" only when it was absent.
		boolean adding = existsDistinctEntityErrorIfDiffCase(pathInCache);

		try {

			// An existing entity is reached through getCacheFile, a missing one through
			// openCacheFile with the subdirectory type, which receives the new file.
			RandomAccessFile raf = adding ? getCacheFile(pathInCache) : openCacheFile(pathInCache, subDir.getType());

			// Bytes take precedence over the stream: the stream path runs only when getBytes
			// returns null, so a callback must return null from getBytes to have its stream used.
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

			// Only a positive expiration registers an eviction time; zero or negative leaves the
			// entity with no expiry entry. Example: expiration_ms = 60000 sets the expiry one
			// minute after the write.
			if (expiration_ms > 0) {
				Date ts = new Date(System.currentTimeMillis() + expiration_ms);
				evictionMap.addArtifact(pathInCache, ts);
				Trace.logDebug(TFCache.class, subDir.getType().toLabel() + " '" + pathInCache + "' will expire at " + ts + ".");
				// The eviction map is saved right after each addition so that the expiry recorded
				// for this entity is persisted.
				saveEvictionMap();
			}

		} catch (Exception e) {
			if (e instanceof TFCacheException)
				throw (TFCacheException) e;
			else
				throw new TFCacheException(e);
		}

		// Success is signalled outside the try block, only after the write and any eviction
		// registration have finished without an exception.
		action.success(identifier, pathInCache, adding ? ArtifactState.UPDATED : ArtifactState.CREATED, adding ? "modified" : "added");
	}

	private void putData(final String typeName, final String instanceName, String postfix, final CacheSubDir subDir, long expiration_ms, final DataProvider provider) throws TFCacheException, IllegalStateException {
		putData(typeName, instanceName, postfix, subDir, expiration_ms, false, provider);
	}

	private void putData(final String typeName, final String instanceName, String postfix, final CacheSubDir subDir, long expiration_ms, boolean append, final DataProvider provider) throws TFCacheException, IllegalStateException {
		// The stored identifier is typeName + "." + instanceName; for example, type "Q" with
		// instance "a" and postfix ".x" gives "Q.a.x".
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
		return getFileContent(getEntityAsFile(identifier, postfix, subDir));
	}

	private static byte[] getFileContent(RandomAccessFile raf) throws TFCacheException {
		try {
			// The whole file is read into one array whose size comes from an int cast, so entities
			// of 2 GB or more cannot be read this way.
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
			FileIOUtils.copyLarge(raf, outputStream);
		} catch (UtilitiesException e) {
			throw new TFCacheException(e);
		}
	}

}
