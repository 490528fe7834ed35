/*
 * Implements the repository accessor operations by packing a method name and its arguments into an
 * AbstractExchange.OperationData and sending it through the inherited connection as internal
 * request type 34 to the fabric address of the accessed node. Most public methods pick one of
 * three helpers, invokeOperation1, invokeOperation2 or invokeOperation3, to match the checked
 * exceptions their signature declares; all three call checkOpened and then raiseInternalRequest.
 * raiseInternalRequest throws a NamingException or RepositoryException that comes back as the
 * result value, so errors on the node side surface as thrown exceptions here. Many operations put
 * the inherited userName first in the argument list; File and InputStream overloads read their
 * content into a byte array and delegate to the byte-array overloads, and some stream, URL and
 * jar-file operations throw code 4001 without contacting the node.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.filesystem.FSFile;
import com.alvitra.repository.object.Binding;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * This class is an abstract remote repository accessor. It just forwards all operations
 * to the mediator proxy by raising internal requests on the accessed fabric node.
 */
abstract class AbstractRemoteRepositoryAccessor extends AbstractRepositoryAccessor {

    /**
     * Creates a new abstract remote repository accessor instance
     *
     * @param connection the fabric connection for dispatching to mediator
     * @param node       the fabric node to be accessed.
     */
    AbstractRemoteRepositoryAccessor(final AbstractFabricConnection connection,
                                     final FabricNodeReference node) {
        // Hands connection and node to the base class; raiseInternalRequest later reads them as
        // the connection and node fields to address every request this accessor raises.
        super(connection, node);
    }

