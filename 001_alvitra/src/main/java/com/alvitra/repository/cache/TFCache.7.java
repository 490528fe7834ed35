package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.lib.utils.ArrayIterator;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.listeners.RepositoryArtifactChangeListener;
import com.alvitra.repository.listeners.RepositoryStateChangeListener;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.RepositoryArtifactStateChangeAdvisory;
import com.alvitra.sdo.advisory.RepositoryStateChangeAdvisory;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.RepositoryState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import javax.naming.NamingException;

public class TFCache extends AbstractTFCache implements FileChangeListener
{
    protected File cacheLocationCanonicalFile;
    private CacheSubDirWithContext objects;
    private CacheSubDir types;
    private String eMapDir;

    protected FabricComponent ctxComponent;
    protected ReentrantLock lock = new ReentrantLock(true);

    private ArtifactCachePolicy evictionMap = new ArtifactCachePolicy();

    private final Map<String,FileObject> lockTable = new ConcurrentHashMap<>();

    private XSerializerFactory xFactory;
    private XSerializer xf;

    private PackageLoaderRegistry loaderRegistry;
    protected CacheIOThread ioThread;

    private RepositoryStateChangeListener rscListener;
    private RepositoryArtifactChangeListener racListener;
    private CacheStatistics Statistics = new CacheStatistics();

    private Map<CachedEntity, CacheSubDir> subDirByType = new HashMap<>();

    protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();

    protected final OwnersTable ownersTable;

    protected static class FileObject
    {
        RandomAccessFile file = null;
        FileLock lock = null;
        CachedEntity type = null;
        /**
         * The counter starts at 1 because a FileObject is only created once the file is already
         * locked by one holder.
         */
        int lockCounter;

        FileObject(RandomAccessFile raf, FileLock flock, CachedEntity entity)
        {
            file = raf;
            lock = flock;
            type = entity;
            lockCounter = 1;
        }

        public int getLockCounter()
        {
            return lockCounter;
        }

        public void lock() { lockCounter++; }

        public void unlock() { lockCounter--; }
    }

