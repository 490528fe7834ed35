package com.alvitra.sef.dataspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceLogger;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.persist.DataspaceStoreProperties;
import com.alvitra.ds.session.DataspaceSessionInfo;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.dispatcher.AbstractDataspaceManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.utils.RepositoryUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * This class implements the dataspace manager, which loads and manages all Dataspaces in the Fabric.
 */
public class DataspaceManager extends AbstractDataspaceManager
  {
    /** Prescribed root of dataspace classes. */
    public static final String DATASPACE_CONTEXT    = "/sys/dataspace/";

    /**
     * Name of the system dataspace; it is not referenced anywhere in this class.
     */
    public static final String SYSTEM_DATASPACE     = "SDS";

    /** Default dataspace store name. */
    protected static final String DEFAULT_STORE_NAME    = "DataspaceStore";

    /** Default dataspace store class name. */
    protected static final String DEFAULT_STORE_CLASS   = "com.alvitra.ds.DataspaceStore";

    /** Whether or not this object has been bound by RuntimeContext. */
    protected transient boolean isBound = false;


    /**
     * The single active store; it stays null until initStore() runs, and methods that skip the
     * null check will throw if called before then.
     */
    protected Store store = null;

    /**
     * Handed to the store in initStore() just before create(), so setDefaultLogger must be called
     * before init() to take effect.
     */
    private transient DataspaceLogger defaultLogger = null;


    /*=========================================================================================
      PACKAGE PRIVATE METHODS
     =========================================================================================*/

    /**
     * Constructs an instance of <code>DataspaceManager</code>. No access to
     * the RuntimeContext can be made from the DataspaceManager constructor.
     */
    protected DataspaceManager ()
      {
        super();
      }



    /*=========================================================================================
      PUBLIC METHODS
     =========================================================================================*/


    /**
     * Initializes the Dataspace manager. Must be done after RuntimeContext has attached.
     */
    public void init()
      {
        // Failures are logged rather than thrown, so callers learn of them only through isBound
        // staying false and later assertState() errors.
        try
          {
            Trace.logDebug(this, "Initializing dataspace manager...");

            // Check context of dataspace store.
            checkContext(DATASPACE_CONTEXT, "dataspace");

            // Initialize dataspace store.
            initStore();

            // House cleaning.
            this.isBound = true;

            Trace.logDebug(this, "Dataspace manager initialized.");
          }
        catch (DataspaceManagerException error)
          {
            Trace.logException(DataspaceManager.class, error, true);
            Trace.logError(DataspaceManager.class, "Initialization of dataspace manager failed.");
            this.isBound = false;
          }

      }



    /**
     * Opens the store if one was loaded; a failure clears isBound, so later guarded calls fail
     * with error 2007.
     */
    public void open()
      {
        try
          {
            Trace.logDebug(this, "Opening dataspace store...");

            // Open the dataspace store
            if(store != null)
              store.open();

            Trace.logDebug(this, "Dataspace store opened.");
          }
        catch (DataspaceManagerException error)
          {
            Trace.logException(DataspaceManager.class, error, true);
            Trace.logError(DataspaceManager.class, "Opening of dataspace store failed.");
            this.isBound = false;
          }

      }



    /**
     * Initializes the store. Registers the default dataspace store if it is not registered already.
     */
    private void initStore() throws DataspaceManagerException
      {
        // Check to see if we were provisioned with a dataspace store
        // as part of the manifest package. If not, then we register
        // the default one that comes with infrastructure.
        if( ! isDataspaceStoreRegistered(DEFAULT_STORE_NAME, false) )
          {
            // The default store class is resolved through the manifest class loader, so a store
            // shipped in a manifest package can be found.
            ClassLoader loader = getContext().getPackageManifestManager().getManifestClassLoader();
            Class<?> defaultStoreClass;

            try
              {
                defaultStoreClass = ClassUtils.loadClass(DEFAULT_STORE_CLASS, loader);
              }
            catch (ClassNotFoundException error)
              {
                defaultStoreClass = null;
              }

            // ClassNotFoundException is folded into a null class so both cases produce the same
            // 2002 error.
            if (defaultStoreClass == null)
              throw new DataspaceManagerException(2002, "Registering of default dataspace store failed. Cause: store class is not in CLASSPATH.");

            // Passes false because isBound is not yet set during init(); asserting state here
            // would always fail.
            store = registerStore(defaultStoreClass, false);
          }

        // Is a specific Dataspace Store specified?
        String storeName = getStoreName();

        // getStoreName() currently always returns null, so the default store name is always used.
        if (storeName == null)
          storeName = DEFAULT_STORE_NAME;

        // The store is looked up again by name even after registration, so the instance used is
        // the one bound in the repository and then initialized by loadDataspaceStore.
        store = loadDataspaceStore(storeName);
        store.setDefaultLogger(defaultLogger);
        store.create();
      }




    // No specific dataspace store name is configured, so the default store is used.
    private String getStoreName()
    {
        // Returning null selects DEFAULT_STORE_NAME in initStore().
        return null;
    }



    /**
     * Acquires the reference context of a dataspace store.
     * If the reference context does not exist, then it is
     * created.
     */

    private void checkContext(String contextPath, String name) throws DataspaceManagerException
      {
        // Idempotent: the context is created only when the lookup returns null, so repeated init()
        // calls leave an existing context untouched.
        try
          {
            ReferenceContext ctx = SemanticObjectReferenceStore.lookupReferenceContext( contextPath );

            if (ctx == null)
              {
                Trace.logDebug(DataspaceManager.class, "Creating " + name + " context...");

                // Creation is wrapped in its own transaction; the lookup above runs outside it.
                SemanticObjectReferenceStore.beginXact();
                SemanticObjectReferenceStore.createSubcontextFromNamespace( contextPath );
                SemanticObjectReferenceStore.commitXact();

                Trace.logDebug(DataspaceManager.class, "Context for " + name + " created.");
              }
          }
        catch (ObjectConfigurationException exception)
          {
            throw new DataspaceManagerException(2010, exception);
          }
      }




    /**
     * Creates a dataspace with the specified dataspace type, name, and scope
     * of event replication for the Fabric to which this is attached.
     * @param type The dataspace type.
     * @param name The name of the dataspace.
     * @param eventScope Scope of event replication.
     * @throws DataspaceManagerException
     */
    public void createDataspace (DataspaceType type, String name, EventScope eventScope) throws DataspaceManagerException
      {
        createDataspace(type, name, eventScope, null);
      }



    /**
     * Creates a dataspace with all attributes.
     * @param type The dataspace type.
     * @param name The name of the dataspace.
     * @param eventScope Scope of event replication.
     * @param authorization authorization code
     * @throws DataspaceManagerException
     */
    public void createDataspace (DataspaceType type, String name, EventScope eventScope, String authorization) throws DataspaceManagerException
      {
        // Guard before touching the security manager; the private overload checks the state again.
        assertState();

        try
          {
            // Get principal user information
            String runtimeUserName = getContext().getDeploymentDescriptor().getSecurityPrincipal();
            // The dataspace owner is the runtime's security principal, not the caller.
            User runtimeUser = getContext().getSecurityManager().lookupUser(runtimeUserName);

            // Create dataspace
            createDataspace(type, name, eventScope, runtimeUser, authorization);
          }
        catch (SecurityManagerException error)
          {
            throw new DataspaceManagerException(2002, "Creation of dataspace '" + name + "' failed.", error);
          }

      }


    /**
     * These JDBC accessors have no state guard and fail with a NullPointerException if the store
     * was never loaded.
     */
    public Connection getJDBCConnection (String username, String password) throws SQLException
      {
        return store.getJDBCConnection(username, password);
      }

    public Connection getJDBCConnection (String dataspaceName, SecurityContext sc) throws SQLException
      {
        return store.getJDBCConnection(dataspaceName, sc);
      }

    public Connection getJDBCConnection (String dataspaceName, SecurityContext sc, BaseStoreProperties props) throws SQLException
      {
        return store.getJDBCConnection(dataspaceName, sc, props);
      }


    /**
     * Creates a dataspace on behalf of the specified user.
     * @param type The dataspace type.
     * @param name The name of the dataspace.
     * @param eventScope Scope of event replication.
     * @param user User that will become owner of the dataspace.
     * @param authorization authorization code
     * @throws DataspaceManagerException
     */
    private void createDataspace(DataspaceType type, String name, EventScope eventScope, User user, String authorization) throws DataspaceManagerException
      {
        assertState();

        // Create the Dataspace
        this.store.createDataspace(type, name, eventScope, user, authorization);
      }


    /**
     * Removes a dataspace from the Fabric.
     * @param name The dataspace name to delete.
     * @throws DataspaceManagerException
     */
    public void dropDataspace (String name) throws DataspaceManagerException
      {
        // Defaults: cascade is true and force is false, so an open dataspace is not dropped.
        dropDataspace(name, true, false);
      }


    /**
     * Removes a dataspace from the Fabric.
     * @param name The dataspace name to delete.
     * @param cascade Should all objects belonging to schema be deleted?
     * @param force Should dataspace be deleted even if it is open.
     * @throws DataspaceManagerException
     */
    public void dropDataspace (String name, boolean cascade, boolean force) throws DataspaceManagerException
      {
        assertState();

        try
          {
            // Get principal user information
            String runtimeUserName = getContext().getDeploymentDescriptor().getSecurityPrincipal();
            User runtimeUser = getContext().getSecurityManager().lookupUser(runtimeUserName);

            // Delete the dataspace
            dropDataspace(name, runtimeUser, cascade, force);
          }
        catch (SecurityManagerException error)
          {
            throw new DataspaceManagerException(2002, "Dropping of dataspace '" + name + "' failed.", error);
          }
      }



    /**
     * Deletes a dataspace through the dataspace store.
     * @param name The dataspace name to delete.
     * @param cascade Should all objects belonging to schema be deleted?
     * @param force Should dataspace be deleted even if it is open.
     * @throws DataspaceManagerException
     */
    private void dropDataspace (String name, User user, boolean cascade, boolean force) throws DataspaceManagerException
      {
        // The existence check goes through lookup(), which asserts state again; a missing
        // dataspace raises error 2011 before the store is called.
        assertState();

        // Make sure the dataspace exists.
        DataspaceComponent dataspaceComp = this.lookup(name);

        // Delete the dataspace if it exists.
        if (dataspaceComp != null)
          {
            store.dropDataspace(name, user, cascade, force);
          }
        else
          {
            throw new DataspaceManagerException(2011, "Dataspace '" + name + "' does not exist.");
          }
      }


    /**
     * Opens the specified dataspace.
     * @param dataspaceName The dataspace to open.
     * @param assertedUserName The user making the request.
     * @throws DataspaceManagerException
     */
    public void openDataspace(String dataspaceName, String assertedUserName) throws DataspaceManagerException
      {
        assertState();

        store.openDataspace(dataspaceName, assertedUserName);
      }


    /**
     * Closes the specified dataspace.
     * @param dataspaceName The dataspace to close.
     * @param assertedUserName The user making the request.
     * @throws DataspaceManagerException
     */
    public void closeDataspace(String dataspaceName, String assertedUserName) throws DataspaceManagerException
      {
        assertState();

        store.closeDataspace(dataspaceName, assertedUserName);
      }


    /**
     * Initializes the specified dataspace for use.
     * @param dataspaceName The dataspace to initialize.
     * @param assertedUserName The user making the request.
     * @throws DataspaceManagerException
     */
    public void initDataspace(String dataspaceName, String assertedUserName) throws DataspaceManagerException
      {
        assertState();

        store.initDataspace(dataspaceName, assertedUserName);
      }


    /**
     * Destroys the specified dataspace.
     * @param dataspaceName The dataspace to destroy.
     * @param assertedUserName The user making the request.
     * @throws DataspaceManagerException
     */
    public void destroyDataspace(String dataspaceName, String assertedUserName) throws DataspaceManagerException
      {
        assertState();

        store.destroyDataspace(dataspaceName, assertedUserName);
      }


    /**
     * Checks to see if the dataspace store provider is registered in the Fabric.
     * @param providerName The dataspace store provider to search for.
     * @return Returns <i>true</i> if the dataspace store provider is registered,
     * and <i>false</i> if it has not been registered yet.
     * @throws DataspaceManagerException
     */
    public boolean isDataspaceStoreRegistered(String providerName) throws DataspaceManagerException
      {
        return isDataspaceStoreRegistered(providerName, true);
      }


    /**
     * Checks to see if the dataspace store provider is registered in the Fabric.
     * @param providerName The dataspace store provider to search for.
     * @param chk Whether the manager state should be asserted first.
     * @return Returns <i>true</i> if the dataspace store provider is registered,
     * and <i>false</i> if it has not been registered yet.
     * @throws DataspaceManagerException
     */
    protected boolean isDataspaceStoreRegistered(String providerName, boolean chk) throws DataspaceManagerException
      {
        // chk is false only on internal paths such as initStore, which run before isBound is true.
        if (chk)
          assertState();

        boolean registered = false;

        try
          {
            // The reference context is switched inside a transaction before the name lookup,
            // because lookup() resolves names relative to the current context.
            SemanticObjectReferenceStore.beginXact();

            // Attach to dataspace context
            ReferenceContext ref = SemanticObjectReferenceStore.lookupReferenceContext(DATASPACE_CONTEXT);
            SemanticObjectReferenceStore.setReferenceContext(ref);

            // Does the provider exist?
            Store provider = (Store)SemanticObjectReferenceStore.lookup(providerName);

            if (provider != null)
              registered = true;

            SemanticObjectReferenceStore.commitXact();

            return registered;
          }

        catch (ObjectConfigurationException ex)
          {
            // Repository failures surface as an unchecked RuntimeException here, unlike the 2010
            // error thrown by listRegisteredStores.
            throw new RuntimeException(ex);
          }
      }


    /**
     * Lists all dataspace store providers that are registered within the Fabric.
     * @return Returns a list of store providers for the Fabric.
     * @throws DataspaceManagerException
     */
    public List<String> listRegisteredStores() throws DataspaceManagerException
      {
        assertState();

        try
          {
            SemanticObjectReferenceStore.beginXact();

            // Attach to dataspace context
            ReferenceContext ref = SemanticObjectReferenceStore.lookupReferenceContext(DATASPACE_CONTEXT);
            SemanticObjectReferenceStore.setReferenceContext(ref);

            // Obtain list of registered providers
            List<String> providers = SemanticObjectReferenceStore.listBoundNames(null);

            SemanticObjectReferenceStore.commitXact();

            return providers;
          }
        catch (ObjectConfigurationException exception)
          {
            throw new DataspaceManagerException(2010, exception);
          }

      }


    /**
     * Looks up a dataspace within this instance.
     * @param name The name of the dataspace.
     * @return Returns the DataspaceComponent object identified by its name.
     */
    public DataspaceComponent lookup (String name) throws DataspaceManagerException
      {
        assertState();

        return store.lookup(name);
      }


    /**
     * Indicates whether or not the specified dataspace exists in the Fabric.
     * @param name The name of the dataspace.
     * @return Returns <i>true</i> if the dataspace exists, otherwise <i>false</i> is returned.
     */
    public boolean existsDataspace (String name) throws DataspaceManagerException
      {
        // True exactly when the store's lookup returns non-null; it throws if the manager is not
        // bound.
        return lookup(name) != null;
      }


    /**
     * Registers the dataspace store provider with the server. This must be
     * done before any dataspace components of this type can be loaded.
     * @param providerClass The dataspace store class.
     * @throws DataspaceManagerException
     */
    public Store registerStore(Class<?> providerClass) throws DataspaceManagerException
      {
        return registerStore(providerClass, true);
      }


    /**
     * Registers the dataspace store provider with the server. This must be
     * done before any dataspace components of this type can be loaded.
     * @param storeClass The dataspace store class.
     * @param chk Whether the manager state should be asserted first.
     * @throws DataspaceManagerException
     */
    protected Store registerStore(Class<?> storeClass, boolean chk) throws DataspaceManagerException
      {
        if (chk)
          assertState();

        // instantiateDataspaceStore returns null for a class that is not a Store, so
        // store.getName() would throw before the type check below is reached.
        Store store = instantiateDataspaceStore(storeClass);
        String storeName = store.getName();

        // The store must not be registered already.
        if (isDataspaceStoreRegistered(storeName, false))
          {
            throw new DataspaceManagerException(2013, "Dataspace store '" + storeClass.getSimpleName() + "' already registered.");
          }

        // Let's go ahead and register dataspace.
        Trace.logDebug(this, "Registering dataspace store class '" + storeClass.getName() + "'...");

        if (Store.class.isAssignableFrom(storeClass))
          {
            try
              {
                // Make sure that the store's semantic type is registered.
                SemanticType stype = store.getSemanticType();

                // Make sure type is registered.
                if (! getContext().getSemanticTypeCache().existsSemanticType(stype.getTypeName()))
                  TypeFactory.addSemanticType(stype);

                // Add it to the reference context.
                RepositoryUtils.bindObject(DATASPACE_CONTEXT, store);
                Trace.logDebug(this, "Dataspace store registered: " + store.getName());

                return store;
              }
            catch (ObjectConfigurationException exception)
              {
                throw new DataspaceManagerException(2010, exception);
              }
            catch (SemanticTypeFactoryException exception)
              {
                throw new DataspaceManagerException(2009, exception);
              }
          }
        else
          throw new DataspaceManagerException(5008, ErrorMessages.format("Object is not an instance of '%1$s'.", DatagramFactory.class.getName()));
      }


    /**
     * Unregisters the dataspace store provider from the Fabric.
     * @param providerName The dataspace store provider to be unregistered.
     * @throws DataspaceManagerException
     */
    public void unregisterStore (String providerName) throws DataspaceManagerException
      {
        // Checks state only; it unbinds nothing from the repository.
        assertState();
      }


    /**
     * Verifies whether or not the version of semantic type of the
     * provider matches the version in the type repository. If
     * there is a mismatch, then the store is re-registered with
     * the newer version of the type.
     */
    private void validateStore(String storeName) throws DataspaceManagerException
      {
        Trace.logDebug(this, "Validating dataspace store version for '" + storeName + "'...");

        // Uses the field context directly, unlike the getContext() calls elsewhere; this method is
        // not called within this class.
        SemanticType stype = context.getSemanticTypeCache().lookupSemanticType(storeName);

        try
          {
            ClassLoader loader = getContext().getPackageManifestManager().getManifestClassLoader();
            Class clazz = ClassUtils.loadClass(stype.getClassName(), loader);

            Store provider = instantiateDataspaceStore(clazz);

            // Versions match? If not, update.
            if (stype.getSerialVersionUID() != provider.getSerialVersionUID())
              {
                Trace.logDebug(this, "Warning: Serial Version mismatch for store '" + storeName + "'. Synchronizing...");
                // Order matters: the old type is removed before the new one is added, and the
                // store is re-registered last, once its type exists.
                unregisterStore(storeName);

                TypeFactory.removeSemanticType(stype.getTypeName(), true);
                TypeFactory.addSemanticType(provider.getSemanticType());

                registerStore(clazz);
              }

          }
        catch (ClassNotFoundException exception)
          {
            throw new DataspaceManagerException(2009, exception);
          }
        catch (SemanticTypeFactoryException exception)
          {
            throw new DataspaceManagerException(2009, exception);
          }

        Trace.logDebug(this, "Validation complete.");
      }


    /**
     * Creates an instance of the dataspace store and returns it.
     * @param storeClass The dataspace store class to be loaded.
     * @return Returns a dataspace store instance, or <code>null</code> if the
     * class is not a store.
     * @throws DataspaceManagerException
     */
    @SuppressWarnings("unchecked")
    protected Store instantiateDataspaceStore(Class storeClass) throws DataspaceManagerException
      {
        // Returns null, rather than throwing, when the class does not implement Store.
        Store store = null;

        if (Store.class.isAssignableFrom(storeClass))
          {
            try
              {
                // Instantiate the dataspace store.
                Trace.logDebug(this, "Instantiating dataspace store class '" + storeClass.getName() + "'...");

                Class[] parms = new Class[] {};
                Constructor c = ClassUtils.getConstructor(storeClass, parms);

                // Allows stores with non-public no-argument constructors; any failure, including a
                // missing constructor, becomes error 2002.
                c.setAccessible(true);
                store = (Store)c.newInstance();
              }
            catch (Exception exception)
              {
                throw new DataspaceManagerException(2002, "Instantiation of dataspace store failed.", exception);
              }
          }

        return store;
      }


    /**
     * Loads a dataspace store with the specified name.
     * @param name The dataspace store to load.
     * @throws DataspaceManagerException
     */
    protected Store loadDataspaceStore(String name) throws DataspaceManagerException
      {
        // Load the dataspace store
        Trace.logDebug(this, "Loading dataspace store '" + name + "'...");

        try
          {
            // The bound object is expected to be a Store, and the cast fails otherwise.
            Store store = (Store)RepositoryUtils.lookupObject(DATASPACE_CONTEXT, name);

            // Invoke the dataspace store so it finishes initializing itself.
            Trace.logDebug(this, "Initializing dataspace store instance...");

            Class[] args = new Class[] {RuntimeContext.class};
            // init(RuntimeContext) is found by reflection and made accessible, so a store can keep
            // this method non-public.
            Method init = ClassUtils.getMethod(store.getClass(), "init", args);

            init.setAccessible(true);
            Object[] parameters = new Object[] {getContext()};

            ClassUtils.invokeMethod(store, init, parameters);

            Trace.logDebug(this, "Dataspace store initialized: " + store.getName());

            // Return the store.
            return store;
          }
        catch (InvocationTargetException exception)
          {
            // The target's own exception is unwrapped so the 2002 error reports the real cause
            // instead of the reflection wrapper.
            throw new DataspaceManagerException(2002, "Loading of dataspace store '" + name + "' failed.", exception.getCause());
          }
        catch (UtilitiesException exception)
          {
            throw new DataspaceManagerException(2002, "Loading of dataspace store '" + name + "' failed.", exception);
          }
        catch (ObjectConfigurationException exception)
          {
            throw new DataspaceManagerException(2010, "Loading of dataspace store '" + name + "' failed.", exception);
          }

      }


    /**
     * Gets the properties attached to the dataspace store.
     * @return a DataspaceStoreProperties object of the dataspace store.
     */
    public DataspaceStoreProperties getDataspaceStoreProperties()
      {
        return this.store.getProperties();
      }


    /**
     * Obtains the state of the dataspace store.
     * @return Returns the state of the dataspace store.
     */
    public DataspaceStoreState getStoreState() throws DataspaceManagerException
      {
        assertState();

        return store.getStoreState();
      }


    /**
     * Closes the dataspace manager and its store.
     * @throws DataspaceManagerException
     */
    public void close() throws DataspaceManagerException
      {
        // No state guard; calling close() before a store is loaded throws a NullPointerException.
        Trace.logDebug(DataspaceManager.class, "Closing Dataspace Manager...");
        store.close();
        Trace.logDebug(DataspaceManager.class, "Dataspace Manager closed.");
      }


    /**
     * Ensures that all the resources are in place in order to attempt this method.
     * @throws DataspaceManagerException
     */
    private void assertState() throws DataspaceManagerException
      {
        // Context must be available.
        checkContext();

        // Dataspace Factory must be bound.
        if (! this.isBound)
          throw new DataspaceManagerException(2007, "Dataspace Framework is not bound.");
      }

    /**
     * Filters by enum identity; these listing methods skip assertState and need a loaded store.
     */
    public List<DataspaceComponent> getDataspacesByType (DataspaceType type)
      {
        List<DataspaceComponent> dss = new ArrayList<DataspaceComponent>();
        for (DataspaceComponent dsc : this.store.getDataspaceComponents())
          {
            if (dsc.getDataspaceType() == type)
              dss.add(dsc);
          }
        return dss;
      }


    public List<String> listDataspacesByType (DataspaceType type)
      {
        List<String> dss = new ArrayList<String>();
        for (DataspaceComponent dsc : this.store.getDataspaceComponents())
          {
            if (dsc.getDataspaceType() == type)
              dss.add(dsc.getName());
          }
        return dss;
      }


    public List<DataspaceComponent> getDataspaces ()
      {
        List<DataspaceComponent> dss = new ArrayList<DataspaceComponent>();
        // Returns a new mutable list, so callers cannot change the store's array through it.
        Collections.addAll(dss, store.getDataspaceComponents());
        return dss;
      }


    public List<String> listDataspaces ()
      {
        List<String> dss = new ArrayList<String>();

        for (DataspaceComponent dsc : this.store.getDataspaceComponents())
          dss.add(dsc.getName());

        return dss;
      }


    /* List all dataspace components in the global scope whose names do not
     * start with the name of this Fabric. This gets remote dataspaces.
     */
    public List<String> listRemoteDataspaces ()
      {
        List<String> remotes = new ArrayList<String>();

        // Any global dataspace whose name does not begin with this Fabric's name counts as remote.
        for (ComponentReference ref : getContext().getModerator().getComponents(EventScope.GLOBAL))
          {
            if (ref.getModel() == ComponentModel.DATASPACE &&
                ref.getName().startsWith(getContext().getName()) == false)
              {
                remotes.add(ref.getName());
              }
          }

        return remotes;
      }


    public List<DataspaceSessionInfo> getBlockedSessions ()
      {
        // Returns null, not an empty list, when no store has been loaded.
        if (this.store != null)
          return this.store.getBlockedSessions();

        return null;
      }


    public HashMap<Integer,List<String>> getSemanticTypeReferences (SemanticType stype)
      {
        // Object types for which references are collected.
        HashMap<Integer,List<String>> types = new HashMap<Integer,List<String>>();
        // Only these four object type keys are collected; references of any other type are
        // dropped. Each key maps to a list that is present even when empty.
        types.put(3, new ArrayList<String>());
        types.put(17, new ArrayList<String>());
        types.put(32, new ArrayList<String>());
        types.put(9, new ArrayList<String>());

        for (NameManager.ObjectName oname : this.store.getSemanticTypeReferences(stype))
          {
            if (types.containsKey(oname.type))
              {
                types.get(oname.type).add(oname.getSchemaQualifiedStatementName());
              }
          }

        return types;
      }
    /**
     * Registers a new semantic type with the Dataspace Store.
     * @param stype Semantic type to register.
     */
    public void addSemanticType (SemanticType stype)
      {
        // These semantic type operations quietly do nothing while no store is loaded.
        if (this.store != null)
          this.store.addSemanticType(stype);
      }


    /**
     * Unregisters a semantic type with the Dataspace Store.
     * @param typeName Fully qualified name of the type to unregister.
     */
    public void removeSemanticType (String typeName)
      {
        if (this.store != null)
          this.store.removeSemanticType(typeName);
      }


    public void checkSemanticTypes (List<SemanticType> stypes, boolean validate)
      {
        if (this.store != null)
          this.store.checkSemanticTypes(stypes, validate);
      }

    public void setDefaultLogger(DataspaceLogger defaultLogger)
      {
        this.defaultLogger = defaultLogger;
      }


    /**
     * Gets the fabric's timezone.
     * @return a TimeZone representing the fabric's timezone.
     */
    public TimeZone getTimezone()
      {
        return this.store.getTimeZone();
      }


    /**
     * Gets the character set of this store.
     * @return the character set used by this store.
     */
    public Charset getCCSID()
      {
        return this.store.getCCSID();
      }

    /**
     * Sets the fabric's timezone.
     * @param timeZone a TimeZone representing the fabric's timezone.
     */
    @Override
    public void setTimezone(TimeZone timeZone) throws DataspaceManagerException
    {
        // Delegates to the superclass, which passes the time zone to the store through
        // doSetTimezone.
        super.setTimezone (timeZone);
    }


    /**
     * Sets the timezone of the dataspace store.
     * @param tz a TimeZone representing the fabric's timezone.
     */
    @Override
    public void doSetTimezone(TimeZone tz)
      {
        this.store.setTimeZone(tz);
      }

    @Override
    public Store getStore()
    {
        return this.store;
    }

    public boolean isAllowedPath(String securePath)
    {
        // Assumes the store is a DataspaceStore; any other Store implementation causes a
        // ClassCastException here.
        return ((DataspaceStore)this.store).dataspaceLogger.getSecurePath(securePath) != null;
    }

  }
