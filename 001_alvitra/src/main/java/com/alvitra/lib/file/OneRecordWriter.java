/*
 * Base for writers that turn a record object into one output line. A subclass looks up the
 * definition by key, either directly or as a sub record inside a group definition, and checks the
 * object against it with validateRecordForWrite or validateGroupRecordForWrite. It then reads each
 * field's value with getFieldValue and passes it through the field's formatter. Errors from the
 * validation methods are raised as FileDescriptorProcessingException marked REJECTED.
 */
package com.alvitra.lib.file;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.sdrpath.ReferencePathException;

import java.util.List;

public abstract class OneRecordWriter {
    protected FileDescriptorFactory factory;

    OneRecordWriter(FileDescriptorFactory factory) {
        this.factory = factory;
    }

    /**
     * Accepts the definition only when it is a typed or untyped record type; a group definition
     * under this key is refused, since groups go through validateGroupRecordForWrite with a sub
     * key.
     */
    protected FileDescriptorRecord validateRecordForWrite(String recordKey, Object recordObject) throws FileDescriptorFactory.FileDescriptorProcessingException {
        FileDescriptorRecord record = this.factory.getRecordDefinition(recordKey, FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        if (!(record instanceof AbstractRecordTypeDefinition)) {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Record type definition with key '" + recordKey + "' not found.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        }
        this.validateRecord(record, recordObject);
        return record;
    }

    /**
     * The group is resolved by groupRecordKey first and the sub record by recordKey inside it;
     * both must exist, and the sub record must be a record type and not another group. The method
     * returns the group together with the sub record.
     */
    protected Pair<RecordSubTypeGroupDefinition, AbstractRecordTypeDefinition> validateGroupRecordForWrite(String groupRecordKey, String recordKey, Object recordObject) throws FileDescriptorFactory.FileDescriptorProcessingException {
        FileDescriptorRecord record = this.factory.getRecordDefinition(groupRecordKey, FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        if (!(record instanceof RecordSubTypeGroupDefinition)) {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Group record with key '" + groupRecordKey + "' not found.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        }
        RecordSubTypeGroupDefinition recordSubTypeGroupDefinition = (RecordSubTypeGroupDefinition) record;

        record = recordSubTypeGroupDefinition.getSubTypeRecord(recordKey);

        if (record == null) {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Unknown sub record with key '" + recordKey + "' specified.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        }
        if (!(record instanceof AbstractRecordTypeDefinition)) {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Only subrecords of record type are allowed for write.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
        }

        this.validateRecord(record, recordObject);

        return new Pair(recordSubTypeGroupDefinition, record);
    }

    /**
     * For a typed definition, the object's class name must map through the type cache to a
     * semantic type whose name equals the definition's; a null object passes without checks. For
     * an untyped definition, the object must be a List with exactly one element per field, so
     * three fields and a two-element list are rejected. Any other definition kind passes
     * unchecked.
     */
    private void validateRecord(FileDescriptorRecord record, Object recordObject) throws FileDescriptorFactory.FileDescriptorProcessingException {
        if (record instanceof RecordTypeDefinition) {
            RecordTypeDefinition recordDefinition = (RecordTypeDefinition) record;
            if (recordObject != null) {
                SemanticType semanticType = this.factory.getTypeCache().lookupSemanticClass(recordObject.getClass().getName());
                if (semanticType == null) {
                    throw new FileDescriptorFactory.FileDescriptorProcessingException("Semantic type corresponding to record object now found.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
                } else if (!semanticType.getTypeName().equals(recordDefinition.getSemanticType())) {
                    throw new FileDescriptorFactory.FileDescriptorProcessingException("Record object type '" + semanticType.getClassName() + "' doesn't correspond to record type '" + recordDefinition.getSemanticType() + "'.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
                }
            }
        } else if (record instanceof UntypedRecordTypeDefinition) {
            if (!(recordObject instanceof List)) {
                throw new FileDescriptorFactory.FileDescriptorProcessingException("Record object should be of type List for record type '" + record.getTypeName() + "'.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
            } else if (((List) recordObject).size() != ((UntypedRecordTypeDefinition) record).getFields().size()) {
                throw new FileDescriptorFactory.FileDescriptorProcessingException("Record object size and fields count mismatch. Should be '" + ((UntypedRecordTypeDefinition) record).getFields().size() + "', but passed '" + ((List) recordObject).size() + "'.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
            }
        }
    }

    public abstract String writeRecord(String recordKey, Object recordObject) throws FileDescriptorFactory.FileDescriptorProcessingException;

    public abstract String writeGroupRecord(String groupRecordKey, String recordKey, Object recordObject) throws FileDescriptorFactory.FileDescriptorProcessingException;

    /**
     * Resolves the key and passes the definition on as is, so unlike validateRecordForWrite this
     * path does not exclude group definitions.
     */
    public String writeRecordFields(String recordKey, Object... recordFields) throws FileDescriptorFactory.FileDescriptorProcessingException {
        return this.writeRecordFields(factory.getRecordDefinition(recordKey, FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED), recordFields);
    }

    public abstract String writeRecordFields(FileDescriptorRecord record, Object... recordFields) throws FileDescriptorFactory.FileDescriptorProcessingException;

    protected Object getFieldValue(RecordField field, Object recordObject, int index) {
        return getFieldValue(factory, field, recordObject, index);
    }

    /**
     * With no object or no spaths, a value is taken by position only when the object is a List and
     * the field has a data type; otherwise the result is null. Example: list ["A","B"] with index
     * 1 gives "B". With spaths, only the first is read, and a path that cannot be resolved gives
     * null instead of an error.
     */
    public static Object getFieldValue(FileDescriptorFactory factory, RecordField field, Object recordObject, int index) {
        Object value = null;

        if (recordObject == null || field.getSpaths() == null || field.getSpaths().length <= 0) {
            return field.getDataType() != null && recordObject instanceof List ? ((List)recordObject).get(index) : null;
        }
        try {
            value = factory.getSdrManager().getValueAtPath(field.getSpaths()[0], recordObject);
        } catch (ReferencePathException e) {
            value = null;
        }

        return value;
    }

    /**
     * Without a formatter the value passes through unchanged, null included.
     */
    protected Object formatFieldValue(RecordField field, Object value) {
        if (field.getFormatter() != null) {
            value = field.getFormatter().format(value);
        }

        return value;
    }

    /**
     * Reads the value by the same rules as getFieldValue, then formats it.
     */
    protected Object getFieldValueAndFormat(RecordField field, Object recordObject, int index) {
        return this.formatFieldValue(field, this.getFieldValue(field, recordObject, index));
    }
}
