/*
 * Base for parsers that turn one line of a flat file into a record object paired with the
 * definition that described it. Callers bracket each file with startFileProcessing and
 * endFileProcessing and call readRecord once per line. readRecord counts the line and hands
 * parsing to the subclass's doReadRecord, which builds its result with createRecordObject and
 * setRecordObjectValueForField. Parse failures arrive as FileDescriptorProcessingException;
 * readRecord stamps each one with the line number and text, counts it as rejected or skipped, and
 * rethrows it. The three counters belong to the instance and are reset at the start of each file.
 */
package com.alvitra.lib.file;

import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.SemanticType;

import java.util.ArrayList;
import java.util.List;

public abstract class OneRecordReader {

    /**
     * Counts every line given to readRecord, including empty and failing ones, so it doubles as
     * the 1-based line number attached to exceptions.
     */
    private int recordCounter = 0;
    private int skippedCounter = 0;
    private int rejectedCounter = 0;
    protected FileDescriptorFactory.RecordListener recordListener;
    protected FileDescriptorFactory factory;
    protected FileDescriptor fileDescriptor;

    /**
     * Listener and descriptor are taken from the factory once; setRecordListener later replaces
     * only this reader's listener.
     */
    OneRecordReader(FileDescriptorFactory factory) {
        this.resetCounters();
        this.recordListener = factory.getRecordListener();
        this.fileDescriptor = factory.getFileDescriptor();
        this.factory = factory;
    }

