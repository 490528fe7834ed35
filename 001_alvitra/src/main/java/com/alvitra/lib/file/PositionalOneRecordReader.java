/*
 * Reads fixed-width lines in which each field is a 1-based character range with an inclusive end.
 * The key is cut from the descriptor's key positions. It filters lines against the observable
 * types and selects the definition. A plain record definition produces an object and an onRecord
 * call; a sub-type group picks its concrete definition by matching a second key against each
 * candidate's pattern. A line whose key equals the file's group key becomes the current group: the
 * listener gets "end" for the previous group and "begin" for the new one, and endFileProcessing
 * closes the last group, so startFileProcessing must run before each file to clear that state.
 */
package com.alvitra.lib.file;

import com.alvitra.lib.utils.Pair;

import java.util.HashSet;
import java.util.regex.Matcher;

public class PositionalOneRecordReader extends OneRecordReader {

    /**
     * When non-empty, lines whose key is absent are ignored (a null pair) without a lookup or
     * listener call; a null or empty set lets every key through.
     */
    private HashSet<String> observableRecordTypes;
    private Pair<Object, AbstractRecordTypeDefinition> currentGroupRecord;

    PositionalOneRecordReader(FileDescriptorFactory factory) {
        super(factory);

        this.observableRecordTypes = factory.getObservableRecordTypes();
    }

    protected Pair<Object, AbstractRecordTypeDefinition> doReadRecord(String recordLine) throws FileDescriptorFactory.FileDescriptorProcessingException {

        String key = readKey(recordLine);

        if (observableRecordTypes != null && observableRecordTypes.size() > 0 && !observableRecordTypes.contains(key)) {
            return new Pair(null, null);
        }

        FileDescriptorRecord record = factory.getRecordDefinition(key, FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.SKIPPED);

        // The previous group's "end" is sent before the new group line is parsed, and the new
        // group's "begin" comes after the onRecord call for that line.
        if (fileDescriptor.hasKey() && fileDescriptor.getRecordGroupKey().equals(key)) {
            if (currentGroupRecord != null) {
                this.processGroupRecord(currentGroupRecord, "end", key);
            }
            currentGroupRecord = this.processRecord(recordLine, record, false);
            this.processGroupRecord(currentGroupRecord, "begin", key);
            return currentGroupRecord;
        } else {
            return this.processRecord(recordLine, record, false);
        }
    }

    public void startFileProcessing() {
        super.startFileProcessing();
        currentGroupRecord = null;
    }

    /**
     * The last group has no following group line to close it, so it is closed here with the
     * descriptor's group key.
     */
    public void endFileProcessing() {
        super.endFileProcessing();
        if (this.currentGroupRecord != null) {
            this.processGroupRecord(currentGroupRecord, "end", fileDescriptor.getRecordGroupKey());
        }
    }

    /**
     * Positions are 1-based and inclusive, hence start - 1; key positions 1 to 3 on "HDR123" give
     * "HDR". Without a key every line gets the empty string, and a line shorter than the key end
     * is SKIPPED.
     */
    public String readKey(String recordLine) throws FileDescriptorFactory.FileDescriptorProcessingException {
        if (!fileDescriptor.hasKey()) {
            return "";
        }

        if (fileDescriptor.getKeyFieldEnd() > recordLine.length()) {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Invalid record encountered (record length less than the key end position)", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.SKIPPED);
        }

        return recordLine.substring(fileDescriptor.getKeyFieldStart() - 1, fileDescriptor.getKeyFieldEnd());
    }

    /**
     * The sub flag is only passed on to group handling; the record-type branch always calls
     * processRecordTypeDefinition with false. The unsupported-type error is an
     * IllegalStateException, which readRecord does not count.
     */
    private Pair<Object, AbstractRecordTypeDefinition> processRecord(String currentRecordString, FileDescriptorRecord record, boolean sub) throws FileDescriptorFactory.FileDescriptorProcessingException {
        if (record instanceof AbstractRecordTypeDefinition) {
            Pair<Object, AbstractRecordTypeDefinition> recordPair = this.processRecordTypeDefinition(currentRecordString, (AbstractRecordTypeDefinition) record, false);
            if (this.recordListener != null) {
                recordListener.onRecord(recordPair.first, recordPair.second);
            }
            return recordPair;
        } else if (record instanceof RecordSubTypeGroupDefinition) {
            return this.processRecordSubTypeGroupDefinition(currentRecordString, (RecordSubTypeGroupDefinition) record, sub);
        } else {
            throw new IllegalStateException("Unsupported record type '" + record.getClass().getSimpleName() + "' encountered.");
        }
    }

