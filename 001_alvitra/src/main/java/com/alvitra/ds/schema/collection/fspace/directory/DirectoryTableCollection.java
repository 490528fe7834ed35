/*
 * Exposes a directory on a file server as a SQL table whose rows describe files. compile builds a
 * virtual table with nine columns keyed on Name, and materialize refills its rows from a listing
 * of the configured path. Every file-system call goes through getFileSystem, which uses one client
 * connection from the file server cached in the connection field; getConnection replaces that
 * connection when it is found closed, and destroy hands it back to the server. Inserts create
 * files, updates change permissions, content or name, and deletes remove files, each through a
 * path built from the table path plus the row's Name. The Data column holds a fixed placeholder
 * when listed and carries file content only on writes.
 */
package com.alvitra.ds.schema.collection.fspace.directory;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.procedure.AppendValueToDirectoryTableExpression;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.VirtualTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemClientConnection;
import com.alvitra.lib.fs.client.dropbox.DropBoxFileSystemClientConnection;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dropbox.DropBoxAutoConnectFileSystem;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.service.osf.clients.ClientConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The directory collection uses the file server object to obtain its connection.
 */
public class DirectoryTableCollection extends TableCollection implements AccessibleObject, VirtualTable.VirtualTableHelper {

    /**
     * Server that creates, connects and removes this table's client connections; it must be set
     * before getSQL, getReferences or any connection call, since they use it directly.
     */
    private FileServerObject fileServer = null;
    /**
     * Directory on the server that the table lists; it prefixes every path built by buildFilePath
     * and, when non-null, appears in getSQL as the PATH clause.
     */
    private String path = null;
    /**
     * Passed straight to list during materialize and emitted as RECURSIVE by getSQL.
     */
    private boolean recursive = false;
    /**
     * Created lazily by getConnection and removed from the file server in destroy.
     */
    private ClientConnection connection = null;

    //virtual table columns
    private static final int PERMISSIONS = 0;
    /**
     * Each index must equal the position of the matching addColumn call in compile, because rows
     * are built and read by these positions.
     */
    private static final int OWNER = 1;
    private static final int GROUP = 2;
    private static final int SIZE = 3;
    private static final int MODIFICATION_TIME = 4;
    private static final int BLOCK_SIZE = 5;
    private static final int REPLICATION = 6;
    private static final int NAME = 7;
    private static final int DATA = 8;

    /**
     * Written into the Data column of every listed row; materialize never reads file content.
     */
    public static final String DATA_VALUE = "[File Data]";

    public DirectoryTableCollection(DataspaceStore store, NameManager.ObjectName name) {
        super(store, name, CollectionType.DIRECTORY_TABLE, MemoryModel.MEMORY, 2);
    }

    public FileServerObject getServer() {
        return fileServer;
    }

