/*
 * Implements the DESCRIBE FILE DESCRIPTOR statement, which reports a stored file descriptor, its
 * record types, a record's fields or a single field as name/value or tabular row sets. The
 * constructor declares the grammar, convertDslToSl folds the parsed modifiers into a Definition,
 * and invoke looks up the descriptor, normalises the single-record shortcuts and dispatches to one
 * of the describe methods. For nested layouts, describeRecord walks a path of sub-record and
 * sub-field steps before choosing what to print. The inner completion advisers reparse the partial
 * script with the same syntax to suggest descriptor names, record keys and field names.
 */
package com.alvitra.runtime.mf.operation.file;

import com.alvitra.Trace;
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRecord;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.file.FileFormat;
import com.alvitra.lib.file.RecordField;
import com.alvitra.lib.file.RecordSubTypeGroupDefinition;
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.lib.file.SubRecordField;
import com.alvitra.lib.file.UntypedRecordTypeDefinition;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Registered as a DSL operation; each describe helper builds a fresh RowSet, so the operation
 * instance holds no per-call state beyond the shared syntax.
 */
public class DescribeFileDescriptorOperation extends AbstractFileDescriptorOperation
{
	public static final String NAME = "describe file descriptor";
	
	
	public DescribeFileDescriptorOperation()
	{
		// Must run before any syntax use below, since it creates the syntax object that the
		// action, modifiers and the inner advisers all rely on.
		createDSLSyntax(NAME);
		
		syntax.setAction("DESCRIBE FILE DESCRIPTOR").addActionParameter(new IdentifierParameter("FileDescriptorName").setCompletionAdviser(new FileDescriptorAdviser()));
		
		
		// One hint object is shared by every alternative of the top-level choice, so they all
		// render with the same indentation in help output.
		SyntaxHint choiceSyntaxHint = new SyntaxHint("   ", true);
		// Optional: with none of these alternatives the statement describes the descriptor itself.
		ChoiceModifier choice = new ChoiceModifier("RecordChoice").setRequired(false);
		
		choice.addModifier(new Modifier("RECORD TYPES").setSyntaxHint(choiceSyntaxHint));
		
		// The RECORD TYPE form: a key, then an optional sub-path block, then an optional choice of
		// what to show about the record reached.
		CompoundModifier record = new CompoundModifier("RecordCompound");
		choice.addModifier(new Modifier("RECORD").setSyntaxHint(choiceSyntaxHint));
		choice.addModifier(new Modifier("RECORD FIELDS").setSyntaxHint(choiceSyntaxHint));
		// The parameter is renamed so convertDslToSl can tell this field name, which targets the
		// only record, apart from the FieldName used after RECORD TYPE.
		choice.addModifier(new Modifier("RECORD FIELD").setSyntaxHint(choiceSyntaxHint).addParameter(new StringParameter("FieldName").setName("OneRecordFieldName").setCompletionAdviser(new FileDescriptorFieldAdviser())));
		
		record.addModifier(new Modifier("RECORD TYPE").addParameter(new StringParameter("RecordKey").setCompletionAdviser(new FileDescriptorRecordAdviser())));
		
		// Each line of this optional block is one step of a path into nested records, either into
		// a sub record by key or into a sub-record field by name.
		BlockModifier subRecords = new BlockModifier("sub").setRequired(false);
		ChoiceModifier subRecordField = new ChoiceModifier("SubRecordSubFiedlChoice");
		subRecordField.addModifier(new Modifier("RECORD TYPE").addParameter(new StringParameter("RecordKey").setCompletionAdviser(new FileDescriptorSubRecordAdviser())));
		subRecordField.addModifier(new Modifier("FIELD").addParameter(new StringParameter("FieldName").setCompletionAdviser(new FileDescriptorFieldAdviser())));
		subRecords.addModifier(new RepeatableModifier("SubRecordFieldLine").addModifier(subRecordField));
		record.addModifier(subRecords);
		
		// FIELDS and SUBRECORD TYPES end up in the same flag, as do FIELD and SUBRECORD TYPE; the
		// kind of record reached decides how that flag is read.
		ChoiceModifier fieldChoice = new ChoiceModifier("FieldChoice").setRequired(false);
		
		fieldChoice.addModifier(new Modifier("FIELDS"));
		fieldChoice.addModifier(new Modifier("FIELD").addParameter(new StringParameter("FieldName").setCompletionAdviser(new FileDescriptorFieldAdviser())));
		fieldChoice.addModifier(new Modifier("SUBRECORD TYPES"));
		fieldChoice.addModifier(new Modifier("SUBRECORD TYPE").addParameter(new StringParameter("SubRecordKey").setCompletionAdviser(new FileDescriptorSubRecordAdviser())));
		
		record.addModifier(fieldChoice);
		
		choice.addModifier(record.setSyntaxHint(choiceSyntaxHint));
		
		
		syntax.addModifier(choice);
		
		syntax.setDescription("Describes specified file descriptor.");
		syntax.setExamples("describe file descriptor EmployeesDescriptor\n\n" +
				"describe file descriptor CsvDescriptor record\n\n" +
				"describe file descriptor CsvDescriptor record fields\n\n" +
				"describe file descriptor CsvDescriptor record field 'NameField'\n\n" +
				"describe file descriptor CsvDescriptor record field 'NameField'\n\n" +
				"describe file descriptor MultiPositionalDescriptor record types\n\n" +
				"describe file descriptor MultiPositionalDescriptor record type 'typekey1'\n\n" +
				"describe file descriptor MultiPositionalDescriptor record type 'typekey1'\n\n" +
				"describe file descriptor MultiPositionalDescriptor record type 'typekey1' fields\n\n" +
				"describe file descriptor MultiPositionalDescriptor record type 'typekey1' field 'NameField'\n\n");
	}

	
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// FIELDS or SUBRECORD TYPES sets the same fields flag, and FieldName takes precedence over
		// SubRecordKey for the shared fieldName slot. The non-short-circuit | evaluates both
		// presence checks, which only read the statement.
		Definition def = new Definition(dslStatement.getParameter("FileDescriptorName").getValue(), dslStatement.getModifier("RECORD TYPES").isPresent(), dslStatement.getParameter("RecordKey").getValue(), dslStatement.getModifier("FIELDS").isPresent() | dslStatement.getModifier("SUBRECORD TYPES").isPresent(), dslStatement.getParameter("FieldName").isPresent() ? dslStatement.getParameter("FieldName").getValue() : dslStatement.getParameter("SubRecordKey").getValue(), dslStatement.getModifier("RECORD").isPresent(), dslStatement.getModifier("RECORD FIELDS").isPresent(), dslStatement.getParameter("OneRecordFieldName").getValue());
		
