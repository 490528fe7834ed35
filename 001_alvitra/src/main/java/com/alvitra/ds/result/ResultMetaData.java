package com.alvitra.ds.result;

import com.alvitra.ds.schema.column.ColumnBase;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.Type;

import org.hsqldb.lib.DataOutputStream;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Describes the columns of a result, or the parameters of a prepared statement: the label, the
 * type and the column of each. A metadata may have extended columns after the visible ones,
 * which a statement uses internally (for example to sort) and which are not returned.
 */
public final class ResultMetaData {

    public static final int RESULT_METADATA        = 1;
    public static final int SIMPLE_RESULT_METADATA = 2;
    public static final int PARAM_METADATA         = 4;

    /** The labels of the columns, as the select list names them. */
    public String[] columnLabels;

    /** The types of the columns, extended columns included. */
    public Type[] columnTypes;

    /** The columns the values come from. */
    public ColumnBase[] columns;

    /** The indexes of the columns in their table, where they are table columns. */
    public int[] colIndexes;

    /** The modes of the parameters (in, out, in out) of a parameter metadata. */
    public byte[] paramModes;

    /** The nullability of the parameters of a parameter metadata. */
    public byte[] paramNullable;

    public static final ResultMetaData emptyResultMetaData = newResultMetaData(0);
    public static final ResultMetaData emptyParamMetaData  = newParameterMetaData(0);

    private final int type;
    private int       columnCount;
    private int       extendedColumnCount;

    private ResultMetaData(int type) {
        this.type = type;
    }

    /**
     * Makes the metadata of a result of the given types; the caller sets the labels and the
     * columns.
     */
    public static ResultMetaData newSimpleResultMetaData(Type[] types) {

        ResultMetaData meta = new ResultMetaData(SIMPLE_RESULT_METADATA);

        meta.columnTypes         = types;
        meta.columnLabels        = new String[types.length];
        meta.columnCount         = types.length;
        meta.extendedColumnCount = types.length;

        return meta;
    }

    /**
     * Makes the metadata of a result of the given types and labels; each column is named by its
     * label.
     */
    public static ResultMetaData newSimpleResultMetaData(Type[] types, String[] labels) {

        ResultMetaData meta = newSimpleResultMetaData(types);

        meta.columnLabels = labels;
        meta.columns      = new ColumnBase[types.length];

        for (int i = 0; i < types.length; i++) {
            ColumnBase column = new ColumnBase("", "", "", labels[i]);

            column.setType(types[i]);

            meta.columns[i] = column;
        }

        return meta;
    }

    /** Makes the metadata of a result of one character column with the given label. */
    public static ResultMetaData newSingleColumnMetaData(String label) {
        return newSimpleResultMetaData(new Type[] { Type.SQL_VARCHAR }, new String[] { label });
    }

    /** Makes an empty metadata of the given number of columns, for the caller to fill. */
    public static ResultMetaData newResultMetaData(int count) {
        return newResultMetaData(new Type[count], null, count, count);
    }

    /**
     * Makes the metadata of a query: the types of all columns, the indexes of the columns in
     * their table, the number of visible columns and the number of all columns.
     */
    public static ResultMetaData newResultMetaData(Type[] types, int[] baseColumnIndexes,
                                                   int colCount, int extColCount) {

        ResultMetaData meta = new ResultMetaData(RESULT_METADATA);

        meta.columnLabels        = new String[colCount];
        meta.columns             = new ColumnBase[colCount];
        meta.columnTypes         = types;
        meta.colIndexes          = baseColumnIndexes;
        meta.columnCount         = colCount;
        meta.extendedColumnCount = extColCount;

        return meta;
    }

    /** Makes the metadata of the given number of parameters, for the caller to fill. */
    public static ResultMetaData newParameterMetaData(int count) {

        ResultMetaData meta = new ResultMetaData(PARAM_METADATA);

        meta.columnTypes         = new Type[count];
        meta.columnLabels        = new String[count];
        meta.paramModes          = new byte[count];
        meta.paramNullable       = new byte[count];
        meta.columnCount         = count;
        meta.extendedColumnCount = count;

        return meta;
    }

    /** The number of visible columns; labels and types set after creation count too. */
    public int getColumnCount() {

        if (type == SIMPLE_RESULT_METADATA && columnTypes != null) {
            return columnTypes.length;
        }

        return columnCount;
    }

    public int getExtendedColumnCount() {
        return Math.max(extendedColumnCount, getColumnCount());
    }

