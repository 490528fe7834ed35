/*
 * Turns the values of a row into the bytes of one line of a text table file, in the file's string
 * encoding. writeData walks the columns in order, writes each value through the inherited
 * writeData(Type, Object), and places a separator after every field but the last. writeEnd then
 * adds the line break. The value writers below, such as writeChar and writeBit, give each type its
 * text form. The size, type and int-data hooks write nothing because a text line has no header,
 * and getSize measures a row by writing it into this same buffer.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.persist.FileTableSettings;
import com.alvitra.ds.persist.row.Row;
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
import org.hsqldb.lib.StringConverter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

/**
 * Writes a row of a delimited text file, as RowInputText reads it: each field is followed by
 * the separator of its type, except the last, and the row by a line separator. Character values
 * are quoted when the file is all quoted, or when they hold a separator, a quote or a line break
 * and the file is quoted.
 */
public class RowOutputText extends RowOutputBase {

    /**
     * Separators, quoting flags and the string encoding of the file; vs follows character fields
     * and fs follows all other fields.
     */
    private final FileTableSettings settings;
    private final String            encoding;

    public RowOutputText(FileTableSettings settings) {

        this.settings = settings;
        this.encoding = settings.stringEncoding;
    }

    /**
     * Encodes with the file encoding; when the JVM does not support that name, the platform
     * default charset is used instead, so the bytes still reach the buffer.
     */
    private void writeText(String s) {

        byte[] bytes;

        try {
            bytes = s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }

        write(bytes, 0, bytes.length);
    }

    public void writeData(Object[] data, Type[] types) {

        for (int i = 0; i < types.length; i++) {
            writeData(types[i], data[i]);

            // The separator after field i depends on the type of field i, not of the next field.
            // With columns INT, VARCHAR, INT the line is value, fs, value, vs, value, and nothing
            // follows the last field.
            if (i < types.length - 1) {
                writeText(types[i].isCharacterType() ? settings.vs
                                                     : settings.fs);
            }
        }
    }

    public void writeData(Row row, Type[] types) {
        writeData(row.getData(), types);
    }

    public int getSize(Row row) {

        // Measures by writing the row into this writer's own buffer, so anything already there is
        // cleared here and again in finally; call it before writing a row, never partway through
        // one. Runtime failures are wrapped in DataspaceException.
        reset();

        try {
            writeSize(0);
            writeData(row, row.getTable().getColumnTypes());
            writeEnd();

            return size();
        } catch (RuntimeException e) {
            throw new DataspaceException(e);
        } finally {
            reset();
        }
    }

    /**
     * Text lines are stored at their exact byte length, with no padding.
     */
    public int getStorageSize(int size) {
        return size;
    }

    public RowOutputInterface duplicate() {
        return new RowOutputText(settings);
    }

    public void writeEnd() {
        writeText(FileTableSettings.NL);
    }

    /**
     * A line has no size field.
     */
    public void writeSize(int size) {}

    public void writeType(int type) {}

    public void writeIntData(int i, int position) {}

    public void writeString(String value) {
        writeText(value);
    }

    protected void writeFieldType(Type type) {}

    /**
     * A null is an empty field.
     */
    protected void writeNull(Type type) {}

    protected void writeChar(String s, Type t) {

        // A null writes nothing, so an unquoted empty string would read back as null; that is why
        // a quoted file also quotes empty values. With isQuoted, ab"c becomes "ab""c", with the
        // inner quote doubled.
        boolean quote = settings.isAllQuoted
                        || (settings.isQuoted
                            && (s.indexOf('"') >= 0 || s.indexOf('\n') >= 0
                                || s.indexOf('\r') >= 0 || s.contains(settings.vs)
                                || s.contains(settings.fs) || s.length() == 0));

        // A line break in an unquoted value would end the line early, so such a value raises error
        // 485 instead of being written.
        if (!quote && (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)) {
            throw com.alvitra.ds.error.Error.error(485);
        }

        writeText(quote ? '"' + s.replace("\"", "\"\"") + '"'
                        : s);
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
        writeText(o.toString());
    }

    protected void writeDecimal(BigDecimal o, Type type) {
        // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
        writeText(o.toPlainString());
    }

    protected void writeBoolean(Boolean o) {
        writeText(o.toString());
    }

    protected void writeDate(TimestampData o, Type type) {
        writeText(type.convertToString(o));
    }

    protected void writeTime(TimeData o, Type type) {
        writeText(type.convertToString(o));
    }

    protected void writeTimestamp(TimestampData o, Type type) {
        writeText(type.convertToString(o));
    }

    protected void writeYearMonthInterval(IntervalMonthData o, Type type) {
        writeText(type.convertToString(o));
    }

    protected void writeDaySecondInterval(IntervalSecondData o, Type type) {
        writeText(type.convertToString(o));
    }

    /**
     * OTHER values, and the facets and aspects below, are written as the hexadecimal text of their
     * bytes.
     */
    protected void writeOther(OtherTypeWrapper o) {
        writeText(StringConverter.byteArrayToHexString(o.getBytes()));
    }

    protected void writeFacets(OtherTypeWrapper o) {
        writeOther(o);
    }

    protected void writeAspects(OtherTypeWrapper o) {
        writeOther(o);
    }

    protected void writeBit(BinaryData o) {

        byte[]        bytes  = o.getBytes();
        long          length = o.bitLength(null);
        StringBuilder sb     = new StringBuilder((int) length);

        // Bits are read most significant first: bit i is in byte i / 8 under mask 0x80 >>> (i %
        // 8). A byte 0xA0 with a bit length of 3 gives 101.
        for (int i = 0; i < length; i++) {
            sb.append((bytes[i / 8] & (0x80 >>> (i % 8))) != 0 ? '1'
                                                                : '0');
        }

        writeText(sb.toString());
    }

    protected void writeBinary(BinaryData o) {
        writeText(StringConverter.byteArrayToHexString(o.getBytes()));
    }

    /**
     * Lob columns hold only the lob id; the lob content is not written to the line.
     */
    protected void writeClob(ClobData o, Type type) {
        writeText(String.valueOf(o.getId()));
    }

    protected void writeBlob(BlobData o, Type type) {
        writeText(String.valueOf(o.getId()));
    }

    protected void writeFlob(FlobData o, Type type) {
        writeText(String.valueOf(o.getId()));
    }

    /**
     * Arrays have no text form in a delimited file.
     */
    protected void writeArray(Object[] o, Type type) {
        throw com.alvitra.ds.error.Error.error(41, type.getNameString());
    }
}
