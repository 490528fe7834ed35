/*
 * Turns each line of a file table into column values through a record reader made by a file
 * descriptor factory. setSource starts a line and clears the per-line state; getRecordObject
 * parses the line at most once and caches the result. readData(Type) picks the column's value into
 * currentValue (the next list element of an untyped record, the record object for a code of 1111
 * or more, or the record key for a character column), and the base class then dispatches to a
 * typed reader that casts it. accepts lets a caller filter lines by record key before reading
 * them.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.persist.FileTableSettings;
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
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptorFactory;
import com.alvitra.lib.file.OneRecordReader;
import com.alvitra.lib.utils.Pair;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * Reads a row of a file table bound to a file descriptor: the record reader of the descriptor
 * makes the record object of the line. The fields of an untyped record (a list) are the values
 * of the columns in order; a typed record object is the value of the first OTHER column, and the
 * key of the record that of a character column.
 */
public class RowInputTextFileDescriptor extends AbstractRowInputText {

    private final FileDescriptorFactory fileDescriptorFactory;
    private final OneRecordReader       oneRecordReader;
    private final FileTableSettings     settings;

    /** the record of the current line, read on first use */
    private Object  recordObject;
    /**
     * Set once the line has been parsed, so a record that is null or skipped is not parsed again.
     */
    private boolean recordRead;
    /**
     * Index of the next list element to hand out; it matters only for untyped records.
     */
    private int     fieldIndex;

    public RowInputTextFileDescriptor(FileDescriptorFactory fileDescriptorFactory,
                                      FileTableSettings settings) {

        this.fileDescriptorFactory = fileDescriptorFactory;
        this.oneRecordReader       = fileDescriptorFactory.createOneRecordReader();
        this.settings              = settings;
    }

    public void setSource(String source, int offset, int length) {

        super.setSource(source, offset, length);

        // Clearing the cache makes the next getRecordObject parse the new line, so setSource must
        // come before any read of a line.
        recordObject = null;
        recordRead   = false;
        fieldIndex   = 0;
    }

    public boolean accepts(String recordLine) {

        try {
            // With no observable record types, or a descriptor without keys, every line is
            // accepted without reading its key.
            if (fileDescriptorFactory.getObservableRecordTypes().size() == 0) {
                return true;
            }

            if (!fileDescriptorFactory.getFileDescriptor().hasKey()) {
                return true;
            }

            // Otherwise a line passes only if its key is among the observable types; a null key
            // refuses it.
            String key = oneRecordReader.readKey(recordLine);

            return key != null && fileDescriptorFactory.getObservableRecordTypes().contains(key);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex) {
            // A processing failure accepts the line, leaving the failure to surface, or the record
            // to be skipped, when the line is read.
            return true;
        }
    }

    /**
     * The record object of the current line: a list for an untyped record, the object of its
     * semantic type otherwise; null for a record that is skipped.
     */
    public Object getRecordObject() {

        if (!recordRead) {
            recordRead = true;

            try {
                // Parses the whole line; only the record object is kept, and the record type
                // definition is dropped.
                Pair<Object, AbstractRecordTypeDefinition> p = oneRecordReader.readRecord(text);

                recordObject = p.first;
            } catch (FileDescriptorFactory.FileDescriptorProcessingException ex) {
                // A skipped record becomes null only when the settings ignore unknown records; any
                // other failure, and a skip without that setting, ends the read with an exception.
                if (ex.getAction()
                        == FileDescriptorFactory.FileDescriptorProcessingException.RecordAction
                            .SKIPPED && settings.ignoreUnknownRecords) {
                    Trace.logDebug(this, ex.getMessage());

                    recordObject = null;
                } else {
                    throw new DataspaceException(ex.getMessage());
                }
            }
        }

        return recordObject;
    }

    /**
     * The value of the next field of an untyped record, or the record object itself for a
     * typed record.
     */
    private Object nextValue() {

        Object record = getRecordObject();

        // One element per call; e.g. for a list of 2 elements the third call returns null, so
        // extra columns read as null.
        if (record instanceof List) {
            List list = (List) record;

            return fieldIndex < list.size() ? list.get(fieldIndex++)
                                            : null;
        }

        // For a typed record the index still advances, but the same object is returned on every
        // call.
        fieldIndex++;

        return record;
    }

