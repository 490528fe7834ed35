/*
 * Builds and manages a table whose rows come from an external file, and hands linking, streaming,
 * compression and appendable reading to the FileTable it owns. When a file descriptor is present,
 * compile rebuilds the columns from it. In types-only mode it adds an optional Type column and a
 * Record column. Otherwise it adds one column per record field, typed either by resolving a path
 * on a semantic type class or by parsing DSQL type text. The static helpers
 * checkFileTableAndGetRecord and handleRecordTypeDefinition are shared with
 * checkTuplesAndDescriptorInSync, which replays the same field walk against the existing columns,
 * and onAggregateOthers turns those checks into suspect states. getSQL and getCollectionProperties
 * describe the table as a statement and as name/value rows.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.persist.FileTableCache;
import com.alvitra.ds.persist.FileTableSettings;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.stream.SourceStreamProvider;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.schema.table.AppendableFileTableReader;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.state.StateHolder;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRecord;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.file.RecordField;
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.lib.file.UntypedRecordTypeDefinition;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.sdrpath.ReferencePathException;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * The wrapped table is always the FileTable made in doCreateTable, so every FileTable-specific
 * call here goes through the getFileTable cast.
 */
public class FileTableCollection extends TableCollection
        implements AccessibleObject, SourceStreamProvider {

    /**
     * Public entry point; subclasses use the protected constructor to supply a different
     * collection type.
     */
    public FileTableCollection(DataspaceStore dataspace, NameManager.ObjectName name) {

        this(dataspace, name, CollectionType.FILE_TABLE);
    }

    protected FileTableCollection(DataspaceStore dataspace, NameManager.ObjectName name, CollectionType type) {


        // Always persistent; the trailing 8 is the same value doCreateTable passes to the
        // FileTable constructor.
        super(dataspace, name, type, MemoryModel.PERSISTENT, 8);
    }

    protected void doCreateTable(DataspaceStore database, NameManager.ObjectName tableName, int tableType) {

        // The tableType argument is ignored; the table gets the fixed 8 and this collection as its
        // owner, so the FileTable can call back into it.
        table = new FileTable(database, tableName, 8, this);
    }

    public void compile(Session session, SchemaObject parentObject) {

        // A null descriptor means the columns already defined on the table are kept as they are,
        // and only the key and structures are prepared below.
        FileDescriptor descriptor = getFileTable().getFileDescriptor();

        if (descriptor != null) {
            // In types-only mode each row carries the whole record in one OTHER column. The column
            // order here (Type, then Record) is exactly what checkTuplesAndDescriptorInSync
            // expects at positions 0 and offset.
            if (getFileTable().getTypesOnly()) {

                if (descriptor.hasKey()) {

                    // A keyed descriptor gets a leading STRING column, presumably to hold each
                    // record's type, so a table can mix record types.
                    addColumn(table, "Type", Type.STRING);
                }

                addColumn(table, "Record", new OtherType());
            } else {

                // typesOnly is false in this branch, so the helper returns a single record or
                // throws; it never returns null here.
                FileDescriptorRecord record = checkFileTableAndGetRecord(
                        getFileTable().getTypesOnly(),
                        getFileTable().getRecordTypes(),
                        getFileTable().getFileDescriptor());

                // Columns are appended in the descriptor's field order. The sync check walks the
                // fields in the same order and compares them by position, so the two must stay
                // aligned.
                handleRecordTypeDefinition(session, record, (field, fieldType) -> {

                    addColumn(table, field.getFieldName(), fieldType, field.isNullable());
                });
            }

            // The key name is generated automatically with the "IDX" prefix under the table's
            // schema and name.
            NameManager.ObjectName autoName = session.dataspaceStore.nameManager.newAutoName("IDX",
                    null, table.getSchemaName(), table.getObjectName(),
                    21);

            // Both branches create the key, call setColumnStructures and then super.compile, in
            // this order.
            table.createPrimaryKey(autoName, null, true);

            table.setColumnStructures();

            super.compile(session, parentObject);
        } else {

            // A key is only added when the table has neither a primary constraint nor a primary
            // key, so compiling a delimited table that already has one does not add a second.
            if (table.getPrimaryConstraint() == null && table.getPrimaryKey() == null) {

                NameManager.ObjectName autoName = session.dataspaceStore.nameManager.newAutoName("IDX",
                        null, table.getSchemaName(), table.getObjectName(),
                        21);

                table.createPrimaryKey(autoName, null, true);
            }

            table.setColumnStructures();

            super.compile(session, parentObject);
        }
    }

    /**
     * Picks the one record layout a non-types-only table maps to. A list of ["A"] looks up record
     * "A" and throws if the descriptor lacks it. ["A","B"] throws. A null or empty list requires
     * the descriptor to hold exactly one record, which is then used. Types-only always yields
     * null.
     */
    public static FileDescriptorRecord checkFileTableAndGetRecord(
            boolean typesOnly, List<String> recordTypes, FileDescriptor descriptor) {

        if (typesOnly) {
            return null;
        }

        FileDescriptorRecord record = null;

        // Null and empty lists are treated the same, as "no record type given".
        if (recordTypes != null && recordTypes.size() != 0) {

            if (recordTypes.size() != 1) {
                throw new DataspaceException("Multiply record types can only be used with TYPE ONLY file tables.");
            }

            String recordType = recordTypes.get(0);

            record = descriptor.getRecord(recordType);

            if (record == null) {
                throw new DataspaceException("File Descriptor doesn't contain record with type '" + recordType + "'.");
            }
        } else {

            if (descriptor.getRecords().size() != 1) {
                throw new DataspaceException("File Descriptor contains Multiple Record Types. " +
                        "Can only be used with TYPE ONLY file tables or with specified record type.");
            }

            record = descriptor.getRecords().get(0);
        }
        return record;
    }

    /**
     * Validates each field and calls onNewColumn once per field, in field order, with its DSQL
     * type. It stops with a DataspaceException at the first bad field, and by then earlier fields
     * have already been passed to the callback.
     */
    public static void handleRecordTypeDefinition(Session session, FileDescriptorRecord record,
                                                  BiConsumer<RecordField, Type> onNewColumn) {
        // Only AbstractRecordTypeDefinition subclasses pass this check. The two known subclasses
        // are handled below, and any other subclass reaches the final else.
        if (!(record instanceof AbstractRecordTypeDefinition)) {

            throw new DataspaceException("File Descriptor record type is not record type definition.");
        }

        if (record instanceof RecordTypeDefinition recordTypeDefinition) {

            // Typed records name a semantic type; its class is the root from which each field's
            // path is resolved.
            SemanticType semanticType = DataspaceStoreManager
                    .getRuntimeContext()
                    .getSemanticTypeCache()
                    .lookupSemanticType(recordTypeDefinition.getSemanticType());
            if (semanticType == null) {
                throw new DataspaceException("Record semantic type '" +
                        recordTypeDefinition.getSemanticType() + "' doesn't exist.");
            }

            Class<?> recordRootType = null;

            try {

                // The class is loaded through the runtime's class loader chain. Any failure is
                // rethrown with only the cause's message, not the exception itself.
                recordRootType = DataspaceStoreManager
                        .getRuntimeContext()
                        .getSystemClassLoaderChain()
                        .loadClass(semanticType.getClassName());
            } catch (Exception e) {
                throw new DataspaceException("Failed to load semantic type class. Cause: " + e.getMessage());
            }

            // A single path manager is created and used for every field of the record.
            ReferencePathManager sdrManager = DataspaceStoreManager
                    .getRuntimeContext()
                    .getSDRManagerFactory()
                    .createManager();

            for (RecordField field : recordTypeDefinition.getFields()) {

                // Names that are blank after trimming are rejected as well as null ones.
                if (field.getFieldName() == null || field.getFieldName().trim().length() == 0) {
                    throw new DataspaceException("Field name field '" +
                            field.getFieldName() + "' is null or empty.");
                }

                if (field.getSpaths() == null || field.getSpaths().length == 0) {
                    throw new DataspaceException("Spath not defined for field '" +
                            field.getFieldName() + "'.");
                }

                Class<?> fieldType = null;

                // the column type comes from the first spath of the field
                try {

                    // Only the first spath decides the column type; any further spaths are not
                    // looked at here.
                    fieldType = sdrManager.getTypeAtPath(
                            field.getSpaths()[0], recordRootType);
                    if (fieldType == null) {
                        throw new DataspaceException("Failed to resolve type for field '" +
                                field.getFieldName() + "'.");
                    }

                } catch (ReferencePathException e) {

                    throw new DataspaceException("Failed to resolve type for field '" +
                            field.getFieldName() + "'. Cause: " + e.getMessage());
                }

                // -1 means "no explicit size" and is what Type.resolveType receives for fields
                // without a positive start.
                int size = -1;

                // fixed-position fields take their size from the start/end offsets
                if (field.getStart() > 0) {
                    // Offsets are inclusive at both ends: start 5 and end 12 give a size of 12 - 5
                    // + 1 = 8. A start of 0 or less leaves the size at -1.
                    size = field.getEnd() - field.getStart() + 1;
                }

                // Maps the resolved Java class, plus the size, to a DSQL type; a null result means
                // no mapping exists and the field is rejected.
                Type dsqlType = Type.resolveType(session, fieldType, size);
                if (dsqlType == null) {
                    throw new DataspaceException("DSQL type corresponding to type '" +
                            fieldType.getName() + "' of field '" +
                            field.getFieldName() + "' not found.");
                }

                onNewColumn.accept(field, dsqlType);

            }
        } else if (record instanceof UntypedRecordTypeDefinition) {

            // Untyped records carry their column type as DSQL text instead of a semantic-type
            // path.
            for (RecordField field : ((UntypedRecordTypeDefinition) record).getFields()) {

                if (field.getFieldName() == null || field.getFieldName().trim().length() == 0) {
                    throw new DataspaceException("Field name field '" +
                            field.getFieldName() + "' is null or empty.");
                }

                // The empty check covers only zero length, so whitespace-only type text goes on to
                // the parser.
                if (field.getDataType() == null || field.getDataType().length() == 0) {
                    throw new DataspaceException("Data type not defined for field '" +
                            field.getFieldName() + "'.");
                }

                Type fieldDataType = null;
                // the data type is given as DSQL type text
                try {

                    // The scanner must be advanced to its first token with scanNext before the
                    // parser reads the type definition.
                    Scanner scanner = new Scanner(field.getDataType());
                    scanner.scanNext();

                    ParserDQL parserDQL = new ParserDQL(session, scanner);
                    fieldDataType = parserDQL.readTypeDefinition(true, false);
                } catch (Exception e) {

                    // Unlike the class-loading failure above, the parse exception is kept as the
                    // cause.
                    throw new DataspaceException("Failed to parse data type '" +
                            field.getDataType() + "' for field '" +
                            field.getFieldName() + "'.", e);
                }

                // A parser that returns null without throwing is treated the same as a parse
                // error.
                if (fieldDataType == null) {
                    throw new DataspaceException("Failed to parse data type '" +
                            field.getDataType() + "' for field '" +
                            field.getFieldName() + "'.");
                }
                onNewColumn.accept(field, fieldDataType);
            }
        } else {
            throw new DataspaceException("Unsupported record type '" + record.getClass() + "'.");
        }
    }

    /**
     * Compares the descriptor captured on the table with the one currently looked up by name.
     * Objects.equals makes two nulls count as in sync. The name must be set, or this throws.
     */
    public boolean isDescriptorInSync() {

        if (getFileTable().getFileDescriptorName() == null) {
            throw new DataspaceException("File descriptor name is not set for file table.");
        }

        FileDescriptor d1 = getFileTable().getFileDescriptorOrig();
        FileDescriptor d2 = FileTable.getFileDescriptor(getFileTable().getFileDescriptorName());

        return Objects.equals(d1, d2);
    }

    /**
     * Any exception from the detailed check, whatever its cause, is reported as false; callers
     * that need the reason should call checkTuplesAndDescriptorInSync directly.
     */
    public boolean isTuplesAndDescriptorInSync(Session session) {
        try {
            checkTuplesAndDescriptorInSync(session);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Confirms the current columns are the ones compile would build from the descriptor, and
     * throws a message naming the first mismatch. It does not compare columns beyond those the
     * descriptor accounts for.
     */
    public void checkTuplesAndDescriptorInSync(Session session) {

        FileDescriptor descriptor = getFileTable().getFileDescriptor();
        if (descriptor == null) {
            throw new DataspaceException("File descriptor is not initialized for file table.");
        }

        if (getFileTable().getTypesOnly()) {

            int offset = 0;

            // keyed descriptors have a leading 'Type' column
            if (descriptor.hasKey()) {

                // Checked before getColumn(0), so an empty table gives a clear message instead of
                // an index failure.
                if (table.columnCount == 0) {
                    throw new DataspaceException("Columns count is 0.");
                }

                ColumnSchema typeColumn = table.getColumn(0);
                if (!typeColumn.getObjectName().name.equals("Type")) {
                    throw new DataspaceException("First column should be with  name 'Type'.");
                }

                // STRING is compared by identity, while the record-field check below uses equals.
                if (typeColumn.getDataType() != Type.STRING) {
                    throw new DataspaceException("First column should be of type 'STRING'.");
                }

                // The offset becomes 1 for keyed descriptors, so Record is expected at column 1;
                // otherwise it is expected at column 0.
                offset++;
            }

            // Example: a keyed descriptor with columnCount 1 fails here, since 1 <= 1, and the
            // message reports "at least 2".
            if (table.columnCount <= offset) {
                throw new DataspaceException("Columns count is less than required. Expected at least " +
                        (offset + 1) + ", but got " + table.columnCount + ".");
            }

            ColumnSchema recordColumn = table.getColumn(offset);
            if (!recordColumn.getObjectName().name.equals("Record")) {
                throw new DataspaceException("Column N" + offset + " should be with  name 'Record', but it is with name '" +
                        recordColumn.getObjectName().name + "'.");
            }


            // Only the class of the Record column's type is checked, not any further detail of the
            // OTHER type.
            if (!(recordColumn.getDataType() instanceof OtherType)) {
                throw new DataspaceException("Column N" + offset + " should be of type 'OTHER', but it is of type " +
                        recordColumn.getDataType().getNameString() + ".");
            }
        } else {

            FileDescriptorRecord record = checkFileTableAndGetRecord(
                    getFileTable().getTypesOnly(),
                    getFileTable().getRecordTypes(),
                    descriptor);

            // A one-element array serves as a mutable position counter, because the lambda cannot
            // assign a local variable.
            int[] i = {0};

            handleRecordTypeDefinition(session, record, (field, fieldType) -> {

                if (table.columnCount <= i[0]) {
                    throw new DataspaceException("Columns count is less than required. Expected at least "
                            + (i[0] + 1) + " but got " + table.columnCount + ".");
                }

                ColumnSchema columnSchema = table.getColumn(i[0]);
                if (!columnSchema.getObjectName().name.equals(field.getFieldName())) {
                    throw new DataspaceException("Column N" + i[0] + " should be with  name '" +
                            field.getFieldName() + "', but it is with name '" +
                            columnSchema.getObjectName().name + "'.");
                }

                // The whole DSQL type is compared with equals, so a different size or precision
                // from the one resolved for the field also counts as out of sync.
                if (!columnSchema.getDataType().equals(fieldType)) {
                    throw new DataspaceException("Column N" + i[0] + " should be of type '" +
                            fieldType.getNameString() + "', but it is of type " +
                            columnSchema.getDataType().getNameString() + ".");
                }

                i[0]++;
            });
        }
    }

    public AccessibleObjectProxy getProxy() {

        // Each call returns a new proxy instance.
        return new FileTableProxy();
    }

    /**
     * A table with a descriptor name gets a statement built from its stored settings. Other tables
     * reuse the wrapped table's own SQL.
     */
    public String getSQL() {

        if (getFileTable().getFileDescriptorName() != null) {


            StringBuilder sb = new StringBuilder();

            sb.append("CREATE").append(' ');
            sb.append("FILE").append(' ');
            sb.append("TABLE").append(' ');

            sb.append(getObjectName().getSchemaQualifiedStatementName()).append(' ');

            if (getFileTable().getFileServer() != null) {
                 sb.append("AT").append(' ').append(
                        getFileTable().getFileServer().getObjectName().getSchemaQualifiedStatementName()
                ).append(' ');
            }

            if (getFileTable().getTypesOnly()) {
                sb.append("TYPES").append(' ').append("ONLY").append(' ');
            }

            if (getFileTable().getRecordTypes() != null && getFileTable().getRecordTypes().size() > 0) {
                sb.append("FOR").append(' ').append("RECORD").append(' ').append("TYPES").append(" (");
                for (String type : getFileTable().getRecordTypes()) {
                    // Each type is quoted and followed by ", ". The setLength call below removes
                    // the final ", ", so ["A"] becomes " 'A'" inside the parentheses.
                    sb.append(" '").append(type).append("', ");
                }
                sb.setLength(sb.length() - 2);
                sb.append(")");
            }

            sb.append("CONSTRAINED").append(' ').append("BY").append(" '").
                    append(getFileTable().getFileDescriptorName()).append("'");

            return sb.toString();
        } else {
            // The regex replaces every "TEXT", single whitespace character, "TABLE" sequence, so
            // the statement reads as a file table.
            return table.getSQL().replaceAll("TEXT\\sTABLE", "FILE TABLE");
        }
    }

    public void startAppendableFileTableReader(Session session) {

        getFileTable().startAppendableFileTableReader(session);
    }

    /**
     * "Linked" is simply the FileTable's connected flag; the session overload below ignores its
     * session.
     */
    public boolean isLinked() {

        return getFileTable().isConnected();
    }

    public boolean isLinked(Session session) {

        return isLinked();
    }

    public void link(Session session, Boolean readonly) {

        getFileTable().connect(session, readonly);
    }

    /**
     * The data source and read-only flag are set on the table before connect runs with the
     * streaming, append and check-interval options.
     */
    public void linkDataSource(Session session, String file,
                               boolean readonly, boolean forStream,
                               boolean forAppend, long checkInterval) {

        getFileTable().setDataSource(session, file);
        getFileTable().setDataReadOnly(readonly);

        getFileTable().connect(session, readonly, forStream, forAppend, checkInterval);
    }

    public String getDataSource(Session session) {

        return getFileTable().getDataSource();
    }

    public void setFileServer(FileServerObject fileServer) {

        getFileTable().setFileServer(fileServer);
    }

    public void unlink(Session session) {

        getFileTable().disconnect();
    }

    public void compress(Session session) {

        getFileTable().compress(session);
    }

    public void decompress(Session session) {

        getFileTable().decompress(session);
    }

    /**
     * Recompiles the internal statements of the parent collection; nothing file-specific is
     * checked here.
     */
    public void checkStatements(Session session) {

        super.compileInternalStatements(session);
    }

    /**
     * Appends file-table rows after those from the parent collection. Each row is a two-element
     * name/value pair, and the order of the adds is the display order.
     */
    public Result getCollectionProperties(Session session) {

        Result result = super.getCollectionProperties(session);

        if (((FileTable)table).getFileServer() != null) {
            result.navigator.add(
                    new Object[] {"File Server", ((FileTable)table).getFileServer().getObjectName().name});
        }

        result.navigator.add(
                new Object[] {"File Type", getFileTable().getFileDescriptorName() != null ? "File Descriptor" : "Delimited"});

        if (getFileTable().getFileDescriptorName() != null) {
            result.navigator.add(new Object[] {"File Descriptor Name", getFileTable().getFileDescriptorName()});
            result.navigator.add(new Object[] {"Types Only", getFileTable().getTypesOnly()});
            result.navigator.add(new Object[] {
                    "Record Types", getFileTable().getRecordTypes() != null
                    && getFileTable().getRecordTypes().size() > 0 ?
                    getFileTable().getRecordTypes().stream().map(
                            r -> "'" + r + "'").collect(
                            Collectors.joining(",")) : "*"});

        }

        // The linked status depends on the row store. If there is no store, or its cache is null,
        // the table shows UNLINKED; otherwise it is LINKED when the cache has a file name. The
        // cache is cast to FileTableCache without a check.
        PersistentStore store = getFileTable().getRowStore(session);

        FileTableSettings settings = null;

        if (store != null) {

            FileTableCache tfc = (FileTableCache) store.getCache();
            if (tfc != null) {
                appendLinkedStatus(result, tfc.getFileName() != null);
                result.navigator.add(new Object[]{"Source", getFileTable().getDataSource()});
                result.navigator.add(new Object[]{"Compressed", tfc.isFileCompressed()});
                settings = tfc.getTextFileSettings();
            } else {
                appendLinkedStatus(result, false);
                result.navigator.add(new Object[]{"Source", getFileTable().getDataSource()});
            }
        } else {
            appendLinkedStatus(result, false);
        }

        // Without a live cache the settings come from the table itself, so the rows below are
        // always filled.
        if (settings == null) {
            settings = getFileTable().getFileTableSettings(null);
        }

        result.navigator.add(new Object[]{"Compression Block Size", settings.blockSize});
        // A positive line count is shown instead of the ignoreFirst flag; the two are never listed
        // together.
        if (settings.ignoreFirstLines > 0) {
            result.navigator.add(new Object[]{"Ignore First Lines", settings.ignoreFirstLines});
        } else {

            result.navigator.add(new Object[]{"Ignore First", settings.ignoreFirst});
        }
        result.navigator.add(new Object[]{"Cache Rows", settings.maxCacheRows});
        result.navigator.add(new Object[]{"Cache Size", settings.maxCacheBytes});
        result.navigator.add(new Object[]{"Read Buffer Size", settings.readBufferSize});
        result.navigator.add(new Object[]{"File Name", settings.getFileName() != null ? settings.getFileName() : ""});
        result.navigator.add(new Object[]{"Encoding", settings.stringEncoding});

        // separator settings only apply to delimited files
        if (getFileTable().getFileDescriptorName() == null) {
            result.navigator.add(new Object[]{"------------", "------------"});
            result.navigator.add(new Object[]{"Field Separator", settings.fs});
            result.navigator.add(new Object[]{"Varchar Separator", settings.vs});
            result.navigator.add(new Object[]{"Long Varchar Separator", settings.lvs});
            result.navigator.add(new Object[]{"Is Quoted", settings.isQuoted});
            result.navigator.add(new Object[]{"Is All Quoted", settings.isAllQuoted});
        }

        String size = "n/a";
        String lastModified = "n/a";
        // Size and last-modified stay "n/a" when no file name is set or the file is not on disk.
        if (settings.getFileName() != null && settings.getFileName().length() > 0) {

            File file = new File(settings.getFileName());
            if (file.exists()) {
                size = file.length() + " bytes";
                lastModified = DataspaceDateTime.formatTimestampForResultSet(session, file.lastModified());
            }
        }

        result.navigator.add(new Object[]{"Source File Size", size});
        result.navigator.add(new Object[]{"Source File Last Modified At", lastModified});

        result.navigator.add(new Object[]{"------------", "------------"});
        result.navigator.add(new Object[]{"For Append", getFileTable().isForAppend()});
        // Appendable tables show reader statistics once a reader has produced them, and otherwise
        // only the configured check interval.
        if (getFileTable().isForAppend()) {

            AppendableFileTableReader.Statistics stats = getFileTable().getAppendableStatistics();
            if (stats != null) {

                result.navigator.add(new Object[]{"Started At", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getStartedAt())});

                result.navigator.add(new Object[]{"Stopped At", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getStoppedAt())});

                result.navigator.add(new Object[]{"Suspend On Fail", stats.isSuspendOnFail()});
                result.navigator.add(new Object[]{"Suspended At", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getSuspendTime())});

                result.navigator.add(new Object[]{"Check Interval", stats.getCheckInterval() + " ms"});

                result.navigator.add(new Object[]{"Current Position", stats.getCurrentPosition()});

                result.navigator.add(
                        new Object[]{"Source File Length", stats.getFileLength() >= 0 ? stats.getFileLength() : "n/a"});

                if (stats.isFileNotFound()) {
                    result.navigator.add(new Object[]{"Source File Doesn't Exist Since", DataspaceDateTime.formatTimestampForResultSet(
                            session, stats.getFileNotFoundSince())});
                } else {
                    result.navigator.add(new Object[]{"Source File Exists Since", DataspaceDateTime.formatTimestampForResultSet(
                            session, stats.getFileFoundSince())});
                }

                result.navigator.add(new Object[]{"Source File Truncated At", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getFileTruncatedAt())});

                result.navigator.add(new Object[]{"Last Row Read At", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getLastRowReadAt())});

                result.navigator.add(new Object[]{"Last Row Indexed At", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getLastRowIndexedAt())});

                result.navigator.add(new Object[]{"Current Block Reading Since", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getLastContinuousBlockReadSince())});

                result.navigator.add(new Object[]{"Malformed Line Count", stats.getMalformedLinesCount()});

                String lastException = "none";
                if (stats.getLastException() != null) {
                    // The full stack trace of the last exception is rendered into a string for
                    // display.
                    StringWriter sw = new StringWriter();
                    stats.getLastException().printStackTrace(new PrintWriter(sw));
                    lastException = sw.toString();
                }

                result.navigator.add(new Object[]{"Last Exception At", DataspaceDateTime.formatTimestampForResultSet(
                        session, stats.getLastExceptionAt())});

                result.navigator.add(new Object[]{"Last Exception", lastException});
                result.navigator.add(
                        new Object[]{"Last Exception Row Text", stats.getLastExceptionRowText() != null ? stats.getLastExceptionRowText() : "n/a"});
                result.navigator.add(
                        new Object[]{"Skip Size", stats.getSkipSize()});
            } else {
                // A check interval of -1 is shown as 500 ms; for example 2000 shows "2000 ms".
                result.navigator.add(
                        new Object[]{"Check Interval", ((getFileTable().getCheckInterval() != -1 ? getFileTable().getCheckInterval() : 500) + " ms")});
            }

        }
        return result;
    }

    /**
     * Shared by the linked and unlinked paths so the row name and the values stay the same.
     */
    private void appendLinkedStatus(Result result, boolean linkStatus) {

        result.navigator.add(new Object[]{"Linked Status", linkStatus ? "LINKED" : "UNLINKED"});
    }

    public AppendableFileTableReader.Statistics getAppendableStatistics(Session session) {

        return getFileTable().getAppendableStatistics();
    }

    /**
     * Each problem found only records a suspect state; nothing is thrown, and the remaining checks
     * still run. Data source checks apply only while connected. An OPEN connection with a
     * non-empty source checks that the source exists, and any other connection state is flagged as
     * a server connection issue.
     */
    protected void onAggregateOthers(DataspaceStateHolder stateHolder) {

        String dataSource = getFileTable().getDataSource();

        if (getFileTable().isConnected()) {

            ConnectionState state = getFileTable().getConnectionState();

            if (state == ConnectionState.OPEN) {
                if (dataSource != null && dataSource.length() > 0) {
                    try {
                        // A false result and an exception from the existence check end up as the
                        // same kind of data-source suspect state, carrying the exception's
                        // message.
                        if (!getFileTable().existsDataSource()) {
                            throw new Exception("Data source doesn't exist or cannot be read.");
                        }
                    } catch (Exception e) {
                        stateHolder.setSuspectState(DataspaceStateHolder.dataSource, e.getMessage());
                    }
                }
            } else {

                stateHolder.setSuspectState(
                        DataspaceStateHolder.serverConnection, "server state is '" + state + "'");
            }
        }

        // The existence, descriptor-equality and column-match checks are evaluated independently,
        // so more than one out-of-sync state can be set in a single pass.
        if (getFileTable().getFileDescriptorName() != null) {
            try {
                if (!FileDescriptorRepositoryUtils.existsFileDescriptor(getFileTable().getFileDescriptorName())) {
                    throw new Exception("File descriptor doesn't exist.");
                }
            } catch (Exception e) {
                stateHolder.setSuspectState(DataspaceStateHolder.outOfSync, e.getMessage());
            }

            if (!isDescriptorInSync()) {

                stateHolder.setSuspectState(DataspaceStateHolder.outOfSync,
                        "File descriptor has changed. Execute 'check file table' operation to refresh file descriptor.");
            }

            try {
                // A short-lived session is created only for the column check and closed in
                // finally. A failure while creating it is also caught and reported as out of sync.
                Session session = dataspace.createSession();

                try {
                    checkTuplesAndDescriptorInSync(session);
                } finally {
                    session.close();
                }

            } catch (Exception e) {

                stateHolder.setSuspectState(DataspaceStateHolder.outOfSync,
                        "Table columns and file descriptor out of sync. " + e.getMessage());
            }
        }
    }

    protected List<Class<? extends StateHolder.SuspectStateOriginator>> getExposeCollectionClassesOthers() {

        // This collection reports only the data-source originator class.
        return Arrays.asList(DataspaceStateHolder.DataSourceDataspaceSuspectStateOriginator.class);
    }

    public void initForStreaming() {

        // The streaming methods all delegate to the FileTable. The parser object from
        // createRowParser is opaque here and is passed back into initParserWithRow and
        // materializeRowForStream.
        getFileTable().initForStreaming();
    }

    public Object[] materializeRowForStream(Session session, Object rowParser, Object row) {

        return getFileTable().materializeRowForStream(session, rowParser, row);
    }

    public Object getNextRowForStream() {

        return getFileTable().getNextRowForStream();
    }

    public void initParserWithRow(Object rowParser, Object row) {

        getFileTable().initParserWithRow(rowParser, row);
    }

    public Object createRowParser() {

        return getFileTable().createRowParser();
    }

    /**
     * These three settings live on the FileTable; compile, getSQL and the sync checks read them
     * back, so they take effect on the next compile.
     */
    public void setFileDescriptorName(String name) {

        getFileTable().setFileDescriptorName(name);

    }

    public void setTypesOnly(boolean typesOnly) {

        getFileTable().setTypesOnly(typesOnly);

    }

    public void setRecordTypes(List<String> types) {

        getFileTable().setRecordTypes(types);
    }

    public FileTable getFileTable() {

        // Safe to cast only because doCreateTable always assigns a FileTable.
        return (FileTable) table;
    }

    public void truncate(Session session, boolean cascade) {

        getFileTable().truncate(session, cascade);
    }

    public void fireNewRowIndexedTrigger(Session session, Object[] row) {

        // Fires the table's after-insert row triggers with the row as the new row and null for the
        // other row arguments.
        getFileTable().fireTriggers(session, Trigger.Type.INSERT_AFTER_ROW, null, row, null);
    }

    @Override
    public void close() {
        // Disconnect failures are swallowed so super.close always runs.
        try {
            getFileTable().disconnect();
        } catch (Exception e) {

        }
        super.close();
    }

    public OrderedHashSet getReferences() {

        OrderedHashSet ohset = super.getReferences();

        // When a descriptor name is set, the file descriptor's object name is added to the
        // parent's references.
        if (getFileTable() != null &&
                getFileTable().getFileDescriptorName() != null) {
            ohset.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetFileDescriptorObjectName(
                    getFileTable().getFileDescriptorName())
            );
        }

        return ohset;
    }

    public void setSuspendOnFail(Session session, boolean suspendOnFail) {
        getFileTable().setSuspendOnFail(suspendOnFail);
    }

    public boolean isSuspendOnFail(Session session) {
        // The session is not used; the flag is read straight from the FileTable.
        return isSuspendOnFail();
    }

    public boolean isSuspendOnFail() {
        return getFileTable().isSuspendOnFail();
    }

    public void resume(Session session) {
        getFileTable().resume(session);
    }

    public void logInfo(String message) {

        log(Trace.Level.INFO, message);
    }

    public void logError(String message) {

        log(Trace.Level.ERROR, message);
    }

    public void logDebug(String message) {

        log(Trace.Level.DEBUG, message);
    }

    public void log(Trace.Level level, String message) {

        // All three level helpers end here, and the message is tagged with this dataspace and this
        // collection's name.
        FileTable.log(level, dataspace, this.getObjectName(), message);
    }
}
