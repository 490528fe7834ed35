/*
 * Turns a SnapshotTable into files and back through static methods only. saveTable writes each
 * column with writeColumn, then each index with writeIndex, then the deleted-row bitmap, and
 * finally the XML metadata via XStream. readTable reads that metadata first and uses it to find,
 * size-check and decode the column, deleted-row and index files. Every binary file starts with
 * FORMAT_VERSION, which checkVersion verifies on read. Each reader must consume fields in exactly
 * the order its writer emits them. After a file is written or read, its size is recorded on the
 * column, index or deleted rows it belongs to.
 */
package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.columns.AbstractColumn;
import com.alvitra.ds.stable.columns.BooleanColumn;
import com.alvitra.ds.stable.columns.CategoryColumn;
import com.alvitra.ds.stable.columns.CategoryColumnImpl;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnMetadata;
import com.alvitra.ds.stable.columns.ColumnType;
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
import com.alvitra.ds.stable.index.AVLTree;
import com.alvitra.ds.stable.index.SAVLIndex;
import com.alvitra.ds.stable.index.SIndex;
import com.alvitra.ds.stable.index.SIndexMetadata;
import com.alvitra.ds.stable.index.SIndexType;
import com.alvitra.ds.stable.index.SReadOnlyIndex;
import com.alvitra.ds.stable.utils.DictionaryMap;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.lib.fs.client.FileSystem;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves snapshot tables to a directory of a file system and reads them back. A table directory
 * holds metadata.xml, which describes the table, its columns and its indexes, one data file per
 * column and per index, named by their ids, and the bitmap of the deleted rows. The metadata is
 * written last, so a directory without it holds no complete table.
 */
public class StorageManager {

    private static final String METADATA_FILE_NAME = "metadata.xml";
    /**
     * Column and index files are named prefix + id + suffix, so a column with id 7 is stored in
     * column-7.dat; the deleted-rows file has one fixed name per directory.
     */
    private static final String DELETED_ROWS_FILE_NAME = "deleted.dat";
    private static final String COLUMN_FILE_PREFIX = "column-";
    private static final String INDEX_FILE_PREFIX = "index-";
    private static final String DATA_FILE_SUFFIX = ".dat";

    /**
     * First int of every data file.
     */
    private static final int FORMAT_VERSION = 1;

    private static final XStream XSTREAM = createXStream();

    /**
     * Never instantiated; every member is static.
     */
    private StorageManager() {
    }

    /**
     * Builds the single shared XStream instance: allowTypes permits the metadata classes and their
     * enums to be deserialized, and the aliases give the XML elements the names table, column and
     * index.
     */
    private static XStream createXStream() {
        XStream xstream = new XStream();
        xstream.allowTypes(new Class[]{TableMetadata.class, ColumnMetadata.class, SIndexMetadata.class,
                ColumnType.class, SIndexType.class, Order.class});
        xstream.alias("table", TableMetadata.class);
        xstream.alias("column", ColumnMetadata.class);
        xstream.alias("index", SIndexMetadata.class);
        return xstream;
    }

    /**
     * Returns the directory of the table under path. Characters other than letters, digits, '.',
     * '_' and '-' in the table name become '_'.
     */
    public static String buildDirectoryPath(FileSystem fileSystem, String path, String tableName) throws IOException {
        // The regex replaces each disallowed character separately, so 'my table/v1' becomes
        // 'my_table_v1', and 'a b' and 'a/b' both map to 'a_b'.
        return child(fileSystem, path, tableName.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public static String getMetadataFilePath(FileSystem fileSystem, String directoryPath) throws IOException {
        return child(fileSystem, directoryPath, METADATA_FILE_NAME);
    }

    private static String child(FileSystem fileSystem, String directoryPath, String name) throws IOException {
        String separator = fileSystem.separator();
        // A separator is added only when directoryPath does not already end with one, so with '/'
        // both 'd' and 'd/' give 'd/x'.
        return directoryPath.endsWith(separator) ? directoryPath + name : directoryPath + separator + name;
    }

    // ---- metadata

    public static TableMetadata readTableMetadata(FileSystem fileSystem, String directoryPath) throws IOException {
        String path = getMetadataFilePath(fileSystem, directoryPath);
        try (Reader reader = new InputStreamReader(new BufferedInputStream(fileSystem.open(path)), StandardCharsets.UTF_8)) {
            return (TableMetadata) XSTREAM.fromXML(reader);
        } catch (XStreamException | ClassCastException exception) {
            throw new IOException("Snapshot metadata '" + path + "' cannot be read.", exception);
        }
    }

    public static void writeTableMetadata(FileSystem fileSystem, String directoryPath, TableMetadata metadata) throws IOException {
        String path = getMetadataFilePath(fileSystem, directoryPath);
        try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(fileSystem.create(path, true)), StandardCharsets.UTF_8)) {
            // The writer uses UTF-8 to match readTableMetadata, and try-with-resources closes and
            // so flushes the buffered stream even when toXML throws.
            XSTREAM.toXML(metadata, writer);
        } catch (XStreamException exception) {
            throw new IOException("Snapshot metadata '" + path + "' cannot be written.", exception);
        }
    }

