/*
 * Assembles FileDescriptor objects through chained builders: a static factory fixes the file
 * format, format-specific setters fill in parsing options, and build() copies the shared options
 * into a new FileDescriptor before the subclass's doBuild adds its own values and checks. Record
 * layouts come from nested child builders that keep a reference to their parent. Each child's
 * add() builds its product, hands it to that parent and returns the parent, so one expression can
 * go down into records, sub-type groups and fields and come back out. Self-referencing type
 * parameters let every setter return the concrete builder type. For CSV and DELIMITED descriptors,
 * a helper can generate a record's fields from a header line taken from a string, a stream or a
 * named file.
 */
package com.alvitra.lib.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base of all descriptor builders, where T is the concrete subclass. The unchecked (T)this casts
 * in the setters match as long as each subclass names itself as T. The constructor is private, so
 * instances come only from the static factories and the nested subclasses, and the format chosen
 * there can't be changed later.
 */
public abstract class FileDescriptorBuilder<T extends FileDescriptorBuilder> {
	/**
	 * Read by addRecord to decide how many records, and which kinds, are accepted. Read by the
	 * header helper to pick the delimiter and quoting.
	 */
	private FileFormat fileFormat;

	private boolean skipFirstLine = false;

	private int startAtLine = 0;

	private int endAtLine = 0;

	private String description = "";

	private boolean trimWhitespaces = false;

	private String nullIndicator = "";

	private boolean isSystem = false;

	/**
	 * Unlike the other shared options it has no default, and it stays null unless
	 * setLinesDelimiter is called.
	 */
	private String linesDelimiter;
	
	/**
	 * Records in the order they were added; addRecord decides what may enter.
	 */
	private List<FileDescriptorRecord> records = new ArrayList<>();
	 
	private FileDescriptorBuilder(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}

	/*
	 * descriptors for delimited, delimitedRegexp, CSV and Positional files
	 * use only one record.
	 * 
	 * descriptors for PositionalRecordType and PositionalMultiRecordType files
	 * can use more than one record.
	 */

	public static DelimitedFileDescriptorBuilder delimited() {
		// Each factory returns a fresh builder bound to one FileFormat.
		return new DelimitedFileDescriptorBuilder();
	}

	public static DelimitedRegexpFileDescriptorBuilder delimitedRegexp() {
		return new DelimitedRegexpFileDescriptorBuilder();
	}

	public static CsvFileDescriptorBuilder csv() {
		return new CsvFileDescriptorBuilder();
	}

	public static PositionalFileDescriptorBuilder positional() {
		return new PositionalFileDescriptorBuilder();
	}

	public static PositionalRecordFileDescriptorBuilder positionalRecord() {
		return new PositionalRecordFileDescriptorBuilder();
	}

	public static PositionalMultiRecordFileDescriptorBuilder positionalMultiRecord() {
		return new PositionalMultiRecordFileDescriptorBuilder();
	}

	/**
	 * Sets the shared options first, then lets the subclass's doBuild add format-specific values.
	 * If doBuild throws, for example on a missing delimiter, no descriptor is returned. The
	 * builder itself is left unchanged, so every call creates a new FileDescriptor from the
	 * current settings.
	 */
	public FileDescriptor build() {
		FileDescriptor fileDescriptor = new FileDescriptor();
		fileDescriptor.setFileFormat(fileFormat);
		fileDescriptor.setSkipFirstLine(skipFirstLine);
		fileDescriptor.setStartAtLine(startAtLine);
		fileDescriptor.setEndAtLine(endAtLine);
		fileDescriptor.setDescription(description);
		fileDescriptor.setAutotrimWhitespaces(trimWhitespaces);
		fileDescriptor.setNullIndicator(nullIndicator);
		fileDescriptor.setRecords(records);
		fileDescriptor.setIsSystem(isSystem);
		fileDescriptor.setLinesDelimiter(linesDelimiter);
		doBuild(fileDescriptor);
		return fileDescriptor;
	}
	
	/**
	 * Hook that build() runs last, after the common fields are set; implementations validate their
	 * own settings and write them.
	 */
	protected abstract void doBuild(FileDescriptor fileDescriptor);

