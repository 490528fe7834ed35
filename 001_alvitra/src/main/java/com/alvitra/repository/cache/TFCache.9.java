package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.jar.JarFile;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.dfo.JDBCFactoryObject;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.transports.TransportFactory;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TFCache extends AbstractTFCache implements FileChangeListener
{
    protected File cacheLocationCanonicalFile;
    private PackagesCacheSubDir packages;
    private CacheSubDirWithContext objects;
    private CacheSubDir types;
    private CacheSubDir services;
    private CacheSubDir transportFactories;
    private CacheSubDir jdbcFactories;
    private CacheSubDir clientFactories;
    private CacheSubDir lib;
    private CacheSubDir ext;

    // used to work upon platforms where file.separator is not a slash
    private String slash;

    /**
     * Not assigned in this class; parseFilename depends on it being set before use.
     */
    private static Pattern PACKAGE_PATTERN;

     static class TypeNamePair
    {
        private String type;
        private String name;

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

    interface EntityProcessor
    {
        RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew);
    }

    abstract class AbstractArchiveProcessor implements EntityProcessor
    {
        private CacheSubDir subDir;

        AbstractArchiveProcessor(CacheSubDir subDir)
        {
            this.subDir = subDir;
        }

        String doProcess(String pathInCache, CachedEntity entityType)
        {
            // An empty relative name means the path is the subdirectory itself, which is neither
            // processed nor junked.
            String jarName = subDir.getPathRelativeToBase(pathInCache);
            if (jarName.length() == 0)
                return null;

            // Only ".jar" files directly inside the subdirectory are accepted; nested paths or
            // other files go to junk.
            if (!jarName.endsWith(".jar") || jarName.contains(File.separator))
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            JarFile jarFile = null;
            try
            {
                jarFile = new JarFile(new File(cacheLocationCanonicalFile, pathInCache));
                // Reading the manifest checks that the archive is readable; any failure sends it
                // to junk.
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
                // Unique when no other entity already exists at that path in the other
                // subdirectory, or when that entity is listed as obsolete and will be removed. A
                // check that throws is treated as a clash.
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
            String jarName = doProcess(pathInCache, entityType);
            if (jarName == null)
                return null;

            if (isNew)
            {
                // A new extension archive must not share a name with a lib archive, but this is
                // checked only once the cache is synchronized with the file system.
                if (isSynchronizedWithFs && !checkArchiveUniqueness(pathInCache, entityType, lib, jarName, obsolete))
                    return null;
                Trace.logDebug(TFCache.class, "New extension archive '" + pathInCache + "' found.");
            }

            // Before synchronization the archive is opened and added to the extension class loader
            // directly. Afterwards it goes through addExtArchive with its content; a failure there
            // is only logged and the file is still returned.
            return isSynchronizedWithFs ? doProcessStandard(jarName, pathInCache, entityType, isNew)
                                        : doProcessAtOpening(jarName, pathInCache, entityType, isNew);
        }

        private RandomAccessFile doProcessAtOpening(String jarName, String pathInCache, CachedEntity entityType, boolean isNew)
        {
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
                    // The path is built with "/" relative to ".tfcache", not from
                    // cacheLocationCanonicalFile, so it depends on the working directory.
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

    class LibProcessor extends AbstractArchiveProcessor
    {
        LibProcessor()
        {
            super(lib);
        }

        @Override
        public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
        {
            // New lib archives are never accepted at run time and always go to junk; only archives
            // present at startup are processed.
            if (isNew)
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            String jarName = doProcess(pathInCache, entityType);
            if (jarName == null)
                return null;

            // A lib archive whose name matches an existing ext archive goes to junk unless that
            // ext archive is obsolete.
            if (!checkArchiveUniqueness(pathInCache, entityType, ext, jarName, obsolete))
                return null;

            return openCacheFileSafeIfNotLocked(pathInCache, entityType);
        }
    }

    class PackageProcessor implements EntityProcessor
    {
        @Override
        public RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew)
        {
            // Packages are accepted only at startup; new package files always go to junk.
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
                    // The file name, after the last separator, must equal the artifact name
                    // exactly, or the package is junked.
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
            return getCacheFileSafe(pathInCache);
        }

        private Pair<String, String> parseFilename(String filename)
        {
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
            // A processor handles only its own entity type; a mismatched type is logged and the
            // file goes to junk.
            if (!this.entityType.equals(entityType))
            {
                Trace.logError(TFCache.class, "Entity processor type mismatch: " + this.entityType + " is used for " + entityType + ".");
                processJunk(pathInCache, entityType);
                return null;
            }

            String fileName = subDir.getPathRelativeToBase(pathInCache);
            // Files in nested directories are junked; only direct children of the subdirectory are
            // processed.
            if (fileName.contains(File.separator))
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            TypeNamePair typeName = null;
            try
            {
                // The file name must parse to type and name with the given extension; if it does
                // not, the file goes to junk.
                typeName = TFCache.this.parseTypeNameFromFileName(fileName, extension);
            }
            catch (UtilitiesException exception)
            {
                Trace.logException(TFCache.class, exception, false);
                processJunk(pathInCache, entityType);
                return null;
            }

            // Existing files skip deserialization when the processor allows it and are only
            // opened. Every current subclass passes false, so they are always checked.
            if (!isNew && skipDeserializationAtStartup)
                return openCacheFileSafeIfNotLocked(pathInCache, entityType);

            try
            {
                TypeNamePair readTypeName = readTypeName(pathInCache, entityType);
                if (readTypeName != null)
                {
                    // Type and name read from the content must both match those parsed from the
                    // file name; otherwise the file is closed and junked.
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
                    // A file that deserialized but did not match is closed before it is junked;
                    // when deserialization returns null the junk step runs without closing.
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

    class ClientFactoryProcessor extends SimpleSerializedEntityProcessor
    {
        ClientFactoryProcessor()
        {
            super(CachedEntity.CLIENT_FACTORY, "Client Factory", clientFactories, ".cfo", false);
        }

        @Override
        public TypeNamePair readTypeName(String pathInCache, CachedEntity entityType) throws TFCacheException.AlreadyLocked
        {
            ClientFactory factory = (ClientFactory) deserialize(pathInCache, "ClientFactory", entityType);
            return factory == null ? null : new TypeNamePair(factory.getFactoryType(), factory.getFactoryName());
        }
    }

    class JDBCFactoryProcessor extends SimpleSerializedEntityProcessor
    {
        JDBCFactoryProcessor()
        {
            super(CachedEntity.JDBC_FACTORY, "JDBC Factory", jdbcFactories, ".dfo", false);
        }

        @Override
        public TypeNamePair readTypeName(String pathInCache, CachedEntity entityType) throws TFCacheException.AlreadyLocked
        {
            JDBCFactoryObject factory = (JDBCFactoryObject) deserialize(pathInCache, "JDBCFactory", entityType);
            return factory == null ? null : new TypeNamePair(factory.getFactoryType(), factory.getFactoryName());
        }
    }

    class TransportFactoryProcessor extends SimpleSerializedEntityProcessor
    {
        TransportFactoryProcessor()
        {
            super(CachedEntity.TRANSPORT_FACTORY, "Transport Factory", transportFactories, ".tfo", false);
        }

        @Override
        public TypeNamePair readTypeName(String pathInCache, CachedEntity entityType) throws TFCacheException.AlreadyLocked
        {
            TransportFactory factory = (TransportFactory) deserialize(pathInCache, "TransportFactory", entityType);
            return factory == null ? null : new TypeNamePair(factory.getFactoryType(), factory.getFactoryName());
        }
    }

    class ServiceProcessor extends SimpleSerializedEntityProcessor
    {
        ServiceProcessor()
        {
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
            protoLocation = objects.getPathInCacheWithinContext("sys"+File.separatorChar+"datagram"+File.separatorChar+"prototype");
        }

        private void parseFilename(String filename)
        {
            if (!isOk)
                return;

            // Only the first dot splits the name: "Model.inst" gives model "Model" and instance
            // "inst"; "A.b.c" is rejected because the instance would hold a dot. With no dot the
            // instance name is empty.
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

            // Objects with no instance name are never checked for duplicates.
            if (instanceName.length() > 0)
            {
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
                    // An instance name may appear only once per directory tree: "X.inst.xdo"
                    // clashes with "Y.inst.xdo" anywhere below dirPath, but a file with the same
                    // model and instance, such as the one being processed, is skipped.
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

            // New objects are fully deserialized to validate them; existing ones are only opened,
            // so startup avoids the deserialization cost.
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
                    // AlreadyLocked is rethrown so the caller returns null and the file is left
                    // alone instead of being junked; other open failures are only logged and isOk
                    // stays true.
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
            if (isDirectory)
            {
                if (!isNew)
                    return null;
            }
            // new objects are accepted only within protoLocation
            else if ((!isNew || isDescendantOrEquals(protoLocation, pathInCache)) && isEntityValid(pathInCache))
            {
                // isOk, model, instanceName, dirPath and object are per-call state on a shared
                // processor, so they are reset here before each file; calls must not overlap.
                isOk = true;
                int lastSlash = pathInCache.lastIndexOf(File.separatorChar);
                // dirPath keeps the trailing separator, e.g. "objects/a/b/X.i.xdo" gives
                // "objects/a/b/", so context strings and directory listings end with a separator.
                dirPath = pathInCache.substring(0, lastSlash+1);
                // The extension is taken as the last four characters, which is exactly ".xdo"
                // because isEntityValid has already passed.
                String extension = pathInCache.substring(pathInCache.length()-4);

                String filename = pathInCache.substring(lastSlash+1, pathInCache.length()-extension.length());
                object = null;

                // The steps run in order and each returns at once once isOk is false, so the first
                // failure skips the rest and the file goes to junk.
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

            // The "sys." prefix is stripped only for existing files. "sys.Foo.type" gives type
            // name "Foo", so the name check in deserialize compares against "Foo".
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
                // A new user type may not shadow an existing system type: "Foo.type" is refused
                // when "sys.Foo.type" already exists.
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
                // System types are refused when new, even when the file name has no "sys." prefix.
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
            // isNew is stored on the processor because parseFilename, checkDuplication and
            // deserialize read it; calls must not overlap.
            this.isNew = isNew;
            // only top-level type files are accepted
            if (!types.containsPathInBase(pathInCache) || !pathInCache.endsWith(extension))
            {
                processJunk(pathInCache, entityType);
                return null;
            }
            int lastSlash = pathInCache.lastIndexOf(File.separatorChar);
            // The path must contain exactly one separator, i.e. the one between the types
            // directory and the file name; deeper files go to junk.
            if (pathInCache.indexOf(File.separatorChar) != lastSlash)
            {
                processJunk(pathInCache, entityType);
                return null;
            }

            isOk = true;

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
        // Both the system object path and its backup path are registered, upper-cased, so that
        // skipProcessing ignores either of them whatever their case on disk.
        skipMonitoringPaths.add(pathInCache.toUpperCase());
        skipMonitoringPaths.add(getSystemObjectBackupPathInCache(pathInCache).toUpperCase());
    }

    private boolean skipProcessing(String pathInCache)
    {
        // Lock files for the current node are never processed as repository artifacts; other
        // skipped paths are matched case-insensitively because registerSystemObjectPath stores
        // them upper-cased.
        return pathInCache.equals(ContainerLockSupport.CurrentNodeLock.getLockFileName()) || pathInCache.equals(ContainerLockSupport.CurrentNodeLock.getLockFailFileName()) ||
               skipMonitoringPaths.contains(pathInCache.toUpperCase());
    }

    private ContainerLockSupport.CurrentNodeLock nodeLock = null;
    private boolean isSynchronizedWithFs = false;

    /**
     * Holds upper-cased paths in cache; lookups must upper-case the candidate path too, as
     * skipProcessing does.
     */
    private final Set<String> skipMonitoringPaths = new HashSet<String>();
}
