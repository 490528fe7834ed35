/*
 * Builds the values text of one INSERT or DELETE line in the byte buffer inherited from
 * RowOutputBase, with text encoded as UTF-8. setMode chooses the layout and clears the buffer, and
 * isWritten then decides whether a separator goes before the next item. In insert mode a comma
 * precedes every value after the first. In delete mode each value is preceded by the column name
 * that writeFieldName wrote, with = or IS NULL between them. getText decodes the bytes written so
 * far, and writeArray uses it to nest the list of its elements.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.StringConverter;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Writes the values of a row as SQL literals for the script and the recovery log: separated by
 * commas for the VALUES of an INSERT, as name = value conditions joined by AND for the WHERE of
 * a DELETE. Binary and OTHER values are hexadecimal strings, lobs are their ids.
 * RowInputTextLog reads them back.
 */
public class RowOutputTextLog extends RowOutputBase {

    /**
     * The default field value 0 is MODE_INSERT, so a new instance writes a comma-separated list
     * until setMode says otherwise.
     */
    public static final int MODE_INSERT = 0;
    public static final int MODE_DELETE = 1;

    private int     logMode;
    /**
     * True once an item has been written since the last reset, so the next item is preceded by a
     * comma or by AND.
     */
    private boolean isWritten;

    public RowOutputTextLog() {
        super();
    }

    /**
     * Starts a new list of values in the given mode.
     */
    public void setMode(int mode) {

        reset();

        logMode   = mode;
        isWritten = false;
    }

    public void reset() {

        super.reset();

        isWritten = false;
    }

    private void writeText(String s) {

        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);

        write(bytes, 0, bytes.length);
    }

    /**
     * The text written so far.
     */
    public String getText() {
        return new String(buffer, 0, count, StandardCharsets.UTF_8);
    }

    /**
     * Only delete mode names columns. It writes " AND " before every name after the first, then
     * the name in double quotes with inner quotes doubled, so a"b becomes "a""b".
     */
    protected void writeFieldName(HashMappedList cols, int j) {

        if (logMode != MODE_DELETE) {
            return;
        }

        if (isWritten) {
            writeText(" AND ");
        }

        String name = ((ColumnSchema) cols.get(j)).getNameString();

        writeText("\"" + name.replace("\"", "\"\"") + "\"");

        isWritten = true;
    }

    protected void writeFieldType(Type type) {

        // In delete mode the AND separator was already written with the name, so only = goes
        // between the name and the value.
        if (logMode == MODE_DELETE) {
            writeText("=");

            return;
        }

        if (isWritten) {
            write(',');
        }

        isWritten = true;
    }

    protected void writeNull(Type type) {

        // In delete mode a null becomes the condition "C" IS NULL, which is the form readDelete in
        // ScriptReaderBase parses. In insert mode it becomes the literal NULL, after the usual
        // comma.
        if (logMode == MODE_DELETE) {
            writeText(" IS NULL");

            return;
        }

        if (isWritten) {
            write(',');
        }

        isWritten = true;

        writeText("NULL");
    }

    public void writeEnd() {}

    /**
     * A line of the log has no size field.
     */
    public void writeSize(int size) {}

    public void writeType(int type) {}

    public void writeIntData(int i, int position) {}

    public void writeString(String value) {
        writeText(value);
    }

    protected void writeChar(String s, Type t) {
        writeText(StringConverter.toQuotedString(s, '\'', true));
    }

    protected void writeSmallint(Number o) {
        writeText(o.toString());
    }

    protected void writeInteger(Number o) {
        writeText(o.toString());
    }

    protected void writeBigint(Number o) {
        writeText(o.toString());
    }

    protected void writeReal(Double o) {

        double value = o.doubleValue();

        // NaN and the infinities have no numeric literal, so their Double text is written quoted,
        // as in 'NaN'. Finite values are written bare, as in 1.5.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            writeText("'" + o.toString() + "'");
        } else {
            writeText(o.toString());
        }
    }

    protected void writeDecimal(BigDecimal o, Type type) {
        writeText(o.toPlainString());
    }

    protected void writeBoolean(Boolean o) {
        writeText(o.booleanValue() ? "TRUE"
                                   : "FALSE");
    }

    protected void writeDate(TimestampData o, Type type) {
        writeText(type.convertToSQLString(o));
    }

    protected void writeTime(TimeData o, Type type) {
        writeText(type.convertToSQLString(o));
    }

    protected void writeTimestamp(TimestampData o, Type type) {
        writeText(type.convertToSQLString(o));
    }

    protected void writeYearMonthInterval(IntervalMonthData o, Type type) {
        writeText(type.convertToSQLString(o));
    }

    protected void writeDaySecondInterval(IntervalSecondData o, Type type) {
        writeText(type.convertToSQLString(o));
    }

    protected void writeOther(OtherTypeWrapper o) {
        writeText(StringConverter.byteArrayToSQLHexString(o.getBytes()));
    }

    protected void writeFacets(OtherTypeWrapper o) {
        writeOther(o);
    }

    protected void writeAspects(OtherTypeWrapper o) {
        writeOther(o);
    }

    /**
     * B'0101', one character for each bit.
     */
    protected void writeBit(BinaryData o) {

        byte[]        bytes  = o.getBytes();
        long          length = o.bitLength(null);
        StringBuilder sb     = new StringBuilder((int) length + 3);

        sb.append("B'");

        // Bits are read most significant first, as in RowOutputText; a byte 0xA0 with a bit length
        // of 3 gives B'101'.
        for (int i = 0; i < length; i++) {
            boolean set = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;

            sb.append(set ? '1'
                          : '0');
        }

        sb.append('\'');
        writeText(sb.toString());
    }

    protected void writeBinary(BinaryData o) {
        writeText(StringConverter.byteArrayToSQLHexString(o.getBytes()));
    }

    protected void writeClob(ClobData o, Type type) {
        writeText(String.valueOf(o.getId()));
    }

    protected void writeBlob(BlobData o, Type type) {
        writeText(String.valueOf(o.getId()));
    }

    protected void writeFlob(FlobData o, Type type) {
        writeText(String.valueOf(o.getId()));
    }

    protected void writeArray(Object[] o, Type type) {

        Type             elementType = type.collectionBaseType();
        // A separate writer in the default insert mode collects the elements in its own buffer, so
        // this buffer and its isWritten state are left alone; the result looks like ARRAY[1,2,3].
        RowOutputTextLog elements    = new RowOutputTextLog();

        for (int i = 0; i < o.length; i++) {
            elements.writeData(elementType, o[i]);
        }

        writeText("ARRAY[" + elements.getText() + "]");
    }

    /**
     * The size of the text of the values of the row.
     */
    public int getSize(Row row) {

        // A fresh writer in insert mode does the measuring, so this writer's buffer and mode stay
        // as they are. The count is the byte length of the values text alone, with no statement
        // around it.
        RowOutputTextLog out = new RowOutputTextLog();

        out.writeData(row, row.getTable().getColumnTypes());

        return out.size();
    }

    public int getStorageSize(int size) {
        return size;
    }

    public RowOutputInterface duplicate() {
        return new RowOutputTextLog();
    }
}
