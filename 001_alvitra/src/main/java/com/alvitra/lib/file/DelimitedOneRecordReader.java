/*
 * Parses one delimited text line into an object for the descriptor's first record definition.
 * doReadRecord passes the line to processRecordTypeDefinition. That method pulls values one at a
 * time from a DelimitedRecordLineFieldsReader, applies the nullability, null-indicator, default
 * and trim rules to unquoted values, and stores each value in the next field by position. The line
 * reader keeps a cursor on the line across hasNext calls and uses a small ring buffer to find
 * delimiters of any length one character at a time. Count and quoting errors are thrown as a
 * FileDescriptorProcessingException that rejects the record.
 */
package com.alvitra.lib.file;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException.RecordAction;
import com.alvitra.lib.utils.Pair;

public class DelimitedOneRecordReader extends OneRecordReader {
	/**
	 * Taken from the descriptor's first record definition; this reader uses no other definition.
	 */
	private AbstractRecordTypeDefinition record;
	
	DelimitedOneRecordReader(FileDescriptorFactory factory) {
		super(factory);
		
		record = (AbstractRecordTypeDefinition)(factory.getFileDescriptor().getRecords().get(0));
	}

	@Override
	protected Pair<Object, AbstractRecordTypeDefinition> doReadRecord(String recordLine) throws FileDescriptorProcessingException {
		Object recordObject = processRecordTypeDefinition(recordLine);
		
		// The listener, if set, sees the fully populated object before it is returned.
		if (recordListener != null)
			recordListener.onRecord(recordObject, record);
		
		return new Pair<>(recordObject, record);
	}
	
	private Object processRecordTypeDefinition(String recordLine) throws FileDescriptorProcessingException {
		Object recordObject = createRecordObject(record);
		
		// A new reader is built for each line because it keeps its cursor and the allQuoted flag
		// for the whole line.
		DelimitedRecordLineFieldsReader reader = new DelimitedRecordLineFieldsReader(recordLine, fileDescriptor.getDelimiter());
		reader.setQuoteSymbol(fileDescriptor.getQuoteSymbol());
		reader.setQuoteEscapeSymbol(fileDescriptor.getQuoteEscapeSymbol());
		reader.setIgnoreInnerQuotes(fileDescriptor.isIgnoreInnerQuotes());
		// Reader-level trimming is off, so values reach the checks below untrimmed; whether to
		// trim is decided per field at the end of the loop.
		reader.setAutotrimWhitespaces(false);
		
		int fieldsCount = 0;
		
		while (reader.hasNext()) {
			String fieldValue = reader.current();
			
			// Checked before the field is looked up, so extra values are rejected as soon as one
			// appears: with 3 fields, a fourth value reports "at least 4".
			if (fieldsCount >= record.getFields().size())
				throw new FileDescriptorProcessingException("Invalid fields count. Expected " + record.getFields().size() + ", but passed at least " + (fieldsCount + 1) + ".", RecordAction.REJECTED);
			
			RecordField field = record.getFields().get(fieldsCount);
			
			// A field-level null indicator overrides the descriptor-wide one.
			String nullIndicator = fileDescriptor.getNullIndicator();
			if (field.getNullIndicator() != null)
				nullIndicator = field.getNullIndicator();
			
			// Quoted values skip all null, default and trim handling, so a quoted empty value
			// stays an empty string instead of becoming null.
			if (fieldValue != null && !reader.isCurrentQuoted()) {
				if (fieldValue.length() == 0) {
					if (field.isNullable()) {
						fieldValue = null;
					} else {
						// An empty value for a non-nullable field falls back to a non-empty
						// default; that default still goes through the null-indicator and trim
						// checks below.
						if (field.getDefaultValue() != null && field.getDefaultValue().length() > 0) {
							fieldValue = field.getDefaultValue();
						} else {
							throw new FileDescriptorProcessingException("Empty value is passed for not nullable field '" + field.getFieldName() + "'.", RecordAction.REJECTED);
						}
					}
				}
				
				// A nullable field whose value equals the indicator takes its non-empty default if
				// it has one, otherwise null; with indicator NULL, the text NULL becomes null.
				if (fieldValue != null && nullIndicator != null && nullIndicator.length() > 0 && fieldValue.equals(nullIndicator)) {
					if (field.isNullable()) {
						fieldValue = null;
						if (field.getDefaultValue() != null && field.getDefaultValue().length() > 0)
							fieldValue = field.getDefaultValue();
					} else {
						throw new FileDescriptorProcessingException("Null value '" + fieldValue + "' is passed for not nullable field '" + field.getFieldName() + "'.", RecordAction.REJECTED);
					}
				}
				
				// The reader's own flag is false here, so trimming depends on the field's setting,
				// or on the descriptor's setting when the field has none.
				if (fieldValue != null && (reader.isAutotrimWhitespaces()
						|| (field.getAutotrimWhitespaces() != null && field.getAutotrimWhitespaces().booleanValue()) 
						|| (field.getAutotrimWhitespaces() == null && fileDescriptor.isAutotrimWhitespaces()))
					)
					fieldValue = fieldValue.trim();
			}
			setRecordObjectValueForField(recordObject, field, fieldValue, record);
			
			fieldsCount++;
		}

		// Catches lines with fewer values than fields, including an empty line, which yields no
		// values at all.
		if (fieldsCount != record.getFields().size())
			throw new FileDescriptorProcessingException("Fields count mismatch. Expected " + record.getFields().size() + ", but passed " + fieldsCount + ".", RecordAction.REJECTED);
		
		return recordObject;
	}
	