	/**
	 * Every setter here stores a value and returns this cast to T, so chains keep the subclass
	 * type. For example, csv().setSkipFirstLine(true).setAllQuoted(true) compiles because T is
	 * CsvFileDescriptorBuilder.
	 */
	@SuppressWarnings("unchecked")
	public T setSkipFirstLine(boolean skipFirstLine) {
		this.skipFirstLine = skipFirstLine;
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T setStartAtLine(int startAtLine) {
		this.startAtLine = startAtLine;
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T setEndAtLine(int endAtLine) {
		this.endAtLine = endAtLine;
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T setDescription(String description) {
		this.description = description;
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T setTrimWhitespaces(boolean trimWhitespaces) {
		this.trimWhitespaces = trimWhitespaces;
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T setNullIndicator(String nullIndicator) {
		this.nullIndicator = nullIndicator;
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T setLinesDelimiter(String linesDelimiter) {
		this.linesDelimiter = linesDelimiter;
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
		return (T)this;
	}

	/**
	 * Null is rejected before the format is checked. DELIMITED, CSV, POSITIONAL and
	 * DELIMITED_REGEXP take exactly one AbstractRecordTypeDefinition: the first typed or untyped
	 * definition passes, and a second fails because records.size() is already 1. The two
	 * positional record-type formats accept any number and kind of record, sub-type groups
	 * included. A format with no case here throws, so a new FileFormat value needs a case before
	 * its builder can hold records.
	 */
	@SuppressWarnings("unchecked")
	public T addRecord(FileDescriptorRecord record) {
		if (record == null) {
			throw new IllegalArgumentException("null record cannot be added.");
		}
		switch(fileFormat) {
			case DELIMITED:
			case CSV:
			case POSITIONAL:	
			case DELIMITED_REGEXP:
				if (!(record instanceof AbstractRecordTypeDefinition)) {
					throw new IllegalArgumentException("Only record of type 'RecordTypeDefinition' or 'UntypedRecordTypeDefinition' can be added for file format '" + fileFormat + "'."); 
				}
				if (records.size() >= 1) {
					throw new IllegalArgumentException("Only one record of type 'AbstractRecordTypeDefinition' or 'UntypedRecordTypeDefinition' can be added for file format '" + fileFormat + "'."); 
				}
				break;
			case POSITIONAL_RECORD_TYPE:
			case POSITIONAL_MULTI_RECORD_TYPE:	
				break;
			default:
				throw new IllegalArgumentException("File format '" + fileFormat + "' not yet supported.");
		}
		records.add(record);
		return (T)this;
	}
	
	/**
	 * Opens a typed record builder bound to this descriptor. The format rules in addRecord apply
	 * when that builder's add() runs, not when it is created here.
	 */
	public RecordTypeDefinitionBuilderForDescriptor<T> recordTypeDefinition() {
		return new RecordTypeDefinitionBuilderForDescriptor<>(this);
	}
	
	/**
	 * Same for untyped definitions, whose fields may carry data types but not spaths, as the field
	 * builder's checks enforce.
	 */
	public UntypedRecordTypeDefinitionBuilderForDescriptor<T> untypedRecordTypeDefinition() {
		return new UntypedRecordTypeDefinitionBuilderForDescriptor<>(this);
	}
	
	/**
	 * Common parent of the delimited, regexp and CSV builders; it adds no state of its own.
	 */
	public static abstract class AbstractDelimitedFileDescriptorBuilder<T extends AbstractDelimitedFileDescriptorBuilder> extends FileDescriptorBuilder<T> {
		private AbstractDelimitedFileDescriptorBuilder(FileFormat fileFormat) {
			super(fileFormat);
		}
	}
	
	public static class DelimitedFileDescriptorBuilder extends AbstractDelimitedFileDescriptorBuilder<DelimitedFileDescriptorBuilder> {
		/**
		 * Empty by default, and doBuild refuses to build while it is null or empty, so
		 * setDelimiter must be called for this format.
		 */
		private String delimiter = "";
		
		/**
		 * The quote and escape symbols default to the zero char. For a DELIMITED descriptor, these
		 * fields are also what the header helper hands to its readers.
		 */
		private char quoteSymbol = '\0';
		
		private char quoteEscapeSymbol = '\0';

		private boolean ignoreInnerQuotes = false;

		private boolean allQuoted = false;

		private DelimitedFileDescriptorBuilder() {
			super(FileFormat.DELIMITED);
		}

		public DelimitedFileDescriptorBuilder setDelimiter(String delimiter) {
			this.delimiter = delimiter;
			return this;
		}

		public DelimitedFileDescriptorBuilder setQuoteSymbol(char quoteSymbol) {
			this.quoteSymbol = quoteSymbol;
			return this;
		}

		public DelimitedFileDescriptorBuilder setQuoteEscapeSymbol(char quoteEscapeSymbol) {
			this.quoteEscapeSymbol = quoteEscapeSymbol;
			return this;
		}

		public DelimitedFileDescriptorBuilder setIgnoreInnerQuotes(boolean ignoreInnerQuotes) {
			this.ignoreInnerQuotes = ignoreInnerQuotes;
			return this;
		}

		public DelimitedFileDescriptorBuilder setAllQuoted(boolean allQuoted) {
			this.allQuoted = allQuoted;
			return this;
		}
		
		/**
		 * Fails on a missing delimiter before any option is written to the descriptor.
		 */
		@Override
		protected void doBuild(FileDescriptor fileDescriptor) {
			if (delimiter == null || delimiter.length() == 0) {
				throw new IllegalArgumentException("Delimiter should be set for DELIMITED file descriptor.");
			}
			fileDescriptor.setDelimiter(delimiter);
			fileDescriptor.setQuoteSymbol(quoteSymbol);
			fileDescriptor.setQuoteEscapeSymbol(quoteEscapeSymbol);
			fileDescriptor.setIgnoreInnerQuotes(ignoreInnerQuotes);
			fileDescriptor.setAllQuoted(allQuoted);
		}
	}

	public static class CsvFileDescriptorBuilder extends AbstractDelimitedFileDescriptorBuilder<CsvFileDescriptorBuilder> {
		private boolean allQuoted = false;

		/**
		 * There is no setter for delimiter or quoteSymbol, so a CSV descriptor is always built
		 * with ',' and '"'. Only the escape symbol, inner-quote handling and all-quoted flag can
		 * change.
		 */
		private String delimiter = ",";

		private char quoteSymbol = '"';

		private char quoteEscapeSymbol = '"';

		private boolean ignoreInnerQuotes = false;

		private CsvFileDescriptorBuilder() {
			super(FileFormat.CSV);
		}

		public CsvFileDescriptorBuilder setAllQuoted(boolean allQuoted) {
			this.allQuoted = allQuoted;
			return this;
		}

		public CsvFileDescriptorBuilder setQuoteEscapeSymbol(char quoteEscapeSymbol) {
			this.quoteEscapeSymbol = quoteEscapeSymbol;
			return this;
		}

		public CsvFileDescriptorBuilder setIgnoreInnerQuotes(boolean ignoreInnerQuotes) {
			this.ignoreInnerQuotes = ignoreInnerQuotes;
			return this;
		}
		
		@Override
		protected void doBuild(FileDescriptor fileDescriptor) {
			fileDescriptor.setAllQuoted(allQuoted);
			fileDescriptor.setDelimiter(delimiter);
			fileDescriptor.setQuoteSymbol(quoteSymbol);
			fileDescriptor.setQuoteEscapeSymbol(quoteEscapeSymbol);
			fileDescriptor.setIgnoreInnerQuotes(ignoreInnerQuotes);
		}
	}
	
	public static class DelimitedRegexpFileDescriptorBuilder extends AbstractDelimitedFileDescriptorBuilder<DelimitedRegexpFileDescriptorBuilder> {
		private String regexp = null;
		
		private DelimitedRegexpFileDescriptorBuilder() {
			super(FileFormat.DELIMITED_REGEXP);
		}
		
		public String getRegexp() {
			return regexp;
		}

		public DelimitedRegexpFileDescriptorBuilder setRegexp(String regexp) {
			this.regexp = regexp;
			return this;
		}
		
		/**
		 * Pattern.compile runs here only to validate; the compiled pattern is discarded and the
		 * descriptor stores the source string. A syntax error such as "(a" becomes an
		 * IllegalArgumentException with the original exception as cause, at build time rather than
		 * in setRegexp.
		 */
		@Override
		protected void doBuild(FileDescriptor fileDescriptor) {
			if (regexp == null || regexp.length() == 0) {
				throw new IllegalArgumentException("Regular expression should be set for DELIMITED_REGEXP file descriptor.");
			}
			try {
				Pattern.compile(regexp);
			} catch (Exception e) {
				throw new IllegalArgumentException("Regular expression is invalid.", e);
			}
			fileDescriptor.setRegexp(regexp);
		}
	}

	/**
	 * A positional descriptor needs nothing beyond the shared options and its single record, so
	 * doBuild is empty.
	 */
	public static class PositionalFileDescriptorBuilder extends FileDescriptorBuilder<PositionalFileDescriptorBuilder> {
		private PositionalFileDescriptorBuilder() {
			super(FileFormat.POSITIONAL);
		}
		
		@Override
		protected void doBuild(FileDescriptor fileDescriptor) {
		}
	}

	/**
	 * The two record-type builders differ only in the format they pass. Their options live in
	 * AbstractPositionalRecordFileDescriptorBuilder, and addRecord lets them hold many records.
	 */
	public static class PositionalRecordFileDescriptorBuilder extends AbstractPositionalRecordFileDescriptorBuilder<PositionalRecordFileDescriptorBuilder> {
		private PositionalRecordFileDescriptorBuilder() {
			super(FileFormat.POSITIONAL_RECORD_TYPE);
		}
	}

	public static class PositionalMultiRecordFileDescriptorBuilder extends AbstractPositionalRecordFileDescriptorBuilder<PositionalMultiRecordFileDescriptorBuilder> {
		private PositionalMultiRecordFileDescriptorBuilder() {
			super(FileFormat.POSITIONAL_MULTI_RECORD_TYPE);
		}
	}

	/**
	 * Holds the key field range and the record-group settings shared by the two positional
	 * record-type formats.
	 */
	public static class AbstractPositionalRecordFileDescriptorBuilder<T extends FileDescriptorBuilder> extends FileDescriptorBuilder<T> {
		private int keyFieldStart = 0;

		private int keyFieldEnd = 0;

		private String recordGroupKey = "";

		/**
		 * Null until setRecordGroupAnnotations or the first addRecordGroupAnnotation; if neither
		 * is called, doBuild passes null on to the descriptor.
		 */
		private Map<String, String> recordGroupAnnotations;

		private AbstractPositionalRecordFileDescriptorBuilder(FileFormat fileFormat) {
			super(fileFormat);
		}

		@SuppressWarnings("unchecked")
		public T setKeyFieldStart(int keyFieldStart) {
			this.keyFieldStart = keyFieldStart;
			return (T)this;
		}

		@SuppressWarnings("unchecked")
		public T setKeyFieldEnd(int keyFieldEnd) {
			this.keyFieldEnd = keyFieldEnd;
			return (T)this;
		}

		@SuppressWarnings("unchecked")
		public T setRecordGroupKey(String recordGroupKey) {
			this.recordGroupKey = recordGroupKey;
			return (T)this;
		}

		/**
		 * Stores the caller's map reference, so later addRecordGroupAnnotation calls put into that
		 * same map object. An unmodifiable map would make those puts throw.
		 */
		@SuppressWarnings("unchecked")
		public T setRecordGroupAnnotations(Map<String, String> recordGroupAnnotations) {
			this.recordGroupAnnotations = recordGroupAnnotations;
			return (T)this;
		}

		/**
		 * Creates a HashMap on first use; a repeated propertyName overwrites the earlier spath.
		 */
		@SuppressWarnings("unchecked")
		public T addRecordGroupAnnotation(String propertyName, String spath) {
			if (recordGroupAnnotations == null) {
				recordGroupAnnotations = new HashMap<>();
			}
			recordGroupAnnotations.put(propertyName, spath);
			return (T)this;
		}
		
		/**
		 * Sub-type groups can be started only from the positional record-type builders;
		 * recordTypeDefinition() stays available here as well.
		 */
		public RecordSubTypeGroupDefinitionBuilderForDescriptor<T> recordSubTypeGroupDefinition() {
			return new RecordSubTypeGroupDefinitionBuilderForDescriptor<>(this);
		}
		
		@Override
		protected void doBuild(FileDescriptor fileDescriptor) {
			fileDescriptor.setKeyFieldStart(keyFieldStart);
			fileDescriptor.setKeyFieldEnd(keyFieldEnd);
			fileDescriptor.setRecordGroupKey(recordGroupKey);
			fileDescriptor.setRecordGroupAnnotations(recordGroupAnnotations);
		}
	}

	/**
	 * Base of every record builder. T1 is the descriptor builder type the chain returns to, and T2
	 * is the concrete record builder that setters return. Builders nested inside groups or
	 * sub-record fields keep descriptorBuilder too, so they can still reach the descriptor.
	 */
	public static abstract class FileDescriptorRecordBuilder<T1 extends FileDescriptorBuilder, T2 extends FileDescriptorRecordBuilder> {
		protected FileDescriptorBuilder<T1> descriptorBuilder;
		
		private String typeName = "";
		
		private String typeKey = "";
		
		private FileDescriptorRecordBuilder(FileDescriptorBuilder<T1> descriptorBuilder) {
			this.descriptorBuilder = descriptorBuilder;
		}
		
		/**
		 * Each subclass creates its own record type and fills it through doBuild. Every doBuild
		 * override calls super first, so typeName and typeKey are set before the type-specific
		 * values.
		 */
		public abstract FileDescriptorRecord build();
		
		protected void doBuild(FileDescriptorRecord record) {
			record.setTypeName(typeName);
			record.setTypeKey(typeKey);
		}

		@SuppressWarnings("unchecked")
		public T2 setTypeName(String typeName) {
			this.typeName = typeName;
			return (T2)this;
		}
		
		@SuppressWarnings("unchecked")
		public T2 setTypeKey(String typeKey) {
			this.typeKey = typeKey;
			return (T2)this;
		}
	}
	
	public static abstract class AbstractRecordTypeDefinitionBuilder<T1 extends FileDescriptorBuilder, T2 extends AbstractRecordTypeDefinitionBuilder> 
							extends FileDescriptorRecordBuilder<T1, T2> {
		private String description = "";

		/**
		 * Fields in the order add() was called on their builders; for autobuilt records this is
		 * the header column order.
		 */
		private List<RecordField> fields = new ArrayList<>();
		
		private AbstractRecordTypeDefinitionBuilder(FileDescriptorBuilder<T1> descriptorBuilder) {
			super(descriptorBuilder);
		}
		
		/**
		 * The casts hold because build() only passes records created by a subclass of this
		 * builder.
		 */
		@Override
		protected void doBuild(FileDescriptorRecord record) {
			super.doBuild(record);
			((AbstractRecordTypeDefinition)record).setDescription(description);
			((AbstractRecordTypeDefinition)record).setFields(fields);
		}

		/**
		 * Hands this builder to the field builder, so the field's add() appends here and returns
		 * this record builder to the chain.
		 */
		public RecordFieldBuilder<T1, T2> recordField() {
			return new RecordFieldBuilder<>((T2)this);
		}

		@SuppressWarnings("unchecked")
		public T2 setDescription(String description) {
			this.description = description;
			return (T2)this;
		}

		@SuppressWarnings("unchecked")
		public T2 addRecordField(RecordField recordField) {
			fields.add(recordField);
			return (T2)this;
		}
	}

	/**
	 * Typed record definitions add an event id and a semantic type. Fields under them may carry
	 * spaths but not data types.
	 */
	public static class RecordTypeDefinitionBuilder<T1 extends FileDescriptorBuilder, T2 extends RecordTypeDefinitionBuilder> extends AbstractRecordTypeDefinitionBuilder<T1, T2> {

		private String eventId = "";

		private String semanticType = "";

		private RecordTypeDefinitionBuilder(FileDescriptorBuilder<T1> descriptorBuilder) {
			super(descriptorBuilder);
		}
		
		@Override
		public FileDescriptorRecord build() {
			RecordTypeDefinition rtd = new RecordTypeDefinition();
			doBuild(rtd);
			return rtd;
		}
		
		@Override
		protected void doBuild(FileDescriptorRecord record) {
			super.doBuild(record);
			((RecordTypeDefinition)record).setEventId(eventId);
			((RecordTypeDefinition)record).setSemanticType(semanticType);
		}

		@Override
		public RecordFieldBuilder<T1, T2> recordField() {
			return new RecordFieldBuilder<>((T2)this);
		}

		@SuppressWarnings("unchecked")
		public T2 setEventId(String eventId) {
			this.eventId = eventId;
			return (T2)this;
		}

		@SuppressWarnings("unchecked")
		public T2 setSemanticType(String semanticType) {
			this.semanticType = semanticType;
			return (T2)this;
		}
	}

	/**
	 * Adds no state to its parent. Its type is what lets fields take data types, and it also keeps
	 * them from taking spaths.
	 */
	public static class UntypedRecordTypeDefinitionBuilder<T1 extends FileDescriptorBuilder, T2 extends UntypedRecordTypeDefinitionBuilder> extends AbstractRecordTypeDefinitionBuilder<T1, T2> {

		private UntypedRecordTypeDefinitionBuilder(FileDescriptorBuilder<T1> descriptorBuilder) {
			super(descriptorBuilder);
		}

		@Override
		public FileDescriptorRecord build() {
			FileDescriptorRecord rtd = new UntypedRecordTypeDefinition();
			doBuild(rtd);
			return rtd;
		}
		
		@Override
		protected void doBuild(FileDescriptorRecord record) {
			super.doBuild(record);
		}
		
		@Override
		public RecordFieldBuilder<T1, T2> recordField() {
			return new RecordFieldBuilder<>((T2)this);
		}
	}

	/**
	 * Collects sub-records (typed records or nested groups) under a sub-key range. The nested
	 * builders below fill subRecords through addRecord.
	 */
	public static class RecordSubTypeGroupDefinitionBuilder<T1 extends FileDescriptorBuilder, T2 extends RecordSubTypeGroupDefinitionBuilder> 
							extends FileDescriptorRecordBuilder<T1, T2> {
		private int subKeyFieldStart = 0;
		
		private int subKeyFieldEnd = 0;

		private List<FileDescriptorRecord> subRecords = new ArrayList<>();
		
		private RecordSubTypeGroupDefinitionBuilder(FileDescriptorBuilder<T1> descriptorBuilder) {
			super(descriptorBuilder);
		}

		@Override
		public FileDescriptorRecord build() {
			RecordSubTypeGroupDefinition rstgd = new RecordSubTypeGroupDefinition();
			doBuild(rstgd);
			return rstgd;
		}
		
		@Override
		protected void doBuild(FileDescriptorRecord record) {
			super.doBuild(record);
			((RecordSubTypeGroupDefinition)record).setSubKeyFieldStart(subKeyFieldStart);
			((RecordSubTypeGroupDefinition)record).setSubKeyFieldEnd(subKeyFieldEnd);
			((RecordSubTypeGroupDefinition)record).setSubTypeRecords(subRecords);
		}

		@SuppressWarnings("unchecked")
		public T2 setSubKeyFieldStart(int subKeyFieldStart) {
			this.subKeyFieldStart = subKeyFieldStart;
			return (T2)this;
		}

		@SuppressWarnings("unchecked")
		public T2 setSubKeyFieldEnd(int subKeyFieldEnd) {
			this.subKeyFieldEnd = subKeyFieldEnd;
			return (T2)this;
		}

		/**
		 * Appends without the null and format checks of the descriptor's addRecord; sub-records
		 * keep their insertion order.
		 */
		@SuppressWarnings("unchecked")
		public T2 addRecord(FileDescriptorRecord record) {
			subRecords.add(record);
			return (T2)this;
		}
	}
	
	/**
	 * Typed record builder whose add() closes the record and returns to the descriptor builder.
	 * The autobuild methods can fill its fields from a CSV or delimited header first.
	 */
	public static class RecordTypeDefinitionBuilderForDescriptor<T1 extends FileDescriptorBuilder> 
					extends RecordTypeDefinitionBuilder<T1, RecordTypeDefinitionBuilderForDescriptor<T1>> {

		private RecordTypeDefinitionBuilderForDescriptor(FileDescriptorBuilder<T1> descriptorBuilder) {
			super(descriptorBuilder);
		}
		
		/**
		 * build() runs at this point, so fields added after add() are not included. The
		 * descriptor's addRecord rules may throw here.
		 */
		@SuppressWarnings("unchecked")
		public T1 add() {
			descriptorBuilder.addRecord(build());
			return (T1)descriptorBuilder;
		}
		
		/**
		 * Passes a null types map, since typed records take spaths instead of data types.
		 */
		public RecordTypeDefinitionBuilderForDescriptor<T1> autobuildFromHeaderFile(String fileName, int headerAtLine) 
																				throws IOException {
			RecordTypeDefinitionBuilderForDescriptorHelper.autobuildFromHeaderFile(fileName, headerAtLine, null, this);
			return this;
		}

		public RecordTypeDefinitionBuilderForDescriptor<T1> autobuildFromHeaderFile(InputStream is, int headerAtLine) 
				throws IOException {
						RecordTypeDefinitionBuilderForDescriptorHelper.autobuildFromHeaderFile(is, headerAtLine, null, this);
						return this;
		}

		public RecordTypeDefinitionBuilderForDescriptor<T1> autobuildFromHeader(String headerLine) 
																				throws IOException {
			RecordTypeDefinitionBuilderForDescriptorHelper.autobuildFromHeader(headerLine, null, this);
			return this;
		}
	}
	
	public static class UntypedRecordTypeDefinitionBuilderForDescriptor<T1 extends FileDescriptorBuilder> 
					extends UntypedRecordTypeDefinitionBuilder<T1, UntypedRecordTypeDefinitionBuilderForDescriptor<T1>> {

		private UntypedRecordTypeDefinitionBuilderForDescriptor(FileDescriptorBuilder<T1> descriptorBuilder) {
			super(descriptorBuilder);
		}
		
		/**
		 * Same hand-off as the typed variant; for single-record formats, a second add() fails in
		 * addRecord.
		 */
		@SuppressWarnings("unchecked")
		public T1 add() {
			descriptorBuilder.addRecord(build());
			return (T1)descriptorBuilder;
		}
		
		/**
		 * typesMap maps trimmed header column text to a data type name; columns not found in it
		 * become "string".
		 */
		public UntypedRecordTypeDefinitionBuilderForDescriptor<T1> autobuildFromHeaderFile(String fileName, int headerAtLine, 
																						   Map<String, String> typesMap) 
																				throws IOException {
			RecordTypeDefinitionBuilderForDescriptorHelper.autobuildFromHeaderFile(fileName, headerAtLine, typesMap, this);
			return this;
		}

		public UntypedRecordTypeDefinitionBuilderForDescriptor<T1> autobuildFromHeaderFile(InputStream is, int headerAtLine, 
				   Map<String, String> typesMap) 
								throws IOException {
			RecordTypeDefinitionBuilderForDescriptorHelper.autobuildFromHeaderFile(is, headerAtLine, typesMap, this);
			return this;
		}

		public UntypedRecordTypeDefinitionBuilderForDescriptor<T1> autobuildFromHeader(String headerLine, Map<String, String> typesMap) 
																throws IOException {
			RecordTypeDefinitionBuilderForDescriptorHelper.autobuildFromHeader(headerLine, typesMap, this);
			return this;
		}
	}
	
	/**
	 * Shared by the typed and untyped record builders. It reads the descriptor builder's private
	 * delimiter and quoting fields directly, which nesting inside FileDescriptorBuilder permits.
	 */
	public static class RecordTypeDefinitionBuilderForDescriptorHelper {

		/**
		 * Opens the named file and closes it through try-with-resources, whether reading succeeds
		 * or throws.
		 */
		private static void autobuildFromHeaderFile(String fileName, int headerAtLine, Map<String, String> typesMap,
				AbstractRecordTypeDefinitionBuilder recordTypeDefinitionBuilder) throws IOException {
			try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
				autobuildFromHeaderFile(fileInputStream, headerAtLine, typesMap, recordTypeDefinitionBuilder);
			}
		}

		public static void autobuildFromHeaderFile(InputStream is, int headerAtLine, Map<String, String> typesMap,
				AbstractRecordTypeDefinitionBuilder recordTypeDefinitionBuilder) throws IOException {
			FileDescriptorBuilder fileDescriptorBuilder = recordTypeDefinitionBuilder.descriptorBuilder;
			DelimitedFileLinesReader linesReader = new DelimitedFileLinesReader(is, null);
			// Only DELIMITED copies its own quote, escape and delimiter into the lines reader.
			// Every other format gets the double-quote pair, and no delimiter is set on the
			// reader.
			if (fileDescriptorBuilder.fileFormat == FileFormat.DELIMITED) {
				linesReader.setQuoteSymbol(((DelimitedFileDescriptorBuilder)fileDescriptorBuilder).quoteSymbol);
				linesReader.setQuoteEscapeSymbol(((DelimitedFileDescriptorBuilder)fileDescriptorBuilder).quoteEscapeSymbol);
				linesReader.setFieldsDelimiter(((DelimitedFileDescriptorBuilder)fileDescriptorBuilder).delimiter);
			} else {
				linesReader.setQuoteSymbol('"');
				linesReader.setQuoteEscapeSymbol('"');
			}
			String line = null;
			// Post-decrement makes the loop run headerAtLine times, so the count is 1-based. With
			// 3, hasNext(false) is called three times and the third line is kept; running out of
			// lines first throws IOException.
			while (headerAtLine-- > 0) {
				if (!linesReader.hasNext(false)) {
					throw new IOException("End of file reached.");
				}
				line = linesReader.current();
			}
			autobuildFromHeader(line, typesMap, recordTypeDefinitionBuilder);
		}

		/**
		 * Rejects every format but CSV and DELIMITED. It then splits the header with the delimiter
		 * and quoting the descriptor will use: CSV gets ',' and '"', and DELIMITED gets its own
		 * settings.
		 */
		private static void autobuildFromHeader(String headerLine, Map<String, String> typesMap,
				AbstractRecordTypeDefinitionBuilder recordTypeDefinitionBuilder) throws IOException {
			FileDescriptorBuilder fileDescriptorBuilder = recordTypeDefinitionBuilder.descriptorBuilder;
			if (fileDescriptorBuilder.fileFormat != FileFormat.CSV && fileDescriptorBuilder.fileFormat != FileFormat.DELIMITED) {
				throw new IllegalArgumentException("Autobuild allowed for CSV and DELIMITED files only."); 
			}
			String delimiter = ",";
			char quoteSymbol = '"';
			char quoteEscapeSymbol = '"';
			if (fileDescriptorBuilder.fileFormat == FileFormat.DELIMITED) {
				delimiter = ((DelimitedFileDescriptorBuilder)fileDescriptorBuilder).delimiter;
				quoteSymbol = ((DelimitedFileDescriptorBuilder)fileDescriptorBuilder).quoteSymbol;
				quoteEscapeSymbol = ((DelimitedFileDescriptorBuilder)fileDescriptorBuilder).quoteEscapeSymbol;
			}
			DelimitedOneRecordReader.DelimitedRecordLineFieldsReader delimitedOneRecordReader = new DelimitedOneRecordReader.DelimitedRecordLineFieldsReader(headerLine, delimiter);
			delimitedOneRecordReader.setQuoteSymbol(quoteSymbol);
			delimitedOneRecordReader.setQuoteEscapeSymbol(quoteEscapeSymbol);
			delimitedOneRecordReader.setAutotrimWhitespaces(true);
			try {
				while (delimitedOneRecordReader.hasNext()) {
					// The raw column text becomes the field description. escapeFieldName derives
					// the field name from it, given an empty set of existing names.
					String columnDescription = delimitedOneRecordReader.current();
					Set<String> existingFieldNames = new LinkedHashSet<>();
					String fieldName = DelimitedFileHeaderParser.escapeFieldName(existingFieldNames, columnDescription);
					RecordFieldBuilder recordFieldBuilder = recordTypeDefinitionBuilder.recordField();
					recordFieldBuilder.setFieldName(fieldName);
					recordFieldBuilder.setDescription(columnDescription);
					// The typed builder gives the field one spath, "//" plus its name, so a field
					// named id gets //id. Untyped builders get a data type instead, looked up by
					// trimmed column text with "string" as fallback: with typesMap {age=int},
					// column age gets int and column name gets string. Taking the other branch
					// would throw, since each builder kind rejects the other setter.
					if (recordTypeDefinitionBuilder instanceof RecordTypeDefinitionBuilderForDescriptor) {
						recordFieldBuilder.addSpath("//" + fieldName);
					} else {
						String fieldType = typesMap == null ? null : typesMap.get(columnDescription.trim());
						if (fieldType == null) {
							fieldType = "string";
						}
						recordFieldBuilder.setDataType(fieldType);
					}
					// Builds the field and appends it to the record builder's list, keeping column
					// order.
					recordFieldBuilder.add();
				}
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	}
	
	/**
	 * Top-level group. Its add() passes the finished group to the descriptor's addRecord, which
	 * accepts groups only for the positional record-type formats. Its recordTypeDefinition() and
	 * recordSubTypeGroupDefinition() open children whose add() returns to this group, so groups
	 * can nest to any depth.
	 */
	public static class RecordSubTypeGroupDefinitionBuilderForDescriptor<T1 extends FileDescriptorBuilder> 
												extends RecordSubTypeGroupDefinitionBuilder<T1, RecordSubTypeGroupDefinitionBuilderForDescriptor<T1>> {

		private RecordSubTypeGroupDefinitionBuilderForDescriptor(FileDescriptorBuilder<T1> descriptorBuilder) {
			super(descriptorBuilder);
		}
		
		@SuppressWarnings("unchecked")
		public T1 add() {
			descriptorBuilder.addRecord(build());
			return (T1)descriptorBuilder;
		}
		
		/**
		 * Passes on the descriptor builder as well as this group, so the nested record keeps its
		 * link to the descriptor.
		 */
		public RecordTypeDefinitionBuilderForRecordSubTypeGroup<T1, RecordSubTypeGroupDefinitionBuilderForDescriptor<T1>> recordTypeDefinition() {
			return new RecordTypeDefinitionBuilderForRecordSubTypeGroup<>(descriptorBuilder, this);
		}
		
		public RecordSubTypeGroupDefinitionBuilderForRecordSubTypeGroup<T1, RecordSubTypeGroupDefinitionBuilderForDescriptor<T1>> recordSubTypeGroupDefinition() {
			return new RecordSubTypeGroupDefinitionBuilderForRecordSubTypeGroup<>(descriptorBuilder, this);
		}
	}

	/**
	 * add() appends to the parent group's subRecords instead of the descriptor, and returns that
	 * group, typed as T2, to continue the chain.
	 */
	public static class RecordTypeDefinitionBuilderForRecordSubTypeGroup<T1 extends FileDescriptorBuilder, T2 extends RecordSubTypeGroupDefinitionBuilder> 
					extends RecordTypeDefinitionBuilder<T1, RecordTypeDefinitionBuilderForRecordSubTypeGroup<T1, T2>> {
		protected T2 recordSubTypeGroupDefinitionBuilder;
		
		private RecordTypeDefinitionBuilderForRecordSubTypeGroup(FileDescriptorBuilder<T1> descriptorBuilder,
				T2 recordSubTypeGroupDefinitionBuilder) {
			super(descriptorBuilder);
			this.recordSubTypeGroupDefinitionBuilder = recordSubTypeGroupDefinitionBuilder;
		}
		
		public T2 add() {
			recordSubTypeGroupDefinitionBuilder.addRecord(build());
			return recordSubTypeGroupDefinitionBuilder;
		}
	}

	/**
	 * Nested group: add() stores it in the enclosing group's subRecords and returns the enclosing
	 * group, so the chain climbs one level.
	 */
	public static class RecordSubTypeGroupDefinitionBuilderForRecordSubTypeGroup<T1 extends FileDescriptorBuilder, T2 extends RecordSubTypeGroupDefinitionBuilder> 
							extends RecordSubTypeGroupDefinitionBuilder<T1, RecordSubTypeGroupDefinitionBuilderForRecordSubTypeGroup<T1, T2>> {
		protected T2 recordSubTypeGroupDefinitionBuilder;
		
		private RecordSubTypeGroupDefinitionBuilderForRecordSubTypeGroup(FileDescriptorBuilder<T1> descriptorBuilder,
				T2 recordSubTypeGroupDefinitionBuilder) {
			super(descriptorBuilder);
			this.recordSubTypeGroupDefinitionBuilder = recordSubTypeGroupDefinitionBuilder;
		}
		
		public T2 add() {
			recordSubTypeGroupDefinitionBuilder.addRecord(build());
			return recordSubTypeGroupDefinitionBuilder;
		}
	}
	
	/**
	 * Record definition tied to one type code of a SubRecordFieldBuilder. add() stores it in that
	 * field's map under typeCode and returns the field builder.
	 */
	public static class RecordTypeDefinitionBuilderForRecordSubRecordField<T1 extends FileDescriptorBuilder, T2 extends RecordTypeDefinitionBuilder> 
								extends RecordTypeDefinitionBuilder<T1, RecordTypeDefinitionBuilderForRecordSubRecordField<T1, T2>> {
		private SubRecordFieldBuilder<T1, T2> subRecordFieldBuilder;
		
		private String typeCode;
		
		private RecordTypeDefinitionBuilderForRecordSubRecordField(FileDescriptorBuilder<T1> descriptorBuilder, SubRecordFieldBuilder<T1, T2> subRecordFieldBuilder, String typeCode) {
			super(descriptorBuilder);
			this.subRecordFieldBuilder = subRecordFieldBuilder;
			this.typeCode = typeCode;
		}

		public SubRecordFieldBuilder<T1, T2> add() {
			// The cast holds because the inherited build() creates a RecordTypeDefinition.
			subRecordFieldBuilder.addSubRecord(typeCode, (RecordTypeDefinition)build());
			return subRecordFieldBuilder;
		}
	}
	
	/**
	 * Collects one field's settings. T2 is the record builder the field returns to, and T3 is the
	 * concrete field builder that setters return.
	 */
	public static abstract class AbstractRecordFieldBuilder<T1 extends FileDescriptorBuilder, T2 extends AbstractRecordTypeDefinitionBuilder, T3 extends AbstractRecordFieldBuilder> {
		protected T2 recordTypeDefinitionBuilder;

		private String fieldName = "";

		private String description = "";

		private String converterName = "";

		private String format = "";

		private int start;

		private int end;

		/**
		 * A set, so adding the same spath twice keeps one copy. The array made in doBuild follows
		 * HashSet iteration order, not insertion order.
		 */
		private Set<String> spaths = new HashSet<>();
		
		private String dataType = null;
		
		private String defaultValue;
		
		private boolean nullable = true;

		/**
		 * Boxed so a field can stay unset (null) rather than false; only setTrimWhitespaces gives
		 * it a value. nullIndicator, dataType and defaultValue likewise stay null unless set.
		 */
		private Boolean trimWhitespaces = null;

		private String nullIndicator = null;

		private AbstractRecordFieldBuilder(T2 recordTypeDefinitionBuilder) {
			this.recordTypeDefinitionBuilder = recordTypeDefinitionBuilder;
		}

		public abstract RecordField build();
		
		protected void doBuild(RecordField recordField) {
			recordField.setFieldName(fieldName);
			recordField.setDescription(description);
			recordField.setConverterName(converterName);
			recordField.setFormat(format);
			recordField.setDefaultValue(defaultValue);
			recordField.setNullable(nullable);
			recordField.setNullIndicator(nullIndicator);
			recordField.setAutotrimWhitespaces(trimWhitespaces);
			recordField.setStart(start);
			recordField.setEnd(end);
			recordField.setSpaths(spaths.toArray(new String[0]));
			recordField.setDataType(dataType);
		}
		
		@SuppressWarnings("unchecked")
		public T2 add() {
			recordTypeDefinitionBuilder.addRecordField(build());
			return recordTypeDefinitionBuilder;
		}

		@SuppressWarnings("unchecked")
		public T3 setFieldName(String fieldName) {
			this.fieldName = fieldName;
			return (T3)this;
		}

		@SuppressWarnings("unchecked")
		public T3 setDescription(String description) {
			this.description = description;
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 setConverterName(String converterName) {
			this.converterName = converterName;
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 setFormat(String format) {
			this.format = format;
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 setTrimWhitespaces(boolean trimWhitespaces) {
			this.trimWhitespaces = trimWhitespaces;
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 setNullable(boolean nullable) {
			this.nullable = nullable;
			return (T3)this;
		}
		@SuppressWarnings({ "unchecked" })
		public T3 setNullIndicator(String nullIndicator) {
			this.nullIndicator = nullIndicator;
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 setStart(int start) {
			this.start = start;
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 setEnd(int end) {
			this.end = end;
			return (T3)this;
		}

		/**
		 * Replaces rather than merges: the set is cleared before the new values go in. Only field
		 * builders owned by a RecordTypeDefinitionBuilder, or one of its subclasses, may hold
		 * spaths.
		 */
		@SuppressWarnings({ "unchecked" })
		public T3 setSpaths(String[] spaths) {
			if (!(recordTypeDefinitionBuilder instanceof RecordTypeDefinitionBuilder)) {
				throw new IllegalArgumentException("Spath can be set for record type definition only."); 
			}
			this.spaths.clear();
			this.spaths.addAll(Arrays.asList(spaths));
			return (T3)this;
		}

		@SuppressWarnings({ "unchecked" })
		public T3 addSpath(String spath) {
			if (!(recordTypeDefinitionBuilder instanceof RecordTypeDefinitionBuilder)) {
				throw new IllegalArgumentException("Spath can be set for record type definition only."); 
			}
			spaths.add(spath);
			return (T3)this;
		}

		/**
		 * The mirror rule: only fields of untyped records take a data type, so a typed record's
		 * field builder keeps dataType null.
		 */
		public T3 setDataType(String dataType) {
			if (!(recordTypeDefinitionBuilder instanceof UntypedRecordTypeDefinitionBuilder)) {
				throw new IllegalArgumentException("Data type can be set for untyped record type definition only."); 
			}
			this.dataType = dataType;
			return (T3)this;
		}
	}
	
	/**
	 * Plain field builder: all behavior comes from the base class, and build() only supplies a new
	 * RecordField.
	 */
	public static class RecordFieldBuilder<T1 extends FileDescriptorBuilder, T2 extends AbstractRecordTypeDefinitionBuilder> extends AbstractRecordFieldBuilder<T1, T2, RecordFieldBuilder<T1, T2>> {

		private RecordFieldBuilder(T2 recordTypeDefinitionBuilder) {
			super(recordTypeDefinitionBuilder);
		}

		@Override
		public RecordField build() {
			RecordField recordField = new RecordField();
			doBuild(recordField);
			return recordField;
		}
	}
	
	/**
	 * Field builder that holds a key field range and a map from type code to record definition. T2
	 * limits it to typed record builders.
	 */
	public static class SubRecordFieldBuilder<T1 extends FileDescriptorBuilder, T2 extends RecordTypeDefinitionBuilder> 
										extends AbstractRecordFieldBuilder<T1, T2, SubRecordFieldBuilder<T1, T2>> {
		
		private int keyFieldStart = 0;

		private int keyFieldEnd = 0;

		private Map<String, RecordTypeDefinition> subRecords = new HashMap<>();

		private SubRecordFieldBuilder(T2 recordTypeDefinitionBuilder) {
			super(recordTypeDefinitionBuilder);
		}
		@Override
		public RecordField build() {
			SubRecordField recordField = new SubRecordField();
			doBuild(recordField);
			return recordField;
		}
		
		/**
		 * Writes the key range and the type-code map onto the SubRecordField created by build().
		 */
		@Override
		protected void doBuild(RecordField recordField) {
			((SubRecordField)recordField).setKeyFieldStart(keyFieldStart);
			((SubRecordField)recordField).setKeyFieldEnd(keyFieldEnd);
			((SubRecordField)recordField).setSubRecords(subRecords);
		}
		
		public SubRecordFieldBuilder<T1, T2> setKeyFieldStart(int keyFieldStart) {
			this.keyFieldStart = keyFieldStart;
			return this;
		}
		
		public SubRecordFieldBuilder<T1, T2> setKeyFieldEnd(int keyFieldEnd) {
			this.keyFieldEnd = keyFieldEnd;
			return this;
		}
		
		/**
		 * A repeated type code replaces the earlier definition, since the HashMap is keyed by
		 * typeCode.
		 */
		public SubRecordFieldBuilder<T1, T2> addSubRecord(String typeCode, RecordTypeDefinition record) {
			subRecords.put(typeCode, record);
			return this;
		}
		
		/**
		 * Reaches the descriptor builder through the owning record builder, so the nested record
		 * keeps the same descriptor link; its add() stores the result here under typeCode.
		 */
		public RecordTypeDefinitionBuilderForRecordSubRecordField<T1, T2> recordTypeDefinition(String typeCode) {
			return new RecordTypeDefinitionBuilderForRecordSubRecordField<>(((RecordTypeDefinitionBuilder)recordTypeDefinitionBuilder).descriptorBuilder, this, typeCode);
		}
	}
	
}
