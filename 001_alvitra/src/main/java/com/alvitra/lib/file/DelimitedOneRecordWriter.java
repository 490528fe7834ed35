/*
 * Builds one delimited text line from a record object or from a list of values, in a form the
 * matching reader parses. writeRecord and writeRecordFields both walk the record definition's
 * fields in order and format each value. They pass it to write, which decides whether to quote it
 * and escapes embedded quotes by putting the escape symbol before each one. The delimiter goes
 * only between values, and only plain RecordField instances may be written.
 */
package com.alvitra.lib.file;

import java.math.BigDecimal;
import java.util.List;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException.RecordAction;

public class DelimitedOneRecordWriter extends OneRecordWriter {

	DelimitedOneRecordWriter(FileDescriptorFactory factory) {
		super(factory);
	}

	@Override
	public String writeRecord(String recordKey, Object recordObject) throws FileDescriptorProcessingException {
		FileDescriptorRecord record = validateRecordForWrite(recordKey, recordObject);
		StringBuilder builder = new StringBuilder();

		List<RecordField> fields = ((AbstractRecordTypeDefinition)record).getFields();
		// A null object for a record type with fields yields an empty line, not a row of empty
		// values.
		if (recordObject == null && fields.size() > 0) { 
			builder.append(""); //when no object is passed and record type has not empty field, then empty line is written
		} else {
			for (int i = 0; i < fields.size(); i++) {
				RecordField field = fields.get(i);
						
				// The class is compared exactly, so any subclass of RecordField is rejected.
				if (field.getClass() != RecordField.class) //don't write group or summary record fields
					throw new FileDescriptorProcessingException("Only simple record type field are allowed for write.", RecordAction.REJECTED);
				
				Object value = getFieldValueAndFormat(field, recordObject, i);
				write(builder, value);
				if (i != fields.size() - 1)
					builder.append(factory.getFileDescriptor().getDelimiter());
			}
		}
		
		return builder.toString();
	}
	
	@Override
	public String writeGroupRecord(String recordGroupKey, String recordKey, Object recordObject)
			throws FileDescriptorProcessingException {
		throw new FileDescriptorProcessingException("Writing of group record not supported for delimited files.", RecordAction.REJECTED);
	}

	@Override
	public String writeRecordFields(FileDescriptorRecord record, Object... recordFields) throws FileDescriptorProcessingException {
		StringBuilder builder = new StringBuilder();
		AbstractRecordTypeDefinition recordDefinition;
		if (record instanceof AbstractRecordTypeDefinition) {
			recordDefinition = (AbstractRecordTypeDefinition)record;
		
			// A null array for a definition with fields writes an empty line, as writeRecord does
			// for a null object.
			if (recordFields == null && recordDefinition.getFields().size() > 0)  
				;			
			else if (recordDefinition.getFields().size() != recordFields.length)
				throw new FileDescriptorProcessingException("Record fields size mismatch. Expected '" + recordDefinition.getFields().size() + "' but passed '" + recordFields.length + "'.", RecordAction.REJECTED);
			else {
				List<RecordField> fields = recordDefinition.getFields();
				for (int i = 0; i < fields.size(); i++) {
					RecordField field = fields.get(i);
					
					if (field.getClass() != RecordField.class) //don't write group or summary record fields
						throw new FileDescriptorProcessingException("Only simple record type field are allowed for write.", RecordAction.REJECTED);
					
					Object value = formatFieldValue(field, recordFields[i]);
					write(builder, value);
					if (i != fields.size() - 1)
						builder.append(factory.getFileDescriptor().getDelimiter());	
				}
			}
			
		} else {
			throw new FileDescriptorProcessingException("Only record type definitions are allowed for write.", RecordAction.REJECTED);
		}
		
		return builder.toString();
	}

