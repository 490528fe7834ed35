/*
 * Keeps a table's rows in an in-memory SnapshotTable (sTable) and exposes it as a schema table.
 * compile builds sTable's columns from the column schemas and builds the primary snapshot index.
 * Inserts go to the RowStoreSnapshot store, and updates are refused. Data can be loaded from a
 * saved snapshot directory, from a delimited file parsed through the parent's or a source table's
 * FileDescriptor, or from another collection's base table. Data is saved to a temporary directory
 * that then replaces the target, with optional numbered backups. Loading can replace sTable
 * outright, so most methods expect sTable to have been set by compile, a load or setsTable.
 */
package com.alvitra.ds.schema.table;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.snapshot.IndexSnapshot;
import com.alvitra.ds.persist.snapshot.RowStoreSnapshot;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.stable.columns.BooleanColumn;
import com.alvitra.ds.stable.columns.CategoryColumn;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.DateColumn;
import com.alvitra.ds.stable.columns.DateTimeColumn;
import com.alvitra.ds.stable.columns.DecimalColumn;
import com.alvitra.ds.stable.columns.DoubleColumn;
import com.alvitra.ds.stable.columns.FloatColumn;
import com.alvitra.ds.stable.columns.IntColumn;
import com.alvitra.ds.stable.columns.LongColumn;
import com.alvitra.ds.stable.columns.ShortColumn;
import com.alvitra.ds.stable.columns.StringColumn;
import com.alvitra.ds.stable.columns.TimeColumn;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.table.StorageManager;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorFactory;
import com.alvitra.lib.file.FileLinesReader;
import com.alvitra.lib.file.FileRecordsReader;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.lib.utils.FileIOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SnapshotDataspaceTable extends Table {
    /**
     * Supplies the optional FileDescriptor; its presence decides whether delimited-file loading is
     * allowed at all.
     */
    private final SnapshotCollection parent;
    private SnapshotTable sTable;
    /**
     * Holds the path exactly as the caller passed it to materializeFrom, and is set only after a
     * load succeeds.
     */
    private String lastLoadedFrom;
    /**
     * Holds the path after SessionData.createFileSystem has rewritten it, unlike lastLoadedFrom,
     * and is set only after a save succeeds.
     */
    private String lastSavedTo;

    public SnapshotDataspaceTable(DataspaceStore database, NameManager.ObjectName name, SnapshotCollection parent) {
        super(database, name, 16);
        this.parent = parent;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {
        super.compile(session, parentObject);
        // An existing sTable from a load or setsTable is kept, so compiling again does not discard
        // data already held.
        if (sTable == null)
            compileSTable();
    }

    /**
     * Columns are added in schema order, so column i of sTable is column i of the table; record
     * parsing and row copying rely on this position-for-position match.
     */
    public void compileSTable() {
        sTable = SnapshotTable.create(getObjectName().getSchemaQualifiedStatementName());
        for (int i=0; i<columnCount;i++) {
            ColumnSchema column = getColumn(i);
            sTable.addColumn(jdbcColumnToJColumn(column));
        }
        if (getPrimaryIndex() != null) {
            ((IndexSnapshot)getPrimaryIndex()).initSIndex();
            // initSIndex may leave no snapshot index; only when one exists is it built over the
            // selection of the index's own table's sTable.
            if (((IndexSnapshot)getPrimaryIndex()).getSIndex() != null) {
                ((IndexSnapshot)getPrimaryIndex()).getSIndex().build(
                        ((IndexSnapshot)getPrimaryIndex()).getTable().getSTable().getSelection());
            }
        }
    }

    @Override
    protected Row insertSingleRow(Session session, PersistentStore store, Object[] data, int[] changedCols,
                                  boolean forUpdate) {
        // Snapshot data is append-only here, so the update path of insertSingleRow fails before
        // touching the store.
        if (forUpdate)
            throw new DataspaceException("Updates on snapshot table are not allowed.");
        return insertData(session, store, data);
    }

    @Override
    public Row insertData(Session session, PersistentStore store, Object[] data) {
        ((RowStoreSnapshot)store).indexRowData(session, data);
        return null;
    }

    /**
     * Only the reference to the snapshot data is dropped; destroy does the same.
     */
    public void close() {
        sTable = null;
    }

    public void destroy() {
        sTable = null;
    }

    public Column jdbcColumnToJColumn(ColumnSchema column) {
        Column jcolumn = null;
        String columnName = column.getNameString();
        // Each supported type code maps to one column class, and several codes share a class (for
        // example -6 and 5 both give a ShortColumn). Decimal columns keep the JDBC precision and
        // scale, and any unlisted code throws, which makes compileSTable fail for the whole table.
        switch (column.getDataType().typeCode) {
            case -6:
            case 5:
                jcolumn = ShortColumn.create(columnName);
                break;
            case 1:
            case 12:
            case 1112:
                jcolumn = StringColumn.create(columnName);
                break;
            case 2:
            case 25:
            case 1117:
                jcolumn = LongColumn.create(columnName);
                break;
            case 3:
                jcolumn = DecimalColumn.create(columnName, column.getDataType().getJDBCPrecision(),
                        column.getDataType().getJDBCScale());
                break;
            case 4:
                jcolumn = IntColumn.create(columnName);
                break;
            case 6:
                jcolumn = FloatColumn.create(columnName);
                break;
            case 7:
            case 8:
                jcolumn = DoubleColumn.create(columnName);
                break;
            case 16:
                jcolumn = BooleanColumn.create(columnName);
                break;
            case 91:
                jcolumn = DateColumn.create(columnName);
                break;
            case 92:
                jcolumn = TimeColumn.create(columnName);
                break;
            case 93:
                jcolumn = DateTimeColumn.create(columnName);
                break;
            case 1121:
                jcolumn = CategoryColumn.create(columnName);
                break;
            default:
                throw new DataspaceException("Type '" + column.getDataType().getNameString() +
                        "' is not supported by snapshot table. Only primitive types are supported.");
        }
        return jcolumn;
    }

    public SnapshotTable getSTable() {
        return sTable;
    }

    public void materializeFrom(Session session, String filepath, boolean fromDelimitedFile, boolean force, boolean merge) {
        // The delimited-file path is only available when the parent has a FileDescriptor.
        if (fromDelimitedFile && parent.getFileDescriptor() == null)
            throw new DataspaceException(
                    "Snapshot from delimited file is allowed for file descriptor based snapshot tables.");
        String[] filepathTmp = {filepath};
        // createFileSystem may rewrite filepathTmp[0]; the file system is closed by
        // try-with-resources, and IOExceptions are wrapped with the table name.
        try (FileSystem fileSystem = SessionData.createFileSystem(session, filepathTmp)) {
            // With force the resolved path is used as the snapshot directory itself; otherwise
            // StorageManager derives the directory from that path and sTable's name.
            String filepathDirectory = (force) ? filepathTmp[0] : StorageManager.buildDirectoryPath(fileSystem,
                    filepathTmp[0], sTable.name());
            if (parent.getFileDescriptor() != null) {
                // For Delimited File Snapshot
                if (fileSystem.exists(filepathDirectory) && fileSystem.isDirectory(filepathDirectory) || !fromDelimitedFile) {
                    // If the snapshot directory exists OR loading was not requested from a delimited file
                    materializeFromSnap(fileSystem, filepathDirectory, force, merge);
                } else {
                    // With just a CSV/delimited file
                    materializeFromFileDescriptor(fileSystem, session, filepath);
                }
            } else {
                // For Local Database Snapshot
                materializeFromSnap(fileSystem, filepathDirectory, force, merge);
            }
            // This is reached only if loading did not throw.
            lastLoadedFrom = filepath;
        } catch (IOException exception) {
            throw new DataspaceException("Failed to load snap table '" +
                    getObjectName().getSchemaQualifiedStatementName() + "' from folder '" + filepath +
                    "'.", exception);
        }
    }

    private void materializeFromFileDescriptor(FileSystem fileSystem, Session session, String filepath) {
        materializeFromFileDescriptor(fileSystem, session, filepath, parent.getFileDescriptor());
    }

    private void materializeFromFileDescriptor(FileSystem fileSystem, Session session, String filepath,
                                                      FileDescriptor fileDescriptor) {
        // Every failure in these checks is rewrapped as error 467 carrying the original message,
        // including the DataspaceExceptions thrown just above.
        try {
        if (!fileSystem.exists(filepath))
            throw new DataspaceException("File on specified path '" + filepath + "' doesn't exist.");
        else if (!fileSystem.isFile(filepath))
            throw new DataspaceException("File on specified path '" + filepath + "' is not a file.");
        }catch(Throwable e){
            throw com.alvitra.ds.error.Error.error(467, e.toString());
        }
        // The factory is set up with the descriptor and the runtime class loader chain; the reader
        // then pushes each parsed record to the listener below.
        FileDescriptorFactory factory = new FileDescriptorFactory();
        factory.init(fileDescriptor,
                DataspaceStoreManager.getRuntimeContext().getSystemClassLoaderChain(),
                DataspaceStoreManager.getRuntimeContext());
        FileRecordsReader reader = factory.createFileRecordsReader();
        reader.setRecordListener(new FileDescriptorFactory.RecordListener() {
            @Override
            public void onRecord(Object recordObject, AbstractRecordTypeDefinition recordDefinition) {
                // Each record is expected to be a list with one value per sTable column, appended
                // by position.
                @SuppressWarnings("unchecked") ArrayList<Object> row = (ArrayList<Object>) recordObject;
                if (row.size() != sTable.columnCount())
                    throw new DataspaceException("Column count mismatch. Expected '" + sTable.columnCount() +
                            "' but received '" + row.size() + "'.");
                for (int i=0; i<row.size(); i++) {
                    Object value = row.get(i);
                    Column column = sTable.column(i);
                    // Nulls and strings are passed to appendObject as strings, and null stays
                    // null.
                    if (value == null || value instanceof String) {
                        column.appendObject((String) value);
                    } else {
                        // For date, date-time and time columns, a value of the matching java type
                        // is converted through the SQL type to epoch milliseconds and appended
                        // directly, and anything else goes in as its string form. Since
                        // java.sql.Timestamp extends java.util.Date, a Timestamp in a date column
                        // also takes the Date branch.
                        switch (column.type()) {
                            case LOCAL_DATE:
                                if (value instanceof Date) {
                                    long millis = ((TimestampData) Type.SQL_DATE.convertJavaToSQL(session, value)).getMilliseconds();
                                    ((DateColumn)column).append(millis);
                                } else
                                    column.appendObject(String.valueOf(value));
                                break;
                            case LOCAL_DATE_TIME:
                                if (value instanceof Timestamp) {
                                    long millis = ((TimestampData) Type.SQL_TIMESTAMP.convertJavaToSQL(session, value)).getMilliseconds();
                                    ((DateTimeColumn)column).append(millis);
                                } else
                                    column.appendObject(String.valueOf(value));
                                break;
                            case LOCAL_TIME:
                                if (value instanceof Time) {
                                    long millis = ((TimestampData) Type.SQL_TIME.convertJavaToSQL(session, value)).getMilliseconds();
                                    ((TimeColumn)column).append(millis);
                                } else
                                    column.appendObject(String.valueOf(value));
                                break;
                        }
                    }
                }
            }
            @Override
            public void onGroupRecord(Object recordObject, String type, String key){
                //do nothing
            }
        });
        // Any error the reader reports is rethrown as error 467 with the original text.
        reader.setExceptionStrategy(e -> {
          throw com.alvitra.ds.error.Error.error(467, e.toString());
        });
        // The stream is closed by try-with-resources, and anything thrown while reading, including
        // column-count mismatches from the listener, is rewrapped as error 467.
        try (InputStream inputStream = fileSystem.open(filepath)) {
            FileLinesReader fileLinesReader = factory.createFileLinesReader(new BufferedInputStream(inputStream),
                    null, true);
            reader.readSingleFile(fileLinesReader);
        }catch(Throwable e){
          throw com.alvitra.ds.error.Error.error(467, e.toString());        }
    }

    private void materializeFromSnap(FileSystem fileSystem, String filepath, boolean force, boolean merge) {
        try {
            // The current sTable and force are passed to StorageManager.readTable. With merge and
            // an existing sTable the read rows are appended with rollback; otherwise the read
            // table replaces sTable, and with a null sTable merge falls back to replacing.
            SnapshotTable readTable = StorageManager.readTable(fileSystem, filepath, sTable, force);
            if (merge && sTable != null)
                sTable.appendWithRollback(readTable);
            else
                sTable = readTable;
        } catch (IOException exception) {
            throw new DataspaceException("Failed to read snap table '" +
                    getObjectName().getSchemaQualifiedStatementName() + "' from folder '" + filepath +
                    "'.", exception);
        }
    }

    /**
     * Populate snapshot table directly from table
     */
    public void materializeFrom(Session session, Collection collection) {
        Table table = collection.getBaseTable();
        // Only the column count is checked; values are copied by position with no matching of
        // names.
        if (table.columnCount != columnCount)
            throw com.alvitra.ds.error.Error.error(3201, new Object[]{"snapshot expects '" + columnCount +
                    "', but from table has '" + table.columnCount + "' columns."});
        // A connected FileTable with a data source and no file server is read straight from its
        // local file. The parent's descriptor is used first, then the source table's own; if
        // neither exists the code falls through to the row copy below.
        if (table instanceof FileTable && table.isConnected() && (((FileTable) table).getDataSource() != null)
                && ((FileTable) table).getFileServer() == null) {
            String fileName = ((FileTable) table).getFileTableSettings(((FileTable) table).getDataSource()).getFileName();
            if (parent.getFileDescriptor() != null) {
                materializeFromFileDescriptor(new LocalFileSystem(), session, fileName);
                return;
            } else if (((FileTable) table).getFileDescriptor() != null) {
                materializeFromFileDescriptor(new LocalFileSystem(), session, fileName, ((FileTable) table).getFileDescriptor());
                return;
            }
        }
        // The inherited store is write-locked for the whole copy so each row can use the no-lock
        // append, and the finally block releases the lock even if iteration throws.
        RowIterator iterator = table.rowIterator(session);
        store.writeLock();
        try {
            while(iterator.hasNext()) {
                Object[] row = iterator.getNext();
                ((RowStoreSnapshot)store).appendRowDataNoLock(session, row);
            }
        } finally {
            store.writeUnlock();
        }
    }

    /**
     * The table is saved into a sibling directory named directoryPath plus "." plus a random UUID
     * before the existing directory is touched. If saveTable throws, the previous snapshot stays
     * in place.
     */
    public void materializeTo(Session session, String filepath, int generation) {
        String[] filepathTmp = {filepath};
        try (FileSystem fileSystem = SessionData.createFileSystem(session, filepathTmp)) {
            filepath = filepathTmp[0];
            // Generate Path
            String directoryPath = StorageManager.buildDirectoryPath(fileSystem, filepath, sTable.name());
            String directoryPathTmp = directoryPath + "." + UUID.randomUUID().toString();
            // Save to tmp directory
            StorageManager.saveTable(fileSystem, directoryPathTmp, sTable);
            if (fileSystem.exists(directoryPath)) {
                // Every subdirectory of filepath is scanned, and the text after its last dot is
                // parsed as a number, with 0 when parsing fails. Example: directories T, T.2, T.5
                // and the temporary T.<uuid> give 0, 2, 5 and 0, so the maximum is 5; with
                // generation 3 the current T becomes T.8.
                if (generation > 0) {
                    // Save Backup
                    int maxGeneration = fileSystem.list(filepath).stream()
                            .filter(i -> i.isDirectory())
                            .map(i -> {
                                try {
                                    return Integer.valueOf(
                                            i.getName().substring(i.getName().lastIndexOf(".") + 1));
                                } catch (Exception e) {
                                    return 0;
                                }
                            })
                            .max(Integer::compare)
                            .orElse(0);
                    int nextGeneration = maxGeneration + generation;
                    FileIOUtils.renameDirectory(fileSystem, directoryPath,
                            directoryPath + "." + nextGeneration);
                } else {
                    // No Backup
                    fileSystem.delete(directoryPath, true);
                }
            }
            // The new data appears under the final name only after the old directory has been
            // moved or deleted.
            FileIOUtils.renameDirectory(fileSystem, directoryPathTmp, directoryPath);
            lastSavedTo = filepath;
        } catch (Exception exception) {
            throw new DataspaceException("Failed to store snap table '" +
                    getObjectName().getSchemaQualifiedStatementName() + "' to folder '" + filepath +
                    "'.", exception);
        }
    }

    @Override
    public Index dropIndex(int todrop) {
        Index index = super.dropIndex(todrop);
        // The snapshot index with the same name is removed only when the schema index was actually
        // dropped.
        if (index != null)
            sTable.removeSIndex(index.getObjectName().getNameString());
        return index;
    }

    public String getLastLoadedFrom() {
        return lastLoadedFrom;
    }

    public String getLastSavedTo() {
        return lastSavedTo;
    }

    public SnapshotCollection getParent() {
        return parent;
    }

    /**
     * The given table is used as is, with no check that its columns match the schema; a later
     * compile keeps it.
     */
    public void setsTable(SnapshotTable sTable) {
        this.sTable = sTable;
    }

    @Override
    public void setDataReadOnly(boolean value) {
        // Storage is trimmed only when data becomes read-only; clearing the flag leaves sTable
        // unchanged.
        super.setDataReadOnly(value);
        // Trim storage once the data becomes read-only.
        if (value && sTable != null)
            sTable.trimToSize();
    }
}
