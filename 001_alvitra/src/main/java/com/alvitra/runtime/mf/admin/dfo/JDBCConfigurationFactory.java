package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.runtime.mf.admin.pkg.PackageStore;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.globals.GlobalVariablesResolverImpl;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * The JDBC Configuration Factory class.
 */
public class JDBCConfigurationFactory extends AbstractRuntimeFactory {

    /** The prototype factory connection name .*/
  public static final String PROTOTYPE = "prototype";  // JDBC Factory prototype
  /** If true the JDBC Connection Factory Wizard page with connection panel is shown on Finish button. */
  public static final String SHOW_CONNECTION_PANEL = "wizard.jdbc.connection.panel.show";
  /** The default connection factory which is used to preload connection panel on JDBC Wizard page. */
  public static final String DEFAULT_CONNECTION_FACTORY = "wizard.jdbc.connection.factory.default";
  /** The configuration skips creation process and immediately moves to Use mode. */
  public static final String CONFIG_EXISTS = "wizard.jdbc.config.exists";

  /**
   * Static and replaced by every constructor call, so all static methods use whichever context was
   * passed to the most recent instance.
   */
  private static RepositoryContext repositoryContext = null;

  /**
   * Public constructor.
   *
   * @param repositoryContext The repository context.
   */
  public JDBCConfigurationFactory(RepositoryContext repositoryContext) {
    // Set global repository context object.
    JDBCConfigurationFactory.repositoryContext = repositoryContext;
  }

  /**
   * Creates JDBC factory object and initializes JDBC driver.
   *
   * @param fabricComponent The runtime context implementing the FabricComponent interface.
   * @param factoryName The connection name.
   * @param factoryType The connection type name.
   * @param jdbcDriverClassName The JDBC driver class name.
   * @param url The database URL.
   * @param transientProperty The boolean property indicating temporal or persistent factory.
   * @return The JDBC factory object created.
   *
   * @throws JDBCConfigurationException
   * @throws RuntimeContextException
   */
  public static JDBCFactory createFactory(
               FabricComponent fabricComponent,
               String factoryName,
               String factoryType,
               String jdbcDriverClassName,
               String url,
               boolean transientProperty)
               throws  JDBCConfigurationException,
                       RuntimeContextException {
    return createFactory(fabricComponent, factoryName, factoryType, jdbcDriverClassName, url, transientProperty, true);
  }

  /**
   * Creates JDBC factory object.
   *
   * @param fabricComponent The runtime context implementing the FabricComponent interface.
   * @param factoryName The connection name.
   * @param factoryType The JDBC Factory type name.
   * @param jdbcDriverClassName The JDBC driver class name.
   * @param url The database URL.
   * @param transientProperty The boolean property indicating temporal or persistent factory.
   * @param withDriverLoad If true the JDBC driver is initialized immediately.
   * @return The JDBC factory object created.
   *
   * @throws JDBCConfigurationException
   * @throws RuntimeContextException
   */
  public static JDBCFactory createFactory(
               FabricComponent fabricComponent,
               String factoryName,
               String factoryType,
               String jdbcDriverClassName,
               String url,
               boolean transientProperty,
               boolean withDriverLoad)
               throws  JDBCConfigurationException,
                       RuntimeContextException {

    // Fails before any object is built when no runtime context is available.
    checkContext();

    JDBCFactoryObject jdbcFactoryObject = new JDBCFactoryObject();

    jdbcFactoryObject.setFactoryType(factoryType);
    jdbcFactoryObject.setFactoryName(factoryName);
    jdbcFactoryObject.setJDBCDriverClassName(jdbcDriverClassName);
    jdbcFactoryObject.setUrl(url);
    jdbcFactoryObject.setTransient(transientProperty);
    // Set the fabric component context.
    jdbcFactoryObject.setFabricComponent(fabricComponent);
    // Initialize driver from component context.
    if(withDriverLoad) jdbcFactoryObject.initDriver(false);

    return jdbcFactoryObject;
  }

