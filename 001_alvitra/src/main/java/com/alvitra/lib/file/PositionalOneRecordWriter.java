package com.alvitra.lib.file;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;
import com.alvitra.lib.utils.Pair;

import java.math.BigDecimal;
import java.util.List;

/**
 * Positional single records file writer implementation
 */
class PositionalOneRecordWriter extends OneRecordWriter {

	PositionalOneRecordWriter(FileDescriptorFactory fdf) {
		super(fdf);
	}

	@Override
	public String writeRecord(String key, Object row) throws FileDescriptorProcessingException {

		// Validation runs before anything is built, so a rejected row produces no partial line.
		FileDescriptorRecord rec = validateRecordForWrite(key, row);

		StringBuilder sb = new StringBuilder();

		if (factory.getFileDescriptor().hasKey()) {
			// The key takes the leading columns, so the record fields are expected to start after
			// getKeyFieldEnd().
			write(sb, key, factory.getFileDescriptor().getKeyFieldStart(), factory.getFileDescriptor().getKeyFieldEnd());
		}
		
		writeRecord(sb, (AbstractRecordTypeDefinition) rec, row);

		return sb.toString();
	}

	@Override
	public String writeGroupRecord(String groupKey, String subTypeKey, Object row)	throws FileDescriptorProcessingException {

		Pair<RecordSubTypeGroupDefinition, AbstractRecordTypeDefinition> rgArr = validateGroupRecordForWrite(groupKey, subTypeKey, row);

		StringBuilder sb = new StringBuilder();

		// write group key to first position
		write(sb, groupKey, factory.getFileDescriptor().getKeyFieldStart(), factory.getFileDescriptor().getKeyFieldEnd());

		writeRecord(sb, rgArr.second, row);
		
		return sb.toString();
	}

	/**
	 * Wite single record row representation
	 * @param sb - {@see StringBuilder}
	 * @param rec - {@see RecordTypeDefinitio} to write
	 * @param row - row to write
	 * @throws FileDescriptorProcessingException
	 */
	private void writeRecord(StringBuilder sb, AbstractRecordTypeDefinition rec, Object row) throws FileDescriptorProcessingException {
		// get record fields
		List<RecordField> fields = rec.getSortedFields(); 
		
		// A null row pads with spaces from just past the key up to the end of the last sorted
		// field, so the line keeps its full width.
		if (row == null && fields.size() > 0) {
			// write empty space in place of all record fields
			write(sb, null, factory.getFileDescriptor().getKeyFieldEnd() + 1, fields.get(fields.size() - 1).getEnd());
		} else {
			int i = 0;
			
			for (RecordField field: fields) {
				
				// Exact class match rejects subclasses such as SubRecordField, which have no
				// single positional value.
				if (field.getClass() != RecordField.class) {
					throw new FileDescriptorProcessingException("Only simple record type field are allowed for write.", FileDescriptorProcessingException.RecordAction.REJECTED);
				}
				
				// i is the field's position in sorted order and is passed along with the field.
				Object value = getFieldValueAndFormat(field, row, i);
	
				write(sb, value, field.getStart(), field.getEnd());
				
				i++;
			}
		}
	}

	@Override
	public String writeRecordFields(FileDescriptorRecord schema, Object... rec) throws FileDescriptorProcessingException {
		
		StringBuilder sb = new StringBuilder();
		
		if (factory.getFileDescriptor().hasKey()) {
			// write key to first position
			write(sb, schema.getTypeKey(), factory.getFileDescriptor().getKeyFieldStart(), factory.getFileDescriptor().getKeyFieldEnd());
		}

		// The key has already been appended by the time a non-record schema is rejected, but the
		// builder is dropped with the exception.
		if (!(schema instanceof AbstractRecordTypeDefinition)) {
			throw new FileDescriptorProcessingException("Only record type definitions are allowed for write.", FileDescriptorProcessingException.RecordAction.REJECTED);
		}
		
		AbstractRecordTypeDefinition rtd = (AbstractRecordTypeDefinition) schema;
		
		if (rec == null && rtd.getFields().size() > 0) {
			// write empty space in place of all record fields
			List<RecordField> fields = rtd.getSortedFields();
			write(sb, null, factory.getFileDescriptor().getKeyFieldEnd() + 1, fields.get(fields.size() - 1).getEnd());
		} else {
			
			// Values map to fields by index in getFields() order, not sorted order, so the count
			// must match exactly.
			if (rtd.getFields().size() != rec.length) {
				throw new FileDescriptorProcessingException("Record fields size mistatch. Expected '"+rtd.getFields().size()+"' but passed '" + rec.length + "'.", FileDescriptorProcessingException.RecordAction.REJECTED);
			}
			
			for (int i = 0; i < rtd.getFields().size(); i++) {
				RecordField field = (RecordField) rtd.getFields().get(i);
				
				if (field.getClass() != RecordField.class) {
					throw new FileDescriptorProcessingException("Only simple record type field are allowed for write.", FileDescriptorProcessingException.RecordAction.REJECTED);
				}

				Object value = formatFieldValue(field, rec[i]);

				write(sb, value, field.getStart(), field.getEnd());
			}
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Write single field to the stringbuilder
	 * @param sb - {@see StringBuilde} to wite to
	 * @param o - manually formatted data value.
	 * @param startPostion - field start position
	 * @param endPosition - field end position
	 */
	private void write(StringBuilder sb, Object o, int startPostion, int endPosition) {

		// get field value
		
		if (o == null) {
			// A null value becomes an empty string, so the whole field is filled with spaces.
			o = "";
		}
		
		String svalue ="";
		
		if (o instanceof BigDecimal) {
			// toPlainString avoids exponent notation such as 1E+3, which would change the field
			// text.
			svalue = ((BigDecimal)o).toPlainString();
		} else {
			svalue = o.toString();
		}
		
		// check if out of previous data end
		if (sb.length() < startPostion - 1) {
			// just append spaces 
			while (sb.length() != startPostion - 1) {
				// Gaps before this field are filled with spaces. For example, start 5 on a builder
				// of length 2 appends 2 spaces.
				sb.append(' ');
			}
		}
		
		// Width is inclusive. For example, columns 3 to 7 give 5 characters. Longer values are cut
		// to this width.
		int valueLength = endPosition - startPostion + 1;
		
		int valueLength1 = (svalue.length() > valueLength) ? valueLength : svalue.length();  
		
		if (sb.length() == startPostion - 1) {
			
			// just append value:
			sb.append(svalue, 0, valueLength1);
			
			// check if all space has filed
			while (valueLength > svalue.length()) {
				// Pads the short value on the right, one space per loop, until the field width is
				// reached.
				sb.insert(startPostion++ + svalue.length() - 1, ' ');
				valueLength--;
			}
			
		} else {
			
			// write into the middle of a string
			
			// just overwrite symbols value
			for (int i = 0; i < valueLength1; i++) {
				// Overlapping an earlier field overwrites its characters in place, and characters
				// past the current end are appended.
				if (startPostion - 1 + i < sb.length()) {
					sb.setCharAt(startPostion - 1 + i, svalue.charAt(i));
				} else {
					sb.append(svalue.charAt(i));
				}
			}
			
			// check if all values has been written
			while (sb.length() < endPosition - 1) {
				sb.append(' ');
			}
			
		}
		
	}

}
