package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.dispatcher.AbstractTFCache;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TFCache
    extends AbstractTFCache
    implements FileChangeListener
{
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
  
  protected ReentrantLock lock = new ReentrantLock(true);

  private final Map<String, FileObject> lockTable = new ConcurrentHashMap<String, FileObject>();

  private com.alvitra.sef.security.SecurityManager securityManager;
  private CacheStatistics Statistics = new CacheStatistics();
  private boolean isAdmin = true;
  private String currentUser = "UNKNOWN";

  private Map<CachedEntity, CacheSubDir> subDirByType = new HashMap<CachedEntity, CacheSubDir>();

  private final Set<String> scheduledJunk = new HashSet<String>();

  protected final ExpirablePathStorage createdByCache = new ExpirablePathStorage();
  protected final OwnersTable ownersTable;
  private volatile int ownersSaveRetries = 0;
  protected final SystemObjectsPersister systemObjectsPersister;
  private final Set<RandomAccessFile> syncFilesToClose = new HashSet<RandomAccessFile>();

  /*
   * Locked cache file with its lock and a reentrance counter
   */
  protected static class FileObject
  {
    RandomAccessFile file = null;
    FileLock lock = null;
    CachedEntity type = null;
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

    public void lock()
    {
      lockCounter++;
    }

    public void unlock()
    {
      lockCounter--;
    }
  }

  /**
   * Releases the file lock and closes the file for one locked cache path, then drops it from the
   * lock table. Throws if the path was never locked, so callers that cannot be sure must check
   * lockTable first.
   */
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
      // Jars under lib or ext are held open by the jar storage as well; they are removed from it
      // before the lock is released so the file is no longer in use once closed.
      if (pathInCache.startsWith("lib" + File.separator) ||
        pathInCache.startsWith("ext" + File.separator))
      {
        //make sure that jar is closed
        TFCacheJarStorage.getInstance().removeJar(pathInCache);
      }

      // The lock and the file are closed separately and each only if still open, so a channel
      // already closed elsewhere does not make the whole close fail.
      if (fileObj.lock.channel().isOpen())
      {
        fileObj.lock.release();
        fileObj.lock.channel().close();
      }

      if (fileObj.file.getChannel().isOpen())
      {
        fileObj.file.close();
      }

      // Removed from the lock table only after both close steps succeed; an IOException leaves the
      // entry in place.
      lockTable.remove(pathInCache);

      String msg = "Unlocked and closed resource artifact '" + pathInCache + "'.";
      Trace.logDebug(TFCache.class, msg);
      
      // The advisory is raised only for paths in the artifacts subdirectory, and it reports the
      // state as LOCKED even though the file has just been unlocked.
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
    // Backup copy of a system object sits next to it with ".v" appended, e.g. "owners.xdo" becomes
    // "owners.xdo.v".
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
  
  /**
   * Saves the owners table only when it has unsaved changes; if it is still dirty after the save,
   * the failure is logged and nothing is thrown.
   */
  protected synchronized void flushOwnersTable()
  {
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
    // The current namespace must be absolute. A null or empty namespace yields the current
    // namespace, an absolute one is returned as is, and a relative one is appended, e.g. "a/b"
    // under "/root" gives "/root/a/b".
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
    // Strips the leading slash and turns the rest into a file path, e.g. "/root/a" becomes
    // "root\a" on Windows and "root/a" elsewhere.
    return getAbsoluteNamespace(namespace, currentNamespace).substring(1).replace('/', File.separatorChar);
  }

  static void addSemanticType(Class typeClass, String description)
    throws SemanticTypeFactoryException
  {
    // A type already registered under the class's simple name is left untouched, so calling this
    // twice does not replace the first description.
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
  
  /**
   * Returns the first subdirectory whose base contains the path, or null when none does. The map
   * is a HashMap, so if two bases overlap, which one wins is not fixed.
   */
  protected CacheSubDir getSubDir(String pathInCache)
  {
    return subDirByType.values().stream()
        .filter(subDir -> subDir.containsPathInBase(pathInCache))
        .findFirst()
        .orElse(null);
  }
  
  protected CachedEntity getEntityType(String pathInCache)
  {
    CacheSubDir subDir = getSubDir(pathInCache);
    return subDir != null ? subDir.getType() : null;
  }

  public String getCurrentUser()
  {
    return currentUser;
  }

  public void setCurrentUser(String currentUser)
    throws SecurityManagerException
  {
    // Admin status is worked out again at once, so isAdminRole reflects the new user straight
    // away.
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
    if (securityManager != null)
    {
      User user = securityManager.lookupUser(getCurrentUser());
      // With a security manager, a user it does not know gets no admin rights.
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
    this.securityManager = securityManager;
    checkAdminRole();
  }

  @Override
  public void forceSemanticType(String typeName, boolean sysType)
    throws TFCacheException, IllegalStateException, SecurityViolationException
  {
    Trace.logDebug(TFCache.class, "Forcing semantic type '" + (sysType ? "sys." : "") + typeName + "'...");
    // The transaction check runs before the rights check, and the miss counter goes up only once
    // both have passed.
    allowedToXact();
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
    if (!isAdmin)
      throw new SecurityViolationException(4019, message);
  }

  /*
   * Return True if directory has been actually created.
   */
  protected boolean mkdirs(String pathInCache)
      throws UtilitiesException
  {
    // Returns true only when this call created the final directory itself; parents made along the
    // way do not count.
    return mkdirs(pathInCache, false);
  }
  
  protected boolean mkdirs(String pathInCache, boolean skipOwnersTable)
    throws UtilitiesException
  {
    try
    {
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
    // Parents are created first, recursively. A parent that already exists, or one a concurrent
    // thread created, returns false here and stops the whole chain.
    if (!parent.exists() && !mkdirs(parent, skipOwnersTable))
    {
      return false;
    }

    if (!dir.exists())
    {
      String pathInCache = getPathInCache(dir);
      // The path is recorded as created by the cache before mkdir, so the file change listener can
      // tell this directory apart from one made outside. It is removed again if the directory does
      // not end up existing.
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
        // Decides on whether the directory exists, not on mkdir's result, so a directory made at
        // the same moment by another thread still gets an owners entry.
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

    // Reached when the directory already existed, so nothing was created.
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

  /**
   * Works on a snapshot so that processJunk can schedule the same path again on failure without
   * changing the set while it is being walked. Each path is removed before it is processed, so a
   * path that fails again is simply put back for the next pass.
   */
  void processScheduledJunk()
  {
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
      // Paths that match no known subdirectory are treated as artifacts.
      processJunk(pathInCache, entityType != null ? entityType : CachedEntity.ARTIFACT);
    }
  }
  
  void expireOldOwnCreatedInfo(long limit)
  {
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
    // Appends the type's suffix only when it is missing, so both "x" and "x.xdo" resolve to the
    // same file.
    if (!artifactName.endsWith(suffix))
      artifactName += suffix;
    String pathInCache = subDir.getPathInCacheWithinContext(artifactName);
    if (existsDistinctEntity(pathInCache))
      processJunk(pathInCache, entity);
  }

  /**
   * Moves an entity file into the junk folder under a unique name and raises a TO_JUNK advisory.
   * If the folder cannot be created, or a plain file already sits at its place, it only logs and
   * does not schedule a retry.
   */
  private void processJunk(String pathInCache, CachedEntity entityType)
  {
    Trace.logDebug(TFCache.class, "Illegal entity '" + pathInCache + "' found.");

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
      // The file is unlocked and closed first, since a locked or open file may not be movable on
      // some platforms.
      if (lockTable.containsKey(pathInCache))
      {
        closeCacheFile(pathInCache);
      }

      // The cache's own records for the path are dropped before the move, so a later listener
      // event is not taken for a file the cache created.
      createdByCache.remove(pathInCache);
      ownersTable.removeEntity(pathInCache);

      FileIOUtils.moveToDirWithUniqueName(new File(cacheLocationCanonicalFile, pathInCache), junk);
      raiseRepositoryArtifactChangeAdvisory(
        Severity.WARNING, pathInCache, entityType, ArtifactState.TO_JUNK,
          "Illegal entity '" + pathInCache + "' found. Moved to Junk folder.");
      Trace.logInfo(TFCache.class ,"Illegal entity '" + pathInCache + "' moved to Junk folder.");
    }
    catch (Exception exception)
    {
      Trace.logError(TFCache.class, exception.getMessage());
      // Any failure puts the path on the retry list handled by processScheduledJunk.
      scheduleForJunk(pathInCache);
    }
  }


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

  interface EntityProcessor
  {
    RandomAccessFile doProcess(String pathInCache, CachedEntity entityType, Set<String> obsolete, boolean isNew);
  }

  /*
   * Parses Serialized Entity File Name as <typename>.<instanceName><suffix>
   */
  private TypeNamePair parseTypeNameFromFileName(String fileName, String expectedExt) throws UtilitiesException
  {
    // Splits at the first dot. Without a dot, dotPos is -1 and the type becomes the empty string,
    // with the name starting at the beginning. A second dot in the instance name is rejected, e.g.
    // "Foo.bar.xdo" gives type "Foo" and name "bar", while "Foo.a.b.xdo" fails.
    int dotPos = fileName.indexOf('.');
    if (!fileName.endsWith(expectedExt))
      throw new UtilitiesException("Expected '" + expectedExt + "' extension for " + fileName);
    String type = fileName.substring(0, dotPos);
    String name = fileName.substring(dotPos + 1, fileName.length() - expectedExt.length());
    if (name.indexOf('.') >= 0) throw new UtilitiesException("Filename " + fileName +
        " does not match <type name>.<instanceName name>" + expectedExt + " format.");
    return new TypeNamePair(type, name);
  }

  /**
   * A lock held elsewhere gives null without logging; other failures are logged and also give
   * null.
   */
  private RandomAccessFile openCacheFileSafeIfNotLocked(String pathInCache, CachedEntity entityType)
  {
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

  /**
   * New files are moved to junk. Existing non-directory files are opened and locked, and existing
   * directories are left alone.
   */
  class JunkNewKeepLockOldProcessor implements EntityProcessor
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
        return openCacheFileSafeIfNotLocked(pathInCache, entityType);
      }
      return null;
    }
  }
  
  /**
   * Opens the file read-only without taking a file lock; the handle is kept in syncFilesToClose so
   * it can be closed later, and a missing file gives null.
   */
  private RandomAccessFile openLockAddToSyncFilesToClose(String pathInCache)
  {
    try
    {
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
      // New artifacts are accepted: the CREATED advisory is raised, files are locked, and
      // directories get an owners entry. Existing files are only locked again.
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
            // LOCKED is announced only when this call actually obtained the lock.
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
}
