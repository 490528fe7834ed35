/*
 * Acts as a client-side proxy that sends repository operations to a remote node over an HTTP
 * fabric connection. Most interface methods pack their arguments into an Object array and pass it
 * to invoke. invoke sends a chained remote call that first names the node's repository accessor
 * and then the requested operation. Answers come back as plain Objects and go through
 * HTTPFabricConnection helpers before being cast; array answers are copied element by element into
 * fresh lists by objectsArrayToArrayList. File, stream and jar inputs are read fully into memory
 * here before sending. Three archive-location methods refuse to run unless the local runtime is
 * active and matches the stored node name.
 */
package com.alvitra.cli.http;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.filesystem.FSFile;
import com.alvitra.repository.object.Binding;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * The only state is the two fields. The forwarding methods differ only in the remote method name,
 * the shape of the argument array, and how the raw answer is checked and converted.
 */
public class HTTPRepositoryAccessor implements RepositoryAccessor {
    
    /**
     * Transport for every remote call made through invoke. isOpened also checks it locally before
     * anything is sent.
     */
    protected HTTPFabricConnection connection;
    /**
     * Sent as the sole argument of the getRepositoryAccessor step in every call. The
     * archive-location guards treat null the same as a name equal to the local runtime name.
     */
    protected String nodeName = null;
    
    /**
     * Package-private, so only code in com.alvitra.cli.http can create instances. Neither argument
     * is checked, so a null connection fails with NullPointerException only when first used, for
     * example at connection.isOpened() in isOpened.
     */
    HTTPRepositoryAccessor(String nodeName, HTTPFabricConnection connection) {
        this.nodeName = nodeName;
        this.connection = connection;
    }
    
    /**
     * Leaves the expected result class null. Every forwarding method uses this form except
     * getArchiveStream, getArchiveURL and getArchiveURLs.
     */
    protected Object invoke(String methodName, Object[] args) throws HTTPFabricException {
        return invoke(methodName, args, null);
    }
    
    /**
     * A fresh call object is built on each invocation, so nothing from a previous operation is
     * carried into the next one.
     */
    protected Object invoke(String methodName, Object[] args, Class<?> resultClazz) throws HTTPFabricException {
        HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
        // Order matters. The getRepositoryAccessor step carrying nodeName is pushed before the
        // requested method, so the chain names the node first and the operation second.
        call.pushMethodCall( new RemoteMethodCall("getRepositoryAccessor", new Object[] {nodeName}) );
        call.pushMethodCall( new RemoteMethodCall(methodName, args) );
        // The second argument is always null here. resultClazz is forwarded as given, so it is
        // null unless the caller used the three-argument form. The raw answer is returned
        // unconverted for the caller to check and cast.
        return connection.invokeRemoteCall(call, null, resultClazz);
    }
    
// RepositoryAccessor interface implementations
    
    @Override
    public String getNodeName() {
        Object[] args = new Object[0];
        Object result = invoke("getNodeName", args);
        // The helper's return value is ignored here and the raw result is cast directly. Most
        // scalar getters in this class follow that same pattern.
        HTTPFabricConnection.processServerAnswer(result, String.class);
        return (String)result;
    }
    
    /**
     * Short-circuits with false, with no network call, when the local connection reports closed.
     * Only an open connection leads to asking the remote accessor.
     */
    @Override
    public boolean isOpened() {
        if (!connection.isOpened()) return false;
        Object[] args = new Object[0];
        Object result = invoke("isOpened", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        // Unboxing the cast Boolean throws NullPointerException if the answer is null. The same
        // holds for every boolean method that casts its result this way.
        return (Boolean)result;
    }
    
    @Override
    public SysId getSystemId() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getSystemId", args);
        HTTPFabricConnection.processServerAnswer(result, SysId.class);
        return (SysId)result;
    }
    
