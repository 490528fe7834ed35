/*
 * Implements the ALTER FILE DESCRIPTOR command. The constructor declares the grammar, in which
 * every modifier is optional. convertDslToSl wraps the parsed statement in a Definition. invoke
 * unwraps it, loads the named descriptor and rejects a missing or system descriptor. It then
 * applies each supplied option to the descriptor or its first record, runs the set, add and delete
 * field blocks in that order, and saves the descriptor under its existing name. The nested adviser
 * completes the descriptor name with names of non-system descriptors only.
 */
package com.alvitra.runtime.mf.operation.file;

import com.alvitra.Trace;
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.file.FileFormat;
import com.alvitra.lib.file.RecordField;
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.operation.edl.CreateSdoFromCsvOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EventIdParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AlterFileDescriptorOperation extends AbstractFileDescriptorOperation {
	public static final String NAME = "alter file descriptor";

	/**
	 * Lists every descriptor name and keeps those whose lookup returns a non-system descriptor. A
	 * name whose lookup throws, including a null lookup result failing on isSystem, is logged and
	 * dropped instead of failing the whole list. If the listing itself fails with
	 * ObjectConfigurationException, no completions are offered.
	 */
	public static class FileDescriptorNotSystemAdviser extends AbstractDSLOperation.AbstractCompletionAdviser {

		@Override
		protected List<String> doGetCompletions(String processedScript, MFSession session) {
			try {
				return FileDescriptorRepositoryUtils.listFileDescriptors().stream().filter((name) -> {
					try {
						return !FileDescriptorRepositoryUtils.lookupFileDescriptor(name).isSystem();
					} catch (Exception e) {
						Trace.logError(this, e.getMessage());
						return false;
					}
				}).collect(Collectors.toList());
			} catch (ObjectConfigurationException e) {
				Trace.logError(this, e.getMessage());
				return Collections.emptyList();
			}
		}
	}

	/**
	 * Names given with setName, such as startAtLine or NULL_INDICATOR_DESC, are the keys invoke
	 * reads back, so renaming one here means changing the matching lookup in invoke.
	 */
	public AlterFileDescriptorOperation() {

		createDSLSyntax(NAME);

		syntax.setAction("ALTER FILE DESCRIPTOR").addActionParameter(
				new IdentifierParameter("DescriptorName").setCompletionAdviser(new FileDescriptorNotSystemAdviser()));

		syntax.addModifier(new Modifier("START AT LINE")
				.addParameter(new IntegerParameter("line number").setName("startAtLine")).setRequired(false));
		syntax.addModifier(new Modifier("END AT LINE")
				.addParameter(new IntegerParameter("line number").setName("endAtLine")).setRequired(false));
		syntax.addModifier(new Modifier("DESCRIPTION").addParameter(new StringParameter("description"))
				.setRequired(false));

		// Allows at most one of the two trim modifiers. invoke checks the inner names
		// TRIM_WHITESPACES_DESC and NOT_TRIM_WHITESPACES_DESC, not the choice name.
		syntax.addModifier(new ChoiceModifier("TRIM_WHITESPACES_CHOICE")
				.addModifier(new Modifier("TRIM WHITESPACES").setName("TRIM_WHITESPACES_DESC"))
				.addModifier(new Modifier("NOT TRIM WHITESPACES").setName("NOT_TRIM_WHITESPACES_DESC"))
				.setRequired(false));

		// The modifier and its parameter carry separate names. invoke reads the value through the
		// parameter name NULL_INDICATOR_DESC.
		syntax.addModifier(new Modifier("NULL INDICATOR").setName("NULL_INDICATOR_DESC_M").addParameter(
				new StringParameter("null indicator").setName("NULL_INDICATOR_DESC")).setRequired(false));
		syntax.addModifier(new Modifier("LINES DELIMITER").setName("LINES_DELIMITER_M")
				.addParameter(new StringParameter("lines delimiter").setName("LINES_DELIMITER_DESC"))
				.setRequired(false));

		// The regexp is written inside parentheses. invoke accepts it only for DELIMITED_REGEXP
		// descriptors.
		syntax.addModifier(new Modifier("LINE REGEXP").setName("LINE_REGEXP")
				.addParameter(new ExpressionParameter("regexp", '(', ')')).setRequired(false));

		// Adds the shared header, delimiter and quote modifiers. Their values are read later
		// through CreateSdoFromCsvOperation.parseDelimitedFileParameters. The same false flag is
		// passed to the description helper below, so grammar and help text match.
		CreateSdoFromCsvOperation.appendHeaderAtLineDelimiterModifier(syntax, false);

		syntax.addModifier(new Modifier("RECORD DESCRIPTION")
				.addParameter(new StringParameter("description").setName("recordDescription")).setRequired(false));

		syntax.addModifier(
				new Modifier("RECORD EVENT ID").addParameter(new EventIdParameter("eventId")).setRequired(false));
		syntax.addModifier(new Modifier("RECORD SEMANTIC TYPE")
				.addParameter(new IdentifierParameter("semanticType"))
				.setRequired(false));

		// Each line of this block names an existing field and the attributes to overwrite on it.
		// The ADD variant below takes the same attributes plus an optional AFTER FIELD position.
		syntax.addModifier(CreateFileDescriptorOperation.createFieldsSyntax("SET FIELDS", "set", null)
				.setRequired(false));

		syntax.addModifier(CreateFileDescriptorOperation
				.createFieldsSyntax("ADD FIELDS", "add",
						new Modifier("AFTER FIELD").addParameter(new StringParameter("field name").setName("afterFieldName")))
				.setRequired(false));

		// Comma-separated field names. invoke reads them back as the set deleteFieldNames.
		syntax.addModifier(
				new Modifier("DELETE FIELDS")
						.addParameter(new SetParameter("deleteFieldNames").setDelimiter(new Modifier(","))
								.addParameter(new StringParameter("field name").setName("deleteFieldName")))
						.setRequired(false));
		syntax.setDescription("Alters CSV or DELIMITED file descriptor.\n\n" + " Parameters:\n"
				+ "   start at line <line number> - Specifies the line number where csv data starts. First line is 1.\n"
				+ "   end at line <line number>   - Specifies the line number where csv data ends. 0 means until the file ends.\n"
				+ "   description <description>   - File descriptor description.\n"
				+ CreateSdoFromCsvOperation.getHeaderAtLineDelimiterModifierDescription(false)
				+ "   record description <desc>   - Description of the record.\n"
				+ "   set fields                  - Updates specified fields.\n"
				+ "   add fields                  - Adds specified fields.\n"
				+ "   delete fields               - Removes specified fields.\n"
				+ CreateFileDescriptorOperation.getFieldsDescription()
				+ "   line regexp (regexp)        - Line regular expression for DELIMITED_REGEXP file.\n");
	}

	/**
	 * Keeps the parsed statement unchanged, because invoke casts its argument back to Definition
	 * to reach it.
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(dslStatement);
	}

	@Override
	public SLResponse invoke(SLStatement stlStatement, MFSession session, long timeout) throws Exception {
		final DSLStatement statement = ((Definition) stlStatement).statement;

		final String descriptorName = statement.getParameter("DescriptorName").getValue();
		final FileDescriptor descriptor = FileDescriptorRepositoryUtils.lookupFileDescriptor(descriptorName);
		// Both checks run before any change, so a missing or system descriptor is left untouched.
		if (descriptor == null)
			throw new Exception("Descriptor '" + descriptorName + "' doesn't exist.");
		if (descriptor.isSystem())
			throw new Exception("Descriptor '" + descriptorName + "' is system and cannot be changed.");
		// Record-level options and all field blocks act on this first record only.
		final AbstractRecordTypeDefinition recordDefinition = (AbstractRecordTypeDefinition) descriptor.getRecords().get(0);

		// getValue(null) yields null when the modifier is absent, so only options present in the
		// statement are applied. A non-numeric line number makes Integer.valueOf throw
		// NumberFormatException.
		String startAtLineValue = (String) statement.getParameter("startAtLine").getValue(null);
		if (startAtLineValue != null)
			descriptor.setStartAtLine(Integer.valueOf(startAtLineValue));
		String endAtLineValue = (String) statement.getParameter("endAtLine").getValue(null);
		if (endAtLineValue != null)
			descriptor.setEndAtLine(Integer.valueOf(endAtLineValue));
		String descriptionValue = statement.getParameter("description").getValue(null);
		if (descriptionValue != null)
			descriptor.setDescription(descriptionValue);

		// Sets the descriptor-level flag. It then resets every field's own trim setting to null
		// across all records of type AbstractRecordTypeDefinition, not only the first. Because
		// this runs before the field blocks, a SET FIELDS line with a trim modifier in the same
		// statement sets that field's value again afterwards.
		if (statement.existsModifier("TRIM_WHITESPACES_DESC")
				|| statement.existsModifier("NOT_TRIM_WHITESPACES_DESC")) {
			if (statement.existsModifier("TRIM_WHITESPACES_DESC")) {
				descriptor.setAutotrimWhitespaces(true);
			}
			if (statement.existsModifier("NOT_TRIM_WHITESPACES_DESC")) {
				descriptor.setAutotrimWhitespaces(false);
			}
			descriptor.getRecords().forEach(record -> {
				if (record instanceof AbstractRecordTypeDefinition) {
					((AbstractRecordTypeDefinition) record).getFields().forEach(field -> {
						field.setAutotrimWhitespaces(null);
					});
				}
			});
		}

		String nullIndicatorValue = statement.getParameter("NULL_INDICATOR_DESC").getValue(null);
		if (nullIndicatorValue != null)
			descriptor.setNullIndicator(nullIndicatorValue);

		String linesDelimiterValue = statement.getParameter("LINES_DELIMITER_DESC").getValue(null);
		if (linesDelimiterValue != null)
			descriptor.setLinesDelimiter(linesDelimiterValue);

		String recordDescriptionValue = statement.getParameter("recordDescription").getValue(null);
		if (recordDescriptionValue != null)
			recordDefinition.setDescription(recordDescriptionValue);

		String regexpValue = statement.getParameter("regexp").getValue(null);
		// Only DELIMITED_REGEXP descriptors take a line regexp. Throwing here skips the save at
		// the end of invoke.
		if (regexpValue != null) {
			if (descriptor.getFileFormat() != FileFormat.DELIMITED_REGEXP)
				throw new Exception("Line regexp can be only set for DELIMITED_REGEXP file format.");
			descriptor.setRegexp(regexpValue);
		}

		// Delimiter and quote settings are applied only to CSV and DELIMITED descriptors. For
		// other formats these modifiers are accepted by the grammar but ignored.
		if (descriptor.getFileFormat() == FileFormat.CSV || descriptor.getFileFormat() == FileFormat.DELIMITED) {
			CreateSdoFromCsvOperation.DelimitedFileParameters params = CreateSdoFromCsvOperation
					.parseDelimitedFileParameters(statement, true);
			if (params.delimiter != null) {
				if (descriptor.getFileFormat() == FileFormat.CSV) {
					// The comparison and the stored value both use the trimmed delimiter. For
					// example, " , " passes for CSV and is stored as ",".
					if (!params.delimiter.trim().equals(","))
						throw new Exception("Delimiter of CSV file can be set to comma only.");
				}
				descriptor.setDelimiter(params.delimiter.trim());
			}
			if (params.quoteSymbol != null)
				descriptor.setQuoteSymbol(params.quoteSymbol);
			if (params.quoteEscapeSymbol != null)
				descriptor.setQuoteEscapeSymbol(params.quoteEscapeSymbol);
			if (params.ignoreInnerQuotes != null)
				descriptor.setIgnoreInnerQuotes(params.ignoreInnerQuotes);
		}

		final String eventIdValue = (String) statement.getParameter("eventId").getValue(null);
		// Event ID and semantic type exist only on the typed RecordTypeDefinition, so other record
		// definitions are rejected.
		if (eventIdValue != null) {
			if (!(recordDefinition instanceof RecordTypeDefinition))
				throw new Exception("Event ID cannot be set for untyped record definition.");
			((RecordTypeDefinition) recordDefinition).setEventId(eventIdValue);
		}

		final String semanticTypeValue = (String) statement.getParameter("semanticType").getValue(null);
		if (semanticTypeValue != null) {
			if (!(recordDefinition instanceof RecordTypeDefinition))
				throw new Exception("Semantic type cannot be set for untyped record definition.");
			((RecordTypeDefinition) recordDefinition).setSemanticType(semanticTypeValue);
		}

		// Any field change requires exactly one record, and that record must be an
		// AbstractRecordTypeDefinition.
		if ((statement.existsBlock("FieldsBlockset") || statement.existsBlock("FieldsBlockadd")
				|| statement.existsSet("deleteFieldNames")) && (descriptor.getRecords() == null
						|| descriptor.getRecords().size() != 1
						|| !(descriptor.getRecords().get(0) instanceof AbstractRecordTypeDefinition)))
			throw new Exception("There should be only one record to change record fields.");

		if (statement.existsBlock("FieldsBlockset")) {
			// Errors are thrown as RuntimeException because the forEach lambda cannot throw a
			// checked exception. Lines before a failing line have already changed their fields in
			// memory.
			statement.getBlock("FieldsBlockset").getLines().forEach(line -> {
				RecordField field = recordDefinition.getField(line.getParameter("fieldName").getValue());
				if (field == null)
					throw new RuntimeException(
							"Field '" + line.getParameter("fieldName").getValue() + "' doesn't exist.");

				if (line.existsParameter("description"))
					field.setDescription((String) line.getParameter("description").getValue());
				// If a line carries both the trim and not-trim modifiers, the later check wins, so
				// false is kept. The same holds for NULLABLE over NOT_NULLABLE.
				if (line.existsModifier("TRIM_WHITESPACES_FIELD")) {
					field.setAutotrimWhitespaces(true);
				}
				if (line.existsModifier("NOT_TRIM_WHITESPACES_FIELD")) {
					field.setAutotrimWhitespaces(false);
				}
				if (line.existsModifier("NOT_NULLABLE"))
					field.setNullable(false);
				if (line.existsModifier("NULLABLE"))
					field.setNullable(true);

				String nullIndicatorFieldValue = (String) line.getParameter("NULL_INDICATOR_FIELD").getValue(null);
				if (nullIndicatorFieldValue != null)
					field.setNullIndicator(nullIndicatorFieldValue);

				if (line.existsParameter("format"))
					field.setFormat((String) line.getParameter("format").getValue());
				if (line.existsParameter("defaultValue"))
					field.setDefaultValue((String) line.getParameter("defaultValue").getValue());
				if (line.existsParameter("fieldType"))
					field.setDataType((String) line.getParameter("fieldType").getValue());
				// The spaths value is split on commas into the field's array.
				if (line.existsParameter("spaths"))
					field.setSpaths(StringUtils.split(line.getParameter("spaths").getValue(), ',').toArray(new String[0]));

				// A missing index defaults to -1. The indexes are used only for DELIMITED_REGEXP
				// descriptors. For example, start 3 and end 2 throws. If neither index is given,
				// both values are -1, the check passes, and -1 is stored for both.
				int startGroupIndex = line.getParameter("startIndex").getValue(-1);
				int endGroupIndex = line.getParameter("endIndex").getValue(-1);

				if (descriptor.getFileFormat() == FileFormat.DELIMITED_REGEXP) {
					if (endGroupIndex < startGroupIndex)
						throw new RuntimeException("Invalid start and group index specified.");

					field.setStart(startGroupIndex);
					field.setEnd(endGroupIndex);
				}
			});
		}

		if (statement.existsBlock("FieldsBlockadd")) {
			statement.getBlock("FieldsBlockadd").getLines().forEach(line -> {
				// The format check runs per line, so an empty add block passes for any format.
				if ((descriptor.getFileFormat() != FileFormat.CSV && descriptor.getFileFormat() != FileFormat.DELIMITED))
					throw new RuntimeException("Field can be added to CSV or Delimited file.");

				String fieldName = line.getParameter("fieldName").getValue();

				// Duplicate names are rejected, so each field name stays unique within the record.
				RecordField field = recordDefinition.getField(fieldName);
				if (field != null)
					throw new RuntimeException("Field '" + fieldName + "' already exists.");

				field = new RecordField();
				field.setFieldName(fieldName);

				// -1 means append at the end; any other value is the insert index.
				int afterFieldPosition = -1;

				String afterFieldName = line.getParameter("afterFieldName").getValue();
				// The position is one past the named field. For example, with fields [a, b, c],
				// AFTER FIELD a gives 0+1 = 1 and inserts between a and b. AFTER FIELD c gives 2+1
				// = 3, which equals the size, so the value becomes -1 and the field is appended.
				if (afterFieldName != null) {
					afterFieldPosition = recordDefinition.getRecordFieldPosition(afterFieldName);
					if (afterFieldPosition == -1)
						throw new RuntimeException("Field '" + afterFieldName + "' doesn't exist.");
					afterFieldPosition++;
					if (afterFieldPosition == recordDefinition.getFields().size())
						afterFieldPosition = -1;
				}

				if (line.existsParameter("description"))
					field.setDescription((String) line.getParameter("description").getValue());
				if (line.existsModifier("TRIM_WHITESPACES_FIELD")) {
					field.setAutotrimWhitespaces(true);
				}
				if (line.existsModifier("NOT_TRIM_WHITESPACES_FIELD")) {
					field.setAutotrimWhitespaces(false);
				}
				if (line.existsModifier("NOT_NULLABLE"))
					field.setNullable(false);
				if (line.existsModifier("NULLABLE"))
					field.setNullable(true);

				String nullIndicatorFieldValue = (String) line.getParameter("NULL_INDICATOR_FIELD").getValue(null);
				if (nullIndicatorFieldValue != null)
					field.setNullIndicator(nullIndicatorFieldValue);

				if (line.existsParameter("format"))
					field.setFormat((String) line.getParameter("format").getValue());
				if (line.existsParameter("defaultValue"))
					field.setDefaultValue((String) line.getParameter("defaultValue").getValue());
				if (line.existsParameter("fieldType"))
					field.setDataType((String) line.getParameter("fieldType").getValue());
				if (line.existsParameter("spaths"))
					field.setSpaths(StringUtils.split(line.getParameter("spaths").getValue(), ',').toArray(new String[0]));

				int startGroupIndex = line.getParameter("startIndex").getValue(-1);
				int endGroupIndex = line.getParameter("endIndex").getValue(-1);

				if (descriptor.getFileFormat() == FileFormat.DELIMITED_REGEXP) {
					if (startGroupIndex == -1 || endGroupIndex == -1)
						throw new RuntimeException(
								"Start and end group indexes should be specified for DELIMITED_REGEXP file.");

					if (startGroupIndex == -1)
						startGroupIndex = field.getStart();
					if (endGroupIndex == -1)
						endGroupIndex = field.getEnd();

					if (endGroupIndex < startGroupIndex)
						throw new RuntimeException("Invalid start and group index specified.");

					field.setStart(startGroupIndex);
					field.setEnd(endGroupIndex);
				}

				// The position was computed before this line's field was added. Lines are
				// processed in order, so each later line sees the fields added by the lines before
				// it.
				if (afterFieldPosition == -1)
					recordDefinition.addRecordField(field);
				else
					recordDefinition.addRecordField(afterFieldPosition, field);
			});
		}
		// Deletions run after the set and add blocks. A field added and deleted in the same
		// statement therefore ends up absent, while a SET line on it must still find it existing.
		StatementSetValue deleteFieldNamesSet = (StatementSetValue) statement.getSet("deleteFieldNames");
		if (deleteFieldNamesSet.isPresent()) {
			for (int i = 0; i < deleteFieldNamesSet.size(); i++) {
				final String deleteFieldName = deleteFieldNamesSet.getElement(i).<String>getParameter("deleteFieldName")
						.getValue();
				recordDefinition.deleteRecordField(deleteFieldName);
			}
		}

		// The save is reached only if no earlier step threw, so a failed statement is not
		// persisted.
		FileDescriptorRepositoryUtils.saveFileDescriptor(descriptorName, descriptor);

		return new SLResponse();
	}

	/**
	 * Carries the parsed DSL statement from convertDslToSl to invoke. invoke reads the
	 * package-private field directly.
	 */
	public static class Definition extends AbstractSLStatement {
		DSLStatement statement;

		public Definition(DSLStatement dslStatement) {
			super(NAME);
			statement = dslStatement;
		}
	}

}
