/*
 * Creates, stores, loads and removes service configuration objects, either through a repository
 * context held in a static field set by the constructor, or as serialized files in a directory.
 * Each repository-backed method checks the runtime context and repository binding, then runs a
 * begin, operation, commit sequence of its own, calling abortXactSafe and wrapping the cause if
 * any step fails. Created and loaded objects get the caller's component and transient flag
 * attached, which lookupClassLoader later needs to find the class loader of the service's package.
 * The service name PROTOTYPE stands for a type's default configuration.
 */
package com.alvitra.runtime.mf.admin.sco;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

public class ServiceConfigurationFactory
extends    AbstractRuntimeFactory {

  /**
   * Reserved service name for a type's default configuration; existsServiceInstances does not
   * count it as an instance.
   */
  public static final String PROTOTYPE="prototype";

  /**
   * Static and shared by all methods; it is null until the constructor runs and is replaced by
   * each new instance.
   */
  private static RepositoryContext repositoryContext=null;

  public ServiceConfigurationFactory(RepositoryContext repositoryContext) {
    ServiceConfigurationFactory.repositoryContext = repositoryContext;
  } // ServiceConfigurationFactory()...



  /**
   * The default configuration is always transient and named by PROTOTYPE.
   */
  public static ServiceConfigurationObject createDefaultServiceConfiguration(FabricComponent receiver,
                                                                             String serviceTypeName)
      throws ServiceConfigurationException {

    return createServiceConfiguration(receiver,PROTOTYPE,serviceTypeName,true);

  } // createDefaultServiceConfiguration()...


  /**
   * Builds the object in memory only; nothing is checked or stored, so no repository needs to be
   * bound.
   */
  public static ServiceConfigurationObject createServiceConfiguration(FabricComponent receiver,
                                                                      String serviceName,
                                                                      String serviceTypeName,
                                                                      boolean transientService)
      throws ServiceConfigurationException {

    ServiceConfigurationObject sco= new ServiceConfigurationObject();
    sco.setServiceName(serviceName);
    sco.setServiceType(serviceTypeName);
    sco.setTransient(transientService);
    sco.setFabricComponent(receiver);

    return sco;
  } // createServiceConfiguration()...




  /**
   * Saves in a transaction of its own; the info message is logged only after the commit succeeds.
   */
  public static void saveConfigurationObject(ServiceConfigurationObject sco)
      throws ServiceConfigurationException {

    checkContext();
    checkBoundRepository(getContext());

    logDebug("Saving Service Configuration '"+sco.getServiceType()+"."+sco.getServiceName()+"'...");

    try {
      repositoryContext.beginXact(getContext(),getContext().getRepositoryContextTxTimeout());
      repositoryContext.saveServiceConfiguration(sco);
      repositoryContext.commitXact();

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new ServiceConfigurationException(ex);
    }

    logInfo("Service Configuration '"+sco.getServiceType()+"."+sco.getServiceName()+"' saved.");

  } // saveConfigurationObject()...


  /**
   * Writes the serialized object to distDir using sco.toString() as the file name, under an
   * exclusive lock and synced to disk; getBytes encodes with the platform default charset.
   */
  public static void saveConfigurationObject(String distDir, ServiceConfigurationObject sco)
    throws ServiceConfigurationException {

    checkContext();

    logDebug("Saving Service Configuration '"+sco.getServiceType()+"."+sco.getServiceName()+
             "' to '"+distDir+"'...");

    try {

      String fileName = distDir+ System.getProperty("file.separator")+sco.toString();

      RandomAccessFile artifact = new RandomAccessFile(FileIOUtils.newFile(fileName),"rw");
      FileChannel afc = artifact.getChannel();
      FileLock flock = afc.lock();

      artifact.write(getContext().getXSerializer().serialize(sco).getBytes());
      artifact.getFD().sync();

      flock.release();
      artifact.close();

    } catch ( Exception ex ) {
      throw new ServiceConfigurationException(ex);
    }

    logInfo("Service Configuration '"+sco.getServiceType()+"."+sco.getServiceName()+
            "' saved to '"+distDir+"'...");

  } // saveConfigurationObject()...


  /**
   * The transient flag and component are set on the loaded object before the commit, so a failure
   * there, or a null result from the repository, also aborts the load transaction.
   */
  public static ServiceConfigurationObject loadConfigurationObject(FabricComponent receiver,
                                                                   String serviceName, String serviceType,
                                                                   boolean transientService)
      throws ServiceConfigurationException {

    logDebug("Loading Service Configuration '"+serviceType+"."+serviceName+"'...");

    checkContext();
    checkBoundRepository(getContext());

    try {
      repositoryContext.beginXact(getContext(),getContext().getRepositoryContextTxTimeout());
      ServiceConfigurationObject sco = repositoryContext.loadServiceConfiguration(serviceName,serviceType);
      sco.setTransient(transientService);
      sco.setFabricComponent(receiver);
      repositoryContext.commitXact();
      logInfo("Service Configuration '"+serviceType+"."+serviceName+"' loaded." );
      return sco;

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new ServiceConfigurationException(ex);
    }

  } // loadConfigurationObject()...


  /**
   * Checks existence in a short transaction; the answer is returned only after the commit
   * succeeds.
   */
  public static boolean existsConfigurationObject(String serviceName, String serviceType)
    throws ServiceConfigurationException {

    checkContext();
    checkBoundRepository(getContext());

    try {
      repositoryContext.beginXact(getContext(),getContext().getRepositoryContextTxTimeout());
      boolean exists = repositoryContext.existsService(serviceName,serviceType);
      repositoryContext.commitXact();

      return exists;

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new ServiceConfigurationException(ex);
    }

  } // existsConfigurationObject()...


  public static boolean existsServicePrototype(String serviceType)
    throws ServiceConfigurationException {
    return existsConfigurationObject(PROTOTYPE,serviceType);
  }


  /**
   * A type has instances when it lists at least one service other than a lone prototype: [] and
   * [prototype] give false, [Prototype] too since the match ignores case, while [prototype, svcA]
   * or [svcA] give true.
   */
  public static boolean existsServiceInstances(String serviceType)
    throws ServiceConfigurationException {

    checkContext();
    checkBoundRepository(getContext());

    try {
      repositoryContext.beginXact(getContext(),getContext().getRepositoryContextTxTimeout());

      List<String> names = repositoryContext.listServicesByType(serviceType);
      boolean exists = names.size() != 0 && (names.size() == 1 &&
          names.get(0).equalsIgnoreCase(PROTOTYPE)) == false;
      repositoryContext.commitXact();

      return exists;

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new ServiceConfigurationException(ex);
    }

  } // existsServiceInstances()...


  /**
   * Reads the file type.name.sco from distDir, e.g. type echo and name prototype give
   * echo.prototype.sco, under an exclusive lock, then attaches the component and transient flag as
   * the repository overload does.
   */
  public static ServiceConfigurationObject loadConfigurationObject(FabricComponent receiver,
                                                                   String distDir, String serviceName,
                                                                   String serviceType, boolean transientService)
      throws ServiceConfigurationException {
    checkContext();

    logDebug("Loading Service Configuration '"+serviceType+"."+serviceName+"' from '"+
             distDir+"'...");

    try {

      File         scoFile  = FileIOUtils.openFile(distDir+ System.getProperty("file.separator")+
                                                   serviceType+"."+serviceName+".sco");

      RandomAccessFile artifact = new RandomAccessFile(scoFile,"rw");
      FileChannel afc = artifact.getChannel();
      FileLock flock = afc.lock();
      BufferedInputStream bis         = new BufferedInputStream(new FileInputStream(artifact.getFD()));
      // The buffer is sized from the file length cast to int and filled by one read call; the lock
      // and streams are released before deserializing.
      byte[] bytes        = new byte[(int)scoFile.length()];

      bis.read(bytes);

      flock.release();
      bis.close();
      artifact.close();

      ServiceConfigurationObject sco = (ServiceConfigurationObject)
          getContext().getXSerializer().deserialize("ServiceConfiguration",bytes);
      sco.setTransient(transientService);
      sco.setFabricComponent(receiver);

      logInfo("Service Configuration '"+serviceType+"."+serviceName+"' loaded from '"+
              distDir+"'...");

      return sco;

    } catch ( Exception ex ) {
        throw new ServiceConfigurationException(ex);
    }

  } // loadConfigurationObject()...


  /**
   * Unlike the other repository methods, this one rejects null arguments before touching the
   * context.
   */
  public static void removeConfigurationObject(String serviceName, String serviceType)
    throws ServiceConfigurationException {

    if ( serviceName==null ) {
      throw new ServiceConfigurationException("Null service name specified.");
    }

    if ( serviceType==null ) {
      throw new ServiceConfigurationException("Null service type specified.");
    }

    checkContext();
    checkBoundRepository(getContext());

    logDebug("Removing Service Configuration '"+serviceType+"."+serviceName+"'...");

    try {
      repositoryContext.beginXact(getContext(),getContext().getRepositoryContextTxTimeout());
      repositoryContext.removeService(serviceName,serviceType);
      repositoryContext.commitXact();

    } catch ( Exception ex ) {
      repositoryContext.abortXactSafe();
      throw new ServiceConfigurationException(ex);
    }

    logInfo("Service Configuration '"+serviceType+"."+serviceName+"' removed." );

  } // removeConfigurationObject()...



//
// Protected
//

  protected static ClassLoader lookupClassLoader(ServiceConfigurationObject sco)
    throws ServiceConfigurationException {

    // Needs the service type and the attached component set by the create and load methods; type
    // echo looks up package service.echo, with the transient flag passed along to the registry
    // lookup.
    if ( sco.getServiceType()==null ) {
      throw new ServiceConfigurationException("Invalid or null parameter specified.");
    }

    checkContext();

    String pkgName = PackageType.service.name()+"."+sco.getServiceType();

    ClassLoader loader = sco.getFabricComponent().getPackageManifestManager().
        getLoaderRegistry().lookupClassLoader(pkgName,sco.isTransient());

    // A null loader is turned into an exception, so callers never receive null.
    if ( loader==null ) {
      throw new ServiceConfigurationException("Invalid loader for package '"+pkgName+
                                              "'. Make sure package is properly loaded.");
    }

    return loader;

  } // lookupClassLoader()...


  protected static void logError(String msg) {
    // The log helpers tag messages with this class for the Trace logger.
    Trace.logError(ServiceConfigurationFactory.class, msg);
  }

  protected static void logInfo(String msg) {
    Trace.logInfo(ServiceConfigurationFactory.class, msg);
  }

  protected static void logDebug(String msg) {
    Trace.logDebug(ServiceConfigurationFactory.class, msg);
  }

} // class ServiceConfigurationFactory...
