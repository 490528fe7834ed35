/*
 * Carries out the DropBox operations of one HTTP session against the DropBox manager, which it
 * reaches through RuntimeContext. The setters have to run first: getUserName needs the fabric
 * connection, upload needs the configurator, and write falls back to octet-stream when no servlet
 * context is set. Each path-based operation resolves the DropBox and checks access, then opens a
 * FileSystem from a cached per-DropBox accessor inside try-with-resources. A file system therefore
 * never outlives its call, while the accessor stays until destroy. IOExceptions are wrapped in
 * DropBoxExceptions that carry no status of their own.
 */
package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxFileInfo;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * The DropBox operations of one HTTP session. The accessors of the DropBoxes it used are kept
 * until the session ends (destroy); each operation opens a file system of the session's user in
 * folder notation, which checks the user's access to the path, and closes it again.
 */
public class DropBoxServiceImpl implements DropBoxService {

    /**
     * Read only by upload, which needs the acceptor configuration for the multipart parser.
     */
    private DropBoxConfigurator dropBoxConfigurator;
    /**
     * Source of the session's user name. It is used for every access check, and for every file
     * system except those opened for shared downloads.
     */
    private FabricConnection fabricConnection;
    /**
     * Optional. It is used only to map file names to MIME types in write.
     */
    private ServletContext servletContext;
    /**
     * Accessors keyed by DropBox name and reused across the session's operations. The map is only
     * touched under this object's lock, in getAccessor and destroy.
     */
    private final Map<String, DropBoxAccessor> accessors = new HashMap<>();

    public void setDropBoxConfigurator(DropBoxConfigurator dropBoxConfigurator) {
        this.dropBoxConfigurator = dropBoxConfigurator;
    }

