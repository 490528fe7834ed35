/*
 * Polls a directory tree and turns differences between successive listings into file change
 * events. Each run() call wraps process(), which lists the tree with getFileObjects and compares
 * that list with the stored snapshot. It raises one FileMetaInfo event per deletion, creation or
 * modification to the FileChangeListeners, then stores the new list as the snapshot and may pass
 * it to snapshot listeners. Files that fail the isFileFree open-and-lock test are kept in CREATING
 * or MODIFYING states across passes until they become free. Passes do nothing until start() is
 * called, and waitProcessingFinished blocks on a flag that run() maintains.
 */
package com.alvitra.lib.evfs;

import com.alvitra.Trace;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.FileEventType;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of file system observer.
 */
public class BaseDirectoryMonitor implements Runnable {
    /**
     * Current physical state of directory.
     */
    protected enum DirectoryState { AVAILABLE, UNAVAILABLE }
    /**
     * Monitor name.
     */
    protected String monitorName;
    /**
     * Watched root directory.
     */
    protected File rootDirectory;
    /**
     * Current directory content.
     */
    protected List<FileMetaInfo> snapshot;

    /**
     * List of external listeners for file change events.
     */
    protected List<FileChangeListener> fileChangeListeners;
    /**
     * Listeners handed the complete new listing at the end of each pass, only while sendSnapshots
     * is true.
     */
    protected List<DirectorySnapshotListener> snapshotListeners;

    /**
     * Result of the root existence check on the last pass; process compares against it so
     * DIRECTORY_AVAILABLE is raised only when a missing root reappears.
     */
    protected DirectoryState state;
    /**
     * Gate for process(): while false, a pass returns at once without scanning or touching the
     * snapshot.
     */
    protected boolean started;
    /**
     * When true, getFileObjects descends into subdirectories and merges their entries into one
     * flat list.
     */
    protected boolean recursiveScan;
    /**
     * When true the initial snapshot is empty, so every file already present is reported as
     * created on the first pass.
     */
    protected boolean existingAsCreated;
    protected boolean sendSnapshots;
    /**
     * Whether directories themselves are listed as entries, in addition to being descended into.
     */
    protected boolean notifyDirectories;
    /** Use locked states and file locking test. */
    protected boolean isLockedStatesEnabled = true;
    /**
     * How to order files in index.
     */
    protected FileSortStrategy sortStrategy = FileSortStrategy.SERVER_DEFAULT;
    /**
     * Busy marker to lock scanning operations.
     */
    private volatile boolean isProcessing;
    /**
     * Monitor for the isProcessing flag; run() notifies it on both entry and exit so
     * waitProcessingFinished rechecks the flag.
     */
    private final Object isProcessingLock = new Object();

    /**
     * Constructs a directory monitor.
     * @param monitorName Watch name.
     * @param dirToWatch Directory path to watch.
     * @param recursiveScan true for recursive scans.
     * @param sortStrategy Files sort strategy.
     * @param existingAsCreated true if current directory will be recorded as list of created files.
     */
    public BaseDirectoryMonitor(String monitorName, String dirToWatch, boolean recursiveScan,
                                FileSortStrategy sortStrategy, boolean existingAsCreated)
                                                throws IllegalArgumentException {
        if(monitorName == null)
            throw new IllegalArgumentException("Name cannot be null.");
        if(dirToWatch == null)
            throw new IllegalArgumentException("Directory cannot be null.");
        this.monitorName = monitorName;
        this.recursiveScan = recursiveScan;
        this.existingAsCreated = existingAsCreated;
        this.sortStrategy = sortStrategy;
        rootDirectory = new File(dirToWatch);
        // A missing path and a path that is a regular file are rejected separately, both with
        // IllegalArgumentException.
        if(!rootDirectory.exists())
            throw new IllegalArgumentException("Directory '" + rootDirectory.getAbsolutePath() + "' does not exist.");
        if(!rootDirectory.isDirectory()) {
            IllegalArgumentException notDirectory =
                    new IllegalArgumentException("'" + rootDirectory.getAbsolutePath() + "' is not a directory.");
            rootDirectory = null;
            throw notDirectory;
        }
        state = DirectoryState.AVAILABLE;
        snapshotListeners = new ArrayList<DirectorySnapshotListener>();
        fileChangeListeners = new ArrayList<FileChangeListener>();
        // Takes the baseline listing now unless existingAsCreated asks for an empty one;
        // notifyDirectories is still false here, so directories stay out until
        // setNotifyDirectories rescans.
        initSnapshot();
        started = false;
        isProcessing = false;
    }

