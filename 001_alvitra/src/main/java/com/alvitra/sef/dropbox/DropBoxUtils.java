package com.alvitra.sef.dropbox;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.persist.FlobManager;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxACL;
import com.alvitra.sef.dropbox.sdo.DropBoxACLContext;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.sef.network.http.server.dropbox.FolderType;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DropBoxUtils {

    public static final String URL_PROTOCOL = "dropbox";
    public static final String URL_PROTOCOL_PREFIX = "dropbox://";
    public static final String URL_PROTOCOL_PREFIX_TRIMMED = "dropbox:/";
    public static final String URL_USERNAME = "?username=";

    //  ///////////////
    // URL/path related utilities
    //  ///////////////


    public static boolean isDropBoxURL(String url){
        return (url != null && url.trim().startsWith(URL_PROTOCOL_PREFIX_TRIMMED));
    }

    public static String getDropBoxNameFromURL(String url){
        url = removeDropBoxPrefix(url);
        int pos = url.indexOf("/");
        if (pos == -1) {
            pos = url.length();
        }
        return removeDropBoxUsername(url.substring(0, pos));
    }

    /**
     * Retrieves path from URL, which is relative to DropBox root.
     * Replaces OS-specific separator with '/'
     * 
     * @param url
     * @return empty string, not null
     */
    public static String getDropBoxPathFromURL(String url){
        url = removeDropBoxPrefix(url);
        int pos = url.indexOf("/");
        if (pos == -1) {
            return "";
        }
        return removeDropBoxUsername(url.substring(pos+1));                
    }

    /**
     * Removes URL_PROTOCOL from path
     * 
     * Not all cases covered. To improve.
     * @param url
     * @return
     */
    public static String removeDropBoxPrefix(String url){
        if (!isDropBoxURL(url)) {
            return url;
        }
        url = url.substring(URL_PROTOCOL_PREFIX_TRIMMED.length());
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        return normalizePath(url);
    }

    /**
     * Removes dropbox name also
     * 
     * Not all cases covered. To improve.
     * @param url
     * @return
     */
    public static String removeDropBoxPrefixAndName(String url){
        if (!isDropBoxURL(url)) {
            return null;
        }
        url = url.substring(URL_PROTOCOL_PREFIX_TRIMMED.length());
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        url = normalizePath(url);
        int pos = url.indexOf("/");
        if (pos != -1) {
            return url.substring(pos+1);
        }
        else return null;
    }

    public static String removeDropBoxUsername(String url) {
        int pos = url.indexOf(URL_USERNAME);
        if (pos >= 0) {
            url = url.substring(0, pos);
        }
        return url;
    }

    /**
     * Everything after "?username=" is returned, so any later text stays part of the name. Returns
     * null when the marker is absent.
     */
    public static String getDropBoxUsername(String url) {
        int pos = url.indexOf(URL_USERNAME);
        if (pos >= 0) {
            return url.substring(pos + URL_USERNAME.length());
        }
        return null;
    }

    public static String getDropBoxURL(String dropBoxName, String path){
        return getDropBoxURL(getDropBoxPath(dropBoxName, path));
    }

    /**
     * The "$" shortcut is stripped. Example: ("box", "$docs/a") gives "box/docs/a"; a null, empty,
     * "." or "./" path gives just "box".
     */
    public static String getDropBoxPath(String dropBoxName, String path) {
        if (path == null) {
            path = "";
        }
        path = path.trim();
        path = replaceFolderShortcutToFolderName(path);
        return dropBoxName + (path.length() > 0  &&  !path.equals(".")  &&  !path.equals("./") ? "/" +  path : "");
    }

    public static String getDropBoxURL(String path){
        return URL_PROTOCOL_PREFIX + path;
    }

    /**
     * Produces a path with "/" separators, no leading "./", "/" or "\", and no trailing separator,
     * so that a file and a folder of the same name compare equal.
     */
    public static String normalizePath(String path) {
        while (path.startsWith("./")) {
            path = path.substring(2);
        }
        //remove leading / since it will break s3 paths
        while (path.length() > 0  &&  (path.charAt(0) == '/'  ||  path.charAt(0) == '\\')) {
            path = path.substring(1);
        }

        //take out dropbox where we apply normalization
        String prefix = getProtocolPrefix(path);
        if (prefix != null) {
            path = path.substring(prefix.length());
        }

        if (isS3Path(path)) {
            Pair<String,String> pair = splitS3Prefix(path);
            path = pair.first + Paths.get(pair.second).normalize().toString();
        }
        else {
            path = Paths.get(path).normalize().toString();
        }

        // remove trailing /, this is done to make sure file and folder names match
        while (path.length() > 0  &&  (path.charAt(path.length()-1) == '/'  || path.charAt(path.length()-1) == '\\')) {
            path = path.substring(0, path.length() - 1);
        }

        //add dropbox prefix back if we took it out
        if (prefix != null) {
            path = URL_PROTOCOL_PREFIX_TRIMMED + path;
        }

        // Backslashes from Windows paths are turned into "/" as the last step.
        return path.replace('\\', '/');
    }

    /**
     * Input is trimmed, so "  ./ " counts as a dot path.
     */
    public static boolean isEmptyOrDotPath(String path) {
        return (path == null ||  path.trim().equalsIgnoreCase(".")  ||  path.trim().equalsIgnoreCase("")  ||  path.trim().equals("./"));
    }

    public static String getProtocolPrefix(String path) {
        if (path.startsWith(URL_PROTOCOL_PREFIX)) return URL_PROTOCOL_PREFIX;
        if (path.startsWith(URL_PROTOCOL_PREFIX_TRIMMED)) return URL_PROTOCOL_PREFIX_TRIMMED;
        return null;
    }

    /**
     *
     * 1. Root cannot be ".": create error in loading code. Name is not specified with path.
     * 2. Root cannot be ".tfcache": Cannot perform drop box operations on temp folder
     */
    public static void checkDropBoxRootFolderPath(DropBox dropBox){
        checkDropBoxRootFolderPath(DataspaceStoreManager.getRuntimeContext(), dropBox);
    }

    public static boolean isS3Path(String path) {
        return path.startsWith("s3:/");
    }

    public static String addTailingSlashForS3(String path) {
        return (isS3Path(path) && !path.endsWith("/") ? path + "/" : path);
    }

    public static Pair<String,String> splitS3Prefix(String path) {
        if (isS3Path(path)) {
            int pos = "s3:/".length();
            while (pos < path.length() && path.charAt(pos) == '/') pos++;
            return new Pair<>(path.substring(0, pos), path.substring(pos));
        }
        return new Pair<>(null, path);
    }

    /**
     * Root folders on S3 of a non-local, non-STFS client factory are accepted as is; they are not
     * paths on the node's disk, so the checks below do not apply.
     */
    public static void checkDropBoxRootFolderPath(RuntimeContext context, DropBox dropBox){
        // S3 root folder of a non-local file system is not checked
        if (      dropBox.getFsClientFactory() != null
                && !dropBox.getFsClientFactory().equals(DropBox.LOCAL_FACTORY)
                && !dropBox.getFsClientFactory().equals(DropBox.STFS_FACTORY)
                && isS3Path(new MacroProcessor().process(dropBox.getRootFolder()))) {
            return;
        }
        // If not just root parent (..) path but absolute path resolves to anything under node's root folder ".", that's not allowed
        Path rootFolderRelativePath = null;
        // Macros are expanded before any check so that the resolved folder is checked, not the
        // template text.
        String rootFolder = new MacroProcessor().process(dropBox.getRootFolder());
        Path nodeRootPath = new File(".").getAbsoluteFile().toPath().normalize();
        Path rootFolderPath = new File(rootFolder).getAbsoluteFile().toPath().normalize();
        // Example: with the node working directory at /opt/node, a root of /opt or /opt/node would
        // expose the node's own files, so it is rejected here.
        if (nodeRootPath.startsWith(rootFolderPath))
            throw new IllegalArgumentException("DropBox root folder cannot be parent of node working directory.");
        else if (rootFolderPath.startsWith(nodeRootPath)) {
            // Only roots inside the working directory get a relative path; a root elsewhere, such
            // as /data/box, leaves it null and skips the next check.
            rootFolderRelativePath = nodeRootPath.relativize(rootFolderPath);
        }
        // Example: /opt/node/.tfcache/x relativizes to ".tfcache/x" and is rejected, while
        // /opt/node/files passes.
        if (rootFolderRelativePath != null
                && (  rootFolderRelativePath.getNameCount() == 0 // takes care of "" and "."
                || (rootFolderRelativePath.getNameCount() == 1 && rootFolderRelativePath.startsWith("."))
                || rootFolderRelativePath.startsWith(".tfcache")
                || (rootFolderRelativePath.getNameCount() == 1 && rootFolderRelativePath.startsWith(".dscache"))
                || rootFolderRelativePath.startsWith(".tfcache")
        )) {
            //TODO for DSCache we should be able to still deny access but for WAL folder we want to allow access.
            throw new IllegalArgumentException("DropBox root folder cannot point to node root directory, .tfcache or .dscache.");
        }
        // Even a root that passes the checks above must be allowed by the dataspace manager when
        // the context is bound to a dataspace.
        if (context.isDataspaceBound()  &&  !context.getDataspaceManager().isAllowedPath(rootFolder)) {
            throw new DropBoxException("Access is blocked to dropbox path. Contact administrator to enable full_path access.").status(403);
        }
        //FIXME - there are more cases to cover, all kind of relative paths.
    }



    ///////////////
    // Long forms of checks
    ///////////////

    public static void checkAccessAny(DropBox dropBox, String username){
        if(hasUserAccessAny(dropBox, username))
            return;
        throw new DropBoxException("Access Denied. No operations are allowed for user '" + username + "' on dropbox '" + dropBox.getName() + "'.").status(403);
    }

    public static void checkUserAccess(DropBox dropBox, String username, DropBoxAccessControlOperation type) {
        if(hasUserAccess(dropBox, username, type))
            return;
        throw new DropBoxException("Access Denied. Operation '" + type + "' is not allowed for user '" + username +
                "' on dropbox '" + dropBox.getName() + "'.").status(403);
    }


    public static void checkUserAccessOneOf(DropBox dropbox, String username, DropBoxAccessControlOperation... operations) {
        for (DropBoxAccessControlOperation dropBoxAccessControlOperation : operations) {
            if (hasUserAccess(dropbox, username, dropBoxAccessControlOperation)) {
                return;
            }
        }
        throw new DropBoxException("Access Denied. No one of operations '" + Arrays.stream(operations).map(o -> o.name()).collect(Collectors.joining(",")) + "' " +
                "is allowed for user '" + username + "' on dropbox '" + dropbox.getName() + "'.").status(403);
    }

    //returns true if check passes
    public static boolean hasFullAccessAny(DropBox dropBox, String username, String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation){
        // Any exception from the check, not only a denial, yields false.
        try {
            checkFullAccessOneOf(dropBox, username, path, dropBoxPathNotation,
                    DropBoxAccessControlOperation.FULL,
                    DropBoxAccessControlOperation.LIST,
                    DropBoxAccessControlOperation.PUBLIC,
                    DropBoxAccessControlOperation.READ,
                    DropBoxAccessControlOperation.WRITE);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }
    public static void checkFullAccessAny(DropBox dropBox, String username, String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation){
        checkFullAccessOneOf(dropBox, username, path, dropBoxPathNotation,
                DropBoxAccessControlOperation.FULL,
                DropBoxAccessControlOperation.LIST,
                DropBoxAccessControlOperation.PUBLIC,
                DropBoxAccessControlOperation.READ,
                DropBoxAccessControlOperation.WRITE
        );
    }

    //throws exception if none of the operations passes the check
    public static void checkFullAccessOneOf(DropBox dropbox, String username, String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation,
                                            DropBoxAccessControlOperation... operations) {
        // Operations are tried in the given order and the first that passes wins; each failure,
        // including a 404 for a missing folder, is swallowed and only the combined 403 below is
        // thrown.
        for (DropBoxAccessControlOperation operation : operations) {
            try {
                checkFullAccess(dropbox, username, operation, path, dropBoxPathNotation);
                return;//no exception, check passed
            } catch (Exception exception) {
                //ignore
            }
        }
        throw new DropBoxException("Access Denied. No one of operations '" + Arrays.stream(operations).map(o -> o.name()).collect(Collectors.joining(",")) + "' " +
                "is allowed for user '" + username + "' on dropbox '" + dropbox.getName() + "' and path '" + path + "'.")
                .status(403);
    }

    public static void checkFullAccess(DropBox dropbox, String username, DropBoxAccessControlOperation operation, String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation) {
        Set<DropBoxAccessControlOperation> userAcls = getUserAclMerged(dropbox, username, path, dropBoxPathNotation, null);
        if (!DropBoxACL.isAllowed(userAcls, operation)) {
            throw new DropBoxException("Access Denied. Operation '" + operation + "' is not allowed for user '" + username +
                    "' on dropbox '" + dropbox.getName() + "' and path '" + path + "'.").status(403);
        }
        checkFolderAccess(dropbox, userAcls, operation, path, dropBoxPathNotation);
    }

    //throws exception in case of error or do nothing if check passed
    private static void checkFolderAccess(DropBox dropbox, Set<DropBoxAccessControlOperation> userAcls, DropBoxAccessControlOperation operation, String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation) {
        String normalizedPath = normalizePath(path);
        if (isEmptyOrDotPath(normalizedPath)) {
            //the DropBox is checked to allow access and there's path is empty, which corresponds to our DropBox
            //but the operation should be one of managing folders types, and in this case path cannot be empty.
            if (dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS && operation != DropBoxAccessControlOperation.LIST) {
                throw new DropBoxException("Folder name is not specified in path " + path);
            }
            return;
        }

        DropBoxFolder folder = getDropBoxFolderAndPathOrNull(dropbox, path, dropBoxPathNotation).first;
        // A missing folder is allowed only for users with FULL; everyone else gets 404.
        if (folder == null) {
            //the DropBox is checked to allow access and path belongs to DropBox by first folder, but that folder shortcut is not found
            //if the access type is FULL it's allowed because in this case full access includes access corresponding to folder types
            //if the access type is LIST then there will be attempt to list folder names, and in this case with missing folder it's
            //expected to just have an empty result.
            if (      !userAcls.contains(DropBoxAccessControlOperation.FULL)
                    && !(dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS
                    && isEmptyOrDotPath(path)
                    && (  userAcls.contains(DropBoxAccessControlOperation.LIST)
                    || userAcls.contains(DropBoxAccessControlOperation.FULL)))
            ) {
                throw new DropBoxException("Path '" + normalizedPath + "' is not Dropbox Managed Resource.")
                        .status(404);
            } else {
                return; //quick exit in allowed cases
            }
        }

        //folder found by name or part of the path

        if (!userAcls.contains(DropBoxAccessControlOperation.FULL)) {
            //no folder or full acl allowed
            if (folder.getType() == FolderType.DISABLED) {
                throw new DropBoxException("Only DropBox owners or users with FULL permissions can access DISABLED directories.")
                        .status(403);
            }
        }

        // WRITE is granted either by the ACL itself or by a folder typed UPLOAD or
        // UPLOAD_AND_DOWNLOAD.
        if (operation == DropBoxAccessControlOperation.WRITE  &&  !userAcls.contains(DropBoxAccessControlOperation.WRITE)
                && folder.getType() != FolderType.UPLOAD && folder.getType() != FolderType.UPLOAD_AND_DOWNLOAD) {
            throw new DropBoxException("Folder '" + folder.getPath() + "' doesn't allow WRITE operation.").status(403);
        }
        // READ is granted either by the ACL itself or by a folder typed DOWNLOAD or
        // UPLOAD_AND_DOWNLOAD.
        if (operation == DropBoxAccessControlOperation.READ && !userAcls.contains(DropBoxAccessControlOperation.READ)
                && folder.getType() != FolderType.DOWNLOAD && folder.getType() != FolderType.UPLOAD_AND_DOWNLOAD) {
            throw new DropBoxException("Folder '" + folder.getPath() + "' doesn't allow READ operation.").status(403);
        }
        return; //check passed
    }

    //throws exception if folder is not found
    public static Pair<DropBoxFolder,String> getDropBoxFolderAndPath(DropBox dropBox, String path) {
        if (isEmptyOrDotPath(path)) {
            throw new DropBoxException("Folder name is not specified in path " + path);
        }

        // Normalizing before stripping "$" means "$docs/a/../b" becomes "docs/b".
        path = normalizePath(path);
        path = replaceFolderShortcutToFolderName(path);

        int pos = path.indexOf("/");
        // Example: "docs/a/b" splits into folder "docs" and remainder "a/b"; "docs" alone gives
        // remainder "".
        String folderName = (pos > 0 ? path.substring(0, pos) : path);
        String remainingPath = (pos > 0 ? path.substring(pos+1) : "");

        DropBoxFolder folder = dropBox.getFolderByName(folderName);
        if (folder == null) {
            throw new DropBoxException("Folder with name " + folderName + " doesn't exist.");
        }
        return new Pair<>(folder, remainingPath);
    }

    //returns one or two nulls if folder is not found or operation for a resource not belonging to dropbox
    public static Pair<DropBoxFolder,String> getDropBoxFolderAndPathOrNull(DropBox dropBox, String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation) {
        // Returns (null, null) rather than throwing when nothing matches.
        String normalizedPath = normalizePath(path);

        // Folder notation, or a "$" shortcut in any notation, looks the folder up by name; lookup
        // failures are swallowed into (null, null).
        if (dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS || normalizedPath.startsWith("$")) {
            try {
                return getDropBoxFolderAndPath(dropBox, normalizedPath);
            }
            catch (Exception exception) {
                //ignore
            }
        }
        else {
            // Other notations match by folder path through getFolderBest.
            DropBoxFolder folder = dropBox.getFolderBest(normalizedPath);
            if (normalizedPath.length() == 0) {
                //either . or empty path
                folder = dropBox.getFolderBest(".");
            }
            if (folder == null) {
                return new Pair<>(null, null);
            }
            // The remainder keeps its leading separator. Example: a folder path "in" and path
            // "in/a.txt" give "/a.txt"; an exact match gives "".
            String remainingPath = (normalizedPath.length() > folder.getPath().length() ? normalizedPath.substring(folder.getPath().length()) : "");
            return new Pair<>(folder, remainingPath);
        }
        return new Pair<>(null, null);
    }

    //user with minimum acls mask is permitted to access the dropbox
    public static boolean hasUserAccessAny(DropBox dropBox, String username) {
        return hasUserAccess(dropBox, username, null);
    }

    public static boolean hasUserAccess(DropBox dropBox, String username, DropBoxAccessControlOperation operation) {
        Set<DropBoxAccessControlOperation> userAcl = getUserAclDropBox(dropBox, username, null);
        // A null operation means "any access": a non-empty ACL is enough.
        if ((operation == null  &&  userAcl.size() != 0) || DropBoxACL.isAllowed(userAcl, operation)) {
            return true;
        }
        // The user counts as having access to the dropbox if any single folder's ACL grants it,
        // even when the dropbox-level ACL grants nothing.
        for (DropBoxFolder folder : dropBox.getFolders()) {
            Set<DropBoxAccessControlOperation> acl = getUserAcl(folder.getAclFolderContext(), username, operation);
            if ((operation == null && acl.size() != 0)  ||  DropBoxACL.isAllowed(acl, operation)) {
                return true;
            }
        }
        return false;
    }

    public static Set<DropBoxAccessControlOperation> getUserAclDropBox(DropBox dropBox, String username, DropBoxAccessControlOperation operation) {
        //dropbox owner has full permissions
        if (username.equalsIgnoreCase(dropBox.getOwner())) {
            return DropBoxACL.FULL_EXTENDED;
        }
        return getUserAcl(dropBox.getAclContext(), username, operation);
    }

    public static Set<DropBoxAccessControlOperation> getUserAclFolder(DropBox dropbox, String username,
                                                                      String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation, DropBoxAccessControlOperation operation) {
        DropBoxFolder folder = getDropBoxFolderAndPathOrNull(dropbox, path, dropBoxPathNotation).first;
        if (folder != null) {
            return getUserAcl(folder.getAclFolderContext(), username, operation);
        }
        else {
            return new HashSet<>();
        }
    }
    /**
     * A non-empty folder ACL replaces the dropbox-level ACL entirely; the two are never merged.
     * The dropbox-level ACL, which includes the owner's full rights, is used only for an empty or
     * dot path or when the folder gives the user nothing.
     */
    public static Set<DropBoxAccessControlOperation> getUserAclMerged(DropBox dropbox, String username,
                                                                      String path, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation, DropBoxAccessControlOperation operation) {
        if (isEmptyOrDotPath(path)) {
            return getUserAclDropBox(dropbox, username, operation);
        }
        Set<DropBoxAccessControlOperation> aclFolder = getUserAclFolder(dropbox, username, path, dropBoxPathNotation, operation);
        if (aclFolder.size() != 0) {
            return aclFolder;
        }
        return getUserAclDropBox(dropbox, username, operation);
    }

    /**
     * Order matters: unknown users get nothing, administrators and "sysadmin" get everything, then
     * the per-user entry, then group entries.
     */
    public static Set<DropBoxAccessControlOperation> getUserAcl(DropBoxACLContext aclContext, String username, DropBoxAccessControlOperation operation) {
        try {
            User user = null;
            user = DataspaceStoreManager.getRuntimeContext().getSecurityManager().lookupUser(username);
            if (user == null) {
                return DropBoxACL.NONE_EXTENDED;
            }
            //user is admin
            if (user != null && user.isAdministrator() || "sysadmin".equalsIgnoreCase(username)) {
                return DropBoxACL.FULL_EXTENDED;
            }
            Set<DropBoxAccessControlOperation> result = new HashSet<>();
            //per user
            DropBoxACL acl = aclContext.getUsers().getAcl(username);
            if (acl != null) {
                result.addAll(acl.getOperationsExtended());
            }
            // FULL already covers every operation, so group entries are not read.
            if (result.contains(DropBoxAccessControlOperation.FULL)) {
                return result;
            }
            //check if user has operation and return result
            if (operation != null  &&  DropBoxACL.isAllowed(result, operation)) {
                return result;
            }
            //merge with permissions from groups
            for (String groupname : user.listGroups()) {
                acl = aclContext.getGroups().getAcl(groupname);
                if (acl != null) {
                    result.addAll(acl.getOperationsExtended());
                }
            }
            return result;
        } catch (SecurityManagerException exception) {
            // A failing security manager is reported as status 406 rather than as an access
            // denial.
            throw new DropBoxException("Cannot access security manager.", exception)
                    .status(406);
        }
    }

    public static boolean isOwner(DropBox dropBox, String username) {
        return dropBox.getOwner().equalsIgnoreCase(username);
    }

    /**
     * Any failure, including a missing factory, yields an empty list; acceptors that cannot be
     * looked up or cast are left out.
     */
    public static List<String> listAcceptorsForDropBox(RuntimeContext runtime, String dropboxName){
        List<String> list = new ArrayList<>();
        try {
            AcceptorFactory factory = runtime.getAcceptorManager().lookupFactory("HTTPAcceptorFactory");
            if(factory==null){
                throw new DropBoxException("Cannot get HTTPAcceptorFactory.");
            }
            //TODO for now return all.
            return factory.listAcceptors().stream().filter (acceptorName -> {
                try{
                    HTTPAcceptor acceptor = (HTTPAcceptor)factory.lookupAcceptor(acceptorName);
                    return acceptor.getConfiguration().isEnableDropBox();
                } catch (Exception exception) {
                    return false;
                }
            }).collect(Collectors.toList());
        } catch (Exception err) {
            // empty list is returned
        }
        return list;
    }

    public static boolean isAdmin(RuntimeContext context, String username) {
        try {
           // "sysadmin" is treated as an administrator by name alone, matched without regard to
           // case.
           return "sysadmin".equalsIgnoreCase(username) || (context.getSecurityManager().lookupUser(username) != null  &&  context.getSecurityManager().lookupUser(username).isAdministrator());
        } catch (SecurityManagerException e) {
            return false;
        }
    }

    public static String getURLForAcceptor(RuntimeContext context, String acceptorName, String url){
        return getAcceptorUrl(context, acceptorName) + url;
    }

    public static String getDropBoxHTTPDownloadURL(String dropBoxPath) {
        String url = "/dropbox/download";
        dropBoxPath = (isDropBoxURL(dropBoxPath) ?  getDropBoxPathFromURL(dropBoxPath) : dropBoxPath);
        url += (dropBoxPath.startsWith("/") ? dropBoxPath : "/" + dropBoxPath);
        return url;
    }

    /**
     * With no name given, the choice falls back in this order: a started acceptor with dropbox
     * enabled, then any started acceptor, then the first listed one.
     */
    private static String getAcceptorUrl(RuntimeContext context, String acceptorName) {
        AcceptorFactory factory = context.getAcceptorManager().lookupFactory("HTTPAcceptorFactory");
        HTTPAcceptor acceptor = null;
        if(acceptorName != null){
            // A named acceptor is used whether or not it is started.
            acceptor = (HTTPAcceptor)factory.lookupAcceptor(acceptorName);
            if(acceptor == null){
                throw new DropBoxException("Acceptor '" + acceptorName + "' doesn't exist.");
            }
        }
        else {
            //first try to find acceptor that can be exposed over http
            for(String name : factory.listAcceptors()) {
                acceptor = (HTTPAcceptor)factory.lookupAcceptor(name);
                if (acceptor.isStarted()  &&  acceptor.getConfiguration().isEnableDropBox()) {
                    break;
                }
                acceptor = null;
            }
            if (acceptor == null) {
                //second, use the first acceptor that is started
                for(String name : factory.listAcceptors()) {
                    acceptor = (HTTPAcceptor)factory.lookupAcceptor(name);
                    if (acceptor.isStarted()) {
                        break;
                    }
                    acceptor = null;
                }
            }
            if (acceptor == null) {
                //finally use the first acceptor, no acceptors are started
                for(String name : factory.listAcceptors()) {
                    acceptor = (HTTPAcceptor)factory.lookupAcceptor(name);
                    break;
                }
            }
        }

        String url = acceptor.getConfiguration().getURL();
        url = new MacroProcessor().process(url);
        String prefix = (acceptor.getConfiguration().getEnableSSL() ? "https://" : "http://");
        // The scheme is added only when the configured URL does not already start with the one
        // that matches the SSL setting.
        url = (url.startsWith(prefix) ? url : prefix + url);

        return url;
    }

    public static FileSystem createFileSystem(RuntimeContext context, String username, String path) {

        //TODO - consider passing dropbox template as part of the path, not as a separate parameter
        //TODO - consider passing username as part of the path, not as a separate parameter

        DropBoxAccessor accessor = context.getDropBoxManagerRemote().createDropBoxAccessor(getDropBoxNameFromURL(path));
        FileSystem fileSystem = accessor.createFileSystem(username, DropBoxAccessor.DropBoxPathNotation.FOLDERS);
        return fileSystem;
    }

    /**
     * Remove all non-supported character and replace '/' to '_' in a name
     * @param path
     * @return
     */
    public static String buildFolderNameFromPath(String path){
        return FlobManager.unifyPath(path).replace("/", "_");
    }


    /*
        Folder shortcut is what starts with $.
        We use it because we call it term "folder name" and want this name to be unique. We also use folder names for
        folder directories. And we need certain characters for different things. Just not to mess everything up with
        weird characters we decided to make a shortcut that names folder and cannot be used as a folder name.
     */

    public static String replaceFolderShortcutToFolderName(String path) {
        if (path != null  &&  path.startsWith("$")) {
            return path.substring(1);
        }
        else return path;
    }

    /**
     * Adds "$" only once, so calling it again on a shortcut returns it unchanged.
     */
    public static String buildFolderShortcut(String path) {
        if (path != null  &&  !path.startsWith("$")) {
            return "$" + path;
        }
        else return path;
    }

    /**
     * Example: "$docs/a.txt" with folder "docs" at path "in/docs" gives "in/docs/a.txt"; an empty
     * or dot path gives ".".
     */
    public static String resolveFolderShortcutToOsPath(DropBox dropBox, String path) {
        if (isEmptyOrDotPath(path)) {
            return ".";
        }

        if (path.startsWith("$")) {
            int pos = path.indexOf("/");
            if (pos == -1) {
                pos = path.length();
            }
            String folderName = path.substring(1, pos);
            DropBoxFolder folder = dropBox.getFolderByName(folderName);
            if (folder == null) {
                throw new DropBoxException("Folder with name $" + folderName + " not found.");
            }
            path = folder.getPath() + path.substring(pos);
        }
        return normalizePath(path);
    }

    /**
     * As Path.resolve behaves different on different systems we want to have unified
     * behavior, so we avoid using it.
     * For example windows: "dir1" resolve "dir2" => "dir1\dir2"
     */
    public static String buildPath(String first, String second) {
        // The S3 prefix is split off first so that Paths.get keeps its "//"; S3 results always use
        // "/", while local results use the platform separator.
        String result;
        if (isS3Path(first)) {
            Pair<String,String> pair = splitS3Prefix(first);
            result = pair.first + Paths.get(pair.second, second).toString();
            result = result.replace('\\', '/');
        }
        else {
            result = Paths.get(first, second).toString();
        }
        Trace.logDebug(DropBoxUtils.class, "buildPath, first: {}, second: {}, result: {}", first, second, result);
        return result;
    }

    /*
        Corresponds to Path.resolve + Path.normalize()
        For example for "a/b/../c/.." resolve "./1/2/.."
     */
    public static String pathNormalize(String first, String...second) {
        String result;
        if (isS3Path(first)) {
            Pair<String,String> pair = splitS3Prefix(first);
            // Example: "a/b/../c/.." with "./1/2/.." normalizes to "a/1".
            result = pair.first + Paths.get(pair.second, second).normalize().toString();
            result = result.replace('\\', '/');
        }
        else {
            result = Paths.get(first, second).normalize().toString();
        }
        Trace.logDebug(DropBoxUtils.class, "pathNormalize, first: {}, second: {}", first, second != null ? Arrays.asList(second).stream().collect(Collectors.joining(",")) : null);
        return result;
    }

    public static String pathGetParent(String path) {
        String result = null;
        if (isS3Path(path)) {
            Pair<String,String> pair = splitS3Prefix(path);
            Path pathParent = Paths.get(pair.second).getParent();
            if (pathParent != null) result = pair.first + pathParent.toString();
            if (result != null) result = result.replace('\\', '/');
        }
        else {
            Path pathParent = Paths.get(path).getParent();
            if (pathParent != null) result = pathParent.toString();
        }
        Trace.logDebug(DropBoxUtils.class, "pathGetParent, path: {}, result: {}", path, result);
        return result;
    }

    /**
     *
     * The resulting path is relative from first to second. If the second path is null, "." is used instead.
     * @param path
     * @param other
     * @return
     */
    public static String pathRelativize(String path, String other) {
        String result = null;
        if (isS3Path(path)) {
            Pair<String,String> pathPair = splitS3Prefix(path);
            Pair<String,String> otherPair = other != null ? splitS3Prefix(other) : new Pair<>(null,null);
            // if these are not two s3: paths then we relativize whole paths
            Path resultPath = Paths.get(pathPair.second).relativize(otherPair.second != null ? Paths.get(otherPair.second) : Paths.get("."));
            result = resultPath.toString();
            result = result.replace('\\', '/');
        }
        else {
            result = Paths.get(path).relativize(other != null ? Paths.get(other) : Paths.get(".")).toString();
        }
        Trace.logDebug(DropBoxUtils.class, "pathRelativize, path: {}, other: {}, result: {}", path, other, result);
        return result;
    }

    public static String pathGetFilename(String path) {
        String result = null;
        if (isS3Path(path)) {
            Pair<String,String> pair = splitS3Prefix(path);
            // The S3 prefix is removed so that the name is taken from the key part only.
            result = new File(pair.second).getName();
        }
        else {
            result = new File(path).getName();
        }
        Trace.logDebug(DropBoxUtils.class, "pathGetFilename, path: {}, result: {}", path, result);
        return result;
    }
}