    /** Returns the types of the parameters, or of the columns. */
    public Type[] getParameterTypes() {
        return columnTypes;
    }

    /** Returns the visible types, without the extended columns. */
    public Type[] getColumnTypes() {

        int count = getColumnCount();

        return columnTypes.length == count ? columnTypes : Arrays.copyOf(columnTypes, count);
    }

    // -- wire format

    /**
     * Writes the metadata: its kind, the counts, then for each column the type, the label and,
     * when there are columns, the names of the column and its nullability.
     */
    void write(DataOutputStream out) throws IOException {

        int count    = getColumnCount();
        int extCount = type == PARAM_METADATA ? count : getExtendedColumnCount();

        out.writeByte(type);
        out.writeInt(count);
        out.writeInt(extCount);

        for (int i = 0; i < extCount; i++) {
            writeType(out, columnTypes[i]);
        }

        for (int i = 0; i < count; i++) {
            Result.writeString(out, columnLabels == null ? null : columnLabels[i]);
        }

        if (type == PARAM_METADATA) {
            for (int i = 0; i < count; i++) {
                out.writeByte(paramModes[i]);
                out.writeByte(paramNullable[i]);
            }

            return;
        }

        out.writeByte(columns == null ? 0 : 1);

        if (columns != null) {
            for (int i = 0; i < count; i++) {
                ColumnBase column = columns[i];

                out.writeByte(column == null ? 0 : 1);

                if (column != null) {
                    Result.writeString(out, column.getCatalogNameString());
                    Result.writeString(out, column.getSchemaNameString());
                    Result.writeString(out, column.getTableNameString());
                    Result.writeString(out, column.getNameString());
                    out.writeByte(column.isNullable() ? 1 : 0);
                }
            }
        }

        out.writeByte(colIndexes == null ? 0 : 1);

        if (colIndexes != null) {
            for (int i = 0; i < count; i++) {
                out.writeInt(i < colIndexes.length ? colIndexes[i] : -1);
            }
        }
    }

    /** Reads a metadata written by {@link #write}. */
    static ResultMetaData read(DataInput in) throws IOException {

        ResultMetaData meta = new ResultMetaData(in.readByte());

        int count    = in.readInt();
        int extCount = in.readInt();

        meta.columnCount         = count;
        meta.extendedColumnCount = extCount;
        meta.columnTypes         = new Type[extCount];
        meta.columnLabels        = new String[count];

        for (int i = 0; i < extCount; i++) {
            meta.columnTypes[i] = readType(in);
        }

        for (int i = 0; i < count; i++) {
            meta.columnLabels[i] = Result.readString(in);
        }

        if (meta.type == PARAM_METADATA) {
            meta.paramModes    = new byte[count];
            meta.paramNullable = new byte[count];

            for (int i = 0; i < count; i++) {
                meta.paramModes[i]    = in.readByte();
                meta.paramNullable[i] = in.readByte();
            }

            return meta;
        }

        if (in.readByte() == 1) {
            meta.columns = new ColumnBase[count];

            for (int i = 0; i < count; i++) {
                if (in.readByte() == 0) {
                    continue;
                }

                String catalog = Result.readString(in);
                String schema  = Result.readString(in);
                String table   = Result.readString(in);
                String name    = Result.readString(in);

                ColumnBase column = new ColumnBase(catalog, schema, table, name);

                column.setType(meta.columnTypes[i]);
                column.setNullable(in.readByte() == 1);

                meta.columns[i] = column;
            }
        }

        if (in.readByte() == 1) {
            meta.colIndexes = new int[count];

            for (int i = 0; i < count; i++) {
                meta.colIndexes[i] = in.readInt();
            }
        }

        return meta;
    }

    /**
     * Writes a type as its code, precision and scale; an array type is followed by the type of
     * its elements and its cardinality.
     */
    static void writeType(DataOutputStream out, Type type) throws IOException {

        out.writeInt(type.typeCode);
        out.writeLong(type.precision);
        out.writeInt(type.scale);

        if (type.isArrayType()) {
            writeType(out, type.collectionBaseType());
            out.writeInt(((ArrayType) type).maxCardinality);
        }
    }

    static Type readType(DataInput in) throws IOException {

        int  typeCode  = in.readInt();
        long precision = in.readLong();
        int  scale     = in.readInt();

        if (typeCode == Type.SQL_ARRAY_ALL_TYPES.typeCode) {
            Type elementType = readType(in);

            return new ArrayType(elementType, in.readInt());
        }

        return Type.getType(typeCode, null, null, precision, scale);
    }
}