    /**
     * A null from getFileObjects (unlistable directory) leaves snapshot null, and process()
     * retries on its next pass.
     */
    protected void initSnapshot() {
        snapshot = existingAsCreated ? new ArrayList<FileMetaInfo>() : getFileObjects();
    }

    /**
     * Exceptions from process() are logged, not propagated, and the finally block clears
     * isProcessing so waiters are released even after a failure.
     */
    public void run() {
        synchronized (isProcessingLock) {
            isProcessing = true;
            isProcessingLock.notifyAll();
        }
        try {
            process();
        }
        catch(Exception ex) {
            logException(ex, true);
        }
        finally {
            synchronized (isProcessingLock) {
                isProcessing = false;
                isProcessingLock.notifyAll();
            }
        }
    }

    public boolean isNotifyDirectories() {
        return notifyDirectories;
    }

    /**
     * Replaces the baseline with a fresh listing, so changes made since the last pass produce no
     * events.
     */
    public void resetSnapshot() { snapshot = getFileObjects(); }

    /**
     * Rescans only on a real change so the baseline and the next listing agree on whether
     * directories appear; otherwise every directory would be reported as created or deleted.
     */
    public void setNotifyDirectories(boolean notifyDirectories) {
        if(this.notifyDirectories != notifyDirectories) {
            this.notifyDirectories = notifyDirectories;
            snapshot = getFileObjects();
        }
    }

    public boolean isLockedStatesEnabled() {
        return isLockedStatesEnabled;
    }

    /**
     * When disabled, isFileFree always answers true, so files go straight to CREATED or MODIFIED
     * without intermediate states.
     */
    public void setLockedStatesEnabled(boolean lockedStatesEnabled) {
        isLockedStatesEnabled = lockedStatesEnabled;
    }

    /**
     * Starts monitor execution.
     */
    public void start() {
        logDebug("Directory monitor '" + monitorName + "' started.");
        started = true;
    }

