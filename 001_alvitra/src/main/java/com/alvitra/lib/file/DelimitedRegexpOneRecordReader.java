/*
 * Turns one text line into a record object, using the first entry of the descriptor's record list
 * as the only record type. The descriptor's compiled regular expression must match the whole line.
 * Each field then takes the capturing groups from its start index to its end index, joined with
 * spaces. The value then passes through the empty-value, null-indicator, default and trim rules
 * before setRecordObjectValueForField stores it. doReadRecord wraps this, tells the optional
 * recordListener, and returns the object paired with the record definition.
 */
package com.alvitra.lib.file;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException.RecordAction;
import com.alvitra.lib.utils.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a delimited lines based on regular expressions which described in the file descriptor
 */
public class DelimitedRegexpOneRecordReader extends OneRecordReader {

	/**
	 * Lowest start index and highest end index over all fields, computed once so that each line
	 * needs only one bounds check against the pattern's group count.
	 */
	private final Integer minStartIndex;
	private final Integer maxEndIndex;
	private AbstractRecordTypeDefinition record;

	DelimitedRegexpOneRecordReader(FileDescriptorFactory fileDescriptorFactory) {
		super(fileDescriptorFactory);

		// Only the first record definition is used, so every line maps to the same record type;
		// the cast fails if that entry is not an AbstractRecordTypeDefinition.
		record = (AbstractRecordTypeDefinition) fileDescriptorFactory.getFileDescriptor().getRecords().get(0);
		
		// get() throws NoSuchElementException when the record has no fields, so the record
		// definition must declare at least one field.
		minStartIndex = record.getFields().stream().map(f -> f.getStart()).min(Integer::compareTo).get();
		maxEndIndex = record.getFields().stream().map(f -> f.getEnd()).max(Integer::compareTo).get();
	}

	@Override
	protected Pair<Object, AbstractRecordTypeDefinition> doReadRecord(String recordLine) throws FileDescriptorProcessingException {
		Object recordObject = processRecordTypeDefinition(recordLine);
		// The listener sees the finished object before it is returned; a rejected line throws
		// earlier and never reaches the listener.
		if (recordListener != null) {
			recordListener.onRecord(recordObject, record);
		}
			
		return new Pair<Object, AbstractRecordTypeDefinition>( recordObject, record);
	}
	
    private Object processRecordTypeDefinition(String recordLine) throws FileDescriptorProcessingException {
        Object recordObject = createRecordObject(record);
        DelimitedRegexpRecordLineFieldsReader fieldsReader = new DelimitedRegexpRecordLineFieldsReader(
                                                                        recordLine, fileDescriptor.getRegexpPattern());

        // groupCount depends only on the pattern, not on the line, so this rejects every line when
        // a field refers to a group the pattern lacks. Example: a pattern with 3 groups and a
        // field ending at 4 gives 4 > 3.
        if (minStartIndex > fieldsReader.getFieldsCount() ||
            maxEndIndex > fieldsReader.getFieldsCount()) {
            throw new FileDescriptorProcessingException("Invalid fields count. " +
                                    "Expected at least " + maxEndIndex + ", but passed at least " + fieldsReader.getFieldsCount() + ".",
                                    RecordAction.REJECTED);
        }
        
        for (RecordField field : record.getFields()) {
            String fieldValue = null;
            StringBuilder fieldValueBuilder = null;
                        
            // A one-group field keeps the group text as is; a multi-group field is built in the
            // StringBuilder. Example: start 2 and end 4 with groups 'a', 'b', 'c' gives 'a b c'. A
            // leading group that took no part in the match returns null and leaves fieldValue
            // unset, so the next group becomes the first part.
            for (int i = field.getStart();i <= field.getEnd();i++) {
                    if (fieldValueBuilder != null) {
                        fieldValueBuilder.append(" ").append(fieldsReader.getFieldValue(i));
                    } else if (fieldValue == null) {
                        fieldValue = fieldsReader.getFieldValue(i);
                    } else {
                        fieldValueBuilder = new StringBuilder();
                        fieldValueBuilder.append(fieldValue).append(" ").append(fieldsReader.getFieldValue(i));
                        fieldValue = null;
                    }
            }
            if (fieldValueBuilder!= null) {
                fieldValue = fieldValueBuilder.toString();
            }

            // A field-level null indicator overrides the descriptor-level one; an empty indicator
            // turns the null-indicator check below off.
            String nullIndicator = fileDescriptor.getNullIndicator();
            
            if (field.getNullIndicator() != null) {
                nullIndicator = field.getNullIndicator();
            }
                        
            if (fieldValue != null) {
                // Emptiness is tested before trimming, so a value made only of spaces is not
                // treated as empty here.
                if (fieldValue.length() == 0) {
                    if (field.isNullable()) {
                        fieldValue = null;
                    } else if (field.getDefaultValue() != null && field.getDefaultValue().length() > 0) {
                        fieldValue = field.getDefaultValue();
                    } else{
                        throw new FileDescriptorProcessingException("Empty value is passed for not nullable field '" +
                                field.getFieldName() + "'.", RecordAction.REJECTED);
                    }
                }
                // The comparison is exact and happens before trimming, so with indicator 'NULL' a
                // value ' NULL ' is kept as text. A nullable field that matches gets its default
                // value when one is set, and null otherwise.
                if (fieldValue != null && nullIndicator != null && nullIndicator.length() > 0 && fieldValue.equals(nullIndicator)) {
                    if (!field.isNullable()) {
                        throw new FileDescriptorProcessingException("Null value '" + fieldValue + "' is passed for " +
                                                                    "not nullable field '" + field.getFieldName() + "'.", RecordAction.REJECTED);
                    }
                    
                    fieldValue = null;
                    if (field.getDefaultValue() != null && field.getDefaultValue().length() > 0) {
                        fieldValue = field.getDefaultValue();
                    }
                }
                if (fieldValue != null) {
	                // The field's own Boolean setting wins when present; a null setting falls back
	                // to the descriptor's autotrimWhitespaces.
	                if (field.getAutotrimWhitespaces() != null && field.getAutotrimWhitespaces() ||
	                		field.getAutotrimWhitespaces() == null && fileDescriptor.isAutotrimWhitespaces()) {
	                		
                		fieldValue = fieldValue.trim();
                	}
                }
            }

            // fieldValue may be null here, from an unmatched group, a nullable empty value or a
            // null-indicator match.
            setRecordObjectValueForField(recordObject, field, fieldValue, record);
        }

        return recordObject;
    }

    /**
     * Wraps a Matcher for one line; the constructor rejects the line unless the pattern matches
     * the entire line, so later group calls always have a match to read.
     */
    public static class DelimitedRegexpRecordLineFieldsReader {
        
        private final Matcher matcher;

        public DelimitedRegexpRecordLineFieldsReader(String recordLine, Pattern regexpPatterm) throws FileDescriptorProcessingException {
            this.matcher = regexpPatterm.matcher(recordLine);

            if (!matcher.matches()) {
            	throw new FileDescriptorProcessingException("Line doesn't match to regular expression.", RecordAction.REJECTED);
            }
        }

        public int getFieldsCount() {
            return matcher.groupCount();
        }

        /**
         * Group 0 is the whole line; a group that took no part in the match returns null.
         */
        public String getFieldValue(int index) {
            return matcher.group(index);
        }
    }
}