    public void setRecordListener(FileDescriptorFactory.RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    protected void resetCounters() {
        this.recordCounter = 0;
        this.skippedCounter = 0;
        this.rejectedCounter = 0;
    }

    public int getRecordCounter() {
        return this.recordCounter;
    }

    public int getSkippedCounter() {
        return this.skippedCounter;
    }

    public int getRejectedCounter() {
        return this.rejectedCounter;
    }

    public void startFileProcessing() {
        this.resetCounters();
    }

    public Pair<Object, AbstractRecordTypeDefinition> readRecord(String recordLine) throws FileDescriptorFactory.FileDescriptorProcessingException {
        // Incremented before the empty-line check, so blank lines still advance the number; after
        // a blank first line, a failure on the next line reports record number 2.
        this.recordCounter++;

        // An empty line yields a pair whose two halves are both null instead of an exception, so
        // callers must expect a null definition.
        if (recordLine.length() == 0) {
            return new Pair(null, null);
        }

        try {
            return this.doReadRecord(recordLine);
        } catch (FileDescriptorFactory.FileDescriptorProcessingException x) {
            x.setRecordNumber(recordCounter);
            x.setRecordLine(recordLine);
            // Only REJECTED and SKIPPED change the tallies; an exception with any other action is
            // rethrown uncounted.
            if (x.getAction() == FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED) {
                this.rejectedCounter++;
            } else if (x.getAction() == FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.SKIPPED) {
                this.skippedCounter++;
            }
            throw x;
        }
    }

    protected abstract Pair<Object, AbstractRecordTypeDefinition> doReadRecord(String recordLine) throws FileDescriptorFactory.FileDescriptorProcessingException;

    public void endFileProcessing() {
    }

    /**
     * A typed definition's semantic type name is resolved through the type cache, its class is
     * loaded with the factory's class loader and instantiated reflectively. An untyped definition
     * gets a fresh ArrayList that field values are appended to. Every failure, including an
     * unsupported definition class, is raised as REJECTED.
     */
    protected Object createRecordObject(AbstractRecordTypeDefinition record) throws FileDescriptorFactory.FileDescriptorProcessingException {
        if (record instanceof RecordTypeDefinition) {
            String semanticTypeName = ((RecordTypeDefinition) record).getSemanticType();
            SemanticType semanticType = this.factory.getTypeCache().lookupSemanticType(semanticTypeName);

            if (semanticType == null) {
                throw new FileDescriptorFactory.FileDescriptorProcessingException("Semantic type '" + semanticTypeName + "' for record '" + record.getTypeKey() + "' doesn't exist.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
            }

            Class klass = null;
            Object recordObject = null;
            try {
                klass = this.factory.getClassLoader().loadClass(semanticType.getClassName());
            } catch (Exception x) {
                throw new FileDescriptorFactory.FileDescriptorProcessingException("Unable to load class for semantic type '" + semanticTypeName + "' for record '" + record.getTypeKey() + "'.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
            }

            try {
                recordObject = ReflectionProvider.getInstance().newInstance(klass);
                return recordObject;
            } catch (Exception x) {
                throw new FileDescriptorFactory.FileDescriptorProcessingException("Unable to instantiate object for semantic type '" + semanticTypeName + "' for record '" + record.getTypeKey() + "'.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
            }
        } else if (record instanceof UntypedRecordTypeDefinition) {
            return new ArrayList();
        } else {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Unsupported record type definition class " + record.getClass(), FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        }
    }

    /**
     * For typed records the value is formatted and written at each of the field's spaths; value is
     * reassigned inside the loop, so formatting for a second path starts from the first path's
     * formatted result.
     */
    protected void setRecordObjectValueForField(Object recordObject, RecordField field, Object value, AbstractRecordTypeDefinition record) throws FileDescriptorFactory.FileDescriptorProcessingException {
        if (record instanceof RecordTypeDefinition) {
            String[] spaths = field.getSpaths();
            for (String spath : spaths) {
                value = this.formatField(field, value, record);

                try {
                    factory.getSdrManager().setValueAtPath(spath, recordObject, value, true);
                } catch (Exception error) {
                    throw new FileDescriptorFactory.FileDescriptorProcessingException("Unable to set field '" + field.getFieldName() + "' for the record with key '" + record.getTypeKey() + "'. " + error.getMessage() + ".", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
                }
            }
        } else if (record instanceof UntypedRecordTypeDefinition) {
            // Untyped records keep values positionally, so list order is the order in which fields
            // are set.
            value = this.formatField(field, value, record);
            ((List) recordObject).add(value);
        } else {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Unsupported record type definition class " + record.getClass(), FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        }
    }

    /**
     * The file-level null indicator is used unless the field has its own non-null one. A value
     * equal to it becomes null, or is refused if the field is not nullable. A null or empty value
     * then takes the field's non-empty default, and finally the formatter parses it. Example with
     * indicator "NULL" and default "0" on a nullable field: "NULL" becomes null, then "0", then
     * the parsed value.
     */
    private Object formatField(RecordField field, Object value, AbstractRecordTypeDefinition record) throws FileDescriptorFactory.FileDescriptorProcessingException {
        try {
            String nullIndicator = fileDescriptor.getNullIndicator();
            if (field.getNullIndicator() != null) {
                nullIndicator = field.getNullIndicator();
            }
            // An empty indicator turns null detection off, leaving empty strings to the default
            // handling below.
            if (value != null && nullIndicator != null && nullIndicator.length() > 0 && value.equals(nullIndicator)) {
                if (!field.isNullable()) {
                    throw new FileDescriptorFactory.FileDescriptorProcessingException("Null value '" + value + "' is passed for not nullable field '" + field.getFieldName() + "'.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
                } else {
                    value = null;
                }
            }
            if ((value == null || ((value instanceof String) && ((String) value).length() == 0)) && (field.getDefaultValue() != null && field.getDefaultValue().length() > 0)) {
                value = field.getDefaultValue();
            }
            if (field.getFormatter() != null) {
                value = field.getFormatter().parse(value);
            }
            return value;
        } catch (Exception x) {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Unable to format field '" + field.getFieldName() + "' for the record with key '" + record.getTypeKey() + "'. " + x.getMessage() + ".", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        }
    }

    /**
     * Returns null by default; readers that can take a key from a line override this.
     */
    public String readKey(String recordLine) throws FileDescriptorFactory.FileDescriptorProcessingException {
        return null;
    }
}