    // ---- saving

    /**
     * Writes the table into the directory, which is created when missing. Afterwards the columns,
     * indexes and deleted rows report their size on disk.
     */
    public static void saveTable(FileSystem fileSystem, String directoryPath, SnapshotTable table) throws IOException {
        // Every file below is created inside this directory, so it is made before the first
        // openOutput.
        fileSystem.mkdir(directoryPath);
        for (Column column : table.columns()) {
            // Columns are written in table order, but each file is keyed by column.id(), not by
            // position; readColumn finds it again through the id stored in the column metadata.
            String path = child(fileSystem, directoryPath, COLUMN_FILE_PREFIX + column.id() + DATA_FILE_SUFFIX);
            try (DataOutputStream out = openOutput(fileSystem, path)) {
                writeColumn(out, column);
            }
            // Only an AbstractColumn receives its size on disk; other Column implementations are
            // written but get no size recorded.
            if (column instanceof AbstractColumn) {
                ((AbstractColumn) column).setSizeOnDisk(fileSystem.getSize(path));
            }
        }
        // Every index is written, built or not; an unbuilt one still gets a file that holds only
        // the version and a false flag.
        for (SIndex sIndex : table.listSIndexes()) {
            String path = child(fileSystem, directoryPath, INDEX_FILE_PREFIX + sIndex.getId() + DATA_FILE_SUFFIX);
            try (DataOutputStream out = openOutput(fileSystem, path)) {
                writeIndex(out, sIndex);
            }
            sIndex.setSizeOnDisk(fileSystem.getSize(path));
        }
        String path = child(fileSystem, directoryPath, DELETED_ROWS_FILE_NAME);
        try (DataOutputStream out = openOutput(fileSystem, path)) {
            // The deleted rows are stored as version, word count, then the BitSet's long words;
            // toLongArray drops trailing zero words, so a table with no deleted rows writes a
            // count of 0 and nothing after it.
            out.writeInt(FORMAT_VERSION);
            writeLongArray(out, table.getDeletedRows().toBitSet().toLongArray());
        }
        table.getDeletedRows().setSizeOnDisk(fileSystem.getSize(path));
        // readTable takes its row count from this metadata and rejects any column file whose
        // stored size differs from it.
        writeTableMetadata(fileSystem, directoryPath, new TableMetadata(table));
    }