    /**
     * The record object is created first, then each field is cut from the line. A field range must
     * satisfy 1 <= start <= end <= line length or the record is REJECTED; a field at 5 to 10 on an
     * 8-character line fails.
     */
    private Pair<Object, AbstractRecordTypeDefinition> processRecordTypeDefinition(String currentRecordString, AbstractRecordTypeDefinition record, boolean sub) throws FileDescriptorFactory.FileDescriptorProcessingException {
        Object currentRecord = this.createRecordObject(record);
        for (RecordField field : record.getFields()) {
            int start = field.getStart();
            int end = field.getEnd();

            if (start > end || start < 1 || end > currentRecordString.length()) {
                throw new FileDescriptorFactory.FileDescriptorProcessingException("Unable to retrieve field '" + field.getFieldName() + "' for the record with key '" + record.getTypeKey() + "'. Field starts at " + start + " ends at " + end + ".", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.REJECTED);
            }

            Object fieldValue = null;
            // The first sub record whose key pattern matches the cut sub key is parsed from the
            // same line, and its object becomes this field's value; when none matches, the field
            // is left unset rather than failing.
            if (field instanceof SubRecordField) {
                int subRecordKeyStart = ((SubRecordField) field).getKeyFieldStart();
                int subRecordKeyEnd = ((SubRecordField) field).getKeyFieldEnd();

                if (subRecordKeyStart > subRecordKeyEnd || subRecordKeyStart < 1) {
                    throw new IllegalArgumentException("Invalid subrecord key field positions specified.");
                }

                RecordTypeDefinition subRec = null;
                String subRecKey = currentRecordString.substring(subRecordKeyStart - 1, subRecordKeyEnd);
                for (RecordTypeDefinition entry : ((SubRecordField) field).getSubRecords().values()) {
                    // matches() requires the whole sub key to fit the pattern, not just a prefix.
                    Matcher matcher = entry.getKeyPattern().matcher(subRecKey);
                    if (matcher.matches()) {
                        subRec = entry;
                        break;
                    }
                }

                if (subRec == null) {
                    continue;
                }

                fieldValue = this.processRecordTypeDefinition(currentRecordString, subRec, true).first;
            } else {
                // Values are trimmed, so an all-blank range becomes "" and formatField may replace
                // it with the field's default.
                fieldValue = currentRecordString.substring(field.getStart() - 1, field.getEnd()).trim();

                if (((String) fieldValue).trim().length() == 0) {
                    fieldValue = "";
                }
            }

            this.setRecordObjectValueForField(currentRecord, field, fieldValue, record);
        }

        return new Pair(currentRecord, record);
    }

    /**
     * The second key comes from the group's sub key positions, and the first sub type record in
     * list order whose pattern matches wins. processRecord is called again, so a match may itself
     * be a nested group; no match is SKIPPED.
     */
    private Pair<Object, AbstractRecordTypeDefinition> processRecordSubTypeGroupDefinition(String currentRecordString, RecordSubTypeGroupDefinition record, boolean sub) throws FileDescriptorFactory.FileDescriptorProcessingException {
        int keyStart = record.getSubKeyFieldStart();
        int keyEnd = record.getSubKeyFieldEnd();

        if (keyStart > keyEnd || keyStart < 1) {
            throw new IllegalArgumentException("Invalid key field positions specified.");
        }

        String key = currentRecordString.substring(keyStart - 1, keyEnd);

        FileDescriptorRecord rec = null;
        for (FileDescriptorRecord subRec : record.getSubTypeRecords()) {
            Matcher matcher = subRec.getKeyPattern().matcher(key);
            if (matcher.matches()) {
                rec = subRec;
                break;
            }
        }

        if (rec == null) {
            throw new FileDescriptorFactory.FileDescriptorProcessingException("Unknown sub type record with key '" + key + "' encountered.", FileDescriptorFactory.FileDescriptorProcessingException.RecordAction.SKIPPED);
        }

        return this.processRecord(currentRecordString, rec, sub);
    }

    /**
     * Group notifications are dropped when no listener is set.
     */
    private void processGroupRecord(Pair<Object, AbstractRecordTypeDefinition> record, String type, String key) {
        if (this.recordListener != null) {
            this.recordListener.onGroupRecord(record.first, type, key);
        }
    }
}
