/*
 * Serves every repository operation from one local TFCache that init builds from the environment
 * and properties: object references, semantic types, service and factory configurations, packages
 * and archives, global variables and a file-like artifact store. open creates or opens the cache's
 * storage and returns a random token that close, sudo and unsudo must present back. Nearly every
 * operation first runs checkOpened (write operations also allowedToXact), then delegates to the
 * cache and passes any failure through processException, which turns cache failures into
 * RepositoryException. The cache keeps a current reference context and a present working directory
 * that many calls share, so methods that switch either one save the old value and put it back in a
 * finally block. Service, factory and package listings are derived from entity names of the form
 * type.name.ext by the EntityHelper subclasses at the end of the class.
 */
package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.loader.LoadedPackagesProvider;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.AbstractRepositoryContext;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.UnsupportedCapabilityException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.LockType;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.filesystem.FSFile;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.listeners.RepositoryArtifactChangeListener;
import com.alvitra.repository.listeners.RepositoryStateChangeListener;
import com.alvitra.repository.object.Binding;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.pkg.PackageStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.advisory.RepositoryStateChangeAdvisory;
import com.alvitra.sdo.enums.RepositoryState;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.security.Groups;
import com.alvitra.sef.security.Organizations;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.Users;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;
import com.alvitra.tools.mnode.ManagedNodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * Owns one TFCache from init onward; the token issued by open, the saved pre-sudo user and the two
 * listeners are per-instance state, and the entity helper fields at the bottom reach the same
 * cache through this instance.
 */
public class MFContext extends AbstractRepositoryContext {
    
    /**
     * Cache object.
     */
    private TFCache cache;
    
    /**
     * Returns the cache built by init, or null if init has not yet completed the point where the
     * cache is created.
     */
    public TFCache getTFCache() {
        return cache;
    }
    
    /**
     * Flag indicating that context is open state.
     */
    private boolean isOpen = false;
    
    /**
     * Security token.
     */
    private long token = 0;
    
    /**
     * Temporary variable storing current user before sudo()
     */
    private String beforeSudoUser = null;
    
    /**
     * Assigned at most once by setRepositoryStateChangeListener; while it is null,
     * raiseRepositoryStateChangeAdvisory silently does nothing.
     */
    private RepositoryStateChangeListener rscListener;
    /**
     * Assigned at most once by setRepositoryArtifactChangeListener and also handed to the cache,
     * which receives the artifact change events.
     */
    private RepositoryArtifactChangeListener racListener;

    /**
     * Taken from the LOADED_PACKAGES_PROVIDER property in init; it is consulted before packages
     * are removed, updated or cleared so that packages it reports as loaded or registered are
     * refused or skipped.
     */
    private LoadedPackagesProvider loadedPackagesProvider;

    /**
     * Name that marks a type's prototype entity; the add*Type methods accept only objects with
     * this name, and EntityHelper.removeEntityType looks for the entity "type.prototype.ext".
     */
    public static final String PROTOTYPE = "prototype";
    /**
     * Suffix of service configuration entity names; clearServiceRepository strips it to recover
     * "type.name", and import/export build file names such as "Http.main.sco" from type, name and
     * this suffix.
     */
    public static final String SCO_EXT = ".sco";
    /**
     * Suffixes for transport, JDBC and client factory entities; each import/export pair builds its
     * file name as type + "." + name + suffix, and the matching helper strips the suffix when
     * listing.
     */
    private static final String TFO_EXT = ".tfo";
    private static final String DFO_EXT = ".dfo";
    private static final String CFO_EXT = ".cfo";
    /**
     * Only PackageHelper uses this suffix, stripping it so package entity names become
     * "type.name".
     */
    private static final String PKG_EXT = ".pkg";
    private static final String WCO_EXT = ".wco";
    
    /**
     * Initializes exactly once: rejects a second call with 4013, requires a local provider URL and
     * two objects in props, builds the cache, registers system table paths, sets the starting user
     * and applies optional I/O tuning values.
     */
    @Override
    public void init(HashMap<String, Object> env, HashMap<String, Object> props) throws RepositoryException {
        // The cache is assigned only after the URL and property checks pass, so a failure before
        // that point leaves it null and init may be tried again; once it is set, any further init
        // call fails here.
        if(cache != null) {
            throw new RepositoryException(4013, "MFContext is already initialized");
        }
        super.init(env, props);
        
        // Checks whether it is local instance.
        if(!getEnvironment().get("alvitra.naming.provider.url").equals("tlp://local")) {
            throw new RepositoryException(4010, "MFContext supports only 'tlp://local' as Provider URL. '"+getEnvironment().get("alvitra.naming.provider.url")+"' is specified.");
        }
        
        // Both the package loader registry and the loaded packages provider are mandatory; either
        // one missing ends init with code 4012 before any cache exists.
        PackageLoaderRegistry packageLoaderRegistry = (PackageLoaderRegistry)props.get("PACKAGE_LOAD_REGISTRY_OBJ");
        if (packageLoaderRegistry == null) {
            throw new RepositoryException(4012, "Package Loader Registry is not passed to Repository Context");
        }
        loadedPackagesProvider = (LoadedPackagesProvider)props.get("LOADED_PACKAGES_PROVIDER");
        if (loadedPackagesProvider == null) {
            throw new RepositoryException(4012, "Loaded Packages Provider is not passed to Repository Context");
        }
        
        // A startup directory of "." is replaced by the JVM's user.dir property, so the cache
        // receives a concrete directory path instead of a relative dot.
        String startupDir = (String)getEnvironment().get("alvitra.runtime.startup.dir");
        if(startupDir.equals(".")) {
            startupDir = System.getProperty("user.dir");
        }
        
        setInstallRoot((String)getEnvironment().get("alvitra.install.root"));
        // The cache is rooted at the startup directory, loads packages through the passed registry
        // and serializes through the shared XSerializerFactory instance.
        cache = new TFCache(startupDir, packageLoaderRegistry, XSerializerFactory.getInstance());
        
        // Without security the cache runs as "sysadmin"; with the security flag set, organization,
        // user and group tables become system object paths and the configured security principal
        // becomes the user.
        String user = "sysadmin";
        if ((Boolean)env.get("alvitra.runtime.enable.security")) {
            cache.registerSystemObjectPath(Organizations.TABLE_PATH_IN_CACHE);
            cache.registerSystemObjectPath(Users.TABLE_PATH_IN_CACHE);
            cache.registerSystemObjectPath(Groups.TABLE_PATH_IN_CACHE);
            user = (String)env.get("alvitra.naming.security.principal");
        }
        // Managed node and serial schema tables are registered in both cases, after the
        // security-only tables.
        cache.registerSystemObjectPath(ManagedNodes.TABLE_PATH_IN_CACHE);
        cache.registerSystemObjectPath(SerialSchema.TABLE_PATH_IN_CACHE);
        
        // A security manager rejection of the starting user is wrapped with code 4018; by this
        // point the cache is already assigned, so a retry of init would fail with 4013.
        try {
            cache.setCurrentUser(user);
        } catch (SecurityManagerException e) {
            throw new RepositoryException(4018, e);
        }
        
        // Optional tuning value read through String.valueOf, so a Long or the string "5000" both
        // give 5000L; an unparseable value is only logged and the cache keeps whatever cycle it
        // already has.
        Object ioThreadCycleValue = props.get("IoThreadCycle");
        if(ioThreadCycleValue != null) {
            try {
                cache.setIoThreadCycle(Long.parseLong(String.valueOf(ioThreadCycleValue)));
            } catch(NumberFormatException e) {
                Trace.logError(MFContext.class, "Parsing of 'IoThreadCycle' repository parameter value: '"+ioThreadCycleValue+"' failed.");
            }
        }
        
        // Same handling for IoThreadGc parsed as an int: "3" gives 3, while "abc" logs an error
        // and init still completes.
        Object ioThreadGc = props.get("IoThreadGc");
        if(ioThreadGc != null) {
            try {
                cache.setIoThreadGc(Integer.parseInt(String.valueOf(ioThreadGc)));
            } catch(NumberFormatException e) {
                Trace.logError(MFContext.class, "Parsing of 'IoThreadGc' repository parameter value: '"+ioThreadGc+"'failed.");
            }
        }
    }
    
    /**
     * Check that repository exists.
     * @return true - repository exists, false - otherwise.
     */
    @Override
    public boolean exists() {
        // Delegates straight to the cache, so it can be asked before open but needs init to have
        // created the cache.
        return cache.exists();
    }
    
    /**
     * Decides between reuse, recreation and creation, opens the cache with the system id and the
     * forcelock setting, then marks the context open and returns a new token.
     */
    @Override
    public long open(boolean create) throws RepositoryException, com.alvitra.repository.IllegalStateException {
        // A second open is refused before the cache, the open flag or the token are touched.
        if(isOpen()) {
            throw new com.alvitra.repository.IllegalStateException("Repository context is already open.");
        }
        try {
            // Case table: exists and create deletes the whole cache directory and then opens
            // without calling cache.init; exists and not create just opens; missing and not create
            // fails with 4017; missing and create runs cache.init before opening.
            if(cache.exists()) {
                if(create) {
                    FileIOUtils.deleteFileDir(new File(cache.getCacheLocation()));
                }
            } else if(!create) {
                throw new RepositoryException(4017, "Repository does not exist at '"+cache.getCacheLocation()+"'.");
            } else {
                cache.init();
            }
            // The forcelock environment flag is unboxed here; the third argument is always false
            // in this class.
            cache.open(getSystemId(), (Boolean)getEnvironment().get("alvitra.runtime.cache.forcelock"), false);
        } catch(Exception e) {
            // Any failure, including the 4017 above, is rethrown through processException, so
            // isOpen and the token are updated only after the cache opened successfully.
            processException(e);
        }
        isOpen = true;
        // Each open draws a fresh SecureRandom value, so a token kept from an earlier open no
        // longer matches after a close and reopen.
        token = new SecureRandom().nextLong();
        return token;
    }
    
    /**
     * Compares against the token from the most recent open; a mismatch fails with 4011 before any
     * state is checked or changed.
     */
    private void checkToken(long token) throws RepositoryException {
        if(this.token != token) {
            throw new RepositoryException(4011, "Security token is invalid.");
        }
    }
    
    /**
     * Checks the token, then that the context is open; an active transaction is committed, not
     * rolled back, before the cache closes, and isOpen is cleared only if cache.close succeeded.
     */
    @Override
    public void close(long token) throws RepositoryException, com.alvitra.repository.IllegalStateException {
        checkToken(token);
        checkOpened();
        // Committing here also releases the cache's exclusive lock through commitXact, which must
        // happen before cache.close.
        if (inXact()) {
            commitXact();
            Trace.logDebug(MFContext.class, "Auto commit forced on close.");
        }
        try {
            cache.close();
        } catch(Exception e) {
            processException(e);
        }
        isOpen = false;
    }
    
    @Override
    public boolean isOpen() {
        return isOpen;
    }
    