		// The sub block is read separately because its lines repeat and the Definition constructor
		// has no slot for them.
		StatementBlockValue sub = dslStatement.getBlock("sub");
		if(sub.isPresent())
		{
			// each sub line is kept as its kind ("RECORD" or "FIELD") followed by the key or field name
			List<String> subs = new ArrayList<String>();
			for(int i=0; i < sub.getLinesCount(); i++)
			{
				StatementValueList line = sub.getLineByIndex(i);
				// A line carries either a RecordKey or a FieldName; a line with neither adds
				// nothing. For example, RECORD TYPE 'home' becomes "RECORDhome" and FIELD 'addr'
				// becomes "FIELDaddr", which describeRecord splits again by prefix.
				if(line.getParameter("RecordKey").isPresent())
					subs.add("RECORD" + line.getParameter("RecordKey").getValue());
				else if(line.getParameter("FieldName").isPresent())
					subs.add("FIELD" + line.getParameter("FieldName").getValue());
			}
			// Left null when the block is absent, which describeRecord treats the same as an empty
			// path.
			def.subs = subs;
		}
		
		return def;
	}
	

	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception
	{
		// The cast holds because convertDslToSl always returns a Definition.
		Definition def = (Definition)slStatement;
		
		FileDescriptor fd = FileDescriptorRepositoryUtils.lookupFileDescriptor(def.descriptorName);
		if(fd == null)
			throw new Exception("File descriptor '" + def.descriptorName + "' doesn't exist.");
		
		// Multi-record positional descriptors must be addressed with RECORD TYPE and an explicit
		// key, so the single-record shortcuts are rejected here.
		if(fd.getFileFormat() == FileFormat.POSITIONAL_MULTI_RECORD_TYPE && (def.record || def.recordFields || def.oneRecordFieldName != null))
			throw new Exception("RECORD/RECORD FIELDS/RECORD FILED modifiers cannot be specified POSITIONAL_MULTI_RECORD_TYPE file descriptor.");
		
		// The RECORD shortcuts address the descriptor's only record. They are rewritten into the
		// RECORD TYPE form so that one code path handles both.
		if(def.record || def.recordFields || def.oneRecordFieldName != null)
		{
			// With zero records nothing is rewritten, recordKey stays null, and the request falls
			// through to the general descriptor description.
			if(fd.getRecords().size() > 1)
				throw new Exception("RECORD/RECORD FIELDS/RECORD FILED modifiers cannot be specified for file descriptor that contains more than one record.");
			else if(fd.getRecords().size() == 1)
			{
				// RECORD FIELDS maps to the fields flag and RECORD FIELD 'x' maps to fieldName, as
				// if RECORD TYPE '<key>' FIELDS or FIELD 'x' had been written.
				if(def.recordFields)
					def.fields = true;
				if(def.oneRecordFieldName != null)
					def.fieldName = def.oneRecordFieldName;
				
				// Should the only record's key be null, recordKey stays null and the dispatch
				// below falls through to describe.
				def.recordKey = fd.getRecords().get(0).getTypeKey();
			}
		}
			
		
		
		// Dispatch order matters: RECORD TYPES wins over a record key, and a key wins over the
		// plain descriptor summary.
		if(def.records)
			return describeRecords(fd, fd.getRecords());
		if(def.recordKey != null)
			return describeRecord(def, fd);
		
		return describe(def.descriptorName, fd);
	}
	
	
	/**
	 * Builds a two-column Name/Value table. Common rows come first, then rows specific to the file
	 * format, then the closing rows; formats without a branch get no extra rows.
	 */
	private SLResponse describe(String name, FileDescriptor fd) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptorNameValue());
		
		result.addToRowSet(new Object[]{"Name", name});
		result.addToRowSet(new Object[]{"Description", fd.getDescription()});
		result.addToRowSet(new Object[]{"File Format", fd.getFileFormat().toString()});
		result.addToRowSet(new Object[]{"Skip First Line", fd.isSkipFirstLine() ? "true" : "false"});
		result.addToRowSet(new Object[]{"Start At Line", fd.getStartAtLine()});
		result.addToRowSet(new Object[]{"End At Line", fd.getEndAtLine()});

		if(fd.getFileFormat() == FileFormat.DELIMITED)
		{
			result.addToRowSet(new Object[]{"Delimiter", fd.getDelimiter()});
			result.addToRowSet(new Object[]{"Lines Delimiter", fd.getLinesDelimiter() != null ? fd.getLinesDelimiter() : "n/a"});
			result.addToRowSet(new Object[]{"Quote", fd.getQuoteSymbol()});
			result.addToRowSet(new Object[]{"Quote Escape", fd.getQuoteEscapeSymbol()});
			result.addToRowSet(new Object[]{"Ignore Inner Quotes", fd.isIgnoreInnerQuotes()});
		}
		else if(fd.getFileFormat() == FileFormat.CSV)
		{
			// CSV always reports a comma here rather than reading the descriptor's delimiter.
			result.addToRowSet(new Object[]{"Delimiter", ","});
			result.addToRowSet(new Object[]{"Lines Delimiter", fd.getLinesDelimiter() != null ? fd.getLinesDelimiter() : "n/a"});
			result.addToRowSet(new Object[]{"Quote", fd.getQuoteSymbol()});
			// A zero escape symbol is shown as an empty string instead of the raw zero value.
			result.addToRowSet(new Object[]{"Quote Escape", fd.getQuoteEscapeSymbol() != 0 ? fd.getQuoteEscapeSymbol() : ""});
			result.addToRowSet(new Object[]{"Ignore Inner Quotes", fd.isIgnoreInnerQuotes()});
		}
		else if(fd.getFileFormat() == FileFormat.DELIMITED_REGEXP)
		{
			// Tabs are replaced with the two characters backslash and t so that the pattern shows
			// on one visible line.
			result.addToRowSet(new Object[]{"Lines Regexp", fd.getRegexp().replace("\t", "\\t")});
		}
		else if(isRecordOrMultiRecordType(fd))
		{
			result.addToRowSet(new Object[]{"Key Field Position", fd.getKeyFieldStart() + " - " + fd.getKeyFieldEnd()});
			result.addToRowSet(new Object[]{"Record Group Key", fd.getRecordGroupKey()});
		}
		
		result.addToRowSet(new Object[]{"Auto Trim Whitespaces", fd.isAutotrimWhitespaces()});
		// Three cases are kept apart: a null indicator shows "not set", a zero-length one shows
		// "empty string", and anything else shows as is.
		result.addToRowSet(new Object[]{"Null Indicator", fd.getNullIndicator() == null ? "not set" : fd.getNullIndicator().length() == 0 ? "empty string" : fd.getNullIndicator()});
		
		result.addToRowSet(new Object[]{"Total Record Types", fd.getRecords().size()});
		result.addToRowSet(new Object[]{"Is System", fd.isSystem()});
		
		return new SLResponse(result);
	}
	
	/**
	 * Lists records one per row. The row width must match createResultDescriptorRecords for the
	 * same descriptor: six values for positional record-type formats (key and name added) and four
	 * otherwise. The last column holds field counts or, for sub-type groups, the sub-record count.
	 */
	private SLResponse describeRecords(FileDescriptor fd, Collection<FileDescriptorRecord> recordsColl) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptorRecords(fd));
		for(FileDescriptorRecord record : recordsColl)
		{
			if(record instanceof RecordTypeDefinition)
			{
				RecordTypeDefinition def = (RecordTypeDefinition)record;
				if(isRecordOrMultiRecordType(fd))
				{
					// A null type key is shown as an empty string.
					result.addToRowSet(new Object[] {
							def.getTypeKey() != null ? def.getTypeKey() : "",
							def.getTypeName(),
							def.getDescription(),
							def.getSemanticType(),
							def.getEventId(),
							def.getFields().size()
					});
				}
				else
				{
					result.addToRowSet(new Object[] {
							def.getDescription(),
							def.getSemanticType(),
							def.getEventId(),
							def.getFields().size()
					});
				}
			}
			else if(record instanceof UntypedRecordTypeDefinition)
			{
				UntypedRecordTypeDefinition def = (UntypedRecordTypeDefinition)record;
				if(isRecordOrMultiRecordType(fd))
				{
					// Untyped records have no semantic type or event ID, so those cells are "n/a".
					result.addToRowSet(new Object[] {
							def.getTypeKey() != null ? def.getTypeKey() : "",
							def.getTypeName(),
							def.getDescription(),
							"n/a",
							"n/a",
							def.getFields().size()
					});
				}
				else
				{
					result.addToRowSet(new Object[] {
							def.getDescription(),
							"n/a",
							"n/a",
							def.getFields().size()
					});
				}
			}
			else if(record instanceof RecordSubTypeGroupDefinition)
			{
				RecordSubTypeGroupDefinition def = (RecordSubTypeGroupDefinition)record;
				if(isRecordOrMultiRecordType(fd))
				{
					// For a group the description cell shows the sub-key position range, for
					// example "Sub Type Group Definition (5-8)" when the sub key spans 5 to 8.
					result.addToRowSet(new Object[] {
							def.getTypeKey(),
							def.getTypeName(),
							"Sub Type Group Definition (" + def.getSubKeyFieldStart() + "-" + def.getSubKeyFieldEnd() + ")",
							"n/a",
							"n/a",
							def.getSubTypeRecords().size()
					});
				}
				else
				{
					result.addToRowSet(new Object[] {
							"Sub Type Group Definition (" + def.getSubKeyFieldStart() + "-" + def.getSubKeyFieldEnd() + ")",
							"n/a",
							"n/a",
							def.getSubTypeRecords().size()
					});
				}
			}
			else
			{
				if(isRecordOrMultiRecordType(fd))
				{
					// Any other record class still yields a row of the right width, so the table
					// stays rectangular.
					result.addToRowSet(new Object[] {
							record.getTypeKey(),
							record.getTypeName(),
							"Unknown Record Definition",
							"n/a",
							"n/a",
							"n/a"
					});
				}
				else
				{
					result.addToRowSet(new Object[] {
							"Unknown Record Definition",
							"n/a",
							"n/a",
							"n/a"
					});
				}
			}
		}
		return new SLResponse(result);
	}
	
	/**
	 * Resolves the top-level record by key and fails with the key in the message when it is
	 * unknown.
	 */
	private SLResponse describeRecord(Definition def, FileDescriptor fd) throws Exception
	{
		FileDescriptorRecord record = fd.getRecord(def.recordKey);
		if(record == null)
			throw new Exception("Unknown record key '" + def.recordKey + "',");
		
		return describeRecord(def, fd, record);
	}

	/**
	 * Walks def.subs from the given record and then describes whatever was reached. During the
	 * walk exactly one of record and subField is non-null: a RECORD step needs a current record
	 * that is a sub-type group, or a current sub field, and moves to a record; a FIELD step needs
	 * a current record and moves to a sub field. For example, "FIELDaddr","RECORDhome" from
	 * 'typekey1' goes to sub field addr (record null), then to addr's record 'home' (subField
	 * null).
	 */
	private SLResponse describeRecord(Definition def, FileDescriptor fd, FileDescriptorRecord record) throws Exception
	{
		SubRecordField subField = null;
		
		if(def.subs != null && def.subs.size() > 0)
		{
			for(String sub : def.subs)
			{
				// RECORD is tested before FIELD, and each entry carries exactly one of these
				// prefixes from convertDslToSl, so the substring below recovers the original key.
				if(sub.startsWith("RECORD"))
				{
					String subRecordKey = sub.substring("RECORD".length());
					if(subField == null)
					{
						if(!(record instanceof RecordSubTypeGroupDefinition))
							throw new Exception("Record '" + record.getTypeKey() + "' should be of type RecordSubTypeGroupDefinition to contain sub record '" + subRecordKey + "'.");
						FileDescriptorRecord subRecord = ((RecordSubTypeGroupDefinition)record).getSubTypeRecord(subRecordKey);
						if(subRecord == null)
							throw new Exception("Record '" + record.getTypeKey() + "' doesn't contain sub record '" + subRecordKey + "'.");
						record = subRecord;
						subField = null;
					}
					else
					{
						FileDescriptorRecord subRecord = subField.getRecord(subRecordKey);
						if(subRecord == null)
							throw new Exception("Sub filed '" + subField.getFieldName() + "' doesn't contain sub record '" + subRecordKey + "'.");
						
						record = subRecord;
						subField = null;
					}
				}
				else if(sub.startsWith("FIELD"))
				{
					String subFieldName = sub.substring("FIELD".length());
					
					// A FIELD step right after another FIELD step has no current record, because
					// the previous step cleared it.
					if(record == null)
						throw new Exception("Sub field '" + subFieldName + "' can be get from record only.");
					
					if(!(record instanceof AbstractRecordTypeDefinition))
						throw new Exception("Record '" + record.getTypeKey() + "' should be of type AnstractRecordTypeDefinition to contain sub field '" + subFieldName + "'.");
					
					RecordField field = ((AbstractRecordTypeDefinition)record).getField(subFieldName);
					if(field == null)
						throw new Exception("Record '" + record.getTypeKey() + "' doesn't contain sub field '" + subFieldName + "'.");
					if(!(field instanceof SubRecordField))
						throw new Exception("Field '" + subFieldName + "' is not of type sub field.");
					
					subField = (SubRecordField)field;
					// Clearing the record marks the sub field as the current position, so the next
					// RECORD step resolves against it.
					record = null;
				}
			}
		}
		
		// The branch is chosen by what the walk reached, and fields/fieldName are read
		// accordingly: field list or one field for plain records, sub-record list or one sub
		// record for groups.
		if(record instanceof AbstractRecordTypeDefinition)
		{
			if(def.fields)
			{
				return describeRecordTypeDefinitionFields((AbstractRecordTypeDefinition)record);
			}
			else if(def.fieldName != null)
			{
				RecordField field = ((AbstractRecordTypeDefinition)record).getField(def.fieldName);
				if(field == null)
					throw new Exception("Field '" + def.fieldName + "' doesn't exists in record '" + record.getTypeKey() + "'.");
				
				return describeField(field);
			}
			else
			{
				return describeRecordTypeDefinition(fd, (AbstractRecordTypeDefinition)record);
			}
		}
		else if(record instanceof RecordSubTypeGroupDefinition)
		{
			if(def.fields)
			{
				// For a group, FIELDS and SUBRECORD TYPES list its sub-type records through the
				// same row layout used for top-level records.
				return describeRecords(fd, ((RecordSubTypeGroupDefinition)record).getSubTypeRecords());
			}
			else if(def.fieldName != null)
			{
				FileDescriptorRecord subRecord = ((RecordSubTypeGroupDefinition)record).getSubTypeRecord(def.fieldName);
				if(subRecord == null)
					throw new Exception("Sub record '" + def.fieldName + "' doesn't exists in record '" + record.getTypeKey() + "'.");
				// The blank Definition has no flags, field name or path, so the sub record found
				// is given its summary view, whatever its kind.
				return describeRecord(new Definition(null, false, null, false, null, false, false, null), fd, subRecord);
			}
			else
			{
				return describeRecordSubTypeGroupDefinition((RecordSubTypeGroupDefinition)record);
			}
			
		}
		else if(subField != null)
 		{
			if(def.fields)
			{
				// The sub field's records are copied into a list because describeRecords takes a
				// Collection.
				return describeRecords(fd, subField.getSubRecords().values().stream().collect(Collectors.toCollection(() -> new ArrayList<FileDescriptorRecord>())));
			}
			else
			{
				return describeField(subField);
			}
 		}
		else
		{
			// Here record is non-null, since a null record with a null subField cannot leave the
			// walk.
			throw new Exception("Unknown record type " + record.getClass().getName());
		}
	}

	
	/**
	 * Key and name rows are added only for positional record-type formats, as in the table from
	 * describeRecords; semantic type and event ID exist only on RecordTypeDefinition.
	 */
	private SLResponse describeRecordTypeDefinition(FileDescriptor fd, AbstractRecordTypeDefinition record) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptorNameValue());
		if(isRecordOrMultiRecordType(fd))
		{
			result.addToRowSet(new Object[]{"Record Type Key", record.getTypeKey() != null ? record.getTypeKey() : ""});
			result.addToRowSet(new Object[]{"Record Type Name", record.getTypeName()});
		}
		result.addToRowSet(new Object[]{"Record Type Description", record.getDescription()});
		result.addToRowSet(new Object[]{"Semantic Type", record instanceof RecordTypeDefinition ? ((RecordTypeDefinition)record).getSemanticType() : "n/a"});
		result.addToRowSet(new Object[]{"Event ID", record instanceof RecordTypeDefinition ? ((RecordTypeDefinition)record).getEventId() : "n/a"});
		result.addToRowSet(new Object[]{"Fields Count", record.getFields().size()});
		return new SLResponse(result);
	}
	
	/**
	 * Emits one row per field in the record's order; the ten values must stay aligned with the ten
	 * columns of createResultDescriptorRecordTypeDefinitionFields.
	 */
	private SLResponse describeRecordTypeDefinitionFields(AbstractRecordTypeDefinition record) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptorRecordTypeDefinitionFields());
		for(RecordField field : record.getFields())
		{
			result.addToRowSet(new Object[]{
					field.getFieldName(),
					field.getDescription(),
					field.getConverterName(),
					field.getFormat() != null ? field.getFormat() : "",
					field.getDefaultValue() != null ? field.getDefaultValue() : "",
					field.getStart() + " - " + field.getEnd(),
					field.getSpathsString(),
					field.getDataTypeForDescribe() != null && field.getDataTypeForDescribe().length() > 0 ? field.getDataTypeForDescribe() : "n/a",
					field instanceof SubRecordField ? "x" : "",
					field.isNullable() ? "x" : ""
			});
		}
		return new SLResponse(result);
	}
	
	
	private SLResponse describeRecordSubTypeGroupDefinition(RecordSubTypeGroupDefinition record) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptorNameValue());
		result.addToRowSet(new Object[]{"Sub Record Type Key", record.getTypeKey()});
		result.addToRowSet(new Object[]{"Sub Record Type Name", record.getTypeName()});
		result.addToRowSet(new Object[]{"Sub Key Field Position", record.getSubKeyFieldStart() + " - " + record.getSubKeyFieldEnd()});
		result.addToRowSet(new Object[]{"Sub Records Count", record.getSubTypeRecords().size()});
		return new SLResponse(result);
	}
	
	
	/**
	 * Gives the full name/value view of one field; the key positions and sub-record count rows are
	 * added only for sub-record fields.
	 */
	private SLResponse describeField(RecordField field) throws Exception
	{
		RowSet result = new RowSet(createResultDescriptorNameValue());
		result.addToRowSet(new Object[]{"Field Name", field.getFieldName()});
		result.addToRowSet(new Object[]{"Description", field.getDescription()});
		result.addToRowSet(new Object[]{"Converter Name", field.getConverterName()});
		result.addToRowSet(new Object[]{"Source Format", field.getFormat() != null ? field.getFormat() : ""});
		result.addToRowSet(new Object[]{"Default Value", field.getDefaultValue() != null ? field.getDefaultValue() : ""});
		result.addToRowSet(new Object[]{"Value Position", field.getStart() + " - " + field.getEnd()});
		// A null path array yields an empty cell; several paths are joined with line breaks, one
		// per line.
		result.addToRowSet(new Object[]{"Element Path(s)", Arrays.stream(Optional.ofNullable(field.getSpaths()).orElse(new String[0])).collect(Collectors.joining("\n"))});
		result.addToRowSet(new Object[]{"Data Type", field.getDataTypeForDescribe() != null && field.getDataTypeForDescribe().length() > 0 ? field.getDataTypeForDescribe() : "n/a"});
		// A null per-field setting means the descriptor-level auto-trim value applies.
		result.addToRowSet(new Object[]{"Auto Trim Whitespaces", field.getAutotrimWhitespaces() != null ? field.getAutotrimWhitespaces() : "inherited from FileDescriptor"});
		result.addToRowSet(new Object[]{"Nullable", field.isNullable()});
		result.addToRowSet(new Object[]{"Null Indicator", field.getNullIndicator() == null ? "not set" : field.getNullIndicator().length() == 0 ? "empty string" : field.getNullIndicator()});
		result.addToRowSet(new Object[]{"Is Sub Field", field instanceof SubRecordField});
		if(field instanceof SubRecordField)
		{
			result.addToRowSet(new Object[]{"Key Positions", ((SubRecordField)field).getKeyFieldStart() + " - " + ((SubRecordField)field).getKeyFieldEnd()});
			result.addToRowSet(new Object[]{"Sub Records Count", ((SubRecordField)field).getSubRecords().size()});
		}
		return new SLResponse(result);
	}
	
	
	/**
	 * Package-visible and static, so it can be called without an operation instance; every
	 * name/value view in this class uses this two-column layout.
	 */
	static RowMetaData createResultDescriptorNameValue()
	{
		RowMetaData result = new RowMetaData(10);
		addColumn(result, "Name");
		addColumn(result, "Value");
		return result;
	}
	
	/**
	 * The column set depends on the descriptor's format, so it must be built per descriptor and
	 * kept in step with the row widths written by describeRecords.
	 */
	private RowMetaData createResultDescriptorRecords(FileDescriptor fd)
	{
		RowMetaData result = new RowMetaData(10);
		
		if(isRecordOrMultiRecordType(fd))
		{
			addColumn(result, "Record Type Key");
			addColumn(result, "Record Type Name");
		}
		addColumn(result, "Record Type Description");
		addColumn(result, "Semantic Type");
		addColumn(result, "Event ID");
		addColumn(result, "Fields Count");
		return result;
	}
	
	
	private RowMetaData createResultDescriptorRecordTypeDefinitionFields()
	{
		RowMetaData result = new RowMetaData(10);
		addColumn(result, "Field Name");
		addColumn(result, "Description");
		addColumn(result, "Converter Name");
		addColumn(result, "Source Format");
		addColumn(result, "Default Value");
		addColumn(result, "Position");
		addColumn(result, "Element Path(s)");
		addColumn(result, "Data Type");
		addColumn(result, "Sub Record Field");
		addColumn(result, "Nullable");
		return result;
	}
	
	
	
	/**
	 * Static because it needs no parsed statement: it offers every stored descriptor name.
	 */
	public static class FileDescriptorAdviser extends AbstractDSLOperation.AbstractCompletionAdviser
	{
		public FileDescriptorAdviser()
		{
			super();
		}

		@Override
		protected List<String> doGetCompletions(String partialScript, MFSession session)
		{
			try
			{
				return FileDescriptorRepositoryUtils.listFileDescriptors();
			}
			catch (ObjectConfigurationException ex)
			{
				// On a repository configuration failure, completion degrades to no suggestions
				// instead of propagating the error to the editor.
				Trace.logError(this, ex.getMessage());
				return Collections.emptyList();
			}
		}
	}
	
	
	/**
	 * Non-static so it can reach the enclosing operation's syntax. It parses the partial script to
	 * find the descriptor name and hands the resolved descriptor to the subclass; with no name, an
	 * unknown descriptor or any exception it returns an empty list.
	 */
	abstract class AbstractFileDescriptorFieldRecordAdviser extends AbstractDSLOperation.AbstractCompletionAdviser
	{
		AbstractFileDescriptorFieldRecordAdviser()
		{
			super();
		}

		@Override
		protected List<String> doGetCompletions(String partialScript, MFSession session)
		{
			try
			{
				// The syntax is read at completion time, after the constructor has finished
				// building it.
				DSLStatement statement = syntax.parse(partialScript, false);
				
				if(statement.getParameter("FileDescriptorName").isPresent())
				{
					FileDescriptor fileDescriptor = FileDescriptorRepositoryUtils.lookupFileDescriptor(statement.getParameter("FileDescriptorName").getValue());
					if(fileDescriptor != null)
					{
						return doGetCompletions(statement, fileDescriptor, session);
					}
				}
			}
			catch(Exception ex)
			{
				// we just log error here
				Trace.logError(this, ex.getMessage());
			}
			return Collections.emptyList();
		}
		
		
		protected abstract List<String> doGetCompletions(DSLStatement statement, FileDescriptor fileDescriptor, MFSession session);
	}
	
	
	/**
	 * Suggests the descriptor's top-level record keys, each wrapped in single quotes to match the
	 * string parameter syntax; a null key becomes ''.
	 */
	class FileDescriptorRecordAdviser extends AbstractFileDescriptorFieldRecordAdviser
	{
		FileDescriptorRecordAdviser()
		{
			super();
		}

		protected List<String> doGetCompletions(DSLStatement statement, FileDescriptor fileDescriptor, MFSession session)
		{
			return fileDescriptor.getRecords().stream()
					.map(r -> {
						return "'" + (r.getTypeKey() != null ? r.getTypeKey() : "") + "'";
					})
					.collect(Collectors.toList());
		}
	}
	
	
	/**
	 * Uses the record named by RECORD TYPE, or else the descriptor's sole record, matching the
	 * RECORD FIELD shortcut. Only plain record definitions yield field names; anything else, or a
	 * missing record, yields none.
	 */
	class FileDescriptorFieldAdviser extends AbstractFileDescriptorFieldRecordAdviser
	{
		FileDescriptorFieldAdviser()
		{
			super();
		}

		protected List<String> doGetCompletions(DSLStatement statement, FileDescriptor fileDescriptor, MFSession session)
		{
			FileDescriptorRecord record = null;
			if(statement.getParameter("RecordKey").isPresent())
			{
				record = fileDescriptor.getRecord(statement.getParameter("RecordKey").getValue());
			}
			else
			{
				if(fileDescriptor.getRecords().size() == 1)
				{
					record = fileDescriptor.getRecords().get(0);
				}
			}
			
			if(record instanceof AbstractRecordTypeDefinition)
			{
				return ((AbstractRecordTypeDefinition)record).getFields().stream()
					.map(r -> {
						return "'" + r.getFieldName() + "'";
					})
					.collect(Collectors.toList());
			}
			else
			{
				return Collections.emptyList();
			}
		}
	}
	
	
	/**
	 * Offers the quoted sub-record keys of the record named by RECORD TYPE, and only when that
	 * record is a sub-type group.
	 */
	class FileDescriptorSubRecordAdviser extends AbstractFileDescriptorFieldRecordAdviser
	{
		FileDescriptorSubRecordAdviser()
		{
			super();
		}

		protected List<String> doGetCompletions(DSLStatement statement, FileDescriptor fileDescriptor, MFSession session)
		{
			if(statement.getParameter("RecordKey").isPresent())
			{
				FileDescriptorRecord record = fileDescriptor.getRecord(statement.getParameter("RecordKey").getValue());
				
				if(record instanceof RecordSubTypeGroupDefinition)
				{
					return ((RecordSubTypeGroupDefinition)record).getSubTypeRecords().stream()
						.map(r -> {
							return "'" + (r.getTypeKey() != null ? r.getTypeKey() : "") + "'";
						})
						.collect(Collectors.toList());
				}
			}
			
			return Collections.emptyList();
		}
	}

	
	/**
	 * Carries the parsed request from convertDslToSl to invoke. invoke may rewrite fields,
	 * fieldName and recordKey for the RECORD shortcuts, so a Definition is not reusable as the
	 * original statement once invoked.
	 */
	public static class Definition extends AbstractSLStatement
	{
		public Definition(String descriptorName, boolean records, String recordKey, boolean fields, String fieldName, boolean record, boolean recordFields, String oneRecordFieldName)
		{
			super(NAME);
			this.descriptorName = descriptorName;
			this.records = records;
			this.recordKey = recordKey;
			this.fields = fields;
			this.fieldName = fieldName;
			this.record = record;
			this.recordFields = recordFields;
			this.oneRecordFieldName = oneRecordFieldName;
		}
		
		private String descriptorName;
		private boolean records;
		/**
		 * The key of the top-level record to describe; null selects either the record list or the
		 * descriptor summary.
		 */
		private String recordKey;
		/**
		 * Means field list for plain records and sub-record list for sub-type groups or sub
		 * fields.
		 */
		private boolean fields;
		/**
		 * Ordered path steps, each "RECORD" or "FIELD" followed by a key or name; null when the
		 * statement has no sub block.
		 */
		private List<String> subs;
		/**
		 * Names a field for plain records, or a sub-record key when the record reached is a
		 * sub-type group.
		 */
		private String fieldName;
		/**
		 * These three hold the single-record shortcut modifiers; invoke folds them into recordKey,
		 * fields and fieldName.
		 */
		private boolean record;
		private boolean recordFields;
		private String oneRecordFieldName;
	}
	
	
	
	/**
	 * True for the two positional formats whose records carry keys, which decides whether key and
	 * name columns and rows appear in the output.
	 */
	private boolean isRecordOrMultiRecordType(FileDescriptor fd)
	{
		return fd.getFileFormat() == FileFormat.POSITIONAL_MULTI_RECORD_TYPE || fd.getFileFormat() == FileFormat.POSITIONAL_RECORD_TYPE;
	}
	
	
}
