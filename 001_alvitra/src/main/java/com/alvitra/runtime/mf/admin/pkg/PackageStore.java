/*
 * Manages package definitions through static methods that either call a repository context or read
 * and write package artifact files in a directory. The repository context is a static field set by
 * the constructor, so an instance must be built before any repository-backed method runs, and each
 * new instance replaces it for the whole class. Repository-backed methods first call checkContext
 * and checkBoundRepository, then delegate, calling abortXactSafe and rethrowing when the delegated
 * call fails. beginXact, commitXact and abortXact let a caller group several calls into one
 * repository transaction, and the file-based methods hold an exclusive file lock while reading or
 * writing.
 */
package com.alvitra.runtime.mf.admin.pkg;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class PackageStore
extends    AbstractRuntimeFactory {

  /**
   * Shared by every static method; it stays null until a PackageStore is constructed, and each new
   * instance replaces it for all callers.
   */
  private static RepositoryContext repositoryContext=null;

  /**
   * Constructing the object only installs the repository context used by the static methods.
   */
  public PackageStore(RepositoryContext repositoryContext) {
    PackageStore.repositoryContext = repositoryContext;

  } // PackageStore()...




  /**
   * Uses the runtime context itself as the component passed to the other overload.
   */
  public synchronized static void beginXact()
      throws PackageConfigurationException {
    beginXact(getContext());

  } // beginXact()...


  /**
   * Checks the context and repository binding, then opens a repository transaction with the
   * timeout configured on the context; a failed begin is aborted so no half-open transaction
   * remains, and the cause is wrapped.
   */
  public synchronized static void beginXact(FabricComponent receiver)
      throws PackageConfigurationException {

    checkContext();
    checkBoundRepository(getContext());

    try {
      repositoryContext.beginXact(getContext(),getContext().getRepositoryContextTxTimeout());

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // beginXact()...


  /**
   * Commits the transaction opened by beginXact; if the commit throws, the transaction is aborted
   * before the failure is rethrown as PackageConfigurationException.
   */
  public synchronized static void commitXact()
      throws PackageConfigurationException {

    checkContext();
    checkBoundRepository(getContext());

    try {
      repositoryContext.commitXact();

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // commitXact()...


  /**
   * Unlike beginXact and commitXact this catches nothing, so any exception from the repository
   * abort reaches the caller unwrapped.
   */
  public synchronized static void abortXact() {

    checkContext();
    checkBoundRepository(getContext());

    repositoryContext.abortXact();

  } // abortXact()...




  /** Creates a new jdbc Package.
   */

  public static  com.alvitra.repository.pkg.Package createJDBCFactoryPackage(String name)
    throws PackageConfigurationException {

    // The create methods check only for a runtime context, not a bound repository, because the
    // package is built by Package.create rather than through the repository context.
    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();

    return  com.alvitra.repository.pkg.Package.create(PackageType.jdbc,name);

  } // createJDBCFactoryPackage()...


  public static  com.alvitra.repository.pkg.Package createTransportFactoryPackage(String name)
    throws PackageConfigurationException {

    if ( name==null )
      throw new PackageConfigurationException("Null package type name specified.");

    checkContext();

    return  com.alvitra.repository.pkg.Package.create(PackageType.transport,name);

  } // createTransportFactoryPackage()...


  public static  com.alvitra.repository.pkg.Package createClientFactoryPackage(String name)
    throws PackageConfigurationException {

    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();

    return  com.alvitra.repository.pkg.Package.create(PackageType.client,name);

  } // createClientFactoryPackage()...


  public static  com.alvitra.repository.pkg.Package createServicePackage(String name)
    throws PackageConfigurationException {

    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();

    return  com.alvitra.repository.pkg.Package.create(PackageType.service,name);

  } // createServicePackage()...


  public static  com.alvitra.repository.pkg.Package createCollectionPackage(String name)
    throws PackageConfigurationException {

    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();

    return  com.alvitra.repository.pkg.Package.create(PackageType.collection,name);

  } // createCollectionPackage()...


  public static  com.alvitra.repository.pkg.Package createSDOPackage(String name)
    throws PackageConfigurationException {

    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();

    return  com.alvitra.repository.pkg.Package.create(PackageType.sdo,name);

  } // createSDOPackage()...


  /**
   * Asks the repository whether an archive with this JAR name is stored; any error aborts the
   * current transaction.
   */
  public static boolean existsArchive(String jarName)
      throws PackageConfigurationException {

    checkContext();
    checkBoundRepository(getContext());

    try {
      return repositoryContext.existsArchive(jarName);
    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // existsArchive()...


  /**
   * Declares no checked exception, so repository failures are rethrown as RuntimeException after
   * the transaction is aborted.
   */
  public static boolean existsPackage(PackageType packageType, String name) {

    checkContext();
    checkBoundRepository(getContext());

    try {
      return repositoryContext.existsPackage(packageType,name);
    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new RuntimeException(ex);
    }

  } // existsPackage()...



  /**
   * Resolves each JAR listed by the package to its URL in the repository, keeping the listing
   * order; an empty listing yields an empty array.
   */
  public static URL[] loadPackageURLs(com.alvitra.repository.pkg.Package pkg)
      throws PackageConfigurationException {

    if ( pkg == null )
      throw new PackageConfigurationException("Null package specified.");


    logDebug("Loading Package '"+pkg.toString()+"' URL list...");

    checkContext();
    checkBoundRepository(getContext());

    try {

      List<URL> urls = new ArrayList<>();

      try {

        for ( String jar : pkg.listJARs() ) {
          URL url = repositoryContext.getArchiveURL(jar);
          urls.add(url);
        }

      } catch ( Exception ex ) {
        // A failure here is wrapped once, then caught again by the outer handler, which aborts the
        // transaction and wraps it a second time.
        throw new PackageConfigurationException(ex);
      }

      // Copies into an array of exactly the list's size, one URL per JAR.
      URL[] urlArray = new URL[urls.size()];
      urls.toArray(urlArray);

      return urlArray;

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // loadPackageURLs()...


  /**
   * Builds file URLs for the package's JARs from a local library directory instead of the
   * repository; the repository binding is still checked although no repository call follows.
   */
  public static URL[] loadPackageURLs(String libDir, com.alvitra.repository.pkg.Package pkg)
      throws PackageConfigurationException {

    checkContext();
    checkBoundRepository(getContext());

    if ( pkg == null )
      throw new PackageConfigurationException("Null package specified.");

    logDebug("Loading Package '"+pkg.toString()+"' URL runtime...");

    try {

      List<URL> urls = new ArrayList<>();

      for ( String lib : pkg.listJARs() ) {

        String arch = libDir+ System.getProperty("file.separator")+lib;

        // The first missing archive stops the whole load, so the caller never gets a partial URL
        // list.
        if ( !FileIOUtils.fileAvailable(arch) ) {
          throw new PackageConfigurationException("Package Collection load error: Archive '"+
                                                  lib+"' not found.");
        }

        // A path starting with a slash, such as /opt/lib/a.jar, becomes file:/opt/lib/a.jar; any
        // other path, for example C:\lib\a.jar, gets an extra slash and becomes
        // file:/C:\lib\a.jar.
        URL url = new URL((arch.startsWith("/")?
                           "file:":
                           "file:/")+arch);

        urls.add(url);
      }

      URL[] urlArray = new URL[urls.size()];
      urls.toArray(urlArray);

      return urlArray;

    } catch ( Exception ex ) {
      // No transaction is aborted here since this overload makes no repository call; even the
      // missing-archive exception is wrapped again.
      throw new PackageConfigurationException(ex);
    }

  } // loadPackageURLs()...


  /**
   * Writes the package as serialized XML into distDir under the package's artifact name, holding
   * an exclusive file lock during the write.
   */
  public static void savePackageObject(String distDir, com.alvitra.repository.pkg.Package pkg)
    throws PackageConfigurationException {

    if ( pkg==null ) {
      throw new PackageConfigurationException("Null package specified.");
    }

    checkContext();

    String fileName  = distDir+ System.getProperty("file.separator")+pkg.getArtifactName();

    logDebug("Saving Package Configuration '"+fileName+"'...");

    try {

      XSerializer    xf             = getContext().getXSerializer();
      String         xdoc    = xf.serialize(pkg);
      File           pkgFile        = FileIOUtils.newFile(fileName);
      RandomAccessFile artifact    = new RandomAccessFile(pkgFile,"rw");
      FileChannel    afc            = artifact.getChannel();
      FileLock       flock          = afc.lock();

      // writeBytes stores only the low eight bits of each character, one byte per char; the sync
      // forces the bytes to disk before the lock is released.
      artifact.writeBytes(xdoc);
      artifact.getFD().sync();

      flock.release();
      artifact.close();

    } catch ( Exception ex ) {
      throw new PackageConfigurationException(ex);
    }

  } // savePackageObject()...


  /**
   * Fetches a stored package by type and name from the repository; the logged name follows the
   * type.name.pkg pattern that the file-based overload reads.
   */
  public static com.alvitra.repository.pkg.Package loadPackage(PackageType packageType, String name)
      throws PackageConfigurationException {

    if ( packageType==null ) {
      throw new PackageConfigurationException("Null package type specified.");
    }

    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    logDebug("Loading Package Configuration '"+packageType.name()+"."+name+".pkg'...");

    checkContext();
    checkBoundRepository(getContext());

    try {
      return repositoryContext.loadPackage(packageType,name);

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // loadPackage()...


  /**
   * Reads a package artifact named type.name.pkg from distDir, e.g. type service and name Echo
   * give service.Echo.pkg, and deserializes it as a Package.
   */
  public static com.alvitra.repository.pkg.Package loadPackage(String distDir, PackageType packageType, String name)
    throws PackageConfigurationException {

    if ( packageType == null ) {
      throw new PackageConfigurationException("Null package type specified.");
    }

    if ( name == null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();

    String pkgName = packageType.name()+"."+name+".pkg";

    logDebug("Loading Package Configuration '"+pkgName+"' from "+distDir+"...");

    // Fails early with a clear message when the artifact is absent, before any file is opened or
    // locked.
    if ( !FileIOUtils.fileAvailable(distDir+ System.getProperty("file.separator")+pkgName)) {
      throw new PackageConfigurationException("Package artifact '"+distDir+
                                              System.getProperty("file.separator")+pkgName+"' not found.");
    }

    try {

      File pkgFile         = FileIOUtils.openFile(distDir+ System.getProperty("file.separator")+pkgName);
      RandomAccessFile artifact = new RandomAccessFile(pkgFile,"rw");
      FileChannel afc         = artifact.getChannel();
      // The read runs under an exclusive lock on the file, the same kind of lock savePackageObject
      // takes while writing.
      FileLock flock        = afc.lock();
      BufferedInputStream bis         = new BufferedInputStream(new FileInputStream(artifact.getFD()));
      // The buffer is sized from the file length cast to int and one read call is made into it, so
      // the whole artifact is held in memory.
      byte[] bytes        = new byte[(int)pkgFile.length()];

      bis.read(bytes);

      flock.release();
      bis.close();
      artifact.close();

      // Deserialization happens after the lock and streams are released, working only on the
      // copied bytes.
      return (com.alvitra.repository.pkg.Package)getContext().getXSerializer().deserialize("Package",bytes);

    } catch ( Exception ex ) {
        throw new PackageConfigurationException(ex);
    }

  } // loadPackage()...


  /**
   * Creates distDir if absent, then has the repository export the package there; the directory
   * step runs before the repository binding is checked, so the directory can appear even if that
   * check then fails.
   */
  public static void exportPackage(String distDir, PackageType packageType, String name)
      throws PackageConfigurationException {

    if ( packageType==null ) {
      throw new PackageConfigurationException("Null package type specified.");
    }

    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();

    try {
      if ( !FileIOUtils.fileAvailable(distDir) )
        FileIOUtils.newFileDir(distDir);

    } catch ( Exception ex ) {
      throw new PackageConfigurationException(ex);
    }

    checkBoundRepository(getContext());

    logDebug("Exporting Package Configuration '"+packageType.name()+"."+name+"'...");

    try {
      repositoryContext.exportPackage(distDir,packageType,name);

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // exportPackage()...


  /**
   * Only distDir and the type and name of the given package are handed to the repository's import;
   * the rest of the object is not used.
   */
  public static void importPackage(String distDir, com.alvitra.repository.pkg.Package pkg)
      throws PackageConfigurationException {

    if ( pkg==null ) {
      throw new PackageConfigurationException("Null package specified.");
    }

    checkContext();
    checkBoundRepository(getContext());

    logDebug("Importing Package Configuration '"+pkg.toString()+"'...");

    try {
      repositoryContext.importPackage(distDir,pkg.getType(),pkg.getName());

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // importPackage()...


  public static void removePackage(PackageType packageType, String name, boolean removeArchivesOrphaned)
      throws PackageConfigurationException {

    if ( name==null ) {
      throw new PackageConfigurationException("Null package type name specified.");
    }

    checkContext();
    checkBoundRepository(getContext());

    logDebug("Removing Package Configuration '"+packageType.name()+"."+name+"'...");

    try {
      // The removeArchivesOrphaned flag is passed unchanged to the repository's removal.
      repositoryContext.removePackage(packageType,name,removeArchivesOrphaned);

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new PackageConfigurationException(ex);
    }

  } // removePackage()...




//
// Protected
//

  protected static void logError(String msg) {
    // The log helpers tag each message with this class for the Trace logger.
    Trace.logError(PackageStore.class, msg);
  }

  protected static void logInfo(String msg) {
    Trace.logInfo(PackageStore.class, msg);
  }

  protected static void logDebug(String msg) {
    Trace.logDebug(PackageStore.class, msg);
  }

} // class PackageStore...
