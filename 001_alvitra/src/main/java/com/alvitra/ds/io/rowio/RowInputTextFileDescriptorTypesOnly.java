/*
 * Reads each text line as a whole record through a OneRecordReader created from the file
 * descriptor factory, instead of parsing it column by column. accepts screens lines by record key
 * against the observable record types. readOther, readFacets and readAspects parse the current
 * text into a value wrapped in OtherTypeWrapper and store the matching record type definition.
 * getLastRecordTypeDefinition exposes that definition until setSource clears it. The type, null
 * and per-type readers return fixed defaults because the descriptor supplies the types, and the
 * constructor rejects descriptors that contain untyped records.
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
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.lib.file.UntypedRecordTypeDefinition;
import com.alvitra.lib.utils.Pair;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Helper class to read table data with the "types only" flag.
 */
public class RowInputTextFileDescriptorTypesOnly extends AbstractRowInputText {

    private FileDescriptorFactory fileDescriptorFactory;
    private OneRecordReader oneRecordReader;
    private FileTableSettings settings;

    /**
     * Definition matched by the latest successful record read on the current source. It is null
     * after setSource and stays as it was when a record is skipped, because the skip path returns
     * before assigning it.
     */
    private AbstractRecordTypeDefinition lastRecordTypeDefinition;

    public RowInputTextFileDescriptorTypesOnly(FileDescriptorFactory fileDescriptorFactory,
                                               FileTableSettings settings) {
        this.fileDescriptorFactory = fileDescriptorFactory;
        // One reader is created per instance and reused for every line this object reads.
        this.oneRecordReader = fileDescriptorFactory.createOneRecordReader();
        this.settings = settings;
        // Fails at construction if any record definition is untyped, since reading in this mode
        // relies on each record definition carrying the field types.
        if (fileDescriptorFactory.getFileDescriptor().getRecords().stream()
                .filter(r -> r instanceof UntypedRecordTypeDefinition).count() > 0) {

            throw new DataspaceException("Types only file table can be created for typed record only.");
        }
    }

    @Override
    public void setSource(String source, int offset, int length) {
        super.setSource(source, offset, length);
        // Clearing here keeps getLastRecordTypeDefinition from reporting the previous line's type
        // when the new line is skipped or fails to parse.
        lastRecordTypeDefinition = null;
    }

    @Override
    public boolean accepts(String recordLine) {
        try {
            // Every line is accepted when no record types are observed or the descriptor has no
            // key. Otherwise the key must be non-null and in the observed set: with observed types
            // {"A","B"}, a line keyed "C" is rejected.
            if (fileDescriptorFactory.getObservableRecordTypes().size() == 0) {
                return true;
            }
            if (! fileDescriptorFactory.getFileDescriptor().hasKey()) {
                return true;
            }
            String key = oneRecordReader.readKey(recordLine);
            return key != null && fileDescriptorFactory.getObservableRecordTypes().contains(key);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex){
            // Lines whose key cannot be processed are still accepted. A read method then either
            // logs and skips the processing failure or rethrows it.
            return true;
        }
    }

    public RecordTypeDefinition getLastRecordTypeDefinition() {
        // Returns null until a record has been read successfully on the current source.
        return (RecordTypeDefinition) lastRecordTypeDefinition;
    }

    @Override
    protected Object readOther() throws IOException {
        try {
            // Parses the whole current text in one call. The pair's first element is the parsed
            // value and its second is the definition that matched the line.
            Pair<Object, AbstractRecordTypeDefinition> p = oneRecordReader.readRecord(text);
            lastRecordTypeDefinition = p.second;
            return new OtherTypeWrapper(p.first);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex){
            // Only a SKIPPED action combined with ignoreUnknownRecords yields null after a debug
            // log. Every other processing failure becomes a DataspaceException that carries only
            // the message.
            if (ex.getAction() == FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.SKIPPED
                    && settings.ignoreUnknownRecords) {
                Trace.logDebug(this, ex.getMessage());
                return null;
            }
            throw new DataspaceException(ex.getMessage());
        }
    }

    @Override
    protected Object readFacets() throws IOException {
        try {
            // Same parse, bookkeeping and skip rule as readOther.
            Pair<Object, AbstractRecordTypeDefinition> p = oneRecordReader.readRecord(text);
            lastRecordTypeDefinition = p.second;
            return new OtherTypeWrapper(p.first);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex){
            if (ex.getAction() == FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.SKIPPED
                    && settings.ignoreUnknownRecords) {
                Trace.logDebug(this, ex.getMessage());
                return null;
            }
            throw new DataspaceException(ex.getMessage());
        }
    }

    @Override
    protected Object readAspects() throws IOException {
        try {
            // Same parse, bookkeeping and skip rule as readOther.
            Pair<Object, AbstractRecordTypeDefinition> p = oneRecordReader.readRecord(text);
            lastRecordTypeDefinition = p.second;
            return new OtherTypeWrapper(p.first);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex){
            if (ex.getAction() == FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.SKIPPED
                    && settings.ignoreUnknownRecords) {
                Trace.logDebug(this, ex.getMessage());
                return null;
            }
            throw new DataspaceException(ex.getMessage());
        }
    }

    @Override
    public String readString() throws IOException {
        try {
            // Returns the record key read from the current text rather than a separate field
            // value.
            return oneRecordReader.readKey(text);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException ex){
            throw new DataspaceException(ex.getMessage());
        }
    }

    @Override
    public int readType() throws IOException {
        // Not implemented as types-only files deduce data types from file descriptor
        return 0;
    }

    @Override
    protected boolean readNull() throws IOException {
        // Not implemented as types-only files deduce data types from file descriptor
        return false;
    }

    @Override
    protected String readChar(Type type) throws IOException {
        // Character columns receive the record key produced by readString.
        return readString();
    }

    // All other values are not implemented as types-only files deduce data types from file descriptor

    @Override
    protected Integer readSmallint() throws IOException {
        return null;
    }

    @Override
    protected Integer readInteger() throws IOException {
        return null;
    }

    @Override
    protected Long readLongO() throws IOException {
        return null;
    }

    @Override
    protected BigInteger readBigint() throws IOException {
        return null;
    }

    @Override
    protected Double readReal() throws IOException {
        return null;
    }

    @Override
    protected BigDecimal readDecimal(Type type) throws IOException {
        return null;
    }

    @Override
    protected Boolean readBoole() throws IOException {
        return null;
    }

    @Override
    protected TimeData readTime(Type type) throws IOException {
        return null;
    }

    @Override
    protected TimestampData readDate(Type type) throws IOException {
        return null;
    }

    @Override
    protected TimestampData readTimestamp(Type type) throws IOException {
        return null;
    }

    @Override
    protected IntervalMonthData readYearMonthInterval(Type type) throws IOException {
        return null;
    }

    @Override
    protected IntervalSecondData readDaySecondInterval(Type type) throws IOException {
        return null;
    }

    @Override
    protected BinaryData readBinary() throws IOException, DataspaceException {
        return null;
    }

    @Override
    protected BinaryData readBit() throws IOException {
        return null;
    }

    @Override
    protected ClobData readClob() throws IOException {
        return null;
    }

    @Override
    protected BlobData readBlob() throws IOException {
        return null;
    }

    @Override
    protected FlobData readFlob(Type type) throws IOException {
        return null;
    }

    @Override
    protected Object[] readArray(Type elementType) throws IOException {
        return null;
    }
}
