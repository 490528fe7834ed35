package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.naming.NamingException;

//
// Internal cache used by Transaction Factory to cache configuration
// data agents and clients factories,semantic types, globals, services etc.
//
//
public class TFCache extends AbstractTFCache implements FileChangeListener
{
    // subdirectories below the cache repository
    protected CacheSubDirWithContext artifacts;        // artifacts area that hosts subdirectories and artifacts
    private CacheSubDirWithContext objects;            // reference contexts area
    private CacheSubDir types;                         // types area
    private CacheSubDir globals;                       // globals area
    private CacheSubDir services;                      // services area
    private CacheSubDir lib;                           // java archives area
    private CacheSubDir ext;                           // extension archive area

    // current reference context
    private ReferenceContext rctx;

    // present working directory within the artifacts area
    private String pwd = "/";

    // lock objects of cache entities that may be busy while being written
    private final Map<String,FileObject> lockTable = new ConcurrentHashMap<String,FileObject>();

    // XML serializer factory used for type aliasing
    private XSerializerFactory xFactory;

    // a cache observer that keeps all statistics information
    private CacheStatistics Statistics = new CacheStatistics();

    protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();

    // owners of cache entities
    protected final OwnersTable ownersTable;

    //
    // Local data provider in order to reuse existing methods
    //
    private static class SimpleDataProvider extends BytesDataProvider
    {
        private byte[] data;

        public SimpleDataProvider(byte[] byteData)
        {
            data = byteData;
        }

        public byte[] getBytes() throws TFCacheException
        {
            return data;
        }
    }

    // input stream reading an archive through its tfcache URL
    private static class ArchiveURLInputStream extends InputStream
    {
        private URLConnection connection;
        private InputStream is;

