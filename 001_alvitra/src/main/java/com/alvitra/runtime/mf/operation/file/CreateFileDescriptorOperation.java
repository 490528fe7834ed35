/*
 * Implements the "create file descriptor" command, which defines how a CSV, DELIMITED or
 * DELIMITED_REGEXP file is parsed and stores that definition in the file descriptor repository
 * under a given name. The constructor builds the grammar, and convertDslToSl wraps the parsed
 * statement unchanged. invoke then reads the statement's modifiers and parameters and picks a
 * builder for the format. It adds exactly one record type, typed or untyped, and fills its fields
 * either from an explicit fields list or from a header read out of a file or a literal string.
 * Delimiter and quote options come from CreateSdoFromCsvOperation, which also supplies part of the
 * grammar.
 */
package com.alvitra.runtime.mf.operation.file;

import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorBuilder;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.mf.operation.edl.CreateSdoFromCsvOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.EventIdParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Operation for creating file descriptor definitions from a CSV/DELIMITED file header or a fields list
 *
 */
public class CreateFileDescriptorOperation extends AbstractFileDescriptorOperation {
    /**
     * Serves as both the syntax name and the statement name given to Definition, which ties a
     * parsed statement back to this operation.
     */
    public static final String NAME = "create file descriptor";

    public CreateFileDescriptorOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("CREATE FILE DESCRIPTOR").addActionParameter(new IdentifierParameter("DescriptorName"));

        // The format keyword (CSV, DELIMITED or DELIMITED_REGEXP) is followed by exactly one
        // source: FILE, HEADER or a FIELDS list. invoke tells them apart with existsModifier and
        // existsParameter calls on these names.
        syntax.addModifier(new ChoiceModifier("FROM_OR_TYPE_CHOICE")
                .addModifier(new CompoundModifier()
                    .addModifier(new Modifier("FROM"))
                    .addModifier(new ChoiceModifier().addPossibleValues("CSV", "DELIMITED", "DELIMITED_REGEXP"))
                    .addModifier(new ChoiceModifier("FileOrFieldsModifier")
                            .addModifier(new Modifier("FILE").addParameter(new SLFilePathParameter("filename")).setSyntaxHint(new SyntaxHint("  ", true)))
                            .addModifier(new Modifier("HEADER").addParameter(new StringParameter("header")).setSyntaxHint(new SyntaxHint("  ", true)))
                            .addModifier(createFieldsSyntax("FIELDS", "", null).setSyntaxHint(new SyntaxHint("  ", true)))
                    )
        ));

        // invoke reads startAtLine and endAtLine with a default of 0 when the modifier is omitted.
        syntax.addModifier(new Modifier("START AT LINE").addParameter(new IntegerParameter("line number").setName("startAtLine")).setRequired(false));
        syntax.addModifier(new Modifier("END AT LINE").addParameter(new IntegerParameter("line number").setName("endAtLine")).setRequired(false));
        syntax.addModifier(new Modifier("DESCRIPTION").addParameter(new StringParameter("description")).setRequired(false));
        // invoke only checks TRIM_WHITESPACES_DESC, so NOT TRIM WHITESPACES and omitting the
        // choice both give false.
        syntax.addModifier(new ChoiceModifier("TRIM_WHITESPACES_CHOICE").addModifier(new Modifier("TRIM WHITESPACES").setName("TRIM_WHITESPACES_DESC")).addModifier(new Modifier("NOT TRIM WHITESPACES").setName("NOT_TRIM_WHITESPACES_DESC")).setRequired(false));
        syntax.addModifier(new Modifier("NULL INDICATOR").setName("NULL_INDICATOR_DESC_M").addParameter(new StringParameter("null indicator").setName("NULL_INDICATOR_DESC")).setRequired(false));
        syntax.addModifier(new Modifier("LINES DELIMITER").setName("LINES_DELIMITER_M").addParameter(new StringParameter("lines delimiter").setName("LINES_DELIMITER_DESC")).setRequired(false));
        // The grammar leaves this optional, but invoke throws for DELIMITED_REGEXP when no regexp
        // is given. Parentheses delimit the expression.
        syntax.addModifier(new Modifier("LINE REGEXP").setName("LINE_REGEXP").addParameter(new ExpressionParameter("regexp", '(', ')')).setRequired(false));