    @Override
    public String getProviderClass() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getProviderClass", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);
        return (String)result;
    }
    
    @Override
    public String getVendor() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getVendor", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);
        return (String)result;
    }
    
    /**
     * Unlike most String getters, this one never returns null to its caller.
     */
    @Override
    public String getInstallRoot() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getInstallRoot", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);
        // Maps a null answer to an empty string and passes any other String through. For example,
        // null becomes "" while "/opt/node" is returned unchanged.
        result = (result==null)?"":(String)result;
        return (String)result;
    }
    
    /**
     * This and the other capability queries below are answered by the remote accessor on each
     * call. Nothing is cached, so repeated checks each cost a round trip.
     */
    @Override
    public boolean isTypeResolutionCapable() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("isTypeResolutionCapable", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public boolean isObjectReferenceCapable() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("isObjectReferenceCapable", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public boolean isGlobalsCapable() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("isGlobalsCapable", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public boolean isTransactionCapable() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("isTransactionCapable", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    /**
     * The map arrives as a single object and only its top-level type is checked against Map.class.
     * The unchecked cast to Map<String,Object> does not inspect key or value types, unlike the
     * list answers, whose elements are checked one by one.
     */
    @Override
    public Map<String,Object> getEnvironment() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getEnvironment", args);
        HTTPFabricConnection.processServerAnswer(result, Map.class);
        return (Map<String,Object>)result;
    }
    
    @Override
    public Object addEnvironmentVariable(String name, Object value) throws HTTPFabricException {
        // The value travels as a plain Object inside the argument array, so it must be something
        // the fabric connection can carry. Whatever the server answers is returned untyped after
        // the helper check against Object.class.
        Object[] args = new Object[]{name,value};
        Object result = invoke("addEnvironmentVariable", args);
        HTTPFabricConnection.processServerAnswer(result, Object.class);
        return result;
    }
    
    @Override
    public Object removeEnvironmentVariable(String name) throws HTTPFabricException {
        // Checked against Object.class, which places no type constraint on the answer. The raw
        // result is returned for the caller to interpret.
        Object[] args = new Object[]{name};
        Object result = invoke("removeEnvironmentVariable", args);
        HTTPFabricConnection.processServerAnswer(result, Object.class);
        return result;
    }
    
    @Override
    public boolean inXact() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("inXact", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }

    /**
     * Takes no path: the root is whatever the remote accessor reports for the node selected by
     * nodeName.
     */
    @Override
    public FSFile getRootDirectory() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getRootDirectory", args);
        HTTPFabricConnection.processServerAnswer(result, FSFile.class);
        return (FSFile)result;
    }

    /**
     * Shares the remote name createDirectory with the single-path overload below. Only the number
     * and types of array elements distinguish the two calls, and this form discards the answer.
     */
    @Override
    public void createDirectory(FSFile baseDirectory, String subDirectoryName) throws HTTPFabricException {
        Object[] args = new Object[]{baseDirectory,subDirectoryName};
        invoke("createDirectory", args);
    }
    
    @Override
    public FSFile createDirectory(String path) throws HTTPFabricException {
        // The single-argument form returns the server's FSFile answer after checking it against
        // FSFile.class.
        Object[] args = new Object[]{path};
        Object result = invoke("createDirectory", args);
        HTTPFabricConnection.processServerAnswer(result, FSFile.class);
        return (FSFile)result;
    }
    
    @Override
    public void createFile(String path, byte[] content, long expiration) throws HTTPFabricException {
        // expiration is autoboxed to a Long inside the argument array. content is forwarded
        // without any local check, so a null array is passed through to the remote call.
        Object[] args = new Object[]{path,content,expiration};
        invoke("createFile", args);
    }
    
    @Override
    public void createFile(String path, File contentFile, long expiration) throws HTTPFabricException {
        // Checked locally before reading, so a missing file fails with its absolute path in the
        // message and no remote call is made.
        if (!contentFile.exists()) throw new HTTPFabricException("File '"+contentFile.getAbsolutePath()+"' doesn't exist.");
        byte[] content;
        try {
            // The whole file is read into one byte array before sending, so memory use grows with
            // the file size. The remote call then has the same argument shape as the byte-array
            // overload.
            content = FileIOUtils.getFileContent(contentFile);
        }
        catch(UtilitiesException exception) {
            // Only the message of the UtilitiesException is copied into the new exception; the
            // original is not attached as its cause.
            throw new HTTPFabricException("Failed to get file content. Cause: "+exception.getMessage());
        }
        Object[] args = new Object[]{path,content,expiration};
        invoke("createFile", args);
    }
    
    /**
     * Converts the stream into bytes here and then sends the same three-element argument array as
     * the other createFile overloads.
     */
    @Override
    public void createFile(String path, InputStream stream, int size, long expiration) throws HTTPFabricException {
        byte[] content;
        try {
            // size and the stream are both handed to FileIOUtils.getStreamContent. This method
            // neither closes nor resets the stream afterwards, so its position and lifetime stay
            // with the caller.
            content = FileIOUtils.getStreamContent(stream, size);
        }
        catch(UtilitiesException exception) {
            throw new HTTPFabricException("Failed to get stream content. Cause: "+exception.getMessage());
        }
        Object[] args = new Object[]{path,content,expiration};
        invoke("createFile", args);
    }
    
    @Override
    public void deleteDirectory(String path, boolean isRecursive) throws HTTPFabricException {
        // isRecursive is autoboxed to Boolean and forwarded. The answer is discarded, so this
        // method reports nothing beyond what invoke throws.
        Object[] args = new Object[]{path,isRecursive};
        invoke("deleteDirectory", args);
    }
    
    @Override
    public void deleteFile(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        invoke("deleteFile", args);
    }
    
    @Override
    public boolean existsFile(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("existsFile", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public String getFileContent(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("getFileContent", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);
        // A null answer becomes an empty string. This means an empty file and a null answer look
        // the same to the caller, since both return "".
        result = (result==null)?"":(String)result;
        return (String)result;
    }
    
    @Override
    public byte[] getFileContentBytes(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("getFileContentBytes", args);
        // Uses the dedicated byte-array helper and keeps its return value, unlike the scalar
        // getters, which ignore their helper's result. The returned array is exactly what that
        // helper produced.
        result = HTTPFabricConnection.processServerByteArrayAnswer(result);
        return (byte[])result;
    }
    
    @Override
    public void getFileContent(String path, OutputStream stream) throws HTTPFabricException {
        try {
            // Delegates to getFileContentBytes, so the whole file is fetched into memory and
            // written with a single write call. The stream is neither flushed nor closed here.
            stream.write(getFileContentBytes(path));
        }
        catch(IOException exception) {
            // An IOException from the caller's stream is wrapped with the original kept as its
            // cause. This differs from the read failures in createFile, which keep only the
            // message.
            throw new HTTPFabricException(exception);
        }
    }
    
    @Override
    public FSFile getDetails(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("getDetails", args);
        HTTPFabricConnection.processServerAnswer(result, FSFile.class);
        return (FSFile)result;
    }
    
    @Override
    public List<FSFile> getDetails(Collection<String> paths) throws HTTPFabricException {
        // The whole collection is the single array element, so all paths go to the server in one
        // call rather than one call per path. The answer must be an array; its FSFile elements are
        // copied in order into a new list.
        Object[] args = new Object[]{paths};
        Object result = invoke("getDetails", args);
        return objectsArrayToArrayList(result, FSFile.class);
    }
    
    @Override
    public boolean isDirectory(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("isDirectory", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public boolean isFile(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("isFile", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    /**
     * Returns names only. getFilesDetails below returns FSFile objects for the same path through a
     * separate remote method.
     */
    @Override
    public List<String> listFiles(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("listFiles", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listDirectories(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("listDirectories", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * Like listFiles and listDirectories, this returns a list built fresh on each call by
     * objectsArrayToArrayList.
     */
    @Override
    public List<String> listAllArtifacts(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("listAllArtifacts", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<FSFile> getFilesDetails(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("getFilesDetails", args);
        return objectsArrayToArrayList(result, FSFile.class);
    }
    
    @Override
    public List<FSFile> getDirectoriesDetails(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("getDirectoriesDetails", args);
        return objectsArrayToArrayList(result, FSFile.class);
    }
    
    @Override
    public List<FSFile> getAllArtifactsDetails(String path) throws HTTPFabricException {
        Object[] args = new Object[]{path};
        Object result = invoke("getAllArtifactsDetails", args);
        return objectsArrayToArrayList(result, FSFile.class);
    }
    
    /**
     * Sends the FSFile object itself rather than its path. The server's answer, checked as an
     * FSFile, is returned.
     */
    @Override
    public FSFile renameArtifact(FSFile oldFile, String newName) throws HTTPFabricException {
        Object[] args = new Object[]{oldFile, newName};
        Object result = invoke("renameArtifact", args);
        HTTPFabricConnection.processServerAnswer(result, FSFile.class);
        return (FSFile)result;
    }
    
    /**
     * Uses the same remote name as the FSFile overload but passes a String path, and it discards
     * whatever the server answers.
     */
    @Override
    public void renameArtifact(String oldPath, String newName) throws HTTPFabricException {
        Object[] args = new Object[]{oldPath, newName};
        invoke("renameArtifact", args);
    }
    
    /**
     * The byte-array form of updateFile. The argument array has no expiration element, unlike
     * createFile.
     */
    @Override
    public void updateFile(String path, byte[] content) throws HTTPFabricException {
        Object[] args = new Object[]{path,content};
        invoke("updateFile", args);
    }
    
    @Override
    public void updateFile(String path, File contentFile) throws HTTPFabricException {
        // As in createFile, existence is checked before any read, and a missing file stops the
        // call with its absolute path in the message.
        if (!contentFile.exists()) throw new HTTPFabricException("File '"+contentFile.getAbsolutePath()+"' doesn't exist.");
        byte[] content;
        try {
            content = FileIOUtils.getFileContent(contentFile);
        }
        catch(UtilitiesException exception) {
            throw new HTTPFabricException("Failed to get file content. Cause: "+exception.getMessage());
        }
        // Only path and content are sent. Any expiration the file has is left to
        // setFileExpiration.
        Object[] args = new Object[]{path,content};
        invoke("updateFile", args);
    }
    
    @Override
    public void updateFile(String path, InputStream stream, int size) throws HTTPFabricException {
        byte[] content;
        try {
            // Read failures keep only the utility exception's message, as in the other stream
            // overloads.
            content = FileIOUtils.getStreamContent(stream, size);
        }
        catch(UtilitiesException exception) {
            throw new HTTPFabricException("Failed to get stream content. Cause: "+exception.getMessage());
        }
        Object[] args = new Object[]{path,content};
        invoke("updateFile", args);
    }
    
    @Override
    public void setFileExpiration(String path, long expiration) throws HTTPFabricException {
        // Sends just the path and the boxed expiration, with no content, as a two-element array.
        Object[] args = new Object[]{path, expiration};
        invoke("setFileExpiration", args);
    }
    
    /**
     * Has the same argument shape as updateFile(String, byte[]). Only the remote method name tells
     * the two apart, so changing either name changes the operation performed.
     */
    @Override
    public void appendFile(String path, byte[] content) throws HTTPFabricException {
        Object[] args = new Object[]{path,content};
        invoke("appendFile", args);
    }
    
    @Override
    public void appendFile(String path, File contentFile) throws HTTPFabricException {
        // Missing files are rejected locally, as in createFile and updateFile, before any bytes
        // are read.
        if (!contentFile.exists()) throw new HTTPFabricException("File '"+contentFile.getAbsolutePath()+"' doesn't exist.");
        byte[] content;
        try {
            content = FileIOUtils.getFileContent(contentFile);
        }
        catch(UtilitiesException exception) {
            throw new HTTPFabricException("Failed to get file content. Cause: "+exception.getMessage());
        }
        Object[] args = new Object[]{path,content};
        // The local file's bytes are sent in full as the content to append.
        invoke("appendFile", args);
    }
    
    @Override
    public void appendFile(String path, InputStream stream, int size) throws HTTPFabricException {
        byte[] content;
        try {
            // The stream is read through FileIOUtils with the given size, and the resulting array
            // is sent just like the byte-array overload.
            content = FileIOUtils.getStreamContent(stream, size);
        }
        catch(UtilitiesException exception) {
            throw new HTTPFabricException("Failed to get stream content. Cause: "+exception.getMessage());
        }
        Object[] args = new Object[]{path,content};
        invoke("appendFile", args);
    }
    
    @Override
    public void saveServiceConfiguration(ServiceConfigurationObject sco) throws HTTPFabricException {
        // The whole configuration object is the single argument, and nothing about it is validated
        // locally before the call.
        Object[] args = new Object[]{sco};
        invoke("saveServiceConfiguration", args);
    }
    
    @Override
    public ServiceConfigurationObject loadServiceConfiguration(String serviceName, String serviceType) throws HTTPFabricException {
        Object[] args = new Object[]{serviceName,serviceType};
        Object result = invoke("loadServiceConfiguration", args);
        // The answer is checked against ServiceConfigurationObject.class and then cast from the
        // raw result.
        HTTPFabricConnection.processServerAnswer(result, ServiceConfigurationObject.class);
        return (ServiceConfigurationObject)result;
    }
    
    @Override
    public void removeServiceConfiguration(String serviceName, String serviceType) throws HTTPFabricException {
        Object[] args = new Object[]{serviceName,serviceType};
        invoke("removeServiceConfiguration", args);
    }
    
    /**
     * Service configurations are addressed by the pair of name and type. The same pair is used by
     * load, remove and exists.
     */
    @Override
    public boolean existsServiceConfiguration(String serviceName, String serviceType) throws HTTPFabricException {
        Object[] args = new Object[]{serviceName,serviceType};
        Object result = invoke("existsServiceConfiguration", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public List<String> listServiceTypes() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listServiceTypes", args);
        // Each element of the returned array is checked as a String before being added to the new
        // list.
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listServiceNames() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listServiceNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listServicesByType(String serviceType) throws HTTPFabricException {
        Object[] args = new Object[]{serviceType};
        Object result = invoke("listServicesByType", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public void importServiceConfiguration(String directory, String serviceName, String serviceType, boolean validate) throws HTTPFabricException {
        // validate is autoboxed and forwarded. directory is sent as a path string rather than read
        // here, unlike createFile(File), which reads its file locally.
        Object[] args = new Object[]{directory,serviceName,serviceType,validate};
        invoke("importServiceConfiguration", args);
    }
    
    @Override
    public void exportServiceConfiguration(String directory, String serviceName, String serviceType) throws HTTPFabricException {
        // Like the import call, this sends only strings. No local directory is created or checked.
        Object[] args = new Object[]{directory,serviceName,serviceType};
        invoke("exportServiceConfiguration", args);
    }
    
    @Override
    public String resolveSemanticType(String typeName) throws HTTPFabricException {
        Object[] args = new Object[]{typeName};
        Object result = invoke("resolveSemanticType", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);
        return (String)result;
    }
    
    /**
     * Takes a class name where resolveSemanticType takes a type name. Both return the server's
     * String answer, cast directly.
     */
    @Override
    public String resolveSemanticClass(String className) throws HTTPFabricException {
        Object[] args = new Object[]{className};
        Object result = invoke("resolveSemanticClass", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);
        return (String)result;
    }
    
    @Override
    public SemanticType getSemanticType(String typeName) throws HTTPFabricException {
        Object[] args = new Object[]{typeName};
        Object result = invoke("getSemanticType", args);
        HTTPFabricConnection.processServerAnswer(result, SemanticType.class);
        return (SemanticType)result;
    }
    
    @Override
    public boolean existsSemanticType(String typeName) throws HTTPFabricException {
        Object[] args = new Object[]{typeName};
        Object result = invoke("existsSemanticType", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public List<String> listSemanticTypes() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listSemanticTypes", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * Unlike listSemanticTypes, which returns names, each element here is checked against
     * SemanticType.class.
     */
    @Override
    public List<SemanticType> getSemanticTypes() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getSemanticTypes", args);
        return objectsArrayToArrayList(result, SemanticType.class);
    }
    
    @Override
    public ReferenceContext getRootContext() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getRootContext", args);
        HTTPFabricConnection.processServerAnswer(result, ReferenceContext.class);
        return (ReferenceContext)result;
    }
    
    /**
     * The one-argument form sends only the namespace. The overload below adds a parent
     * ReferenceContext as the first array element.
     */
    @Override
    public ReferenceContext createReferenceContext(String namespace) throws HTTPFabricException {
        Object[] args = new Object[]{namespace};
        Object result = invoke("createReferenceContext", args);
        HTTPFabricConnection.processServerAnswer(result, ReferenceContext.class);
        return (ReferenceContext)result;
    }
    
    @Override
    public ReferenceContext createReferenceContext(ReferenceContext parentContext, String namespace) throws HTTPFabricException {
        Object[] args = new Object[]{parentContext,namespace};
        Object result = invoke("createReferenceContext", args);
        HTTPFabricConnection.processServerAnswer(result, ReferenceContext.class);
        return (ReferenceContext)result;
    }
    
    /**
     * The context object itself is shipped in the argument array, and the answer is discarded.
     */
    @Override
    public void destroyReferenceContext(ReferenceContext context) throws HTTPFabricException {
        Object[] args = new Object[]{context};
        invoke("destroyReferenceContext", args);
    }
    
    @Override
    public void setReferenceContext(ReferenceContext context) throws HTTPFabricException {
        Object[] args = new Object[]{context};
        invoke("setReferenceContext", args);
    }
    
    /**
     * Declares the broader interface exceptions instead of HTTPFabricException, but its body only
     * calls invoke with an empty argument array and ignores the answer.
     */
    @Override
    public void resetReferenceContext() throws RepositoryAccessorException, NamingException, RepositoryException {
        invoke("resetReferenceContext", new Object[0]);
    }
    
    /**
     * Reads the current context from the remote accessor each time; this object keeps no local
     * copy of it.
     */
    @Override
    public ReferenceContext getReferenceContext() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getReferenceContext", args);
        HTTPFabricConnection.processServerAnswer(result, ReferenceContext.class);
        return (ReferenceContext)result;
    }
    
    @Override
    public ReferenceContext lookupReferenceContext(String namespace) throws HTTPFabricException {
        Object[] args = new Object[]{namespace};
        Object result = invoke("lookupReferenceContext", args);
        HTTPFabricConnection.processServerAnswer(result, ReferenceContext.class);
        return (ReferenceContext)result;
    }
    
    @Override
    public boolean existsReferenceContext(String namespace) throws HTTPFabricException {
        Object[] args = new Object[]{namespace};
        Object result = invoke("existsReferenceContext", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public List<String> listReferenceContexts() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listReferenceContexts", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * object travels as an element of the argument array, so it must be something the fabric
     * connection can transmit. Nothing is returned.
     */
    @Override
    public void bindObject(String name, Object object) throws HTTPFabricException {
        Object[] args = new Object[]{name,object};
        invoke("bindObject", args);
    }
    
    /**
     * Has the same argument shape as bindObject. Only the remote name distinguishes binding from
     * rebinding.
     */
    @Override
    public void rebindObject(String name, Object object) throws HTTPFabricException {
        Object[] args = new Object[]{name,object};
        invoke("rebindObject", args);
    }
    
    @Override
    public void unbindObject(String name) throws HTTPFabricException {
        Object[] args = new Object[]{name};
        invoke("unbindObject", args);
    }
    
    @Override
    public void renameObject(String oldName, String newName) throws HTTPFabricException {
        Object[] args = new Object[]{oldName,newName};
        invoke("renameObject", args);
    }
    
    /**
     * The three lookupObject overloads share one remote name and differ only in argument count and
     * types. Each answer is checked against Object.class and returned untyped.
     */
    @Override
    public Object lookupObject(String name) throws HTTPFabricException {
        Object[] args = new Object[]{name};
        Object result = invoke("lookupObject", args);
        HTTPFabricConnection.processServerAnswer(result, Object.class);
        return result;
    }
    
    @Override
    public Object lookupObject(String namespace, String objectName) throws HTTPFabricException {
        Object[] args = new Object[]{namespace,objectName};
        Object result = invoke("lookupObject", args);
        HTTPFabricConnection.processServerAnswer(result, Object.class);
        return result;
    }
    
    /**
     * Declares the interface's broader exceptions even though its body is identical in form to the
     * other two lookupObject overloads.
     */
    @Override
    public Object lookupObject(ReferenceContext context, String objectName) throws RepositoryAccessorException, NamingException, RepositoryException {
        Object[] args = new Object[]{context,objectName};
        Object result = invoke("lookupObject", args);
        HTTPFabricConnection.processServerAnswer(result, Object.class);
        return result;
    }
    
    @Override
    public boolean existsObject(String name) throws HTTPFabricException {
        Object[] args = new Object[]{name};
        Object result = invoke("existsObject", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public List<String> listQualifiedObjectNames() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listQualifiedObjectNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * Passing a context selects the overload with one array element. The no-argument form sends an
     * empty array.
     */
    @Override
    public List<String> listQualifiedObjectNames(ReferenceContext context) throws HTTPFabricException {
        Object[] args = new Object[]{context};
        Object result = invoke("listQualifiedObjectNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listObjectNames(String objectType) throws HTTPFabricException {
        Object[] args = new Object[]{objectType};
        Object result = invoke("listObjectNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listObjectNames(ReferenceContext context, String objectType) throws HTTPFabricException {
        Object[] args = new Object[]{context,objectType};
        Object result = invoke("listObjectNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * Elements are checked against Binding.class and copied in order into a new list.
     */
    @Override
    public List<Binding> listBindings() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listBindings", args);
        return objectsArrayToArrayList(result, Binding.class);
    }
    
    @Override
    public List<Binding> listBindings(ReferenceContext context) throws HTTPFabricException {
        Object[] args = new Object[]{context};
        Object result = invoke("listBindings", args);
        return objectsArrayToArrayList(result, Binding.class);
    }
    
    @Override
    public void addPackage(Package pkg) throws HTTPFabricException {
        Object[] args = new Object[]{pkg};
        invoke("addPackage", args);
    }

    /**
     * Always throws, whatever the arguments, and never contacts the server. Of the two overloads,
     * only the one-argument addPackage forwards a package.
     */
    @Override
    public void addPackage(Package pkg, File[] jars) throws HTTPFabricException {
        throw new HTTPFabricException("Operation is not supported.");
    }
    
    /**
     * The PackageType enum value is sent as is, alongside the name. The single-string overload
     * addresses the package by full name instead.
     */
    @Override
    public Package getPackage(PackageType type, String name) throws HTTPFabricException {
        Object[] args = new Object[]{type,name};
        Object result = invoke("getPackage", args);
        HTTPFabricConnection.processServerAnswer(result, Package.class);
        return (Package)result;
    }
    
    @Override
    public Package getPackage(String fullName) throws HTTPFabricException {
        Object[] args = new Object[]{fullName};
        Object result = invoke("getPackage", args);
        HTTPFabricConnection.processServerAnswer(result, Package.class);
        return (Package)result;
    }
    
    @Override
    public Package getPackageByArchive(String jarName) throws HTTPFabricException {
        Object[] args = new Object[]{jarName};
        Object result = invoke("getPackageByArchive", args);
        HTTPFabricConnection.processServerAnswer(result, Package.class);
        return (Package)result;
    }
    
    /**
     * withJars is autoboxed and forwarded with the type and name. The answer is discarded.
     */
    @Override
    public void removePackage(PackageType type, String name, boolean withJars) throws HTTPFabricException {
        Object[] args = new Object[]{type,name,withJars};
        invoke("removePackage", args);
    }
    
    @Override
    public void removePackage(String fullName, boolean withJars) throws HTTPFabricException {
        Object[] args = new Object[]{fullName,withJars};
        invoke("removePackage", args);
    }
    
    @Override
    public boolean existsPackage(PackageType type, String name) throws HTTPFabricException {
        Object[] args = new Object[]{type,name};
        Object result = invoke("existsPackage", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public boolean existsPackage(String fullName) throws HTTPFabricException {
        Object[] args = new Object[]{fullName};
        Object result = invoke("existsPackage", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public void updatePackage(Package pkg) throws HTTPFabricException {
        Object[] args = new Object[]{pkg};
        invoke("updatePackage", args);
    }
    
    /**
     * Sends the directory as a string together with the type and name; nothing is read from the
     * local file system.
     */
    @Override
    public void importPackage(String directory, PackageType type, String name) throws HTTPFabricException {
        Object[] args = new Object[]{directory,type,name};
        invoke("importPackage", args);
    }
    
    @Override
    public void importPackage(String directory, String fullName) throws HTTPFabricException {
        Object[] args = new Object[]{directory,fullName};
        invoke("importPackage", args);
    }
    
    @Override
    public void exportPackage(String directory, PackageType type, String name) throws HTTPFabricException {
        Object[] args = new Object[]{directory,type,name};
        invoke("exportPackage", args);
    }
    
    @Override
    public void exportPackage(String directory, String fullName) throws HTTPFabricException {
        Object[] args = new Object[]{directory,fullName};
        invoke("exportPackage", args);
    }
    
    @Override
    public List<String> listPackages() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listPackages", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * The enum type is the single argument, and the answer is converted like listPackages into a
     * list of Strings.
     */
    @Override
    public List<String> listPackagesByType(PackageType type) throws HTTPFabricException {
        Object[] args = new Object[]{type};
        Object result = invoke("listPackagesByType", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public void addArchive(File jar) throws HTTPFabricException {
        byte[] jarContent;
        try {
            // Any exception, not only UtilitiesException, becomes an HTTPFabricException naming
            // just the jar's absolute path. The original exception is not attached.
            jarContent = FileIOUtils.getFileContent(jar);
        }
        catch(Exception exception) {
            throw new HTTPFabricException("Reading jar '"+jar.getAbsolutePath()+"' content failed.");
        }
        // File.getName keeps only the last path element, so a jar at /tmp/lib/a.jar is uploaded
        // under the name a.jar. Delegating keeps one remote call path for both overloads.
        addArchive(jar.getName(),jarContent);
    }
    
    @Override
    public void addArchive(String jarName, byte[] jarContent) throws HTTPFabricException {
        Object[] args = new Object[]{jarName,jarContent};
        invoke("addArchive", args);
    }
    
    @Override
    public void removeArchive(String jarName) throws HTTPFabricException {
        Object[] args = new Object[]{jarName};
        invoke("removeArchive", args);
    }
    
    @Override
    public boolean existsArchive(String jarName) throws HTTPFabricException {
        Object[] args = new Object[]{jarName};
        Object result = invoke("existsArchive", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    /**
     * Returns the byte-array helper's result directly, without the String-to-empty mapping used by
     * getFileContent.
     */
    @Override
    public byte[] getArchive(String jarName) throws HTTPFabricException {
        Object[] args = new Object[]{jarName};
        Object result = invoke("getArchive", args);
        return HTTPFabricConnection.processServerByteArrayAnswer(result);
    }

    @Override
    public InputStream getArchiveStream(String jarName) throws HTTPFabricException {
        // Runs only inside an active runtime whose name equals nodeName, or when nodeName is null.
        // For example, nodeName "n1" with local runtime "n2" throws before any remote call is
        // made.
        if (!RuntimeState.isActive() || !(nodeName == null || RuntimeContext.getInstance().getName().equals(nodeName))) {
            throw new HTTPFabricException("Operation is not supported.");
        }
        Object[] args = new Object[]{jarName};
        // Passes InputStream.class as the expected result class, which the two-argument invoke
        // never does. The same class is then given to processServerAnswer before the cast.
        Object result = invoke("getArchiveStream", args, InputStream.class);
        HTTPFabricConnection.processServerAnswer(result, InputStream.class);
        return (InputStream) result;
    }

    @Override
    public URL getArchiveURL(String jarName) throws HTTPFabricException {
        // Uses the same guard as getArchiveStream, so a remote node name differing from the local
        // runtime name is rejected here as well.
        if (!RuntimeState.isActive() || !(nodeName == null || RuntimeContext.getInstance().getName().equals(nodeName))) {
            throw new HTTPFabricException("Operation is not supported.");
        }
        Object[] args = new Object[]{jarName};
        // URL.class is given to invoke as the expected result class and again to the helper before
        // the cast.
        Object result = invoke("getArchiveURL", args, URL.class);
        HTTPFabricConnection.processServerAnswer(result, URL.class);
        return (URL) result;
    }
    
    @Override
    public List<URL> getArchiveURLs() throws HTTPFabricException {
        // Same runtime and node-name guard as the two archive-location methods above.
        if (!RuntimeState.isActive() || !(nodeName == null || RuntimeContext.getInstance().getName().equals(nodeName))) {
            throw new HTTPFabricException("Operation is not supported.");
        }
        Object[] args = new Object[0];
        // URL[].class tells the connection the expected answer type. Because a URL[] is also an
        // Object[], objectsArrayToArrayList can walk it and check each element against URL.class.
        Object result = invoke("getArchiveURLs", args, URL[].class);
        return objectsArrayToArrayList(result, URL.class);
    }
    
    @Override
    public List<String> listArchives() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listArchives", args);
        return objectsArrayToArrayList(result, String.class);
    }

    /**
     * Mirrors addArchive(File): the jar is read in full, then sent under its file name through the
     * byte-array overload.
     */
    @Override
    public void addExtensionArchive(File jar) throws HTTPFabricException {
        byte[] jarContent;
        try {
            jarContent = FileIOUtils.getFileContent(jar);
        }
        catch(Exception exception) {
            // Unlike addArchive(File), this message does not name the jar, and the original
            // exception is dropped.
            throw new HTTPFabricException("Failed to read jar file content.");
        }
        addExtensionArchive(jar.getName(),jarContent);
    }
    
    @Override
    public void addExtensionArchive(String jarName, byte[] jarContent) throws HTTPFabricException {
        Object[] args = new Object[]{jarName,jarContent};
        invoke("addExtensionArchive", args);
    }
    
    /**
     * force is autoboxed and sent with the jar name; the answer is discarded.
     */
    @Override
    public void removeExtensionArchive(String jarName, boolean force) throws HTTPFabricException {
        Object[] args = new Object[]{jarName,force};
        invoke("removeExtensionArchive", args);
    }
    
    @Override
    public boolean existsExtensionArchive(String jarName) throws HTTPFabricException {
        Object[] args = new Object[]{jarName};
        Object result = invoke("existsExtensionArchive", args);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }
    
    @Override
    public byte[] getExtensionArchive(String jarName) throws HTTPFabricException {
        Object[] args = new Object[]{jarName};
        Object result = invoke("getExtensionArchive", args);
        return HTTPFabricConnection.processServerByteArrayAnswer(result);
    }
    
    /**
     * Has no runtime or node-name guard, unlike getArchiveURL, and passes no expected result class
     * to invoke.
     */
    @Override
    public URL getExtensionArchiveURL(String jarName) throws HTTPFabricException {
        Object[] args = new Object[]{jarName};
        Object result = invoke("getExtensionArchiveURL", args);
        HTTPFabricConnection.processServerAnswer(result, URL.class);
        return (URL)result;
    }
    
    /**
     * Also unguarded, and invoke receives no expected class here. The answer must still pass the
     * Object[] check in objectsArrayToArrayList.
     */
    @Override
    public List<URL> getExtensionArchiveURLs() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("getExtensionArchiveURLs", args);
        return objectsArrayToArrayList(result, URL.class);
    }
    
    @Override
    public List<String> listExtensionArchives() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listExtensionArchives", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * The factory object is the single argument and is sent without local validation.
     */
    @Override
    public void saveTransportFactory(TransportFactory factory) throws HTTPFabricException {
        Object[] args = new Object[]{factory};
        invoke("saveTransportFactory", args);
    }
    
    @Override
    public TransportFactory loadTransportFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        Object result = invoke("loadTransportFactory", args);
        // Returns the value produced by processServerAnswer instead of casting the raw answer. The
        // helper's return type follows the class passed in, so this compiles without a cast.
        return HTTPFabricConnection.processServerAnswer(result, TransportFactory.class);
    }
    
    @Override
    public void removeTransportFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        invoke("removeTransportFactory", args);
    }
    
    @Override
    public boolean existsTransportFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        Object result = invoke("existsTransportFactory", args);
        // The helper's Boolean result is unboxed on return rather than the raw answer being cast,
        // unlike the boolean methods earlier in the class.
        return HTTPFabricConnection.processServerAnswer(result, Boolean.class);
    }
    
    @Override
    public List<String> listTransportFactoryNames() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listTransportFactoryNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listTransportFactoryTypes() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listTransportFactoryTypes", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    /**
     * The type is the single argument, and the answer becomes a new list of Strings in server
     * order.
     */
    @Override
    public List<String> listTransportFactoriesByType(String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryType};
        Object result = invoke("listTransportFactoriesByType", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public void importTransportFactory(String directory, String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{directory,factoryName,factoryType};
        invoke("importTransportFactory", args);
    }
    
    @Override
    public void exportTransportFactory(String directory, String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{directory,factoryName,factoryType};
        invoke("exportTransportFactory", args);
    }
    
    /**
     * JDBC factories follow the same save, load, remove, exists, list, import and export pattern
     * as the transport factories above. Only the remote names and the class passed to the helper
     * differ.
     */
    @Override
    public void saveJDBCFactory(JDBCFactory factory) throws HTTPFabricException {
        Object[] args = new Object[]{factory};
        invoke("saveJDBCFactory", args);
    }
    
    @Override
    public JDBCFactory loadJDBCFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        Object result = invoke("loadJDBCFactory", args);
        // Like loadTransportFactory, this returns the helper's typed result directly, here for
        // JDBCFactory.class.
        return HTTPFabricConnection.processServerAnswer(result, JDBCFactory.class);
    }
    
    @Override
    public void removeJDBCFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        invoke("removeJDBCFactory", args);
    }
    
    @Override
    public boolean existsJDBCFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        Object result = invoke("existsJDBCFactory", args);
        // The helper's Boolean is unboxed on return.
        return HTTPFabricConnection.processServerAnswer(result, Boolean.class);
    }
    
    @Override
    public List<String> listJDBCFactoryNames() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listJDBCFactoryNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listJDBCFactoryTypes() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listJDBCFactoryTypes", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listJDBCFactoriesByType(String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryType};
        Object result = invoke("listJDBCFactoriesByType", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public void importJDBCFactory(String directory, String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{directory,factoryName,factoryType};
        invoke("importJDBCFactory", args);
    }
    
    @Override
    public void exportJDBCFactory(String directory, String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{directory,factoryName,factoryType};
        invoke("exportJDBCFactory", args);
    }
    
    /**
     * Client factories repeat the factory pattern a third time, addressed by the same name and
     * type pair.
     */
    @Override
    public void saveClientFactory(ClientFactory factory) throws HTTPFabricException {
        Object[] args = new Object[]{factory};
        invoke("saveClientFactory", args);
    }
    
    @Override
    public ClientFactory loadClientFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        Object result = invoke("loadClientFactory", args);
        // Returns the helper's ClientFactory-typed result rather than casting the raw answer.
        return HTTPFabricConnection.processServerAnswer(result, ClientFactory.class);
    }
    
    @Override
    public void removeClientFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        invoke("removeClientFactory", args);
    }
    
    @Override
    public boolean existsClientFactory(String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryName,factoryType};
        Object result = invoke("existsClientFactory", args);
        // The helper's Boolean is unboxed on return, as in the other factory existence checks.
        return HTTPFabricConnection.processServerAnswer(result, Boolean.class);
    }
    
    @Override
    public List<String> listClientFactoryNames() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listClientFactoryNames", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listClientFactoryTypes() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = invoke("listClientFactoryTypes", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public List<String> listClientFactoriesByType(String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{factoryType};
        Object result = invoke("listClientFactoriesByType", args);
        return objectsArrayToArrayList(result, String.class);
    }
    
    @Override
    public void importClientFactory(String directory, String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{directory,factoryName,factoryType};
        invoke("importClientFactory", args);
    }
    
    @Override
    public void exportClientFactory(String directory, String factoryName, String factoryType) throws HTTPFabricException {
        Object[] args = new Object[]{directory,factoryName,factoryType};
        invoke("exportClientFactory", args);
    }
    
    /**
     * Turns an array answer into a typed list: the whole answer is checked as an array first, then
     * each element against clazz. Every list-returning method in the class, except where a single
     * object is expected, goes through here.
     */
    private <T extends Object> List<T> objectsArrayToArrayList(Object objects, Class<T> clazz) {
        // The array check comes first because the cast on the next lines assumes the answer is an
        // Object[].
        HTTPFabricConnection.processServerAnswer(objects, Object[].class);
        List<T> list = new ArrayList<T> ();
        Object[] array = (Object[]) objects;
        // Element order is kept, and an empty array yields an empty list.
        for (Object obj : array) {
            // Each element is checked against the requested class. For example, a listFiles answer
            // {"a","b"} is checked as String twice and gives the list [a, b].
            HTTPFabricConnection.processServerAnswer(obj, clazz);
            // The unchecked cast is what gives the list its element type. The helper's return
            // value is not used.
            list.add((T)obj);
        }
        // A new ArrayList is created on every call, so callers can change it without touching the
        // answer object or any other list.
        return list;
    }
}