	/**
	 * Null is written as an empty string, and BigDecimal uses plain notation, so 1E+3 becomes
	 * 1000.
	 */
	private void write(StringBuilder builder, Object value) throws FileDescriptorProcessingException {
		if (value == null)
			value = "";
		
		String svalue = "";
		
		if (value instanceof BigDecimal) {
			svalue = ((BigDecimal)value).toPlainString();
		} else {
			svalue = value.toString();
		}
		
		boolean containsDelimiter = false;
		boolean containsNewLine = false;
		boolean containsSpace = false;
		boolean containsQuote = false;
		String delimiter = factory.getFileDescriptor().getDelimiter();
		
		// The scan is skipped only when every value is quoted anyway and no quote symbol is set.
		if (!factory.getFileDescriptor().isAllQuoted() || factory.getFileDescriptor().isQuoteSymbolSet()) {
			char c;
			for (int i = 0; i < svalue.length(); i++) {
				c = svalue.charAt(i);
				if (c == '\n') {
					containsNewLine = true;
				} else if (c == ' ') {
					containsSpace = true;
				} else if (c == factory.getFileDescriptor().getQuoteSymbol()) { //regardless is quote added or not, if quote symbol in the field - then put whole field in quotes
					containsQuote = true;
				}
				
				// A multi-character delimiter counts only when the whole delimiter occurs at this
				// position within the remaining text.
				if (delimiter.charAt(0) == c) {
					if (delimiter.length() == 1) {
						containsDelimiter = true;
					} else if (svalue.length() - i >= delimiter.length()){
						if (svalue.substring(i, i + delimiter.length()).equals(delimiter)) {
							containsDelimiter = true;
						}
					}
				}
				
				// Stops early once every flag that affects the outcome has been found.
				if (containsDelimiter && (containsNewLine || containsSpace) && containsQuote)
					break; //do not search further - all required characters was found
			}
		}
		
		boolean needQuotes = factory.getFileDescriptor().isAllQuoted() || containsDelimiter || containsNewLine || containsQuote || containsSpace;
		
		if (factory.getFileDescriptor().isQuoteSymbolSet()) {
			// Empty values are written bare, even when every value must be quoted.
			if (needQuotes && svalue.length() > 0) {
				builder.append(factory.getFileDescriptor().getQuoteSymbol());
				if (containsQuote) {
					if (!factory.getFileDescriptor().isQuoteEscapeSymbolSet())
						throw new FileDescriptorProcessingException("Cannot write value with quote(" + factory.getFileDescriptor().getQuoteSymbol() + ") when quote escape symbol not set.", RecordAction.REJECTED);
					// With quote and escape both set to a double quote, the value say "hi" is
					// written as "say ""hi""", which the reader turns back into say "hi".
					writeEscapedValues(builder, svalue, factory.getFileDescriptor().getQuoteSymbol(), factory.getFileDescriptor().getQuoteEscapeSymbol());
				} else {
					builder.append(svalue);
				}
				builder.append(factory.getFileDescriptor().getQuoteSymbol());
			} else {
				builder.append(svalue);
			}
		} else {
			// Without a quote symbol, a delimiter or line break inside a value is rejected; spaces
			// and other characters are written unchanged.
			if (containsDelimiter)
				throw new FileDescriptorProcessingException("Cannot write value with delimiter(" + factory.getFileDescriptor().getDelimiter() + ") inside field value when quote symbol not set.", RecordAction.REJECTED);
			if (containsNewLine)
				throw new FileDescriptorProcessingException("Cannot write value with new line symbol inside field value when quote symbol not set.", RecordAction.REJECTED);
			
			builder.append(svalue);
		}
	}

	private void writeEscapedValues(StringBuilder builder, String svalue, char quoteSymbol, char quoteEscapeSymbol) {
		char c;
		for (int i = 0; i < svalue.length(); i++) {
			c = svalue.charAt(i);
			if (c == quoteSymbol) {
				builder.append(quoteEscapeSymbol);
			}
			builder.append(c);
		}
	}

}
