/*
 * Holds the settings for parsing one flat file: its format, which lines to read, delimiter and
 * quoting, encoding, trimming, null indicator, key and group key, a regular expression, and the
 * list of record definitions. setRecords and both addRecord methods keep that list free of
 * duplicate type keys, while getRecord and removeRecord look entries up by that key. The regular
 * expression is held twice: as regexp text, and as a compiled Pattern that setRegexp does not
 * build, so callers set it separately with setRegexpPattern. equals and hashCode compare every
 * instance field except that Pattern.
 */
package com.alvitra.lib.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public class FileDescriptor {

	public static String FILE_DESCRIPTOR_OBJECTS_NAMESPACE = "/file/descriptor";

    private FileFormat fileFormat = FileFormat.DELIMITED;
    
    private boolean skipFirstLine = false;
    /**
     * 1-based first line to read; 0 means no start line, and getSkipLinesCount then falls back to
     * skipFirstLine.
     */
    private int startAtLine = 0;
    private int endAtLine = 0;
    
    private String description = "";
    private String delimiter = "";
    /**
     * '\0' and a space both count as no quote symbol; see isQuoteSymbolSet.
     */
    private char quoteSymbol = '\0';
    private char quoteEscapeSymbol = '\0';
    private boolean ignoreInnerQuotes = false;
    private boolean allQuoted = false;
    private String encoding = "";
    private boolean autotrimWhitespaces = true;
    private String nullIndicator = "";
    private String linesDelimiter = "";
    /**
     * Both bounds at 0 means the descriptor has no key, which is what hasKey checks.
     */
    private int keyFieldStart = 0;
    private int keyFieldEnd = 0;
    private String regexp; 
    /**
     * setRegexp does not build this from regexp, and equals and hashCode leave it out; transient
     * keeps it out of Java serialization.
     */
    private transient Pattern regexpPattern;
    
    

    /**
     * An empty string means no group key; hasGroupKey calls equals on this value, so it must not
     * be set to null.
     */
    private String recordGroupKey = "";
    
    private Map<String, String> recordGroupAnnotations;


	/**
	 * Type keys are unique within this list; setRecords keeps the caller's list object itself
	 * rather than a copy.
	 */
	private List<FileDescriptorRecord> records = new ArrayList<FileDescriptorRecord>();
	
	private boolean isSystem = false;
	
	public boolean hasGroupKey() {
		return !recordGroupKey.equals("");
	}
	
	public boolean hasKey() {
		return keyFieldStart != 0 || keyFieldEnd != 0;
	}

    public FileFormat getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public char getQuoteSymbol() {
        return quoteSymbol;
    }

    public void setQuoteSymbol(char quoteSymbol) {
        this.quoteSymbol = quoteSymbol;
    }

    public boolean isQuoteSymbolSet() {
        return isQuoteSymbolSet(quoteSymbol);
    }

    public char getQuoteEscapeSymbol() {
        return quoteEscapeSymbol;
    }

    public void setQuoteEscapeSymbol(char quoteEscapeSymbol) {
        this.quoteEscapeSymbol = quoteEscapeSymbol;
    }

    public boolean isQuoteEscapeSymbolSet() {
        return isQuoteSymbolSet(quoteEscapeSymbol);
    }

    /**
     * A NUL char or a space means the symbol is unset, so neither can serve as a quote or escape
     * character.
     */
    public static boolean isQuoteSymbolSet(char symbol) {
        return symbol != '\0' && symbol != ' ';        
    }

    public boolean isIgnoreInnerQuotes() {
        return ignoreInnerQuotes;
    }

    public FileDescriptor setIgnoreInnerQuotes(boolean ignoreInnerQuotes) {
        this.ignoreInnerQuotes = ignoreInnerQuotes;
        return this;
    }

    public void setSkipFirstLine(boolean skipFirstLine) {
        this.skipFirstLine = skipFirstLine;
    }

    public boolean isSkipFirstLine() {
        return skipFirstLine;
    }
    
    public int getStartAtLine() {
		return startAtLine;
	}

	public void setStartAtLine(int startAtLine) {
		this.startAtLine = startAtLine;
	}

	public int getEndAtLine() {
		return endAtLine;
	}

	public void setEndAtLine(int endAtLine) {
		this.endAtLine = endAtLine;
	}

	/**
	 * startAtLine wins over skipFirstLine. Examples: startAtLine 3 skips 2 lines; startAtLine 0
	 * with skipFirstLine skips 1; startAtLine 1 skips 0 even when skipFirstLine is set.
	 */
	public int getSkipLinesCount() {
		if (startAtLine > 0) {
			return startAtLine - 1;
		} else if(skipFirstLine) {
			return 1;
		}
		return 0;
	}
	
    public int getKeyFieldStart() {
		return keyFieldStart;
	}

	public void setKeyFieldStart(int keyFieldStart) {
		this.keyFieldStart = keyFieldStart;
	}

	public int getKeyFieldEnd() {
		return keyFieldEnd;
	}

	public void setKeyFieldEnd(int keyFieldEnd) {
		this.keyFieldEnd = keyFieldEnd;
	}

	public String getRecordGroupKey() {
		return recordGroupKey;
	}

	public void setRecordGroupKey(String recordGroupKey) {
		this.recordGroupKey = recordGroupKey;
	}

	public String getRegexp() {
		return regexp;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public List<FileDescriptorRecord> getRecords() {
        return records;
    }

	/**
	 * All keys are checked before assignment, so a duplicate leaves the old list in place. A
	 * HashSet holds only one null, so two records with null type keys are also rejected.
	 */
	public void setRecords(List<FileDescriptorRecord> records) {
		Set<String> keys = new HashSet<String>();
		for (FileDescriptorRecord record : records) {
			if (!keys.add(record.getTypeKey())) {
				throw new IllegalArgumentException("Record list contain duplicate records for type key '" + record.getTypeKey() + "'.");
			}
		}
		this.records = records;
	}
	
	/**
	 * Objects.equals makes two null type keys a duplicate; an index outside 0..size throws from
	 * List.add after the duplicate check has passed.
	 */
	public void addRecord(int index, FileDescriptorRecord record) {
		for (FileDescriptorRecord temp : records) {
			if (Objects.equals(temp.getTypeKey(), record.getTypeKey())) {
				throw new IllegalArgumentException("File descriptor already contain record for type key '" + 
																record.getTypeKey() + "'.");
			}
		}
		records.add(index, record);
	}

	public void addRecord(FileDescriptorRecord record) {
		for (FileDescriptorRecord temp : records) {
			if (Objects.equals(temp.getTypeKey(), record.getTypeKey())) {
				throw new IllegalArgumentException("File descriptor already contain record for type key '" + 
																record.getTypeKey() + "'.");
			}
		}
		records.add(record);
	}

	/**
	 * A null type key on either side is treated as an empty string, so getRecord(null) finds a
	 * record keyed '' and the reverse also holds. The first match wins, and no match gives null.
	 */
	public FileDescriptorRecord getRecord(String typeKey) {
		return records.stream().filter(r -> {
			String k = r.getTypeKey();
			if (k == null) {
				k = "";
			}
			return k.equals(typeKey != null ? typeKey : "");
		}).findFirst().orElse(null);
	}

	public void removeRecord(int index) {
		records.remove(index);
	}

	public Map<String, String> getRecordGroupAnnotations() {
		return recordGroupAnnotations;
	}

	public void setRecordGroupAnnotations(Map<String, String> recordGroupAnnotations) {
		this.recordGroupAnnotations = recordGroupAnnotations;
	}
	
	/**
	 * Creates the map on first use, so getRecordGroupAnnotations returns null until an annotation
	 * is added or a map is set.
	 */
	public void addRecordGroupAnnotation(String propertyName, String value) {
		if (this.recordGroupAnnotations == null) {
			this.recordGroupAnnotations = new HashMap<String, String>();
		}
		this.recordGroupAnnotations.put(propertyName, value);
	}

	/**
	 * Removes only the first match and does nothing if there is none; unlike getRecord, null and
	 * '' are different keys here.
	 */
	public void removeRecord(String key) {
        Iterator<FileDescriptorRecord> it = records.iterator();
		
		while(it.hasNext()) {
			if (Objects.equals(it.next().getTypeKey(), key)) {
				it.remove();
				break;
			}
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isAutotrimWhitespaces() {
		return autotrimWhitespaces;
	}

	public void setAutotrimWhitespaces(boolean autotrimWhitespaces) {
		this.autotrimWhitespaces = autotrimWhitespaces;
	}

	public String getNullIndicator() {
		return nullIndicator;
	}

	public void setNullIndicator(String nullIndicator) {
		this.nullIndicator = nullIndicator;
	}

	public boolean isAllQuoted() {
		return allQuoted;
	}

	public void setAllQuoted(boolean allQuoted) {
		this.allQuoted = allQuoted;
	}

	public String getLinesDelimiter() {
		return linesDelimiter;
	}

	/**
	 * Turns the stored escape text into the real line separator through unescapedDelimiter.
	 */
	public String getUnescapedLinesDelimiter() {
		return unescapedDelimiter(linesDelimiter);
	}

	
	public void setLinesDelimiter(String linesDelimiter) {
		this.linesDelimiter = linesDelimiter;
	}
	
	public boolean isSystem() {
		return isSystem;
	}

	public void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	/**
	 * Reads backslash escapes: backslash-n, backslash-r and backslash-t give their control
	 * characters, and a backslash plus one digit gives the character with that code, so
	 * backslash-1 gives U+0001. Any other escaped character keeps its backslash, so backslash-pipe
	 * stays two characters, and a lone backslash at the very end is copied as is. Example: the
	 * four characters backslash-r backslash-n become CR LF.
	 */
	public static String unescapedDelimiter(String delimiter) {
		if (delimiter == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		char c;
		for (int i = 0;i < delimiter.length(); i++) {
			c = delimiter.charAt(i);
			if (c == '\\' && i < delimiter.length() - 1) {
				i++;
				c = delimiter.charAt(i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 't') {
					c = '\t';				
				} else if (c >= '0' && c <= '9') {
					c = (char)(c - '0');
				} else {
					builder.append('\\');
				}
			}
			builder.append(c);
		}
		return builder.toString();
	}

	public void setRegexpPattern(Pattern regexpPattern) {
		this.regexpPattern = regexpPattern;
	}

	public Pattern getRegexpPattern() {
		return regexpPattern;
	}

	/**
	 * Records and annotations are compared with their own equals. The compiled regexpPattern is
	 * not compared, so two descriptors with the same regexp text are equal even if only one of
	 * them has a Pattern set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FileDescriptor)) return false;
		FileDescriptor that = (FileDescriptor) o;
		return skipFirstLine == that.skipFirstLine && startAtLine == that.startAtLine && endAtLine == that.endAtLine && quoteSymbol == that.quoteSymbol && quoteEscapeSymbol == that.quoteEscapeSymbol && ignoreInnerQuotes == that.ignoreInnerQuotes && allQuoted == that.allQuoted && autotrimWhitespaces == that.autotrimWhitespaces && keyFieldStart == that.keyFieldStart && keyFieldEnd == that.keyFieldEnd && isSystem == that.isSystem && fileFormat == that.fileFormat && Objects.equals(description, that.description) && Objects.equals(delimiter, that.delimiter) && Objects.equals(encoding, that.encoding) && Objects.equals(nullIndicator, that.nullIndicator) && Objects.equals(linesDelimiter, that.linesDelimiter) && Objects.equals(regexp, that.regexp) && Objects.equals(recordGroupKey, that.recordGroupKey) && Objects.equals(recordGroupAnnotations, that.recordGroupAnnotations) && Objects.equals(records, that.records);
	}

	/**
	 * Hashes exactly the fields that equals compares, so equal descriptors get equal hash codes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fileFormat, skipFirstLine, startAtLine, endAtLine, description, delimiter, quoteSymbol, quoteEscapeSymbol, ignoreInnerQuotes, allQuoted, encoding, autotrimWhitespaces, nullIndicator, linesDelimiter, keyFieldStart, keyFieldEnd, regexp, recordGroupKey, recordGroupAnnotations, records, isSystem);
	}
}