    // RepositoryAccessor -------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public SysId getSystemId() throws RepositoryAccessorException {
        // Uses invokeOperation1 because this signature declares only RepositoryAccessorException:
        // a NamingException or RepositoryException from the node is wrapped as code 4000. The cast
        // throws ClassCastException if the node answers with another type.
        return (SysId) invokeOperation1(createOperationData("getSystemId"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProviderClass() throws RepositoryAccessorException {
        // Sent with no arguments; the varargs form of createOperationData then receives an empty
        // parameter array.
        return (String) invokeOperation1(createOperationData("getProviderClass"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVendor() throws RepositoryAccessorException {
        return (String) invokeOperation1(createOperationData("getVendor"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInstallRoot() throws RepositoryAccessorException {
        return (String) invokeOperation1(createOperationData("getInstallRoot"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTypeResolutionCapable() throws RepositoryAccessorException {
        // The Boolean result is unboxed on return, so a null answer from the node would throw
        // NullPointerException instead of yielding false; the other boolean queries behave the
        // same way.
        return (Boolean) invokeOperation1(createOperationData("isTypeResolutionCapable"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isObjectReferenceCapable() throws RepositoryAccessorException {
        return (Boolean) invokeOperation1(createOperationData("isObjectReferenceCapable"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGlobalsCapable() throws RepositoryAccessorException {
        return (Boolean) invokeOperation1(createOperationData("isGlobalsCapable"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTransactionCapable() throws RepositoryAccessorException {
        return (Boolean) invokeOperation1(createOperationData("isTransactionCapable"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getEnvironment() throws RepositoryAccessorException {
        // The cast to Map<String, Object> is unchecked, so the key types of the returned map are
        // not verified here and a mismatch shows only where a key is used.
        return (Map<String, Object>) invokeOperation1(createOperationData("getEnvironment"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object addEnvironmentVariable(final String name,
                                         final Object value) throws RepositoryAccessorException {
        // The explicit type array records Object.class for the value, so the declared types stay
        // fixed whatever the value's class, or when it is null. No userName is sent, and the
        // node's answer is returned without a cast.
        return invokeOperation1(createOperationData("addEnvironmentVariable", new Class[] {String.class, Object.class}, new Object[] {name, value}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object removeEnvironmentVariable(final String name) throws RepositoryAccessorException {
        // Only the variable name is sent; like the other environment operations it carries no
        // userName.
        return invokeOperation1(createOperationData("removeEnvironmentVariable", name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean inXact() throws RepositoryAccessorException {
        // Goes through invokeOperation1, so every failure reaches the caller as
        // RepositoryAccessorException, either code 4000 from the wrapping or 6011 from
        // raiseInternalRequest.
        return (Boolean) invokeOperation1(createOperationData("inXact"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FSFile getRootDirectory() throws RepositoryAccessorException, RepositoryException {
        // Uses invokeOperation2: a RepositoryException returned by the node propagates unchanged,
        // and only a NamingException is wrapped as code 4000.
        return (FSFile) invokeOperation2(createOperationData("getRootDirectory"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createDirectory(final FSFile baseDirectory,
                                final String subDirectoryName) throws RepositoryAccessorException, RepositoryException {
        // userName from the base class goes first, so the node receives three arguments (userName,
        // baseDirectory, subDirectoryName) for this two-parameter method.
        invokeOperation2(createOperationData("createDirectory", userName, baseDirectory, subDirectoryName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FSFile createDirectory(final String path) throws RepositoryAccessorException, RepositoryException {
        // Shares the operation name createDirectory with the FSFile overload; this one sends two
        // arguments, userName and path, and returns the FSFile the node answers with.
        return (FSFile) invokeOperation2(createOperationData("createDirectory", userName, path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createFile(final String path,
                           final byte[] content,
                           final long expiration) throws RepositoryAccessorException, RepositoryException {
        // The explicit type array is needed for expiration: in the varargs form the long would
        // travel only as a boxed Long, while here long.class is recorded beside it. Both arrays
        // have four entries in the same order.
        invokeOperation2(createOperationData("createFile", new Class[] {String.class, String.class, byte[].class, long.class}, new Object[] {userName, path, content, expiration}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createFile(final String path,
                           final File contentFile,
                           final long expiration) throws RepositoryAccessorException, RepositoryException {
        // getContent, inherited, turns the whole file into a byte array first, so the content is
        // held in memory and sent in one createFile request by the byte-array overload.
        createFile(path,
                getContent(contentFile),
                expiration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createFile(final String path,
                           final InputStream stream,
                           final int size,
                           final long expiration) throws RepositoryAccessorException, RepositoryException {
        // size is passed to getContent together with the stream; the resulting array is sent by
        // the byte-array overload with the same path and expiration, in one request.
        createFile(path,
                getContent(stream,
                        size),
                expiration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteDirectory(final String path,
                                final boolean isRecursive) throws RepositoryAccessorException, RepositoryException {
        // boolean.class is declared for isRecursive for the same reason as long.class in
        // createFile: the varargs form would pass only a boxed Boolean.
        invokeOperation2(createOperationData("deleteDirectory", new Class[] {String.class, String.class, boolean.class}, new Object[] {userName, path, isRecursive}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFile(final String path) throws RepositoryAccessorException, RepositoryException {
        // All arguments are objects, so the varargs form is enough; userName goes first as for
        // every other write operation.
        invokeOperation2(createOperationData("deleteFile", userName, path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsFile(final String path) throws RepositoryAccessorException, RepositoryException {
        // Existence checks send only the path and no userName; the Boolean answer is unboxed, so a
        // null answer would throw NullPointerException.
        return (Boolean) invokeOperation2(createOperationData("existsFile", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContent(final String path) throws RepositoryAccessorException, RepositoryException {
        // Unlike existsFile, this read sends userName ahead of the path; the node's answer is
        // returned as a String.
        return (String) invokeOperation2(createOperationData("getFileContent", userName, path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFileContentBytes(final String path) throws RepositoryAccessorException, RepositoryException {
        // The byte array returned here is also what the OutputStream overload of getFileContent
        // writes out.
        return (byte[]) invokeOperation2(createOperationData("getFileContentBytes", userName, path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getFileContent(final String path,
                               final OutputStream stream) throws RepositoryAccessorException, RepositoryException {
        // The whole file is fetched as one byte array through getFileContentBytes and written in a
        // single call; the stream is neither flushed nor closed here, so the caller keeps
        // ownership of it.
        try {
            stream.write(getFileContentBytes(path));
        }
        catch (IOException e) {
            // Only a local write failure reaches this catch and becomes RepositoryException 4002
            // with the IOException as cause; errors from the remote read leave getFileContentBytes
            // before the write and propagate unchanged.
            throw new RepositoryException(4002,
                    e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FSFile getDetails(final String path) throws RepositoryAccessorException, RepositoryException {
        // Shares the operation name getDetails with the collection overload; here a single path is
        // the only argument and no userName is sent.
        return (FSFile) invokeOperation2(createOperationData("getDetails", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FSFile> getDetails(final Collection<String> paths) throws RepositoryAccessorException,
            RepositoryException {
        // The whole collection travels as one argument in one request. The cast to List<FSFile> is
        // unchecked, so element types are checked only when elements are read.
        return (List<FSFile>) invokeOperation2(createOperationData("getDetails", paths));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory(final String path) throws RepositoryAccessorException, RepositoryException {
        // Sends only the path; the answer is unboxed like the other boolean queries.
        return (Boolean) invokeOperation2(createOperationData("isDirectory", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFile(final String path) throws RepositoryAccessorException, RepositoryException {
        // Same shape as isDirectory: one path argument, no userName, unboxed Boolean result.
        return (Boolean) invokeOperation2(createOperationData("isFile", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listFiles(final String path) throws RepositoryAccessorException, RepositoryException {
        // The list operations below send only the path and cast the answer to a List without
        // checking element types.
        return (List<String>) invokeOperation2(createOperationData("listFiles", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listDirectories(final String path) throws RepositoryAccessorException, RepositoryException {
        return (List<String>) invokeOperation2(createOperationData("listDirectories", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listAllArtifacts(final String path) throws RepositoryAccessorException, RepositoryException {
        // Sent in the same way as listFiles and listDirectories; only the operation name differs.
        return (List<String>) invokeOperation2(createOperationData("listAllArtifacts", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FSFile> getFilesDetails(final String path) throws RepositoryAccessorException, RepositoryException {
        // The detail variants return List<FSFile> by the same unchecked cast that the name lists
        // use.
        return (List<FSFile>) invokeOperation2(createOperationData("getFilesDetails", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FSFile> getDirectoriesDetails(final String path) throws RepositoryAccessorException, RepositoryException {
        return (List<FSFile>) invokeOperation2(createOperationData("getDirectoriesDetails", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FSFile> getAllArtifactsDetails(final String path) throws RepositoryAccessorException, RepositoryException {
        return (List<FSFile>) invokeOperation2(createOperationData("getAllArtifactsDetails", path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FSFile renameArtifact(final FSFile oldFile,
                                 final String newName) throws RepositoryAccessorException, RepositoryException {
        // Returns the FSFile the node answers with after the rename; the String overload below
        // sends the same operation name but discards the answer.
        return (FSFile) invokeOperation2(createOperationData("renameArtifact", userName, oldFile, newName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameArtifact(final String oldPath,
                               final String newName) throws RepositoryAccessorException, RepositoryException {
        // The path-based rename sends userName, oldPath and newName and returns nothing.
        invokeOperation2(createOperationData("renameArtifact", userName, oldPath, newName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFile(final String path,
                           final byte[] content) throws RepositoryAccessorException, RepositoryException {
        // content is sent as given in one request; the varargs form is enough because none of the
        // arguments is primitive.
        invokeOperation2(createOperationData("updateFile", userName, path, content));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFile(final String path,
                           final File contentFile) throws RepositoryAccessorException, RepositoryException {
        // Reads the file with getContent and delegates to the byte-array overload, so the update
        // is a single request carrying the whole file.
        updateFile(path,
                getContent(contentFile));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFile(final String path,
                           final InputStream stream,
                           final int size) throws RepositoryAccessorException, RepositoryException {
        // Reads size bytes through getContent and delegates to the byte-array overload in one
        // request.
        updateFile(path,
                getContent(stream,
                        size));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFileExpiration(final String path,
                                  final long expiration) throws RepositoryAccessorException, RepositoryException {
        // long.class is declared for expiration so the primitive parameter type is recorded;
        // userName comes first as for the other write operations.
        invokeOperation2(createOperationData("setFileExpiration", new Class[] {String.class, String.class, long.class}, new Object[] {userName, path, expiration}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendFile(final String path,
                           final byte[] content) throws RepositoryAccessorException, RepositoryException {
        // Append follows the update pattern: userName, path and the whole content array in one
        // request.
        invokeOperation2(createOperationData("appendFile", userName, path, content));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendFile(final String path,
                           final File contentFile) throws RepositoryAccessorException, RepositoryException {
        // Loads the file into memory through getContent and passes it to the byte-array
        // appendFile.
        appendFile(path,
                getContent(contentFile));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendFile(final String path,
                           final InputStream stream,
                           final int size) throws RepositoryAccessorException, RepositoryException {
        // Stream variant of appendFile; the stream is read into an array of the given size before
        // the request is raised.
        appendFile(path,
                getContent(stream,
                        size));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveServiceConfiguration(final ServiceConfigurationObject sco) throws RepositoryAccessorException,
            RepositoryException {
        // The configuration object itself is the second argument after userName.
        invokeOperation2(createOperationData("saveServiceConfiguration", userName, sco));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceConfigurationObject loadServiceConfiguration(final String serviceName,
                                                               final String serviceType) throws RepositoryAccessorException, RepositoryException {
        // Sends userName, serviceName and serviceType and casts the answer to
        // ServiceConfigurationObject.
        return (ServiceConfigurationObject) invokeOperation2(createOperationData("loadServiceConfiguration", userName, serviceName, serviceType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeServiceConfiguration(final String serviceName,
                                           final String serviceType) throws RepositoryAccessorException, RepositoryException {
        // Removal takes the same name and type pair as loading, again preceded by userName.
        invokeOperation2(createOperationData("removeServiceConfiguration", userName, serviceName, serviceType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsServiceConfiguration(final String serviceName,
                                              final String serviceType) throws RepositoryAccessorException, RepositoryException {
        // Like the other exists checks, no userName is sent; the unboxed Boolean answer must not
        // be null.
        return (Boolean) invokeOperation2(createOperationData("existsServiceConfiguration", serviceName, serviceType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listServiceTypes() throws RepositoryAccessorException, RepositoryException {
        // The service listings take no arguments, or only a type, and cast the answer to
        // List<String> without checking elements.
        return (List<String>) invokeOperation2(createOperationData("listServiceTypes"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listServiceNames() throws RepositoryAccessorException, RepositoryException {
        return (List<String>) invokeOperation2(createOperationData("listServiceNames"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listServicesByType(final String serviceType) throws RepositoryAccessorException,
            RepositoryException {
        // Filters by serviceType on the node side; the caller gets the list as returned.
        return (List<String>) invokeOperation2(createOperationData("listServicesByType", serviceType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importServiceConfiguration(final String directory,
                                           final String serviceName,
                                           final String serviceType,
                                           final boolean validate) throws RepositoryAccessorException, RepositoryException {
        // Five types are declared only because validate is a primitive boolean; the type array and
        // argument array list userName, directory, serviceName, serviceType and validate in the
        // same order.
        invokeOperation2(createOperationData("importServiceConfiguration", new Class[] {String.class, String.class, String.class, String.class, boolean.class},
                new Object[] {userName, directory, serviceName, serviceType, validate}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportServiceConfiguration(final String directory,
                                           final String serviceName,
                                           final String serviceType) throws RepositoryAccessorException, RepositoryException {
        // Export sends four object arguments, so the varargs form is enough.
        invokeOperation2(createOperationData("exportServiceConfiguration",
                userName,
                directory,
                serviceName,
                serviceType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolveSemanticType(final String typeName) throws RepositoryAccessorException, RepositoryException {
        // Resolution operations send userName with the name to resolve and return the node's
        // String answer.
        return (String) invokeOperation2(createOperationData("resolveSemanticType", userName, typeName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolveSemanticClass(final String className) throws RepositoryAccessorException,
        RepositoryException {
        // Same pattern as resolveSemanticType, with a class name as the second argument.
        return (String) invokeOperation2(createOperationData("resolveSemanticClass", userName, className));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SemanticType getSemanticType(final String typeName) throws RepositoryAccessorException, RepositoryException {
        // Returns the whole SemanticType object; existsSemanticType below sends only the name.
        return (SemanticType) invokeOperation2(createOperationData("getSemanticType", userName, typeName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsSemanticType(final String typeName) throws RepositoryAccessorException, RepositoryException {
        // No userName here, unlike getSemanticType.
        return (Boolean) invokeOperation2(createOperationData("existsSemanticType", typeName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listSemanticTypes() throws RepositoryAccessorException, RepositoryException {
        // listSemanticTypes sends no arguments, while getSemanticTypes below sends userName.
        return (List<String>) invokeOperation2(createOperationData("listSemanticTypes"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SemanticType> getSemanticTypes() throws RepositoryAccessorException, RepositoryException {
        // Uses the explicit form with a single String.class even though userName is the only
        // argument, which makes it the only call in this class built that way with one argument.
        return (List<SemanticType>) invokeOperation2(createOperationData("getSemanticTypes", new Class[] {String.class}, new Object[] {userName}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceContext getRootContext() throws RepositoryAccessorException, RepositoryException {
        // Returns the root context from the node; no userName is sent.
        return (ReferenceContext) invokeOperation2(createOperationData("getRootContext"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceContext createReferenceContext(final String contextDn) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        // Operations declaring NamingException use invokeOperation3, so a NamingException or
        // RepositoryException returned by the node reaches the caller unwrapped; only connection
        // failures become code 6011.
        return (ReferenceContext) invokeOperation3(createOperationData("createReferenceContext", userName, contextDn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceContext createReferenceContext(final ReferenceContext parentContext,
                                                   final String baseDn) throws RepositoryAccessorException, NamingException, RepositoryException {
        // Shares the operation name createReferenceContext with the String overload; here the
        // parent context and base DN follow userName.
        return (ReferenceContext) invokeOperation3(createOperationData("createReferenceContext", userName, parentContext, baseDn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroyReferenceContext(final ReferenceContext context) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        // The context object itself is sent to the node to identify what to destroy.
        invokeOperation3(createOperationData("destroyReferenceContext", userName, context));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferenceContext(final ReferenceContext context) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        // resetReferenceContext below relies on this method, so both send the same operation.
        invokeOperation3(createOperationData("setReferenceContext", userName, context));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferenceContext() throws RepositoryAccessorException, NamingException, RepositoryException {
        // Resetting is just a setReferenceContext request carrying ReferenceContext.ROOT, so it
        // goes through invokeOperation3 and sends userName as well.
        setReferenceContext(ReferenceContext.ROOT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceContext getReferenceContext() throws RepositoryAccessorException, RepositoryException {
        // Unlike setReferenceContext, reading the current context uses invokeOperation2 and sends
        // no userName.
        return (ReferenceContext) invokeOperation2(createOperationData("getReferenceContext"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceContext lookupReferenceContext(final String contextName) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        // Lookup sends only the context name, with no userName.
        return (ReferenceContext) invokeOperation3(createOperationData("lookupReferenceContext", contextName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsReferenceContext(final String contextName) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        // The Boolean answer is unboxed on return, so a null answer would throw
        // NullPointerException.
        return (Boolean) invokeOperation3(createOperationData("existsReferenceContext", contextName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listReferenceContexts() throws RepositoryAccessorException, RepositoryException {
        // Declares no NamingException, so invokeOperation2 wraps one from the node as code 4000.
        return (List<String>) invokeOperation2(createOperationData("listReferenceContexts"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindObject(final String objectDn,
                           final Object object) throws RepositoryAccessorException, NamingException, RepositoryException {
        // Object.class is declared for the bound object so the type array stays fixed whatever its
        // runtime class, or when it is null.
        invokeOperation3(createOperationData("bindObject", new Class[] {String.class, String.class, Object.class}, new Object[] {userName, objectDn, object}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rebindObject(final String objectDn,
                             final Object object) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // Same explicit types as bindObject; only the operation name differs.
        invokeOperation3(createOperationData("rebindObject", new Class[] {String.class, String.class, Object.class}, new Object[] {userName, objectDn, object}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unbindObject(final String objectDn) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // Unbinding sends userName and the DN, both objects, through the varargs form.
        invokeOperation3(createOperationData("unbindObject", userName, objectDn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameObject(final String oldDn,
                             final String newName) throws RepositoryAccessorException, NamingException, RepositoryException {
        // Sends userName, the old DN and the new name; nothing is returned.
        invokeOperation3(createOperationData("renameObject", userName, oldDn, newName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object lookupObject(final String objectDn) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // All three lookupObject overloads send the operation name doLookupObject, not
        // lookupObject; they differ only in the arguments after userName.
        return invokeOperation3(createOperationData("doLookupObject", userName, objectDn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object lookupObject(final String contextDn,
                               final String objectDn) throws RepositoryAccessorException,
        NamingException, RepositoryException {
        // Two-string form: the context DN and the object DN follow userName.
        return invokeOperation3(createOperationData("doLookupObject", userName, contextDn, objectDn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object lookupObject(final ReferenceContext context,
                               final String objectDn) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // Same operation name as the other overloads, with a ReferenceContext object in place of
        // the context DN.
        return invokeOperation3(createOperationData("doLookupObject", userName, context, objectDn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsObject(final String objectDn) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // Sends only the DN; the unboxed Boolean answer must not be null.
        return (Boolean) invokeOperation3(createOperationData("existsObject", objectDn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listQualifiedObjectNames() throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // The no-argument form sends no userName, while the context overload below does.
        return (List<String>) invokeOperation3(createOperationData("listQualifiedObjectNames"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listQualifiedObjectNames(final ReferenceContext context) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        // With a context, userName and the context are sent.
        return (List<String>) invokeOperation3(createOperationData("listQualifiedObjectNames", userName, context));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listObjectNames(final String objectType) throws RepositoryAccessorException, RepositoryException {
        // Without a context this overload uses invokeOperation2 and omits userName; the context
        // overload below uses invokeOperation3 and sends userName.
        return (List<String>) invokeOperation2(createOperationData("listObjectNames", objectType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listObjectNames(final ReferenceContext context,
                                        final String objectType) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // Sends userName, the context and objectType; a NamingException returned by the node
        // propagates unwrapped.
        return (List<String>) invokeOperation3(createOperationData("listObjectNames", userName, context, objectType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Binding> listBindings() throws RepositoryAccessorException, RepositoryException {
        // Unlike the other no-context list operations, listBindings sends userName, and it uses
        // invokeOperation2 because no NamingException is declared.
        return (List<Binding>) invokeOperation2(createOperationData("listBindings", userName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Binding> listBindings(final ReferenceContext context) throws RepositoryAccessorException,
            NamingException, RepositoryException {
        // Context form of listBindings; goes through invokeOperation3 so naming errors are not
        // wrapped.
        return (List<Binding>) invokeOperation3(createOperationData("listBindings", userName, context));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPackage(final com.alvitra.repository.pkg.Package pkg) throws RepositoryAccessorException, RepositoryException {
        // The package object is sent whole after userName.
        invokeOperation2(createOperationData("addPackage", userName, pkg));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPackage(final com.alvitra.repository.pkg.Package pkg,
                           final File[] jars) throws RepositoryAccessorException, RepositoryException {
        // Throws code 4001 before checkOpened or any request, so the jar files are never read; the
        // single-argument addPackage is the overload sent to the node.
        throw new RepositoryAccessorException(4001,
                "Operation is not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.alvitra.repository.pkg.Package getPackage(final PackageType types,
                              final String name) throws RepositoryAccessorException, RepositoryException {
        // types holds a single PackageType and is sent as an object argument; the answer is cast
        // to the repository Package type.
        return (com.alvitra.repository.pkg.Package) invokeOperation2(createOperationData("getPackage", userName, types, name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.alvitra.repository.pkg.Package getPackageByArchive(final String jarName) throws RepositoryAccessorException, RepositoryException {
        // Looks a package up by its archive name, again with userName first.
        return (com.alvitra.repository.pkg.Package) invokeOperation2(createOperationData("getPackageByArchive", userName, jarName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePackage(final PackageType types,
                              final String name,
                              final boolean withJars) throws RepositoryAccessorException, RepositoryException {
        // boolean.class is declared for withJars, so the explicit form lists all four types in
        // argument order.
        invokeOperation2(createOperationData("removePackage", new Class[] {String.class, PackageType.class, String.class, boolean.class}, new Object[] {userName, types, name, withJars}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsPackage(final PackageType types,
                                 final String name) throws RepositoryAccessorException, RepositoryException {
        // No userName is sent; both the type and name are needed to identify the package.
        return (Boolean) invokeOperation2(createOperationData("existsPackage", types, name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePackage(final com.alvitra.repository.pkg.Package pkg) throws RepositoryAccessorException, RepositoryException {
        // Sends the whole package object, as addPackage does.
        invokeOperation2(createOperationData("updatePackage", userName, pkg));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importPackage(final String directory,
                              final PackageType type,
                              final String name) throws RepositoryAccessorException, RepositoryException {
        // Import and export send userName, the directory, the type and the name, in that order.
        invokeOperation2(createOperationData("importPackage", userName, directory, type, name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportPackage(final String directory,
                              final PackageType type,
                              final String name) throws RepositoryAccessorException, RepositoryException {
        // Mirrors importPackage with a different operation name.
        invokeOperation2(createOperationData("exportPackage", userName, directory, type, name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listPackagesByType(final PackageType type) throws RepositoryAccessorException,
            RepositoryException {
        // Lists packages of one type; the answer is cast to List<String> without element checks.
        return (List<String>) invokeOperation2(createOperationData("listPackagesByType", type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listPackages() throws RepositoryAccessorException, RepositoryException {
        // No arguments; all package names come back in one list.
        return (List<String>) invokeOperation2(createOperationData("listPackages"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addArchive(final File jar) throws RepositoryAccessorException, RepositoryException {
        // Only jar.getName(), the last element of the path, becomes the archive name; the whole
        // file is read by getContent and sent by the byte-array overload.
        addArchive(jar.getName(),
                getContent(jar));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addArchive(final String jarName,
                           final byte[] jarContent) throws RepositoryAccessorException, RepositoryException {
        // Name and full content travel in one request after userName.
        invokeOperation2(createOperationData("addArchive", userName, jarName, jarContent));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeArchive(final String jarName) throws RepositoryAccessorException, RepositoryException {
        // Uses the explicit form with two String types although no argument is primitive; both
        // arrays have two entries.
        invokeOperation2(createOperationData("removeArchive", new Class[] {String.class, String.class}, new Object[] {userName, jarName}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getArchive(final String jarName) throws RepositoryAccessorException, RepositoryException {
        // Returns the whole archive content as a byte array from one request.
        return (byte[]) invokeOperation2(createOperationData("getArchive", userName, jarName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsArchive(final String jarName) throws RepositoryAccessorException, RepositoryException {
        // No userName; the unboxed Boolean answer must not be null.
        return (Boolean) invokeOperation2(createOperationData("existsArchive", jarName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addExtensionArchive(final File jar) throws RepositoryAccessorException, RepositoryException {
        // Same pattern as addArchive(File): the file name without directories names the extension
        // archive.
        addExtensionArchive(jar.getName(),
                getContent(jar));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addExtensionArchive(final String jarName,
                                    final byte[] jarContent) throws RepositoryAccessorException, RepositoryException {
        // Sends userName, the name and the full content in one request.
        invokeOperation2(createOperationData("addExtensionArchive", userName, jarName, jarContent));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeExtensionArchive(final String jarName,
                                       final boolean withDependencies) throws RepositoryAccessorException,
            RepositoryException {
        // boolean.class is declared for withDependencies, so the explicit form is used with three
        // types.
        invokeOperation2(createOperationData("removeExtensionArchive", new Class[] {String.class, String.class, boolean.class}, new Object[] {userName, jarName, withDependencies}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsExtensionArchive(final String jarName) throws RepositoryAccessorException,
            RepositoryException {
        // Existence check with only the jar name, unboxed on return.
        return (Boolean) invokeOperation2(createOperationData("existsExtensionArchive", jarName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getExtensionArchive(final String jarName) throws RepositoryAccessorException, RepositoryException {
        // Returns the extension archive as a byte array; there is no stream variant.
        return (byte[]) invokeOperation2(createOperationData("getExtensionArchive", userName, jarName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getArchiveStream(final String jarName) throws RepositoryAccessorException,
        RepositoryException {
        // Throws code 4001 without checkOpened or a request; getArchive returns the same archive
        // as a byte array.
        throw new RepositoryAccessorException(4001,
            "Operation is not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getArchiveURL(final String jarName) throws RepositoryAccessorException, RepositoryException {
        // URL access is not offered through this accessor and always fails with code 4001.
        throw new RepositoryAccessorException(4001,
                "Operation is not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<URL> getArchiveURLs() throws RepositoryAccessorException, RepositoryException {
        // Like getArchiveURL, throws code 4001 without contacting the node.
        throw new RepositoryAccessorException(4001,
                "Operation is not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listArchives() throws RepositoryAccessorException, RepositoryException {
        // Lists archive names from the node; the cast does not check elements.
        return (List<String>) invokeOperation2(createOperationData("listArchives"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getExtensionArchiveURL(final String jarName) throws RepositoryAccessorException,
            RepositoryException {
        // Throws code 4001 without contacting the node, like the plain archive URL methods.
        throw new RepositoryAccessorException(4001,
                "Operation is not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<URL> getExtensionArchiveURLs() throws RepositoryAccessorException, RepositoryException {
        // Throws code 4001 for every call.
        throw new RepositoryAccessorException(4001,
                "Operation is not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listExtensionArchives() throws RepositoryAccessorException, RepositoryException {
        // Extension archive names come back as one list from a request with no arguments.
        return (List<String>) invokeOperation2(createOperationData("listExtensionArchives"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveTransportFactory(final TransportFactory factory) throws RepositoryAccessorException,
        RepositoryException {
        // Declares TransportFactory.class as the parameter type regardless of the runtime class of
        // factory; userName is declared as String.
        invokeOperation2(createOperationData("saveTransportFactory", new Class[] {String.class, TransportFactory.class}, new Object[] {userName, factory}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransportFactory loadTransportFactory(final String name,
                                                 final String type) throws RepositoryAccessorException,
            RepositoryException {
        // Factory families share a pattern: load, remove, import and export send userName, while
        // exists and list do not.
        return (TransportFactory) invokeOperation2(createOperationData("loadTransportFactory", userName, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTransportFactory(final String name,
                                       final String type) throws RepositoryAccessorException, RepositoryException {
        // Sends userName, name and type; nothing is returned.
        invokeOperation2(createOperationData("removeTransportFactory", userName, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsTransportFactory(final String name,
                                          final String type) throws RepositoryAccessorException, RepositoryException {
        // No userName; the unboxed Boolean answer must not be null.
        return (Boolean) invokeOperation2(createOperationData("existsTransportFactory", name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listTransportFactoryNames() throws RepositoryAccessorException, RepositoryException {
        // Names and types are listed by separate requests with no arguments.
        return (List<String>) invokeOperation2(createOperationData("listTransportFactoryNames"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listTransportFactoryTypes() throws RepositoryAccessorException, RepositoryException {
        return (List<String>) invokeOperation2(createOperationData("listTransportFactoryTypes"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listTransportFactoriesByType(final String type) throws RepositoryAccessorException,
            RepositoryException {
        // Filters by type on the node side.
        return (List<String>) invokeOperation2(createOperationData("listTransportFactoriesByType", type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importTransportFactory(final String directory,
                                       final String name,
                                       final String type) throws RepositoryAccessorException, RepositoryException {
        // Import sends userName, directory, name and type in that order; export below uses the
        // same order.
        invokeOperation2(createOperationData("importTransportFactory", userName, directory, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportTransportFactory(final String directory,
                                       final String name,
                                       final String type) throws RepositoryAccessorException, RepositoryException {
        // Mirrors importTransportFactory with a different operation name.
        invokeOperation2(createOperationData("exportTransportFactory", userName, directory, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveJDBCFactory(final JDBCFactory factory) throws RepositoryAccessorException, RepositoryException {
        // Declares JDBCFactory.class explicitly, following the same pattern as
        // saveTransportFactory.
        invokeOperation2(createOperationData("saveJDBCFactory", new Class[] {String.class, JDBCFactory.class}, new Object[] {userName, factory}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JDBCFactory loadJDBCFactory(final String name,
                                       final String type) throws RepositoryAccessorException, RepositoryException {
        // Load casts the answer to JDBCFactory; a different type raises ClassCastException.
        return (JDBCFactory) invokeOperation2(createOperationData("loadJDBCFactory", userName, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeJDBCFactory(final String name,
                                  final String type) throws RepositoryAccessorException, RepositoryException {
        invokeOperation2(createOperationData("removeJDBCFactory", userName, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsJDBCFactory(final String name,
                                     final String type) throws RepositoryAccessorException, RepositoryException {
        // No userName is sent; the result is unboxed.
        return (Boolean) invokeOperation2(createOperationData("existsJDBCFactory", name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listJDBCFactoryNames() throws RepositoryAccessorException, RepositoryException {
        // JDBC listings follow the transport factory listings, with only the operation names
        // changed.
        return (List<String>) invokeOperation2(createOperationData("listJDBCFactoryNames"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listJDBCFactoryTypes() throws RepositoryAccessorException, RepositoryException {
        return (List<String>) invokeOperation2(createOperationData("listJDBCFactoryTypes"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listJDBCFactoriesByType(final String type) throws RepositoryAccessorException,
            RepositoryException {
        return (List<String>) invokeOperation2(createOperationData("listJDBCFactoriesByType", type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importJDBCFactory(final String directory,
                                  final String name,
                                  final String type) throws RepositoryAccessorException, RepositoryException {
        // Sends userName, directory, name and type; exportJDBCFactory uses the same order.
        invokeOperation2(createOperationData("importJDBCFactory", userName, directory, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportJDBCFactory(final String directory,
                                  final String name,
                                  final String type) throws RepositoryAccessorException, RepositoryException {
        invokeOperation2(createOperationData("exportJDBCFactory", userName, directory, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveClientFactory(final ClientFactory factory) throws RepositoryAccessorException,
        RepositoryException {
        // Declares ClientFactory.class explicitly so the recorded type does not depend on the
        // runtime class of factory.
        invokeOperation2(createOperationData("saveClientFactory", new Class[] {String.class, ClientFactory.class}, new Object[] {userName, factory}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientFactory loadClientFactory(final String name,
                                           final String type) throws RepositoryAccessorException,
            RepositoryException {
        // Casts the node's answer to ClientFactory.
        return (ClientFactory) invokeOperation2(createOperationData("loadClientFactory", userName, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeClientFactory(final String name,
                                    final String type) throws RepositoryAccessorException, RepositoryException {
        invokeOperation2(createOperationData("removeClientFactory", userName, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsClientFactory(final String name,
                                       final String type) throws RepositoryAccessorException, RepositoryException {
        // No userName; the Boolean answer must not be null.
        return (Boolean) invokeOperation2(createOperationData("existsClientFactory", name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listClientFactoryNames() throws RepositoryAccessorException, RepositoryException {
        return (List<String>) invokeOperation2(createOperationData("listClientFactoryNames"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listClientFactoryTypes() throws RepositoryAccessorException, RepositoryException {
        return (List<String>) invokeOperation2(createOperationData("listClientFactoryTypes"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> listClientFactoriesByType(final String type) throws RepositoryAccessorException,
            RepositoryException {
        // Filters client factories by type on the node side.
        return (List<String>) invokeOperation2(createOperationData("listClientFactoriesByType", type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void importClientFactory(final String directory,
                                    final String name,
                                    final String type) throws RepositoryAccessorException, RepositoryException {
        // Import and export of client factories send four arguments with userName first.
        invokeOperation2(createOperationData("importClientFactory", userName, directory, name, type));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportClientFactory(final String directory,
                                    final String name,
                                    final String type) throws RepositoryAccessorException, RepositoryException {
        invokeOperation2(createOperationData("exportClientFactory", userName, directory, name, type));
    }

    // methods following require to throw only RepositoryAccessorException ------------

    /**
     * This method invokes the operation on a mediator. Any naming or repository exception
     * is wrapped into a RepositoryAccessorException.
     *
     * @param operationData operation which should be invoked
     * @return object returned from the operation on a mediator side
     * @throws RepositoryAccessorException invoking of an operation failed
     */
    Object invokeOperation1(final AbstractExchange.OperationData operationData) throws RepositoryAccessorException {
        // Covers checkOpened as well as the request, so either can fail inside this try.
        try {
            // Runs before the request so the open-state check from the base class comes ahead of
            // any dispatch, in all three helpers.
            checkOpened();
            // All three helpers raise the same operation type 34; the operation name inside
            // operationData selects what runs on the node.
            return raiseInternalRequest(34,
                    operationData);
        }
        catch (NamingException e) {
            // Code 4000 with the original exception as cause; callers of invokeOperation1 see no
            // NamingException.
            throw new RepositoryAccessorException(4000,
                    "Unexpected exception.",
                    e);
        }
        catch (RepositoryException e) {
            // A RepositoryException returned by the node is wrapped in the same way as a
            // NamingException, since invokeOperation1's callers declare only
            // RepositoryAccessorException.
            throw new RepositoryAccessorException(4000,
                    "Unexpected exception.",
                    e);
        }
    }

    // methods following require to throw RepositoryAccessorException and RepositoryException

    /**
     * This method invokes the operation on a mediator. It throws RepositoryAccessorException
     * and RepositoryException.
     *
     * @param operationData operation which should be invoked
     * @return object returned from the operation on a mediator side
     * @throws RepositoryAccessorException invoking of an operation failed
     * @throws RepositoryException         invoking of an operation failed
     */
    Object invokeOperation2(final AbstractExchange.OperationData operationData) throws RepositoryAccessorException,
            RepositoryException {
        try {
            // Same order as invokeOperation1: checkOpened, then the request.
            checkOpened();
            return raiseInternalRequest(34,
                    operationData);
        }
        catch (NamingException e) {
            // Only NamingException is wrapped here; a RepositoryException from
            // raiseInternalRequest passes through because this helper declares it.
            throw new RepositoryAccessorException(4000,
                    "Unexpected exception.",
                    e);
        }
    }

    // methods following require to throw RepositoryAccessorException, NamingException
    // and RepositoryException

    /**
     * This method invokes the operation on a mediator. It throws RepositoryAccessorException,
     * NamingException and RepositoryException.
     *
     * @param operationData operation which should be invoked
     * @return object returned from the operation on a mediator side
     * @throws RepositoryAccessorException invoking of an operation failed
     * @throws NamingException             invoking of an operation failed
     * @throws RepositoryException         invoking of an operation failed
     */
    Object invokeOperation3(final AbstractExchange.OperationData operationData) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        // No try block: every exception declared by raiseInternalRequest passes straight to the
        // caller.
        checkOpened();
        return raiseInternalRequest(34,
                operationData);
    }

    /**
     * Raises an internal request. This implementation raises a private internal request
     * event on the specified fabric node instance and returns the returned to this
     * event. If the returned value is an exception it throws it directly. If error
     * occurs it throws a repository access exception.
     *
     * @param operationType type of operation for execution
     * @param data          operation data from getting of a remote repository operation
     * @return the retuned object to the raised event or the thrown exception
     * @throws RepositoryAccessorException problem within the raising internal request
     * @throws NamingException             exception returned from a mediator during
     *                                     handling of the event or during remote
     *                                     reference co-relation
     * @throws RepositoryException         exception returned from a mediator during
     *                                     handling of the event
     */
    Object raiseInternalRequest(final int operationType,
                                final Object data) throws RepositoryAccessorException, NamingException,
            RepositoryException {
        Object result;
        try {
            // Any exception thrown by the connection, checked or unchecked, is caught and rethrown
            // as code 6011 with a message naming the event looked up in INTERNAL_EVENT_NAMES;
            // exceptions the node returns as the result value are handled below instead.
            result = connection.raiseInternalRequest(node.getFabricAddress(),
                    operationType,
                    data);
        }
        catch (Exception e) {
            throw new RepositoryAccessorException(6011,
                    "Raising of internal request [" + AbstractExchange.INTERNAL_EVENT_NAMES.get(operationType) + "] failed.",
                    e);
        }
        // A result that is a NamingException instance is thrown here rather than returned, so a
        // failure on the node side becomes a thrown exception for the caller.
        if (result instanceof NamingException) {
            throw (NamingException) result;
        }
        // The RepositoryException check comes second; a result that is neither exception is
        // returned below.
        if (result instanceof RepositoryException) {
            throw (RepositoryException) result;
        }
        // Results of any other type, null included, are returned unchanged for the caller to cast.
        return result;
    }

    /**
     * Creates the operation data
     *
     * @param methodName     operation method name
     * @param parameterTypes parameter types of the parameters
     * @param parameters     parameters of the operation method
     * @return instance of the operation data
     */
    AbstractExchange.OperationData createOperationData(final String methodName,
                                 final Class[] parameterTypes,
                                 final Object[] parameters) {
        // Keeps the caller's type array so primitive and declared types travel with the values;
        // every caller in this class passes both arrays with the same length and order.
        return new AbstractExchange.OperationData(methodName, parameterTypes, parameters);
    }

    /**
     * Creates the operation data
     *
     * @param methodName operation method name
     * @param parameters parameters of the operation method
     * @return instance of the operation data
     */
    AbstractExchange.OperationData createOperationData(final String methodName,
                                 final Object... parameters) {
        // Used when no parameter type needs declaring; a call with only a method name, such as
        // getSystemId, passes an empty parameter array.
        return new AbstractExchange.OperationData(methodName, parameters);
    }

}
