/*
 * Wraps a DropBoxFileSystemImpl, forwards each file-system call to it, and emits a drop box
 * notification after calls that create, change, open or delete content. Read-only queries, owner
 * and permission changes, and renameInternal pass straight through with no notification. Each
 * notification carries a FileInfo looked up after the operation, except for delete, which captures
 * it beforehand. For streams from create, append and openForWrite, one notification fires when the
 * stream is opened and a second fires from an on-close callback once writing ends.
 * withDisabledNotifications hands back the wrapped delegate so callers can act on the drop box
 * without notifications.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.Trace;
import com.alvitra.ds.persist.RandomAccessInputStream;
import com.alvitra.lib.fs.client.AbstractFileSystem;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

public class DropBoxFileSystemWithNotifications extends AbstractFileSystem implements DropBoxFileSystem, AccessibleObject {
    /**
     * Delegate that performs every operation. It also supplies the drop box, fabric connection and
     * username used in notifications.
     */
    private DropBoxFileSystemImpl dropBoxFileSystemImpl;
    /**
     * Gates every notification in the FileInfo overload of sendDropBoxNotification. It is set to
     * true in the constructor.
     */
    private boolean notificationsEnabled;

    public DropBoxFileSystemWithNotifications(DropBoxFileSystemImpl fileSystem) {
        dropBoxFileSystemImpl = fileSystem;
        notificationsEnabled = true;
    }

    @Override
    public void open() throws IOException {
        dropBoxFileSystemImpl.open();
    }

    @Override
    public void close() throws IOException {
        dropBoxFileSystemImpl.close();
    }

    @Override
    public URI getPathURI(String path) throws IOException {
        return dropBoxFileSystemImpl.getPathURI(path);
    }


    @Override
    public FileInfo getInfo(String path) throws IOException {
        return dropBoxFileSystemImpl.getInfo(path);
    }


    @Override
    public List<FileInfo> list(String path, boolean hidden) throws IOException {
        return dropBoxFileSystemImpl.list(path, hidden);
    }

    @Override
    public List<DropBoxFileInfo> listDropBox(String path, boolean hidden) throws IOException {
        return dropBoxFileSystemImpl.listDropBox(path, hidden);
    }


    @Override
    public void mkdir(String path, FilePermissions permissions) throws IOException {
        dropBoxFileSystemImpl.mkdir(path, permissions);
        // Runs only after mkdir returns, so a failed mkdir throws before any notification is sent.
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.MKDIR, path);
    }

    @Override
    public String createTempFile(String prefix, String suffix, String tempDir) throws IOException {
        String tempFileFullPath = dropBoxFileSystemImpl.createTempFile(prefix,suffix, tempDir);
        // Reports the full path returned by the delegate, because the caller only knows the
        // prefix, suffix and directory.
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.CREATE_TMP_FILE, tempFileFullPath);
        return tempFileFullPath;
    }

    @Override
    public void createNewFile(String path, FilePermissions permissions) throws IOException {
        dropBoxFileSystemImpl.createNewFile(path, permissions);
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.CREATE_NEW_FILE, path);
    }


    @Override
    public OutputStream create(String path, boolean createInitial, FilePermissions permissions, int bufferSize ) throws IOException {
        OutputStream outputStream = dropBoxFileSystemImpl.create(path, createInitial, permissions, bufferSize);
        ((OutputStreamAccessibleObject)outputStream).setOnCloseCallback(() -> {
            sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.FILE_CREATED, path);
        });
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.CREATE_NEW_FILE, path);
        return outputStream;
    }

    @Override
    public OutputStream append(String path, int bufferSize ) throws IOException {
        OutputStream outputStream = dropBoxFileSystemImpl.append(path, bufferSize);
        ((OutputStreamAccessibleObject)outputStream).setOnCloseCallback(() -> {
            sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.FILE_APPENDED, path);
        });
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.OPEN_FOR_APPEND, path);
        return outputStream;
    }


    @Override
    public boolean delete(String path, boolean recursive) throws IOException {
        // FileInfo must be read before deleting, because afterwards the path no longer resolves. A
        // lookup failure is swallowed so the delete still runs, and it then sends no notification.
        FileInfo fileInfo = null;
        try {
            fileInfo = dropBoxFileSystemImpl.getInfo(path);
        } catch (Exception e) {

        }
        boolean result = dropBoxFileSystemImpl.delete(path, recursive);
        if (fileInfo != null) {
            // Uses the FileInfo overload directly, since a path lookup would fail now that the
            // entry is gone.
            sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.DELETE, fileInfo);
        }
        return result;
    }



    @Override
    public boolean exists(String path) throws IOException {
        return dropBoxFileSystemImpl.exists(path);
    }

    @Override
    public boolean isFile(String path) throws IOException {
        return dropBoxFileSystemImpl.isFile(path);
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        return dropBoxFileSystemImpl.isDirectory(path);
    }


    @Override
    public InputStream open(String path, int bufferSize ) throws IOException {
        InputStream inputStream = dropBoxFileSystemImpl.open(path, bufferSize);
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.OPEN_FOR_READ, path);
        return inputStream;
    }

    @Override
    public RandomAccessInputStream openForRandomRead(String path, int bufferSize) throws IOException {
        RandomAccessInputStream inputStream = dropBoxFileSystemImpl.openForRandomRead(path, bufferSize);
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.OPEN_FOR_READ, path);
        return inputStream;
    }

    @Override

    public OutputStream openForWrite(String path, int bufferSize ) throws IOException {
        OutputStream outputStream = dropBoxFileSystemImpl.openForWrite(path, bufferSize);
        ((OutputStreamAccessibleObject)outputStream).setOnCloseCallback(() -> {
            sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.FILE_APPENDED, path);
        });
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.OPEN_FOR_WRITE, path);
        return outputStream;
    }

    @Override
    public void writeFileFromInputStream(String path, InputStream inputStream, int bufferSize) throws IOException {
        dropBoxFileSystemImpl.writeFileFromInputStream(path, inputStream, bufferSize);
        // The whole write finishes inside the delegate call, so a single notification follows it.
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.FILE_CREATED, path);
    }

    @Override

    public void copy(String srcPath, String destPath) throws IOException {
        dropBoxFileSystemImpl.copy(srcPath, destPath);
        // Only the destination is reported; the source path is not part of the notification.
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.COPY, destPath);
    }

    @Override

    public void rename(String oldPath, String newPath) throws IOException {
        dropBoxFileSystemImpl.rename(oldPath, newPath);
        // Reports the new path, the only one that still resolves after the rename.
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.RENAME, newPath);
    }

    @Override
    public void renameInternal(String oldPath, String newPath) throws IOException {
        // Unlike rename, this sends no notification.
        dropBoxFileSystemImpl.renameInternal(oldPath, newPath);
    }

    @Override

    public void move(String srcPath, String destPath) throws IOException {
        dropBoxFileSystemImpl.move(srcPath, destPath);
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.MOVE, destPath);
    }

    @Override

    public void setOwner(String path, String owner, String group) throws IOException {
        dropBoxFileSystemImpl.setOwner(path, owner, group);
    }


    @Override

    public void setPermissions(String path, FilePermissions permissions) throws IOException {
        dropBoxFileSystemImpl.setPermissions(path, permissions);
    }

    @Override
    public boolean isLocal() {
        return dropBoxFileSystemImpl.isLocal();
    }

    @Override
    public long truncate(String dropBoxPath, long size) throws IOException {
        long result = dropBoxFileSystemImpl.truncate(dropBoxPath, size);
        // Notifies only after truncate returns, so the FileInfo reflects the truncated size.
        sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType.TRUNCATE, dropBoxPath);
        return result;
    }

    /**
     * Path overload: resolves the path to a FileInfo and sends nothing if the lookup returns null.
     * An IOException is logged and not rethrown, so an operation that already succeeded is not
     * reported to its caller as failed.
     */
    protected void sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType operationType, String path) {
        try {
            FileInfo info = dropBoxFileSystemImpl.getInfo(path);
            if (info != null) {
                sendDropBoxNotification(operationType, info);
            }
        } catch (IOException e) {
            Trace.logError(this, "Failed to get FileInfo for DropBox notification for DropBox " + dropBoxFileSystemImpl.getDropBoxImpl().getDropBox().getName()
                    + " and path " + path + ".");
        }

    }

    protected void sendDropBoxNotification(DropBoxNotificationUtils.DropBoxOperationType operationType, FileInfo fileInfo) {
        if (notificationsEnabled) {
            // Sends nothing when notifications are disabled. Otherwise it passes the fabric
            // connection, drop box, username, an empty string, the operation type and the
            // FileInfo.
            DropBoxNotificationUtils.sendDropBoxNotification(
                    dropBoxFileSystemImpl.getDropBoxImpl().getFabricConnection(),
                    dropBoxFileSystemImpl.getDropBoxImpl().getDropBox(),
                    dropBoxFileSystemImpl.getUsername(),
                    "",
                    operationType,
                    fileInfo);
        }
    }


    @Override
    public AccessibleObjectProxy getProxy() {
        // Builds a new proxy on each call.
        return new DropBoxFileSystemProxy();
    }

    @Override
    public String getFullOsPath(String path) throws IOException {
        return dropBoxFileSystemImpl.getFullOsPath(path);
    }

    /**
     * Unwraps only this wrapper type. Any other FileSystem is returned unchanged, so callers can
     * pass any instance.
     */
    public static FileSystem withDisabledNotifications(FileSystem fileSystem) {
        if (fileSystem instanceof DropBoxFileSystemWithNotifications) {
            return ((DropBoxFileSystemWithNotifications) fileSystem).dropBoxFileSystemImpl;
        } else {
            return  fileSystem;
        }
    }
}