	/**
	 * Splits one line into values on demand: each hasNext call parses the next value and moves pos
	 * past its delimiter, and current and isCurrentQuoted describe that value until the following
	 * call.
	 */
	public static class DelimitedRecordLineFieldsReader {
		private String delimiter;
		private char quoteSymbol;
		private char quoteEscapeSymbol;
		private boolean ignoreInnerQuotes;
		
		private String recordLine;
		private int pos = 0;
		private String next = null;
		private boolean isNextQuoted = false;
		private DelimiterRingBuffer delimiterRing;
		
		private int fieldsCounter = 0;
		/**
		 * Set when the last value ended at a delimiter, so reaching the end of the line afterwards
		 * still yields one more, trailing, empty value.
		 */
		private boolean lastEndOnDelimiter = false;
		private boolean autotrimWhitespaces = false;
		/**
		 * Stays true until some value has unquoted text before its delimiter; while it is true,
		 * ignoreInnerQuotes accepts a closing quote only at a recognisable field boundary.
		 */
		private boolean allQuoted = true;
		
		public DelimitedRecordLineFieldsReader(String recordLine, String delimiter) {
			this.recordLine = recordLine;
			this.delimiter = delimiter;
			delimiterRing = new DelimiterRingBuffer(delimiter);
			// autotrimWhitespaces is still false during construction, so trailing CR and LF
			// characters are always removed: "a,b\r\n" becomes "a,b".
			if (!autotrimWhitespaces) {
				//strip trailing line break characters
				int i = recordLine.length();
				while (i > 0 && (recordLine.charAt(i - 1) == '\n' || recordLine.charAt(i - 1) == '\r')) 
					i--;
				this.recordLine = recordLine.substring(0, i);
			}
		}
		
		public boolean isAutotrimWhitespaces() {
			return autotrimWhitespaces;
		}
		
		public void setAutotrimWhitespaces(boolean autotrimWhitespaces) {
			this.autotrimWhitespaces = autotrimWhitespaces;
		}
		
		public char getQuoteSymbol() {
			return quoteSymbol;
		}
		
		public void setQuoteSymbol(char quoteSymbol) {
			this.quoteSymbol = quoteSymbol;
		}
		
