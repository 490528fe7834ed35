/*
 * Turns a row into one text record through a OneRecordWriter, using the definition of the first
 * observable record type. The record is encoded in the configured charset and terminated by the
 * descriptor's lines delimiter or FileTableSettings.NL. writeData unwraps OtherTypeWrapper values
 * and converts TimestampData to java.util.Date before passing the array to the writer. getSize
 * runs the same write sequence to measure the byte count and then empties the buffer. The per-type
 * and header write methods output nothing, so writeData alone produces the record.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.lib.DataspaceDateTime;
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
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptorFactory;
import com.alvitra.lib.file.OneRecordWriter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * Helper class to convert a row to text in native text format.
 */
public class RowOutputTextFileDescriptor extends RowOutputBase {

    private OneRecordWriter oneRecordWriter;
    private String encoding;
    /**
     * Taken from the first element the observable record types stream yields. With no observable
     * types, getRecord is called with null.
     */
    private AbstractRecordTypeDefinition recordTypeDefinition;
    private String linesDelimiter = FileTableSettings.NL;


    public RowOutputTextFileDescriptor(FileDescriptorFactory fileDescriptorFactory, String encoding) {
        this.encoding = encoding;
        oneRecordWriter = fileDescriptorFactory.createOneRecordWriter();
        recordTypeDefinition = (AbstractRecordTypeDefinition) fileDescriptorFactory.getFileDescriptor().getRecord(
                (String) fileDescriptorFactory.getObservableRecordTypes().stream().findFirst().orElse(null));
        // The descriptor's delimiter replaces the default only when it is non-empty, so an empty
        // string keeps NL.
        if (fileDescriptorFactory.getFileDescriptor() != null &&
                fileDescriptorFactory.getFileDescriptor().getUnescapedLinesDelimiter() != null &&
                fileDescriptorFactory.getFileDescriptor().getUnescapedLinesDelimiter().length() > 0) {

            linesDelimiter = fileDescriptorFactory.getFileDescriptor().getUnescapedLinesDelimiter();
        }
    }

    @Override
    public int getSize(Row row) {
        // Resets before building so the size covers only this row. On failure it resets before
        // wrapping the exception, and the finally block empties the buffer even after a successful
        // measurement.
        reset();
        try {
            writeSize(0);
            writeData(row, row.getTable().getColumnTypes());
            writeEnd();
        } catch (Exception ex) {
            reset();
            throw new DataspaceException(ex);
        }
        try {
            return size();
        } finally {
            reset();
        }
    }

    @Override
    public void writeData(Row tableRow, Type[] types) {
        try {
            Object[] data = tableRow.getData();
            Object[] dataCopy = null;
            // Unwrap values into a copy of the data, made only when some value changes
            for (int i = 0; i < data.length; i++) {
                // Each value is unwrapped first, so wrapped values reach the writer as their
                // contents.
                Object fieldData = OtherTypeWrapper.unwrap(data[i]);
                if (fieldData instanceof TimestampData) {
                    // Timestamps are written as java.util.Date converted to the local calendar
                    fieldData = new Date(DataspaceDateTime.convertMillisToCalendar(DataspaceDateTime.getCalendar(),
                            ((TimestampData)fieldData).getMilliseconds()));
                }
                // Compares by identity. The copy is made once, at the first changed value, so the
                // row's own data array is never modified. For [wrapped X, "a", timestamp], the
                // copy is made at index 0 and index 2 becomes a Date, while "a" is shared.
                if (fieldData != data[i]) {
                    if (dataCopy == null) {
                        dataCopy = Arrays.copyOf(data, data.length);
                    }
                    dataCopy[i] = fieldData;
                }
            }
            if (dataCopy != null) {
                data = dataCopy;
            }
            // When the writer returns null, writeString writes nothing for the record, and
            // writeEnd still appends the delimiter.
            writeString(oneRecordWriter.writeRecordFields(recordTypeDefinition, data));
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex) {
            throw new DataspaceException(ex.getMessage());
        }
    }

    @Override
    public void writeString(String s) {
        // Null input writes nothing instead of failing.
        if (s == null) {
            return;
        }

        byte[] t = getBytes(s);
        write(t, 0, t.length);
    }

    @Override
    protected void writeDate(TimestampData val, Type type) {

    }

    @Override
    public void writeEnd() {
        writeBytes(linesDelimiter);
    }


    private byte[] getBytes(String s) {
        byte[] t = null;
        try {
            // If the encoding name is unsupported, the string is encoded with the platform default
            // charset.
            t = s.getBytes(encoding);
        } catch (UnsupportedEncodingException ex) {
            t = s.getBytes();
        }
        return t;
    }

    // Support methods
    @Override
    public int getStorageSize(int length) {
        // Reports the given length unchanged.
        return length;
    }

    @Override
    public RowOutputInterface duplicate() {
        // Duplication is unsupported and always throws this runtime error.
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowOutputText");
    }

    /**
     * Size, type and integer header writes are no-ops, so getSize counts only record text and
     * delimiter bytes.
     */
    @Override
    public void writeSize(int size) {
    }

    @Override
    public void writeType(int rowType) {
    }

    @Override
    public void writeIntData(int obj, int size) {
    }

    @Override
    protected void writeFieldType(Type type) {
    }

    @Override
    protected void writeNull(Type type) {

    }

    // Itemized value write functions
    @Override
    protected void writeChar(String obj, Type meta) {

    }

    @Override
    protected void writeSmallint(Number obj) {
    }


    @Override
    protected void writeInteger(Number obj) {
    }

    @Override
    protected void writeBigint(Number obj) {
    }

    @Override
    protected void writeReal(Double obj) {
    }

    @Override
    protected void writeDecimal(BigDecimal obj, Type type) {
    }

    @Override
    protected void writeBoolean(Boolean bool) {
    }

    @Override
    protected void writeTime(TimeData value, Type type) {
    }

    @Override
    protected void writeTimestamp(TimestampData value, Type type) {
    }

    @Override
    protected void writeYearMonthInterval(IntervalMonthData value, Type type) {
    }

    @Override
    protected void writeDaySecondInterval(IntervalSecondData value, Type type) {
    }

    @Override
    protected void writeOther(OtherTypeWrapper value) {
    }

    @Override
    protected void writeFacets(OtherTypeWrapper value) {
    }

    @Override
    protected void writeAspects(OtherTypeWrapper value) {
    }

    @Override
    protected void writeBit(BinaryData value) {
    }

    @Override
    protected void writeBinary(BinaryData value) {
    }

    @Override
    protected void writeClob(ClobData value, Type meta) {
    }

    @Override
    protected void writeBlob(BlobData value, Type meta) {
    }

    @Override
    protected void writeFlob(FlobData value, Type type) {
    }

    @Override
    protected void writeArray(Object[] data, Type type) {
    }
}