  /**
   * Creates default JDBC factory object.
   *
   * @param fabricComponent The runtime context implementing the FabricComponent interface.
   * @param factoryType The JDBC Factory type name.
   * @param jdbcDriverClassName The JDBC driver class name.
   * @param url The database URL.
   * @return The JDBC factory object created.
   *
   * @throws JDBCConfigurationException
   * @throws RuntimeContextException
   */
  public static JDBCFactory createDefaultFactory(FabricComponent fabricComponent,
                                               String factoryType,
                                               String jdbcDriverClassName,
                                               String url) throws JDBCConfigurationException, RuntimeContextException {
        // Default factories always use the fixed name PROTOTYPE, are always transient and always
        // load the driver.
        return createFactory(fabricComponent, PROTOTYPE, factoryType, jdbcDriverClassName, url, true);
  }

  /**
   * Saves JDBC factory in the configuration repository.
   *
   * @param dfo The JDBC factory object to save.
   * @throws JDBCConfigurationException
   */
  public static void saveFactoryObject(JDBCFactory dfo) throws  JDBCConfigurationException,
                                                          RuntimeContextException {
    checkContext();
    // Requires both a runtime context and a repository bound to it before a transaction is opened.
    checkBoundRepository(getContext());

    Trace.logDebug(JDBCConfigurationFactory.class, "Saving JDBC Factory '" + dfo.getFactoryType() + "." + dfo.getFactoryName() + "'...");

     try {
       // begin repository transaction
       repositoryContext.beginXact(getContext(), getContext().getRepositoryContextTxTimeout());
       repositoryContext.saveJDBCFactory(dfo);
       repositoryContext.commitXact();
     } catch (Exception ex) {
       // Any failure inside the transaction, including the commit itself, aborts it before being
       // wrapped, so no partial save stays open.
       repositoryContext.abortXactSafe();
       throw new JDBCConfigurationException(ex);
     }

    Trace.logInfo(JDBCConfigurationFactory.class, "JDBC Factory '" + dfo.getFactoryType() + "." + dfo.getFactoryName() +
                                                  "' saved.");
  }

  /**
   * Saves JDBC factory object definition in the working directory.
   *
   * @param workingDir The JDBC factory working directory.
   * @param dfo The JDBC factory object.
   * @throws JDBCConfigurationException
   */
  public static void saveFactoryObject(String workingDir, JDBCFactory dfo)
                              throws  JDBCConfigurationException,
                                      RuntimeContextException {
    String wType = "JDBCFactory";

    checkContext();

    Trace.logDebug(JDBCConfigurationFactory.class, "Saving JDBC Factory '" + dfo.getFactoryType() + "." + dfo.getFactoryName() +
                                               "' to '" +  workingDir + "'...");

    try {
      XSerializer xf = getContext().getXSerializer();

      // The file name is "<type>.<name>.dfo" under the working directory, e.g. type "oracle" and
      // name "orders" give "oracle.orders.dfo". The loader builds the same name, so both must keep
      // this order.
      String fileName = workingDir + System.getProperty("file.separator") + dfo.getFactoryType() + "." + dfo.getFactoryName() + ".dfo";
      String xdoc = xf.serialize(dfo);

      File dfoFile = FileIOUtils.newFile(fileName);
      RandomAccessFile artifact = new RandomAccessFile(dfoFile, "rw");
      FileChannel afc = artifact.getChannel();
      // Holds an exclusive lock on the whole file while the document is written, so a concurrent
      // loadFactoryObject on the same path, which also locks, never reads a half-written
      // definition.
      FileLock flock = afc.lock();
      // Writes one byte per char, keeping only the low eight bits of each, so the serialized
      // document is byte-exact only while it has no characters above that range. The file is not
      // truncated first, so a shorter document leaves the tail of an older, longer one after it.
      artifact.writeBytes(xdoc);
      // Forces the bytes to the storage device before the lock is released, so a reader that takes
      // the lock next sees the complete content.
      artifact.getFD().sync();
      // Release lock.
      flock.release();
      // Release and close run only on the success path. If serialize, lock or write throws, the
      // file stays open until the exception is wrapped and rethrown.
      artifact.close();
    } catch (Exception ex) {
      throw new JDBCConfigurationException(ex);
    }

    Trace.logInfo(JDBCConfigurationFactory.class, "JDBC Factory '" + dfo.getFactoryType() + "." + dfo.getFactoryName() +
                                              "' saved to '" + workingDir + "'.");
  }