		public char getQuoteEscapeSymbol() {
			return quoteEscapeSymbol;
		}
		
		public void setQuoteEscapeSymbol(char quoteEscapeSymbol) {
			this.quoteEscapeSymbol = quoteEscapeSymbol;
		}
		
		public DelimitedRecordLineFieldsReader setIgnoreInnerQuotes(boolean ignoreInnerQuotes) {
			this.ignoreInnerQuotes = ignoreInnerQuotes;
			return this;
		}
		
		/**
		 * Returns false only when the cursor is at the end of the line and the previous value did
		 * not end on a delimiter.
		 */
		public boolean hasNext() throws FileDescriptorProcessingException {
			next = null;
			isNextQuoted = false;
			
			// startPos marks the first character not yet copied into the value; it starts before
			// any leading whitespace, so unquoted values keep that whitespace.
			int startPos = pos; 
			
			skipWhitespaces(delimiterRing);
			
			// For "a,b," the third call lands here with lastEndOnDelimiter set and returns an
			// empty value; the fourth call returns false.
			if (pos == recordLine.length()) {
				if (lastEndOnDelimiter) {
					lastEndOnDelimiter = false;
					if (startPos < pos && !autotrimWhitespaces)
						next = recordLine.substring(startPos, pos);
					else 
						next = "";
					return true; 
				} else {
					return false;
				}
			}
			
			// With trimming off this is the first character after leading whitespace; an opening
			// quote is recognised only at that position.
			int startPosAfterSpaces = autotrimWhitespaces ? startPos : pos;
			lastEndOnDelimiter = false;
			
			int closeQuotePos = -1;
			
			// Without a quote symbol a value is the text up to the next delimiter or the end of
			// the line: "a,,b" yields a, an empty value and b.
			if (!FileDescriptor.isQuoteSymbolSet(getQuoteSymbol())) {
				pos = recordLine.indexOf(delimiter, pos);
				if (pos == -1) {
					pos = recordLine.length();					
				} else {
					lastEndOnDelimiter = true;
				}
				
				next = recordLine.substring(startPos, pos);
				if (autotrimWhitespaces)
					next = next.trim();
				
				if (pos < recordLine.length())
					pos = pos + delimiter.length();
			} else {
				// The value is copied into builder piece by piece: startPos marks the pending
				// uncopied run, and quotes and escape pairs are dropped by flushing the run before
				// them and moving startPos past them.
				StringBuilder builder = new StringBuilder();
				
				boolean insideQuotes = false;
				char c;
				
				delimiterRing.reset();		
				while (pos < recordLine.length()) {
					c = recordLine.charAt(pos++);
					// An escape symbol followed by a quote becomes one literal quote. It is not
					// taken as an escape at the value's first position, so when escape and quote
					// are the same character the opening quote stays an opening quote; with both
					// set to a double quote, "a""b" parses as a"b.
					if (FileDescriptor.isQuoteSymbolSet(getQuoteEscapeSymbol()) && c == getQuoteEscapeSymbol() 
							&& (insideQuotes || builder.length() > 0 || startPosAfterSpaces != pos - 1)
							&& pos < recordLine.length() && recordLine.charAt(pos) == getQuoteSymbol()) {
						//it is escaped quote
						if (startPos < pos - 1)
							builder.append(recordLine, startPos, pos - 1);

						builder.append(getQuoteSymbol());
						pos++; //skip next quotation symbol;
						startPos = pos;
						delimiterRing.reset();
						continue;
					}					
					if (c == getQuoteSymbol()) {
						//quote found
						if (ignoreInnerQuotes) {
							if (insideQuotes) {
								boolean endOfValue = false;
								
								// While allQuoted holds, a quote inside a quoted value ends it
								// only before end of line, the delimiter plus a quote, or two
								// delimiters; otherwise startPos stays put and the quote remains
								// part of the value. Once allQuoted is false, any quote closes the
								// value.
								if (allQuoted) {
									//for all quoted verify for known exit patterns - end of line, delimiter with opening quote of next field or empty next field
									if (pos == recordLine.length()) {
										//end of line - it is end of field
										endOfValue = true;
									} else if (pos + delimiter.length() + 1 - 1 < recordLine.length() 
											&& recordLine.substring(pos, pos + delimiter.length() + 1).equals(delimiter + quoteSymbol)) {
										//delimiter is followed by opening quote of next field - it is end of field
										endOfValue = true;
									} else if (pos + 2 * delimiter.length() - 1 < recordLine.length()
											&& recordLine.substring(pos, pos + 2 * delimiter.length()).equals(delimiter + delimiter)) {
										//next field is empty - it is end of field
										endOfValue = true;
									}
								} else {
									//not all quoted? don't check other patterns, just track quotes inside - just read to the end of field - usually fields have only closing and opening quotes for one field, not for groups of fields.
									endOfValue = true;				
								}		
							
								if (endOfValue) {
									insideQuotes = false;
									
									//end of quoted value
									if (startPos < pos - 1)
										builder.append(recordLine, startPos, pos - 1);
									
									// Whitespace after the closing quote is skipped before
									// closeQuotePos is recorded, so spaces may come between the
									// quote and the delimiter without triggering the check below.
									skipWhitespaces(delimiterRing);
									
									startPos = pos;
									closeQuotePos = pos;
								}
							} else if (!(builder.length() == 0 && startPosAfterSpaces == pos - 1)) {
								//quote in middle of field value - kept as is
							
							} else {
								startPos = startPosAfterSpaces;
								insideQuotes = true;
								//now it is quoted, so skip it
								startPos = startPos + 1;
							}
							
							// Resetting the ring at every quote means a delimiter is never matched
							// across a quote character.
							delimiterRing.reset();
							
							continue;
						}
						
						if (insideQuotes) {
							insideQuotes = false;
							//end of quoted value
							if (startPos < pos - 1)
								builder.append(recordLine, startPos, pos - 1);
							
							skipWhitespaces(delimiterRing);
							
							startPos = pos;
							closeQuotePos = pos;
						} else if (!(builder.length() == 0 && startPosAfterSpaces == pos - 1)) {
							//quote in middle of field value - kept as is
						
						} else {
							startPos = startPosAfterSpaces;
							insideQuotes = true;
							//now it is quoted, so skip it
							startPos = startPos + 1;
						}
						delimiterRing.reset();
					} else if (!insideQuotes) {
						//not in quoted value
						delimiterRing.add(c);
						// The ring holds the last delimiter-length characters, so pos minus its
						// length is where the delimiter began; for "||", after both bars it is pos
						// - 2.
						if (delimiterRing.isDelimiter()) {
							// Any character other than skipped whitespace between the closing
							// quote and the delimiter rejects the record.
							if (closeQuotePos != -1 && closeQuotePos != pos - delimiterRing.length()) //if value was quoted, then closing quote and delimiter should be in direct order without spaces or other characters between
								throw new FileDescriptorProcessingException("Invalid field with index [" + (fieldsCounter + 1) + "]. If field is in quotes, then delimiter should be right after closing quote.", RecordAction.REJECTED);
							
							// Text between the last copied point and the delimiter is unquoted
							// content, and finding it clears allQuoted for the rest of the line.
							if (startPos < pos - delimiterRing.length()) {
								builder.append(recordLine, startPos, pos - delimiterRing.length());
								allQuoted = false;
							}
							
							startPos = pos; //skip delimiter
							
							lastEndOnDelimiter = true;
							break;
						}
					}
				}
				
				// Reaching the end of the line inside quotes means the closing quote is missing.
				if (insideQuotes)
					throw new FileDescriptorProcessingException("Invalid field with index [" + (fieldsCounter + 1) + "]. If field is started with quote, it should be ended with quote.", RecordAction.REJECTED);
				
				// Flushes whatever follows the last quote or escape, up to the delimiter or the
				// end of the line.
				if (startPos < pos)
					builder.append(recordLine, startPos, pos);
					
				next = builder.toString();
				
				// Only unquoted values are trimmed; a quoted value keeps its inner spaces and is
				// flagged so that the caller skips null handling.
				if (closeQuotePos == -1) {
					//field is not quoted
					if (autotrimWhitespaces)
						next = next.trim();
				} else {
					isNextQuoted = true;
				}
			}
			
			fieldsCounter++;
			
			return true;
		}
		
