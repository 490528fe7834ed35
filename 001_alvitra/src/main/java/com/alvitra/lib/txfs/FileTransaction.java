package com.alvitra.lib.txfs;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.lib.txfs.actions.CopyFileAction;
import com.alvitra.lib.txfs.actions.CreateFileAction;
import com.alvitra.lib.txfs.actions.DeleteFileAction;
import com.alvitra.lib.txfs.actions.FileAction;
import com.alvitra.lib.txfs.actions.MoveFileAction;
import com.alvitra.lib.txfs.actions.OpenFileAction;
import com.alvitra.lib.txfs.actions.RenameFileAction;
import com.alvitra.lib.txfs.actions.RenameFolderAction;
import com.alvitra.lib.txfs.exceptions.CommitException;
import com.alvitra.lib.txfs.exceptions.ResourceException;
import com.alvitra.lib.txfs.exceptions.RollbackException;
import com.alvitra.lib.txfs.exceptions.TransactionException;
import com.alvitra.lib.txfs.utils.FileLog;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a transaction. A transaction allows to do several actions with files and commit/rollback the
 * results. Operations are the following:
 * <ul>
 *     <li>Begin a transaction ({@link #begin}).</li>
 *     <li>Copy a file or a folder ({@link #copyFolder} / {@link #copy}).</li>
 *     <li>Move a file or a folder ({@link #moveFolder} / {@link #moveFile}).</li>
 *     <li>Rename a file or a folder ({@link #renameFolder} / {@link #rename}).</li>
 *     <li>Create a new file ({@link #create} / {@link #createFileStream}).</li>
 *     <li>Delete a file or a folder ({@link #delete}).</li>
 * </ul>
 * Steps (2)-(6) could be performed in any order.
 *
 * <p>
 * Next, a transaction could be committed ({@link #commit()} or {@link #commit(boolean)}).
 * Committing a transaction means actually performing the operations requested during the transaction execution.
 * It is possible to cancel the commit ({@link #cancel(boolean)}), no operations will be performed after that.
 * <p>
 * During the commit, each performed operation is written to the transaction log. If something goes wrong during
 * the commit, the transaction can be rolled back ({@link #rollback()}) or, if it is suspended, recovered
 * ({@link #recover()}).
 * <p>
 * A transaction created with {@link #FileTransaction(String, long, int)} is suspendable and auto-recoverable. This
 * means that in case of an error during the commit, a recovery (roll forward) is scheduled after the recovery period
 * until the maximum number of attempts is reached. After that a rollback is scheduled.
 * <p>
 * If something goes wrong during a rollback, the rollback is scheduled again. {@link #stop()} aborts it and leaves
 * the transaction in the DIRTY state.
 *
 * <h2>Transaction log</h2>
 * <p>
 * The log is written into the <tt>${working_dir}/tx_name_timestamp_guid.log</tt> file.
 * The name part is present only if the file transaction name is given. The log may be deleted on commit
 * ({@link #setAutoDeleteLog(boolean)}) or with {@link #deleteLog()}.
 */
public class FileTransaction {
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(4);
    private TransactionState state;
    private List<FileAction> actions;
    private String workDir;


    /**
     * actions left to do
     */
    private List<FileAction> remainingActions;
    private List<FileAction> performedActions;

    private List<FileAction> remainingToFinishActions;
    private List<FileAction> finishedActions;

    /**
     * action being performed (action() or finish()), or already performed (isPerformed)
     */
    private FileAction currentAction;

    private boolean suspendable;

    private boolean autoRecovery;
    private long recoveryPeriod;
    private int maxAttempts;
    private int attempt;

    /**
     * transaction id
     */
    private String guid;

    private Logger log;

    protected Future<Boolean> txfsExecution;

    private boolean canceled = false;

    private FileTransactionStateAdvisoryListener listener;

    private String name;

    private boolean autoDeleteLog = false;
    private String logDir;
    private Runnable afterCleanUpTrigger;

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public FileTransaction(final String workDir) {
        this(workDir, false);
    }

    public FileTransaction(final String workDir, final boolean suspendable) {
        Trace.logDebug(this, suspendable ? "Creating suspendable transaction..." :"Creating transaction...");
        if (workDir == null)
            throw new IllegalArgumentException("Working directory is null");

        final File f = new File(workDir);
        // mkdirs() returns false when the directory already exists, so isDirectory() is checked
        // too. Only a path that is not a directory and cannot be created is refused.
        final boolean dirsCreated = f.mkdirs();
        if (!dirsCreated && !f.isDirectory()) {
            throw new IllegalArgumentException("Working directory should be a directory");
        }

        this.suspendable = suspendable;
        this.workDir = f.getPath();
        this.state = TransactionState.NONE;
        this.actions = new ArrayList<>();
        Trace.logDebug(this, "Created transaction...");
    }

    public FileTransaction(final String workDir, final long recoveryPeriod, final int maxAttempts) {
        this(workDir, true);
        Trace.logDebug(this, "Created a suspendable, auto-recoverable file transaction...");
        // Zero is allowed for both, despite the messages. A zero period retries at once, and zero
        // attempts means the first failure schedules a rollback.
        if (recoveryPeriod < 0)
            throw new IllegalArgumentException("Recovery period must be a positive number.");
        if (maxAttempts < 0)
            throw new IllegalArgumentException("Number of attempts must be greater than 0.");

        this.autoRecovery = true;
        this.recoveryPeriod = recoveryPeriod;
        this.maxAttempts = maxAttempts;
        this.attempt = 0;
        Trace.logDebug(this, "Created transaction...");
    }

    /**
     * Starts a transaction.
     */
    public synchronized void begin() {
        begin(null);
    }

    /**
     * Starts a transaction. Given name will be used in transaction log to identify a transaction (log file name).
     *
     * @param name transaction name
     */
    public synchronized void begin(final String name) {
        this.name = name;
        Trace.logDebug(this, "Beginning transaction...");
        // A transaction can begin only once; a second begin, even after a commit, throws.
        if (this.state != TransactionState.NONE) {
            throw new IllegalStateException("Transaction is already started. Current transaction state is: " + this.state.toString());
        }

        this.guid = UUID.randomUUID().toString();

        // The timestamp and random UUID keep log files unique even for transactions with the same
        // name in one working directory.
        this.logDir = workDir + "/tx_" + (this.name != null ? this.name + "_" : "") + System.currentTimeMillis() + "_" + guid + ".log";
        this.log = new FileLog(logDir);
        log.logInfo("begin");
        this.setState(TransactionState.STARTED);
        Trace.logDebug(this, "Transaction " + guid + " started (began).");
    }

    /**
     * Prepares a delete resource request (e.g. delete a file or a folder).
     *
     * @param fileName an absolute path to a file or a folder
     **/
    public synchronized void delete(final String fileName) {
        this.checkStarted();
        this.addAction(new DeleteFileAction(guid, this.getLogDir(), fileName));
        Trace.logDebug(this, "Transaction " + guid + ": delete resource: '" + fileName + "'...");
    }

    /**
     * Prepares a copy resource request (e.g. copy a file or directory).
     *
     * @param srcFileName absolute path to a file or a directory which should be copied
     * @param dstFileName absolute path to a destination
     */
    public synchronized void copy(final String srcFileName, final String dstFileName) {
        this.copy(srcFileName, dstFileName, true);
    }

    /**
     * Prepares a copy resource request (e.g. copy a file or directory).
     *
     * @param srcFileName absolute path to a file or a directory which should be copied
     * @param dstFileName absolute path to a destination
     * @param isOverwrite overwrites a (destination) folder if set to true
     */
    public synchronized void copy(final String srcFileName, final String dstFileName, final boolean isOverwrite) {
        this.checkStarted();
        this.addAction(new CopyFileAction(guid, this.getLogDir(), srcFileName, dstFileName, isOverwrite));
        Trace.logDebug(this, "Transaction " + guid + ": copy resource from: '" + srcFileName + "' to: '" + dstFileName + "'...");
    }

    /**
     * Prepares a move resource request (e.g. rename a file or move file into another directory). Overwrites by default.
     *
     * @param srcFileName absolute path to a file or a folder which should be moved/renamed
     * @param dstFileName absolute path to a resource
     */
    public synchronized void moveFile(final String srcFileName, final String dstFileName) {
        this.moveFile(srcFileName, dstFileName, true);
    }

    /**
     * Prepares a rename folder request.
     *
     * @param folderPath path to the folder
     * @param newName    new name for the folder
     */
    public synchronized void renameFolder(final String folderPath, final String newName) {
        this.checkStarted();
        this.addAction(new RenameFolderAction(guid, folderPath, newName));
        Trace.logDebug(this, "Transaction " + guid + ": prepare resource rename '" + folderPath + "' to name '" + newName + "'...");
    }

    /**
     * Prepares a move resource request for every file of a folder. The source folder is deleted on clean-up.
     *
     * @param srcFolderName absolute path to a folder which should be moved
     * @param dstPath       destination folder path
     */
    public synchronized void moveFolder(final String srcFolderName, final String dstPath) {
        this.checkStarted();
        final File srcFile = new File(srcFolderName);
        // The files are listed now, while preparing. Files added to the folder later are neither
        // moved nor copied.
        final Collection<File> files = FileUtils.listFiles(srcFile, null, true);
        for (final File file : files) {
            final String relPath = srcFile.toURI().relativize(file.toURI()).getPath();
            // The destination keeps the source folder's name: moving /a/src with /b gives
            // /b/src/... for each relative path.
            final String dstFile = StringUtils.appendIfMissing(dstPath, "/") + srcFile.getName() + "/" + relPath;
            this.addAction(new MoveFileAction(guid, this.getLogDir(), file.getPath(), dstFile, true));
        }

        // Only one trigger is kept. A second moveFolder in the same transaction replaces it, so
        // only the last source folder is deleted on clean-up.
        afterCleanUpTrigger = () -> {
            try {
                // The folder is deleted only when every moved file is gone. Any file left in it
                // makes clean-up throw, and the folder stays.
                if (!srcFile.isDirectory()) {
                    throw new ResourceException(srcFile + " is not a folder");
                }
                if (!FileUtils.listFiles(srcFile, null, true).isEmpty()) {
                    throw new ResourceException("Folder " + srcFile + " contains files");
                }

                FileUtils.deleteDirectory(srcFile);
            } catch (Exception e) {
                throw new ResourceException("Cannot delete the folder", e);
            }
        };

        Trace.logDebug(this, "Transaction " + guid + ": prepare resource move from '" + srcFolderName + "' to '" + dstPath + "'...");
    }

    /**
     * Prepares a copy resource request for every file of a folder.
     *
     * @param srcFolderName absolute path to a folder with files which should be copied
     * @param dstPath       destination folder absolute path
     */
    public synchronized void copyFolder(final String srcFolderName, final String dstPath) {
        this.checkStarted();
        final File srcFile = new File(srcFolderName);
        final Collection<File> files = FileUtils.listFiles(srcFile, null, true);
        for (final File file : files) {
            final String relPath = srcFile.toURI().relativize(file.toURI()).getPath();
            final String dstFile = StringUtils.appendIfMissing(dstPath, "/") + srcFile.getName() + "/" + relPath;
            this.addAction(new CopyFileAction(guid, this.getLogDir(), file.getPath(), dstFile, true));
        }
        Trace.logDebug(this, "Transaction " + guid + ": prepare resource copy from '" + srcFolderName + "' to '" + dstPath + "'...");
    }

    /**
     * Prepares a move resource request (e.g. rename a file or move file into another directory).
     *
     * @param srcFileName absolute path to a file or a folder which should be moved/renamed
     * @param dstFileName absolute path to a destination
     * @param isOverwrite overwrites a destination folder if set to true
     */
    public synchronized void moveFile(final String srcFileName, final String dstFileName, final boolean isOverwrite) {
        this.checkStarted();
        this.addAction(new MoveFileAction(guid, this.getLogDir(), srcFileName, dstFileName, isOverwrite));
        Trace.logDebug(this, "Transaction " + guid + ": prepare resource move from '" + srcFileName + "' to '" + dstFileName + "'...");
    }

    /**
     * Prepares a rename resource request (e.g. rename a file). Overwrites by default.
     *
     * @param srcFileName absolute path to a file which should be renamed
     * @param dstFileName new absolute file name
     */
    public synchronized void rename(final String srcFileName, final String dstFileName) {
        this.rename(srcFileName, dstFileName, true);
    }

    /**
     * Prepares a rename resource request (e.g. rename a file).
     *
     * @param srcFileName absolute path to a file which should be renamed
     * @param dstFileName new absolute file name
     * @param isOverwrite overwrites a destination folder if set to true
     */
    public synchronized void rename(final String srcFileName, final String dstFileName, final boolean isOverwrite) {
        this.checkStarted();
        this.addAction(new RenameFileAction(guid, this.getLogDir(), srcFileName, dstFileName, isOverwrite));
        Trace.logDebug(this, "Transaction " + guid + ": prepare resource rename from '" + srcFileName + "' to '" + dstFileName + "'...");
    }

    /**
     * Prepares a create resource request (e.g. create a file).
     *
     * @param fileName a new file absolute path
     * @return a new create file action
     */
    private CreateFileAction createFile(final String fileName, final boolean overwrite) {
        this.checkStarted();
        final CreateFileAction createFileAction = new CreateFileAction(guid, this.getLogDir(), fileName, overwrite);
        this.addAction(createFileAction);
        Trace.logDebug(this, "Transaction " + guid + ": create resource '" + fileName + "'...");
        return createFileAction;
    }

    /**
     * Prepares a create resource request (e.g. create a file).
     *
     * @param fileName a new file absolute path
     * @return an output stream for writing data into a new file
     */
    public synchronized OutputStream createFileStream(final String fileName, final boolean overwrite) {
        final CreateFileAction createFileAction = createFile(fileName, overwrite);
        try {
            return createFileAction.getOutputStream();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops the running execution and marks the transaction as DIRTY.
     *
     * @param cleanUp flag to clean up the transaction
     */
    public void abort(final boolean cleanUp) {
        // stop the execution
        if (this.txfsExecution != null) {
            // cancel(true) interrupts the worker. The commit loops see this only between actions
            // and stop quietly.
            this.txfsExecution.cancel(true);
        }
        if (cleanUp) {
            cleanUpTransaction();
        }
        this.setState(TransactionState.DIRTY);
    }


    /**
     * Cancels the transaction. Use {@link #isCanceled()} to track the cancellation.
     *
     * @param withCleanUp flag to clean up the transaction
     */
    public void cancel(final boolean withCleanUp) {
        // The state is set before the flag, so a listener sees CANCELED first. An ongoing commit
        // is not stopped, only the remaining actions are told to cancel.
        this.setState(TransactionState.CANCELED);
        log.logInfo("Cancel file transaction. All remaining actions won't be performed.");
        Trace.logDebug(this, "Cancel file transaction. All remaining actions won't be performed.");
        canceled = true;
        // remainingActions exists only once a checkpoint or commit has begun. Before that, nothing
        // has run and there is nothing to cancel.
        if (remainingActions != null) {
            for (FileAction remainingAction : remainingActions) {
                remainingAction.cancel();
            }
        }
        if (withCleanUp) {
            cleanUpTransaction();
        }
        closeLog(false);
    }

    void closeLog(boolean deleteLog) {
        if (log instanceof FileLog) {
            ((FileLog) log).close(deleteLog);
        }
    }

    /**
     * @return true if the transaction was canceled
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Prepares a create resource request (e.g. create a file).
     *
     * @param fileName a new file absolute path
     * @param overwrite is true overwrites the file
     * @return a new random access file
     */
    public synchronized RandomAccessFile create(final String fileName, final boolean overwrite) {
        final CreateFileAction createFileAction = createFile(fileName, overwrite);
        try {
            return createFileAction.getRandomAccessFile();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepares an open resource request (e.g. open file).
     *
     * @param fileName absolute path to an existing resource
     * @return an open random access file
     */
    public synchronized RandomAccessFile open(final String fileName) {
        this.checkStarted();
        final OpenFileAction fileAction = new OpenFileAction(guid, this.getLogDir(), fileName);
        this.addAction(fileAction);
        return fileAction.getRandomAccessFile();
    }

    /**
     * Prepare an open resource (e.g. open file) request stream.
     *
     * @param fileName   absolute path to an existing resource
     * @param bufferSize buffer size in bytes
     * @return a buffered output stream
     */
    public synchronized OutputStream openStream(final String fileName, final int bufferSize) {
        this.checkStarted();
        final OpenFileAction fileAction = new OpenFileAction(guid, this.getLogDir(), fileName);
        this.addAction(fileAction);

        return fileAction.getOutputStream(bufferSize);
    }

    /**
     * Commits current transaction keeping the transaction open for further actions.
     */
    public synchronized void checkpoint() {
        // Once canceled, a checkpoint only closes the log, which is kept; nothing is scheduled.
        if (isCanceled()) {
            log.logInfo("Won't commit, the transaction has been canceled.");
            Trace.logDebug(this, "Won't commit, the transaction has been canceled.");
            closeLog(false);
            return;
        }
        final Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Trace.logDebug(this, "Transaction " + guid + " initiated commit.");
                // check that it is possible to commit, e.g. the begin operation was performed successfully
                checkStarted();
                log.logInfo("checkpoint");
                setState(TransactionState.COMMITING);

                // These lists are created on the first checkpoint or commit only. Later runs go on
                // from the remaining actions, so non-repeatable actions already done are not run
                // again.
                if (remainingActions == null || performedActions == null) {
                    remainingActions = new ArrayList<>(actions);
                    performedActions = new ArrayList<>();
                }

                // perform actual operations - copy files, rename files, etc.
                innerCommit(actions, performedActions, remainingActions, true);

                // Going back to STARTED lets actions be added after a checkpoint. addAction also
                // puts them in remainingActions, because that list now exists.
                setState(TransactionState.STARTED);
                log.logInfo("end checkpoint");
                Trace.logDebug(this, "Transaction " + guid + " committed.");

                return true;
            }
        };
        // Runs right away on the shared four-thread pool. The calling thread returns before the
        // checkpoint is done.
        txfsExecution = EXECUTOR_SERVICE.schedule(callable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Commits current transaction keeping the transaction open for further actions.
     *
     * @param waitLogBuffer set to true if it needs to wait until the checkpoint is done
     */
    public void checkpoint(final boolean waitLogBuffer) {
        checkpoint();

        if (waitLogBuffer) {
            try {
                // Failures of the checkpoint come back wrapped in a RuntimeException, not as their
                // own type.
                txfsExecution.get();
            } catch (final Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    private synchronized void addAction(final FileAction fileAction) {
        // Ids start at 1 and follow the order of adding; the log lines "begin action" and "cleaned
        // up" refer to them.
        fileAction.setId(actions.size() + 1);
        actions.add(fileAction);
        // Once a checkpoint or commit has made remainingActions, new actions must go in it too, or
        // recovery would never perform them.
        if (remainingActions != null) {
            remainingActions.add(fileAction);
        }
        log.logInfo("prepare operation: " + fileAction);
    }

    private void checkStarted() {
        if (this.state != TransactionState.STARTED) {
            Trace.logError(this, "Transaction " + guid + " is not in STARTED state. Current transaction state is " + state);
            throw new IllegalStateException("Transaction start failure. Current transaction state is: " + this.state.toString());
        }
    }

    /**
     * Commits actions have been requested during the transaction execution asynchronously.
     * There will no possibility to perform actions after commit. To start another transaction use
     * another instance of {@link FileTransaction}.
     */
    public synchronized void commit() {
        if (isCanceled()) {
            log.logInfo("Won't commit, the transaction has been canceled.");
            Trace.logDebug(this, "Won't commit, the transaction has been canceled.");
            closeLog(false);
            return;
        }

        // A second commit after success does nothing. A commit in any other state than STARTED
        // fails inside the task, at checkStarted.
        if (getState() == TransactionState.COMMITED) {
            return;
        }

        final Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Trace.logDebug(this, "Transaction " + guid + " initiated commit.");
                // check that it is possible to commit, e.g. the begin operation was performed successfully
                checkStarted();
                log.logInfo("commit");
                setState(TransactionState.COMMITING);

                if (remainingActions == null || performedActions == null) {
                    remainingActions = new ArrayList<>(actions);
                    performedActions = new ArrayList<>();
                }
                // perform actual operations - copy files, rename files, etc.
                innerCommit(actions, performedActions, remainingActions, false);

                // Finishing only begins after all actions have run, so a failed action leaves the
                // ones before it performed but not finished, and they can still be undone.
                if (finishedActions == null || remainingToFinishActions == null) {
                    remainingToFinishActions = new ArrayList<>(performedActions);
                    finishedActions = new ArrayList<>();
                }
                // time to clean up left resources
                innerFinish(performedActions, finishedActions, remainingToFinishActions);

                // Clean-up runs before the state becomes COMMITED. If clean-up or the folder
                // trigger throws, the task fails and the state stays COMMITING.
                cleanUpTransaction();

                setState(TransactionState.COMMITED);

                log.logInfo("end");
                // The log file is deleted here only when auto-delete was set.
                closeLog(autoDeleteLog);
                Trace.logDebug(this, "Transaction " + guid + " committed.");

                return true;
            }
        };
        // schedule async commit execution
        txfsExecution = EXECUTOR_SERVICE.submit(callable);
    }

    /**
     * Commits actions have been requested during the transaction execution.
     * There will no possibility to perform actions after commit. To start another transaction use
     * another instance of {@link FileTransaction}.
     *
     * @param wait set to true if it needs to wait the transaction committed
     */
    public synchronized void commit(final boolean wait) {
        commit();

        Trace.logDebug(this, "Wait for commit finishes.");
        // With wait false, or after an early return for a canceled or already committed
        // transaction, this does not block.
        if (wait && txfsExecution != null) {
            try {
                txfsExecution.get();
            } catch (final InterruptedException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (final ExecutionException e) {
                // TransactionException is rethrown as it is, so callers see CommitException and
                // similar types, not a wrapper.
                if (e.getCause() instanceof TransactionException) {
                    throw (TransactionException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        Trace.logDebug(this, "Commit finishes.");
    }

    /**
     * Recover suspended transaction.
     */
    public synchronized void recover() {
        log.logInfo("start recover");
        Trace.logDebug(this, "Transaction " + guid + " initiated recovery.");
        // Only SUSPEND can be rolled forward. The auto-recovery task calls this too, so a state
        // change in the meantime makes it throw in the executor thread.
        if (state != TransactionState.SUSPEND) {
            log.logInfo("cannot recover for " + TransactionState.SUSPEND + " state");
            Trace.logError(this, "Transaction " + guid + " is not in suspend state.");
            throw new IllegalStateException("Transaction is not suspend. Current transaction state is: " + this.state.toString());
        }
        setState(TransactionState.RECOVERING);

        // roll forward, e.g. finish commit
        final List<FileAction> toAction = new ArrayList<>(remainingActions);
        innerCommit(toAction, performedActions, remainingActions, false);

        // These lists are built on the first finish pass only. If finishing failed before, the
        // remaining actions to finish are kept as they were.
        if (finishedActions == null || remainingToFinishActions == null) {
            remainingToFinishActions = new ArrayList<>(performedActions);
            finishedActions = new ArrayList<>();
        }

        // time to clean up left resources
        innerFinish(new ArrayList<>(remainingToFinishActions), finishedActions, remainingToFinishActions);

        cleanUpTransaction();

        setState(TransactionState.COMMITED);
        closeLog(false);
        Trace.logDebug(this, "Transaction " + guid + " recovered.");
    }

    /**
     * Rollback the transaction.
     */
    public synchronized void rollback() {
        Trace.logDebug(this, "Transaction " + guid + " initiated rollback.");
        // A failed rollback leaves performedActions already reversed, with the undone actions
        // removed. Reversing it again would undo the rest in the wrong order.
        if (state == TransactionState.SUSPEND_ROLLBACK) {
            // already reversed by the failed rollback
        } else {
            // Actions are undone newest first, so later steps are reverted before the earlier
            // steps they depend on.
            Collections.reverse(performedActions);
        }
        setState(TransactionState.ROLLING_BACK);
        // undo
        final List<FileAction> reverseActions = new ArrayList<>(performedActions);

        try {
            // An action that threw part way through is never added to performedActions, so it is
            // undone here before the rest if it reports itself performed.
            if (currentAction != null && currentAction.isPerformed()) {
                currentAction.undo();
                currentAction = null;
            }

            for (final FileAction action : reverseActions) {
                action.undo();
                performedActions.remove(action);
            }
        } catch (final Exception e) {
            // SUSPEND_ROLLBACK tells the next rollback() not to reverse the list again. With
            // auto-recovery the rollback is retried after recoveryPeriod, until stop() sets DIRTY.
            this.setState(TransactionState.SUSPEND_ROLLBACK);
            if (autoRecovery) {
                this.scheduleRecovery(false);
                Trace.logError(this, "Transaction " + guid + ": exception during rollback: " + e.getLocalizedMessage() + ", auto-recovery initiated.");
                throw new RollbackException("Exception during rollback, auto-recovery initiated.", e);
            }
            Trace.logError(this, "Transaction " + guid + ": exception during rollback: " + e.getLocalizedMessage());
            throw new RollbackException("Exception occurred during rollback.", e);
        }

        this.setState(TransactionState.ROLLED_BACK);
        Trace.logDebug(this, "Transaction " + guid + " rolled back.");
        closeLog(false);
    }

    /**
     * Aborts the auto-recovery of a rolling back transaction, leaving it in the DIRTY state.
     */
    public synchronized void stop() {
        // Only auto-recovering transactions in a rollback are moved to DIRTY; in any other state
        // this does nothing.
        if (this.autoRecovery) {
            if (state == TransactionState.ROLLING_BACK || state == TransactionState.SUSPEND_ROLLBACK) {
                this.setState(TransactionState.DIRTY);
                Trace.logError(this, "Transaction " + guid + " auto-recovery aborted as DIRTY. Manually recovery is required.");
            }
        }
    }

    private void innerCommit(final List<FileAction> actionsToPerform, final List<FileAction> performedActionList, final List<FileAction> remainingActionList, final boolean repOnly) {
        try {
            for (final FileAction action : actionsToPerform) {
                currentAction = action;
                log.logInfo("begin action: " + action.getId());

                action.action();

                currentAction = null;
                // Recovery replays actions still in the remaining list, so one action can run
                // twice; the check keeps it from appearing twice in the performed list, which
                // would make a rollback undo it twice.
                if (!performedActionList.contains(action)) {
                    performedActionList.add(action);
                }

                // A repeatable action stays in the remaining list, so a later checkpoint or
                // recovery performs it again. A non-repeatable action leaves once it has run and
                // is never replayed.
                if (!action.isRepeatable()) {
                    remainingActionList.remove(action);
                }
                // An interrupt from abort() stops the loop between actions, never in the middle of
                // one. The actions not yet run stay in the remaining list, and no exception is
                // raised.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        } catch (final Exception e) {
            log.logInfo("exception: " + e.getLocalizedMessage());
            if (this.suspendable) {
                setState(TransactionState.SUSPEND);
                if (this.autoRecovery) {
                    // attempt is raised only in the scheduled recovery task. So with maxAttempts 3
                    // the commit is rolled forward up to three times, and the next failure
                    // schedules a rollback. With maxAttempts 0 the first failure goes straight to
                    // rollback.
                    if (this.attempt < this.maxAttempts) {
                        Trace.logError(this, "Transaction " + guid + ": commit exception. Auto-recovery (roll forward) initiated.");
                        log.logInfo("schedule auto-recovery");
                        this.scheduleRecovery(true);
                        throw new CommitException("Exception on transaction commit. Auto-recovery (roll forward) initiated.", e);
                    }

                    Trace.logError(this, "Transaction " + guid + ": commit exception. Rollback initiated.");
                    this.scheduleRecovery(false);
                    throw new CommitException("Exception on transaction commit, rollback initiated.", e);
                }

            } else {
                // A non-suspendable transaction is marked ONLY_ROLLBACK, and recover() then
                // refuses it because it is not SUSPEND. From here the caller has to call
                // rollback().
                setState(TransactionState.ONLY_ROLLBACK);
            }

            // Reached for a non-suspendable transaction, or for a suspendable one without
            // auto-recovery, which stays in SUSPEND so recover() can be called by hand.
            Trace.logError(this, "Transaction " + guid + ": commit exception: " + e.getLocalizedMessage() + ", Manually recovery required.");
            throw new CommitException("Exception on transaction commit, manual recovery required.", e);
        }
    }

    private void innerFinish(final List<FileAction> actionsToPerform, final List<FileAction> performedActionList, final List<FileAction> remainingActionList) {
        try {
            for (final FileAction action : actionsToPerform) {
                currentAction = action;
                log.logInfo("begin action: " + action.getId());

                action.finish();

                currentAction = null;
                // Unlike innerCommit there is no duplicate check here. Recovery passes a copy of
                // remainingToFinishActions, so only actions that have not finished are run again.
                performedActionList.add(action);
                remainingActionList.remove(action);
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        } catch (final Exception e) {
            log.logInfo("exception: " + e.getLocalizedMessage());
            if (this.suspendable) {
                setState(TransactionState.SUSPEND);
                if (this.autoRecovery) {
                    if (this.attempt < this.maxAttempts) {
                        Trace.logError(this, "Transaction " + guid + ": commit exception. Auto-recovery (roll forward) initiated.");
                        log.logInfo("schedule auto-recovery");
                        this.scheduleRecovery(true);
                        throw new CommitException("Exception on transaction commit. Auto-recovery (roll forward) initiated.", e);
                    }

                    Trace.logError(this, "Transaction " + guid + ": commit exception. Rollback initiated.");
                    this.scheduleRecovery(false);
                    throw new CommitException("Exception on transaction commit, rollback initiated.", e);
                }

            } else {
                setState(TransactionState.ONLY_ROLLBACK);
            }

            Trace.logError(this, "Transaction " + guid + ": commit exception: " + e.getLocalizedMessage() + ", Manually recovery required.");
            throw new CommitException("Exception on transaction commit, manual recovery required.", e);
        }
    }

    private void scheduleRecovery(final boolean toRecover) {
        // DIRTY means stop() or abort() has ended automatic handling. The same check runs again
        // when the task fires, because stop() may come in during the delay.
        if (this.state == TransactionState.DIRTY) {
            // DIRTY
            log.logInfo("cannot schedule recovery in " + TransactionState.DIRTY + " state");
            return;
        }

        final FileTransaction pointer = this;
        // All scheduled recovery and rollback runs go through one single-thread executor, so they
        // run one at a time, in scheduling order, after recoveryPeriod ms.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (pointer.state == TransactionState.DIRTY) {
                    // DIRTY
                    log.logInfo("cannot schedule recovery in " + TransactionState.DIRTY + " state");
                    return;
                }

                // true rolls forward and counts an attempt, false rolls back. An exception thrown
                // here ends in the executor and is not reported to the caller.
                if (toRecover) {
                    // attempt to commit
                    pointer.incAttempt();
                    pointer.recover();
                } else {
                    // rollback
                    pointer.rollback();
                }
            }
        }, this.recoveryPeriod, TimeUnit.MILLISECONDS);
        Trace.logDebug(this, "Transaction " + guid + " initiated " + (toRecover ? "recovery." : "rollback."));
    }

    private synchronized void incAttempt() {
        this.attempt++;
        log.logInfo("attempt " + this.attempt);
        Trace.logDebug(this, "Transaction " + guid + " recovery attempt " + this.attempt);
    }

    protected void cleanUpTransaction() {
        Trace.logDebug(this, "Transaction " + guid + " initiated clean-up.");
        log.logInfo("start cleanup");
        for (final FileAction action : actions) {
            action.cleanUp();
            log.logInfo("cleaned up: " + action.getId());
        }
        log.logInfo("finish cleanup");

        if (afterCleanUpTrigger != null) {
            afterCleanUpTrigger.run();
        }

        Trace.logDebug(this, "Transaction " + guid + " purged.");
    }

    public synchronized TransactionState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "FileTransaction{" +
                " guid='" + guid + '\'' +
                ", actions=" + actions +
                ", state=" + state +
                ", workDir='" + workDir + '\'' +
                ", leftActions=" + remainingActions +
                ", performedActions=" + performedActions +
                ", finishedActions=" + finishedActions +
                ", currentAction=" + currentAction +
                ", suspendable=" + suspendable +
                ", autoRecovery=" + autoRecovery +
                ", recoveryPeriod=" + recoveryPeriod +
                ", maxAttempts=" + maxAttempts +
                ", attempt=" + attempt +
                '}';
    }

    private void setState(final TransactionState state) {
        this.state = state;
        log.logInfo("set transaction state: " + state);

        if (listener != null) {
            listener.onStateChange(state);
        }
    }

    /**
     * Sets the state change listener.
     *
     * @param listener state change listener
     */
    public void setListener(final FileTransactionStateAdvisoryListener listener) {
        this.listener = listener;
    }

    /**
     * Returns state change listener.
     *
     * @return state change listener
     */
    public FileTransactionStateAdvisoryListener getListener() {
        return listener;
    }

    public Logger getLog() {
        return log;
    }

    public void setLog(Logger log) {
        this.log = log;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isSuspendable() {
        return suspendable;
    }

    public boolean isAutoRecovery() {
        return autoRecovery;
    }

    public boolean isDone() {
        // With no commit or checkpoint scheduled yet this is true.
        return txfsExecution == null || txfsExecution.isDone();
    }

    public String getName() {
        return name;
    }

    public Boolean getResult() throws ExecutionException, InterruptedException {
        return txfsExecution != null ? txfsExecution.get() : null;
    }

    public void deleteLog() {
        closeLog(true);
    }

    public void setAutoDeleteLog(boolean isAutoDeleteLog) {
        this.autoDeleteLog = isAutoDeleteLog;
    }

    public String getLogDir() {
        return logDir;
    }
}