        // Exactly one branch is required. The typed branch needs both an event id and a semantic
        // type, while the untyped branch is detected in invoke through the "UNTYPED" modifier.
        syntax.addModifier(new ChoiceModifier("TypedOrUntyped").setRequired(true)
                .addModifier(new CompoundModifier("TypedPropertiesModifier")
                        .addModifier(new Modifier("RECORD EVENT ID").addParameter(new EventIdParameter("eventId")).setRequired(true))
                        .addModifier(new Modifier("RECORD SEMANTIC TYPE").addParameter(new IdentifierParameter("semanticType")).setRequired(true))
                )
                .addModifier(new CompoundModifier("UntypedPropertiesModifier")
                        .addModifier(new Modifier("UNTYPED RECORD", "UNTYPED"))
                        .addModifier(new Modifier("FIELD TYPES").addParameter(new SetParameter("typesset")
                                .addParameter(new StringParameter("fieldName"))
                                .addParameter(new StringParameter("fieldType"))).setRequired(false))
        ));

        syntax.addModifier(new Modifier("RECORD DESCRIPTION").addParameter(new StringParameter("description").setName("recordDescription")).setRequired(false));

        // Adds the shared header-line and delimiter modifiers that parseDelimitedFileParameters
        // later reads back.
        CreateSdoFromCsvOperation.appendHeaderAtLineDelimiterModifier(syntax, true);

        syntax.setDescription("Creates file descriptor based on header of specified CSV or DELIMITED file or on fields list.\n\n"
                + " Parameters:\n"
                + "   from {csv | delimited | delimited_regexp} - Specifies type of file and resulting file descriptor.\n"
                + "   file '<filename>'                  - Specifies file with header.\n"
                + "   header '<header>'                  - Specifies header line.\n"
                + getFieldsDescription()
                + "   start at line <line number>        - Specifies the line number where csv data starts. First line is 1.\n"
                + "   end at line <line number>          - Specifies the line number where csv data ends. 0 means until the file ends.\n"
                + "   description <description>          - File descriptor description.\n"
                + "   trim whitespaces                   - Trim whitespaces for delimited file. By default don't trim.\n"
                + "   null indicator                     - String value to treat as null. If empty string then empty strings are treated as null.\n"
                + "   record event id [eventId]          - Event id of the record.\n"
                + "   record semantic type <type>        - Semantic type of the record.\n"
                + "   untyped record                     - Untyped record type.\n"
                + "   field types('<name>' '<type>',...) - Types map for fields, if not specified default type is string. Field types are dataspace types.\n"
                + "   record description <desc>          - Description of the record.\n"
                + "   line regexp (regexp)               - Line regular expression for DELIMITED_REGEXP file.\n"
                + CreateSdoFromCsvOperation.getHeaderAtLineDelimiterModifierDescription(true)
        );