    @Override
    public synchronized ReferenceContext createSubcontext(String ctxNamespace)
            throws SecurityViolationException,
                   TFCacheException,
                   IllegalStateException,
                   NamingException
    {
        if ( ctxNamespace == null )
        {
            throw new TFCacheException( "Reference context name is null." );
        }

        this.allowedToXact();

        try
        {
            // "/" and "." return existing contexts and never touch the file system.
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

            // Both the absolute form "/sys" and the relative form "sys" are protected, and only
            // callers passing checkRights may create contexts there.
            if ( absoluteNamespace.startsWith("/sys") ||
                    absoluteNamespace.startsWith("sys") )
            {
                this.checkRights("System area '" + absoluteNamespace + "' can only be modified by administrator." );
            }

            String pathInCache = objects.getPathInCache(getNamespacePathFromRoot(absoluteNamespace, "/"));
            // A context whose name differs from an existing entity only in letter case is treated
            // as a conflict.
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
            for ( String typeName: listSemanticTypes(false, includeSystem))
            {
                types.add( getSemanticType( typeName ) );
            }
            return types;
        }
        catch (Exception exception)
        {
            // A TFCacheException is rethrown unchanged so it is not wrapped a second time. Any
            // other exception is wrapped.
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

        if ( name.isEmpty() || !StringUtils.validateObjectName( name ) )
        {
            throw new TFCacheException( "Object name '" + name + "' is invalid." );
        }

        ReferenceContext  ctx = this.getReferenceContext();
        if ( ctx.getContextNameSpace().startsWith( "/sys" ) )
        {
            this.checkRights("System area '" + ctx.getContextNameSpace() + "' can only be modified by administrator." );
        }

        try
        {
            // Duplicates are detected by the ".name.xdo" suffix, so the same name under any other
            // type in this context counts as taken.
            for(String objName: listObjects( false ))
            {
                if( objName.endsWith( ("." + StringUtils.normalizeObjectName( name ) + ".xdo" ) ) )
                {
                    throw new TFCacheException( "Object '" + name + "' already exists." );
                }
            }

            String typeName = xFactory.lookup( obj.getClass() );

            // When the concrete class has no semantic type, its directly declared interfaces are
            // tried in order. The first one that maps to a type is used, and that type must itself
            // be an interface.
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

                // Neither the class nor any of its interfaces resolved to a semantic type.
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

        for( String binding: bindings )
        {
            // Each binding is "type.instance", or a single token when the instance name equals the
            // type. A binding with three or more dot-separated parts is rejected as invalid.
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

            // The first binding whose instance part matches wins. Returns null when no binding
            // matches.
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
        // A missing object increments the miss counter before CacheMissException is thrown.
        if ( !existsDistinctEntity( fullArtifactName, CachedEntity.OBJECT ) )
        {
            ++Statistics.ObjectMiss;
            throw new CacheMissException("Object '" + fullArtifactName + "' does not exist.");
        }

        Trace.logDebug( TFCache.class, "Loading object '" + fullArtifactName + "' from cache..." );

        try
        {
            RandomAccessFile artifact = getCacheFile(objects.getPathInCacheWithinContext(fullArtifactName));

            // The whole file is read into memory in one piece, starting from offset 0 as set by
            // getCacheFile.
            byte[] bytes = new byte[( int ) artifact.length()];
            artifact.readFully(bytes);

            Object obj = deserialize(typeName, bytes);
            Trace.logDebug( TFCache.class, "Object '" + fullArtifactName + "' loaded." );
            return obj;
        }
        catch ( Exception exception )
        {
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

        // System types are included, so system classes resolve as well. The first type with a
        // matching class name wins.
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
    protected long getIoTimeout()
    {
        return ioThreadCycle;
    }

    @Override
    protected void setIoTimeout(long timeout) throws TFCacheException
    {
        try
        {
            // The running IO thread is updated first. If it rejects the timeout, the stored cycle
            // keeps its old value.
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

    /**
     * Default IO cycle, returned by getIoTimeout until it is changed.
     */
    private long ioThreadCycle = 1000L;
    private int ioThreadGc;

    void setIoThreadGc(int ioThreadGc)
    {
        this.ioThreadGc = ioThreadGc;
    }

    private void raiseRepositoryStateChangeAdvisory(RepositoryState state, String message)
    {
        if ( rscListener != null )
        {
            RepositoryStateChangeAdvisory advisory = new RepositoryStateChangeAdvisory();
            advisory.setState(state);
            advisory.setMessage(message);
            advisory.setCode(0);

            try
            {
                // A failing listener is only logged, so an advisory error never fails the cache
                // operation that raised it.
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
        // The boolean flag is accepted but not used, and every call goes through the five-argument
        // form.
        raiseRepositoryArtifactChangeAdvisory( severity, pathInCache, type, state, message );
    } 

    protected void raiseRepositoryArtifactChangeAdvisory( Severity severity,
                                                          String pathInCache,
                                                          CachedEntity type,
                                                          ArtifactState state,
                                                          String message )
    {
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
        String pathInCache = eMapDir + File.separatorChar + "ArtifactCachePolicy.EvictionMap.xdo";

        try
        {
            // The eviction map file is reused if it is already locked. Otherwise it is opened, and
            // created if needed, as an OBJECT entity.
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
        ReferenceContext savedContext = getReferenceContext();

        // getObject resolves names within the current reference context, so the context is
        // switched to "sys" for the read and set back to the saved one afterwards.
        if( existsDistinctEntityErrorIfDiffCase(eMapDir + File.separatorChar + "ArtifactCachePolicy.EvictionMap.xdo") )
        {
            ReferenceContext sys = new ReferenceContext( ReferenceContext.ROOT,"sys" );
            this.setReferenceContext( sys );
            // When the map file is absent, the ArtifactCachePolicy already held in evictionMap
            // stays in use.
            evictionMap = (ArtifactCachePolicy) this.getObject( "EvictionMap", "ArtifactCachePolicy" );
        }

        this.setReferenceContext(savedContext);
    }

    private byte[] serialize( Object object ) throws SerializerException
    {
        ClassLoader baseLoader = this.setClassLoader();

        try
        {
            return xf.serialize(object).getBytes();
        }
        finally
        {
            // Restoring in finally keeps the serializer's loader unchanged even when serialization
            // throws.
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

    /**
     * Swaps the serializer's class loader for the component's manifest loader, or the system chain
     * when there is no component. It returns the previous loader only when a swap happened. A null
     * result tells callers there is nothing to restore.
     */
    private ClassLoader setClassLoader()
    {
        ClassLoader baseLoader = xf.getClassLoader();
        ClassLoader currentLoader = ( ctxComponent != null )?
                ctxComponent.getPackageManifestManager().getManifestClassLoader():
                loaderRegistry.getSystemClassLoaderChain();

        // Loaders are compared through getRealClassLoader, so two references that wrap the same
        // loader do not cause a swap.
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
        try
        {
            // A missing file reports false rather than being created by the "rw" open.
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
        return FileIOUtils.getRelativePathForCanonicalBase(this.cacheLocationCanonicalFile, file);
    }

    protected RandomAccessFile openCacheFile( String pathInCache, CachedEntity type ) throws TFCacheException
    {
        return openCacheFile(pathInCache, type, false);
    }

    protected RandomAccessFile openCacheFile( String pathInCache, CachedEntity type, boolean skipOwnerTable ) throws TFCacheException
    {
        RandomAccessFile artifact = null;
        final boolean exists = this.existsDistinctEntity(pathInCache);
        File aFile = new File( cacheLocationCanonicalFile, pathInCache );

        try
        {
            if (!exists)
            {
                // The path is recorded before the "rw" open, because that open creates the file
                // when it is missing. This keeps a record that the file came into being through
                // the cache.
                createdByCache.add(pathInCache);
            }
            artifact = new RandomAccessFile(aFile, "rw");
            synchronized (lockTable)
            {
                // A path already present in the lock table is held by this cache, so it is
                // reported as AlreadyLocked before another OS lock is tried on it.
                if (lockTable.containsKey(pathInCache)) {
                    // Already held in the lock table.
                    throw new TFCacheException.AlreadyLocked();
                }
                FileLock lock = FileIOUtils.lock(artifact.getChannel(), aFile.getAbsolutePath());
            lockTable.put(pathInCache, new FileObject(artifact, lock, type));
        }
        // The lock-table check and the insert share one synchronized block so two callers cannot
        // both pass the check and both register the same path.
        Trace.logDebug(TFCache.class, type.name() + " '" + pathInCache + "' locked.");

        if (!skipOwnerTable)
        {
            if (exists)
            {
                // For an existing file, ownership is checked against a SHA-256 hash of its
                // content, its length and the current user. If the check fails, the lock that was
                // just taken is released through closeCacheFile and the caller gets null instead
                // of a handle.
                if (!ownersTable.checkEntityInfo(pathInCache, new CryptoUtils.Sha256RandomAccessFileHashCalculator(artifact), artifact.length(), getCurrentUser()))
                {
                    closeCacheFile(pathInCache);
                    return null;
                }
            } else
            {
                // A new file has no content to hash yet, so it is registered with a null hash and
                // a length of 0 under the current user.
                ownersTable.createNewEntityInfo(pathInCache, null, 0L, getCurrentUser());
            }
        }

        // Only LIB and EXT artifacts are handed to the jar storage, together with the open handle.
        // Every other entity type falls through with no extra step.
        switch (type) {
            case LIB:
            case EXT:
                TFCacheJarStorage.getInstance().putJar(pathInCache, aFile, artifact);
                break;
        }
    }
            catch( OverlappingFileLockException overlapping)
    {
        // An OverlappingFileLockException means this JVM already holds a lock on the file. The
        // lock table decides which error is raised: AlreadyLocked when the cache itself owns the
        // path, and a plain TFCacheException otherwise.
        FileIOUtils.closeSafe(artifact);
        Trace.logDebug(TFCache.class, "Overlapping Lock Exception: resource '" + pathInCache + "', Message: " + overlapping.getMessage());
        synchronized (lockTable)
        {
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
        // Any other failure closes the handle and is only logged, so the caller cannot treat a
        // non-null result as proof that locking succeeded.
        FileIOUtils.closeSafe( artifact );
        Trace.logDebug(TFCache.class, "Lock Error: " + exception.getClass().getName() + ": " + exception.getMessage());
        exception.printStackTrace();
    }
        return artifact;
}

    protected synchronized RandomAccessFile getCacheFile( String pathInCache )
            throws TFCacheException
    {
        FileObject fileObject = lockTable.get( pathInCache );

        if ( fileObject == null )
        {
            // Only files opened through openCacheFile are reachable here. A path that exists on
            // disk but was never locked by this cache is still an error.
            throw new TFCacheException("File '" + pathInCache + "' not in Lock Table.");
        }

        try
        {
            RandomAccessFile raf = fileObject.file;
            // The same RandomAccessFile is shared by every caller of a locked path, so its
            // position is reset to 0. Without this, a later read or write would start where the
            // previous one stopped.
            raf.seek( 0 );
            return raf;
        }
        catch ( IOException exception )
        {
            throw new TFCacheException( exception );
        }
    }
}