    private static DataOutputStream openOutput(FileSystem fileSystem, String path) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(fileSystem.create(path, true)));
    }

    /**
     * Writes the stored values as they are, missing values and deleted rows included.
     */
    private static void writeColumn(DataOutputStream out, Column column) throws IOException {
        // Layout: version, then dataSize(), then a body that depends on the type. dataSize()
        // counts deleted rows too, so saved row positions match the ones in memory and the
        // deleted-row bitmap still points at the right rows after reading.
        int size = column.dataSize();
        out.writeInt(FORMAT_VERSION);
        out.writeInt(size);
        switch (column.type()) {
            case BOOLEAN:
                for (int row = 0; row < size; row++) {
                    // Booleans are stored as the column's raw byte per row, so whatever byte marks
                    // a missing value is carried over unchanged.
                    out.writeByte(((BooleanColumn) column).getByte(row));
                }
                break;
            case CATEGORY: {
                // Category body: the entry count, then each dictionary key with its string, then
                // one int key per row; readColumn rebuilds the dictionary from these keys and
                // counts usages again from the rows.
                CategoryColumnImpl categoryColumn = (CategoryColumnImpl) column;
                Map<Integer, String> dictionary = categoryColumn.dictionaryMap().keyToValueMap();
                out.writeInt(dictionary.size());
                for (Map.Entry<Integer, String> entry : dictionary.entrySet()) {
                    out.writeInt(entry.getKey());
                    writeString(out, entry.getValue());
                }
                for (int row = 0; row < size; row++) {
                    out.writeInt(categoryColumn.values().getInt(row));
                }
                break;
            }
            // Each string goes through writeString, so a null cell is stored as a false flag alone
            // and reads back as null.
            case STRING:
                for (int row = 0; row < size; row++) {
                    writeString(out, ((StringColumn) column).get(row));
                }
                break;
            case SHORT:
                for (int row = 0; row < size; row++) {
                    out.writeShort(((ShortColumn) column).get(row));
                }
                break;
            case INTEGER:
                for (int row = 0; row < size; row++) {
                    out.writeInt(((IntColumn) column).get(row));
                }
                break;
            case FLOAT:
                for (int row = 0; row < size; row++) {
                    out.writeFloat(((FloatColumn) column).get(row));
                }
                break;
            case DOUBLE:
                for (int row = 0; row < size; row++) {
                    out.writeDouble(((DoubleColumn) column).get(row));
                }
                break;
            case DECIMAL:
                for (int row = 0; row < size; row++) {
                    // Only the raw long from data() is written; readColumn supplies the scale from
                    // the column metadata, not from this file.
                    out.writeLong(((DecimalColumn) column).data().getLong(row));
                }
                break;
            case LONG:
            case LOCAL_DATE:
            case LOCAL_TIME:
            case LOCAL_DATE_TIME:
                // These getLong methods return the stored long, missing value included.
                for (int row = 0; row < size; row++) {
                    out.writeLong(column.getLong(row));
                }
                break;
            default:
                // An unsupported type aborts the save with an IOException; the exception escapes
                // saveTable before writeTableMetadata runs, so no metadata.xml is written for this
                // attempt.
                throw new IOException("Column type " + column.type() + " cannot be saved.");
        }
    }

    /**
     * An AVL index is written as its tree arrays, a read-only index as its sorted rows; an index
     * that is not built has no data.
     */
    private static void writeIndex(DataOutputStream out, SIndex sIndex) throws IOException {
        out.writeInt(FORMAT_VERSION);
        // The boolean after the version tells readIndex whether data follows. The AVL arrays go
        // out in the order settings, parents, lefts, rights, heights, and readIndex must read them
        // in that same order, although init takes them in a different one.
        if (sIndex.isBuilt() && sIndex instanceof SAVLIndex) {
            AVLTree tree = ((SAVLIndex) sIndex).getTree();
            out.writeBoolean(true);
            writeIntArray(out, tree.getSettings());
            writeIntArray(out, tree.getParents());
            writeIntArray(out, tree.getLefts());
            writeIntArray(out, tree.getRights());
            writeIntArray(out, tree.getHeights());
        } else if (sIndex.isBuilt() && sIndex instanceof SReadOnlyIndex) {
            int[] orderArray = ((SReadOnlyIndex) sIndex).getOrderArray();
            out.writeBoolean(true);
            // A built read-only index without an order array is saved as an empty array, which
            // readIndex restores only into a target of length zero.
            writeIntArray(out, orderArray != null ? orderArray : new int[0]);
        } else {
            // An unbuilt index, or a built one of any other SIndex class, gets only the false
            // flag.
            out.writeBoolean(false);
        }
    }

    // ---- reading

    /**
     * Reads the table saved in the directory. With a schema, the table the data is loaded for,
     * the result has the schema's name, columns and indexes: stored columns are matched by name,
     * a column missing from the data is filled with missing values and stored columns the schema
     * lacks are left out, and an index that was not saved is created again. The stored table name
     * must match the schema's unless force is set. Without a schema the table is read as it was
     * saved.
     */
    public static SnapshotTable readTable(FileSystem fileSystem, String directoryPath, SnapshotTable schema, boolean force)
            throws IOException {
        TableMetadata metadata = readTableMetadata(fileSystem, directoryPath);
        // The name check runs before any data file is opened; with force it is skipped, and the
        // schema's name is used for the result.
        if (schema != null && !force && !schema.name().equals(metadata.getName())) {
            throw new IOException("Snapshot data in '" + directoryPath + "' belongs to table '" + metadata.getName()
                    + "', not to '" + schema.name() + "'.");
        }
        int rowCount = metadata.getRowCount();
        SnapshotTable table = SnapshotTable.create(schema != null ? schema.name() : metadata.getName());

        if (schema == null) {
            // Without a schema, metadata order becomes the column order of the table.
            for (ColumnMetadata columnMetadata : metadata.getColumns()) {
                table.addColumn(readColumn(fileSystem, directoryPath, columnMetadata, rowCount));
            }
        } else {
            // Stored columns are keyed by name; if two share a name, the later one in the metadata
            // wins.
            Map<String, ColumnMetadata> storedColumns = new HashMap<>();
            for (ColumnMetadata columnMetadata : metadata.getColumns()) {
                storedColumns.put(columnMetadata.getName(), columnMetadata);
            }
            for (Column column : schema.columns()) {
                ColumnMetadata columnMetadata = storedColumns.get(column.name());
                if (columnMetadata == null) {
                    // A column that the data lacks becomes an empty copy of the schema column
                    // padded with rowCount missing values, so every column keeps the same length;
                    // with rowCount 3 it holds three missing cells.
                    Column missing = column.emptyCopy(rowCount);
                    for (int row = 0; row < rowCount; row++) {
                        missing.appendMissing();
                    }
                    table.addColumn(missing);
                } else if (columnMetadata.getType() != column.type()) {
                    throw new IOException("Column '" + column.name() + "' of snapshot table '" + schema.name()
                            + "' is saved as " + columnMetadata.getType() + " but defined as " + column.type() + ".");
                } else {
                    table.addColumn(readColumn(fileSystem, directoryPath, columnMetadata, rowCount));
                }
            }
        }

        String deletedRowsPath = child(fileSystem, directoryPath, DELETED_ROWS_FILE_NAME);
        // Without a deleted-rows file, the table keeps the empty DeletedRowsSelection it was
        // created with, so every stored row counts as live.
        if (fileSystem.exists(deletedRowsPath)) {
            try (DataInputStream in = openInput(fileSystem, deletedRowsPath)) {
                checkVersion(in, deletedRowsPath);
                // BitSet.valueOf rebuilds the saved words, so bit n again marks row n.
                table.setDeletedRows(new DeletedRowsSelection(BitSet.valueOf(readLongArray(in))));
            }
            table.getDeletedRows().setSizeOnDisk(fileSystem.getSize(deletedRowsPath));
        }

        for (SIndexMetadata indexMetadata : metadata.getIndexes()) {
            // && binds tighter than ||, so with a schema an index is skipped when the schema has
            // no index of that name. With or without a schema, it is also skipped when any of its
            // columns is absent from the loaded table.
            if (schema != null && schema.getSIndex(indexMetadata.getName()) == null
                    || !hasColumns(table, indexMetadata.getColumns())) {
                continue;
            }
            // addSIndex bypasses createSIndex, so neither its duplicate-name check nor its
            // immediate build of an AVL index on an empty table runs here.
            table.addSIndex(readIndex(fileSystem, directoryPath, indexMetadata, table));
        }
        if (schema != null) {
            // Schema indexes that were not restored are created afresh, with column positions
            // looked up by name in the loaded table. createSIndex builds an AVL index at once only
            // when the table has no stored rows, so otherwise the new index starts unbuilt.
            for (SIndex sIndex : schema.listSIndexes()) {
                if (table.getSIndex(sIndex.getName()) == null) {
                    int[] columnIndexes = new int[sIndex.getColumns().size()];
                    for (int i = 0; i < columnIndexes.length; i++) {
                        columnIndexes[i] = table.column(sIndex.getColumns().get(i).name()).getIndex();
                    }
                    table.createSIndex(sIndex.getName(), sIndex.getType(), sIndex.isPrimaryKey(), sIndex.isUnique(),
                            columnIndexes);
                }
            }
        }
        return table;
    }

    /**
     * Each name must match at least one column of the table; an empty list passes.
     */
    private static boolean hasColumns(SnapshotTable table, List<String> columnNames) {
        for (String columnName : columnNames) {
            boolean found = false;
            for (Column column : table.columns()) {
                found |= column.name().equals(columnName);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static DataInputStream openInput(FileSystem fileSystem, String path) throws IOException {
        InputStream in = fileSystem.open(path);
        return new DataInputStream(new BufferedInputStream(in));
    }

    /**
     * Called right after each binary file is opened; any other version fails instead of being
     * decoded with the current layout.
     */
    private static void checkVersion(DataInputStream in, String path) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Snapshot file '" + path + "' has unknown format version " + version + ".");
        }
    }

    private static Column readColumn(FileSystem fileSystem, String directoryPath, ColumnMetadata metadata, int rowCount)
            throws IOException {
        String path = child(fileSystem, directoryPath, COLUMN_FILE_PREFIX + metadata.getId() + DATA_FILE_SUFFIX);
        Column column = createColumn(metadata);
        try (DataInputStream in = openInput(fileSystem, path)) {
            checkVersion(in, path);
            int size = in.readInt();
            // The per-file size must equal the metadata row count; this keeps all columns the same
            // length, which SnapshotTable relies on when it takes its row count from the first
            // column.
            if (size != rowCount) {
                throw new IOException("Snapshot file '" + path + "' holds " + size + " rows instead of " + rowCount + ".");
            }
            switch (metadata.getType()) {
                case BOOLEAN:
                    for (int row = 0; row < size; row++) {
                        ((BooleanColumn) column).append(in.readByte());
                    }
                    break;
                case CATEGORY: {
                    CategoryColumnImpl categoryColumn = (CategoryColumnImpl) column;
                    Map<Integer, String> dictionary = new HashMap<>();
                    int entries = in.readInt();
                    for (int i = 0; i < entries; i++) {
                        int key = in.readInt();
                        dictionary.put(key, readString(in));
                    }
                    // The usage counts are rebuilt from the rows; -1 marks a removed row.
                    DictionaryMap lookupTable = categoryColumn.dictionaryMap();
                    for (int row = 0; row < size; row++) {
                        int key = in.readInt();
                        // Non-negative keys are put with their saved string on first sight and
                        // counted again after that; negative keys are kept in values but not
                        // counted. The rows 2, 2, -1, 5 put 2, increment 2, skip -1 and put 5.
                        if (key >= 0) {
                            if (!lookupTable.keyToValueMap().containsKey(key)) {
                                lookupTable.put(key, dictionary.get(key));
                            } else {
                                lookupTable.incrementUsages(key);
                            }
                        }
                        categoryColumn.values().add(key);
                    }
                    // initId is called only after the dictionary and all values are in place.
                    categoryColumn.initId();
                    break;
                }
                case STRING:
                    for (int row = 0; row < size; row++) {
                        ((StringColumn) column).append(readString(in));
                    }
                    break;
                case SHORT:
                    for (int row = 0; row < size; row++) {
                        ((ShortColumn) column).append(in.readShort());
                    }
                    break;
                case INTEGER:
                    for (int row = 0; row < size; row++) {
                        ((IntColumn) column).append(in.readInt());
                    }
                    break;
                case LONG:
                    for (int row = 0; row < size; row++) {
                        ((LongColumn) column).append(in.readLong());
                    }
                    break;
                case FLOAT:
                    for (int row = 0; row < size; row++) {
                        ((FloatColumn) column).append(in.readFloat());
                    }
                    break;
                case DOUBLE:
                    for (int row = 0; row < size; row++) {
                        ((DoubleColumn) column).append(in.readDouble());
                    }
                    break;
                case DECIMAL:
                    for (int row = 0; row < size; row++) {
                        ((DecimalColumn) column).append(in.readLong(), metadata.getScale());
                    }
                    break;
                // LONG and the three date and time types share one branch in writeColumn, but each
                // has its own reader here, whose append takes the raw long.
                case LOCAL_DATE:
                    for (int row = 0; row < size; row++) {
                        ((DateColumn) column).append(in.readLong());
                    }
                    break;
                case LOCAL_TIME:
                    for (int row = 0; row < size; row++) {
                        ((TimeColumn) column).append(in.readLong());
                    }
                    break;
                case LOCAL_DATE_TIME:
                    for (int row = 0; row < size; row++) {
                        ((DateTimeColumn) column).append(in.readLong());
                    }
                    break;
                default:
                    throw new IOException("Column type " + metadata.getType() + " cannot be read.");
            }
        }
        // The size is read only after try-with-resources has closed the stream.
        if (column instanceof AbstractColumn) {
            ((AbstractColumn) column).setSizeOnDisk(fileSystem.getSize(path));
        }
        return column;
    }

    /**
     * Must cover the same types as the switch in readColumn, whose casts rely on getting the
     * matching class from here.
     */
    private static Column createColumn(ColumnMetadata metadata) throws IOException {
        switch (metadata.getType()) {
            case BOOLEAN:
                return BooleanColumn.create(metadata);
            case CATEGORY:
                return CategoryColumn.create(metadata);
            case STRING:
                return StringColumn.create(metadata);
            case SHORT:
                return ShortColumn.create(metadata);
            case INTEGER:
                return IntColumn.create(metadata);
            case LONG:
                return LongColumn.create(metadata);
            case FLOAT:
                return FloatColumn.create(metadata);
            case DOUBLE:
                return DoubleColumn.create(metadata);
            case DECIMAL:
                return DecimalColumn.create(metadata);
            case LOCAL_DATE:
                return DateColumn.create(metadata);
            case LOCAL_TIME:
                return TimeColumn.create(metadata);
            case LOCAL_DATE_TIME:
                return DateTimeColumn.create(metadata);
            default:
                throw new IOException("Column type " + metadata.getType() + " cannot be read.");
        }
    }

    /**
     * Restores an index over the columns of table. A built index whose data file is missing or
     * does not fit is reset, so it is built again before use.
     */
    private static SIndex readIndex(FileSystem fileSystem, String directoryPath, SIndexMetadata metadata, SnapshotTable table)
            throws IOException {
        // READ_ONLY gives an SReadOnlyIndex and every other stored type an SAVLIndex;
        // buildColumnsMetadata binds it to the loaded table before any index data is looked at.
        SIndex sIndex = metadata.getType() == SIndexType.READ_ONLY ? new SReadOnlyIndex(metadata) : new SAVLIndex(metadata);
        sIndex.buildColumnsMetadata(table);
        String path = child(fileSystem, directoryPath, INDEX_FILE_PREFIX + metadata.getId() + DATA_FILE_SUFFIX);
        // An index saved as unbuilt is returned without its file being opened.
        if (!metadata.isBuilt()) {
            return sIndex;
        }
        if (!fileSystem.exists(path)) {
            sIndex.reset();
            return sIndex;
        }
        boolean restored = false;
        try (DataInputStream in = openInput(fileSystem, path)) {
            checkVersion(in, path);
            if (in.readBoolean()) {
                if (sIndex instanceof SAVLIndex) {
                    int[] settings = readIntArray(in);
                    int[] parents = readIntArray(in);
                    int[] lefts = readIntArray(in);
                    int[] rights = readIntArray(in);
                    int[] heights = readIntArray(in);
                    ((SAVLIndex) sIndex).getTree().init(parents, lefts, rights, heights, settings);
                    restored = true;
                } else {
                    int[] orderArray = readIntArray(in);
                    int[] target = ((SReadOnlyIndex) sIndex).getOrderArray();
                    // The saved order is copied into the array the index already holds, and only
                    // when the lengths match; 10 saved entries against a 12-entry array are not
                    // restored.
                    if (target != null && target.length == orderArray.length) {
                        System.arraycopy(orderArray, 0, target, 0, orderArray.length);
                        restored = true;
                    }
                }
            }
        }
        // Anything not restored, including a file whose flag is false, ends in reset, and only
        // restored indexes get a size on disk.
        if (restored) {
            sIndex.setSizeOnDisk(fileSystem.getSize(path));
        } else {
            sIndex.reset();
        }
        return sIndex;
    }

    // ---- primitives

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A presence flag, then for non-null values the UTF-8 byte length and the bytes. The
        // length counts bytes, so 'é' is written with length 2.
        out.writeBoolean(value != null);
        if (value != null) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        byte[] bytes = new byte[in.readInt()];
        // readFully reads exactly the stated byte count or throws EOFException, so a truncated
        // file fails instead of yielding a shorter string.
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        // Arrays are an int length followed by the elements, which is the layout readIntArray
        // expects.
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    private static int[] readIntArray(DataInputStream in) throws IOException {
        // The array is sized from the stored length before any element is read.
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static void writeLongArray(DataOutputStream out, long[] values) throws IOException {
        // Same length-then-elements layout as writeIntArray, with long elements, read back by
        // readLongArray.
        out.writeInt(values.length);
        for (long value : values) {
            out.writeLong(value);
        }
    }

    private static long[] readLongArray(DataInputStream in) throws IOException {
        long[] values = new long[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readLong();
        }
        return values;
    }
}
