package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.BaseDirectoryMonitor;
import com.alvitra.lib.evfs.FileChangeListener;
import com.alvitra.lib.evfs.FileSortStrategy;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.file.FileMetaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements monitor that actively control the TFCache folder and pass cache modifications as events to 
 * other subsystem objects.
 */
public class CacheDirectoryMonitor extends BaseDirectoryMonitor {

    // Current and previous scan objects
    private List <File> files;
    /**
     * Filled during a scan and moved into files only when the whole scan succeeds, so a failed
     * scan keeps the previous file objects.
     */
    private List <File> newFiles;

    /**
     * Creates instance of DirectoryMonitor with default parameters and specified directory to scan.
     * @param directory  The directory to scan.
     * @throws IllegalArgumentException Occurs when specified directory is not valid for scanning.
     */
    CacheDirectoryMonitor(final String directory) throws IllegalArgumentException {
        // Recursive scan is on, so nested cache folders are walked.
        super("TFCache directory monitor", directory, true, FileSortStrategy.SERVER_DEFAULT, false);
    }

    /**
     * Initializes snapshot.
     */
    @Override
    protected void initSnapshot() {
        // Both lists are created before getFileObjects runs, because that method clears and fills
        // them.
        files = new ArrayList <File> ();
        newFiles = new ArrayList <File> ();
        snapshot = getFileObjects();
    }

    /**
     * Returns a list of current files and directories in directory 
     * tree starting from root.
     * @param root  The root for files and directories looking up.
     * @return The list of current file objects or null if error occurs.
     */
    @Override
    protected List<FileMetaInfo> getFileObjects(final File root) {
        newFiles.clear();
        // Sizes the list from the previous snapshot, for example 250 entries gives capacity 250;
        // with no snapshot it starts at 10.
        List <FileMetaInfo> result = new ArrayList <FileMetaInfo> (snapshot != null ? snapshot.size() : 10);
        // A null result means the root could not be listed; returning before the swap keeps the
        // last good file list.
        if (getFileObjects(root, result) == null) {
            return null;
        }
        files.clear();
        files.addAll(newFiles);
        return result;
    }

    /**
     * Helper used to look up snapshot entries by path.
     */
    private static class FileStateHelper extends FileMetaInfo {
        /**
         * Reuses one shared instance to build lookup keys, so lookups depend on FileMetaInfo
         * equality by path and are not safe across concurrent scans.
         */
        FileStateHelper update(String path) {
            this.path = path;
            return this;
        }
    }

    private static final FileStateHelper FILE_STATE_HELPER = new FileStateHelper ();

    // Finds a file from the previous scan that is the direct child of parentPath with the given name.
    private File getFile(List<File> files, final String parentPath, final String filename) {
        for (int i = 0; i < files.size(); ++i) {
            File file = files.get(i);
            final String path = file.getPath();
            // Matches a direct child only: for parent "/c" and name "a.jar" the path must be
            // exactly 4 + separator length characters and have the separator right after the
            // parent.
            if (path.length() == parentPath.length() + File.separator.length() + filename.length() && 
                    path.startsWith(parentPath) && 
                    path.indexOf(File.separator, parentPath.length()) == parentPath.length() && 
                    path.endsWith(filename)) {
                return file;
            }
        }
        return null;
    }
    
    /**
     * Returns a list of current files and directories in directory tree starting from root.
     * @param root  The root for files and directories looking up.
     * @param result  The list of file objects to update with current files and directories.     
     * @return The list of current file objects or null if error occurs.       
     */
    private List <FileMetaInfo> getFileObjects(final File root, final List <FileMetaInfo> result) {
        // File.list returns null when root is not a readable directory, which fails the whole
        // scan.
        String filenames [] = root.list();
        if (filenames == null) {
            return null;
        }
        for (String filename : filenames) {
            // Reuses the File object from the previous scan when the same child is found, keeping
            // one instance per path.
            File file = getFile(files, root.getPath(), filename);
            if (file == null) {
                file = new File(root, filename);
            }
            newFiles.add(file);
            final int index = snapshot != null ? snapshot.indexOf(FILE_STATE_HELPER.update(file.getPath())) : -1;
            FileMetaInfo fileState = (index != -1 ? snapshot.get(index) : null);
            // An entry counts as unchanged only if its modification time matches and it was not
            // mid-creation or mid-change; otherwise fresh metadata is built.
            if (fileState != null && fileState.getLastModifiedTime() == file.lastModified() && 
                    fileState.getLastState() != FileState.CREATING && 
                    fileState.getLastState() != FileState.MODIFYING) {
                fileState.setLastState(FileState.STATIC);
                fileState.setSizeDelta(0L);
            } else {
                fileState = new FileMetaInfo(file);
            }
            if (!fileState.isDirectory()) {
                result.add(fileState);
            } else {
                if (notifyDirectories) {
                    result.add(fileState);
                }
                if (recursiveScan) {
                    // The nested result is not checked, so an unreadable subdirectory is skipped
                    // without failing the scan.
                    getFileObjects(file, result);
                }
            }
        }
        return result;
    }

    /**
     * Raises a file change event with a copy of the given file state to all listeners, one event at a time.
     * @param fileState  The set of file/directory properties.
     * @throws Exception If unexpected event occurred.
     */
    @Override
    protected synchronized void raiseEvent(final FileMetaInfo fileState) throws Exception {
        // Each listener receives the same clone, so the snapshot entry stays unchanged by
        // listeners, but listeners share one object.
        FileMetaInfo result = (FileMetaInfo) fileState.clone();
        for (FileChangeListener listener : fileChangeListeners) {
            listener.onChange(result);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logException(final Throwable exc, final boolean showStack) {
        Trace.logException(this, exc, showStack);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void logError(final String message) {
        Trace.logError(this, message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logInfo(final String message) {
        Trace.logInfo(this, message);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void logDebug(final String message) {
        Trace.logDebug(this, message);
    }
}
