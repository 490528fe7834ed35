/*
 * Describes one step of a file transfer or file-system request: the FileOperation, file names,
 * byte counts, data bytes, listings, permissions and ownership, plus session, resource and timeout
 * details. getText renders transfer steps as progress lines, working out a percentage from bytes
 * processed so far against the total, and uses toString for operations it has no wording for. A
 * not-supported reply is marked by storing a sentinel in length rather than in a separate field.
 * Setters of the file-system details return the message for chaining; the rest return nothing.
 */
package com.alvitra.sdo.operation;

import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.util.List;

public class SLFileMessage extends SLMessage {
    public final static String EVENT_ID = "e.sys.sl.FileMessage";
    /**
     * Sentinel that setNotSupported stores in length and isNotSupported checks; while it is set,
     * length no longer holds a byte count.
     */
    public final static long OPERATION_NOT_SUPPORTED = -1234;

    /**
     * Fixed name of the consumer for file requests, available without an instance.
     */
    public static String getRequestConsumerName() {
        return "sys$SlangFileRequestConsumer";
    }

    public enum FileOperation {
        OPEN_FOR_READ, OPEN_FOR_WRITE, OPEN_FOR_APPEND,

        // File Operations
        CREATE, READ, WRITE, SKIP, AVAILABLE_FOR_READ, CLOSE_READING, CLOSE_WRITING, EXISTS, IS_DIRECTORY, LIST_DIRECTORY, CREATE_DIRECTORY, REMOVE,
        COMPLETE,

        FILE_SYSTEM_GET_FILE_INFO, FILE_SYSTEM_LIST, FILE_SYSTEM_COPY, FILE_SYSTEM_MOVE, FILE_SYSTEM_RENAME, FILE_SYSTEM_SET_OWNER,
        FILE_SYSTEM_SET_PERMISSIONS, FILE_SYSTEM_CREATE_NEW_FILE
    }

    private FileOperation operation;
    private String filename;
    /**
     * Bytes in this step; getCurrentLength adds it to lengthProcessed to measure progress.
     */
    private long length;
    private long lengthTotal;
    private long lengthProcessed;
    private byte[] bytes;
    private List<String> files;
    private boolean isError = false;

    private boolean verbose = true; // Verbose by default
    /**
     * Defaults to -1; this class does not interpret the value.
     */
    private long timeout = -1;
    private DSLCompletion completion = null;

    private String sessionName;
    private String resourceName;

    private FileInfo[] fileInfos;
    private FilePermissions permissions;
    private boolean recursive;
    private String dstFilename;
    private String username;
    private String groupname;

    private boolean overwrite = false;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public FileOperation getOperation() {
        return operation;
    }