  /**
   * Loads JDBC factory object from the file system.
   *
   * @param fabricComponent The runtime context implementing the FabricComponent interface.
   * @param workingDir The working directory.
   * @param factoryName The JDBC factory name.
   * @param factoryType The JDBC factory type name.
   * @param isTransient The boolean property indicating temporal or persistent factory.
   * @return The JDBC factory object.
   * @throws JDBCConfigurationException
   * @throws RuntimeContextException
   */
  public static JDBCFactory loadFactoryObject(FabricComponent fabricComponent,
                                             String workingDir,
                                             String factoryName,
                                             String factoryType,
                                             boolean isTransient) throws JDBCConfigurationException,
                                                                            RuntimeContextException {

    Trace.logDebug(JDBCConfigurationFactory.class, "Loading JDBC Factory '" + factoryType + "." + factoryName + "'...");

    final String wType = JDBCFactoryObject.class.getName();
    checkContext();

    try {
      XSerializer xf = getContext().getXSerializer();
      File dfoFile = FileIOUtils.openFile(workingDir + System.getProperty("file.separator") + factoryType + "." +
                                        factoryName + ".dfo");
      // Opened read-write although it is only read, because FileChannel.lock() takes an exclusive
      // lock and that needs a writable channel.
      RandomAccessFile artifact = new RandomAccessFile(dfoFile, "rw");
      FileChannel afc = artifact.getChannel();
      FileLock flock = afc.lock();
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(artifact.getFD()));
      // The buffer is sized from the file length cast to int, so the file must be under 2 GB. A
      // single read call fills it, which relies on the stream delivering the whole file at once.
      byte[] bytes = new byte[(int) dfoFile.length()];
      bis.read(bytes);
      flock.release();
      bis.close();
      artifact.close();
      // The serializer's own class loader is swapped for the thread context loader only while
      // deserializing, so classes visible to the caller resolve. It is restored afterwards, but
      // not if deserialize throws.
      ClassLoader loader = xf.getClassLoader();
      xf.setClassLoader(Thread.currentThread().getContextClassLoader());
      // The cast assumes the document was written from a JDBCFactoryObject, as saveFactoryObject
      // with a working directory does.
      JDBCFactoryObject dfo = (JDBCFactoryObject) xf.deserialize("JDBCFactory", bytes);
      xf.setClassLoader(loader);
      // The transient flag and fabric component are not taken from the file. They are set after
      // loading, so the caller's values always win.
      dfo.setTransient(isTransient);
      dfo.setFabricComponent(fabricComponent);
      Trace.logInfo(JDBCConfigurationFactory.class, "JDBC Factory '" + dfo.getFactoryType() + "." + dfo.getFactoryName() + "' loaded.");
      return dfo;
    } catch (Exception ex) {
      throw new JDBCConfigurationException(ex);
    }
  }

  /**
   * Load JDBC factory object parameter from configuration repository.
   *
   * @param fabricComponent The fabric component context.
   * @param scoParameterValue The JDBC factory object parameter.
   * @return The JDBC factory object.
   * @throws JDBCConfigurationException
   * @throws RuntimeContextException
   */
  public static JDBCFactory loadJDBCFactory(FabricComponent fabricComponent,
                                     JDBCFactoryPropertyValue scoParameterValue)
                                     throws JDBCConfigurationException, RuntimeContextException {

    // Rejected before the context checks, so a null parameter never opens a transaction.
    if(scoParameterValue == null)
      throw new JDBCConfigurationException("Null factory parameter specified.");

    checkContext();
    checkBoundRepository(getContext());

    try {
      // begin repository transaction
      repositoryContext.beginXact(getContext(), getContext().getRepositoryContextTxTimeout());
      JDBCFactory factory = repositoryContext.loadJDBCFactory(scoParameterValue);
      // Set the fabric component.
      ((JDBCFactoryObject)factory).setFabricComponent(fabricComponent);
      repositoryContext.commitXact();
      return factory;
    } catch (Exception ex) {
      repositoryContext.abortXactSafe();
      throw new JDBCConfigurationException(ex);
    }

  }

  /**
   * Checks whether JDBC Factory exists.
   *
   * @param factoryName The JDBC Factory name.
   * @param factoryType The JDBC Factory type.
   * @return True if the JDBC Factory exists, false otherwise.
   * @throws RepositoryException
   * @throws JDBCConfigurationException
   */
  public static boolean existsJDBCFactory(String factoryName, String factoryType)
                                                throws RepositoryException, JDBCConfigurationException {

    boolean exists;

    checkContext();
    checkBoundRepository(getContext());

    try {
      // begin repository transaction
      repositoryContext.beginXact(getContext(), getContext().getRepositoryContextTxTimeout());
      exists = repositoryContext.existsJDBCFactory(factoryName, factoryType);
      repositoryContext.commitXact();
    } catch (Exception ex) {
      repositoryContext.abortXactSafe();
      throw new JDBCConfigurationException(ex);
    }

    return exists;
  }

  /**
   * Loads JDBC factory from configuration repository.
   *
   * @param fabricComponent The runtime context implementing the FabricComponent interface.
   * @param factoryName The JDBC factory name.
   * @param factoryType The JDBC factory type.
   * @return The JDBC factory object.
   * @throws RepositoryException
   * @throws JDBCConfigurationException
   * @throws RuntimeContextException
   */
  public static JDBCFactory loadFactoryObject(FabricComponent fabricComponent,
                                             String factoryName,
                                             String factoryType,
                                             boolean isTransient) throws RepositoryException,
                                                                         JDBCConfigurationException,
                                                                         RuntimeContextException {

    Trace.logDebug(JDBCConfigurationFactory.class, "Loading JDBC Factory '" + factoryType + "." + factoryName + "'...");

    checkContext();
    checkBoundRepository(getContext());

    try {
      // begin repository transaction
      repositoryContext.beginXact(getContext(), getContext().getRepositoryContextTxTimeout());
      JDBCFactoryObject dfo = (JDBCFactoryObject) repositoryContext.loadJDBCFactory(factoryName, factoryType);
      dfo.setTransient(isTransient);
      dfo.setFabricComponent(fabricComponent);
      // Logged before the commit, so a commit failure can follow this message. The name is written
      // as "<name>.<type>", the reverse of the file-name order.
      Trace.logInfo(JDBCConfigurationFactory.class, "JDBC Factory '" + factoryName + "." + factoryType + ".dfo' loaded.");
      repositoryContext.commitXact();
      return dfo;
    } catch (Exception ex) {
      repositoryContext.abortXactSafe();
      throw new JDBCConfigurationException(ex);
    }
  }

  /**
   * Loads JDBC factory from the repository, resolves its global variables and
   * registers the class loader of its package if one exists.
   *
   * @param fabricComponent The fabric component context.
   * @param factoryName The JDBC factory name.
   * @param factoryType The JDBC factory type.
   * @return The JDBC factory.
   * @throws Exception
   */
  public static JDBCFactory getJDBCFactory(FabricComponent fabricComponent,
                                         String factoryName,
                                         String factoryType) throws Exception {

    // Always loaded as non-transient, so lookupClassLoader later asks for the persistent loader of
    // the package.
    JDBCFactoryObject jdbcFactory = (JDBCFactoryObject)loadFactoryObject(fabricComponent, factoryName, factoryType, false);
    // resolve global variables on factory level
    jdbcFactory = (JDBCFactoryObject)new GlobalVariablesResolverImpl(VariableFactory.getGlobalVariables()).
                                       resolveVariables(jdbcFactory);
    // find the package for JDBC Factory if registered
    String pkgName;
    // The package key is the factory type, so all factories of one type share one jdbc package and
    // class loader.
    if(PackageStore.existsPackage(PackageType.jdbc, factoryType)) {
      pkgName = com.alvitra.repository.pkg.Package.getFullName(PackageType.jdbc, factoryType);
      Trace.logInfo(JDBCConfigurationFactory.class, "Package '" + pkgName + "' found for JDBC Factory '" + jdbcFactory.getFullName() +"'.");
      PackageManifestManager manifestManager = fabricComponent.getPackageManifestManager();
      // at runtime check whether source package exists in RPM, in design mode we load any package
      if(fabricComponent instanceof RuntimeContext &&
         !manifestManager.existsPackage(pkgName)) {
        throw new JDBCConfigurationException("Package '" + pkgName + "' does not exist in Runtime Package Manifest.");
      }
      // get source package from repository and register it using RPM component
      try {
        // begin package store transaction
        PackageStore.beginXact(fabricComponent);
        com.alvitra.repository.pkg.Package pkg =
        PackageStore.loadPackage(PackageType.jdbc, factoryType);
        // Registers the loader only once per package name, so repeated lookups of factories of the
        // same type reuse the existing loader.
        if(!manifestManager.getLoaderRegistry().isPackageRegistered(pkgName)) {
          manifestManager.getLoaderRegistry().registerClassLoader(pkg, PackageStore.loadPackageURLs(pkg), true, true);
        }
        PackageStore.commitXact();
      } catch (Exception exception) {
        PackageStore.abortXact();
        // The original exception is rethrown unwrapped after the package transaction is aborted,
        // which is why this method declares Exception.
        throw exception;
      }
    }
    else {
      Trace.logInfo(JDBCConfigurationFactory.class, "Specific package for JDBC Factory '" + jdbcFactory.getFullName() +"' not found.");
    }

    return jdbcFactory;
  }

  /**
   * Remove JDBC factory object definition from the repository.
   *
   * @param factoryName The JDBC factory name.
   * @param factoryType The JDBC factory type.
   * @throws JDBCConfigurationException
   */
  public static void removeFactoryObject(String factoryName,
                                         String factoryType) throws JDBCConfigurationException,
                                                                    RuntimeContextException {

    // Both parts of the key are checked before the context, so a null never reaches the
    // repository.
    if(factoryName == null)
      throw new JDBCConfigurationException("Null JDBC factory name specified.");

    if(factoryType == null)
      throw new JDBCConfigurationException("Null JDBC factory type specified.");

    checkContext();
    checkBoundRepository(getContext());

    Trace.logDebug(JDBCConfigurationFactory.class, "Removing JDBC Factory '" + factoryName + "." + factoryType + ".dfo'...");

    try {
      // begin repository transaction
      repositoryContext.beginXact(getContext(), getContext().getRepositoryContextTxTimeout());
      repositoryContext.removeJDBCFactory(factoryName, factoryType);
      repositoryContext.commitXact();
    } catch (Exception ex) {
      repositoryContext.abortXactSafe();
      throw new JDBCConfigurationException(ex);
    }

    Trace.logInfo(JDBCConfigurationFactory.class, "JDBC Factory '" + factoryName + "." + factoryType + ".dfo' removed.");
  }

  /**
   * Finds class loader for the connection.
   *
   * @param dfo The reference to the JDBC factory object.
   * @return The classloader object found (or default).
   * @throws RuntimeContextException
   * @throws JDBCConfigurationException
   */
  protected static ClassLoader lookupClassLoader(JDBCFactoryObject dfo)
                                                              throws RuntimeContextException,
                                                                 JDBCConfigurationException {


    if(dfo.getFactoryType() == null)
      throw new JDBCConfigurationException("Invalid or null parameter specified.");

    checkContext();
    // determine package name for the factory class loader
    String pkgName = PackageType.jdbc.name() + "." + dfo.getFactoryType();
    // look up class loader in the manifest manager loader registry
    ClassLoader loader = dfo.getFabricComponent().getPackageManifestManager().getLoaderRegistry().
                            lookupClassLoader(pkgName, dfo.isTransient());
    // With no package loader registered for the type, the context's system class loader chain is
    // used, so the driver must then be on the system class path.
    if(loader == null) {
      Trace.logDebug(JDBCConfigurationFactory.class, "System class loader will be used for JDBC Factory '" + dfo.getFullName() + "'.");
      loader = getContext().getSystemClassLoaderChain();
    }

    return loader;
  }

    /**
     * Creates JDBC connection from JDBC Factory object specified.
     *
     * @param factoryType The JDBC factory type.
     * @param factoryName The JDBC factory name.
     * @return The JDBC database connection.
     */
    public static DatabaseConnection createConnection(String factoryType, String factoryName) throws Exception {

        // Uses the current runtime context as the fabric component and loads the factory through
        // the repository on every call, so each connection re-reads the definition and re-resolves
        // its variables.
        DatabaseConnection cnn = getJDBCFactory(getContext(),
                                            factoryName,
                                            factoryType).createConnection();
        return cnn;
    }

  /**
   * Creates JDBC connection from JDBC Factory object specified.
   *
   * @param factoryType The JDBC factory type.
   * @param factoryName The JDBC factory name.
   * @param connectionName The JDBC connection name.
   * @param userName The connection user name.
   * @param password The connection password.
   * @return The JDBC database connection.
   */
  public static DatabaseConnection createConnection( String factoryType, String factoryName,
                                                  String connectionName, String userName, String password )
                                                                                        throws Exception
  {

    // Same lookup as above, with the connection name and credentials passed to the factory.
    DatabaseConnection cnn = getJDBCFactory(getContext(),
                                        factoryName,
                                        factoryType).createConnection(connectionName, userName, password);
    return cnn;
  }

}
