/*
 * Declares the operations of the runtime artifact cache: lock and transaction control, packages
 * and archives, typed put and get for service configurations and factories, raw artifacts, global
 * variables, naming contexts, directories, semantic types, plain objects and statistics. Most
 * operations declare IllegalStateException and TFCacheException; those that resolve names through
 * naming contexts also declare NamingException, and several context, type and object changes
 * declare SecurityViolationException. Only signatures and shared time constants are fixed here;
 * the behaviour belongs to the implementing classes.
 */
package com.alvitra.repository.cache;

import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.List;

import javax.naming.NamingException;

/**
 * The core interface to the runtime's artifact cache.
 *
 * @see TFCache
 */

public interface RuntimeCache {

    /**
     * System property name for forcing the runtime cache lock
     */
  public static final String FORCE_LOCK = "alvitra.runtime.cache.forcelock";

    // Convenience constants for expiry times.
    public static final long Day = 24 * 60 * 60 * 1000;
    /**
     * Durations in milliseconds: Hour is 3,600,000, Minute 60,000 and Second 1,000, and Day above
     * is 86,400,000; the int arithmetic stays far below Integer.MAX_VALUE before widening to long.
     */
    public static final long Hour = 60 * 60 * 1000;
    public static final long Minute = 60 * 1000;
    public static final long Second = 1000;

    // use this as expires to indicate never expire
    public static final long NoExpire = 0;

    /**
     * Among these state queries only isLocked declares a checked exception, IOException.
     */
    public boolean exists ();
    public boolean isLocked () throws IOException;
    public boolean isOpen ();
    public void printLeasedEntities ();

    // transaction support
    public boolean inXact ();
    /**
     * Takes the owning FabricComponent and a timeout, and declares InterruptedException, so a
     * caller that blocks here can be interrupted; endXLocked declares the same set, while
     * abortXLocked declares no checked exception and so needs no try block in cleanup code.
     */
    public void beginXLocked (FabricComponent own, long timeout) throws InterruptedException, TFCacheException, IllegalStateException;
    public void endXLocked () throws InterruptedException, TFCacheException, IllegalStateException;
    public void abortXLocked ();

    // Package organization
    public List<String> listPackages (boolean includeObsolete) throws UtilitiesException, IllegalStateException;
    /**
     * Package and binding listings declare UtilitiesException instead of TFCacheException;
     * listQualifiedBindings takes no package name.
     */
    public List<String> listBindings (String packageName) throws UtilitiesException, IllegalStateException;
    public List<String> listQualifiedBindings () throws UtilitiesException, IllegalStateException;
    public List<String> listArtifacts (boolean includeObsolete) throws UtilitiesException, IllegalStateException;

    // Set views on different bindings
    public List<String> listServices (boolean includeObsolete) throws UtilitiesException, IllegalStateException, TFCacheException;
    /**
     * These typed listings add TFCacheException to what the package listings declare;
     * listSemanticTypes also takes includeReferencesOnly.
     */
    public List<String> listTransportFactories (boolean includeObsolete) throws UtilitiesException, IllegalStateException, TFCacheException;
    public List<String> listJDBCFactories (boolean includeObsolete) throws UtilitiesException, IllegalStateException, TFCacheException;
    public List<String> listClientFactories (boolean includeObsolete) throws UtilitiesException, IllegalStateException, TFCacheException;
    public List<String> listSemanticTypes (boolean includeReferencesOnly, boolean includeObsolete) throws UtilitiesException, IllegalStateException, TFCacheException;
    public List<String> listLibs (boolean includeObsolete) throws UtilitiesException, IllegalStateException;
    public List<String> listExts (boolean includeObsolete) throws UtilitiesException, IllegalStateException;

    // extend a lease on a particular object
    public void extendLease (String objectName, CachedEntity type, long expiresIn) throws TFCacheException, IllegalStateException;

    // Package management
    public com.alvitra.repository.pkg.Package getPackage (PackageType type, String name) throws TFCacheException, IllegalStateException;
    /**
     * Takes the package descriptor together with its archive files as an array.
     */
    public void addPackage (com.alvitra.repository.pkg.Package pkg, File[] archives) throws TFCacheException, IllegalStateException;
    public void forcePackage (String name, PackageType type, boolean status) throws TFCacheException, IllegalStateException;

    // convenience methods for standard useful collections
    //
    public void putServiceConfiguration (ServiceConfigurationObject config, long expiresIn) throws TFCacheException, IllegalStateException;
    /**
     * Each typed getter names an entry by name plus packageName, while the matching put takes the
     * object and an expiresIn duration such as Hour or NoExpire.
     */
    public ServiceConfigurationObject getServiceConfiguration (String name, String packageName) throws TFCacheException, IllegalStateException;
    public void putJDBCFactory (JDBCFactory factory, long expiresIn) throws TFCacheException, IllegalStateException;
    public JDBCFactory getJDBCFactory (String name, String packageName) throws TFCacheException, IllegalStateException;
    public void putClientFactory (ClientFactory factory, long expiresIn) throws TFCacheException, IllegalStateException;
    public ClientFactory getClientFactory (String name, String packageName) throws TFCacheException, IllegalStateException;
    public void putTransportFactory (TransportFactory factory, long expiresIn) throws TFCacheException, IllegalStateException;
    public TransportFactory getTransportFactory (String name, String packageName) throws TFCacheException, IllegalStateException;