    /**
     * Later passes return at once but the snapshot is kept, so changes made while suspended show
     * up on the first pass after start().
     */
    public void suspend() {
        started = false;
    }
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns at once when no pass is active; an interrupt does not end the wait, since the loop
     * waits again until the flag clears.
     */
    public void waitProcessingFinished() {
        synchronized (isProcessingLock) {
            while(isProcessing) {
                try {
                    isProcessingLock.wait();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    public void stop() { }


    public List<FileMetaInfo> getFileObjects() {
        return (rootDirectory != null) ? getFileObjects(rootDirectory) : new ArrayList<FileMetaInfo>();
    }
    /**
     * Keys fresh FileMetaInfo objects by bare file name, so in a recursive scan same-named files
     * in different directories share one key and the later one wins; null when there is no
     * snapshot.
     */
    public synchronized ConcurrentHashMap<String, FileMetaInfo> getWatchList() {
        if(snapshot == null)
            return null;
        ConcurrentHashMap<String, FileMetaInfo> map = new ConcurrentHashMap<String, FileMetaInfo>(snapshot.size());
        for(FileMetaInfo fileState : snapshot)
            map.put(fileState.getName(), new FileMetaInfo(new File(fileState.getPath())));
        return map;
    }

    /**
     * A null from File.list here or in any subdirectory makes the whole result null, which callers
     * treat as an I/O failure.
     */
    protected List<FileMetaInfo> getFileObjects(File directory) {
        List<FileMetaInfo> array = new ArrayList<FileMetaInfo>();
        String list[] = directory.list();
        if(list != null) {
            String str;
            for (String file : list) {
                str = directory.getAbsolutePath() + "/" + file;
                File newFile = new File(str);
                if (newFile.isFile()) {
                    FileMetaInfo fileObject = new FileMetaInfo(newFile);
                    array.add(fileObject);
                } else if (newFile.isDirectory()) {
                    if (notifyDirectories) {
                        FileMetaInfo fileObject = new FileMetaInfo(newFile);
                        array.add(fileObject);
                    }
                    if (recursiveScan) {
                        List<FileMetaInfo> subContent = getFileObjects(newFile);
                        if (subContent == null)
                            return null;
                        else
                            array.addAll(subContent);

                    }
                }
            }
            // Only MODIFICATION_TIME reorders, oldest first; other strategies keep File.list
            // order. Each level sorts its merged list, so the top-level result is fully ordered.
            switch (sortStrategy) {
                case MODIFICATION_TIME:
                    Collections.sort(array, new Comparator<FileMetaInfo>() {
                        @Override
                        public int compare(FileMetaInfo o1, FileMetaInfo o2) {
                            return (new Long(o1.getLastModifiedTime())).compareTo(o2.getLastModifiedTime());
                        }
                    });
                    break;
            }
            return array;
        }
        return null;
    }

    /**
     * Order matters: recover the snapshot, check the root, report deletions from the old list,
     * then creations and modifications from the new list, and only then store the new list as the
     * baseline.
     */
    public void process() throws Exception {
        if(!started)
            return;
        if(snapshot == null) {
            // With existingAsCreated this yields an empty list, so the comparison below reports
            // every present file as new.
            initSnapshot();
            if(snapshot == null) {
                Trace.logError(this, "Failed to initialize files snapshot due to I/O errors.");
                return;
            }
        }
        if(isLockedStatesEnabled)
            logDebug("'" + monitorName + "' is looking for updates...");
        // Check root directory availability
        File file = new File(rootDirectory.getPath());
        // While the root is missing, DIRECTORY_UNAVAILABLE is raised on every pass and the
        // snapshot is untouched, so files are later compared with the pre-outage baseline.
        if(!file.exists()) {
            // Directory does not exist: mark it as unavailable and notify listeners.
            state = DirectoryState.UNAVAILABLE;
            FileMetaInfo fileObject = new FileMetaInfo(file);
            fileObject.setEventType(FileEventType.DIRECTORY_UNAVAILABLE);
            raiseEvent((fileObject));
            logDebug("'" + monitorName + "' looking for updates finished (root directory not found).");
            return;
        }
        else {
            if(state == DirectoryState.UNAVAILABLE) {
                // Directory is back: mark it as available and notify listeners.
                state = DirectoryState.AVAILABLE;
                FileMetaInfo fileObject = new FileMetaInfo(file);
                fileObject.setEventType(FileEventType.DIRECTORY_AVAILABLE);
                raiseEvent((fileObject));
            }
        }

        // Process files
        List<FileMetaInfo> newSnapshot = getFileObjects();
        // An unlistable tree aborts the pass before any file event, keeping the old baseline for
        // the next attempt.
        if(newSnapshot == null) {
            Trace.logError(this, "Failed to get new files snapshot due to I/O errors.");
            return;
        }
        FileMetaInfo oldFileObject;
        // 1. Deleted files?
        for(FileMetaInfo fileObject : snapshot) {
            // Membership relies on FileMetaInfo equality; the deleted entry is the old object, so
            // its delta is minus its last known size, e.g. a 120-byte file gives -120.
            if(!newSnapshot.contains(fileObject)) {
                logDebug("Deleted file '" + fileObject.getAbsoluteFileName() +  "' detected.");
                fileObject.setLastState(FileState.DELETED);
                fileObject.setSizeDelta(-fileObject.getSize());
                raiseEvent((fileObject));
            }
        }
        // 2. New and modified files?
        int idx;
        for(FileMetaInfo fileObject : newSnapshot) {
            idx = snapshot.indexOf(fileObject);
            oldFileObject = (idx != -1) ? snapshot.get(idx) : null;
            // The state set on each new object survives to the next pass because newSnapshot
            // becomes the baseline; that is how CREATING and MODIFYING persist until the file is
            // free.
            if(oldFileObject != null) {
                // File is in previous list -> must be processed.
                if(oldFileObject.getLastState() == FileState.CREATING) {
                    // File, that is still creating: check is it done
                    if(isFileFree(fileObject)) {
                        // Check done - fire created event
                        logDebug("New file '" + fileObject.getAbsoluteFileName() + "' detected.");
                        // A file first seen busy is reported CREATED once free; the delta is
                        // growth since the last pass, e.g. 100 bytes then 150 gives 50.
                        fileObject.setLastState(FileState.CREATED);
                        fileObject.setSizeDelta(fileObject.getSize() - oldFileObject.getSize());
                        raiseEvent((fileObject));
                    }
                    else {
                        logDebug("File '" + fileObject.getAbsoluteFileName() + "' is still creating...");
                        // File is still creating. Indicate its state.
                        fileObject.setLastState(FileState.CREATING);
                    }
                }
                else {
                    // Did its time status modify?
                    if(oldFileObject.getLastModifiedTime() != fileObject.getLastModifiedTime()) {
                        // A new timestamp on a free file is a finished modification; if busy,
                        // MODIFYING is raised only the first pass it is seen busy and later busy
                        // passes stay silent.
                        if(isFileFree(fileObject)) {
                            logDebug("Modified file '" + fileObject.getAbsoluteFileName() +  "' detected.");
                            fileObject.setLastState(FileState.MODIFIED);
                            fileObject.setSizeDelta(fileObject.getSize() - oldFileObject.getSize());
                            raiseEvent((fileObject));
                        }
                        else {
                            fileObject.setLastState(FileState.MODIFYING);
                            if(oldFileObject.getLastState() != FileState.MODIFYING) {
                                // This is a first occurrence - indicate that file
                                // is being modified, then wait loop...
                                logDebug("Modifying file '" + fileObject.getAbsoluteFileName() +  "' detected.");
                                fileObject.setSizeDelta(fileObject.getSize() - oldFileObject.getSize());
                                raiseEvent((fileObject));
                            }
                        }
                    }
                    else {
                        // Same case as above but second or subsequent event.
                        if(oldFileObject.getLastState() == FileState.MODIFYING) {
                            // Timestamp unchanged but the previous pass left the file busy: retest
                            // and report MODIFIED once free, with the size compared to the
                            // previous pass only.
                            if(isFileFree(fileObject)) {
                                logDebug("Modified file '" + fileObject.getAbsoluteFileName() +  "' detected.");
                                fileObject.setLastState(FileState.MODIFIED);
                                fileObject.setSizeDelta(fileObject.getSize() - oldFileObject.getSize());
                                raiseEvent((fileObject));
                            }
                            else
                                // file is still being modified, exit for another pass.
                                fileObject.setLastState(FileState.MODIFYING);
                        }
                    }
                }
            }
            else {
                // We should check that this is not a duplicate object element
                // which was generated during initial full-directory scan
                if(!snapshot.contains(fileObject)) {
                    // Suppose that this is new file.
                    if(isFileFree(fileObject)) {
                        // Unknown files get a delta equal to their whole size; busy ones are
                        // raised as CREATING and reported again as CREATED by the branch above
                        // once free.
                        logDebug("New file '" + fileObject.getAbsoluteFileName() +  "' detected.");
                        fileObject.setLastState(FileState.CREATED);
                        fileObject.setSizeDelta(fileObject.getSize());
                        raiseEvent((fileObject));
                    }
                    else {
                        logDebug("Creating file '" + fileObject.getAbsoluteFileName() +  "' detected.");
                        fileObject.setLastState(FileState.CREATING);
                        fileObject.setSizeDelta(fileObject.getSize());
                        raiseEvent((fileObject));
                    }
                }
            }
        }
        // Only reached when every listener call succeeded; an exception from raiseEvent keeps the
        // old baseline, so the same changes are detected again next pass.
        snapshot = newSnapshot;
        sendSnapshot(snapshot);
    }


    protected void sendSnapshot(List<FileMetaInfo> snapshot) {
        if(isSendSnapshots())  {
            for(DirectorySnapshotListener listener : snapshotListeners)
                listener.onEvent(snapshot);
        }
    }

    /**
     * Adds new listener to notification list.
     * @param listener Listener to be added to view list.
     * @return true if listener successfully added to current watcher.
     */
    public boolean addListener(FileChangeListener listener) {
        // Listeners are called in insertion order; adding one twice makes it receive each event
        // twice.
        return fileChangeListeners.add(listener);
    }
    /**
     * Remove listener from notification list.
     * @param listener Listener to be removed.
     * @return true if listener was successfully removed.
     */
    public boolean removeListener(FileChangeListener listener) {
        return fileChangeListeners.remove(listener);
    }
    protected boolean addListener(DirectorySnapshotListener listener) {
        return snapshotListeners.add(listener);
    }
    protected boolean removeListener(DirectorySnapshotListener listener) {
        return snapshotListeners.remove(listener);
    }


    /**
     * Checks is file still in use.
     * @param fileObject File object to be checked.
     * @return true if file object is free (i.e. is not locked and available for read/write operations).
     */
    protected boolean isFileFree(FileMetaInfo fileObject) {
        // Directories and disabled locking always count as free, so they never enter CREATING or
        // MODIFYING.
        if(!isLockedStatesEnabled || fileObject.isDirectory())
            return true;
        boolean returnValue;
        RandomAccessFile raf = null;
        FileLock lock = null;
        try {
            // Any exception from opening read-write, reading the first byte or trying the lock
            // makes the file count as busy.
            raf = new RandomAccessFile(fileObject.getAbsoluteFileName(), "rw");
            // Is file still copying?
            if(fileObject.getSize() > 0)
                raf.read();
            FileChannel channel = raf.getChannel();
            lock = channel.tryLock();
            returnValue = true;
        }
        catch(Exception e) {
            returnValue = false;
        }
        finally {
            // Lock and handle are released on every path; failures while releasing are logged and
            // do not change the result.
            if(lock != null) {
                try {
                    lock.release();
                }
                catch(IOException ex) {
                    logException(ex, true);
                }
            }
            if(raf != null) {
                try {
                    raf.close();
                }
                catch(IOException ex) {
                    logException(ex, true);
                }
            }
        }
        return returnValue;
    }
    /**
     * Raises new File changed event.
     * @param state Modified file object.
     */
    protected synchronized void raiseEvent(FileMetaInfo state) throws Exception {
        // Listeners run synchronously in registration order; an exception from one skips the rest
        // and propagates out of process().
        for(FileChangeListener listener : fileChangeListeners)
            listener.onChange(state);
    }
    /**
     * Raises new File change advisory.
     * @param state Modified file object.
     */
    protected synchronized void raiseAdvisory(FileMetaInfo state) throws DatagramFactoryException, SecurityViolationException, SDOException {

    }


    public String getRootDirectory() {
        return rootDirectory.getAbsolutePath();
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setSendSnapshots(boolean sendSnapshots) {
        this.sendSnapshots = sendSnapshots;
    }
    public boolean isSendSnapshots() { return sendSnapshots; }

    protected void logException(Throwable exception, boolean printStackTrace) { Trace.logException(this, exception, printStackTrace); }
    protected void logError(String text) { Trace.logError(this, text); }
    protected void logInfo(String text) { Trace.logInfo(this, text); }
    protected void logDebug(String text) { Trace.logDebug(this, text); }
}