    public void setFabricConnection(FabricConnection fabricConnection) {
        this.fabricConnection = fabricConnection;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    private String getUserName() {
        return fabricConnection.getUserName();
    }

    /**
     * The DropBox of this name, checked to be one the user may access.
     */
    private DropBox lookupDropBox(String dropBoxName) {
        // A name that does not resolve gives 404 before any access check is made.
        DropBox dropBox = RuntimeContext.getInstance().getDropBoxManagerRemote().lookupDropBox(dropBoxName);
        if (dropBox == null) {
            throw new DropBoxException("DropBox '" + dropBoxName + "' does not exist.").status(DropBoxException.NOT_FOUND_STATUS);
        }
        // Whatever checkAccessAny throws for this user propagates to the caller unchanged.
        DropBoxUtils.checkAccessAny(dropBox, getUserName());
        return dropBox;
    }

    /**
     * Synchronized so that calls running at the same time on this instance don't race on the map.
     * An accessor that reports it is not open is replaced instead of reused.
     */
    private synchronized DropBoxAccessor getAccessor(String dropBoxName) {
        DropBoxAccessor accessor = accessors.get(dropBoxName);
        if (accessor == null || !accessor.isOpen()) {
            accessor = RuntimeContext.getInstance().getDropBoxManagerRemote().createDropBoxAccessor(dropBoxName);
            // The replaced accessor is overwritten in the map without another close call.
            accessors.put(dropBoxName, accessor);
        }
        return accessor;
    }

    private FileSystem createFileSystem(String dropBoxName, String userName) {
        // FOLDERS notation makes the first path segment a DropBox folder name, so "inbox/a.txt"
        // resolves inside folder "inbox".
        return getAccessor(dropBoxName).createFileSystem(userName, DropBoxAccessor.DropBoxPathNotation.FOLDERS);
    }

    @Override
    public List<DropBoxItem> listDropBoxes() {
        List<DropBoxItem> items = new ArrayList<>();
        // Visibility is decided by the manager for this user, so no checkAccessAny runs here.
        for (String name : RuntimeContext.getInstance().getDropBoxManagerRemote().listDropBoxesVisibleBy(getUserName())) {
            DropBox dropBox = RuntimeContext.getInstance().getDropBoxManagerRemote().lookupDropBox(name);
            // A listed name that lookupDropBox no longer resolves is skipped, so the rest of the
            // list is still returned.
            if (dropBox == null) {
                continue;
            }
            DropBoxItem item = new DropBoxItem()
                    .setName(dropBox.getName())
                    .setNodeName(dropBox.getNodeName())
                    .setOwner(dropBox.getOwner())
                    .setDropBox(true);
            // The path of a DropBox item is just its name, which is the first segment that the
            // other endpoints expect.
            item.setPath(dropBox.getName());
            items.add(item);
        }
        return items;
    }

    @Override
    public List<DropBoxItem> list(String dropBoxName, String path) {
        DropBox dropBox = lookupDropBox(dropBoxName);
        // A null path is treated as empty, so both a missing path and "" list the top level.
        String normalizedPath = DropBoxUtils.normalizePath(path != null ? path : "");
        try (FileSystem fileSystem = createFileSystem(dropBoxName, getUserName())) {
            // The top level ("" or ".") is not checked for existence. Any other path must exist,
            // or the call answers 404 instead of returning an empty list.
            if (!DropBoxUtils.isEmptyOrDotPath(normalizedPath) && !fileSystem.exists(normalizedPath)) {
                throw new DropBoxException("Path '" + normalizedPath + "' doesn't exist.").status(DropBoxException.NOT_FOUND_STATUS);
            }
            List<DropBoxItem> items = new ArrayList<>();
            // "." is listed for the top level, and itemPath then has no prefix. Top-level entry
            // "inbox" gets itemPath "inbox"; entry "a.txt" under "inbox/sub" gets
            // "inbox/sub/a.txt".
            for (FileInfo info : fileSystem.list(DropBoxUtils.isEmptyOrDotPath(normalizedPath) ? "." : normalizedPath)) {
                String itemPath = DropBoxUtils.isEmptyOrDotPath(normalizedPath) ? info.getName() : normalizedPath + "/" + info.getName();

                DropBoxItem item = new DropBoxItem()
                        .setName(info.getName())
                        .setNodeName(dropBox.getNodeName())
                        .setOwner(info.getOwner())
                        .setDropBox(false);
                // Prefixing the DropBox name gives the form that download and upload take, e.g.
                // "mybox/inbox/a.txt".
                item.setPath(dropBoxName + "/" + itemPath);
                item.setFile(!info.isDirectory());
                item.setSize(info.getSize());
                // A non-positive modification time leaves lastModified unset instead of formatting
                // time zero.
                if (info.getModificationTime() > 0) {
                    item.setLastModified(AbstractDSLOperation.formatDate(info.getModificationTime()));
                }
                if (info instanceof DropBoxFileInfo) {
                    item.setType(((DropBoxFileInfo) info).getFolderType());
                }
                // A folder of the DropBox gives its limits; -1 stays for unset ones.
                Pair<DropBoxFolder, String> folder = DropBoxUtils.getDropBoxFolderAndPathOrNull(dropBox, itemPath,
                        DropBoxAccessor.DropBoxPathNotation.FOLDERS);
                if (folder.first != null) {
                    // A folder type already taken from DropBoxFileInfo is kept; the folder's
                    // configured type only fills a gap.
                    if (item.getType() == null) {
                        item.setType(folder.first.getType());
                    }
                    item.setExpiration(folder.first.getExpirationMillis());
                    item.setMaxSize(folder.first.getFileSizeLimitInBytes());
                }
                items.add(item);
            }
            return items;
        } catch (IOException exception) {
            // The message carries the path as requested, not the normalized one.
            throw new DropBoxException("Failed to list '" + path + "' of DropBox '" + dropBoxName + "'.", exception);
        }
    }

    @Override
    public void download(String dropBoxName, String path, HttpServletResponse response) {
        // Called only for its 404 and access check. write opens the file system by name again.
        lookupDropBox(dropBoxName);
        write(dropBoxName, DropBoxUtils.normalizePath(path), getUserName(), response);
    }

    @Override
    public void downloadShared(String dropBoxName, String resourceId, HttpServletResponse response) {
        // Looked up directly instead of through lookupDropBox, so the session user's access check
        // is not applied. The share id and its expiry decide instead.
        DropBox dropBox = RuntimeContext.getInstance().getDropBoxManagerRemote().lookupDropBox(dropBoxName);
        if (dropBox == null) {
            throw new DropBoxException("DropBox '" + dropBoxName + "' does not exist.").status(DropBoxException.NOT_FOUND_STATUS);
        }
        DropBoxSharedResources.DropBoxSharedResource resource = dropBox.getSharedResources().getResourceById(resourceId);
        if (resource == null) {
            throw new DropBoxException("Shared resource '" + resourceId + "' of DropBox '" + dropBoxName + "' does not exist.")
                    .status(DropBoxException.NOT_FOUND_STATUS);
        }
        // An expired share gives 403, which tells it apart from the 404 of an unknown id.
        if (resource.isExpired()) {
            throw new DropBoxException("Shared resource '" + resourceId + "' has expired.").status(DropBoxException.FORBIDDEN_STATUS);
        }
        // The resource is read with the rights of the user that shared it.
        write(dropBoxName, resource.getPath(), resource.getUsername(), response);
    }

    /**
     * Writes a file to the response, with the content type that its name gives.
     */
    private void write(String dropBoxName, String path, String userName, HttpServletResponse response) {
        // Opened as userName, which is the session's user for download and the sharing user for
        // shared downloads.
        try (FileSystem fileSystem = createFileSystem(dropBoxName, userName)) {
            // The existence and directory checks (404, then 400) run before any header is set, so
            // an error is not mixed with file headers.
            if (!fileSystem.exists(path)) {
                throw new DropBoxException("File '" + path + "' doesn't exist.").status(DropBoxException.NOT_FOUND_STATUS);
            }
            if (fileSystem.isDirectory(path)) {
                throw new DropBoxException("Path '" + path + "' is a directory.").status(DropBoxException.BAD_REQUEST_STATUS);
            }
            FileInfo info = fileSystem.getInfo(path);
            String fileName = DropBoxUtils.pathGetFilename(path);
            // The MIME type comes from the file name's mapping in the servlet context. An unmapped
            // name, or no context at all, falls back to octet-stream.
            String contentType = servletContext != null ? servletContext.getMimeType(fileName) : null;
            response.setContentType(contentType != null ? contentType : "application/octet-stream");
            // Double quotes are removed so the name cannot close the quoted parameter early, e.g.
            // a"b.txt becomes ab.txt.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
            // The length comes from the file info and is set before streaming, so it must match
            // the bytes copied.
            response.setContentLengthLong(info.getSize());
            // Try-with-resources closes in reverse order, so the input stream closes before the
            // file system that opened it.
            try (InputStream input = fileSystem.open(path)) {
                HTTPUtils.copyStream(input, response.getOutputStream());
            }
        } catch (IOException exception) {
            throw new DropBoxException("Failed to download '" + path + "' of DropBox '" + dropBoxName + "'.", exception);
        }
    }

    @Override
    public List<UploadedFile> upload(String dropBoxName, String path, HttpServletRequest request) {
        // DropBox existence and access are checked before the request body is looked at.
        lookupDropBox(dropBoxName);
        if (!MultipartFormDataHelper.isMultipartFormDataRequest(request)) {
            throw new DropBoxException("Upload should contain multipart form data.").status(DropBoxException.BAD_REQUEST_STATUS);
        }
        String directory = DropBoxUtils.normalizePath(path);
        try (FileSystem fileSystem = createFileSystem(dropBoxName, getUserName())) {
            // The target must be an existing directory; a missing path or a plain file gives 404.
            if (!fileSystem.exists(directory) || !fileSystem.isDirectory(directory)) {
                throw new DropBoxException("Directory '" + directory + "' doesn't exist.").status(DropBoxException.NOT_FOUND_STATUS);
            }
            // The parts are obtained through getOrParseMultiParts with the acceptor configuration
            // from the configurator.
            List<FileItem> items = MultipartFormDataHelper.getOrParseMultiParts(request, dropBoxConfigurator.getAcceptorConfiguration(), -1);
            List<UploadedFile> uploadedFiles = new ArrayList<>();
            for (FileItem item : items) {
                // Plain form fields and file parts without a name are skipped, so a form with no
                // files returns an empty list.
                if (item.isFormField() || item.getName() == null || item.getName().length() == 0) {
                    continue;
                }
                // Only the bare file name is used, so the file stays in the target directory.
                String fileName = new File(item.getName().replace('\\', '/')).getName();
                // With directory "inbox" and a part named C:\docs\a.txt, the backslashes become
                // slashes, the bare name is "a.txt" and the target is "inbox/a.txt".
                String target = directory + "/" + fileName;
                // An existing file stops the upload with 400. Files stored by earlier parts of the
                // same request remain stored.
                if (fileSystem.exists(target)) {
                    throw new DropBoxException("File '" + target + "' already exists.").status(DropBoxException.BAD_REQUEST_STATUS);
                }
                // Both streams are closed after each part, before the next part is read.
                try (InputStream input = item.getInputStream(); OutputStream output = fileSystem.create(target, false)) {
                    HTTPUtils.copyStream(input, output);
                }
                // The returned path carries the DropBox name in front, like the paths that list
                // gives, and the size is the part's size.
                uploadedFiles.add(new UploadedFile(fileName, dropBoxName + "/" + target, item.getSize()));
            }
            return uploadedFiles;
        } catch (IOException exception) {
            throw new DropBoxException("Failed to upload into '" + path + "' of DropBox '" + dropBoxName + "'. Cause: "
                    + exception.getMessage(), exception);
        } finally {
            // Runs after success and after any failure inside the try, so the temporary part files
            // are removed once the upload ends.
            MultipartFormDataHelper.removeTemporaryMultiPartsFiles(request);
        }
    }

    /**
     * Closes the accessors of the session; called when the session is destroyed.
     */
    public synchronized void destroy() {
        // Each close is guarded, so a failing accessor is logged and the others are still closed.
        // The cleared map makes later calls create new accessors.
        for (DropBoxAccessor accessor : accessors.values()) {
            try {
                accessor.close();
            } catch (Exception exception) {
                Trace.logException(this, exception, false);
            }
        }
        accessors.clear();
    }
}
