/*
 * Serves repository requests for a fabric node against the repository context of one runtime
 * context. Queries call checkOpened and then read straight from that context. Most changes and
 * content reads name a context method as a string and go through invokeOperation1 or
 * invokeOperation2 into doInvokeOperation. That method looks the target up by reflection and runs
 * it in a repository transaction, with the context's current user switched to the requested user
 * name. Each public method passes the accessor's own user; a package-private overload accepts
 * another user name. Archive and extension-archive changes go to the runtime's exchange when a
 * coherence agent is bound, and otherwise to a synchronized local core method.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.filesystem.FSFile;
import com.alvitra.repository.object.Binding;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * This class is an implementation of Repository Accessor specifically for Runtime Context and thus, Runtime Repository.
 */
public class RuntimeRepositoryAccessorImpl extends AbstractRepositoryAccessor {

    /**
     * The runtime this accessor serves. Besides the repository context, it supplies the startup
     * directory that holds temporary archive files, the owner and timeout for each transaction,
     * the coherence-agent flag and the exchange used for archive changes.
     */
    private RuntimeContext runtimeContext;
    /**
     * Read from runtimeContext once, in the constructor, and used by every method after that. If
     * the runtime later holds a different repository context, this accessor keeps using the first
     * one.
     */
    private RepositoryContext repositoryContext;
    /**
     * The user that was current on the repository context before doBeginXact switched it.
     * doCommitXact or doAbortXact restores it and resets the field to null. A single field can
     * hold only one saved user, which fits because doInvokeOperation runs one operation at a time
     * under this object's lock.
     */
    private String oldUserName;

    RuntimeRepositoryAccessorImpl(AbstractFabricConnection connection, FabricNodeReference fabricNodeReference,
                                  RuntimeContext runtimeContext) throws RuntimeContextException {
        // Takes the user name from the connection, so this constructor needs a non-null
        // connection, although doBeginXact allows for a null one.
        this(connection, connection.getCurrentUserName(), fabricNodeReference, runtimeContext);
    }

    RuntimeRepositoryAccessorImpl(AbstractFabricConnection connection, String userName,
                                  FabricNodeReference fabricNodeReference,
                                  RuntimeContext runtimeContext) {
        // Every public operation later runs as this user name, because each public method passes
        // this.userName to its package-private overload.
        super(connection, userName, fabricNodeReference);
        this.runtimeContext = runtimeContext;
        // runtimeContext must be non-null here, since its repository context is read straight away
        // and cached.
        this.repositoryContext = runtimeContext.getRepositoryContext();
    }

    @Override
    public SysId getSystemId() throws RepositoryAccessorException {
        // Like every query in this class, this one reads from the repository context without
        // starting a transaction and without applying this accessor's user name. It therefore sees
        // whatever current user the context already holds.
        checkOpened();
        return repositoryContext.getSystemId();
    }