    public void setServer(FileServerObject fileServer) {
        this.fileServer = fileServer;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * Returns null when no file server is set.
     */
    public String getServerType(Session session) {
        if (getServer() != null) {
            return getServer().getServerType();
        }
        return null;
    }

    @Override
    public void compile(Session session, SchemaObject parent) {
        NameManager.ObjectName viewName = store.nameManager.newObjectName(name.name, name.isNameQuoted, 3);
        viewName.schema = name.schema;

        table = TableUtil.newVirtualTable(store, viewName, this, 2);
        ((VirtualTable)table).setCollectionType(CollectionType.DIRECTORY_TABLE);

        try {
            // The order of these calls fixes column positions 0 to 8 and must stay in step with
            // the index constants.
            addColumn(table, "Permissions", Type.STRING);
            addColumn(table, "Owner", Type.STRING);
            addColumn(table, "Group", Type.STRING);
            addColumn(table, "Size", Type.SQL_BIGINT);
            addColumn(table, "ModificationTime", Type.SQL_TIMESTAMP);
            addColumn(table, "BlockSize", Type.STRING);
            addColumn(table, "Replication", Type.SQL_INTEGER);
            addColumn(table, "Name", Type.STRING);

            // Data's SQL type is derived from Object.class rather than fixed like the other
            // columns.
            addColumn(table, "Data",Types.getParameterSQLType(session, Object.class));

            NameManager.ObjectName internalTableIndexName = NameManager.newInfoSchemaObjectName(table.getObjectName().name,
                    table.getObjectName().isNameQuoted, 21);

            // Name alone is the key, and updates and deletes locate the file from that value.
            table.createPrimaryKeyConstraint(internalTableIndexName, new int[] {NAME}, true);

            table.setColumnStructures();

        } catch (Throwable t) {
            Trace.logError(this, "Failed to compile directory table {}",getObjectName().getSchemaQualifiedStatementName() );
            Trace.logException(this, t, true);
            throw new DataspaceException(t.getMessage());
        }

        super.compile(session, parent);

        // Opens only when the store has already started.
        if (store.getStoreState().isStarted()) {
            open(session);
        }
    }

    @Override
    public void destroy(Session session) {
        // Superclass teardown runs first; the connection, if one was ever made, is then removed
        // from the file server.
        super.destroy(session);
        if (connection != null) {
            fileServer.removeConnection(connection);
        }
    }

    /**
     * Each call goes through getConnection, so it may create and connect a fresh connection; a
     * connection that is not a FileSystemClientConnection fails the cast with ClassCastException.
     */
    public FileSystem getFileSystem(Session session) {
        FileSystemClientConnection c = (FileSystemClientConnection) getConnection();
        // A DropBoxFileSystemClientConnection with no file system gets a
        // DropBoxAutoConnectFileSystem built from this caller's session, and later calls reuse it
        // whatever session they pass.
        if(c instanceof DropBoxFileSystemClientConnection){
            if (c.getFileSystem()== null) {
                FileSystem fileSystem = new DropBoxAutoConnectFileSystem(session);
                ((DropBoxFileSystemClientConnection)c).setFileSystem(fileSystem);
            }
            return c.getFileSystem();
        } else {
            return ((FileSystemClientConnection)getConnection()).getFileSystem();
        }
    }

    public ClientConnection getConnection() {
        // A closed cached connection is unregistered from the server and dropped, so the next
        // check builds a replacement.
        if (connection != null && connection.getState() == ConnectionState.CLOSED) {
            fileServer.removeConnection(connection);
            connection = null;
        }
        if (connection == null) {
            connection = createAndConnectConnection();
        }
        return connection;
    }

    /**
     * Registers a connection named Directory$ plus the table name, e.g. Directory$FILES for table
     * FILES, and then connects it.
     */
    private ClientConnection createAndConnectConnection() {
        ClientConnection connection = fileServer.createConnection("Directory$" + name.name);
        Trace.logDebug(this, "Connection created.");

        try {
            Trace.logDebug(this, "Opening up a client connection...");

            try {
                fileServer.connectConnection(connection);
                return connection;
            } catch (Throwable t) {
                fileServer.removeConnection(connection);
                throw t;
            }
        } catch (Throwable t) {
            // Every failure, including the one rethrown above, is logged and surfaced as a
            // DataspaceException with the original message; the extra logging call runs only when
            // debug is enabled.
            Trace.logError(this, "Failed to  get connection for directory table {}",getObjectName().getSchemaQualifiedStatementName() );
            Trace.logException(this, t, false);
            if (Trace.isDebugEnabled(getClass())) {
                Trace.logException(this, t, true);
            }

            throw new DataspaceException(t.getMessage());
        }
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new DirectoryTableProxy();
    }

    @Override
    public String getSQL() {
    	 // Rebuilds the defining statement, e.g. CREATE DIRECTORY TABLE S.FILES AT S.SRV PATH
    	 // '/data' RECURSIVE followed by a trailing space; PATH is left out when path is null.
    	 StringBuilder buffer = new StringBuilder();

         buffer.append("CREATE").append(' ');
         buffer.append("DIRECTORY").append(' ');
         buffer.append("TABLE").append(' ');

         buffer.append(name.getSchemaQualifiedStatementName()).append(' ');
         buffer.append("AT").append(' ');
         buffer.append(fileServer.getObjectName().getSchemaQualifiedStatementName());
         if(path != null) {
        	 buffer.append(' ').append("PATH").append(' ');
        	 buffer.append('\'').append(path).append('\'');
         }
         if(recursive) {
        	 buffer.append(' ').append("RECURSIVE").append(' ');
         }

         return buffer.toString();
    }

    public void checkStatements(Session session) {
        super.compileInternalStatements(session);
    }

    @Override
    public Result getCollectionProperties(Session session) {
        Result output = super.getCollectionProperties(session);

        output.navigator.add(new Object[] {"Server", fileServer.getObjectName().name});

        // Stays n/a when getConnection throws; reading the state may itself create and connect a
        // connection.
        String state = "n/a";
        try {
            state = getConnection().getState().name();
        } catch (Exception e) {
            Trace.logError(this, "Failed get connection for directory table {}",getObjectName().getSchemaQualifiedStatementName() );
            Trace.logException(this, e, false);
            if (Trace.isDebugEnabled(getClass())) {
                Trace.logException(this, e, true);
            }
        }

        output.navigator.add(new Object[] {"Connection State", state});

        if (path != null) {
            output.navigator.add(new Object[] {"Path", path});
        }

        return output;
    }

    @Override
    protected void onAggregateOthers(DataspaceStateHolder stateHolder) {
        try {
            // Stores the possibly new connection; only OPEN and CONNECTED count as healthy, and
            // any other state or a connection failure marks serverConnection suspect with the
            // message instead of throwing.
            connection = getConnection();
            if (connection.getState() != ConnectionState.OPEN &&
                connection.getState() != ConnectionState.CONNECTED) {
                throw new Exception("not opened for directory table");
            }
        } catch (Exception e) {
            stateHolder.setSuspectState(DataspaceStateHolder.serverConnection, e.getMessage());
        }
    }

    @Override
    public void materialize(Session session) {

        // Existing rows go first, so a failure later leaves the table empty or holding only the
        // rows inserted before it.
        table.getRowStore(session).removeAll();

        try {
            // The info result is discarded; any exception this call raises aborts materialization
            // before listing starts.
            getFileSystem(session).getInfo(addTailingSlashForS3(path));
            String sep = getFileSystem(session).separator();
            for (FileInfo info : getFileSystem(session).list(addTailingSlashForS3(path), recursive)) {
                // The separator is regex-quoted and anchored with ^, so only one leading separator
                // is stripped; with separator / the name //a becomes /a.
                String name = info.getName();
                // remove leading separator, example /dir -> dir
                name = name.replaceAll("^" + Pattern.quote(sep), "");

                final Object[] temp = new Object[table.getColumnCount()];

                // Prefixes d for directories or - for files, e.g. a directory whose permissions
                // print as rwxr-xr-x shows drwxr-xr-x.
                temp[PERMISSIONS] = (info.isDirectory()? "d": "-") + info.getPermissions().toString();
                temp[OWNER] = info.getOwner();
                temp[GROUP] = info.getGroup();
                temp[SIZE] = info.getSize();
                temp[MODIFICATION_TIME] = session.getSqlTimestamp(info.getModificationTime());
                // Block size is shown in unit form: 134217728 shifts down twice to 128 with no
                // remainder, giving 128M.
                temp[BLOCK_SIZE] = convertSize(info.getBlockSize());
                // Narrowed to int for the SQL INTEGER column.
                temp[REPLICATION] = (int) info.getReplication();
                temp[NAME] = name;
                temp[DATA] = DATA_VALUE;

                table.insertNoCheckFromLog(session, temp);
            }
        } catch (Throwable t) {
            // Any failure is rethrown as a DataspaceException wrapping the cause.
            Trace.logError(this, "Failed to materialize directory table {}", getObjectName().getSchemaQualifiedStatementName());
            Trace.logException(this, t, false);
            if (Trace.isDebugEnabled(getClass())) {
                Trace.logException(this, t, true);
            }

            throw new DataspaceException(t);
        }
    }

    @Override
    public void insertIntoExternal(Session session, Object[] data, int[] columnMap) {
        // The column map is ignored, so data must already be in full column order, and this path
        // never overwrites an existing file.
        insertIntoExternal(session, data, false);
    }


    /**
     * Creates or replaces the file named by Name under the table path and writes Data into it;
     * updateDirectoryTable passes overwrite true to rewrite content, the SQL insert overload
     * passes false.
     */
    public void insertIntoExternal(Session session, Object[] data, boolean overwrite) {
        // Data different from null make no sense for read-only columns which are updates by DirectoryTable itself.
        if (data[OWNER] != null) {
            throw new DataspaceException("Value of 'Owner' column should be null.");
        }
        if (data[GROUP] != null) {
            throw new DataspaceException("Value of 'Group' column should be null.");
        }
        if (data[SIZE] != null) {
            throw new DataspaceException("Value of 'Size' column should be null.");
        }
        if (data[MODIFICATION_TIME] != null) {
            throw new DataspaceException("Value of 'ModificationTime' column should be null.");
        }

        FilePermissions permissions = null;
        Long blockSize = null;
        Integer replications = null;

        String filename = null;

        if (data[PERMISSIONS] != null) {
            // Permissions text goes through FilePermissions.parse; a null value leaves permissions
            // null for fs.create.
            permissions = FilePermissions.parse(String.valueOf(data[PERMISSIONS]));
        }
        if (data[BLOCK_SIZE] != null) {
            // Accepts unit text, e.g. 64M gives 67108864 and 512 gives 512.
            blockSize = convertSize(String.valueOf(data[BLOCK_SIZE]));
        }
        if (data[REPLICATION] != null) {
            // Replication must already be an Integer; any other type fails the cast.
            replications = (Integer) data[REPLICATION];
        }

        if (data[NAME] != null) {
            filename = String.valueOf(data[NAME]);
            // Empty names are rejected here; names containing a .. segment are rejected by
            // buildFilePath.
            if (filename.length() == 0) {
                throw new DataspaceException("Filename column 'Name' should be not empty.");
            }

            filename = buildFilePath(filename);
        } else {
            throw new DataspaceException("Filename column 'Name' should be not null.");
        }


        checkOpened();

        OutputStream outputStream = null;
        try {
            int buffersize = session.getTransferBufferSize();;

            try {
                FileSystem fs = getFileSystem(session);
                // Without overwrite an existing file is an error.
                if (!overwrite && fs.exists(filename)){
                    throw new DataspaceException("File '" + filename + "' already exists.");
                }

                //check null values
                if (replications == null) {
                    // Missing replication and block size fall back to the file system defaults for
                    // the table path, not for the new file.
                    replications = fs.getDefaultReplication(getPath());
                }
                if (blockSize == null) {
                    blockSize = fs.getDefaultBlockSize(getPath());
                }

                outputStream = fs.create(filename, overwrite, permissions, buffersize, replications, blockSize);
            } catch (IOException e) {
                throw new DataspaceException("Failed to create file. Cause: " + e.getMessage());
            }

            try {
                // A null Data value leaves the newly created file empty.
                Object filedata = OtherTypeWrapper.unwrap(data[DATA]);
                if (filedata != null) {
                    session.sessionData.writeData(outputStream, filedata, null);
                }
            } catch (Exception e) {
                throw new DataspaceException("Failed to write file. Cause: " + e.getMessage());
            }
        } finally {
            // The stream is closed even after a write failure; a close failure is reported as a
            // write failure.
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e) {
                    throw new DataspaceException("Failed to write file. Cause: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public Result executeExternalUpdate(Session session, String sql, Object[] data, int[] changedColumn) {
        // Returns the zero-update result without touching the file system.
        return Result.updateZeroResult;
    }

    @Override
    public boolean hasParameter(String columnName) {
        return false;
    }

    /**
     * Acts on the file found from the row's current Name under the table path; permissions are
     * applied first, content second and the rename last, so the first two still address the old
     * path.
     */
    public void updateDirectoryTable(Session session, Row row, Object[] changedData, int[] changedIndexes) {
        checkOpened();

        String filename = (String) row.getData()[NAME];
        String filenamePath = buildFilePath(filename);

        List<Integer> list = IntStream.of(changedIndexes).boxed().collect(Collectors.toList());
        // Any changed column other than Permissions, Data and Name aborts before the file system
        // is touched, e.g. changing Owner and Size gives Cannot update columns Owner,Size.
        List<Integer> unsupported = list.stream().filter(e -> (e != PERMISSIONS && e != DATA && e != NAME)).collect(Collectors.toList());
        if(unsupported.size() > 0) {
            throw new DataspaceException("Cannot update column" + (unsupported.size() > 1 ? "s" : "") + " " +
                    unsupported.stream().map(e -> this.table.getColumn(e).getNameString()).collect(Collectors.joining(",")) +
                    ". Update of Permissions or Name or Data allowed only.");
        }

        try {
	        FileSystem fs = getFileSystem(session);
	        // The Integer cast selects List.remove(Object), which removes the value rather than
	        // the element at that index; true means the column was changed.
	        if(list.remove((Integer)PERMISSIONS)){
	            FilePermissions permissions = FilePermissions.parse(String.valueOf(changedData[PERMISSIONS]));
	            fs.setPermissions(filenamePath, permissions);
	        }
	        if(list.remove((Integer)DATA)) {
	            if (fs.isDirectory(filenamePath)){
	                throw new DataspaceException("Cannot set Data for directory.");
	            }

	            Object newData = OtherTypeWrapper.unwrap(changedData[DATA]);
	            // An AppendValueToDirectoryTableExpression adds its value to the end of the file;
	            // any other value replaces the whole file.
	            if (newData instanceof AppendValueToDirectoryTableExpression) {
	                newData = ((AppendValueToDirectoryTableExpression) newData).getAppendValue();

	                OutputStream outputStream = null;
	                try {
	                    int buffersize = session.getTransferBufferSize();

	                    try {
	                        outputStream = fs.append(filenamePath, buffersize);
	                    } catch (IOException e) {
	                        throw new DataspaceException("Failed to append to file. Cause: " + e.getMessage());
	                    }

	                    try {
	                        Object filedata = OtherTypeWrapper.unwrap(newData);
	                        if (filedata != null) {
	                            session.sessionData.writeData(outputStream, filedata, null);
	                        }
	                    } catch (Exception e) {
	                        throw new DataspaceException("Failed to append file. Cause: " + e.getMessage());
	                    }
	                } finally {
	                    if (outputStream != null) {
	                        try {
	                            outputStream.close();
	                            outputStream = null;
	                        } catch (Exception e) {
	                            throw new DataspaceException("Failed to append file. Cause: " + e.getMessage());
	                        }
	                    }
	                }
	            } else {
	                // Rewrites the file through insertIntoExternal with overwrite true, keeping
	                // the old Name and nulling the four read-only columns so its null checks pass;
	                // BlockSize and Replication come from the current row.
	                Object[] dataDup = Arrays.copyOf(row.getData(), row.getData().length);
	                dataDup[PERMISSIONS] = changedData[PERMISSIONS];
	                dataDup[OWNER] = null;
	                dataDup[GROUP] = null;
	                dataDup[SIZE] = null;
	                dataDup[MODIFICATION_TIME] = null;
	                dataDup[DATA] = newData;
	                insertIntoExternal(session, dataDup, true);
	            }
	        }
	        if(list.remove((Integer)NAME)) {
	            // The new name also passes through buildFilePath, so a .. segment in the target is
	            // rejected.
	            fs.rename(buildFilePath(filename), buildFilePath((String)changedData[NAME]));
	        }
        }
        catch(Exception e){
        	// Every failure, including DataspaceExceptions raised above, is rewrapped with the
        	// file name in the message.
        	throw new DataspaceException("Failed to update file '" + filename + "'. Cause: " + e.getMessage());
        }
    }

    public void deleteFromDirectoryTable(Session session, Row row) {
        Object filename = row.getData()[NAME];
        // A non-String Name is rejected before any file-system call.
        if (!(filename instanceof String)) {
            throw new DataspaceException("Invalid filename " + row);
        }

        checkOpened();

        try {
            getFileSystem(session).delete(buildFilePath((String)filename), true);
        } catch (IOException e) {
            throw new DataspaceException("Failed to delete file '" + filename + "'. Cause: " + e.getMessage());
        }
    }

    /**
     * Joins the table path and the name with /, e.g. /data and a/b.txt give /data/a/b.txt; a name
     * with any segment equal to .., split on / or \, such as a/../b, is rejected.
     */
    private String buildFilePath(String filename){
        if (filename != null) {
            for (String segment : filename.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    throw new DataspaceException("Invalid filename '" + filename + "'.");
                }
            }
        }
        return getPath() + "/"+ filename;
    }


    private void checkOpened() {
    }

    @Override
    public OrderedHashSet getReferences() {
        // Adds the file server's name so the server appears among this table's references.
        OrderedHashSet set = super.getReferences();
        set.add(this.fileServer.getObjectName());
        return set;
    }


    /**
     * True only for a virtual table of directory-table type whose column at that index is named
     * exactly Data.
     */
    public static boolean isDataColumn(Table t, int columnIndex) {
        return  (t instanceof VirtualTable &&
                 ((VirtualTable) t).getCollectionType() == CollectionType.DIRECTORY_TABLE &&
                 ((VirtualTable) t).getColumn(columnIndex).getNameString().equals("Data"));
    }

    /**
     * Position is the power of 1024: B is 1024^0, K 1024^1, up to T 1024^4.
     */
    static final char[] units = { 'B', 'K', 'M', 'G', 'T' };
    /**
     * Writes whole units followed by the remainder, recursively: 1536 shifts down once to 1 with u
     * 1, leaving 1536 - 1024 = 512, so the result is 1K512B; 1024 gives 1K and 500 gives 500B.
     */
    private String convertSize(long size) {
        int u = 0;
        long usize = size;
        for (; size >= 1024 && u < units.length; size >>= 10, u++);
        if (u > 0) {
            usize -= (size << (10 * u));
        } else {
            usize = 0;
        }
        return String.valueOf(size) + units[u] + ((usize != 0) ? convertSize(usize) : "");
    }

    /**
     * Parses one number with an optional trailing unit letter in either case: 64m gives 64 << 20 =
     * 67108864, 100 has no unit letter and parses as 100, and an empty string gives 0; other text
     * such as 1K512B makes Long.valueOf throw NumberFormatException.
     */
    private Long convertSize(String size) {
        if (size.length() > 0) {
            char sizeUnit = Character.toUpperCase(size.charAt(size.length() - 1));
            int i = 0;
            for (; i < units.length  && units[i] != sizeUnit; i++);
            if (i < units.length) {
                return (Long.valueOf(size.substring(0, size.length() - 1))) << (i * 10);
            } else {
                return Long.valueOf(size);
            }
        } else {
            return 0l;
        }
    }

    /**
     * Appends / only when isS3FileSystem is true and the path does not already end with one; the
     * decision comes from the path field, not the argument.
     */
    private String addTailingSlashForS3(String path) {
        return isS3FileSystem() && !path.endsWith("/") ? path + "/" : path;
    }

    private boolean isS3FileSystem() {
        return DropBoxUtils.isS3Path(this.path);
    }
}