    /**
     * Destroys the whole cache storage through cache.destroy; the open flag is left as it is.
     */
    @Override
    public void removeAll() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.destroy();
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Superclass transaction bookkeeping runs first, then the cache takes its exclusive lock for
     * the same component and timeout; lock failures are converted by processException.
     */
    @Override
    public void beginXact(FabricComponent component, long tmo) throws InterruptedException, RepositoryException {
        super.beginXact(component, tmo);
        try {
            cache.beginXLocked(component, tmo);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Superclass commit first, then endXLocked releases the cache lock taken in beginXact;
     * failures there are converted by processException.
     */
    @Override
    public void commitXact() throws RepositoryException {
        super.commitXact();
        try {
            cache.endXLocked();
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Same order as commit but releases the cache lock with abortXLocked, which is called without
     * the processException wrapper.
     */
    @Override
    public void rollbackXact() throws RepositoryException {
        super.rollbackXact();
        cache.abortXLocked();
    }
    
    /**
     * Variant that declares no checked exceptions; it still releases the cache lock after the
     * superclass abort.
     */
    @Override
    public void abortXact() {
        super.abortXact();
        cache.abortXLocked();
    }
    
    /**
     * Switches the cache user to "sysadmin" and remembers the previous user; a call while already
     * in sudo mode only logs, so there is no nesting and a single unsudo ends it.
     */
    @Override
    public void sudo(long token) throws RepositoryException {
        checkToken(token);
        allowedToXact();
        checkOpened();
        if(beforeSudoUser != null) {
            Trace.logInfo(MFContext.class, "MFContext is already in sudo mode");
        } else {
            // The directory monitor is suspended before the user switch and resumed again if the
            // switch fails, so a failed sudo does not leave it suspended.
            cache.suspendDirectoryMonitor();
            String user = cache.getCurrentUser();
            try {
                cache.setCurrentUser("sysadmin");
            } catch (SecurityManagerException e) {
                cache.resumeDirectoryMonitor();
                throw new RepositoryException(4018, e);
            }
            // The previous user is stored only after the switch succeeded, which is what marks the
            // context as being in sudo mode.
            beforeSudoUser = user;
        }
    }
    
    /**
     * Restores the user saved by sudo, clears it and resumes the directory monitor; outside sudo
     * mode it only logs.
     */
    @Override
    public void unsudo(long token) throws RepositoryException {
        checkToken(token);
        allowedToXact();
        checkOpened();
        if(beforeSudoUser != null) {
            // If restoring the user fails, beforeSudoUser is kept and the monitor stays suspended,
            // so the context remains in sudo mode and unsudo can be called again.
            try {
                cache.setCurrentUser(beforeSudoUser);
            } catch (SecurityManagerException e) {
                throw new RepositoryException(4018, e);
            }
            beforeSudoUser = null;
            cache.resumeDirectoryMonitor();
        } else {
            Trace.logInfo(MFContext.class, "MFContext is NOT in sudo mode");
        }
    }
    
    /**
     * Accepts one listener; a second call fails with 4002 even for the same listener, and the
     * listener is also handed to the cache.
     */
    @Override
    public void setRepositoryStateChangeListener(RepositoryStateChangeListener listener) throws RepositoryException {
        if(this.rscListener != null) {
            throw new RepositoryException(4002, "RepositoryStateChangeListener is already set.");
        }
        this.rscListener = listener;
        cache.setStateChangeListener(listener);
    }
    
    /**
     * Same one-time rule for the artifact change listener, also forwarded to the cache.
     */
    @Override
    public void setRepositoryArtifactChangeListener(RepositoryArtifactChangeListener listener) throws RepositoryException {
        if(this.racListener != null) {
            throw new RepositoryException(4002, "RepositoryStateChangeListener is already set.");
        }
        this.racListener = listener;
        cache.setArtifactChangeListener(listener);
    }

    /**
     * A null manager is refused with 4003 before the cache sees it; a rejection by the cache is
     * wrapped with 4018.
     */
    @Override
    public void setSecurityManager(com.alvitra.sef.security.SecurityManager rsm) throws RepositoryException {
        if(rsm == null) {
            throw new RepositoryException(4003, "Security Manager is null.");
        }
        try {
            cache.setSecurityManager(rsm);
        } catch (SecurityManagerException e) {
            throw new RepositoryException(4018, e);
        }
    }

    /**
     * Returns the user that was current before the call; passing null turns this into a pure query
     * that changes nothing and skips allowedToXact.
     */
    @Override
    public String setCurrentUser(String username) throws RepositoryException {
        String result = cache.getCurrentUser();
        try {
            if(username != null) {
                allowedToXact();
                cache.setCurrentUser(username);
            }
        } catch (SecurityManagerException e) {
            throw new RepositoryException(4018, e);
        }
        return result;
    }
    
    
    /**
     * ********************************************************************
     * Object Reference methods implementation.
     * *******************************************************************
     */
    @Override
    public void initObjectReferenceRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            // Positions the cache at the root context, destroys each direct subcontext and then
            // removes each qualified binding at the root; the cache is left with the root as its
            // current context.
            cache.setReferenceContext(getRootContext());
            for(String ctx: cache.listSubcontexts()) {
                cache.destroySubcontext(cache.lookupReferenceContext(ctx));
            }
            for(String name: cache.listQualifiedBindings()) {
                cache.removeObject(name);
            }
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Walks the context tree depth first, positioning the cache at each context in turn and
     * removing that context's bindings only when removeObjects is true; it leaves the cache
     * positioned at ctx.
     */
    private void clearSubcontext(ReferenceContext ctx, boolean removeObjects) throws RepositoryException {
        try {
            cache.setReferenceContext(ctx);
            for(String c: cache.listSubcontexts()) {
                // Each recursive call moves the cache's current context into a child, which is why
                // the context is set again below.
                clearSubcontext(cache.lookupReferenceContext(c), removeObjects);
            }
            // Resets the current context to ctx after the children are visited, so
            // listQualifiedBindings lists this level's names and not the last child's.
            cache.setReferenceContext(ctx);
            if(removeObjects) {
                for(String name: cache.listQualifiedBindings()) {
                    cache.removeObject(name);
                }
            }
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Walks the tree from the root with removeObjects false; afterwards the cache's current
     * context is the root.
     */
    @Override
    public void clearObjectReferenceRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        clearSubcontext(getRootContext(), false);
    }
    
    /**
     * Changes the cache's current reference context, which every later relative lookup, bind,
     * unbind and listing call uses until it is changed again.
     */
    @Override
    public void setReferenceContext(ReferenceContext rc) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.setReferenceContext(rc);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Returns the cache's current reference context; the null return below is reached only if
     * processException returns instead of throwing.
     */
    @Override
    public ReferenceContext getReferenceContext() throws RepositoryException {
        checkOpened();
        try {
            return cache.getReferenceContext();
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * The root is the context with namespace "/", looked up fresh on every call.
     */
    @Override
    public ReferenceContext getRootContext() throws RepositoryException {
        checkOpened();
        try {
            return cache.lookupReferenceContext("/");
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Creates the namespace under the given context rather than under the current one.
     */
    @Override
    public ReferenceContext createSubcontext(ReferenceContext ctx, String namespace) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.createSubcontext(ctx, namespace);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Creates the namespace relative to the cache's current reference context.
     */
    @Override
    public ReferenceContext createSubcontext(String namespace) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.createSubcontext(namespace);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Removes the given context through the cache; what happens to its bindings is left to the
     * cache.
     */
    @Override
    public void destroySubcontext(ReferenceContext ctx) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.destroySubcontext(ctx);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Resolves the name in the cache's current reference context.
     */
    @Override
    public Object lookup(String name) throws NamingException, RepositoryException {
        checkOpened();
        try {
            return cache.lookup(name);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Looks up a namespace by its string name first; a missing namespace fails with code 4000
     * before the current context is changed.
     */
    @Override
    public Object lookup(String namespace, String objectName) throws NamingException, RepositoryException {
        checkOpened();
        allowedToXact();
        ReferenceContext ctx = lookupReferenceContext(namespace);
        if(ctx == null) {
            throwException(4000, "Reference context '"+namespace+"' does not exist.");
        }
        // getReferenceContext() is evaluated before doLookup switches contexts, so it captures the
        // context to return to.
        return doLookup(ctx, objectName, getReferenceContext());
    }
    
    /**
     * Same as the string variant but takes the context object directly, so no namespace existence
     * check happens here.
     */
    @Override
    public Object lookup(ReferenceContext namespace, String objectName) throws NamingException, RepositoryException {
        checkOpened();
        allowedToXact();
        return doLookup(namespace, objectName, getReferenceContext());
    }
    
    /**
     * Switches the cache to ctx, looks the name up there and switches back in finally, so the
     * caller's current context is unchanged whether the lookup succeeds or fails.
     */
    private Object doLookup(ReferenceContext ctx, String objectName, ReferenceContext initCtx) throws NamingException, RepositoryException {
        setReferenceContext(ctx);
        try {
            return lookup(objectName);
        } finally {
            setReferenceContext(initCtx);
        }
    }
    
    /**
     * Checks the name in the current context; cache failures are mapped by processException.
     */
    @Override
    public boolean existsBinding(String name) throws NamingException, RepositoryException {
        checkOpened();
        try {
            return cache.existsBinding(name);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }
    
    /**
     * Resolves a namespace string to its context object through the cache.
     */
    @Override
    public ReferenceContext lookupReferenceContext(String contextNamespace) throws NamingException, RepositoryException {
        checkOpened();
        try {
            return cache.lookupReferenceContext(contextNamespace);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Tests namespace existence without creating anything.
     */
    @Override
    public boolean existsReferenceContext(String contextNamespace) throws NamingException, RepositoryException {
        checkOpened();
        try {
            return cache.existsReferenceContext(contextNamespace);
        } catch (Exception e) {
            processException(e);
        }
        return false;
    }
    
    /**
     * Fails with 4024 when the name is unbound; the exception is caught by the surrounding catch
     * and rethrown unchanged because processException passes RepositoryException through.
     */
    private void checkBinding(String bindingName) throws RepositoryException {
        try {
            if(!cache.existsBinding(bindingName)) {
                throw new RepositoryException(4024, "Object '"+bindingName+"' is not bound to context '"+getReferenceContext()+"'.");
            }
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Mirror of checkBinding: fails with 4025 when the name is already bound in the current
     * context.
     */
    private void checkBindingIsAbsent(String bindingName) throws RepositoryException {
        try {
            if(cache.existsBinding(bindingName)) {
                throw new RepositoryException(4025, "Object '"+bindingName+"' is already bound to context '"+getReferenceContext()+"'.");
            }
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Refuses an already bound name with 4025, then stores the object under the name in the
     * current context with 0 as the third putObject argument.
     */
    @Override
    public void bind(String bindingName, Object obj) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            checkBindingIsAbsent(bindingName);
            cache.putObject(obj, bindingName, 0);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Replaces a binding without a moment where the name is missing from storage before the new
     * object is stored: the object is bound under name$rebind, the old binding removed, then the
     * temporary name renamed back.
     */
    @Override
    public void rebind(String bindingName, Object obj) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        String tmpName = bindingName+"$rebind";
        // A leftover "x$rebind" from an interrupted earlier rebind of "x" is cleaned up first: if
        // "x" is still bound the leftover is dropped, otherwise the leftover is renamed to "x" so
        // the unbind below finds something.
        boolean nameWorkaround = existsBinding(tmpName);
        if(nameWorkaround) {
            if(existsBinding(bindingName)) {
                unbind(tmpName);
            } else {
                rename(tmpName, bindingName);
            }
        }
        // Trace for rebind("x", o) with "x" bound: bind "x$rebind", unbind "x", rename "x$rebind"
        // to "x"; if "x" was never bound, unbind fails with 4024 and "x$rebind" stays for the next
        // rebind to resolve.
        bind(tmpName, obj);
        unbind(bindingName);
        rename(tmpName, bindingName);
    }
    
    /**
     * Hands the name, remark and new object to the cache in one call, unlike rebind which goes
     * through bind, unbind and rename.
     */
    @Override
    public void updateObject(String bindingName, String remark, Object obj) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.updateObject(bindingName, remark, obj);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Renames by lookup, unbind and bind; both names are checked first, so a missing source (4024)
     * or taken target (4025) fails before anything is removed.
     */
    @Override
    public void rename(String oldBindingName, String newBindingName) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            checkBinding(oldBindingName);
            checkBindingIsAbsent(newBindingName);
            
            Object obj = cache.lookup(oldBindingName);
            unbind(oldBindingName);
            bind(newBindingName, obj);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Removes bindings by scanning every qualified name in the current context, because stored
     * names may carry a type prefix; the caller passes only the simple name.
     */
    @Override
    public void unbind(String bindingName) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            boolean flag = false;
            List<String> names = cache.listQualifiedBindings();
            for(String n: names) {
                // Names are split on dots: "a" is one token and compared whole, "Order.a" is two
                // tokens and only "a" is compared, in both cases after deNormalizeObjectName.
                StringTokenizer st = new StringTokenizer(n, ".");
                int toks = st.countTokens();
                // Every match is removed, so unbind("a") removes both "Order.a" and "Invoice.a" if
                // both are bound; a name with three or more tokens fails with 4005 at that point
                // in the scan, after earlier matches are already removed.
                if(toks == 1) {
                    String nName = StringUtils.deNormalizeObjectName(n);
                    if(bindingName.equals(nName)) {
                        flag = true;
                        cache.removeObject(n);
                    }
                } else if(toks == 2) {
                    st.nextToken();
                    String nName = st.nextToken();
                    nName = StringUtils.deNormalizeObjectName(nName);
                    if(bindingName.equals(nName)) {
                        flag = true;
                        cache.removeObject(n);
                    }
                } else {
                    throw new RepositoryException(4005, "Object name is invalid: wrong number of tokens.");
                }
            }
            // Nothing matched in the whole scan, so the name counts as not bound and fails with
            // 4024.
            if(!flag) {
                throw new RepositoryException(4024, "Object '"+bindingName+"' is not bound to context '"+getReferenceContext()+"'.");
            }
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Delegates class name resolution to the cache after the usual precondition checks.
     */
    @Override
    public String resolveClass(String className) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.resolveClass(className);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Captures the current context, switches to rCtx to list matching names and restores the
     * captured context in finally; if capturing failed, refCtx is null and restoreRefCtx does
     * nothing.
     */
    @Override
    public List<String> listBoundNames(ReferenceContext rCtx, String pattern) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        ReferenceContext refCtx = null;
        try {
            refCtx = getReferenceContext();
            setReferenceContext(rCtx);
            return cache.listBindings(pattern);
        } catch(Exception e) {
            processException(e);
        } finally {
            restoreRefCtx(refCtx);
        }
        return null;
    }

    /**
     * Lists matching names in the current context without switching and without allowedToXact.
     */
    @Override
    public List<String> listBoundNames(String pattern) throws RepositoryException {
        checkOpened();
        try {
            return cache.listBindings(pattern);
        } catch (Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Returns the names of the current context's direct children as the cache reports them.
     */
    @Override
    public List<String> listSubcontexts() throws RepositoryException {
        checkOpened();
        try {
            return cache.listSubcontexts();
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Switches to rCtx, delegates to listBindings() and restores the previous context in finally;
     * errors from the inner call are already converted there.
     */
    @Override
    public List<Binding> listBindings(ReferenceContext rCtx) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        ReferenceContext refCtx = null;
        try {
            refCtx = getReferenceContext();
            setReferenceContext(rCtx);
            return listBindings();
        } finally {
            restoreRefCtx(refCtx);
        }
    }
    
    /**
     * Builds one Binding per qualified binding in the current context followed by one per
     * subcontext; objects are looked up eagerly, so listing loads every bound object.
     */
    @Override
    public List<Binding> listBindings() throws RepositoryException {
        checkOpened();
        final List<Binding> result = new ArrayList<>();
        try {
            // Captured once because processBindings does not change the current context; it
            // provides the namespace prefix for each entry.
            final ReferenceContext ctx = cache.getReferenceContext();
            
            processBindings((type, name, clazz) -> {
                Binding b = new Binding(name, clazz, type, true);
                b.setName(name);
                // Full name is namespace + "/" + simple name, so context "/orders" and name "a"
                // give "/orders/a".
                b.setNameInNamespace(ctx.getContextNameSpace()+"/"+name);
                b.setObject(cache.lookup(name));
                result.add(b);
            });
            
            // Subcontexts follow the object bindings in the result, with type "ReferenceContext"
            // and the context object as their value.
            List<String> subctx = cache.listSubcontexts();
            for(String cn: subctx) {
                Binding b = new Binding(cn, ReferenceContext.class.getName(), "ReferenceContext", true);
                b.setName(cn);
                b.setNameInNamespace(ctx.getContextNameSpace()+"/"+cn);
                try {
                    b.setObject(cache.lookupReferenceContext(cn));
                } catch(Exception e) {
                    processException(e);
                }
                result.add(b);
            }
            return result;
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Same save, switch and restore pattern as listBindings(ReferenceContext), delegating to
     * list().
     */
    @Override
    public List<NameClassPair> list(ReferenceContext rCtx) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        ReferenceContext refCtx = null;
        try {
            refCtx = getReferenceContext();
            setReferenceContext(rCtx);
            return list();
        } finally {
            restoreRefCtx(refCtx);
        }
    }
    
    /**
     * Same walk as listBindings() but yields name/class pairs without looking objects up, so no
     * bound object is loaded; unlike listBindings() it also runs allowedToXact.
     */
    @Override
    public List<NameClassPair> list() throws RepositoryException {
        allowedToXact();
        checkOpened();
        final List<NameClassPair> result = new ArrayList<>();
        try {
            final ReferenceContext ctx = cache.getReferenceContext();
            
            processBindings((type, name, clazz) -> {
                NameClassPair ncp = new NameClassPair(name, clazz, true);
                ncp.setName(name);
                ncp.setNameInNamespace(ctx.getContextNameSpace()+"/"+name);
                result.add(ncp);
            });
            
            List<String> subctx = cache.listSubcontexts();
            for(String cn: subctx) {
                NameClassPair ncp = new NameClassPair(cn, ReferenceContext.class.getName(), true);
                ncp.setName(cn);
                ncp.setNameInNamespace(ctx.getContextNameSpace()+"/"+cn);
                result.add(ncp);
            }
            return result;
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Validates the parameter (null gives 4003, an invalid object name gives NamingException),
     * then fetches the object by name and type from the parameter's reference context.
     */
    @Override
    public Object loadObject(ObjectPropertyValue scoParamValue) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        if(scoParamValue == null) {
            throw new RepositoryException(4003, "Object parameter value is null.");
        }
        if(!StringUtils.validateString(scoParamValue.getObjectName())) {
            throw new NamingException("Object name '"+scoParamValue.getObjectName()+"' is invalid.");
        }
        // The current context is captured before switching so the finally below can restore it
        // whether getObject succeeds or fails.
        ReferenceContext oldRefCtx = getReferenceContext();
        setReferenceContext(scoParamValue.getReferenceContext());
        try {
            return cache.getObject(scoParamValue.getObjectName(), scoParamValue.getObjectType());
        } catch(Exception e) {
            processException(e);
        } finally {
            restoreRefCtx(oldRefCtx);
        }
        return null;
    }
    
    /**
     * Switches to rCtx, delegates to the no-argument variant and restores the previous context in
     * finally.
     */
    @Override
    public List<String> listQualifiedBoundNames(ReferenceContext rCtx) throws NamingException, RepositoryException {
        allowedToXact();
        checkOpened();
        ReferenceContext refCtx = null;
        try {
            refCtx = getReferenceContext();
            setReferenceContext(rCtx);
            return listQualifiedBoundNames();
        } finally {
            restoreRefCtx(refCtx);
        }
    }
    
    /**
     * Returns the stored names as they are, such as "Order.a" or "a", without splitting off the
     * type prefix.
     */
    @Override
    public List<String> listQualifiedBoundNames() throws NamingException, RepositoryException {
        checkOpened();
        try {
            return cache.listQualifiedBindings();
        } catch (Exception e) {
            processException(e);
        }
        return null;
    }
    
    
    /**
     * *************************************************************************
     * Type Repository methods implementation.
     * ************************************************************************
     */

    @Override
    public void initTypeRepository() throws RepositoryException {
        // Only runs the precondition checks; no stored type is changed.
        allowedToXact();
        checkOpened();
    }

    /**
     * Force-removes every non-system semantic type, because the second listSemanticTypes argument
     * is the includeSysTypes flag and is false here.
     */
    @Override
    public void clearTypeRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            for(String name: cache.listSemanticTypes(false, false)) {
                cache.forceSemanticType(name, false);
            }
        } catch(Exception e) {
            processException(e);
        }
    }

    @Override
    public void addSemanticType(SemanticType stSco, boolean noAlias) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.addSemanticType(stSco, noAlias);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * With force the flag goes to forceSemanticType as is; otherwise system types are addressed by
     * prefix, so ("Order", true, false) removes "sys.Order" and ("Order", false, false) removes
     * "Order".
     */
    @Override
    public void removeSemanticType(String stName, boolean isSysSemanticType, boolean force) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            if(force) {
                cache.forceSemanticType(stName, isSysSemanticType);
            } else {
                cache.removeSemanticType(isSysSemanticType? "sys."+stName: stName);
            }
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Replaces the stored definition with the given one through the cache.
     */
    @Override
    public void updateSemanticType(SemanticType stSco) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.updateSemanticType(stSco);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Maps a type name to its class name; processBinding relies on this for each binding's type
     * prefix, which also brings this method's own precondition checks into listing calls.
     */
    @Override
    public String resolveSemanticType(String fqn) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.resolveSemanticType(fqn);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Returns the full SemanticType object for the name, or what the cache returns for an unknown
     * name.
     */
    @Override
    public SemanticType getSemanticType(String fqn) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.getSemanticType(fqn);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Checks existence without allowedToXact, so it only needs the context to be open.
     */
    @Override
    public boolean existsSemanticType(String fqn) throws RepositoryException {
        checkOpened();
        try {
            return cache.existsSemanticType(fqn);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }
    
    /**
     * The first listSemanticTypes argument is always false from this class; only the system type
     * flag is passed through.
     */
    @Override
    public List<String> listSemanticTypes(boolean includeSysTypes) throws RepositoryException {
        checkOpened();
        try {
            return cache.listSemanticTypes(false, includeSysTypes);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Returns type objects rather than names, including system types when asked.
     */
    @Override
    public List<SemanticType> getSemanticTypes(boolean includeSysTypes) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.getTypes(includeSysTypes);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    
    /**
     * ********************************************************************
     * Service Repository methods implementation.
     * *******************************************************************
     */
    @Override
    public void initServiceRepository() throws RepositoryException {
        // Initialization is the same as clearing the service repository.
        clearServiceRepository();
    }
    
    /**
     * Removes stored service configurations except those belonging to currently bound context
     * service components, then raises an INIT advisory.
     */
    @Override
    public void clearServiceRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            // Builds "type.name" keys for each bound component whose model is CTX_SERVICE,
            // matching the form recovered from entity names below.
            Set<String> fqnSet = RuntimeContext.getInstance().getBoundComponents().stream()
                    .filter(cmp -> cmp.getComponentModel() == ComponentModel.CTX_SERVICE)
                    .map(cmp -> cmp.getType() + "." + cmp.getName())
                    .collect(Collectors.toSet());
            for (String entityName : cache.listServices(false)) {
                // Strips ".sco" from the entity name: "Http.main.sco" becomes "Http.main", which
                // is then compared with the bound component keys.
                String fqn = entityName.substring(0, entityName.length() - SCO_EXT.length());
                // A bound service is kept and only logged, so clearing never removes configuration
                // a running component was bound to.
                if (!fqnSet.contains(fqn)) {
                    cache.removeServiceConfiguration(entityName);
                } else {
                    Trace.logInfo(MFContext.class, "Removing bound service component: '"
                            + fqn + "' failed.");
                }
            }
            // Raised only after the loop completed; a failure while removing skips the advisory.
            raiseRepositoryStateChangeAdvisory(RepositoryState.INIT, "Service repository have been cleared.");
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Only a service named "prototype" may define a type; it is stored through
     * saveServiceConfiguration, and any other name fails with 4028.
     */
    @Override
    public void addServiceType(ServiceConfigurationObject sco) throws RepositoryException {
        if (sco.getServiceName().equals(PROTOTYPE)) {
            saveServiceConfiguration(sco);
        } else {
            throw new RepositoryException(4028,
                    "SCO '" + sco.getServiceType() + "." + sco.getServiceName() + "' is not prototype.");
        }
    }


    /**
     * Delegates to ServiceHelper, which calls the cache directly without checkOpened or
     * allowedToXact.
     */
    @Override
    public void removeServiceType(String serviceType) throws RepositoryException {
        serviceHelper.removeEntityType(serviceType);
    }


    /**
     * Removes one service identified by name and type through the cache.
     */
    @Override
    public void removeService(String serviceName, String serviceType) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.removeServiceConfiguration(serviceName, serviceType);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Returns the stored service configuration as XML text.
     */
    @Override
    public String getServiceConfigurationArtifact(String serviceName, String serviceType) throws RepositoryException {
        checkOpened();
        try {
            return cache.getServiceConfigurationXml(serviceName, serviceType);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    
    /**
     * Returns the service configuration as an object rather than XML.
     */
    @Override
    public ServiceConfigurationObject loadServiceConfiguration(
            String serviceName, String serviceType) throws RepositoryException {
        checkOpened();
        try {
            return cache.getServiceConfiguration(serviceName, serviceType);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }


    /**
     * Stores the configuration with 0 as the second putServiceConfiguration argument, as every put
     * in this class does.
     */
    @Override
    public void saveServiceConfiguration(ServiceConfigurationObject sco) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.putServiceConfiguration(sco, 0);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Existence check that needs only an open context.
     */
    @Override
    public boolean existsService(String serviceName, String serviceType) throws RepositoryException {
        checkOpened();
        try {
            return cache.existsService(serviceName, serviceType);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }


    /**
     * True when any stored service name starts with "type.", the prototype included, so a type
     * with only its prototype still exists.
     */
    @Override
    public boolean existsServiceType(String serviceType) throws RepositoryException {
        return serviceHelper.existsType(serviceType);
    }


    /**
     * Distinct prefixes before the first dot, collected in a HashSet, so the order of the returned
     * list is not defined.
     */
    @Override
    public List<String> listServiceTypes() throws RepositoryException {
        return serviceHelper.listEntityTypes();
    }


    /**
     * The middle part of each name: "Http.main.sco" gives "main"; names of different types can
     * repeat in the result.
     */
    @Override
    public List<String> listServiceNames() throws RepositoryException {
        return serviceHelper.listEntityNames();
    }


    /**
     * Names of one type only: "Http.main.sco" with type "Http" gives "main".
     */
    @Override
    public List<String> listServicesByType(String serviceType) throws RepositoryException {
        return serviceHelper.listEntitiesByType(serviceType);
    }


    /**
     * Sets the lock on one service configuration; the cache decides what each LockType allows.
     */
    @Override
    public void lockServiceConfiguration(String serviceName, String serviceType,
            LockType lock) throws RepositoryException, UnsupportedCapabilityException {
        allowedToXact();
        checkOpened();
        try {
            cache.lockServiceConfiguration(serviceName, serviceType, lock);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Unlocking is locking with LockType.NONE, so it has the same preconditions as a lock.
     */
    @Override
    public void unlockServiceConfiguration(String serviceName, String serviceType)
            throws RepositoryException, UnsupportedCapabilityException {
        lockServiceConfiguration(serviceName, serviceType, LockType.NONE);
    }


    /**
     * Reads "type.name.sco" from dirName and stores it as XML; an existing service fails with 4031
     * before the file is read, and validate is passed through to the cache.
     */
    @Override
    public void importServiceConfigurationArtifact(String dirName,String serviceName,
            String serviceType, boolean validate) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            if(cache.existsService(serviceName, serviceType)) {
                throw new RepositoryException(4031,"Service '"+serviceType+"."+serviceName+"' already exists.");
            }
            cache.putServiceConfigurationXml(serviceName, serviceType, FileIOUtils.getFile(dirName, serviceType+"."+serviceName+SCO_EXT), 0, validate);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Writes the XML to "type.name.sco" in dirName; a missing service fails with 4032 and an
     * existing target file with 4029, so no file is ever overwritten.
     */
    @Override
    public void exportServiceConfigurationArtifact(String dirName, String serviceName,
            String serviceType) throws RepositoryException {
        checkOpened();
        try {
            if(!cache.existsService(serviceName, serviceType)) {
                throw new RepositoryException(4032, "Service '"+serviceType+"."+serviceName+"' does not exist.");
            }
            File file = new File(dirName, serviceType+"."+serviceName+SCO_EXT);
            if(file.exists()) {
                throw new RepositoryException(4029, "File '"+file.getAbsolutePath()+"' already exists.");
            }
            // String.getBytes() encodes the XML with the platform default charset.
            FileIOUtils.putFile(dirName, file.getName(), cache.getServiceConfigurationXml(serviceName, serviceType).getBytes());
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * ********************************************************************
     * Global Repository methods implementation.
     * *******************************************************************
     */
    @Override
    public void initGlobalsRepository() throws RepositoryException {
        // Hands global variable initialization to the cache after the precondition checks.
        checkOpened();
        allowedToXact();
        try {
            cache.initGlobalVariables();
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Returns the whole global variable collection from the cache.
     */
    @Override
    public GlobalVariableCollection getGlobalVariables() throws RepositoryException {
        checkOpened();
        try {
            return cache.getGlobalVariables();
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Hands the whole collection to the cache to store in one call.
     */
    @Override
    public void putGlobalVariables(GlobalVariableCollection globalVariableCollection) throws RepositoryException {
        checkOpened();
        allowedToXact();
        try {
            cache.putGlobalVariables(globalVariableCollection);
        } catch (Exception e) {
            processException(e);
        }
    }


    /**
     * ********************************************************************
     * Transport Factory Repository methods implementation.
     * ********************************************************************
     */

    @Override
    public void initTransportFactoryRepository() throws RepositoryException {
        // Initialization is the same as clearing, with no exception for bound components unlike
        // the service repository.
        clearTransportFactoryRepository();
    }
    
    /**
     * Removes every listed transport factory entity name, extension included, then raises an INIT
     * advisory; a failure stops the loop and skips the advisory.
     */
    @Override
    public void clearTransportFactoryRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            for(String entityName: cache.listTransportFactories(false))
                cache.removeTransportFactory(entityName);
            raiseRepositoryStateChangeAdvisory(RepositoryState.INIT, "Transport factory repository have been cleared.");
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Only a factory named "prototype" may define a transport factory type; any other name fails
     * with 4028.
     */
    @Override
    public void addTransportFactoryType(TransportFactory tfo) throws RepositoryException {
        if (tfo.getFactoryName().equals(PROTOTYPE)) {
            saveTransportFactory(tfo);
        } else {
            throw new RepositoryException(4028,
                    "Transport factory '" + tfo.getFactoryType() + "." + tfo.getFactoryName()
                            + "' is not prototype.");
        }
    }


    /**
     * Succeeds only when the type's prototype is its sole entity, as decided by
     * EntityHelper.removeEntityType.
     */
    @Override
    public void removeTransportFactoryType(String factoryType) throws RepositoryException {
        transportFactoryHelper.removeEntityType(factoryType);
    }


    /**
     * True when any transport factory entity name starts with "type.".
     */
    @Override
    public boolean existsTransportFactoryType(String factoryType) throws RepositoryException {
        return transportFactoryHelper.existsType(factoryType);
    }


    /**
     * Removes one transport factory identified by name and type through the cache.
     */
    @Override
    public void removeTransportFactory(String factoryName, String factoryType)
            throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.removeTransportFactory(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Returns the stored transport factory as XML text.
     */
    @Override
    public String getTransportFactoryArtifact(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.getTransportFactoryXml(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Unpacks name and type from the property value and delegates to the two-argument loader.
     */
    @Override
    public TransportFactory loadTransportFactory(TransportFactoryPropertyValue v) throws RepositoryException {
        return loadTransportFactory(v.getFactoryName(), v.getFactoryType());
    }

    /**
     * Returns the transport factory object from the cache, or null when processException returns
     * instead of throwing.
     */
    @Override
    public TransportFactory loadTransportFactory(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.getTransportFactory(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Stores the factory object with 0 as the second putTransportFactory argument.
     */
    @Override
    public void saveTransportFactory(TransportFactory tfo) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.putTransportFactory(tfo, 0);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Existence check that needs only an open context.
     */
    @Override
    public boolean existsTransportFactory(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.existsTransportFactory(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }


    /**
     * Distinct type prefixes of transport factory entities, in no defined order.
     */
    @Override
    public List<String> listTransportFactoryTypes() throws RepositoryException {
        return transportFactoryHelper.listEntityTypes();
    }


    /**
     * Factory names with type and ".tfo" stripped: "Jms.main.tfo" gives "main".
     */
    @Override
    public List<String> listTransportFactoryNames() throws RepositoryException {
        return transportFactoryHelper.listEntityNames();
    }


    /**
     * Names of one type: "Jms.main.tfo" with "Jms" gives "main".
     */
    @Override
    public List<String> listTransportFactoriesByType(String factoryType)
            throws RepositoryException {
        return transportFactoryHelper.listEntitiesByType(factoryType);
    }

    /**
     * Sets the lock on one transport factory; the cache decides what each LockType allows.
     */
    @Override
    public void lockTransportFactory(String factoryName, String factoryType, LockType lock)
            throws RepositoryException, UnsupportedCapabilityException {
        allowedToXact();
        checkOpened();
        try {
            cache.lockTransportFactory(factoryName, factoryType, lock);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Unlocking is locking with LockType.NONE.
     */
    @Override
    public void unlockTransportFactory(String factoryName, String factoryType)
            throws RepositoryException, UnsupportedCapabilityException {
        lockTransportFactory(factoryName, factoryType, LockType.NONE);
    }


    /**
     * Reads "type.name.tfo" from dirName; an existing factory fails with 4033 before the file is
     * read, and the cache is asked not to validate.
     */
    @Override
    public void importTransportFactoryArtifact(String dirName, String factoryName,
            String factoryType) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            if(cache.existsTransportFactory(factoryName, factoryType)) {
                throw new RepositoryException(4033,
                        "Transport factory '"+factoryType+"."+factoryName+"' already exists.");
            }
            cache.putTransportFactoryXml(factoryName, factoryType,
                    FileIOUtils.getFile(dirName,
                            factoryType+"."+factoryName+TFO_EXT),
                    0, false);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Writes "type.name.tfo" into dirName; a missing factory fails with 4034 and an existing file
     * with 4029, so nothing is overwritten.
     */
    @Override
    public void exportTransportFactoryArtifact(String dirName, String factoryName,
            String factoryType) throws RepositoryException {
        checkOpened();
        try {
            if(!cache.existsTransportFactory(factoryName, factoryType)) {
                throw new RepositoryException(4034,
                        "Transport factory '"+factoryType+"."+factoryName+"' does not exist.");
            }
            File file = new File(dirName, factoryType+"."+factoryName+TFO_EXT);
            if(file.exists()) {
                throw new RepositoryException(4029, "File '"+file.getAbsolutePath()+"' already exists.");
            }
            FileIOUtils.putFile(dirName, file.getName(), cache.getTransportFactoryXml(factoryName, factoryType).getBytes());
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * ********************************************************************
     * JDBC Factory Repository methods implementation.
     * ********************************************************************
     */

    @Override
    public void initJDBCFactoryRepository() throws RepositoryException {
        // Initialization is the same as clearing the JDBC factory repository.
        clearJDBCFactoryRepository();
    }
    
    /**
     * Removes every listed JDBC factory entity, then raises an INIT advisory; a failure skips the
     * advisory.
     */
    @Override
    public void clearJDBCFactoryRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            for(String entityName: cache.listJDBCFactories(false))
                cache.removeJDBCFactory(entityName);
            raiseRepositoryStateChangeAdvisory(RepositoryState.INIT, "JDBC factory repository have been cleared.");
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Only a factory named "prototype" may define a JDBC factory type; any other name fails with
     * 4028.
     */
    @Override
    public void addJDBCFactoryType(JDBCFactory dfo) throws RepositoryException {
        if (dfo.getFactoryName().equals(PROTOTYPE)) {
            saveJDBCFactory(dfo);
        } else {
            throw new RepositoryException(4028,
                    "JDBC factory '" + dfo.getFactoryType() + "." + dfo.getFactoryName()
                            + "'is not prototype.");
        }
    }


    /**
     * Succeeds only when the prototype is the type's sole entity.
     */
    @Override
    public void removeJDBCFactoryType(String factoryType) throws RepositoryException {
        jdbcFactoryHelper.removeEntityType(factoryType);
    }


    /**
     * Removes one JDBC factory identified by name and type through the cache.
     */
    @Override
    public void removeJDBCFactory(String factoryName, String factoryType)
            throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.removeJDBCFactory(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Returns the stored JDBC factory as XML text.
     */
    @Override
    public String getJDBCFactoryArtifact(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.getJDBCFactoryXml(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }


    /**
     * Unpacks name and type from the property value and delegates to the two-argument loader.
     */
    @Override
    public JDBCFactory loadJDBCFactory(JDBCFactoryPropertyValue v) throws RepositoryException {
        return loadJDBCFactory(v.getFactoryName(), v.getFactoryType());
    }
    
    /**
     * Returns the JDBC factory object from the cache.
     */
    @Override
    public JDBCFactory loadJDBCFactory(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.getJDBCFactory(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }


    /**
     * Stores the factory object with 0 as the second putJDBCFactory argument.
     */
    @Override
    public void saveJDBCFactory(JDBCFactory dfo) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.putJDBCFactory(dfo, 0);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Existence check that needs only an open context.
     */
    @Override
    public boolean existsJDBCFactory(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.existsJDBCFactory(factoryName, factoryType);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }


    /**
     * True when any JDBC factory entity name starts with "type.".
     */
    @Override
    public boolean existsJDBCFactoryType(String factoryType)
            throws RepositoryException {
        return jdbcFactoryHelper.existsType(factoryType);
    }


    /**
     * Distinct type prefixes of JDBC factory entities, in no defined order.
     */
    @Override
    public List<String> listJDBCFactoryTypes() throws RepositoryException {
        return jdbcFactoryHelper.listEntityTypes();
    }


    /**
     * Factory names with type and ".dfo" stripped: "Pool.main.dfo" gives "main".
     */
    @Override
    public List<String> listJDBCFactoryNames() throws RepositoryException {
        return jdbcFactoryHelper.listEntityNames();
    }


    /**
     * Names of one type: "Pool.main.dfo" with "Pool" gives "main".
     */
    @Override
    public List<String> listJDBCFactoriesByType(String factoryType)
            throws RepositoryException {
        return jdbcFactoryHelper.listEntitiesByType(factoryType);
    }


    /**
     * Sets the lock on one JDBC factory; the cache decides what each LockType allows.
     */
    @Override
    public void lockJDBCFactory(String factoryName, String factoryType, LockType lock)
            throws RepositoryException, UnsupportedCapabilityException {
        allowedToXact();
        checkOpened();
        try {
            cache.lockJDBCFactory(factoryName, factoryType, lock);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Unlocking is locking with LockType.NONE.
     */
    @Override
    public void unlockJDBCFactory(String factoryName, String factoryType)
            throws RepositoryException, UnsupportedCapabilityException {
        lockJDBCFactory(factoryName, factoryType, LockType.NONE);
    }


    /**
     * Reads "type.name.dfo" from dirName; an existing factory fails with 4035 before the file is
     * read, with validation off.
     */
    @Override
    public void importJDBCFactoryArtifact(String dirName, String factoryName,
            String factoryType) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            if(cache.existsJDBCFactory(factoryName, factoryType)) {
                throw new RepositoryException(4035,
                        "JDBC factory '"+factoryType+"."+factoryName+"' already exists.");
            }
            cache.putJDBCFactoryXml(factoryName, factoryType,
                    FileIOUtils.getFile(dirName,
                            factoryType+"."+factoryName+DFO_EXT),
                    0, false);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Writes "type.name.dfo" into dirName; a missing factory fails with 4036 and an existing file
     * with 4029.
     */
    @Override
    public void exportJDBCFactoryArtifact(String dirName, String factoryName,
            String factoryType) throws RepositoryException {
        checkOpened();
        try {
            if(!cache.existsJDBCFactory(factoryName, factoryType)) {
                throw new RepositoryException(4036,
                        "JDBC factory '"+factoryType+"."+factoryName+"' does not exist.");
            }
            File file = new File(dirName, factoryType+"."+factoryName+DFO_EXT);
            if(file.exists()) {
                throw new RepositoryException(4029, "File '"+file.getAbsolutePath()+"' already exists.");
            }
            FileIOUtils.putFile(dirName, file.getName(), cache.getJDBCFactoryXml(factoryName, factoryType).getBytes());
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * ********************************************************************
     * Client Factory Repository methods implementation.
     * ********************************************************************
     */
    @Override
    public void initClientFactoryRepository() throws RepositoryException {
        // Initialization is the same as clearing the client factory repository.
        clearClientFactoryRepository();
    }
    
    /**
     * Removes every listed client factory entity, then raises an INIT advisory; a failure skips
     * the advisory.
     */
    @Override
    public void clearClientFactoryRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            for(String entityName: cache.listClientFactories(false))
                cache.removeClientFactory(entityName);
            raiseRepositoryStateChangeAdvisory(RepositoryState.INIT, "Client factory repository have been cleared.");
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Only a factory named "prototype" may define a client factory type; the type is normalized
     * later by saveClientFactory.
     */
    @Override
    public void addClientFactoryType(ClientFactory cfo) throws RepositoryException {
        if (cfo.getFactoryName().equals(PROTOTYPE)) {
            saveClientFactory(cfo);
        } else {
            throw new RepositoryException(4028,
                    "Client factory '" + cfo.getFactoryType() + "." + cfo.getFactoryName()
                            + "'is not prototype.");
        }
    }


    /**
     * The type is normalized first, so "http" and "HTTP" address the same stored prototype.
     */
    @Override
    public void removeClientFactoryType(String factoryType) throws RepositoryException {
        clientFactoryHelper.removeEntityType(getClientFactoryType(factoryType));
    }


    /**
     * Every lookup by type in this section normalizes it the same way, so callers may pass "Http",
     * "http" or "HTTP".
     */
    @Override
    public void removeClientFactory(String factoryName, String factoryType)
            throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.removeClientFactory(factoryName, getClientFactoryType(factoryType));
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Returns the stored client factory as XML text, looked up by normalized type.
     */
    @Override
    public String getClientFactoryArtifact(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.getClientFactoryXml(factoryName, getClientFactoryType(factoryType));
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }


    /**
     * Unpacks name and type; the two-argument loader normalizes the type.
     */
    @Override
    public ClientFactory loadClientFactory(ClientFactoryPropertyValue v) throws RepositoryException {
        return loadClientFactory(v.getFactoryName(), v.getFactoryType());
    }
    
    /**
     * Returns the client factory object, looked up with the normalized type.
     */
    @Override
    public ClientFactory loadClientFactory(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.getClientFactory(factoryName, getClientFactoryType(factoryType));
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }


    /**
     * Rewrites the passed object's type to the normalized form before storing, so the caller's
     * object sees the change too.
     */
    @Override
    public void saveClientFactory(ClientFactory cfo) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cfo.setFactoryType(getClientFactoryType(cfo.getFactoryType()));
            cache.putClientFactory(cfo, 0);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Existence check by name and normalized type, needing only an open context.
     */
    @Override
    public boolean existsClientFactory(String factoryName, String factoryType)
            throws RepositoryException {
        checkOpened();
        try {
            return cache.existsClientFactory(factoryName, getClientFactoryType(factoryType));
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }


    /**
     * True when any stored client factory name starts with the normalized type followed by a dot.
     */
    @Override
    public boolean existsClientFactoryType(String factoryType)
            throws RepositoryException {
        return clientFactoryHelper.existsType(getClientFactoryType(factoryType));
    }


    /**
     * Returns types as stored, so HTTP and AWS factories appear in upper case.
     */
    @Override
    public List<String> listClientFactoryTypes() throws RepositoryException {
        return clientFactoryHelper.listEntityTypes();
    }


    /**
     * Names with type and ".cfo" stripped, as stored.
     */
    @Override
    public List<String> listClientFactoryNames() throws RepositoryException {
        return clientFactoryHelper.listEntityNames();
    }


    /**
     * The type is normalized before matching, so "aws" finds entities stored as "AWS.x.cfo".
     */
    @Override
    public List<String> listClientFactoriesByType(String factoryType)
            throws RepositoryException {
        return clientFactoryHelper.listEntitiesByType(getClientFactoryType(factoryType));
    }


    /**
     * Sets the lock on one client factory found by normalized type.
     */
    @Override
    public void lockClientFactory(String factoryName, String factoryType, LockType lock)
            throws RepositoryException, UnsupportedCapabilityException {
        allowedToXact();
        checkOpened();
        try {
            cache.lockClientFactory(factoryName, getClientFactoryType(factoryType), lock);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Normalizes here and again inside lockClientFactory; upper-casing an already upper-cased type
     * gives the same string, so the double call is harmless.
     */
    @Override
    public void unlockClientFactory(String factoryName, String factoryType)
            throws RepositoryException, UnsupportedCapabilityException {
        lockClientFactory(factoryName, getClientFactoryType(factoryType), LockType.NONE);
    }


    /**
     * The type is normalized before both the existence check and the file name, so importing
     * ("main", "http") reads "HTTP.main.cfo"; an existing factory fails with 4037.
     */
    @Override
    public void importClientFactoryArtifact(String dirName, String factoryName,
            String factoryType) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            factoryType = getClientFactoryType(factoryType);            
            if(cache.existsClientFactory(factoryName, factoryType)) {
                throw new RepositoryException(4037,
                        "Client factory '"+factoryType+"."+factoryName+"' already exists.");
            }
            cache.putClientFactoryXml(factoryName, factoryType,
                    FileIOUtils.getFile(dirName,
                            factoryType+"."+factoryName+CFO_EXT),
                    0, false);
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Writes "type.name.cfo" using the normalized type; a missing factory fails with 4038 and an
     * existing file with 4029.
     */
    @Override
    public void exportClientFactoryArtifact(String dirName, String factoryName,
            String factoryType) throws RepositoryException {
        checkOpened();
        try {
            factoryType = getClientFactoryType(factoryType);
            if(!cache.existsClientFactory(factoryName, factoryType)) {
                throw new RepositoryException(4038,
                        "Client factory '"+factoryType+"."+factoryName+"' does not exist.");
            }
            File file = new File(dirName, factoryType+"."+factoryName+CFO_EXT);
            if(file.exists()) {
                throw new RepositoryException(4029, "File '"+file.getAbsolutePath()+"' already exists.");
            }
            FileIOUtils.putFile(dirName, file.getName(), cache.getClientFactoryXml(factoryName, factoryType).getBytes());
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Upper-cases only the two special types regardless of input case: "Http" becomes "HTTP",
     * "aws" becomes "AWS", and "Soap" is returned unchanged.
     */
    private static String getClientFactoryType(String factoryType) {
        return isSpecialClientFactory(factoryType)? factoryType.toUpperCase(): factoryType;
    }

    /**
     * Case-insensitive match against exactly the two names HTTP and AWS.
     */
    private static boolean isSpecialClientFactory(String factoryType) {
        return factoryType.equalsIgnoreCase("HTTP") || factoryType.equalsIgnoreCase("AWS");
    }

    /**
     * ********************************************************************
     * Package Repository methods implementation.
     * ********************************************************************
     */
    @Override
    public void initPackageRepository() throws RepositoryException {
        // Initialization is the same as clearing the package repository.
        clearPackageRepository();
    }
    
    /**
     * Removes every stored package that the provider does not report as loaded, each with its
     * JARs, then raises an INIT advisory.
     */
    @Override
    public void clearPackageRepository() throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            for(String entityName: cache.listPackages(false)) {
                // Entity names are split on dots; the first segment must be a PackageType constant
                // name, otherwise valueOf throws and the whole clear stops with 4000.
                String[] parts = entityName.split("\\.");
                PackageType pType = PackageType.valueOf(parts[0]);
                String pName = parts[1];
                // Loaded packages are skipped with a debug log; a package that is registered but
                // not loaded still reaches removePackage, which fails with 4054 and ends the clear
                // before the advisory.
                if(loadedPackagesProvider.isPackageLoaded(pType, pName)) {
                    Trace.logDebug(MFContext.class, "Package '"+pType+"."+pName+"' is loaded and cannot be removed.");
                    continue;
                }
                removePackage(pType, pName, true);
            }
            raiseRepositoryStateChangeAdvisory(RepositoryState.INIT, "Package repository have been cleared.");
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Existence check by type and name, needing only an open context.
     */
    @Override
    public boolean existsPackage(PackageType type, String name) throws RepositoryException {
        checkOpened();
        try {
            return cache.existsPackage(type, name);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }

    /**
     * Uses the enum constant name as the prefix, so the results are package names without type or
     * suffix.
     */
    @Override
    public List<String> listPackagesByType(PackageType type) throws RepositoryException {
        return pkgHelper.listEntitiesByType(type.name());
    }
    
    /**
     * Returns "type.name" strings with the ".pkg" suffix already stripped by PackageHelper; no
     * open check is made here.
     */
    @Override
    public List<String> listPackages() throws RepositoryException {
        try {
            return pkgHelper.listEntities();
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Refuses a loaded package with 4045, a registered one with 4054 and a missing one with 4044,
     * in that order, and only then force-removes it; withJars says whether its archives go too.
     */
    @Override
    public void removePackage(PackageType type, String name, boolean withJars) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            if(loadedPackagesProvider.isPackageLoaded(type, name)) {
                throw new RepositoryException(4045, "Package '"+type+"."+name+"' is loaded and cannot be removed.");
            }
            if(loadedPackagesProvider.isPackageRegistered(type, name)) {
                throw new RepositoryException(4054, "Package '"+type+"."+name+"' is registered and cannot be removed.");
            }
            
            Package p = cache.getPackage(type, name);
            if(p == null) {
                throw new RepositoryException(4044, "Package '"+type+"."+name+"' does not exist.");
            }
            cache.forcePackage(name, type, withJars);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Package-private variant without the loaded, registered and existence checks; archives are
     * always removed with the package.
     */
    void removePackageForced(Package p) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.forcePackage(p.getName(), p.getType(), true);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Imports a package file and its JARs from dirName: the file must exist (4030) and the package
     * must be absent (4043) before anything is read.
     */
    @Override
    public void importPackage(String dirName, PackageType type, String name) throws RepositoryException {
        // Check for exclusive access.
        allowedToXact();
        checkOpened();
        
        // A package built only from type and name supplies the artifact file name to look for; it
        // is replaced below by the deserialized package.
        Package p = Package.create(type, name);
        File file = new File(dirName, p.getArtifactName());
        if(!file.exists()) {
            throw new RepositoryException(4030, "Package file '"+file.getAbsolutePath()+"' does not exist.");
        }
        
        try {
            if(cache.existsPackage(type, name)) {
                throw new RepositoryException(4043, "Package '"+p.getFullName()+"' already exists.");
            }
            
            // The whole file is read into memory and deserialized with the default XML serializer;
            // the stored package is this deserialized one, so its contents come from the file.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            FileIOUtils.copyLarge(fis, baos);
            p = (Package) XSerializerFactory.getInstance().getDefaultSerializer().deserialize(baos.toByteArray());
            fis.close();
            baos.close();
            // JAR names listed in the package are resolved against the same directory, so
            // "lib.jar" becomes dirName/lib.jar; whether each file exists is left to
            // cache.addPackage.
            List<File> jars = new ArrayList<>(p.listJARs().stream()
                .map(jarName -> new File(dirName, jarName))
                .collect(Collectors.toList()));
            File[] jarFiles = new File[jars.size()];
            jars.toArray(jarFiles);
            cache.addPackage(p, jarFiles);
            
            Trace.logInfo(MFContext.class, "Package '"+p.getFullName()+"' imported.");
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Exports a valid package: a missing package fails with 4044 and one marked invalid with 4046;
     * each listed archive must exist as a LIB entity (4047).
     */
    @Override
    public void exportPackage(String dirName, PackageType type, String name) throws RepositoryException {
        checkOpened();
        try {
            String artifactName = Package.getArtifactName(type, name);
            if(!cache.existsPackage(type, name)) {
                throw new RepositoryException(4044, "Package '"+artifactName+"' does not exist.");
            }
            Package p = cache.getPackage(type, name);
            if(!p.isValid()) {
                throw new RepositoryException(4046, "Package '"+p.getFullName()+"' is invalid and can not be exported (it has missing archives).");
            }

            List<String> jarNames = p.listJARs();
            for(String jarName: jarNames) {
                Trace.logDebug(MFContext.class, "Exporting archive '"+jarName+"'...");
                if(!cache.existsDistinctEntity(jarName, CachedEntity.LIB)) {
                    throw new RepositoryException(4047, "Archive '"+jarName+" does not exist.");
                }
                // Each archive is copied through memory into dirName/jarName; FileOutputStream
                // replaces an existing file of that name, unlike the factory exports which refuse.
                ByteArrayInputStream bais = new ByteArrayInputStream(getArchive(jarName));
                FileOutputStream fos = new FileOutputStream(new File(dirName, jarName));
                FileIOUtils.copyLarge(bais, fos);
                bais.close();
                fos.close();
                Trace.logDebug(MFContext.class, "Archive '"+jarName+"' exported.");
            }
        
            // The package object is written after all its archives, so a failure while copying
            // archives leaves no package file in dirName.
            PackageStore.savePackageObject(dirName, p);
        
            Trace.logInfo(MFContext.class, "Package '"+p.getFullName()+"' exported.");
        } catch(Exception e) {
            processException(e);
        }
    }


    /**
     * Scope is checked before the cache is touched; checkPackageScope is outside the try, so its
     * 4055 reaches the caller directly.
     */
    @Override
    public void savePackage(Package pkg, File[] jars) throws RepositoryException {
        allowedToXact();
        checkOpened();
        checkPackageScope(pkg);
        try {
            cache.addPackage(pkg, jars);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Same as the two-argument variant but stores the package without archive files.
     */
    @Override
    public void savePackage(Package pkg) throws RepositoryException {
        allowedToXact();
        checkOpened();
        checkPackageScope(pkg);
        try {
            cache.addPackage(pkg);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Updates a package that is not loaded (4045 otherwise) and bumps its version before storing
     * it.
     */
    @Override
    public void updatePackage(Package p) throws RepositoryException {
        allowedToXact();
        checkOpened();
        checkPackageScope(p);
        try {
            if (loadedPackagesProvider.isPackageLoaded(p)) {
                throw new RepositoryException(4045, "Package '" + p.getFullName() + "' is loaded and cannot be changed.");
            }
            Package existingPackage;
            // Registered packages may not change their global or autoload flags and may not be
            // global at all, each failing with 4000; unregistered packages skip these comparisons.
            if (loadedPackagesProvider.isPackageRegistered(p)) {
                existingPackage = cache.getPackage(p.getType(), p.getName());
                
                if (p.isGlobal() != existingPackage.isGlobal()) {
                    throw new RepositoryException(4000,
                            "Method 'updatePackage' cannot be used for changing 'global' parameter. "
                            + "Use 'PackageManifestManager::setPackageScope' instead.");
                }
                if (p.isAutoload() != existingPackage.isAutoload()) {
                    throw new RepositoryException(4000,
                            "Method 'updatePackage' cannot be used for changing 'autoload' parameter'. "
                            + "Use 'PackageManifestManager::updatePackage' instead.");
                }
                if (p.isGlobal()) {
                    throw new RepositoryException(4000,
                            "Method 'updatePackage' cannot be used for changing global package. "
                            + "Use 'PackageManifestManager::updatePackage' instead.");
                }
            }
          
            // The version is advanced before storing, so the stored copy carries the new version.
            cache.nextVersion(p);
            cache.updatePackage(p, true);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Package-private variant without the loaded and registered checks and without a version bump;
     * the scope check still applies.
     */
    void updatePackageForced(Package p) throws RepositoryException {
        allowedToXact();
        checkOpened();
        checkPackageScope(p);
        try {
            cache.updatePackage(p, true);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Global scope is allowed only for generic packages: global and not generic fails with 4055,
     * while a non-global package always passes.
     */
    private void checkPackageScope(Package pkg) throws RepositoryException {
        if (pkg.isGlobal() && !pkg.isGeneric()) {
            throw new RepositoryException(4055,
                "Only SDO or Collection packages can be global.");
        }
    }
    
    /**
     * Returns the stored package by type and name.
     */
    @Override
    public Package loadPackage(PackageType type, String name) throws RepositoryException {
        checkOpened();
        try {
            return cache.getPackage(type, name);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    

    /**
     * Returns the package that lists the given archive, or whatever the cache gives for an archive
     * no package lists.
     */
    public Package getPackageByArchive(String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.getPackageByArchive(jarName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Archives are cached as distinct LIB entities, keyed by JAR name.
     */
    @Override
    public boolean existsArchive(String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.existsDistinctEntity(jarName, CachedEntity.LIB);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }


    /**
     * Extension archives are a separate EXT entity kind, so the same JAR name can exist in both
     * kinds.
     */
    @Override
    public boolean existsExtensionArchive(String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.existsDistinctEntity(jarName, CachedEntity.EXT);
        } catch(Exception e) {
            processException(e);
        }
        return false;
    }
    
    /**
     * Stores the archive, then re-checks the package that lists it, which may become valid once
     * this archive is present.
     */
    @Override
    public Package addArchive(File file) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.addArchive(file);
            return validatePackage(file.getName());
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Stores the archive without re-checking any package.
     */
    void addArchiveForced(File file) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.addArchive(file);
        } catch (Exception e) {
            processException(e);
        }
    }

    /**
     * Byte-array counterpart of addArchive(File), with the same package re-check afterwards.
     */
    @Override
    public Package addArchive(String jarName, byte[] content) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.addArchive(jarName, content);
            return validatePackage(jarName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Case table: no owning package returns null; a package already valid is returned untouched;
     * an invalid package the cache still finds invalid is returned untouched; one the cache now
     * finds valid has its dirty flag cleared, its version advanced and is stored.
     */
    private Package validatePackage(String jarName) throws Exception {
        Package p = cache.getPackageByArchive(jarName);
        if(p != null && !p.isValid()) {
            if(cache.isPackageValid(p)) {
                Trace.logInfo(this, "Package '"+p.getFullName()+"' is valid.");
                TFCache.setDirty(p, false);
                cache.nextVersion(p);
                cache.updatePackage(p, false);
            }
        }
        return p;
    }
    
    /**
     * Stores an extension archive and returns the semantic types the cache reports for it.
     */
    @Override
    public List<SemanticType> addExtensionArchive(File file) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.addExtensionArchive(file);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Byte-array counterpart of addExtensionArchive(File).
     */
    @Override
    public List<SemanticType> addExtensionArchive(String jarName, byte[] content) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.addExtensionArchive(jarName, content);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Refuses with 4045 if the owning package is loaded; otherwise removes the archive and marks
     * the owning package dirty without a version bump, returning it or null if no package lists
     * the archive.
     */
    @Override
    public Package removeArchive(String jarName) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            Package p = cache.getPackageByArchive(jarName);
            if(p != null && loadedPackagesProvider.isPackageLoaded(p)) {
                throw new RepositoryException(4045, "Archive '"+jarName+"' cannot be removed. Cause: Package '"+p.getFullName()+"' is loaded.");
            }
            cache.removeArchive(jarName, true);
            if(p != null) {
                Trace.logInfo(this, "WARNING: Package '"+p.getFullName()+"' is invalid.");
                TFCache.setDirty(p, true);
                cache.updatePackage(p, false);
            }
            return p;
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Removes the archive without the loaded check and without marking any package dirty.
     */
    void removeArchiveForced(String jarName) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.removeArchive(jarName, true);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Removes an extension archive and returns the semantic types the cache reports, passing force
     * through.
     */
    @Override
    public List<SemanticType> removeExtensionArchive(String jarName, boolean force) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            return cache.removeExtensionArchive(jarName, force);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Returns the whole archive content in memory; exportPackage uses this to copy archives.
     */
    @Override
    public byte[] getArchive(String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.getArchive(jarName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Stream counterpart of getArchive; the caller owns and closes the stream.
     */
    @Override
    public InputStream getArchiveStream(String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.getArchiveStream(jarName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Returns a URL for the cached archive as the cache builds it.
     */
    @Override
    public URL getArchiveURL(String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.getArchiveURL(jarName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * Returns the extension archive content in memory.
     */
    @Override
    public byte[] getExtensionArchive(String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.getExtensionArchive(jarName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * URL of one extension archive from the cache.
     */
    @Override
    public URL getExtensionArchiveURL(final String jarName) throws RepositoryException {
        checkOpened();
        try {
            return cache.getExtArchiveURL(jarName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * URLs of all archives from the cache.
     */
    @Override
    public List<URL> getArchiveURLs() throws RepositoryException {
        checkOpened();
        try {
            return cache.getArchiveURLs();
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * URLs of all extension archives from the cache.
     */
    @Override
    public List<URL> getExtensionArchiveURLs() throws RepositoryException {
        checkOpened();
        try {
            return cache.getExtensionURLs();
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Names of all archives, with false as the listing argument.
     */
    @Override
    public List<String> listArchives() throws RepositoryException {
        checkOpened();
        try {
            return cache.listArchives(false);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Names of all extension archives, with false as the listing argument.
     */
    @Override
    public List<String> listExtensionArchives() throws RepositoryException {
        checkOpened();
        try {
            return cache.listExtensionArchives(false);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Only turns backslashes into slashes, so "a\\b\\c.txt" becomes "a/b/c.txt"; dots, doubled
     * slashes and leading slashes are left as they are.
     */
    private String prepareName(String dirName) {
        return dirName.replace('\\', '/');
    }

    /**
     * Missing artifact fails with 4049; the check runs outside any try, so callers get the
     * exception directly.
     */
    private void requireArtifactExists(String path) throws RepositoryException {
        if(!cache.existsDistinctEntity(path, CachedEntity.ARTIFACT)) {
            throw new RepositoryException(4049,
                "Artifact '" + path + "' does not exist.");
        }
    }

    /**
     * Existing artifact fails with 4048.
     */
    private void requireArtifactAbsent(String path) throws RepositoryException {
        if(cache.existsDistinctEntity(path, CachedEntity.ARTIFACT)) {
            throw new RepositoryException(4048,
                "Artifact '" + path + "' already exists.");
        }
    }
    
    /**
     * A missing path fails with 4049 first; an existing non-directory then fails with 4050.
     */
    private void requireDirectoryExists(String path) throws RepositoryException {
        requireArtifactExists(path);
        if(!cache.isArtifactDirectory(path)) {
            throw new RepositoryException(4050,
                "Artifact '" + path + "' is not directory.");
        }
    }

    /**
     * A missing path fails with 4049; an existing directory fails with 4050, with a message
     * telling it apart from requireDirectoryExists.
     */
    private void requireFileExists(String path) throws RepositoryException {
        requireArtifactExists(path);
        if(cache.isArtifactDirectory(path)) {
            throw new RepositoryException(4050,
                "Artifact '" + path + "' is a directory.");
        }
    }
    
    /**
     * Lets lambdas passed to doInDirectory throw RepositoryException, which Runnable would not
     * allow.
     */
    static interface RepositoryTask {
        void run() throws RepositoryException;
    }
    
    /**
     * The parent must be an existing directory and the child path must be free; the child path is
     * parent + "/" + name, so "docs" and "x" give "docs/x".
     */
    @Override
    public void createDirectory(FSFile file, String name) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireDirectoryExists(file.getPath());
        String path = file.getPath() + "/" + name;
        requireArtifactAbsent(path);
        try {
            cache.createDirectory(path);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Normalizes slashes and requires the path to be free, then creates it and returns its details
     * built by getDetails.
     */
    @Override
    public FSFile createDirectory(String dirName) throws RepositoryException {
        allowedToXact();
        checkOpened();
        dirName = prepareName(dirName);
        requireArtifactAbsent(dirName);
        
        try {
            cache.createDirectory(dirName);
            return getDetails(dirName);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Runs the task inside dirName and changes back afterwards; a null or empty dirName runs it in
     * the current directory without changing anything.
     */
    private void doInDirectory(String dirName, RepositoryTask task) throws RepositoryException {
        String oldPwd = null;
        try {
            if(dirName != null && dirName.length() > 0) {
                // The old working directory is recorded before changing, so the finally block can
                // restore it even when changing itself failed.
                oldPwd = cache.getPresentWorkingDirectory();
                cache.changeToDirectory(dirName);
            }
            task.run();
        } catch(Exception e) {
            processException(e);
        } finally {
            // A failure to change back is only logged, so it cannot replace the exception the task
            // threw.
            if(oldPwd != null) {
                try {
                    cache.changeToDirectory(oldPwd);
                } catch(Exception e) {
                    Trace.logException(MFContext.class, e, true);
                }
            }
        }
    }
    
    /**
     * Splits a path at its last slash after normalizing backslashes; the cache functions then work
     * on a file name inside its directory.
     */
    static class DecomposedPath {
        String directoryPath;
        String filename;
        
        DecomposedPath(String path) {
            path = path.replace('\\', '/');
            int slash = path.lastIndexOf('/');
            // "a/b/c.txt" gives directory "a/b" and file "c.txt"; "c.txt" gives no directory;
            // "/c.txt" has its slash at index 0, so it also gives no directory and the file name
            // keeps the slash.
            if(slash > 0) {
                directoryPath = path.substring(0, slash);
                filename = path.substring(slash + 1);
            } else {
                directoryPath = null;
                filename = path;
            }
        }
    }
    
    /**
     * The target must be free (4048) and its parent an existing directory; the bytes are then
     * stored under the file name inside that directory with the caller's ttl.
     */
    @Override
    public void createFile(String targetName, final byte[] bytes, final long ttl) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireArtifactAbsent(targetName);
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        // The lambda converts cache exceptions itself because RepositoryTask.run may only throw
        // RepositoryException.
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(bytes, p.filename, ttl);
            } catch(Exception e) {
                processException(e);
            }
        });
    }

    /**
     * File-source variant: checks the parent directory and stores the file content under the file
     * name with the caller's ttl.
     */
    @Override
    public void createFile(String targetName, final File srcFile, final long ttl) throws RepositoryException {
        allowedToXact();
        checkOpened();
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(srcFile, p.filename, ttl);
            } catch(Exception e) {
                processException(e);
            }
        });
    }
    
    /**
     * Stream variant: size bytes are read from the stream by the cache; the caller keeps ownership
     * of the stream.
     */
    @Override
    public void createFile(String targetName, final InputStream is, final int size, final long ttl) throws RepositoryException {
        allowedToXact();
        checkOpened();
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(is, size, p.filename, ttl);
            } catch(Exception e) {
                processException(e);
            }
        });
    }
    
    /**
     * The path must be an existing directory; inside it, any content without recursive fails with
     * 4050, otherwise deleteDirectory is called with an empty name while that directory is the
     * working directory.
     */
    @Override
    public void deleteDirectory(final String path, final boolean recursive) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireDirectoryExists(path);
        
        doInDirectory(path, () -> {
            try {
                List<String> files = cache.listArtifacts(false);
                if (files.size() > 0 && !recursive) {
                    throw new RepositoryException(4050,
                            "Artifact directory '" + path + "' is not empty.");
                }
                cache.deleteDirectory("");
            } catch(Exception e) {
                processException(e);
            }
        });
    }
    
    /**
     * The normalized path must name an existing file, not a directory, before removal.
     */
    @Override
    public void deleteFile(String path) throws RepositoryException {
        allowedToXact();
        checkOpened();
        path = prepareName(path);
        requireFileExists(path);
        try {
            cache.removeArtifact(path);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Tests the path as given against ARTIFACT entities, without throwing when it is missing.
     */
    @Override
    public boolean exists(String path) throws RepositoryException {
        checkOpened();
        return cache.existsDistinctEntity(path, CachedEntity.ARTIFACT);
    }
    
    /**
     * The file's bytes are decoded with the platform default charset by new String(byte[]).
     */
    @Override
    public String getContent(String path) throws RepositoryException {
        allowedToXact();
        checkOpened();
        path = prepareName(path);
        requireFileExists(path);
        try {
            return new String(cache.getArtifact(path));
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Returns the raw bytes after the same file check as getContent.
     */
    @Override
    public byte[] getContentBytes(String path) throws RepositoryException {
        allowedToXact();
        checkOpened();
        path = prepareName(path);
        requireFileExists(path);
        try {
            return cache.getArtifact(path);
        } catch(Exception e) {
            processException(e);
        }
        return null;
    }
    
    /**
     * Streams the content into os; the caller owns os and must close it.
     */
    @Override
    public void getContent(String path, OutputStream os) throws RepositoryException {
        allowedToXact();
        checkOpened();
        path = prepareName(path);
        requireFileExists(path);
        try {
            cache.getArtifact(path, os);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Resolves the normalized path from the repository root, then fills a directory or file FSFile
     * with creation time, size, modification time and owner from the cache's artifact info.
     */
    @Override
    public FSFile getDetails(String path) throws RepositoryException {
        checkOpened();
        path = cache.getArtifactPathFromRoot(prepareName(path));
        requireArtifactExists(path);
        CacheArtifactInfo info = null;
        try {
            info = cache.getCacheArtifactInfo(path);
        } catch(Exception e) {
            processException(e);
            // Reached only if processException returns instead of throwing.
            return null;
        }
        FSFile f = cache.isArtifactDirectory(path)? 
                FSFile.createDirectory(path): 
                FSFile.createFile(path);
        f.setCreationTimestamp(info.getCreationTime().getTime());
        f.setSize(info.getSize());
        f.setLastModified(info.getLastModifiedTime().getTime());
        f.setOwnerId(info.getOwner());
        return f;
    }
    
    /**
     * One FSFile per path in input order; the first missing path stops the whole call with 4049.
     */
    @Override
    public List<FSFile> getDetails(Collection<String> paths) throws RepositoryException {
        checkOpened();
        List<FSFile> list = new ArrayList<>();
        for(String path: paths) {
            list.add(getDetails(prepareName(path)));
        }
        return list;
    }
    
    /**
     * Joins each name onto dirName, so "docs" and "a.txt" give "docs/a.txt" before getDetails
     * resolves it.
     */
    public List<FSFile> getDetails(String dirName, Collection<String> paths) throws RepositoryException {
        checkOpened();
        List<FSFile> list = new ArrayList<>();
        for(String path: paths) {
            list.add(getDetails(prepareName(dirName+ "/" + path)));
        }
        return list;
    }
    
    /**
     * The empty path resolves to the repository root through getArtifactPathFromRoot.
     */
    @Override
    public FSFile getRootDirectory() throws RepositoryException {
        return getDetails("");
    }
    
    /**
     * A missing path fails with 4049 instead of returning false.
     */
    @Override
    public boolean isDirectory(String path) throws RepositoryException {
        checkOpened();
        path = prepareName(path);
        requireArtifactExists(path);
        return cache.isArtifactDirectory(path);
    }
    
    /**
     * A missing path fails with 4049; otherwise the result is the negation of the directory test.
     */
    @Override
    public boolean isFile(String path) throws RepositoryException {
        checkOpened();
        path = prepareName(path);
        requireArtifactExists(path);
        return !cache.isArtifactDirectory(path);
    }
    
    /**
     * A one-element array carries the result out of the lambda, since lambdas can only capture
     * effectively final variables.
     */
    @Override
    public List<String> listFiles(String dirName) throws RepositoryException {
        checkOpened();
        dirName = prepareName(dirName);
        requireDirectoryExists(dirName);
        final Object[] result = new Object[1];
        
        doInDirectory(dirName, () -> {
            try {
                result[0] = cache.listFiles();
            } catch(Exception e) {
                processException(e);
            }
        });
        
        return (List<String>) result[0];
    }
    
    /**
     * Same pattern as listFiles, collecting directory names instead.
     */
    @Override
    public List<String> listDirectories(String dirName) throws RepositoryException {
        checkOpened();
        dirName = prepareName(dirName);
        requireDirectoryExists(dirName);
        final Object[] result = new Object[1];
        
        doInDirectory(dirName, () -> {
            try {
                result[0] = cache.listDirectories();
            } catch(Exception e) {
                processException(e);
            }
        });
        
        return (List<String>) result[0];
    }
    
    /**
     * Directories come first in the result, then files.
     */
    @Override
    public List<String> listAll(String dirName) throws RepositoryException {
        checkOpened();
        dirName = prepareName(dirName);
        requireDirectoryExists(dirName);
        final List<String> result = new ArrayList<>();
        
        doInDirectory(dirName, () -> {
            try {
                result.addAll(cache.listDirectories());
                result.addAll(cache.listFiles());
            } catch(Exception e) {
                processException(e);
            }
        });
        
        return result;
    }

    /**
     * Lists both kinds of names and then builds details for each by joining them onto dirName.
     */
    @Override
    public List<FSFile> getAllDetails(String dirName) throws RepositoryException {
        return getDetails(dirName, listAll(dirName));
    }
    
    /**
     * Details for files only, built from listFiles.
     */
    @Override
    public List<FSFile> getFilesDetails(String dirName) throws RepositoryException {
        return getDetails(dirName, listFiles(dirName));
    }
    
    /**
     * Details for directories only, built from listDirectories.
     */
    @Override
    public List<FSFile> getDirectoriesDetails(String dirName) throws RepositoryException {
        return getDetails(dirName, listDirectories(dirName));
    }
    
    /**
     * Resolves the new path from the root, renames in storage and returns a clone of oldFile
     * carrying the new path; the other fields are those of the passed object.
     */
    @Override
    public FSFile renameArtifact(FSFile oldFile, String newPath) throws RepositoryException {
        allowedToXact();
        checkOpened();
        newPath = cache.getArtifactPathFromRoot(prepareName(newPath));
        renameArtifact(oldFile.getPath(), newPath);
        FSFile fsFile = oldFile.clone();
        fsFile.setPath(newPath);
        return fsFile;
    }
    
    /**
     * Both paths are normalized; the source must exist (4049) and the target must be free (4048)
     * before the cache renames.
     */
    @Override
    public void renameArtifact(String oldPath, String newPath) throws RepositoryException {
        allowedToXact();
        checkOpened();
        oldPath = prepareName(oldPath);
        newPath = prepareName(newPath);
        requireArtifactExists(oldPath);
        requireArtifactAbsent(newPath);
        try {
            cache.renameArtifact(oldPath, newPath);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * The target must already be a file; content is replaced with -1 passed where createFile
     * passes the caller's ttl.
     */
    @Override
    public void updateFile(String targetName, final byte[] bytes) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireFileExists(targetName);
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(bytes, p.filename, -1);
            } catch(Exception e) {
                processException(e);
            }
        });
    }

    /**
     * File-source variant of updateFile with the same checks and the same -1.
     */
    @Override
    public void updateFile(String targetName, final File srcFile) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireFileExists(targetName);
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(srcFile, p.filename, -1);
            } catch(Exception e) {
                processException(e);
            }
        });
    }
    
    /**
     * Stream variant of updateFile; size bytes are read from the stream.
     */
    @Override
    public void updateFile(String targetName, final InputStream is, final int size) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireFileExists(targetName);
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(is, size, p.filename, -1);
            } catch(Exception e) {
                processException(e);
            }
        });
    }

    /**
     * Same checks as updateFile; the extra true argument to putArtifact is what distinguishes
     * appending from replacing.
     */
    @Override
    public void appendFile(String targetName, final byte[] bytes) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireFileExists(targetName);
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(bytes, p.filename, -1, true);
            } catch(Exception e) {
                processException(e);
            }
        });
    }

    /**
     * File-source variant of appendFile.
     */
    @Override
    public void appendFile(String targetName, final File srcFile) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireFileExists(targetName);
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(srcFile, p.filename, -1, true);
            } catch(Exception e) {
                processException(e);
            }
        });
    }
    
    /**
     * Stream variant of appendFile.
     */
    @Override
    public void appendFile(String targetName, final InputStream is, final int size) throws RepositoryException {
        allowedToXact();
        checkOpened();
        requireFileExists(targetName);
        
        final DecomposedPath p = new DecomposedPath(targetName);
        if(p.directoryPath != null) {
            requireDirectoryExists(p.directoryPath);
        }
        doInDirectory(p.directoryPath, () -> {
            try {
                cache.putArtifact(is, size, p.filename, -1, true);
            } catch(Exception e) {
                processException(e);
            }
        });
    }

    /**
     * The normalized path must be an existing file; the expiration value is passed to the cache
     * unchanged.
     */
    @Override
    public void setFileExpiration(String path, long expiration) throws RepositoryException {
        allowedToXact();
        checkOpened();
        path = prepareName(path);
        requireFileExists(path);
        try {
            cache.setArtifactExpiration(path, expiration);
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Returns a fixed identification string.
     */
    @Override
    public String getVendorString() {
        return "Example Vendor Inc.";
    }

    /**
     * The capability answers below are constants, independent of configuration and of open state.
     */
    @Override
    public boolean isTypeResolutionCapable() {
        return true;
    }

    @Override
    public boolean isObjectReferenceCapable() {
        return true;
    }

    @Override
    public boolean isGlobalsCapable() {
        return true;
    }

    @Override
    public boolean isTransactionCapable() {
        return false;
    }

    @Override
    public boolean isSudoCapable() {
        return true;
    }

    @Override
    public boolean isCached() {
        return true;
    }
    
    /**
     * Moves one object path to the cache's junk area after the usual precondition checks.
     */
    public void moveObjectToJunk(String path) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.moveObjectToJunk(path);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Moves a named entity of the given kind to the junk area.
     */
    public void moveToJunk(CachedEntity entity, String name) throws RepositoryException {
        allowedToXact();
        checkOpened();
        try {
            cache.moveToJunk(entity, name);
        } catch(Exception e) {
            processException(e);
        }
    }

    /**
     * Mapping table: a RepositoryException is rethrown unchanged so codes such as 4024 survive
     * nested catch blocks; IllegalStateException becomes 4016; TFCacheException is wrapped by
     * throwException; anything else becomes 4000.
     */
    static void processException(Exception e) throws RepositoryException {
        if(e instanceof RepositoryException) {
            throw (RepositoryException)e;
        }
        if(e instanceof IllegalStateException) {
            throwException(4016, e);
        } else if(e instanceof TFCacheException) {
            throwException((TFCacheException)e);
        } else {
            throwException(4000, e);
        }
    }
    
    /**
     * Sends an advisory with code 0 and the given state and message; without a listener nothing
     * happens, and listener failures are logged instead of thrown so the clear that raised it
     * still succeeds.
     */
    private void raiseRepositoryStateChangeAdvisory(RepositoryState state, String msg) {
        if(this.rscListener != null) {
            RepositoryStateChangeAdvisory adv = new RepositoryStateChangeAdvisory();
            adv.setState(state);
            adv.setMessage(msg);
            adv.setCode(0);
            
            try {
                this.rscListener.onEvent(adv);
            } catch(Exception e) {
                Trace.logException(MFContext.class, e, true);
                Trace.logError(MFContext.class, "Raising of advisory '"+adv.getEventId()+"' failed.");
            }
        }
    }

    /**
     * Rethrows a cache exception wrapped in a protected repository exception.
     *
     * @param e TFCache Exception.
     */
    protected static void throwException(TFCacheException e) throws RepositoryException {
        throw createProtectedObject(RepositoryException.class, new Class[]{TFCacheException.class}, e);
    }
    
    /**
     * Delegates to the generic throwException with RepositoryException as the class, code and
     * message.
     */
    protected static void throwException(int code, String msg) throws RepositoryException {
        throwException(RepositoryException.class, code, msg);
    }

    /**
     * Same delegation with a code and a cause instead of a message.
     */
    protected static void throwException(int code, Throwable cause) throws RepositoryException {
        throwException(RepositoryException.class, code, cause);
    }
    
    /**
     * Same delegation carrying code, message and cause together.
     */
    protected static void throwException(int code, String msg, Throwable cause) throws RepositoryException {
        throwException(RepositoryException.class, code, msg, cause);
    }
    
    /**
     * Receives the type prefix, the simple name and the resolved class name of one binding; it may
     * throw the cache and naming exceptions that cache.lookup raises.
     */
    private static interface BindingProcessor {
        void process(String type, String name, String clazz) throws TFCacheException, IllegalStateException, NamingException;
    }
    
    /**
     * Splits a qualified name at its first dot: "Order.a" gives type "Order" and name "a", while a
     * name with no dot, such as "a", is used as both type and name.
     */
    private void processBinding(String n, BindingProcessor proc) throws RepositoryException {
        try {
            int idx = n.indexOf('.');
            String type = idx==-1? n: n.substring(0, idx);
            String n1 = idx==-1? n: n.substring(idx+1);

            // A remaining dot, as in "Order.a.b" giving "a.b", makes checkName throw
            // NamingException, which processException turns into 4000.
            if(checkName(n1, "Invalid binding name: ", n)) {
                String clazz;
                try {
                    // resolveSemanticType runs its own allowedToXact and checkOpened, so listing
                    // bindings also depends on them.
                    clazz = resolveSemanticType(type);
                } catch(Exception e) {
                    processException(e);
                    // Reached only if processException returns instead of throwing.
                    return;
                }
                proc.process(type, n1, clazz);
            }
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Visits each qualified binding of the current context in list order; the first failure stops
     * the walk.
     */
    private void processBindings(BindingProcessor proc) throws RepositoryException {
        try {
            for(String n: cache.listQualifiedBindings()) {
                processBinding(n, proc);
            }
        } catch(Exception e) {
            processException(e);
        }
    }
    
    /**
     * Logs the message before throwing, so the error is recorded even if a caller catches it.
     */
    private void raiseNamingError(String msg) throws NamingException {
        Trace.logError(MFContext.class, msg);
        throw new NamingException(msg);
    }
    
    /**
     * Returns true when the name has no dot; otherwise raiseNamingError throws, so the false
     * return is never reached.
     */
    private boolean checkName(String n, String msg, String fullName) throws NamingException {
        if(n.indexOf('.') >= 0) {
            raiseNamingError(msg + fullName);
            return false;
        }
        return true;
    }

    /**
     * A null context means nothing was captured and nothing is restored; failures are logged
     * instead of thrown, so a finally block never replaces the exception in flight.
     */
    private void restoreRefCtx(ReferenceContext prevCtx) {
        if(prevCtx != null) {
            try {
                setReferenceContext(prevCtx);
            } catch(Exception e) {
                Trace.logException(MFContext.class, e, true);
            }
        }
    }
    
    /**
     * Shared logic for entity kinds stored as "type.name.ext"; subclasses supply listing and
     * removal, and the label appears in error messages.
     */
    private static abstract class EntityHelper {
        /**
         * Label used in error messages and the suffix that ends each entity name of this kind.
         */
        protected String entityLabel;
        protected String entityExtension;
        
        protected EntityHelper(String entityLabel, String entityExtension) {
            this.entityLabel = entityLabel;
            this.entityExtension = entityExtension;
        }
        
        /**
         * Returns the raw entity names of this kind, usually with their suffix.
         */
        protected abstract List<String> listEntities()
                throws UtilitiesException, TFCacheException, IllegalStateException;
        
        /**
         * Removes one entity given its full stored name.
         */
        protected abstract void removeEntity(String entityName)
                throws TFCacheException, IllegalStateException;
        
        /**
         * A type may be removed only when its sole entity is its prototype: "Http.prototype.sco"
         * alone is removed, an extra "Http.main.sco" fails with 4027, and no entity at all fails
         * with 4026.
         */
        public void removeEntityType(String entityType) throws RepositoryException {
            String prototypeEntityName = entityType + ".prototype" + entityExtension;
            boolean hasPrototype = false;
            try {
                for (String entityName : listEntities()) {
                    // Matching "type." with the dot keeps "Http" from matching entities of a type
                    // such as "Https".
                    if (entityName.startsWith(entityType + ".")) {
                        if (prototypeEntityName.equals(entityName)) {
                            hasPrototype = true;
                        } else {
                            throw new RepositoryException(4027,
                                    "Type '" + entityType + "' " + entityLabel + " is in use and cannot be removed.");
                        }
                    }
                }
                if (hasPrototype) {
                    removeEntity(prototypeEntityName);
                } else {
                    throw new RepositoryException(4026,
                            "'" + entityType + "' prototype " + entityLabel + " does not exist.");
                }
            } catch (Exception e) {
                MFContext.processException(e);
            }
        }
        
        /**
         * True when any entity name starts with "type.", including the prototype.
         */
        public boolean existsType(String entityType) throws RepositoryException {
            try {
                return listEntities().stream().anyMatch(
                                entityName -> entityName.startsWith(entityType + "."));
            } catch(Exception e) {
                MFContext.processException(e);
            }
            return false;
        }
        
        /**
         * pos > 0 skips names with no dot or a leading dot; the HashSet removes duplicates, so the
         * order of the result is not defined.
         */
        public List<String> listEntityTypes() throws RepositoryException {
            Set<String> resultSet = new HashSet<>();
            try {
                for(String entityName : listEntities()) {
                    int pos = entityName.indexOf('.');
                    if (pos > 0) {
                        resultSet.add(entityName.substring(0, pos));
                    }
                }
            } catch(Exception e) {
                MFContext.processException(e);
            }
            return new ArrayList<>(resultSet);
        }
        
        /**
         * Keeps names ending in the suffix and cuts from after the first dot up to the suffix:
         * "Http.main.sco" gives "main".
         */
        public List<String> listEntityNames() throws RepositoryException {
            try {
                return listEntities().stream()
                        .filter(entityName -> entityName.endsWith(entityExtension))
                        .map(entityName -> entityName.substring(
                                entityName.indexOf(".") + 1,
                                entityName.length() - entityExtension.length()))
                        .collect(Collectors.toList());
            } catch(Exception e) {
                MFContext.processException(e);
            }
            return new ArrayList<>();
        }
        
        /**
         * Cuts after the type and its dot and before the suffix: "Http.main.sco" with type "Http"
         * gives "main".
         */
        public List<String> listEntitiesByType(String entityType) throws RepositoryException {
            try {
                return listEntities().stream()
                        .filter(entityName ->
                                entityName.startsWith(entityType + ".")
                                && entityName.endsWith(entityExtension))
                        .map(entityName -> entityName.substring(
                                entityType.length() + 1,
                                entityName.length() - entityExtension.length()))
                        .collect(Collectors.toList());
            } catch(Exception e) {
                MFContext.processException(e);
            }
            return new ArrayList<>();
        }
    }
    
    /**
     * Non-static so it can reach the enclosing instance's cache; its calls skip checkOpened and
     * allowedToXact.
     */
    private class ServiceHelper extends EntityHelper {
        private ServiceHelper() {
            super("service", SCO_EXT);
        }
        
        @Override
        protected List<String> listEntities() throws UtilitiesException, TFCacheException, IllegalStateException {
            return cache.listServices(false);
        }
        
        @Override
        protected void removeEntity(String entityName) throws TFCacheException, IllegalStateException {
            cache.removeServiceConfiguration(entityName);
        }
    }
    
    /**
     * Lists and removes transport factory entities through the enclosing cache.
     */
    private class TransportFactoryHelper extends EntityHelper {
        private TransportFactoryHelper() {
            super("transport factory", TFO_EXT);
        }
        
        @Override
        protected List<String> listEntities() throws UtilitiesException, TFCacheException, IllegalStateException {
            return cache.listTransportFactories(false);
        }
        
        @Override
        protected void removeEntity(String entityName) throws TFCacheException, IllegalStateException {
            cache.removeTransportFactory(entityName);
        }
    }
    
    /**
     * Lists and removes client factory entities; callers pass it types that are already
     * normalized.
     */
    private class ClientFactoryHelper extends EntityHelper {
        private ClientFactoryHelper() {
            super("client factory", CFO_EXT);
        }
        
        @Override
        protected List<String> listEntities() throws UtilitiesException, TFCacheException, IllegalStateException {
            return cache.listClientFactories(false);
        }
        
        @Override
        protected void removeEntity(String entityName) throws TFCacheException, IllegalStateException {
            cache.removeClientFactory(entityName);
        }
    }
    
    /**
     * Lists and removes JDBC factory entities through the enclosing cache.
     */
    private class JDBCFactoryHelper extends EntityHelper {
        private JDBCFactoryHelper() {
            super("JDBC factory", DFO_EXT);
        }
        
        @Override
        protected List<String> listEntities() throws UtilitiesException, TFCacheException, IllegalStateException {
            return cache.listJDBCFactories(false);
        }
        
        @Override
        protected void removeEntity(String entityName) throws TFCacheException, IllegalStateException {
            cache.removeJDBCFactory(entityName);
        }
    }
    
    /**
     * Package entity names lose their ".pkg" suffix here, so everything built on listEntities
     * works on "type.name".
     */
    private class PackageHelper extends EntityHelper {
        private PackageHelper() {
            super("package", PKG_EXT);
        }
        
        @Override
        protected List<String> listEntities() throws UtilitiesException, TFCacheException, IllegalStateException {
            return cache.listPackages(false).stream()
                    .filter(entityName -> entityName.endsWith(entityExtension))
                    .map(entityName -> entityName.substring(0, entityName.length() - entityExtension.length()))
                    .collect(Collectors.toList());
        }
        
        /**
         * No suffix filter, because listEntities already stripped it: "T.orders" with type "T"
         * gives "orders".
         */
        @Override
        public List<String> listEntitiesByType(String entityType) throws RepositoryException {
            try {
                return listEntities().stream()
                        .filter(entityName -> entityName.startsWith(entityType + "."))
                        .map(entityName -> entityName.substring(entityType.length() + 1))
                        .collect(Collectors.toList());
            } catch(Exception e) {
                MFContext.processException(e);
            }
            return new ArrayList<>();
        }
        
        @Override
        protected void removeEntity(String entityName) throws TFCacheException, IllegalStateException {
            // Packages are not removed through the helper.
        }
    }
    
    /**
     * Helpers are created with the instance, before init assigns the cache; they read the cache
     * field only when called, so the order is harmless.
     */
    private EntityHelper serviceHelper = new ServiceHelper();
    
    private EntityHelper clientFactoryHelper = new ClientFactoryHelper();
    
    private EntityHelper transportFactoryHelper = new TransportFactoryHelper();
    
    private EntityHelper jdbcFactoryHelper = new JDBCFactoryHelper();
    
    /**
     * Used only for listing; package removal goes through removePackage and forcePackage instead.
     */
    private EntityHelper pkgHelper = new PackageHelper();
}
