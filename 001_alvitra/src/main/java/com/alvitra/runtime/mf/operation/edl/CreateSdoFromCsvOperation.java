/*
 * Defines the DSL statement that builds an EDL SDO definition from the header line of a CSV or
 * delimited text file. The constructor registers the syntax under NAME. fillDSLSyntax adds the
 * CSV/DELIMITED choice and its modifiers, and createSyntaxDescription assembles the matching help
 * text in the same order. At run time onCreateParser reads the delimiter, quote and header-line
 * settings through parseDelimitedFileParameters and uses them to configure a
 * DelimitedFileHeaderParser. parseDelimitedFileParameters is public and static, and a flag lets a
 * caller skip the CSV and delimiter defaults.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.lib.file.DelimitedFileHeaderParser;
import com.alvitra.omf.xsd.Parser;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoOperation.CreateSdoAfterBodyParameters;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * The helpers called without qualification below, such as appendFileModifier and
 * getTypesModifierDescription, are neither defined here nor statically imported, so they come from
 * the superclass chain.
 */
public class CreateSdoFromCsvOperation extends AbstractCreateSdoFromXsdXmlOperation {
    public static final String NAME = "create sdo from csv";

    public CreateSdoFromCsvOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setDescription("Creates EDL statement for SDO object based on provided CSV or DELIMITED file.\n" +
                "File should contain a header line with delimited field names.\n" +
                "By default assumed that this header line placed at the first line and all fields have type string.\n" +
                "For CSV file default delimiter is comma(,) and default quote is double quotes(\").\n" +
                "For delimited files delimiter should be set manually.");
        // The examples show the rule that parseDelimitedFileParameters enforces: a CSV statement
        // needs no delimiter, while a delimited statement must set one.
        this.syntax.setExamples("create sdo from csv file 'C:\\test.csv'\n" +
                "save @ 'c:\\output.edl'\n" +
                "build\n" +
                "types('//price' int)\n" +
                "namespace sample.namespace\n" +
                "replace archive sample.jar\n" +
                "replace package sample\n" +
                "\n" +
                "create sdo from delimited file 'C:\\test.txt'\n" +
                "save @ 'c:\\output.edl'\n" +
                "build\n" +
                "header at line 2\n" +
                "delimiter ';'\n" +
                "types('//price' int)\n" +
                "namespace sample.namespace\n" +
                "replace archive sample.jar\n" +
                "replace package sample");
    }


    /**
     * Registers the SDO NAME modifier, whose identifier is stored under the parameter name
     * SdoName; onCreateParser reads it back under that name.
     */
    private static void appendSdoNameModifier(DSLStatementSyntax dslStatementSyntax) {
        dslStatementSyntax.addModifier(new Modifier("SDO NAME").addParameter(new IdentifierParameter("name")
                .setName("SdoName")
        ));
    }

    /**
     * Adds the delimiter, quote and inner-quote modifiers, all optional, and adds HEADER AT LINE
     * only when the flag is true. The names given here (headerAtLine, delimiter, quoteSymbol,
     * quoteEscapeSymbol, ignoreInnerQuotes, notIgnoreInnerQuotes) are the keys
     * parseDelimitedFileParameters looks up, so renaming one here needs the same change there.
     */
    public static void appendHeaderAtLineDelimiterModifier(DSLStatementSyntax dslStatementSyntax, boolean headerLineNumberRequired) {
        if (headerLineNumberRequired)
            dslStatementSyntax.addModifier(new Modifier("HEADER AT LINE").addParameter(new IntegerParameter("line number")
                    .setName("headerAtLine")).setRequired(false));

        dslStatementSyntax.addModifier(new Modifier("DELIMITER").addParameter(new StringParameter("delimiter")).setRequired(false));
        dslStatementSyntax.addModifier(new Modifier("QUOTE").addParameter(new StringParameter("quoteSymbol")).setRequired(false));
        dslStatementSyntax.addModifier(new Modifier("QUOTE ESCAPE").addParameter(new StringParameter("quoteEscapeSymbol")).setRequired(false));
        // IGNORE INNER QUOTES and NOT IGNORE INNER QUOTES are separate flag modifiers. If a
        // statement carries both, parseDelimitedFileParameters checks the negative one last, so it
        // wins.
        dslStatementSyntax.addModifier(new Modifier("IGNORE INNER QUOTES").setName("ignoreInnerQuotes").setRequired(false));
        dslStatementSyntax.addModifier(new Modifier("NOT IGNORE INNER QUOTES").setName("notIgnoreInnerQuotes").setRequired(false));
    }

    private static String getSdoNameModifierDescription() {
        return "   sdo name <name>               - Name of result SDO.\n";
    }

    /**
     * Pass the same flag here as to appendHeaderAtLineDelimiterModifier, so that the header-line
     * entry appears in the help only when that modifier exists.
     */
    public static String getHeaderAtLineDelimiterModifierDescription(boolean headerLineNumberRequired) {
        String description = "";
        if (headerLineNumberRequired)
            description += "   header at line <line number>  - Header line number. Default 1.\n";

        description += "   lines delimiter '<delimiter>' - Delimiter between lines.\n" +
                "   delimiter '<delimiter>'       - Delimiter between field names.\n" +
                "   quote '<quote symbol>'        - Quote symbol.\n" +
                "   quote scape '<quote symbol>'  - Quote escape symbol, use empty value to unset.\n" +
                "   ignore inner quotes           - Ignore inner quotes in lines like \" first value with \"inner quotes\"\",\"seconds value\".\n";

        return description;
    }


    @Override
    protected void fillDSLSyntax() {
        // The CSV/DELIMITED choice is kept in the definition, and parseDelimitedFileParameters
        // later tests for the CSV modifier to decide which defaults apply.
        this.syntax.setAction("CREATE SDO FROM").
                setPredicate(new ChoiceModifier().addPossibleValues("CSV", "DELIMITED").setIncludeToDefinition(true));
        appendFileModifier(syntax);
        appendSaveBuildModifier(syntax);
        appendSdoNameModifier(syntax);
        // true enables the header-line modifier; createSyntaxDescription passes true as well, so
        // syntax and help stay aligned.
        appendHeaderAtLineDelimiterModifier(syntax, true);
        appendTypesModifier(syntax);
        appendAliasesModifier(syntax);
        CreateSdoAfterBodyParameters.addAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        // Lists the parameter descriptions in the same order in which fillDSLSyntax registers the
        // modifiers.
        return "Parameters:\n\n" +
                getFileModifierDescription("CSV") +
                getSaveBuildModifierDescription() +
                getSdoNameModifierDescription() +
                getHeaderAtLineDelimiterModifierDescription(true) +
                getTypesModifierDescription() +
                getAliasesModifierDescription() +
                CreateSdoAfterBodyParameters.getAfterBodyModifiersDescription();
    }


    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Wraps the parsed statement in a Definition labelled with NAME, as the other create sdo
        // from operations do.
        return new Definition(NAME, dslStatement);
    }

    @Override
    protected Parser onCreateParser(DSLStatement parsedStatement) throws Exception {
        // withoutDefaults is false here. A CSV statement therefore gets double quote as both quote
        // and escape, and a delimited statement without a delimiter throws before any parser is
        // built.
        DelimitedFileParameters parameters = parseDelimitedFileParameters(parsedStatement, false);

        DelimitedFileHeaderParser parser = new DelimitedFileHeaderParser();
        parser.setSdoName(parsedStatement.getParameter("SdoName").getValue());
        parser.setDelimiter(parameters.delimiter);
        // A null quote or escape means none was set, for example on a delimited file with no quote
        // modifier, and is passed on as '\0'. An explicit empty quote string is also stored as
        // '\0', so both cases reach the parser the same way.
        parser.setQuoteSymbol((parameters.quoteSymbol != null) ? parameters.quoteSymbol : '\0');
        parser.setQuoteEscapeSymbol((parameters.quoteEscapeSymbol != null) ? parameters.quoteEscapeSymbol : '\0');
        parser.setHeaderLineNumber(parameters.headerLineNumber);

        return parser;
    }

    /**
     * Holds the settings collected from a statement. A null Character or Boolean means the setting
     * was not specified; headerLineNumber starts at 1 and delimiter at a comma.
     */
    public static class DelimitedFileParameters {
        public int headerLineNumber = 1;
        public String delimiter = ",";
        public Character quoteSymbol = null;
        public Character quoteEscapeSymbol = null;
        public Boolean ignoreInnerQuotes = null;
    }

    /**
     * Builds DelimitedFileParameters from the statement, validating each modifier and throwing a
     * plain Exception with a user-facing message on bad input. When withoutDefaults is true, only
     * explicit values overwrite the field defaults, so an absent delimiter still falls back to a
     * comma.
     */
    public static DelimitedFileParameters parseDelimitedFileParameters(DSLStatement dslStatement, boolean withoutDefaults) throws Exception {
        DelimitedFileParameters result = new DelimitedFileParameters();

        boolean isCsv = dslStatement.getModifier("CSV").isPresent();

        if (isCsv && !withoutDefaults) {
            result.delimiter = ",";
            result.quoteSymbol = '"';
            result.quoteEscapeSymbol = '"';
            result.ignoreInnerQuotes = false;
        }

        if (dslStatement.getParameter("delimiter").isPresent()) {
            result.delimiter = dslStatement.getParameter("delimiter").getValue();

            // Only the empty string is rejected; a multi-character value such as '::' is kept as
            // given.
            if (result.delimiter.length() == 0)
                throw new Exception("Delimiter should be not empty.");
        } else {
            // Reached when no delimiter was given. CSV keeps the comma, and a delimited file fails
            // unless withoutDefaults is true, in which case the comma field default remains.
            if (!isCsv && !withoutDefaults) {
                throw new Exception("Delimiter should be set for delimited file.");
            }
        }

        if (dslStatement.getParameter("quoteSymbol").isPresent()) {
            String quote = dslStatement.getParameter("quoteSymbol").getValue();
            // For CSV the only accepted value is a double quote, so the empty and multi-character
            // branches below apply only to delimited files. There, quote '' stores '\0' and quote
            // 'ab' throws.
            if (isCsv && !quote.equals("\""))
                throw new Exception("Quote symbol cannot be changed for CSV file descriptor.");
            if (quote.length() == 0)
                result.quoteSymbol = '\0';
            else if (quote.length() == 1)
                result.quoteSymbol = quote.charAt(0);
            else
                throw new Exception("Quote should be empty or consist of one symbol.");

        }

        if (dslStatement.getParameter("quoteEscapeSymbol").isPresent()) {
            String quoteEscape = dslStatement.getParameter("quoteEscapeSymbol").getValue();
            // CSV accepts either an empty escape, stored as '\0' to unset it, or a double quote. A
            // delimited file accepts any single character or an empty value.
            if (isCsv && !quoteEscape.equals("") && !quoteEscape.equals("\""))
                throw new Exception("Quote escape symbol cannot be changed for CSV file descriptor. Can be only \" or unset.");
            if (quoteEscape.length() == 0)
                result.quoteEscapeSymbol = '\0';
            else if (quoteEscape.length() == 1)
                result.quoteEscapeSymbol = quoteEscape.charAt(0);
            else
                throw new Exception("Quote escape should consist of one symbol.");
        }

        // When neither flag is present, the value stays null for a delimited file and stays false
        // from the CSV defaults.
        if (dslStatement.getModifier("ignoreInnerQuotes").isPresent())
            result.ignoreInnerQuotes = true;

        if (dslStatement.getModifier("notIgnoreInnerQuotes").isPresent())
            result.ignoreInnerQuotes = false;

        if (dslStatement.getParameter("headerAtLine").isPresent()) {
            // Integer.valueOf throws NumberFormatException for non-numeric text; otherwise the
            // number replaces the default of 1 as given.
            result.headerLineNumber = Integer.valueOf(dslStatement.getParameter("headerAtLine").getValue());
        }

        return result;
    }


}