    /**
     * The value of the next field converted to the type of its column.
     */
    private Object nextValue(Type type) {

        Object value = nextValue();

        if (value == null) {
            return null;
        }

        // A string for a non-character column is trimmed and converted as text, e.g. " 42 " for an
        // integer column gives 42; every other value, including a string for a character column,
        // goes through the Java-to-SQL conversion.
        if (value instanceof String && !type.isCharacterType()) {
            return type.convertToType(null, ((String) value).trim(), Type.SQL_VARCHAR);
        }

        return type.convertJavaToSQL(null, value);
    }

    /**
     * Value chosen by readData for the current column, read by readNull and the typed readers.
     */
    private Object currentValue;

    public Object readData(Type type) throws IOException {

        // The first column of a line triggers the parse. For a typed or skipped record, a column
        // of code 1111 or more gets the record object, a character column the record key, and
        // every other column null.
        if (getRecordObject() instanceof List) {
            currentValue = nextValue(type);
        } else {
            currentValue = type.typeCode >= 1111 ? nextValue()
                                                 : null;

            if (currentValue == null && type.isCharacterType()) {
                currentValue = readString();
            }
        }

        return super.readData(type);
    }

    public int readType() throws IOException {
        return 0;
    }

    /**
     * The key of the record of the current line.
     */
    public String readString() throws IOException {

        try {
            // Reads the key from the raw line on each call, apart from the cached record; a
            // processing failure becomes a DataspaceException.
            return oneRecordReader.readKey(text);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex) {
            throw new DataspaceException(ex.getMessage());
        }
    }

    protected boolean readNull() throws IOException {
        return currentValue == null;
    }

    protected String readChar(Type type) throws IOException {
        // Any object serves a character column through its toString.
        return currentValue.toString();
    }

    protected Integer readSmallint() throws IOException {
        // Any Number is accepted and narrowed by intValue; e.g. a Long of 4294967297 gives 1.
        return Integer.valueOf(((Number) currentValue).intValue());
    }

    protected Integer readInteger() throws IOException {
        return Integer.valueOf(((Number) currentValue).intValue());
    }

    protected Long readLongO() throws IOException {
        return Long.valueOf(((Number) currentValue).longValue());
    }

    protected BigInteger readBigint() throws IOException {
        return BigInteger.valueOf(((Number) currentValue).longValue());
    }

    protected Double readReal() throws IOException {
        return Double.valueOf(((Number) currentValue).doubleValue());
    }

    protected BigDecimal readDecimal(Type type) throws IOException {
        // The remaining readers cast without converting, so the value from the record or from
        // nextValue must already have the class the column type expects, or a ClassCastException
        // results.
        return (BigDecimal) currentValue;
    }

    protected Boolean readBoole() throws IOException {
        return (Boolean) currentValue;
    }

    protected TimeData readTime(Type type) throws IOException {
        return (TimeData) currentValue;
    }

    protected TimestampData readDate(Type type) throws IOException {
        return (TimestampData) currentValue;
    }

    protected TimestampData readTimestamp(Type type) throws IOException {
        return (TimestampData) currentValue;
    }

    protected IntervalMonthData readYearMonthInterval(Type type) throws IOException {
        return (IntervalMonthData) currentValue;
    }

    protected IntervalSecondData readDaySecondInterval(Type type) throws IOException {
        return (IntervalSecondData) currentValue;
    }

    protected Object readOther() throws IOException {
        // Values already wrapped pass through; anything else, such as a typed record object, is
        // wrapped, whatever the types check flag.
        return currentValue instanceof OtherTypeWrapper ? currentValue
                                                        : new OtherTypeWrapper(currentValue);
    }

    protected Object readFacets() throws IOException {
        return readOther();
    }

    protected Object readAspects() throws IOException {
        return readOther();
    }

    protected BinaryData readBinary() throws IOException {
        return (BinaryData) currentValue;
    }

    protected BinaryData readBit() throws IOException {
        return (BinaryData) currentValue;
    }

    protected ClobData readClob() throws IOException {
        return (ClobData) currentValue;
    }

    protected BlobData readBlob() throws IOException {
        return (BlobData) currentValue;
    }

    protected FlobData readFlob(Type type) throws IOException {
        return (FlobData) currentValue;
    }

    protected Object[] readArray(Type elementType) throws IOException {
        return (Object[]) currentValue;
    }
}
