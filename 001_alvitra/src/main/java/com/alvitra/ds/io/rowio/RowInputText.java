/*
 * Parses one line of a delimited text file into typed column values. readData(Type) cuts the next
 * field from the line, with the varchar separator for character columns and the field separator
 * otherwise, and keeps it in currentField; the base class then tests it for null and calls one
 * typed reader, which converts the text. The inherited field offset is a cursor that advances
 * through the line across calls, so the columns of a line must be read in order.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.persist.FileTableSettings;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeBytesWrapper;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.StringConverter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads a row of a delimited text file: the fields are separated by the field separator, or by
 * the varchar separator after a character field; a field may be in double quotes, with doubled
 * quotes inside, when the file is quoted. An empty field without quotes is null. The text of a
 * field is converted to the type of its column.
 */
public class RowInputText extends AbstractRowInputText {

    private final FileTableSettings settings;
    /**
     * Text of the field cut by the last readData, shared with readNull and the typed readers; null
     * for an empty unquoted field.
     */
    private String                  currentField;

    public RowInputText(FileTableSettings settings) {
        this.settings = settings;
    }

    /**
     * The line without its line separator.
     */
    private String getLine() {

        // A null separator leaves the text whole; otherwise that many characters are removed from
        // its end, e.g. "a,b\n" with "\n" gives "a,b".
        String separator = getLineSeparator();

        return separator == null ? text
                                 : text.substring(0, text.length() - separator.length());
    }

    /**
     * The next field ending at the separator, or null for an empty unquoted field.
     */
    private String readField(String separator) throws IOException {

        String line = getLine();

        // A cursor past the end means more fields were asked for than the line holds; the error
        // carries the line.
        if (field > line.length()) {
            throw com.alvitra.ds.error.Error.error(41, String.valueOf(line));
        }

        // A quoted field is recognized only when quoting is on and the quote is the field's first
        // character; quotes later in a field are ordinary text.
        if (settings.isQuoted && field < line.length() && line.charAt(field) == '"') {
            StringBuilder sb = new StringBuilder();
            int           i  = field + 1;

            while (true) {
                // Reaching the end of the line before a closing quote means the quoted field is
                // unterminated.
                if (i >= line.length()) {
                    throw com.alvitra.ds.error.Error.error(41, line);
                }

                char c = line.charAt(i++);

                if (c == '"') {
                    // A doubled quote inside the quotes stands for one quote character; e.g.
                    // "a""b" yields a"b.
                    if (i < line.length() && line.charAt(i) == '"') {
                        sb.append('"');

                        i++;
                    } else {
                        break;
                    }
                } else {
                    sb.append(c);
                }
            }

            // The separator is skipped only if it follows the closing quote at once; otherwise the
            // cursor moves past the line end so a further read fails. A quoted empty field returns
            // an empty string, not null.
            field = line.startsWith(separator, i) ? i + separator.length()
                                                  : line.length() + 1;

            return sb.toString();
        }

        // Unquoted, the field runs to the next separator or the end of the line.
        int end = line.indexOf(separator, field);

        if (end < 0) {
            end = line.length();
        }

        String value = line.substring(field, end);

        // The cursor passes the separator even at line end; e.g. for "a,b" with ",", reading b
        // sets it to 4, so a third read throws.
        field = end + separator.length();

        // Only an empty unquoted field becomes null; spaces are kept here and trimmed by the
        // non-character readers.
        return value.length() == 0 ? null
                                   : value;
    }

    public Object readData(Type type) throws IOException {

        // Character columns end at the varchar separator, all others at the field separator, so
        // one line may use both.
        currentField = readField(type.isCharacterType() ? settings.vs
                                                        : settings.fs);

        return super.readData(type);
    }

    public int readType() throws IOException {
        // Text lines carry no type marker, so 0 is returned.
        return 0;
    }

    public String readString() throws IOException {
        // Reads a field with the field separator directly, leaving currentField unchanged.
        return readField(settings.fs);
    }

    protected boolean readNull() throws IOException {
        return currentField == null;
    }

    protected String readChar(Type type) throws IOException {
        return currentField;
    }

    protected Integer readSmallint() throws IOException {
        // Numeric text is trimmed before parsing; text that does not parse raises
        // NumberFormatException.
        return Integer.valueOf(currentField.trim());
    }

    protected Integer readInteger() throws IOException {
        return Integer.valueOf(currentField.trim());
    }

    protected Long readLongO() throws IOException {
        return Long.valueOf(currentField.trim());
    }

    protected BigInteger readBigint() throws IOException {
        return new BigInteger(currentField.trim());
    }

    protected Double readReal() throws IOException {
        return Double.valueOf(currentField.trim());
    }

    protected BigDecimal readDecimal(Type type) throws IOException {
        return new BigDecimal(currentField.trim());
    }

    protected Boolean readBoole() throws IOException {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "1", gives false.
        return Boolean.valueOf(currentField.trim());
    }

    protected TimeData readTime(Type type) throws IOException {
        // Datetime and interval text goes through the column type's conversion from a character
        // value, so that conversion decides which formats are accepted.
        return (TimeData) type.convertToType(null, currentField.trim(), Type.SQL_VARCHAR);
    }

    protected TimestampData readDate(Type type) throws IOException {
        return (TimestampData) type.convertToType(null, currentField.trim(), Type.SQL_VARCHAR);
    }

    protected TimestampData readTimestamp(Type type) throws IOException {
        return (TimestampData) type.convertToType(null, currentField.trim(), Type.SQL_VARCHAR);
    }

    protected IntervalMonthData readYearMonthInterval(Type type) throws IOException {
        return (IntervalMonthData) type.convertToType(null, currentField.trim(),
                Type.SQL_VARCHAR);
    }

    protected IntervalSecondData readDaySecondInterval(Type type) throws IOException {
        return (IntervalSecondData) type.convertToType(null, currentField.trim(),
                Type.SQL_VARCHAR);
    }

    protected Object readOther() throws IOException {

        // OTHER values are written as hex text and decoded into bytes, then wrapped as in the
        // binary format.
        byte[] bytes = StringConverter.hexStringToByteArray(currentField.trim());

        if (typesCheck) {
            return new OtherTypeBytesWrapper(bytes);
        }

        return new OtherTypeWrapper(bytes, false);
    }

    protected Object readFacets() throws IOException {
        return readOther();
    }

    protected Object readAspects() throws IOException {
        return readOther();
    }

    protected BinaryData readBinary() throws IOException {
        return new BinaryData(StringConverter.hexStringToByteArray(currentField.trim()), false);
    }

    /**
     * A bit string of 0 and 1 characters.
     */
    protected BinaryData readBit() throws IOException {

        String bits  = currentField.trim();
        // Bits fill each byte from its most significant bit down, and any character but '1' is a
        // zero bit; e.g. "1010000001" gives bytes 0xA0 and 0x40 with length 10.
        byte[] bytes = new byte[(bits.length() + 7) / 8];

        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }

        return new BinaryData(bytes, bits.length());
    }

    protected ClobData readClob() throws IOException {
        // Large objects appear as their numeric id, not their content.
        return new ClobDataID(Long.parseLong(currentField.trim()));
    }

    protected BlobData readBlob() throws IOException {
        return new BlobDataID(Long.parseLong(currentField.trim()));
    }

    protected FlobData readFlob(Type type) throws IOException {
        return new FlobDataID(Long.parseLong(currentField.trim()));
    }

    /**
     * Arrays have no text form in a delimited file.
     */
    protected Object[] readArray(Type elementType) throws IOException {
        throw com.alvitra.ds.error.Error.error(41, currentField);
    }
}