		public String current() {
			return next;
		}
		
		public boolean isCurrentQuoted() {
			return isNextQuoted;
		}
				
		/**
		 * Moves pos past whitespace but stops at a delimiter made of whitespace, such as a tab, so
		 * that the delimiter still separates fields.
		 */
		private void skipWhitespaces(DelimiterRingBuffer delimiter) {
			if (delimiter != null) 
				delimiter.reset();
			
			char c;
			while (pos < recordLine.length()) {
				c = recordLine.charAt(pos);
				if (Character.isWhitespace(c)) {
					if (delimiter != null) {
						delimiter.add(c);
						if (delimiter.isDelimiter()) {
							// pos is still on the delimiter's last character, so stepping back
							// length minus one puts it on the first; a single tab does not move
							// it.
							pos -= (delimiter.length() - 1); //whitespace symbols is also delimiter, so don't skip field start position
							break;
						}
					}
					
					pos++;
				} else {
					break;
				}
			}
			
		}
		
		/**
		 * Usage:
		 * 1) initialize buffer with delimiter and buffer size equal to delimiter length
		 * 2) reset buffer before start of reading of next line (after reading next line)
		 * 3) add symbols when read each symbol from line
		 * 4) isDelimiter() should return 'true' when after read some symbol, which is included in delimiter (symbol should be added to delimiter first)  
		 */
		public static class DelimiterRingBuffer {
			private String delimiter;
			