    // archives
    public void addArchive (File file) throws TFCacheException, IllegalStateException;
    /**
     * The extension variants return a List of SemanticType, unlike addArchive and removeArchive;
     * both remove variants take an executeTag flag.
     */
    public List<SemanticType> addExtensionArchive (File file) throws TFCacheException, IllegalStateException;
    public void removeArchive (String name, boolean executeTag) throws TFCacheException, IllegalStateException;
    public List<SemanticType> removeExtensionArchive (String name, boolean executeTag) throws TFCacheException, IllegalStateException;
    /**
     * An archive can be fetched as raw bytes here or as a URL below.
     */
    public byte[] getArchive (String name) throws TFCacheException, IllegalStateException;
    public URL getArchiveURL (String name) throws TFCacheException, IllegalStateException;
    public List<URL> getExtensionURLs () throws TFCacheException, IllegalStateException;

    // artifacts
    public boolean existsDistinctEntity (String name, CachedEntity type);
    /**
     * Unlike existsDistinctEntity, the binding and type checks declare NamingException alongside
     * the cache exceptions.
     */
    public boolean existsBinding (String name) throws TFCacheException, IllegalStateException, NamingException;
    public boolean existsSemanticType (String name) throws TFCacheException, IllegalStateException, NamingException;
    /**
     * Two overloads store an artifact from a byte buffer or from a file, each with an expiresIn
     * duration.
     */
    public void putArtifact (byte[] buffer, String name, long expiresIn) throws TFCacheException, IllegalStateException;
    public void putArtifact (File file, String name, long expiresIn) throws TFCacheException, IllegalStateException;
    public byte[] getArtifact (String name) throws TFCacheException, IllegalStateException;
    /**
     * Returns a RandomAccessFile for the entity named with its CachedEntity type.
     */
    public RandomAccessFile getEntityAsFile (String name, CachedEntity type) throws TFCacheException, IllegalStateException;

    // global variables
    public GlobalVariableCollection getGlobalVariables () throws TFCacheException, IllegalStateException;
    /**
     * Replaces the stored collection as a whole; getGlobalVariables returns it.
     */
    public void putGlobalVariables (GlobalVariableCollection collection) throws TFCacheException, IllegalStateException;

    // subcontext management
    public ReferenceContext createSubcontext (ReferenceContext context, String name) throws SecurityViolationException, TFCacheException, IllegalStateException, NamingException;
    /**
     * Overload without a parent context; both variants declare SecurityViolationException and
     * NamingException.
     */
    public ReferenceContext createSubcontext (String name) throws SecurityViolationException, TFCacheException, IllegalStateException, NamingException;
    public void destroySubcontext (ReferenceContext context) throws SecurityViolationException, TFCacheException, IllegalStateException, NamingException;

    // context management
    public void expireEntity (String name, CachedEntity type) throws IllegalStateException, TFCacheException;
    /**
     * Setting and looking up contexts declare NamingException, while getReferenceContext does not.
     */
    public void setReferenceContext (ReferenceContext context) throws TFCacheException, IllegalStateException, NamingException;
    public ReferenceContext getReferenceContext () throws TFCacheException, IllegalStateException;
    public ReferenceContext lookupReferenceContext (String name) throws TFCacheException, IllegalStateException, NamingException;
    public List<String> listSubcontexts () throws TFCacheException, IllegalStateException;

    // directory management
    public void createDirectory (String name) throws TFCacheException, IllegalStateException;
    /**
     * Directory operations take a name and declare only the two cache exceptions.
     */
    public void deleteDirectory (String name) throws TFCacheException, IllegalStateException;
    public void changeToDirectory (String name) throws TFCacheException, IllegalStateException;
    public String getPresentWorkingDirectory () throws TFCacheException, IllegalStateException;
    /**
     * A second working-directory query, next to getPresentWorkingDirectory, returning the absolute
     * form.
     */
    public String getAbsoluteWorkingDirectory () throws TFCacheException, IllegalStateException;
    public List<String> listDirectories () throws TFCacheException, IllegalStateException;

    // type namespace management
    public SemanticType getSemanticType (String name) throws TFCacheException, IllegalStateException;
    /**
     * refOnly here matches the flag that addSemanticType takes.
     */
    public List<SemanticType> getTypes (boolean refOnly) throws TFCacheException, IllegalStateException;
    public void addSemanticType (SemanticType type, boolean refOnly) throws TFCacheException, IllegalStateException;
    public void removeSemanticType (String name) throws TFCacheException, IllegalStateException, NamingException;
    /**
     * The only type operation declaring SecurityViolationException.
     */
    public void forceSemanticType (String name, boolean status) throws SecurityViolationException, TFCacheException, IllegalStateException;
    public String resolveSemanticType (String name) throws TFCacheException, IllegalStateException;

    // convenience class methods for building collaboration types
    //
    public void putObject (Object object, String name, long expiresIn) throws SecurityViolationException, TFCacheException, IllegalStateException, NamingException;
    /**
     * Looks an object up by name plus packageName, while lookup below takes a single name and
     * declares NamingException.
     */
    public Object getObject (String name, String packageName) throws TFCacheException, IllegalStateException;
    public Object lookup (String name) throws TFCacheException, IllegalStateException, NamingException;
    public String resolveClass (String name) throws TFCacheException, IllegalStateException;

    // other collaboration type management operations
    public TFCache.CacheStatistics getStatistics () throws IllegalStateException;
    /**
     * Checks a type name nm within namespace ns.
     */
    public boolean existsTypeInNamespace (String nm, String ns) throws IllegalStateException, TFCacheException, NamingException;
    /**
     * Declares no exceptions, so it can be called in any cache state without a try block.
     */
    public boolean isAdminRole ();
}