        ArchiveURLInputStream(String jarName) throws IOException
        {
            // Reads go through whatever handler serves the tfcache scheme, so this only works once
            // that scheme is registered with java.net.URL.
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

        /**
         * Reports the whole content length of the connection, not the bytes left after earlier
         * reads, so callers see the same value after reading part of the stream.
         */
        public int available() throws IOException
        {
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
            // The name is checked against the lib area only; the returned URL is not opened here,
            // so a miss is counted only on this existence check.
            if (existsDistinctEntity(jarName, CachedEntity.LIB)) {
                return new URL("tfcache:///lib/" + jarName);
            } else {
                Statistics.libMiss++;
                throw new CacheMissException("Archive '" + jarName + "' does not exist.");
            }
        } catch (Exception e) {
            // Cache exceptions pass through unchanged; any other exception is wrapped, so callers
            // see only TFCacheException.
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
        allowedToXact();

        // convert to cach path
        try {
            String pathInCache = lib.getPathInCacheWithinContext(jarName);
            if (existsDistinctEntity(pathInCache)) {
                // A path in lockTable may still be open for writing, so it is read through the
                // shared cache file handle instead of a fresh read of the file on disk.
                if (lockTable.containsKey(pathInCache)) {
                    // it may be busy while writing from another thread
                    RandomAccessFile artifact = getCacheFile(pathInCache);
                    // The cache file handle may be shared and left at any position by an earlier
                    // reader or writer, so it is rewound before the full read.
                    artifact.seek(0);
                    // The cast to int limits a single read to files under 2 GB; the whole archive
                    // is held in memory.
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
            String pathInCache = lib.getPathInCacheWithinContext(jarName);
            if (existsDistinctEntity(pathInCache)) {
                // While the entry is locked, the stream goes through the tfcache URL handler
                // instead of opening the file on disk directly.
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
                // The lib miss counter is incremented here even though this is the extension area;
                // getExtArchiveURL uses extMiss.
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
        putXmlData(sco.getServiceType(), sco.getServiceName(), ".sco", services, expiration, sco);
    }

    // stores the SCO as raw XML, optionally validating it first
    public synchronized void putServiceConfigurationXml(String serviceName, String serviceType, final byte[] xDoc, long expiration, boolean validate)
        throws TFCacheException, IllegalStateException, SerializerException
    {
        // Validation only deserializes the document to see that it parses; the result is discarded
        // and the original bytes are what get stored.
        if (validate) {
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
        // Decoded with the platform default charset, so non-ASCII XML may differ from the stored
        // bytes on other platforms.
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

        // System types may be re-added and so overwritten; for any other type an existing entry,
        // system or not, under the same name is an error.
        if (!type.isSystem()) { // no dups for non-system
            if (existsSemanticType(type.getTypeName())) {
                throw new TFCacheException("Semantic type '" + type.getTypeName() + "' already exists.");
            }
        }

        // as out fs might not be case-sensentive, we want to know if we are
        // updating the correct type:
        String path = types.getPathInCacheWithinContext((type.isSystem() ? "sys." : "") + type.getTypeName() + ".type");
        // Fails when an entry exists whose name differs only in case, so a case-insensitive file
        // system cannot silently overwrite another type.
        boolean exists = existsDistinctEntityErrorIfDiffCase(path);
        try {
            // Aliasing runs before serialization so the serializer factory knows the type when it
            // is written.
            if (!noAlias) {
                xFactory.alias(type);
            }
            // serialize entity in cache:
            RandomAccessFile artifact = exists ? getCacheFile(path) : openCacheFile(path, CachedEntity.TYPE);
            // An existing entry reuses its open cache file; a new one is opened and registered as
            // a TYPE entity first.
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
        // The system entry is checked first, matching the lookup order in getSemanticType.
        return (existsDistinctEntity("sys." + typeName + ".type", CachedEntity.TYPE) || existsDistinctEntity(typeName + ".type", CachedEntity.TYPE));
    }

    public synchronized SemanticType getSemanticType(String typeName) throws TFCacheException, IllegalStateException
    {
        TFCache.checkSemanticName(typeName);
        allowedToXact();
        String effectiveName = null;
        // When both a system and a plain entry exist, the system one wins.
        if (existsDistinctEntity("sys." + typeName + ".type", CachedEntity.TYPE)) {
            effectiveName = "sys." + typeName + ".type";
        } else if (existsDistinctEntity(typeName + ".type", CachedEntity.TYPE)) {
            effectiveName = typeName + ".type";
        } else {
            Statistics.TypeMiss++;
            throw new CacheMissException("Semantic type '" + typeName + "' does not exist.");
        }
        try {
            RandomAccessFile artifact = getCacheFile(types.getPathInCacheWithinContext(effectiveName));
            // The file position is not reset before reading, unlike in getArchive, so this relies
            // on the handle being at offset 0.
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
        this.putGlobalVariables(this.createGlobalVariables());
    }

    // --------------------------------
    // GlobalVariableProvider interface
    // --------------------------------
    public GlobalVariableCollection getGlobalVariables() throws TFCacheException, IllegalStateException
    {
        return (GlobalVariableCollection) getXmlData("GlobalVariables", ".xdo", globals, "SysGlobals");
    }

    public void putGlobalVariables(GlobalVariableCollection variables) throws TFCacheException,
        IllegalStateException
    {
        // An expiration of 0 is passed for the global variables.
        putXmlData("GlobalVariables", ".xdo", globals, 0, variables);
    }

    //
    // 6.0 Directories
    //
    public synchronized boolean isArtifactDirectory(String path)
    {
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
        if (dirPath == null) {
            throw new TFCacheException("Null directory path.");
        } else if (dirPath.equals("/") || dirPath.equals(".")) {
            throw new TFCacheException("Invalid directory path.");
        }
        allowedToXact();
        try {
            // The path is resolved against the working directory, so "a/b" with pwd "/x" names
            // "/x/a/b".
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

    /**
     * Evicts every file in the directory, then recurses into subdirectories, and only then deletes
     * the directory itself, since a directory can only be removed once it is empty.
     */
    private void deleteDirectoryInternal(String path, String label, CachedEntity entityType) throws TFCacheException
    {
        // first recurse into tree
        try {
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

            // A directory still in use cannot be deleted; this raises a SHARE_VIOLATION warning
            // instead of throwing, so the rest of the tree still gets processed.
            if (dirFile.delete()) {
                // The created-by-cache and owner records are removed only when the delete
                // succeeded, so a failed delete keeps its bookkeeping.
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
        // The target is resolved and checked for existence before pwd and the artifacts context
        // are changed, so a bad path leaves both unchanged.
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
        return artifacts.getCurrentCanonicalFile().getAbsolutePath() + File.separatorChar;
    }

    public synchronized List<String> listDirectories() throws TFCacheException, IllegalStateException
    {
        checkOpened();
        try {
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
            // A null parent means the current reference context, a root parent means "/", and
            // anything else must already exist.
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

            String NS = getNamespacePathFromRoot(ctxNamespace, parentCtx.getContextNameSpace());
            // Both the absolute and relative forms of the system namespace need administrator
            // rights.
            if (NS.startsWith("/sys") || NS.startsWith("sys")) {
                checkRights("System area '" + NS + "' can only be modified by administrator.");
            }
            String path = objects.getPathInCache(NS);
            // Like directories, a context whose name differs only in case counts as existing.
            if (existsDistinctEntityErrorIfDiffCase(path)) {
                throw new TFCacheException("Reference context '" + NS + "' already exists.");
            }
            Trace.logDebug(TFCache.class, "Creating subcontext '" + NS + "' resolved to '" + path + "'...");
            mkdirs(path);
            // Reads the context back from disk after mkdirs, so the returned context matches what
            // lookup would find.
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

        // Only the absolute "/sys" form is checked here, unlike createSubcontext, which also
        // checks "sys".
        if (ctx.getContextNameSpace().startsWith("/sys")) {
            checkRights("System area '" + ctx.getContextNameSpace() + "' can only be modified by administrator.");
        }

        Trace.logDebug(TFCache.class, "Destroying subcontext '" + ctx.getContextNameSpace() + "'...");
        try {
            // convert to cach path
            String path = objects.getPathInCache(getNamespacePathFromRoot(ctx.getContextNameSpace(), getReferenceContext().getContextNameSpace()));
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
        // A null context means the root. When a non-null context does not exist, the message reads
        // its namespace, which is why the null case is resolved separately.
        ReferenceContext newCtx = (ctx == null) ? lookupReferenceContext("/") : lookupReferenceContext(ctx.getContextNameSpace());
        if (newCtx != null) {
            rctx = newCtx;
            // The objects area context is kept in step with rctx so relative object paths resolve
            // under the new context.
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
        if (ctxNamespace == null) {
            throw new TFCacheException("Reference context name is null.");
        } else if (ctxNamespace.equals("/")) {
            return ReferenceContext.ROOT;
        } else if (ctxNamespace.equals(".")) {
            return getReferenceContext();
        }
        // Relative names resolve against the current reference context, not against pwd in the
        // artifacts area.
        String NS = getAbsoluteNamespace(ctxNamespace, getReferenceContext().getContextNameSpace());
        String pathInObjects = getNamespacePathFromRoot(NS, "/");

        if (!objects.getFileFromBase(pathInObjects).exists()) {
            return null;
        }
        // The returned context is always parented on ROOT with the full absolute namespace,
        // whatever the relative name given.
        return new ReferenceContext(ReferenceContext.ROOT, NS);
    }

    public synchronized boolean existsReferenceContext(String ctxNamespace) throws TFCacheException, IllegalStateException, NamingException
    {
        if (ctxNamespace == null) {
            throw new TFCacheException("Reference context name is null.");
        } else if (ctxNamespace.equals("/")) {
            return true;
        } else if (ctxNamespace.equals(".")) {
            // "." is true whenever a current context is set, without checking it on disk.
            return rctx != null;
        }
        String NS = getAbsoluteNamespace(ctxNamespace, getReferenceContext().getContextNameSpace());
        String pathInObjects = getNamespacePathFromRoot(NS, "/");
        return objects.getFileFromBase(pathInObjects).exists();
    }



}