			/**
			 * The capacity equals the delimiter length; pos is the index of the oldest stored
			 * character and length is how many are stored.
			 */
			private int buffer[];
			private int pos = 0;
			private int length = 0;
			
			DelimiterRingBuffer(String delimiter) {
				this.delimiter = delimiter;
				buffer = new int[delimiter.length()];
			}
			
			public int length() {
				return length;
			}
			
			public int delimiterLength() {
				return delimiter.length();
			}
			
			void reset() {
				pos = 0;
				length = 0;
			}
			
			/**
			 * When the buffer is full the oldest slot is overwritten and pos advances, so the
			 * characters read from pos are always the most recent ones in order. With delimiter
			 * "ab", adding x, a, b leaves b at index 0 and a at index 1 with pos 1, which reads as
			 * "ab".
			 */
			public void add(int c) {
				int i = pos;
				
				if (length == buffer.length) {
					i = pos++;
					if (pos == buffer.length) 
						pos = 0;
				} else {
					i = pos + length;
					if (i >= buffer.length)
						i -= buffer.length;					
					length++;
				}
				
				buffer[i] = c;
			}
			
			/**
			 * Matches only when the buffer is full, comparing from the oldest character onward.
			 */
			boolean isDelimiter() {
				if (length != delimiter.length())
					return false;
				
				int i = pos;
				for (int count = 0; count < length; count++) {
					if (buffer[i] != delimiter.charAt(count))
						return false;
					i++;
					if (i >= buffer.length)
						i = 0;
				}
				
				return true;
			}
			
			public String getDelimiter() {
				return delimiter;
			}
			
			/**
			 * Removes and returns the oldest character, or -1 when the buffer is empty.
			 */
			public int removeFirst() {
				if (length == 0)
					return -1;
				
				int c = buffer[pos];
				pos++;
				if (pos == buffer.length)
					pos = 0;
				length--;
				
				return c;
			}
		}	
	}
}