    public void setOperation(FileOperation operation) {
        this.operation = operation;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLengthTotal() {
        return lengthTotal;
    }

    public void setLengthTotal(long lengthTotal) {
        this.lengthTotal = lengthTotal;
    }

    public long getLengthProcessed() {
        return lengthProcessed;
    }

    public void setLengthProcessed(long lengthProcessed) {
        this.lengthProcessed = lengthProcessed;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    public DSLCompletion getDSLCompletion() {
        return completion;
    }

    public void setDSLCompletion(DSLCompletion completion) {
        this.completion = completion;
    }

    /**
     * True while length holds the sentinel stored by setNotSupported.
     */
    public boolean isNotSupported() {
        return length == OPERATION_NOT_SUPPORTED;
    }

    public void setNotSupported() {
        length = OPERATION_NOT_SUPPORTED;
    }

    public boolean isError() {
        return isError;
    }

    public void setError() {
        isError = true;
    }

    @Override
    public String getText() {
        // A null action makes every case use its default verb, download or upload.
        return getText(null);
    }

    /**
     * The action is used as a stem with "ing" or "ed" appended. For OPEN_FOR_READ with no action,
     * file "a.txt" and 2048 total bytes, the result is "Downloading file 'a.txt' (2048
     * bytes)...\n".
     */
    public String getText(final String action) {
        switch (operation) {
            case OPEN_FOR_READ:
                return getAction(action, "download", true) + "ing file '" + getFilename() + "' (" + getLengthTotal() + " bytes)...\n";
            case OPEN_FOR_WRITE:
                // The size part is left out when lengthTotal is 0 or negative.
                return getAction(action, "upload", true) + "ing file '" + getFilename() + "'" +
                        (getLengthTotal() > 0 ? " (" + getLengthTotal() + " bytes)" : "") +
                        "...\n";
            case OPEN_FOR_APPEND:
                return getAction(action, "upload", true) + "ing (appending) file '" + getFilename() + "'" + (getLengthTotal() > 0 ? " (" + getLengthTotal() + " bytes)" : "") +
                        "...\n";
            case CREATE:
                return "File '" + getFilename() + "' created.\n";
            case READ:
                return "..." + getAction(action, "download", true) + "ed " + getPercent() + "\n";
            case WRITE:
                return "..." + getAction(action, "upload", true) + "ed " + getPercent() + "\n";
            case SKIP:
                // With no positive total, the word "total" takes the place of the size.
                return "Skipped " + getLength() + " bytes of " + (getLengthTotal() > 0 ? getLengthTotal() : "total") + " from file '" + getFilename() + "'.\n";
            case CLOSE_READING:
                // On error, closing gives an empty string, so no completion line is shown.
                return isError ? "" : "File '" + getFilename() + "' " + getAction(action, "download", false) + "ed.\n";
            case CLOSE_WRITING:
                return isError ? "" : "File '" + getFilename() + "' " + getAction(action, "upload", false) + "ed.\n";
            case CREATE_DIRECTORY:
                return "Directory '" + getFilename() + "' created.\n";
            case REMOVE:
                return "File '" + getFilename() + "' removed.\n";

            // Operations with no wording here, such as EXISTS, COMPLETE and every FILE_SYSTEM_
            // case, print the toString form.
            default:
                return toString();
        }
    }

    /**
     * Uses defaultAction when action is null; the capitalized form comes from
     * StringUtils.toCapitalized and is used where the verb starts the line.
     */
    private String getAction(String action, final String defaultAction, boolean capitalized) {
        if (action == null) {
            action = defaultAction;
        }

        return capitalized ? StringUtils.toCapitalized(action) : action;
    }

    /**
     * Example: lengthProcessed 512, length 512 and lengthTotal 2048 give 1024 / 2048 * 100 =
     * "50.00%"; with lengthTotal 0 the result is "1024 of total bytes.". String.format uses the
     * default locale, so the decimal mark can differ.
     */
    private String getPercent() {
        return getLengthTotal() > 0 ?
                String.format("%.2f", ((double) getCurrentLength() / getLengthTotal()) * 100.0) + "%" :
                getCurrentLength() + " of total bytes.";
    }

    private long getCurrentLength() {
        return getLengthProcessed() + getLength();
    }

    public String toString() {
        // Lists the raw fields after SLMessage's own string, showing null bytes as "null".
        return super.toString() + operation + "(" + filename + ", length: " + length + ", bytes: " + (bytes != null ? bytes.length : "null") + ", processed " + lengthProcessed + " of " + lengthTotal + ")";
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setSessionName(final String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public FileInfo[] getFileInfos() {
        return fileInfos;
    }

    public SLFileMessage setFileInfos(final FileInfo[] fileInfos) {
        this.fileInfos = fileInfos;
        return this;
    }

    public FilePermissions getPermissions() {
        return permissions;
    }

    public SLFileMessage setPermissions(final FilePermissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public SLFileMessage setRecursive(final boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    public String getDstFilename() {
        return dstFilename;
    }

    public SLFileMessage setDstFilename(String dstFilename) {
        this.dstFilename = dstFilename;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public SLFileMessage setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getGroupname() {
        return groupname;
    }

    public SLFileMessage setGroupname(String groupname) {
        this.groupname = groupname;
        return this;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public SLFileMessage setOverwrite(final boolean overwrite) {
        this.overwrite = overwrite;
        return this;
    }

}