    @Override
    public String getProviderClass() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.getProviderClass();
    }

    @Override
    public String getVendor() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.getVendorString();
    }

    @Override
    public String getInstallRoot() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.getInstallRoot();
    }

    @Override
    public boolean isTypeResolutionCapable() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.isTypeResolutionCapable();
    }

    @Override
    public boolean isObjectReferenceCapable() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.isObjectReferenceCapable();
    }

    @Override
    public boolean isGlobalsCapable() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.isGlobalsCapable();
    }

    @Override
    public boolean isTransactionCapable() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.isTransactionCapable();
    }

    @Override
    public Map<String, Object> getEnvironment() throws RepositoryAccessorException {
        checkOpened();
        // HashMap.clone gives a shallow copy, so callers can add or remove keys without changing
        // the context's environment, but the value objects are shared. The cast assumes the
        // environment is a HashMap.
        return (HashMap<String, Object>) repositoryContext.getEnvironment().clone();
    }

    @Override
    public Object addEnvironmentVariable(String name, Object value) throws RepositoryAccessorException {
        checkOpened();
        // Environment changes go straight to the context with no transaction and no user switch,
        // unlike file, package or factory changes, which go through doInvokeOperation.
        return repositoryContext.addToEnvironment(name, value);
    }

    @Override
    public Object removeEnvironmentVariable(String name) throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.removeFromEnvironment(name);
    }

    /**
     * This method locks the same monitor as doInvokeOperation. A call therefore waits until any
     * operation running on this same accessor has committed or aborted, and never sees that
     * operation's transaction half done.
     */
    @Override
    public synchronized boolean inXact() throws RepositoryAccessorException {
        checkOpened();
        return repositoryContext.inXact();
    }

    @Override
    public FSFile getRootDirectory() throws RepositoryAccessorException,
            RepositoryException {
        checkOpened();
        // Returns the context's root directory object as given. It does not check or change the
        // current user.
        return repositoryContext.getRootDirectory();
    }

    @Override
    public void createDirectory(FSFile baseDirectory, String subDirectoryName) throws RepositoryAccessorException,
            RepositoryException {
        // Each public mutator follows this shape: it passes the accessor's own user to the
        // package-private overload below it. Code in this package can call the overload with a
        // different user name to act for that user.
        createDirectory(this.userName, baseDirectory, subDirectoryName);
    }

    void createDirectory(String userName, FSFile baseDirectory, String subDirectoryName)
            throws RepositoryAccessorException, RepositoryException {
        // The operation string and the Class array must match a method declared by the repository
        // context's own class exactly, because doInvokeOperation resolves it with
        // getDeclaredMethod. A renamed or retyped context method fails only at run time, and comes
        // back as a RepositoryAccessorException with code 4000.
        invokeOperation1("createDirectory", userName, new Class<?>[] {FSFile.class, String.class}, baseDirectory,
                         subDirectoryName);
    }

    @Override
    public FSFile createDirectory(String path)
            throws RepositoryAccessorException, RepositoryException {
        return createDirectory(this.userName, path);
    }

    FSFile createDirectory(String userName, String path)
            throws RepositoryAccessorException, RepositoryException {
        // The same name "createDirectory" picks a different context method here, because only a
        // String is listed in the parameter types. The reflective result comes back as Object and
        // is cast to FSFile.
        return (FSFile) invokeOperation1("createDirectory", userName, new Class<?>[] {String.class}, path);
    }

    @Override
    public void createFile(String path, byte[] contents, long fileExpiration) throws RepositoryAccessorException,
            RepositoryException {
        createFile(this.userName, path, contents, fileExpiration);
    }

    void createFile(String userName, String path, byte[] contents, long fileExpiration)
            throws RepositoryAccessorException, RepositoryException {
        // long.class, not Long.class, is required because reflective lookup matches primitive
        // parameter types exactly. Method.invoke unboxes the autoboxed Long argument.
        invokeOperation1("createFile", userName, new Class<?>[] {String.class, byte[].class, long.class}, path,
                         contents, fileExpiration);
    }

    @Override
    public void createFile(String path, File contents, long fileExpiration) throws RepositoryAccessorException,
            RepositoryException {
        createFile(this.userName, path, contents, fileExpiration);
    }

    void createFile(String userName, String path, File contents, long fileExpiration)
            throws RepositoryAccessorException, RepositoryException {
        // Only the Class array tells this File variant apart from the byte-array and stream
        // variants of "createFile". Changing File.class would make the call resolve to a different
        // context method, or to none.
        invokeOperation1("createFile", userName, new Class<?>[] {String.class, File.class, long.class}, path, contents,
                         fileExpiration);
    }

    @Override
    public void createFile(String path, InputStream contents, int size, long fileExpiration)
            throws RepositoryAccessorException, RepositoryException {
        createFile(this.userName, path, contents, size, fileExpiration);
    }

    void createFile(String userName, String path, InputStream contents, int size, long fileExpiration)
            throws RepositoryAccessorException, RepositoryException {
        // The stream variant also passes the size as an int. The stream is handed to the context
        // as it is and is not closed here.
        invokeOperation1("createFile", userName, new Class<?>[] {String.class, InputStream.class, int.class, long.class},
                         path, contents, size, fileExpiration);
    }

    @Override
    public void deleteDirectory(String path, boolean recursive) throws RepositoryAccessorException,
            RepositoryException {
        deleteDirectory(this.userName, path, recursive);
    }

    void deleteDirectory(String userName, String path, boolean recursive)
            throws RepositoryAccessorException, RepositoryException {
        // boolean.class must match the primitive recursive parameter of the context method. A
        // Boolean.class lookup would fail with NoSuchMethodException.
        invokeOperation1("deleteDirectory", userName, new Class<?>[] {String.class, boolean.class}, path, recursive);
    }

    @Override
    public void deleteFile(String path) throws RepositoryAccessorException, RepositoryException {
        deleteFile(this.userName, path);
    }

    void deleteFile(String userName, String path) throws RepositoryAccessorException, RepositoryException {
        // Deletion runs inside a transaction as the given user. If the context method throws,
        // doInvokeOperation aborts the transaction and rethrows the context's own exception.
        invokeOperation1("deleteFile", userName, new Class<?>[] {String.class}, path);
    }

    @Override
    public boolean existsFile(String path) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Existence checks read the context directly, so a check followed by a change is not one
        // transaction.
        return repositoryContext.exists(path);
    }

    @Override
    public String getFileContent(String path) throws RepositoryAccessorException,
            RepositoryException {
        return getFileContent(this.userName, path);
    }

    String getFileContent(String userName, String path) throws RepositoryAccessorException, RepositoryException {
        // The public name getFileContent maps to the context method "getContent", so the target
        // cannot be found by searching for the public name.
        return (String) invokeOperation1("getContent", userName, new Class<?>[] {String.class}, path);
    }

    @Override
    public byte[] getFileContentBytes(String path) throws RepositoryAccessorException, RepositoryException {
        return getFileContentBytes(this.userName, path);
    }

    byte[] getFileContentBytes(String userName, String path) throws RepositoryAccessorException, RepositoryException {
        // The byte-array form maps to "getContentBytes". The result is cast to byte[] after the
        // transaction commits.
        return (byte[]) invokeOperation1("getContentBytes", userName, new Class<?>[] {String.class}, path);
    }

    @Override
    public void getFileContent(String path, OutputStream outputStream)
            throws RepositoryAccessorException, RepositoryException {
        getFileContent(this.userName, path, outputStream);
    }

    void getFileContent(String userName, String path, OutputStream outputStream)
            throws RepositoryAccessorException, RepositoryException {
        // Uses the same operation name as the String form; the extra OutputStream type selects the
        // overload that writes into the caller's stream. That writing happens inside the
        // transaction, and the stream is left open.
        invokeOperation1("getContent", userName, new Class<?>[] {String.class, OutputStream.class}, path, outputStream);
    }

    @Override
    public FSFile getDetails(String path) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        return repositoryContext.getDetails(path);
    }

    @Override
    public List<FSFile> getDetails(Collection<String> paths) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The collection form passes the whole collection to the context in one direct call,
        // without a transaction.
        return repositoryContext.getDetails(paths);
    }

    @Override
    public boolean isDirectory(String path) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        return repositoryContext.isDirectory(path);
    }

    @Override
    public boolean isFile(String path) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        return repositoryContext.isFile(path);
    }

    @Override
    public List<String> listFiles(String path) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        return repositoryContext.listFiles(path);
    }

    @Override
    public List<String> listDirectories(String path) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        return repositoryContext.listDirectories(path);
    }

    @Override
    public List<String> listAllArtifacts(String path) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // listAllArtifacts reads the context's listAll, so files and directories come back
        // together in one list.
        return repositoryContext.listAll(path);
    }

    @Override
    public List<FSFile> getFilesDetails(String path) throws RepositoryAccessorException,
            RepositoryException {
        checkOpened();
        return repositoryContext.getFilesDetails(path);
    }

    @Override
    public List<FSFile> getDirectoriesDetails(String path) throws RepositoryAccessorException,
            RepositoryException {
        checkOpened();
        return repositoryContext.getDirectoriesDetails(path);
    }

    @Override
    public List<FSFile> getAllArtifactsDetails(String path) throws RepositoryAccessorException,
            RepositoryException {
        checkOpened();
        // The detailed counterpart of listAllArtifacts reads getAllDetails directly.
        return repositoryContext.getAllDetails(path);
    }

    @Override
    public FSFile renameArtifact(FSFile oldFile, String newName) throws RepositoryAccessorException,
            RepositoryException {
        return renameArtifact(this.userName, oldFile, newName);
    }

    FSFile renameArtifact(String userName, FSFile oldFile, String newName)
            throws RepositoryAccessorException, RepositoryException {
        // Renaming by FSFile returns the FSFile the context method produces, cast from the
        // reflective Object result.
        return (FSFile) invokeOperation1("renameArtifact", userName, new Class<?>[] {FSFile.class, String.class},
                                         oldFile, newName);
    }

    @Override
    public void renameArtifact(String oldPath, String newName) throws RepositoryAccessorException,
            RepositoryException {
        renameArtifact(this.userName, oldPath, newName);
    }

    void renameArtifact(String userName, String oldPath, String newName)
            throws RepositoryAccessorException, RepositoryException {
        // Renaming by path uses two String parameter types and returns nothing, so the caller does
        // not receive the renamed file.
        invokeOperation1("renameArtifact", userName, new Class<?>[] {String.class, String.class}, oldPath, newName);
    }

    @Override
    public void updateFile(String path, byte[] contents) throws RepositoryAccessorException, RepositoryException {
        updateFile(this.userName, path, contents);
    }

    void updateFile(String userName, String path, byte[] contents) throws RepositoryAccessorException, RepositoryException {
        // The three updateFile overloads all target "updateFile" and differ only in the Class
        // arrays (byte[], File, InputStream with int size). Each array must stay aligned with its
        // argument list.
        invokeOperation1("updateFile", userName, new Class<?>[] {String.class, byte[].class}, path, contents);
    }

    @Override
    public void updateFile(String path, File contents) throws RepositoryAccessorException, RepositoryException {
        updateFile(this.userName, path, contents);
    }

    void updateFile(String userName, String path, File contents) throws RepositoryAccessorException, RepositoryException {
        // Same operation as the byte-array form; File.class selects the context's File overload.
        invokeOperation1("updateFile", userName, new Class<?>[] {String.class, File.class}, path, contents);
    }

    @Override
    public void updateFile(String path, InputStream contents, int size) throws RepositoryAccessorException, RepositoryException {
        updateFile(this.userName, path, contents, size);
    }

    void updateFile(String userName, String path, InputStream contents, int size) throws RepositoryAccessorException, RepositoryException {
        // The stream form needs int.class for the size, for the same exact-match reason as
        // long.class in createFile.
        invokeOperation1("updateFile", userName, new Class<?>[] {String.class, InputStream.class, int.class}, path, contents, size);
    }

    @Override
    public void setFileExpiration(String path, long fileExpiration) throws RepositoryAccessorException, RepositoryException {
        setFileExpiration(this.userName, path, fileExpiration);
    }

    void setFileExpiration(String userName, String path, long fileExpiration) throws RepositoryAccessorException, RepositoryException {
        // The expiration is passed as a primitive long, matched by long.class. No range check is
        // done here, so any value reaches the context.
        invokeOperation1("setFileExpiration", userName, new Class<?>[] {String.class, long.class}, path, fileExpiration);
    }

    @Override
    public void appendFile(String path, byte[] contents) throws RepositoryAccessorException, RepositoryException {
        appendFile(this.userName, path, contents);
    }

    void appendFile(String userName, String path, byte[] contents) throws RepositoryAccessorException, RepositoryException {
        // The appendFile overloads mirror the updateFile overloads: the same operation name each
        // time, told apart by byte[], File, or InputStream plus int.
        invokeOperation1("appendFile", userName, new Class<?>[] {String.class, byte[].class}, path, contents);
    }

    @Override
    public void appendFile(String path, File contents) throws RepositoryAccessorException, RepositoryException {
        appendFile(this.userName, path, contents);
    }

    void appendFile(String userName, String path, File contents) throws RepositoryAccessorException, RepositoryException {
        // The File form of appendFile passes the caller's File object on unchanged.
        invokeOperation1("appendFile", userName, new Class<?>[] {String.class, File.class}, path, contents);
    }

    @Override
    public void appendFile(String path, InputStream contents, int size) throws RepositoryAccessorException, RepositoryException {
        appendFile(this.userName, path, contents, size);
    }

    void appendFile(String userName, String path, InputStream contents, int size) throws RepositoryAccessorException, RepositoryException {
        // The stream form passes size as an int alongside the stream, which is not closed here.
        invokeOperation1("appendFile", userName, new Class<?>[] {String.class, InputStream.class, int.class}, path, contents, size);
    }

    @Override
    public void saveServiceConfiguration(ServiceConfigurationObject sco)
            throws RepositoryAccessorException, RepositoryException {
        saveServiceConfiguration(this.userName, sco);
    }

    void saveServiceConfiguration(String userName, ServiceConfigurationObject sco)
            throws RepositoryAccessorException, RepositoryException {
        // Saving a service configuration is a transactional write as the given user. The object is
        // handed over by reference.
        invokeOperation1("saveServiceConfiguration", userName, new Class<?>[] {ServiceConfigurationObject.class}, sco);
    }

    @Override
    public ServiceConfigurationObject loadServiceConfiguration(String serviceName, String serviceType)
            throws RepositoryAccessorException, RepositoryException {
        return loadServiceConfiguration(this.userName, serviceName, serviceType);
    }

    ServiceConfigurationObject loadServiceConfiguration(String userName, String serviceName, String serviceType)
            throws RepositoryAccessorException, RepositoryException {
        // The loaded configuration comes back cast from Object. A context method with a different
        // return type would raise ClassCastException at this cast.
        return (ServiceConfigurationObject) invokeOperation1("loadServiceConfiguration", userName,
                                                             new Class<?>[] {String.class, String.class}, serviceName,
                                                             serviceType);
    }

    @Override
    public void removeServiceConfiguration(String serviceName, String serviceType)
            throws RepositoryAccessorException, RepositoryException {
        removeServiceConfiguration(this.userName, serviceName, serviceType);
    }

    void removeServiceConfiguration(String userName, String serviceName, String serviceType)
            throws RepositoryAccessorException, RepositoryException {
        // The public removeServiceConfiguration maps to the context method "removeService", not to
        // a method with the matching name.
        invokeOperation1("removeService", userName, new Class<?>[] {String.class, String.class}, serviceName,
                         serviceType);
    }

    @Override
    public boolean existsServiceConfiguration(String serviceName, String serviceType)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Existence of a service is read directly and is not part of any transaction that later
        // writes depend on.
        return repositoryContext.existsService(serviceName, serviceType);
    }

    @Override
    public List<String> listServiceTypes() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        return repositoryContext.listServiceTypes();
    }

    @Override
    public List<String> listServiceNames() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        return repositoryContext.listServiceNames();
    }

    @Override
    public List<String> listServicesByType(String serviceType) throws RepositoryAccessorException,
            RepositoryException {
        checkOpened();
        return repositoryContext.listServicesByType(serviceType);
    }

    @Override
    public void importServiceConfiguration(String stagingDirectory, String serviceName, String serviceType,
                                           boolean overwrite) throws RepositoryAccessorException, RepositoryException {
        importServiceConfiguration(this.userName, stagingDirectory, serviceName, serviceType, overwrite);
    }

    void importServiceConfiguration(String userName, String stagingDirectory, String serviceName, String serviceType,
                                    boolean overwrite) throws RepositoryAccessorException, RepositoryException {
        // Import maps to "importServiceConfigurationArtifact" with three String parameters and a
        // primitive boolean for overwrite.
        invokeOperation1("importServiceConfigurationArtifact", userName,
                         new Class<?>[] {String.class, String.class, String.class, boolean.class}, stagingDirectory,
                         serviceName, serviceType, overwrite);
    }

    @Override
    public void exportServiceConfiguration(String stagingDirectory, String serviceName, String serviceType)
            throws RepositoryAccessorException, RepositoryException {
        exportServiceConfiguration(this.userName, stagingDirectory, serviceName, serviceType);
    }

    void exportServiceConfiguration(String userName, String stagingDirectory, String serviceName,
                                    String serviceType) throws RepositoryAccessorException, RepositoryException {
        // Export mirrors import but has no overwrite flag, so only three String types are listed.
        invokeOperation1("exportServiceConfigurationArtifact", userName,
                         new Class<?>[] {String.class, String.class, String.class}, stagingDirectory, serviceName,
                         serviceType);
    }

    @Override
    public String resolveSemanticType(String typeName) throws RepositoryAccessorException, RepositoryException {
        return resolveSemanticType(this.userName, typeName);
    }

    String resolveSemanticType(String userName, String typeName)
            throws RepositoryAccessorException, RepositoryException {
        // Type-name resolution goes through a transaction as the given user, even though it
        // returns only a String.
        return (String) invokeOperation1("resolveSemanticType", userName, new Class<?>[] {String.class}, typeName);
    }

    @Override
    public String resolveSemanticClass(String className) throws RepositoryAccessorException, RepositoryException {
        return resolveSemanticClass(this.userName, className);
    }

    String resolveSemanticClass(String userName, String className)
            throws RepositoryAccessorException, RepositoryException {
        // The public resolveSemanticClass maps to the context method "resolveClass".
        return (String) invokeOperation1("resolveClass", userName, new Class<?>[] {String.class}, className);
    }

    @Override
    public SemanticType getSemanticType(String semanticTypeName) throws RepositoryAccessorException,
            RepositoryException {
        return getSemanticType(this.userName, semanticTypeName);
    }

    SemanticType getSemanticType(String userName, String semanticTypeName)
            throws RepositoryAccessorException, RepositoryException {
        // A single semantic type is fetched through the transactional path and cast to
        // SemanticType.
        return (SemanticType) invokeOperation1("getSemanticType", userName, new Class<?>[] {String.class},
                                              semanticTypeName);
    }

    @Override
    public boolean existsSemanticType(String semanticTypeName) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Existence is checked directly against the context, outside a transaction.
        return repositoryContext.existsSemanticType(semanticTypeName);
    }

    @Override
    public List<String> listSemanticTypes() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The listing reads directly and passes false. getSemanticTypes passes the same false
        // value through reflection.
        return repositoryContext.listSemanticTypes(false);
    }

    @Override
    public List<SemanticType> getSemanticTypes() throws RepositoryAccessorException, RepositoryException {
        return getSemanticTypes(this.userName);
    }

    List<SemanticType> getSemanticTypes(String userName) throws RepositoryAccessorException, RepositoryException {
        // The literal false is autoboxed into the varargs array and matched by boolean.class. The
        // unchecked cast trusts that the context returns a list of SemanticType.
        return (List<SemanticType>) invokeOperation1("getSemanticTypes", userName, new Class<?>[] {boolean.class}, false);
    }

    @Override
    public ReferenceContext getRootContext() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The root reference context is read directly from the repository context.
        return repositoryContext.getRootContext();
    }

    @Override
    public ReferenceContext createReferenceContext(String namespace) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        return createReferenceContext(this.userName, namespace);
    }

    ReferenceContext createReferenceContext(String userName, String namespace)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // Naming operations use invokeOperation2, so a NamingException from the context reaches
        // the caller as it is. invokeOperation1 would wrap it in a RepositoryAccessorException
        // with code 4000.
        return (ReferenceContext) invokeOperation2("createSubcontext", userName, new Class<?>[] {String.class},
                                                   namespace);
    }

    @Override
    public ReferenceContext createReferenceContext(ReferenceContext parent, String namespace)
            throws RepositoryAccessorException , NamingException, RepositoryException {
        return createReferenceContext(this.userName, parent, namespace);
    }

    ReferenceContext createReferenceContext(String userName, ReferenceContext parent, String namespace)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // The parent-qualified variant differs from the single-String one only by the
        // ReferenceContext entry at the front of the parameter types.
        return (ReferenceContext) invokeOperation2("createSubcontext", userName,
                                                   new Class<?>[] {ReferenceContext.class, String.class}, parent,
                                                   namespace);
    }

    @Override
    public void destroyReferenceContext(ReferenceContext moribund)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        destroyReferenceContext(this.userName, moribund);
    }

    void destroyReferenceContext(String userName, ReferenceContext moribund)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // Destroying a subcontext runs in its own transaction. A failure aborts that transaction
        // and rethrows the context's exception.
        invokeOperation2("destroySubcontext", userName, new Class<?>[] {ReferenceContext.class}, moribund);
    }

    @Override
    public void setReferenceContext(ReferenceContext reference)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        setReferenceContext(this.userName, reference);
    }

    @Override
    public void resetReferenceContext()
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // Goes through the public setter, so resetting runs as this accessor's user and installs
        // ReferenceContext.ROOT.
        setReferenceContext(ReferenceContext.ROOT);
    }

    void setReferenceContext(String userName, ReferenceContext reference)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // Switching the reference context is a transactional operation. getReferenceContext
        // afterwards reads the value that was committed here.
        invokeOperation2("setReferenceContext", userName, new Class<?>[] {ReferenceContext.class}, reference);
    }

    @Override
    public ReferenceContext getReferenceContext() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Reads the context's current reference context directly, as left by the last committed
        // setReferenceContext on this repository context.
        return repositoryContext.getReferenceContext();
    }

    @Override
    public ReferenceContext lookupReferenceContext(String path) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        checkOpened();
        // A direct lookup, so a NamingException from the context passes straight to the caller
        // without any wrapping.
        return repositoryContext.lookupReferenceContext(path);
    }

    @Override
    public boolean existsReferenceContext(String namespace)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        checkOpened();
        // Reference-context existence is read directly and can throw NamingException itself.
        return repositoryContext.existsReferenceContext(namespace);
    }

    @Override
    public List<String> listReferenceContexts() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Lists the subcontexts of whatever reference context the repository context currently
        // holds.
        return repositoryContext.listSubcontexts();
    }

    @Override
    public void bindObject(String name, Object object) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        bindObject(this.userName, name, object);
    }

    void bindObject(String userName, String name, Object object) throws RepositoryAccessorException, NamingException, RepositoryException {
        // Binding uses invokeOperation2, so a NamingException from the context reaches the caller
        // unwrapped.
        invokeOperation2("bind", userName, new Class<?>[] {String.class, Object.class}, name, object);
    }

    @Override
    public void rebindObject(String name, Object object) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        rebindObject(this.userName, name, object);
    }

    void rebindObject(String userName, String name, Object object)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // Rebind has the same parameter types as bind and differs only in the operation string.
        invokeOperation2("rebind", userName, new Class<?>[] {String.class, Object.class}, name, object);
    }

    @Override
    public void unbindObject(String name) throws RepositoryAccessorException, NamingException, RepositoryException {
        unbindObject(this.userName, name);
    }

    void unbindObject(String userName, String name) throws RepositoryAccessorException, NamingException, RepositoryException {
        // Unbinding by name runs as the given user inside a transaction.
        invokeOperation2("unbind", userName, new Class<?>[] {String.class}, name);
    }

    @Override
    public void renameObject(String oldName, String newName) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        renameObject(this.userName, oldName, newName);
    }

    void renameObject(String userName, String oldName, String newName)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // Renaming a binding maps to the context method "rename", with the old name first and the
        // new name second.
        invokeOperation2("rename", userName, new Class<?>[] {String.class, String.class}, oldName, newName);
    }

    @Override
    public Object lookupObject(String name) throws RepositoryAccessorException, NamingException, RepositoryException {
        // The package-private lookup helpers are named doLookupObject rather than lookupObject,
        // unlike the other overload pairs in this class.
        return doLookupObject(this.userName, name);
    }

    Object doLookupObject(String userName, String name) throws RepositoryAccessorException, NamingException, RepositoryException {
        // Each of the three lookups targets the context method "lookup"; the Class array decides
        // which of its overloads runs.
        return invokeOperation2("lookup", userName, new Class<?>[] {String.class}, name);
    }

    @Override
    public Object lookupObject(String namespace, String name) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        return doLookupObject(this.userName, namespace, name);
    }

    Object doLookupObject(String userName, String namespace, String name) throws RepositoryAccessorException, NamingException, RepositoryException {
        // Two String types select the namespace-plus-name lookup.
        return invokeOperation2("lookup", userName, new Class<?>[] {String.class, String.class}, namespace, name);
    }

    @Override
    public Object lookupObject(ReferenceContext reference, String name)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        return doLookupObject(this.userName, reference, name);
    }

    Object doLookupObject(String userName, ReferenceContext reference, String name)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // The ReferenceContext-plus-String types select the lookup relative to a given reference
        // context.
        return invokeOperation2("lookup", userName, new Class<?>[] {ReferenceContext.class, String.class}, reference,
                                name);
    }

    @Override
    public boolean existsObject(String name) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        checkOpened();
        // Binding existence is read directly, so it reflects the context's current reference
        // context and current user.
        return repositoryContext.existsBinding(name);
    }

    @Override
    public List<String> listQualifiedObjectNames() throws RepositoryAccessorException, NamingException,
            RepositoryException {
        checkOpened();
        // With no argument, the listing reads the context directly. The ReferenceContext variant
        // below goes through a transaction instead.
        return repositoryContext.listQualifiedBoundNames();
    }

    @Override
    public List<String> listQualifiedObjectNames(ReferenceContext reference)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        return listQualifiedObjectNames(this.userName, reference);
    }

    List<String> listQualifiedObjectNames(String userName, ReferenceContext reference)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // The unchecked cast trusts the context to return a list of Strings.
        return (List<String>) invokeOperation2("listQualifiedBoundNames", userName,
                                               new Class<?>[] {ReferenceContext.class}, reference);
    }

    @Override
    public List<String> listObjectNames(String typeName) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Listing bound names by type is a direct read with no NamingException in its signature.
        return repositoryContext.listBoundNames(typeName);
    }

    @Override
    public List<String> listObjectNames(ReferenceContext reference, String typeName)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        return listObjectNames(this.userName, reference, typeName);
    }

    List<String> listObjectNames(String userName, ReferenceContext reference, String typeName)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // The ReferenceContext form goes through invokeOperation2, so this variant can surface a
        // NamingException.
        return (List<String>) invokeOperation2("listBoundNames", userName,
                                               new Class<?>[] {ReferenceContext.class, String.class}, reference,
                                               typeName);
    }

    @Override
    public List<Binding> listBindings() throws RepositoryAccessorException, RepositoryException {
        return listBindings(this.userName);
    }

    List<Binding> listBindings(String userName) throws RepositoryAccessorException, RepositoryException {
        // The null passed as the parameter types leaves the varargs array empty. getDeclaredMethod
        // treats null parameter types as none, so this resolves the no-argument listBindings and
        // invokes it with no arguments.
        return (List<Binding>) invokeOperation1("listBindings", userName, null);
    }

    @Override
    public List<Binding> listBindings(ReferenceContext reference)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        return listBindings(this.userName, reference);
    }

    List<Binding> listBindings(String userName, ReferenceContext reference)
            throws RepositoryAccessorException, NamingException, RepositoryException {
        // The ReferenceContext form of listBindings uses invokeOperation2, unlike the no-argument
        // form, so NamingException passes through.
        return (List<Binding>) invokeOperation2("listBindings", userName, new Class<?>[] {ReferenceContext.class},
                                                reference);
    }

    @Override
    public void addPackage(Package pkg) throws RepositoryAccessorException, RepositoryException {
        addPackage(this.userName, pkg);
    }

    void addPackage(String userName, Package pkg) throws RepositoryAccessorException, RepositoryException {
        // addPackage maps to the context method "savePackage".
        invokeOperation1("savePackage", userName, new Class<?>[] {Package.class}, pkg);
    }

    @Override
    public void addPackage(Package pkg, File[] archives) throws RepositoryAccessorException, RepositoryException {
        addPackage(this.userName, pkg, archives);
    }

    void addPackage(String userName, Package pkg, File[] archives) throws RepositoryAccessorException, RepositoryException {
        // File[].class selects the savePackage overload that also takes the archive files, which
        // are passed as the caller's array.
        invokeOperation1("savePackage", userName, new Class<?>[] {Package.class, File[].class}, pkg, archives);
    }

    @Override
    public Package getPackage(PackageType packageType, String typeName) throws RepositoryAccessorException,
            RepositoryException {
        return getPackage(this.userName, packageType, typeName);
    }

    Package getPackage(String userName, PackageType packageType, String typeName)
            throws RepositoryAccessorException, RepositoryException {
        // getPackage maps to "loadPackage". The primitive-free PackageType and String types select
        // it.
        return (Package) invokeOperation1("loadPackage", userName, new Class<?>[] {PackageType.class, String.class},
                                          packageType, typeName);
    }

    @Override
    public Package getPackageByArchive(String archiveName) throws RepositoryAccessorException, RepositoryException {
        return getPackageByArchive(this.userName, archiveName);
    }

    Package getPackageByArchive(String userName, String archiveName)
            throws RepositoryAccessorException, RepositoryException {
        // Looks up which package an archive belongs to, through a transaction, and casts the
        // result to Package.
        return (Package) invokeOperation1("getPackageByArchive", userName, new Class<?>[] {String.class}, archiveName);
    }

    @Override
    public void removePackage(PackageType packageType, String typeName, boolean withArchives)
            throws RepositoryAccessorException, RepositoryException {
        // withArchives is passed through unchanged as a primitive boolean.
        removePackage(this.userName, packageType, typeName, withArchives);
    }

    /**
     * Removes package by its contents.
     *
     * @param pkg        Package to remove.
     * @throws RepositoryAccessorException
     * @throws RepositoryException
     */
    public void removePackageForced(Package pkg) throws RepositoryAccessorException, RepositoryException {
        // Unlike most operations, this forced removal has no overload that takes a user name; it
        // always runs as the accessor's own user from the inherited field.
        invokeOperation1("removePackageForced", userName, new Class<?>[] {Package.class}, pkg);
    }

    void removePackage(String userName, PackageType packageType, String typeName, boolean withArchives)
            throws RepositoryAccessorException, RepositoryException {
        // The three parameter types, including boolean.class, must match the context's
        // removePackage exactly.
        invokeOperation1("removePackage", userName, new Class<?>[] {PackageType.class, String.class, boolean.class},
                         packageType, typeName, withArchives);
    }

    @Override
    public boolean existsPackage(PackageType packageType, String typeName)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Package existence is a direct read outside any transaction.
        return repositoryContext.existsPackage(packageType, typeName);
    }

    @Override
    public void updatePackage(Package pkg) throws RepositoryAccessorException, RepositoryException {
        updatePackage(this.userName, pkg);
    }

    void updatePackage(String userName, Package pkg) throws RepositoryAccessorException, RepositoryException {
        // A normal update as the given user; the forced variant below always uses the accessor's
        // own user.
        invokeOperation1("updatePackage", userName, new Class<?>[] {Package.class}, pkg);
    }

    /**
     * Updates package by its contents.
     *
     * @param pkg        Package to update.
     * @throws RepositoryAccessorException
     * @throws RepositoryException
     */
    void updatePackageForced(Package pkg) throws RepositoryAccessorException, RepositoryException {
        // The forced update is package-private and always uses the inherited userName field rather
        // than a parameter.
        invokeOperation1("updatePackageForced", userName, new Class<?>[] {Package.class}, pkg);
    }

    @Override
    public void importPackage(String stagingDirectory, PackageType packageType, String packageName)
            throws RepositoryAccessorException, RepositoryException {
        importPackage(this.userName, stagingDirectory, packageType, packageName);
    }

    void importPackage(String userName, String stagingDirectory, PackageType packageType, String packageName)
            throws RepositoryAccessorException, RepositoryException {
        // Import takes the staging directory first, then the package type and name, matching the
        // listed Class array order.
        invokeOperation1("importPackage", userName, new Class<?>[] {String.class, PackageType.class, String.class},
                         stagingDirectory, packageType, packageName);
    }

    @Override
    public void exportPackage(String stagingDirectory, PackageType packageType, String packageName)
            throws RepositoryAccessorException, RepositoryException {
        exportPackage(this.userName, stagingDirectory, packageType, packageName);
    }

    void exportPackage(String userName, String stagingDirectory, PackageType packageType, String packageName)
            throws RepositoryAccessorException, RepositoryException {
        // Export uses the same parameter layout as import and targets "exportPackage".
        invokeOperation1("exportPackage", userName, new Class<?>[] {String.class, PackageType.class, String.class},
                         stagingDirectory, packageType, packageName);
    }

    @Override
    public List<String> listPackages() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The package list is read directly.
        return repositoryContext.listPackages();
    }

    @Override
    public List<String> listPackagesByType(PackageType packageType) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Filtering by type is done by the context; the type is passed as it is.
        return repositoryContext.listPackagesByType(packageType);
    }

    /**
     * Writes archive contents into a temporary directory, adds the resulting file using the given method and
     * deletes the temporary directory afterwards.
     *
     * @param archiveName        Name of the of archive to add.
     * @param archiveContents    Archive contents.
     * @param method             Method to use for adding archive.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    private void doAddArchive(String archiveName, byte[] archiveContents, AddArchiveMethod method)
            throws RepositoryAccessorException, RepositoryException {
        // Stays null until createTempDir succeeds, so the finally block deletes nothing if the
        // directory could not be created.
        File tmpDir = null;
        try {
            // The temporary directory is created under the runtime's startup directory, not the
            // system temp directory.
            tmpDir = FileIOUtils.createTempDir(new File(runtimeContext.getStartupDir()));
            // The file takes the exact archiveName inside the new directory, so the repository
            // receives an archive with the caller's name.
            FileIOUtils.putFile(tmpDir.getPath(), archiveName, archiveContents);
            // Exceptions from the method pass through unchanged. Only a UtilitiesException from
            // creating the directory or writing the file is converted below.
            method.execute(new File(tmpDir, archiveName));
        }
        catch (UtilitiesException exc) {
            // Code 6025 marks a failure to stage the archive bytes. The UtilitiesException is kept
            // as the cause.
            throw new RepositoryAccessorException(
                    6025,
                    "Saving archive to temporary directory failed.", exc);
        }
        finally {
            // Deletion runs on success and on failure, so the staged file exists only for the
            // duration of method.execute.
            if(tmpDir != null)
                FileIOUtils.deleteFileDir(tmpDir);
        }
    }

    /**
     * Adds archive from the temporary directory and deletes the directory afterwards.
     *
     * @param tmpDir        Top level temporary directory.
     * @param archiveName    Name of the archive file.
     * @param method        Method to use for adding archive.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    private void doAddArchiveFromTempDir(File tmpDir, String archiveName, AddArchiveMethod method)
            throws RepositoryAccessorException, RepositoryException {
        try {
            // The archive file is built from the given directory and name. The caller must already
            // have placed it there.
            method.execute(new File(tmpDir, archiveName));
        }
        finally {
            // The directory is deleted even when adding fails, so the caller gives up the
            // directory when calling this method.
            FileIOUtils.deleteFileDir(tmpDir);
        }
    }

    /**
     * Adds archive from the temporary directory.
     *
     * @param tmpDir        Top level temporary directory.
     * @param archiveName    Name of the archive file.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doAddArchive(File tmpDir, String archiveName) throws RepositoryAccessorException, RepositoryException {
        // this::doAddArchive resolves to the single-File overload, the only one that fits
        // AddArchiveMethod. This path therefore adds the archive locally through doAddArchiveCore
        // and never goes to the exchange.
        doAddArchiveFromTempDir(tmpDir, archiveName, this::doAddArchive);
    }

    /**
     * Adds archives to repository and deletes the directory afterwards.
     *
     * @param jarDir        Directory containing archives.
     * @param archives        Name of the archive files.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doAddArchives(File jarDir, List<String> archives) throws RepositoryAccessorException, RepositoryException {
        // A null directory makes this a no-op, and the archive list is not read. Otherwise the
        // directory is deleted after the loop, whatever the outcome.
        if(jarDir != null) {
            try {
                // Archives are added in list order. The first failure stops the loop and
                // propagates; archives added before it remain in the repository.
                for(String al : archives) {
                    doAddArchiveForced(new File(jarDir, al));
                }
            }
            finally {
                FileIOUtils.deleteFileDir(jarDir);
            }
        }
    }

    /**
     * Adds another archive to repository in forced mode.
     *
     * @param archive        Archive to add.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doAddArchiveForced(File archive) throws RepositoryAccessorException, RepositoryException {
        // Forced adding maps to "addArchiveForced" and always uses the accessor's own user.
        invokeOperation1("addArchiveForced", userName, new Class<?>[]{File.class}, archive);
    }

    /**
     * Adds another archive to repository directly, without going through the exchange.
     *
     * @param archive        Archive to add.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doAddArchive(File archive) throws RepositoryAccessorException, RepositoryException {
        // Goes to the local core method without checking for a coherence agent, so it never uses
        // the exchange.
        doAddArchiveCore(userName, archive);
    }

    /**
     * Adds another archive to the archive storage of the repository context.
     *
     * @param username       User executing operation.
     * @param archive        Archive to add.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    synchronized Package doAddArchiveCore(String username, File archive)
            throws RepositoryAccessorException, RepositoryException {
        // This lock and doInvokeOperation's lock are the same monitor on this object, and the
        // inner call re-enters it. The returned Package is whatever the context's addArchive
        // yields.
        return (Package) invokeOperation1("addArchive", username, new Class<?>[]{File.class}, archive);
    }

    /**
     * Adds another archive to repository.
     *
     * @param archive        Archive to add.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    @Override
    public void addArchive(File archive) throws RepositoryAccessorException, RepositoryException {
        // The public File form goes through the cluster-aware overload, so it may be handled by
        // the exchange.
        addArchive(this.userName, archive);
    }

    /**
     * Adds archive from the passed array of bytes. The array is written into a temporary file, which is
     * added as an archive and deleted afterwards.
     *
     * @param archiveName Name of the archive file.
     * @param archiveContents Content of the archive as an array of bytes.
     * @throws RepositoryAccessorException
     * @throws RepositoryException
     */
    @Override
    public void addArchive(String archiveName, byte[] archiveContents) throws RepositoryAccessorException,
            RepositoryException {
        // this::addArchive resolves to the public addArchive(File), so byte-array archives take
        // the cluster-aware path as the accessor's own user. The staged file is deleted as soon as
        // that call returns.
        doAddArchive(archiveName, archiveContents, this::addArchive);
    }

    // Cluster aware!
    void addArchive(String userName, String archiveName, byte[] archiveContents)
            throws RepositoryAccessorException, RepositoryException {

        // The lambda captures the given user name, so the staged file is added for that user
        // rather than for the accessor's own user.
        doAddArchive(archiveName, archiveContents, archive -> addArchive(userName, archive));
    }

    // Cluster aware!
    void addArchive(String userName, File archive)
            throws RepositoryAccessorException, RepositoryException {
        // When a coherence agent is bound, the addition is handed to the runtime's exchange;
        // otherwise it is done locally with doAddArchiveCore.
        if(this.runtimeContext.isCoherenceAgentBound()) {
            try {
                // The canonical file is passed on. An IOException from getCanonicalFile falls into
                // the catch below and becomes code 6011.
                this.runtimeContext.exchange.addJar(this, userName, archive.getCanonicalFile());
            }
            catch(Exception exc) {
                // The two repository exception types are rethrown as they are. Any other exception
                // from the exchange is wrapped with code 6011, which is distinct from the 4000
                // used by invokeOperation1.
                if(exc instanceof RepositoryAccessorException)
                    throw (RepositoryAccessorException)exc;
                else if(exc instanceof RepositoryException)
                    throw (RepositoryException)exc;
                else
                    throw new RepositoryAccessorException(
                            6011,
                            "Unexpected exception.", exc);
            }
        }
        else
            doAddArchiveCore(userName, archive);
    }

    /**
     * Removes previously added archive using its name.
     *
     * @param archiveName    Name of the archive file.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doRemoveArchive(String archiveName) throws RepositoryAccessorException, RepositoryException {
        // Local removal with no cluster check, always as the accessor's own user.
        doRemoveArchiveCore(userName, archiveName);
    }

    /**
     * Removes those of the listed archives that exist in the repository.
     *
     * @param archive    Names of the archive files.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doRemoveArchives(List<String> archive) throws RepositoryAccessorException, RepositoryException {
        // Names are handled in list order, and a name the repository does not hold is skipped
        // rather than causing a failure.
        for(String al: archive) {
            // The existence check is a direct read, separate from the transaction of the forced
            // removal that follows it.
            if(existsArchive(al))
                doRemoveArchiveForced(al);
        }
    }

    void doRemoveArchiveForced(String archive) throws RepositoryAccessorException, RepositoryException {
        // Forced removal maps to "removeArchiveForced" and uses the accessor's own user.
        invokeOperation1("removeArchiveForced", userName, new Class<?>[]{String.class}, archive);
    }

    /**
     * Removes previously added archive using its name.
     *
     * @param archiveName    Name of the archive file.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    @Override
    public void removeArchive(String archiveName) throws RepositoryAccessorException, RepositoryException {
        // The public removal goes through the cluster-aware overload as the accessor's own user.
        removeArchive(this.userName, archiveName);
    }

    // Cluster aware!
    void removeArchive(String userName, String archiveName)
            throws RepositoryAccessorException, RepositoryException {
        // Same routing as addArchive: the exchange when a coherence agent is bound, otherwise the
        // local core method.
        if(this.runtimeContext.isCoherenceAgentBound()) {
            try {
                // Removal passes only the archive name to the exchange, not a file, so no
                // canonical path is resolved here.
                this.runtimeContext.exchange.removeJar(this, userName, archiveName);
            }
            catch(Exception exc) {
                // Exceptions are mapped as in addArchive: repository exceptions pass through, and
                // anything else becomes code 6011.
                if(exc instanceof RepositoryAccessorException)
                    throw (RepositoryAccessorException)exc;
                else if(exc instanceof RepositoryException)
                    throw (RepositoryException)exc;
                else
                    throw new RepositoryAccessorException(
                        6011,
                        "Unexpected exception.", exc);
            }
        }
        else
            doRemoveArchiveCore(userName, archiveName);
    }

    /**
     * Removes previously added archive using its name.
     *
     * @param username       User executing operation.
     * @param archiveName    Name of the archive file.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    synchronized Package doRemoveArchiveCore(String username, String archiveName)
            throws RepositoryAccessorException, RepositoryException {
        // Returns the Package reported by the context's removeArchive. The lock is the same
        // monitor that doInvokeOperation takes.
        return (Package) invokeOperation1("removeArchive", username, new Class<?>[]{String.class}, archiveName);
    }

    @Override
    public boolean existsArchive(String archiveName) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Archive existence is read directly from the context.
        return repositoryContext.existsArchive(archiveName);
    }

    @Override
    public byte[] getArchive(String archiveName) throws RepositoryAccessorException, RepositoryException {
        return getArchive(this.userName, archiveName);
    }

    byte[] getArchive(String userName, String archiveName) throws RepositoryAccessorException, RepositoryException {
        // The whole archive is returned as bytes through the transactional path.
        return (byte[]) invokeOperation1("getArchive", userName, new Class<?>[] {String.class}, archiveName);
    }

    @Override
    public InputStream getArchiveStream(String archiveName) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The stream is obtained directly from the context, outside a transaction, and closing it
        // is left to the caller.
        return repositoryContext.getArchiveStream(archiveName);
    }

    @Override
    public URL getArchiveURL(String archiveName) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The URL is read directly, with no transaction or user switch.
        return repositoryContext.getArchiveURL(archiveName);
    }

    @Override
    public List<URL> getArchiveURLs() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Every archive URL is read in one direct call.
        return repositoryContext.getArchiveURLs();
    }

    @Override
    public List<String> listArchives() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Archive names are listed directly from the context.
        return repositoryContext.listArchives();
    }

    /**
     * Adds another extension archive to repository using the temporary directory.
     *
     * @param tmpDir        Top level temporary directory.
     * @param archiveName   Name of the archive file.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doAddExtensionArchive(File tmpDir, String archiveName) throws RepositoryAccessorException, RepositoryException {
        // this::doAddExtensionArchive resolves to the synchronized File overload, so this
        // temporary-directory path adds locally and bypasses the exchange.
        doAddArchiveFromTempDir(tmpDir, archiveName, this::doAddExtensionArchive);
    }

    /**
     * Adds another extension archive to the extension archive storage and checks the related semantic types.
     *
     * @param archive        Archive to add.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    synchronized void doAddExtensionArchive(File archive) throws RepositoryAccessorException, RepositoryException {
        // The context returns the semantic types related to the new archive. By the time this
        // assignment completes, invokeOperation1 has already committed the addition.
        List<SemanticType> relatedTypes = (List<SemanticType>)invokeOperation1(
                            "addExtensionArchive", userName, new Class<?>[]{File.class}, archive);
        // The related-entities check runs outside the repository transaction, after the commit,
        // with the flags true and false. Removal passes false and false.
        InternalUtils.checkRelatedEntities(this.runtimeContext, relatedTypes, true, false);
    }

    /**
     * Adds another extension archive to repository.
     *
     * @param archive        Archive to add.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    @Override
    public void addExtensionArchive(File archive) throws RepositoryAccessorException, RepositoryException {
        // The public File form takes the cluster-aware path as the accessor's own user.
        addExtensionArchive(this.userName, archive);
    }

    // Cluster aware!
    @Override
    public void addExtensionArchive(String archiveName, byte[] archiveContents) throws RepositoryAccessorException,
            RepositoryException {
        // this::addExtensionArchive resolves to the public File overload, so staged bytes go
        // through the cluster-aware path, and the staged file is deleted when that call returns.
        doAddArchive(archiveName, archiveContents, this::addExtensionArchive);
    }

    // Cluster aware!
    void addExtensionArchive(String userName, String archiveName, byte[] archiveContents)
            throws RepositoryAccessorException, RepositoryException {
        // The lambda captures the given user, so the staged extension archive is added for that
        // user.
        doAddArchive(archiveName, archiveContents, archive -> addExtensionArchive(userName, archive));
    }

    // Cluster aware!
    void addExtensionArchive(String userName, File archive)
            throws RepositoryAccessorException, RepositoryException {
        // Routing matches addArchive: the exchange when a coherence agent is bound, otherwise
        // doAddExtensionArchiveCore.
        if(this.runtimeContext.isCoherenceAgentBound()) {
            try {
                // The canonical file is passed on; an IOException from resolving it is wrapped as
                // 6011 below.
                this.runtimeContext.exchange.addExtensionJar(this, userName, archive.getCanonicalFile());
            }
            catch(Exception exc) {
                // Repository exceptions pass through unchanged, and anything else is wrapped with
                // code 6011.
                if(exc instanceof RepositoryAccessorException)
                    throw (RepositoryAccessorException)exc;
                else if(exc instanceof RepositoryException)
                    throw (RepositoryException)exc;
                else
                    throw new RepositoryAccessorException(
                            6011,
                            "Unexpected exception.", exc);
            }
        }
        else
            doAddExtensionArchiveCore(userName, archive);
    }

    /**
     * Adds another extension archive to the extension archive storage and checks the related semantic types.
     *
     * @param username       User executing operation.
     * @param archive        Archive to add.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    synchronized void doAddExtensionArchiveCore(String username, File archive)
            throws RepositoryAccessorException, RepositoryException {
        // Does the same work as doAddExtensionArchive(File) but takes the user as a parameter
        // instead of using the field.
        List<SemanticType> relatedTypes = (List<SemanticType>)invokeOperation1(
                        "addExtensionArchive", username, new Class<?>[]{File.class}, archive);
        // The related-entities check runs after the committed addition, with the same flags as the
        // local variant.
        InternalUtils.checkRelatedEntities(this.runtimeContext, relatedTypes, true, false);
    }

    /**
     * Removes another extension archive from the repository by using its name.
     *
     * @param archiveName    Name of the archive file.
     * @param force          Force flag.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    void doRemoveExtensionArchive(String archiveName, boolean force)
                    throws RepositoryAccessorException, RepositoryException {
        // Local removal as the accessor's own user, without checking for a coherence agent.
        doRemoveExtensionArchiveCore(userName, archiveName, force);
    }

    /**
     * Removes another extension archive from the repository by using its name.
     *
     * @param archiveName    Name of the archive file.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    @Override
    public void removeExtensionArchive(String archiveName, boolean force)
            throws RepositoryAccessorException, RepositoryException {
        // The public removal passes the force flag unchanged to the cluster-aware overload.
        removeExtensionArchive(this.userName, archiveName, force);
    }

    // Cluster aware!
    void removeExtensionArchive(String userName, String archiveName, boolean force)
            throws RepositoryAccessorException, RepositoryException {
        if(this.runtimeContext.isCoherenceAgentBound()) {
            try {
                // The force flag travels to the exchange together with the name and the user.
                this.runtimeContext.exchange.removeExtensionJar(this, userName, archiveName, force);
            }
            catch(Exception exc) {
                // Mapping matches the other cluster-aware methods: repository exceptions pass
                // through, and anything else becomes 6011.
                if(exc instanceof RepositoryAccessorException)
                    throw (RepositoryAccessorException)exc;
                else if(exc instanceof RepositoryException)
                    throw (RepositoryException)exc;
                else
                    throw new RepositoryAccessorException(
                            6011,
                            "Unexpected exception.", exc);
            }
        }
        else
            doRemoveExtensionArchiveCore(userName, archiveName, force);
    }

    /**
     * Removes another extension archive from the repository by using its name and checks the related
     * semantic types.
     *
     * @param username       Username.
     * @param archiveName    Name of the archive file.
     * @param force         Force flag.
     * @throws RepositoryAccessorException if the operation failed for any reason.
     * @throws RepositoryException if the operation failed for any reason.
     */
    synchronized void doRemoveExtensionArchiveCore(String username, String archiveName, boolean force)
                    throws RepositoryAccessorException, RepositoryException {
        // The removal returns the related semantic types; boolean.class matches the primitive
        // force parameter.
        List<SemanticType> relatedTypes = (List<SemanticType>)invokeOperation1(
            "removeExtensionArchive", username, new Class<?>[]{String.class, boolean.class}, archiveName, force);
        // The check runs after the removal has committed, with both flags false, unlike the true
        // and false used when adding.
        InternalUtils.checkRelatedEntities(this.runtimeContext, relatedTypes, false, false);
    }

    @Override
    public boolean existsExtensionArchive(String archiveName) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Extension-archive existence is read directly.
        return repositoryContext.existsExtensionArchive(archiveName);
    }

    @Override
    public byte[] getExtensionArchive(String archiveName) throws RepositoryAccessorException, RepositoryException {
        return getExtensionArchive(this.userName, archiveName);
    }

    byte[] getExtensionArchive(String userName, String archiveName) throws RepositoryAccessorException, RepositoryException {
        // The extension archive's bytes are fetched through the transactional path.
        return (byte[]) invokeOperation1("getExtensionArchive", userName, new Class<?>[] {String.class}, archiveName);
    }

    @Override
    public URL getExtensionArchiveURL(String archiveName) throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The URL of one extension archive is read directly.
        return repositoryContext.getExtensionArchiveURL(archiveName);
    }

    @Override
    public List<URL> getExtensionArchiveURLs() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Every extension-archive URL is read in one direct call.
        return repositoryContext.getExtensionArchiveURLs();
    }

    @Override
    public List<String> listExtensionArchives() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Extension-archive names are listed directly.
        return repositoryContext.listExtensionArchives();
    }

    @Override
    public void saveTransportFactory(TransportFactory factory)
            throws RepositoryAccessorException, RepositoryException {
        saveTransportFactory(this.userName, factory);
    }

    void saveTransportFactory(String userName, TransportFactory factory)
            throws RepositoryAccessorException, RepositoryException {
        // Transport, JDBC and client factories share one pattern: save, load, remove, import and
        // export go through transactions, while exists and list calls read directly.
        invokeOperation1("saveTransportFactory", userName, new Class<?>[] {TransportFactory.class}, factory);
    }

    @Override
    public TransportFactory loadTransportFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        return loadTransportFactory(this.userName, factoryName, factoryType);
    }

    TransportFactory loadTransportFactory(String userName, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // The loaded factory is cast from the reflective result. Name comes before type, matching
        // the two String parameter types.
        return (TransportFactory) invokeOperation1("loadTransportFactory", userName, new Class<?>[] {String.class,
                                                                                                     String.class},
                                                   factoryName, factoryType);
    }

    @Override
    public void removeTransportFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        removeTransportFactory(this.userName, factoryName, factoryType);
    }

    void removeTransportFactory(String userName, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Removal takes the name and type in the same order as loading.
        invokeOperation1("removeTransportFactory", userName, new Class<?>[] {String.class, String.class}, factoryName,
                         factoryType);
    }

    @Override
    public boolean existsTransportFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Transport-factory existence is read directly, outside any transaction.
        return repositoryContext.existsTransportFactory(factoryName, factoryType);
    }

    @Override
    public List<String> listTransportFactoryNames() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Transport-factory names are listed directly.
        return repositoryContext.listTransportFactoryNames();
    }

    @Override
    public List<String> listTransportFactoryTypes() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Transport-factory types are listed directly.
        return repositoryContext.listTransportFactoryTypes();
    }

    @Override
    public List<String> listTransportFactoriesByType(String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Filtering by type is done by the context in a direct call.
        return repositoryContext.listTransportFactoriesByType(factoryType);
    }

    @Override
    public void importTransportFactory(String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        importTransportFactory(this.userName, stagingDirectory, factoryName, factoryType);
    }

    void importTransportFactory(String userName, String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Import maps to "importTransportFactoryArtifact" with the staging directory first.
        invokeOperation1("importTransportFactoryArtifact", userName, new Class<?>[] {String.class, String.class, String.class},
                         stagingDirectory, factoryName, factoryType);
    }

    @Override
    public void exportTransportFactory(String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        exportTransportFactory(this.userName, stagingDirectory, factoryName, factoryType);
    }

    void exportTransportFactory(String userName, String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Export maps to "exportTransportFactoryArtifact" with the same three String parameters.
        invokeOperation1("exportTransportFactoryArtifact", userName, new Class<?>[] {String.class, String.class, String.class},
                         stagingDirectory, factoryName, factoryType);
    }

    @Override
    public void saveJDBCFactory(JDBCFactory factory) throws RepositoryAccessorException, RepositoryException {
        saveJDBCFactory(this.userName, factory);
    }

    void saveJDBCFactory(String userName, JDBCFactory factory) throws RepositoryAccessorException, RepositoryException {
        // The JDBC factory is saved as the given user inside a transaction.
        invokeOperation1("saveJDBCFactory", userName, new Class<?>[] {JDBCFactory.class}, factory);
    }

    @Override
    public JDBCFactory loadJDBCFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        return loadJDBCFactory(this.userName, factoryName, factoryType);
    }

    JDBCFactory loadJDBCFactory(String userName, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // The JDBC factory is looked up by name and type and cast from the reflective result.
        return (JDBCFactory) invokeOperation1("loadJDBCFactory", userName, new Class<?>[] {String.class, String.class},
                                              factoryName, factoryType);
    }

    @Override
    public void removeJDBCFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        removeJDBCFactory(this.userName, factoryName, factoryType);
    }

    void removeJDBCFactory(String userName, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // JDBC-factory removal mirrors the transport-factory pattern.
        invokeOperation1("removeJDBCFactory", userName, new Class<?>[] {String.class, String.class}, factoryName,
                         factoryType);
    }

    @Override
    public boolean existsJDBCFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // JDBC-factory existence is read directly.
        return repositoryContext.existsJDBCFactory(factoryName, factoryType);
    }

    @Override
    public List<String> listJDBCFactoryNames() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // JDBC-factory names are listed directly.
        return repositoryContext.listJDBCFactoryNames();
    }

    @Override
    public List<String> listJDBCFactoryTypes() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // JDBC-factory types are listed directly.
        return repositoryContext.listJDBCFactoryTypes();
    }

    @Override
    public List<String> listJDBCFactoriesByType(String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The filtered JDBC-factory listing is a direct read.
        return repositoryContext.listJDBCFactoriesByType(factoryType);
    }

    @Override
    public void importJDBCFactory(String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        importJDBCFactory(this.userName, stagingDirectory, factoryName, factoryType);
    }

    void importJDBCFactory(String userName, String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Maps to "importJDBCFactoryArtifact"; the operation strings carry the Artifact suffix
        // that the public names lack.
        invokeOperation1("importJDBCFactoryArtifact", userName, new Class<?>[] {String.class, String.class, String.class},
                         stagingDirectory, factoryName, factoryType);
    }

    @Override
    public void exportJDBCFactory(String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        exportJDBCFactory(this.userName, stagingDirectory, factoryName, factoryType);
    }

    void exportJDBCFactory(String userName, String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Maps to "exportJDBCFactoryArtifact" with the staging directory, the name and the type.
        invokeOperation1("exportJDBCFactoryArtifact", userName, new Class<?>[] {String.class, String.class, String.class},
                         stagingDirectory, factoryName, factoryType);
    }

    @Override
    public void saveClientFactory(ClientFactory factory) throws RepositoryAccessorException, RepositoryException {
        saveClientFactory(this.userName, factory);
    }

    void saveClientFactory(String userName, ClientFactory factory) throws RepositoryAccessorException, RepositoryException {
        // Client-factory operations follow the same transactional pattern as the JDBC ones.
        invokeOperation1("saveClientFactory", userName, new Class<?>[] {ClientFactory.class}, factory);
    }

    @Override
    public ClientFactory loadClientFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        return loadClientFactory(this.userName, factoryName, factoryType);
    }

    ClientFactory loadClientFactory(String userName, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // The client factory is cast from the reflective result after commit.
        return (ClientFactory) invokeOperation1("loadClientFactory", userName, new Class<?>[] {String.class, String.class},
                                                factoryName, factoryType);
    }

    @Override
    public void removeClientFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        removeClientFactory(this.userName, factoryName, factoryType);
    }

    void removeClientFactory(String userName, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Removal passes the name and type as two Strings.
        invokeOperation1("removeClientFactory", userName, new Class<?>[] {String.class, String.class}, factoryName,
                         factoryType);
    }

    @Override
    public boolean existsClientFactory(String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Client-factory existence is read directly.
        return repositoryContext.existsClientFactory(factoryName, factoryType);
    }

    @Override
    public List<String> listClientFactoryNames() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Client-factory names are listed directly.
        return repositoryContext.listClientFactoryNames();
    }

    @Override
    public List<String> listClientFactoryTypes() throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // Client-factory types are listed directly.
        return repositoryContext.listClientFactoryTypes();
    }

    @Override
    public List<String> listClientFactoriesByType(String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        checkOpened();
        // The filtered client-factory listing is a direct read.
        return repositoryContext.listClientFactoriesByType(factoryType);
    }

    @Override
    public void importClientFactory(String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        importClientFactory(this.userName, stagingDirectory, factoryName, factoryType);
    }

    void importClientFactory(String userName, String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Maps to "importClientFactoryArtifact".
        invokeOperation1("importClientFactoryArtifact", userName, new Class<?>[] {String.class, String.class, String.class},
                         stagingDirectory, factoryName, factoryType);
    }

    @Override
    public void exportClientFactory(String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        exportClientFactory(this.userName, stagingDirectory, factoryName, factoryType);
    }

    void exportClientFactory(String userName, String stagingDirectory, String factoryName, String factoryType)
            throws RepositoryAccessorException, RepositoryException {
        // Maps to "exportClientFactoryArtifact", the last of the artifact-suffixed operation
        // names.
        invokeOperation1("exportClientFactoryArtifact", userName, new Class<?>[] {String.class, String.class, String.class},
                         stagingDirectory, factoryName, factoryType);
    }

    /**
     * Used for every operation whose signature has no NamingException. Because it catches
     * Throwable, any other checked exception, runtime exception or Error from the call becomes a
     * RepositoryAccessorException with code 4000. A NamingException from such an operation would
     * be wrapped the same way.
     */
    Object invokeOperation1(String operation, String userName, Class<?>[] argTypes, Object ... args)
                    throws RepositoryAccessorException, RepositoryException {
        try {
            return doInvokeOperation(operation, userName, argTypes, args);
        }
        catch(Throwable exc) {
            // Only the two repository exception types keep their identity, so callers can still
            // tell context failures from accessor failures.
            if(exc instanceof RepositoryAccessorException)
                throw (RepositoryAccessorException)exc;
            else if(exc instanceof RepositoryException)
                throw (RepositoryException)exc;
            else
                throw new RepositoryAccessorException(
                    4000,
                    "Unexpected exception.", exc);
        }
    }

    /**
     * The same as invokeOperation1, except that NamingException is also rethrown unwrapped. Naming
     * and binding operations use this method so that their declared NamingException reaches the
     * caller.
     */
    Object invokeOperation2(String operation, String userName, Class<?>[] argTypes, Object ... args)
                    throws RepositoryAccessorException, NamingException, RepositoryException {
        try {
            return doInvokeOperation(operation, userName, argTypes, args);
        }
        catch(Throwable exc) {
            if(exc instanceof RepositoryAccessorException)
                throw (RepositoryAccessorException)exc;
            else if(exc instanceof NamingException)
                throw (NamingException)exc;
            else if(exc instanceof RepositoryException)
                throw (RepositoryException)exc;
            else
                throw new RepositoryAccessorException(
                    4000,
                    "Unexpected exception.", exc);
        }
    }

    // Invokes the named repository context method reflectively inside a repository transaction run as the given user;
    // the transaction is aborted if the invoked method fails.
    synchronized Object doInvokeOperation(String operation, String userName, Class<?>[] argTypes, Object ... args)
            throws Throwable {
        // The check runs while the lock is held, before any reflection or transaction work.
        this.checkOpened();

        // getDeclaredMethod searches only the runtime class of the context object, not its
        // superclasses. A missing method throws NoSuchMethodException here, before any transaction
        // exists, and the caller wraps it as code 4000.
        Method method = this.repositoryContext.getClass().getDeclaredMethod(operation, argTypes);
        // setAccessible lets the context's non-public declared methods be called as well as public
        // ones.
        method.setAccessible(true);
        // The transaction begins before the try, so a failure to begin leaves nothing to abort,
        // and the user has not been switched.
        this.doBeginXact(userName);
        try {
            Object result = method.invoke(this.repositoryContext, args);
            // The commit happens only after a successful call. If doCommitXact throws, the generic
            // catch below aborts, provided this thread still holds the transaction.
            this.doCommitXact();

            return result;
        }
        catch(InvocationTargetException excp) {
            // Method.invoke wraps whatever the context method throws. The abort is guarded by
            // inXactByCurrentThread, so it happens only if this thread still holds a transaction.
            if(this.repositoryContext.inXactByCurrentThread())
                this.doAbortXact();
            // The cause is rethrown, so callers see the context's own RepositoryException or
            // NamingException rather than the reflective wrapper.
            throw excp.getCause();
        }
        catch(Throwable excp) {
            // Covers failures from doCommitXact and from Method.invoke itself, such as an argument
            // mismatch, using the same guarded abort.
            if(this.repositoryContext.inXactByCurrentThread())
                this.doAbortXact();
            throw excp;
        }
    }

    private void doBeginXact(String userName) throws RepositoryAccessorException, RepositoryException {
        try {
            // The transaction owner is the connection's component when a connection exists,
            // otherwise the runtime context. The timeout comes from the runtime's
            // repository-context setting.
            this.repositoryContext.beginXact(this.connection != null ? connection.component : this.runtimeContext,
                                             this.runtimeContext.getRepositoryContextTxTimeout());
        }
        catch(InterruptedException exc) {
            // An interrupt while waiting to begin becomes code 4023, and the message names the
            // current thread.
            throw new RepositoryException(4023, "Thread '" + Thread.currentThread() + "' interrupted.");
        }
        // The user is switched only after the transaction has begun. setCurrentUser returns the
        // user it replaces, which is kept for doCommitXact or doAbortXact to restore.
        this.oldUserName = repositoryContext.setCurrentUser(userName);
    }

    private void doCommitXact() throws RepositoryException {
        // The previous user is restored before the commit, so the context's current user is back
        // to its earlier value even if commitXact throws.
        this.repositoryContext.setCurrentUser(this.oldUserName);
        this.repositoryContext.commitXact();
        // Reset only after a successful commit. If commitXact throws, the abort path resets it
        // instead.
        this.oldUserName = null;
    }

    void doAbortXact() throws RepositoryAccessorException {
        try {
            // The user is restored first. If that throws, the catch still aborts the transaction
            // before reporting the failure as code 4000.
            this.repositoryContext.setCurrentUser(this.oldUserName);
            this.doAbortXactCore();
        }
        catch(RepositoryException re) {
            // Guarantees the abort even when restoring the user failed, so the transaction is not
            // left open.
            this.doAbortXactCore();
            throw new RepositoryAccessorException(4000,
                                                  "Unexpected exception.", re);
        }
    }

    private void doAbortXactCore() {
        // Shared by both abort paths; it also resets the saved user to null.
        this.repositoryContext.abortXact();
        this.oldUserName = null;
    }

    /**
     * A callback that receives the staged archive file. Unlike java.util.function.Consumer, its
     * method may throw the two repository exceptions, which lets method references such as
     * this::addArchive be passed to doAddArchive.
     */
    public interface AddArchiveMethod {
        void execute(File archive) throws RepositoryAccessorException, RepositoryException;
    }
}