        // In this example, the field "message" maps to regexp group 2 for both the start and the
        // end group index.
        syntax.setExamples("create file descriptor MyDescriptor from delimited_regexp fields('message' start group index 2 end group index 2) line regexp (([^\\t.]+)\\t(.*)) untyped record");
    }

    /**
     * Public so that other commands reusing createFieldsSyntax can also reuse its help text.
     */
    public static String getFieldsDescription() {
        return "   fields                             - Specifies fields list.\n" +
               "      'fieldName'                     - Specifies field name. If it is typed record, field name should be one of semantic type fields.\n" +
               "      description '<description>'     - Specifies field description.\n" +
               "      trim whitespaces                - Trim whitespaces for delimited file. By default don't trim.\n" +
               "      not nullable                    - Specifies field is not nullable. By default is nullable.\n" +
               "      format '<format>'               - Specifies field format. Applicable for date/time types only and specifies the format for date/time in java format.\n" +
               "                                        See date.fromString description.\n" +
               "      default value '<defaultValue>'  - Specifies field default value.\n" +
               "      spaths '<spaths>'               - Specifies field spaths delimited by coma. If not specified spath will be set to //<fieldName>. If empty spath will not be set.\n" +
               "      type '<fieldType>'              - Specifies field type. Should be valid dataspace type.\n" +
               "                                        Can be set for untyped records only. For typed records type will be defined from semantic type.\n" +
               "      start group index <index>       - Specifies start regexp group index, for DELIMITED_REGEXP file format.\n" +
               "      end group index <index>         - Specifies end regexp group index exclusive, for DELIMITED_REGEXP file format.\n";
    }

    /**
     * Builds the grammar "<modifier> ( fieldline, ... )", where each line is a field name followed
     * by optional per-field modifiers. postfix is appended to the block, repeatable and compound
     * names so that two field lists in one grammar stay distinct. For example, postfix "2" yields
     * FieldsBlock2, fieldline2 and fieldscompound2. This class passes "", so invoke looks up the
     * block "FieldsBlock". additionModifierToBlock, when not null, is added to every field line.
     */
    public static CompoundModifier createFieldsSyntax(String modifier, String postfix, Modifier additionModifierToBlock) throws RuntimeException {
        BlockModifier block = new BlockModifier("", "FieldsBlock" + postfix);
        CompoundModifier field = new CompoundModifier();

        // The field name is the only item of a field line that is not marked optional.
        field.addParameter(new StringParameter("fieldName"));
        field.addModifier(new Modifier("DESCRIPTION").addParameter(new StringParameter("description")).setRequired(false));
        field.addModifier(new ChoiceModifier("TRIM_WHITESPACES_CHOICE_FIELD").addModifier(new Modifier("TRIM WHITESPACES").setName("TRIM_WHITESPACES_FIELD")).addModifier(new Modifier("NOT TRIM WHITESPACES").setName("NOT_TRIM_WHITESPACES_FIELD")).setRequired(false));
        field.addModifier(new ChoiceModifier("NULLABLE_CHOICE").addModifier(new Modifier("NOT NULLABLE").setName("NOT_NULLABLE")).addModifier(new Modifier("NULLABLE").setName("NULLABLE")).setRequired(false));
        field.addModifier(new Modifier("NULL INDICATOR").setName("NULL_INDICATOR_FIELD_M").addParameter(new StringParameter("null indicator").setName("NULL_INDICATOR_FIELD")).setRequired(false));
        field.addModifier(new Modifier("FORMAT").addParameter(new StringParameter("format")).setRequired(false));
        field.addModifier(new Modifier("DEFAULT VALUE").addParameter(new StringParameter("defaultValue")).setRequired(false));
        field.addModifier(new Modifier("SPATHS").addParameter(new StringParameter("spaths delimited by coma").setName("spaths")).setRequired(false));
        field.addModifier(new Modifier("TYPE").addParameter(new StringParameter("fieldType")).setRequired(false));
        // The grammar makes both group indexes optional, but invoke requires them for
        // DELIMITED_REGEXP and ignores them for the other formats.
        field.addModifier(new Modifier("START GROUP INDEX").addParameter(new IntegerParameter("startIndex")).setRequired(false));
        field.addModifier(new Modifier("END GROUP INDEX").addParameter(new IntegerParameter("endIndex")).setRequired(false));

        if (additionModifierToBlock != null) {
            field.addModifier(additionModifierToBlock);
        }
        block.addModifier(new RepeatableModifier("fieldline" + postfix).addModifier(field).setSyntaxHint(new SyntaxHint("    ", true)));

        return new CompoundModifier("fieldscompound" + postfix)
                .addModifier(new Modifier(modifier))
                .addModifier(block);
    }

    /**
     * All interpretation is deferred to invoke, which reads everything it needs from this retained
     * statement.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement lastDefinition, MFSession session, long timeout) throws Exception {
        // This cast holds because convertDslToSl always produces this Definition type.
        DSLStatement statement = ((Definition) lastDefinition).statement;
        CreateSdoFromCsvOperation.DelimitedFileParameters parameters = null;
        // parameters stays null for DELIMITED_REGEXP. Every later read of it sits in the CSV or
        // DELIMITED branches or on the header path, and that path throws for DELIMITED_REGEXP
        // before touching parameters.
        if (!statement.existsModifier("DELIMITED_REGEXP")) {
            parameters = CreateSdoFromCsvOperation.parseDelimitedFileParameters(statement, false);
        }

        FileDescriptorBuilder builder;
        // CSV accepts only a comma delimiter and a double-quote symbol, and any other value is
        // rejected. The escape symbol and the inner-quote handling still pass through.
        if (statement.existsModifier("CSV")) {
            if (!",".equals(parameters.delimiter)) {
                throw new Exception("Invalid delimiter " + parameters.delimiter + " for CSV file.");
            }
            if ('"' != parameters.quoteSymbol) {
                throw new Exception("Invalid quote symbol " + parameters.quoteSymbol + " for CSV file.");
            }
            builder = FileDescriptorBuilder.csv()
                    .setStartAtLine(statement.getParameter("startAtLine").getValue(0))
                    .setEndAtLine(statement.getParameter("endAtLine").getValue(0))
                    .setDescription(statement.getParameter("description").getValue(""))
                    .setTrimWhitespaces(statement.existsModifier("TRIM_WHITESPACES_DESC"))
                    .setNullIndicator(statement.getParameter("NULL_INDICATOR_DESC").getValue(null))
                    .setLinesDelimiter(statement.getParameter("LINES_DELIMITER_DESC").getValue(null))
                    .setQuoteEscapeSymbol(parameters.quoteEscapeSymbol)
                    .setIgnoreInnerQuotes(parameters.ignoreInnerQuotes);
        } else if (statement.existsModifier("DELIMITED")) {
            // For DELIMITED, a quote or escape symbol that was not given is passed as 0, and
            // ignoreInnerQuotes defaults to false.
            builder = FileDescriptorBuilder.delimited()
                    .setDelimiter(parameters.delimiter)
                    .setQuoteSymbol(parameters.quoteSymbol != null ? parameters.quoteSymbol : 0)
                    .setQuoteEscapeSymbol(parameters.quoteEscapeSymbol != null ? parameters.quoteEscapeSymbol : 0)
                    .setIgnoreInnerQuotes(parameters.ignoreInnerQuotes != null ? parameters.ignoreInnerQuotes : false)
                    .setStartAtLine(statement.getParameter("startAtLine").getValue(0))
                    .setEndAtLine(statement.getParameter("endAtLine").getValue(0))
                    .setDescription(statement.getParameter("description").getValue(""))
                    .setTrimWhitespaces(statement.existsModifier("TRIM_WHITESPACES_DESC"))
                    .setNullIndicator(statement.getParameter("NULL_INDICATOR_DESC").getValue(null))
                    .setLinesDelimiter(statement.getParameter("LINES_DELIMITER_DESC").getValue(null));
        } else if (statement.existsModifier("DELIMITED_REGEXP")) {
            builder = FileDescriptorBuilder.delimitedRegexp()
                    .setStartAtLine(statement.getParameter("startAtLine").getValue(0))
                    .setEndAtLine(statement.getParameter("endAtLine").getValue(0))
                    .setDescription(statement.getParameter("description").getValue(""))
                    .setTrimWhitespaces(statement.existsModifier("TRIM_WHITESPACES_DESC"))
                    .setNullIndicator(statement.getParameter("NULL_INDICATOR_DESC").getValue(null))
                    .setLinesDelimiter(statement.getParameter("LINES_DELIMITER_DESC").getValue(null))
                    .setRegexp(statement.getParameter("regexp").getValue(null));
            // The missing-regexp check comes after the builder is set up, but it still throws
            // before any record or field is added.
            if (statement.getParameter("regexp").getValue(null) == null) {
                throw new Exception("Line regular expression should be set for DELIMITED_REGEXP file.");
            }
        } else {
            // Reached when none of the three format modifiers is present in the statement.
            throw new Exception("Invalid file format.");
        }

        // The record builder's concrete type decides the defaults later: untyped records get the
        // "string" type, and typed records get "//name" spaths.
        FileDescriptorBuilder.AbstractRecordTypeDefinitionBuilder recordBuilder = null;
        if (statement.existsModifier("UNTYPED")) {
            recordBuilder = builder.untypedRecordTypeDefinition();
        } else {
            recordBuilder = builder.recordTypeDefinition()
                    .setEventId(statement.getParameter("eventId").getValue())
                    .setSemanticType(statement.getParameter("semanticType").getValue());
        }
        // The record description defaults to an empty string when RECORD DESCRIPTION is omitted.
        recordBuilder.setDescription(statement.getParameter("recordDescription").getValue(""));

        // An explicit fields list takes precedence. Otherwise the fields are derived from a header
        // line.
        if (statement.existsBlock("FieldsBlock")) {
            // recordBuilder is assigned on two paths, so it is not effectively final. This copy
            // lets the lambda capture it.
            FileDescriptorBuilder.AbstractRecordTypeDefinitionBuilder finalRecordBuilder = recordBuilder;
            statement.getBlock("FieldsBlock").getLines().forEach(line -> {
                FileDescriptorBuilder.AbstractRecordFieldBuilder recordFieldBuilder = finalRecordBuilder.recordField();
                recordFieldBuilder.setFieldName(line.getParameter("fieldName").getValue());

                if (line.existsParameter("description")) {
                    recordFieldBuilder.setDescription(line.getParameter("description").getValue());
                }
                if (line.existsParameter("format")) {
                    recordFieldBuilder.setFormat(line.getParameter("format").getValue());
                }
                // The field-level trim flag is set only when stated explicitly, so a field without
                // either modifier leaves it untouched.
                if (line.existsModifier("TRIM_WHITESPACES_FIELD")) {
                    recordFieldBuilder.setTrimWhitespaces(true);
                } else if (line.existsModifier("NOT_TRIM_WHITESPACES_FIELD")) {
                    recordFieldBuilder.setTrimWhitespaces(false);
                }
                // Fields are nullable unless NOT NULLABLE is given, since the NULLABLE keyword and
                // an absent choice both give true.
                recordFieldBuilder.setNullable(!line.existsModifier("NOT_NULLABLE"));
                recordFieldBuilder.setNullIndicator(line.getParameter("NULL_INDICATOR_FIELD").getValue(null));

                if (line.existsParameter("defaultValue")) {
                    recordFieldBuilder.setDefaultValue(line.getParameter("defaultValue").getValue());
                }
                // An explicit type always wins. Untyped records fall back to "string", while typed
                // records leave the type unset.
                if (line.existsParameter("fieldType")) {
                    recordFieldBuilder.setDataType(line.getParameter("fieldType").getValue());
                } else if (finalRecordBuilder instanceof FileDescriptorBuilder.UntypedRecordTypeDefinitionBuilder) {
                    recordFieldBuilder.setDataType("string");
                }
                // Spaths are split on commas, so 'a,b' becomes ["a", "b"]. Without SPATHS, a typed
                // record field named price gets "//price", and an untyped field gets none.
                if (line.existsParameter("spaths")) {
                    recordFieldBuilder.setSpaths(StringUtils.split(line.getParameter("spaths").getValue(), ',').toArray(new String[0]));
                } else if (finalRecordBuilder instanceof FileDescriptorBuilder.RecordTypeDefinitionBuilder) {
                    recordFieldBuilder.setSpaths(new String[] {"//" + line.getParameter("fieldName").getValue()});
                }
                // -1 marks an index that was not given. For DELIMITED_REGEXP, both indexes must be
                // present and end must not be below start, so start 2 with end 2 passes and start
                // 3 with end 2 throws. RuntimeException is used because the forEach lambda cannot
                // throw checked exceptions.
                int startGroupIndex = line.getParameter("startIndex").getValue(-1);
                int endGroupIndex = line.getParameter("endIndex").getValue(-1);
                if (statement.existsModifier("DELIMITED_REGEXP")) {
                    if (startGroupIndex == -1 || endGroupIndex == -1) {
                        throw new RuntimeException("Start and end group indexes should be specified for DELIMITED_REGEXP file.");
                    }
                    if (endGroupIndex < startGroupIndex) {
                        throw new RuntimeException("Invalid start and group index specified.");
                    }
                    recordFieldBuilder.setStart(startGroupIndex);
                    recordFieldBuilder.setEnd(endGroupIndex);
                }
                // add registers the finished field with the record builder, in block order.
                recordFieldBuilder.add();

            });
        } else {
            // This check must stay ahead of the header path, which dereferences parameters, and
            // parameters is null for DELIMITED_REGEXP.
            if (statement.existsModifier("DELIMITED_REGEXP")) {
                throw new Exception("File of format DELIMITED_REGEXP cannot be created from sample file.");
            }
            InputStream inputStream = null;
            try {
                if (statement.existsParameter("filename")) {
                    // The file is resolved through the session and opened explicitly before it is
                    // read.
                    inputStream = new SLFileUtilsFactory().create(session, statement.getParameter("filename").getValue()).createSLFileInputStream();
                    ((SLFileInputStream) inputStream).open();
                } else if (statement.existsParameter("header")) {
                    // The header string is encoded with the platform default charset.
                    // headerLineNumber is forced to 1 because that string is the stream's only
                    // line, overriding any parsed value.
                    inputStream = new ByteArrayInputStream(statement.getParameter("header").getValue().getBytes());
                    parameters.headerLineNumber = 1;
                } else {
                    throw new Exception("No one of filename, header or fields specified.");
                }

                // Reads the header line through a buffered wrapper and adds one field per column
                // to recordBuilder, applying the FIELD TYPES map, which is null when that modifier
                // is absent.
                FileDescriptorBuilder.RecordTypeDefinitionBuilderForDescriptorHelper.autobuildFromHeaderFile(new BufferedInputStream(inputStream),
                        parameters.headerLineNumber, typesSetToMap(statement), recordBuilder);
            } finally {
                // The stream is closed even when reading the header throws. The header branch's
                // in-memory stream needs no closing, but it is handled the same way.
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        // Exactly one record type is added to each descriptor this command creates.
        builder.addRecord(recordBuilder.build());

        FileDescriptor descriptor = builder.build();
        String descriptorName = statement.getParameter("DescriptorName").getValue();
        // The name is checked only after the whole descriptor is built, so an invalid statement or
        // unreadable file fails first. An existing name is rejected rather than overwritten.
        if (FileDescriptorRepositoryUtils.existsFileDescriptor(descriptorName)) {
            throw new Exception("File descriptor with name '" + descriptorName + "' already exist.");
        }
        FileDescriptorRepositoryUtils.saveFileDescriptor(descriptorName, descriptor);

        return new SLResponse();
    }

    /**
     * Returns null, not an empty map, when FIELD TYPES is absent. Repeated field names keep the
     * last type, so ('a' 'int', 'a' 'long') maps a to long.
     */
    private Map<String, String> typesSetToMap(DSLStatement statement) {
        Map<String, String> typesMap = null;
        if (statement.existsSet("typesset")) {
            typesMap = new HashMap<>();
            StatementSetValue typesSet = statement.getSet("typesset");
            for (int i = 0; i < typesSet.size(); i++) {
                typesMap.put(typesSet.getElement(i).getParameter("fieldName").getValue(), typesSet.getElement(i).getParameter("fieldType").getValue());
            }
        }
        return typesMap;
    }

    /**
     * Carries the parsed statement from convertDslToSl to invoke. The package-private field is
     * read directly by invoke.
     */
    public static class Definition extends  AbstractSLStatement {
        DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }
    }
}
