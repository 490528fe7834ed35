/*
 * Parses one field declaration per readLine call into a DataField tree. A declaration is a data
 * type, a field name, an optional array size, an optional default value, and modifiers up to a
 * semicolon or the end of input. readDataType recurses for list and map element types, and a level
 * counter restricts precision and entry-typed maps to the outer levels. Default, domain and range
 * values all go through readAndValidateValueForType, which joins signs, converts hex, rebuilds
 * enum references and checks that the value converts with the field's Type. In completion mode
 * each step records SyntaxSuggestion hints where the input ends, and readLine turns any recorded
 * hint into a ParserCompletionException instead of storing the field.
 */
package com.alvitra.runtime.mf.operation.edl.parser;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.EDLException;
import com.alvitra.runtime.mf.operation.edl.EnumDataField;
import com.alvitra.runtime.mf.operation.edl.ListDataField;
import com.alvitra.runtime.mf.operation.edl.MapDataField;
import com.alvitra.runtime.mf.operation.edl.SimpleDataField;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.types.EnumType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.Token;
import com.alvitra.tools.lexer.TokenType;
import com.alvitra.tools.parser.ParserCompletionException;
import com.alvitra.tools.parser.ParserException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inherits the lexer, the isCompleteMode flag, suggestion storage and helpers such as readLiteral,
 * readInt, readTokenOrComplete, parserException and unexpectedToken. The lexer's current token is
 * the shared cursor: readDataType and the readers it calls leave it on the first token after the
 * type they parsed, which is where readLine expects the field name.
 */
public class SdoBodyParser extends AbstractSdoParser {

    public static final String XML_IMPLICIT_COLLECTION = "xml-implicit-collection";
    public static final String JSON_SUPPRESS_GENERIC_TYPE = "json-suppress-generic-type";
    public static final String XML_ATTRIBUTE = "xml-attribute";
    /**
     * Resolution context built over the RuntimeContext singleton. The type completers and
     * TypeFactory.createType both use it, so a literal type name is resolved against the same
     * runtime when suggesting and when parsing.
     */
    private TriggerFunctionParserContext context =
            new TriggerFunctionParserContextImpl(RuntimeContext.getInstance());

    public SdoBodyParser() throws ParserException {
    }

    /**
     * Order matters. The name is set before the second readArrayModifiers call so that call can
     * copy it onto the wrapping ListDataField. The default value is read after that wrapping, so a
     * field declared as an array takes a bracketed list default. A field that ends with pending
     * suggestions is never added to lines.
     */
    @Override
    protected void readLine(List<DataField> lines) throws ParserException, LexerException {
        // read data type
        DataField dataField = readDataType(0);

        // read field name
        if (isCompleteMode && lexer.isBufferEnd()) {
            // Nothing follows the type yet, so only a placeholder can be offered and parsing stops
            // at the name position.
            addSuggestion(new SyntaxSuggestion(null, "<field name>"));
            throw new ParserCompletionException();
        }
        dataField.setName(readLiteral());

        // read array length
        dataField = readArrayModifiers(dataField);

        // read default value
        readDefaultValue(dataField);

        // read modifiers
        readModifiers(dataField);
        // The steps above record suggestions without stopping, since the prefix completers run
        // with throwException(false). Here any recorded suggestion ends the parse before the field
        // is stored.
        if (isSuggestionsNotEmpty()) {
            throw new ParserCompletionException();
        }

        lines.add(dataField);
    }

    /**
     * Reads any type, including the list and map forms, and recurses with level + 1 for element
     * and value types. Level 0 is the field's own type. Deeper levels forbid entry-typed maps, and
     * levels beyond 1 forbid precision.
     */
    private DataField readDataType(int level) throws ParserException, LexerException {
        // Offers type completions before the token is examined. onlySimple(false) is used here,
        // whereas readSimpleDataType completes only simple types.
        new PrefixParserCompleter()
                .completers(new SdoTypeCompleter(context).onlySimple(false).onlySdoTypes(true))
                .spaceFirst(false).withRead(false).throwException(false).complete();

        Token<SdoBodyTokenType> token = lexer.getCurrentToken();
        // A common-token literal names a type, such as an enum, and goes through
        // readSimpleDataType's TypeFactory lookup. Any other common token cannot start a type.
        if (token.isCommon()) {
            if (lexer.isCurrentToken(CommonTokenType.LITERAL)) {
                return readSimpleDataTypeWithArrays(level);
            }
            throw unexpectedToken();
        }
        switch(token.getCustomType()) {
            case INT:
            case INTEGER:
            case SHORT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BYTE:
            case BIGINT:
            case BIGINTEGER:
            case BIGDECIMAL:
            case STRING:
            case BOOLEAN:
            case CHAR:
            case DATE:
            case SQL_DATE:
            case SQL_TIMESTAMP:
            case OBJECT:
            case EVENT:
                return readSimpleDataTypeWithArrays(level);
            // Grammar: list(<element type> [alias <name>] [strict-case] [, xml-implicit-collection
            // | , implicit] [, json-suppress-generic-type]). The element type is parsed
            // recursively, so lists and maps are accepted as elements.
            case LIST: {
                if (isCompleteMode && lexer.isAtEnd()) {
                    addSuggestion(new SyntaxSuggestion(null, "(<element type> [alias <XmlEntryTypeName>] [, xml-implicit-collection])"));
                }
                // readToken(OPEN_BRACKET) advances onto the bracket and checks it. The plain
                // readToken then moves to the element type, which the recursive call expects to be
                // current.
                lexer.readToken(CommonTokenType.OPEN_BRACKET);
                lexer.readToken();
                DataField elementDataField = readDataType(level + 1);
                ListDataField listDataField;
                listDataField = new ListDataField(elementDataField);
                // A list written as list(...) is not an array. Only the [n] suffix handled by
                // readArrayModifiers sets isArray, and that flag later decides whether length is
                // allowed.
                listDataField.setIsArray(false);
                if (isCompleteMode && lexer.isBufferEnd()) {
                    addSuggestion(new SyntaxSuggestion(null,"alias <XmlEntryTypeName>"));
                }
                if (lexer.isCurrentToken("alias")) {
                    if (isCompleteMode && lexer.isAtEnd()) {
                        addSuggestion(new SyntaxSuggestion(null,"<XmlEntryTypeName>"));
                    }
                    lexer.readToken();
                    listDataField.setEntryTypeName(readLiteral());
                }
                // strict-case derives the entry type name from the list field's type name.
                // Jackson's kebab-case strategy lowercases the name and hyphenates at capitals,
                // then the regex puts a hyphen before each run of digits, so OrderLine2 becomes
                // order-line2 and then order-line-2. Because this runs after the alias, it
                // replaces any alias already set.
                if (lexer.isCurrentToken("strict")) {
                    lexer.readToken();
                    // readCurrentToken checks the token that is already current and then advances,
                    // whereas readToken advances first and checks the new token.
                    lexer.readCurrentToken(CommonTokenType.MINUS);
                    lexer.readCurrentToken("case");
                    PropertyNamingStrategy.KebabCaseStrategy kc =
                            (PropertyNamingStrategy.KebabCaseStrategy) PropertyNamingStrategy.KEBAB_CASE;
                    String typeName = kc.translate(listDataField.getType().getName());
                    // fix the postfix number
                    listDataField.setEntryTypeName(typeName.replaceAll("(\\d+)", "-$1"));
                }
                // Consumes the optional trailing options. On return the closing bracket is
                // current, and readCurrentToken checks it and steps past it.
                readImplicitAndSuppressGenericType(listDataField);
                lexer.readCurrentToken(CommonTokenType.CLOSE_BRACKET);
                return listDataField;
            }
            // Two map forms are accepted. The plain form is map(<key type>, <value type> [,
            // options]). The entry form, allowed only at level 0, is map(<EntryName>(<key type>
            // [<key name>], <value type> [<value name>])). The plain form is tried first, with a
            // fallback to the entry form.
            case MAP: {
                if (isCompleteMode && lexer.isAtEnd()) {
                    addSuggestion(new SyntaxSuggestion(null, "(<keyType>, <valueType> [, xml-implicit-collection]) " +
                            "| (<MapEntryTypeName>(<keyType> [<keyName>], <valueType> [<valueName>]))"));
                }
                lexer.readToken(CommonTokenType.OPEN_BRACKET);

                lexer.readToken();
                // position saves the first token inside the bracket so the fallback can read it
                // again. It is set to -1 once the plain key succeeds, and that -1 later selects
                // the plain-form tail.
                int position = lexer.getCurrentTokenPosition();
                MapDataField mapDataField = null;
                try {
                    DataField keyDataField = readSimpleDataFieldWithoutPrecision();
                    // A key type followed by '(' fits only the entry form. Throwing here, like any
                    // failure to read a simple key type, sends parsing to the entry-form branch.
                    if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                        throw new Exception();
                    }
                    mapDataField = new MapDataField(keyDataField.getType());
                    position = -1;
                } catch (Exception exc) {
                    // The entry form is refused below the top level, so a map used as a list
                    // element or map value must use the plain form.
                    if (level > 0) {
                        throw parserException("Maps with entry type specified allowed at the top level only.");
                    }

                    // Rewinding to the saved position and reading again makes the first token
                    // inside the bracket current. It is taken as the entry type name unless it is
                    // a delimiter.
                    lexer.rewind(position);
                    lexer.readToken();
                    if (lexer.getCurrentToken().isDelimiter()) {
                        throw unexpectedToken();
                    }
                    String entryTypeName = lexer.getCurrentToken().getValue();
                    lexer.readToken(CommonTokenType.OPEN_BRACKET);
                    lexer.readToken();
                    DataField keyDataField = readSimpleDataFieldWithoutPrecision();
                    mapDataField = new MapDataField(keyDataField.getType());
                    mapDataField.setEntryTypeName(entryTypeName);
                    // Without a comma after the key type, the next token is the key name, and a
                    // comma must follow it.
                    if (!lexer.isCurrentToken(CommonTokenType.COMMA)) {
                        mapDataField.setKeyName(lexer.getCurrentToken().getValue());
                        lexer.readToken(CommonTokenType.COMMA);
                    }
                    // Moves onto the value type, which may be any type and is parsed one level
                    // deeper. Options such as xml-implicit-collection are not read in this form.
                    lexer.readToken();
                    mapDataField.setValueField(readDataType(level + 1));
                    // An optional value name may precede the inner ')'. The inner bracket is
                    // checked at the end of this branch and the outer one after the branch. For
                    // example, map(Entry(<key type> key, <value type> value)) sets entry type
                    // Entry, key name key and value name value.
                    if (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                        mapDataField.setValueName(lexer.getCurrentToken().getValue());
                        lexer.readToken(CommonTokenType.CLOSE_BRACKET);
                    }
                    lexer.readCurrentToken(CommonTokenType.CLOSE_BRACKET);
                }


                // Only the plain form reaches this block. The key is already read, so a comma, the
                // value type and the trailing options follow.
                if (position == -1) {
                    // already read key data field
                    lexer.readCurrentToken(CommonTokenType.COMMA);
                    mapDataField.setValueField(readDataType(level + 1));
                    readImplicitAndSuppressGenericType(mapDataField);
                }

                lexer.readCurrentToken(CommonTokenType.CLOSE_BRACKET);
                return mapDataField;
            }
            default:
                throw unexpectedToken();
        }
    }

    /**
     * A simple or named type, optionally followed directly by [n]. Lists and maps never take this
     * path, so this array wrapper always holds a simple or enum field.
     */
    private DataField readSimpleDataTypeWithArrays(int level) throws LexerException, ParserException {
        DataField dataField = readSimpleDataType(level);
        dataField = readArrayModifiers(dataField);
        return dataField;
    }

    /**
     * Wraps a simple or enum field in an array-flagged ListDataField when '[' follows; a list or
     * map before '[' is an error. The name is copied because, after the name in readLine, the
     * wrapper replaces the named field. For example, [10] gives isArray true and length 10, with
     * the tokens up to and including ']' consumed.
     */
    private DataField readArrayModifiers(DataField dataField) throws LexerException, ParserException {
        if (isCompleteMode && lexer.isBufferEnd() && (dataField instanceof SimpleDataField
                || dataField instanceof EnumDataField)) {
            addSuggestion(new SyntaxSuggestion(null, "[<array size>]"));
        }

        if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) {
            if (!(dataField instanceof SimpleDataField) && !(dataField instanceof EnumDataField)) {
                throw unexpectedToken();
            }
            if (isCompleteMode && lexer.isAtEnd()) {
                addSuggestion(new SyntaxSuggestion("[", "<array size>]"));
            }
            ListDataField listDataField = new ListDataField(dataField);
            listDataField.setName(dataField.getName());
            listDataField.setIsArray(true);
            // readInt moves from '[' to the size token. readToken then checks ']', and the final
            // readToken steps past it.
            listDataField.setLength(readInt());
            lexer.readToken(CommonTokenType.CLOSE_SQUARE_BRACKET);
            lexer.readToken();
            return listDataField;
        }
        return dataField;
    }

    /**
     * Returns a SimpleDataField or EnumDataField for either a named type literal or a built-in
     * keyword. For numeric keywords it also reads a bracketed precision, and for floating and
     * decimal types an optional scale.
     */
    private DataField readSimpleDataType(int level) throws LexerException, ParserException {
        new PrefixParserCompleter()
                .completers(new SdoTypeCompleter(context).onlySimple(true).onlySdoTypes(true))
                .spaceFirst(false).withRead(false).throwException(false).complete();
        // data type may be a literal naming a type,
        // otherwise it is a simple data type
        Token<SdoBodyTokenType> token = lexer.getCurrentToken();
        if (token.isCommon()) {
            if (!lexer.isCurrentToken(CommonTokenType.LITERAL)) {
                throw unexpectedToken();
            }
            // find this type among value types
            try {
                // TypeFactory resolves the literal against the runtime context. A null result
                // means no type by that name exists. A ClassNotFoundException is reported
                // separately, as a class that cannot be loaded.
                Type<?> type = TypeFactory
                        .createType(token.getValue(), context);
                if (type == null) {
                    throw parserException("Type '" + token.getValue() + "' not found.");
                }
                lexer.readToken();
                // An EnumType gets its own field class, so defaults are checked as enum values and
                // length is refused.
                if (type instanceof EnumType) {
                    return new EnumDataField(type);
                }
                return new SimpleDataField(type);
            } catch (ClassNotFoundException e) {
                // In completion mode a load failure is not reported, and control falls through to
                // the keyword switch below.
                if (!isCompleteMode) {
                    throw parserException("Type '" + token.getValue() + "' class cannot be loaded.");
                }
            }
        }
        switch (token.getCustomType()) {
            // Integral types accept one bracketed precision, such as (5).
            // readSimpleDataFieldWithoutPrecision has already consumed an (xml-attribute) suffix
            // if present, and otherwise leaves '(' current, so both suffixes can be written one
            // after the other.
            case INT:
            case INTEGER:
            case SHORT:
            case LONG:
            case FLOAT:
            case BYTE:
            case BIGINT:
            case BIGINTEGER:
            {
                DataField dataField = readSimpleDataFieldWithoutPrecision();
                if (isCompleteMode && lexer.isBufferEnd() && level == 0) {
                    addSuggestion(new SyntaxSuggestion(null, "(<precision>)"));
                }
                if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                    // Because the check is level > 1, levels 0 (the field's own type) and 1 (a
                    // direct list element or map value) accept precision, and deeper types are
                    // rejected. The completion hint appears only at level 0.
                    if (level > 1) {
                        throw parserException("Precision and scale can be specified for first level types only.");
                    }
                    if (isCompleteMode && lexer.isAtEnd()) {
                        addSuggestion(new SyntaxSuggestion("(", "<precision>)"));
                    }

                    // readInt reads the number after '('. readToken checks ')', and the next
                    // readToken leaves the token after it current.
                    dataField.setPrecision(readInt());
                    lexer.readToken(CommonTokenType.CLOSE_BRACKET);
                    lexer.readToken();
                }
                return dataField;
            }
            // Floating and decimal types accept (precision) or (precision, scale). For (10, 2),
            // precision is 10, the comma follows, scale is 2, and ')' is then required. Any other
            // token after the precision fails with a hint that a comma or ')' was expected.
            case DOUBLE:
            case BIGDECIMAL:
            {
                DataField dataField = readSimpleDataFieldWithoutPrecision();
                if (isCompleteMode && lexer.isBufferEnd() && level == 0) {
                    addSuggestion(new SyntaxSuggestion(null, "(<precision>[, <scale])"));
                }
                if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                    if (level > 1) {
                        throw parserException("Precision and scale can be specified for first level types only.");
                    }
                    if (isCompleteMode && lexer.isAtEnd()) {
                        addSuggestion(new SyntaxSuggestion("(", "<precision>[, <scale])"));
                    }
                    dataField.setPrecision(readInt());
                    lexer.readToken();
                    if (lexer.isCurrentToken(CommonTokenType.COMMA)) {
                        dataField.setScale(readInt());
                        lexer.readToken(CommonTokenType.CLOSE_BRACKET);
                    } else {
                        if (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                            throw unexpectedToken(new TokenType[]{CommonTokenType.COMMA, CommonTokenType.CLOSE_BRACKET});
                        }
                    }
                    lexer.readToken();
                }

                return dataField;
            }
            // These types take no precision; only the (xml-attribute) suffix, handled inside the
            // helper, may follow them.
            case STRING:
            case BOOLEAN:
            case CHAR:
            case DATE:
            case SQL_DATE:
            case SQL_TIMESTAMP:
            case OBJECT:
            case EVENT:
                return readSimpleDataFieldWithoutPrecision();
            default:
                throw unexpectedToken();
        }
    }

    /**
     * Maps the current token's custom type value to a built-in Type through TypeFactory.getType,
     * then reads an optional (xml-attribute) suffix. On return, the token after the type or after
     * the suffix is current.
     */
    private SimpleDataField readSimpleDataFieldWithoutPrecision() throws ParserException, LexerException {
        Token<SdoBodyTokenType> token = lexer.getCurrentToken();
        SimpleDataField dataField = new SimpleDataField(TypeFactory.getType(token.getCustomType().getValue()));
        if (dataField.getType() == null) {
            throw parserException("Unknown data type '" + token.getCustomType().getValue() + "'.");
        }
        lexer.readToken();

        if (isCompleteMode && lexer.isBufferEnd()) {
            addSuggestion(new SyntaxSuggestion(null, "(" + XML_ATTRIBUTE + ")"));
        }
        if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
            if (isCompleteMode && lexer.isAtEnd()) {
                addSuggestion(new SyntaxSuggestion("(", XML_ATTRIBUTE + ")").setOffset(1));
            }
            // pos marks the '(' so a bracket that holds something else, such as a precision, can
            // be handed back. Rewinding and reading again make '(' current once more.
            int pos = lexer.getCurrentTokenPosition();
            lexer.readToken();
            if (lexer.isCurrentToken("xml")) {
                // Each call expects the next part of xml-attribute and offers the rest of the
                // phrase as a hint. The final readToken steps past ')'.
                readTokenOrComplete("-", "attribute)");
                readTokenOrComplete("attribute", ")");
                readTokenOrComplete(CommonTokenType.CLOSE_BRACKET);
                lexer.readToken();
                dataField.setIsXmlAttribute(true);
            } else {
                lexer.rewind(pos);
                lexer.readToken();
            }
        }
        return dataField;
    }

    /**
     * Reads the options after a list element type or a plain map's value type, up to but not
     * including the closing ')'. It accepts ', xml-implicit-collection' or ', implicit',
     * optionally followed by ', json-suppress-generic-type', or that json option alone. Both flags
     * start false, so with no comma the field is set to neither option.
     */
    private void readImplicitAndSuppressGenericType(DataField dataField) throws LexerException, ParserException {
        if (isCompleteMode && lexer.isBufferEnd()) {
            addSuggestion(new SyntaxSuggestion(null, ",xml-implicit-collection"));
        }
        boolean implicit = false;
        boolean suppressGenericType = false;
        if (lexer.isCurrentToken(CommonTokenType.COMMA)) {
            lexer.readToken();
            if (lexer.isCurrentToken("xml")) {
                readTokenOrComplete(CommonTokenType.MINUS, "implicit-collection");
                readTokenOrComplete("implicit", "-collection");
                readTokenOrComplete(CommonTokenType.MINUS, "collection");
                readTokenOrComplete("collection");
                implicit = true;
                lexer.readToken();
                if (lexer.isCurrentToken(CommonTokenType.COMMA)) {
                    lexer.readToken();
                }
            } else  if (lexer.isCurrentToken("implicit")) {
                implicit = true;
                lexer.readToken();
                if (lexer.isCurrentToken(CommonTokenType.COMMA)) {
                    lexer.readToken();
                }
            }
            // After an implicit option, a dangling comma before ')' is tolerated. Without one, ',
            // )' is rejected.
            if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                if (!implicit) {
                    throw unexpectedToken();
                }
            } else {
                // json specific
                if (lexer.isCurrentToken("json")) {
                    // The json option is read token by token and ends with ')' current, which is
                    // the state callers check with readCurrentToken. Any other token here is left
                    // for that closing-bracket check.
                    lexer.readToken(CommonTokenType.MINUS);
                    lexer.readToken("suppress");
                    lexer.readToken(CommonTokenType.MINUS);
                    lexer.readToken("generic");
                    lexer.readToken(CommonTokenType.MINUS);
                    lexer.readToken("type");
                    lexer.readToken(CommonTokenType.CLOSE_BRACKET);
                    suppressGenericType = true;
                }
            }
        }
        // Only ListDataField and MapDataField reach this method, so anything that is not a list is
        // treated as a map.
        if (dataField instanceof ListDataField) {
            ((ListDataField) dataField).setImplicit(implicit);
            ((ListDataField) dataField).setSuppressGenericType(suppressGenericType);
        } else {
            ((MapDataField) dataField).setImplicit(implicit);
            ((MapDataField) dataField).setSuppressGenericType(suppressGenericType);
        }
    }

    /**
     * Reads '= value' for simple and enum fields, or '= (v1, v2, ...)' for lists of simple or enum
     * elements. Maps and lists of complex elements are refused as soon as '=' is seen.
     */
    private void readDefaultValue(DataField dataField) throws LexerException, ParserException {
        if (isCompleteMode && !(dataField instanceof MapDataField) && lexer.isBufferEnd()) {
            addSuggestion(new SyntaxSuggestion(" = ", escapeDefaultValueForField(dataField)));
        }
        if (lexer.isCurrentToken(CommonTokenType.ASSIGNMENT_OPERAND)) {
            if (dataField instanceof MapDataField) {
                throw parserException("Default value cannot be specified for map type.");
            }
            if (isComplexList(dataField)) {
                throw parserException("Default value can be specified for list with simple or enum element types.");
            }

            if (isCompleteMode && lexer.isAtEnd()) {
                addSuggestion(new SyntaxSuggestion(null, escapeDefaultValueForField(dataField)));
            }


            // readSingleValueForType first steps from '=' onto the value token.
            if (dataField instanceof SimpleDataField) {
                ((SimpleDataField) dataField).setDefaultValue(readSingleValueForType(dataField.getType()));
            } else if (dataField instanceof EnumDataField) {
                // EnumDataField checks the enum default itself, and its EDLException is reported
                // as a parser error with the same message.
                try {
                    ((EnumDataField) dataField).setDefaultValue(readSingleValueForType(dataField.getType()));
                } catch (EDLException exc) {
                    throw parserException(exc.getMessage());
                }
            } else if (dataField instanceof ListDataField) {
                if (isComplexList(dataField)) {
                    throw parserException("Default value can be specified for list with simple or enum element types.");
                }
                // readToken checks the '(' after '=', and readListValueForType checks it again as
                // the current token before stepping inside.
                lexer.readToken(CommonTokenType.OPEN_BRACKET);
                ((ListDataField) dataField).setDefaultValues(readListValueForType(dataField.getType()));
            }
        }
    }

    /**
     * Builds the default-value completion text by letting the field's Type escape a placeholder.
     * List fields get the bracketed, comma-separated form.
     */
    private String escapeDefaultValueForField(DataField dataField) {
        if (dataField instanceof ListDataField) {
            return "(" + dataField.getType().escapeValue("<default value>") + ", ...)";
        }
        return dataField.getType().escapeValue("<default value>");
    }


    private String readSingleValueForType(Type<?> type) throws ParserException, LexerException {
        lexer.readToken();
        return readAndValidateValueForType(type);
    }

    /**
     * Collects values between '(' and ')' and leaves the token after ')' current; an empty '()'
     * gives an empty list. After the first value a comma is skipped when present, but a value that
     * follows without a comma is also read, so (1 2) and (1, 2) give the same two values.
     */
    private List<String> readListValueForType(Type<?> type) throws LexerException, ParserException {
        lexer.readCurrentToken(CommonTokenType.OPEN_BRACKET);
        List<String> defaultValues = new ArrayList<>();
        while (true) {
            if (defaultValues.size() > 0 && lexer.isCurrentToken(CommonTokenType.COMMA)){
                lexer.readToken();
            } else {
                if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)){
                    break;
                }
            }

            defaultValues.add(readAndValidateValueForType(type));
        }
        lexer.readToken();
        return defaultValues;
    }

    /**
     * Uses the same loop as readListValueForType, but each element is a low and a high value read
     * back to back. For example, (1 10, 20 30) yields the pairs (1, 10) and (20, 30).
     */
    private List<Map.Entry<String, String>> readListRangeValueForType(Type<?> type) throws LexerException, ParserException {
        lexer.readCurrentToken(CommonTokenType.OPEN_BRACKET);
        List<Map.Entry<String, String>> rangeValues = new ArrayList<>();
        while (true) {
            if (rangeValues.size() > 0 && lexer.isCurrentToken(CommonTokenType.COMMA)){
                lexer.readToken();
            } else {
                if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)){
                    break;
                }
            }

            rangeValues.add(new AbstractMap.SimpleEntry<>(readAndValidateValueForType(type),
                    readAndValidateValueForType(type)));
        }
        lexer.readToken();
        return rangeValues;
    }

    /**
     * Takes the current token as a value for the given Type, normalises it, and proves it converts
     * before stepping past it. The returned string is what gets stored as the default, domain or
     * range value.
     */
    private String readAndValidateValueForType(Type<?> type) throws ParserException, LexerException {
        String value = lexer.getCurrentToken().getValue();
        switch (type.getType()) {
            case DATE:
            case STRING:
            case CHAR:
            case SQL_DATE:
            case SQL_TIMESTAMP:
                // Date, string and char values must be quoted literals, and the token's value is
                // used as the lexer delivered it.
                if (!lexer.isCurrentToken(CommonTokenType.STRING_LITERAL)) {
                    throw parserException("Invalid default value '" + lexer.getCurrentToken().getValue()
                            + "' for type " + type.getName() + ". Should be string literal in quotes.");
                }
                break;
            // Enum values must be written as <EnumTypeName>.<Value> using the field's exact type
            // name. The stored string is rebuilt from the type name and the value token, so Color,
            // '.' and RED become Color.RED.
            case ENUM:
                if (!lexer.getCurrentToken().getValue().equals(type.getName())) {
                    throw parserException("Invalid value '" + lexer.getCurrentToken().getValue()
                            + "' for enum type " + type.getName()
                            + ". Should be in format <EnumTypeName>.<Value>.");
                }
                lexer.readToken(CommonTokenType.DOT);
                lexer.readToken();
                // A quoted string or a delimiter after the dot cannot be an enum constant name.
                if (lexer.isCurrentToken(CommonTokenType.STRING_LITERAL) || lexer.getCurrentToken().isDelimiter()) {
                    throw parserException("Invalid value '" + lexer.getCurrentToken().getValue()
                            + "' for enum type " + type.getName()
                            + ". Should be in format <EnumTypeName>.<Value>.");
                }
                value = type.getName() + "." + lexer.getCurrentToken().getValue();
                break;
            case SEMANTIC_TYPE:
                throw parserException("Values not allowed for semantic types.");
            case INT:
            case SHORT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BYTE:
            case BIGINT:
            case BIGDECIMAL:
                // A sign arrives as its own token, so '-' followed by 5 is joined here into -5.
                // Literals that TypeFactory.isHex recognises are turned into their decimal long
                // form, so the stored value is decimal.
                if (value.equals("-") || value.equals("+")) {
                    value += lexer.readToken().getValue();
                } else if (TypeFactory.isHex(value)) {
                    value = Long.toString(TypeFactory.fromHex(value));
                }
                break;
        }
        // convertValue is called only to validate. Its result is discarded, and a failure becomes
        // a parser error naming the value and type. Types with no case above are validated only
        // here.
        try {
            type.convertValue(value, null);
        } catch (ValueConversionException e) {
            throw parserException("Value '" + value + "' cannot be converted to data type " + type.getName());
        }
        // Leaves the token after the value current, which the list loops rely on to see the next
        // comma or ')'.
        lexer.readToken();
        return value;
    }

    /**
     * Each modifier may be given once per field. readModifiers records the used ones in an
     * EnumSet, and the completer offers only the rest.
     */
    enum Modifiers {
        NOT_NULL,
        LENGTH,
        DESCRIPTION,
        ALIAS,
        STRICT_CASE,
        OFFSET,
        IN_DOMAIN,
        IN_RANGE,
        IN_ENUM,
        MATCHES
    }

    /**
     * Loops over modifiers in any order until ';' or end of input, detecting duplicates when
     * EnumSet.add returns false. Any other token goes to readInModifiers, which throws on anything
     * it does not recognise. Every pass therefore consumes tokens or throws.
     */
    private void readModifiers(DataField dataField) throws ParserException, LexerException {
        EnumSet<Modifiers> modifiersSet = EnumSet.noneOf(Modifiers.class);

        // read modifiers
        while (true) {
            PrefixParserCompleter completer = null;
            // The completer is rebuilt on each pass, so its suggestions reflect the modifiers used
            // so far.
            if (isCompleteMode) {
                completer = new PrefixParserCompleter()
                    .completers(new SdoBodyModifiersCompleter(dataField, modifiersSet))
                    .spaceFirst(true).throwException(false).withRead(false);
                completer.complete();
            }

            if (lexer.isCurrentToken(CommonTokenType.SEMICOLON) || lexer.isAtEnd()) {
                break;
            }

            // 'not null' modifier
            if (lexer.isCurrentToken("not")) {
                // The duplicate check runs before anything is consumed, so a second 'not null'
                // fails on its 'not' token.
                if (!modifiersSet.add(Modifiers.NOT_NULL)) {
                    throw unexpectedToken();
                }
                lexer.readToken("null");
                lexer.readToken();
                dataField.setNotNull(true);
                modifiersSet.add(Modifiers.NOT_NULL);
                // 'length' modifier
            } else if (lexer.isCurrentToken("length")) {
                if (!modifiersSet.add(Modifiers.LENGTH)) {
                    throw unexpectedToken();
                }
                // checkLengthForField refuses length for arrays, non-string simple types and
                // enums. readInt then reads the number after 'length'.
                checkLengthForField(dataField);
                dataField.setLength(readInt());
                lexer.readToken();
                // 'description' modifier
            } else if (lexer.isCurrentToken("description")) {
                if (!modifiersSet.add(Modifiers.DESCRIPTION)) {
                    throw unexpectedToken();
                }
                // description and alias each take a single quoted string that follows the keyword.
                dataField.setDescription(lexer.readToken(CommonTokenType.STRING_LITERAL).getValue());
                lexer.readToken();
                // 'alias' modifier
            } else if (lexer.isCurrentToken("alias")) {
                if (!modifiersSet.add(Modifiers.ALIAS)) {
                    throw unexpectedToken();
                }
                dataField.setAlias(lexer.readToken(CommonTokenType.STRING_LITERAL).getValue());
                lexer.readToken();
                // 'strict-case' modifier
            } else if (lexer.isCurrentToken("strict")) {
                // Unlike the other modifiers, strict-case is read in full before its duplicate
                // check.
                readTokenOrComplete(CommonTokenType.MINUS, "case");
                readTokenOrComplete("case");
                if (!modifiersSet.add(Modifiers.STRICT_CASE)) {
                    throw unexpectedToken();
                }
                dataField.setStrictCase(true);
                lexer.readToken();
                // 'offset' modifier
            } else if (lexer.isCurrentToken("offset")) {
                if (!modifiersSet.add(Modifiers.OFFSET)) {
                    throw unexpectedToken();
                }

                // In offset(<begin>-<end>) the '-' is a separate token between two integers. Equal
                // values pass, so offset(4-4) is accepted while offset(7-3) fails.
                lexer.readToken(CommonTokenType.OPEN_BRACKET);
                int begin = readInt();
                lexer.readToken(CommonTokenType.MINUS);
                int end = readInt();
                if (end < begin) {
                    throw parserException("End offset should be greater than begin.");
                }
                dataField.setOffset(begin, end);
                lexer.readToken(CommonTokenType.CLOSE_BRACKET);
                lexer.readToken();
            } else if (lexer.isCurrentToken("value")){
                lexer.readToken();
                readInModifiers(dataField, modifiersSet, completer);

            }else {
                readInModifiers(dataField, modifiersSet, completer);
            }
        }
    }

    /**
     * Handles the value constraints: in domain, in range, in enum and matches. All are refused for
     * lists of complex elements, and that check runs before any token is read.
     */
    private void readInModifiers(DataField dataField, Set<Modifiers> modifiersSet, PrefixParserCompleter completer)
            throws ParserException, LexerException {
        if (isComplexList(dataField)) {
            throw parserException("Value in domain/range can be specified for simple lists only.");
        }
        if (lexer.isCurrentToken("in")) {
            lexer.readToken();
            if (lexer.isCurrentToken("domain")) {
                if (!modifiersSet.add(Modifiers.IN_DOMAIN)) {
                    throw unexpectedToken();
                }
                lexer.readToken();
                // A bracket gives inline domain values, validated against the field's type.
                // Otherwise the token is a domain constraint name that must resolve through the
                // runtime moderator.
                if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                    dataField.setDomainValues(readListValueForType(dataField.getType()));
                } else {
                    dataField.setDomainName(validateDomainName());
                }
            } else if (lexer.isCurrentToken("range")) {
                if (!modifiersSet.add(Modifiers.IN_RANGE)) {
                    throw unexpectedToken();
                }
                lexer.readToken();
                // Inline ranges are low/high pairs such as (1 10, 20 30). A name must refer to an
                // existing range constraint, and the field's type must be a date or numeric type.
                if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                    dataField.setRangeValues(readListRangeValueForType(dataField.getType()));
                } else {
                    dataField.setRangeName(validateRangeName(dataField.getType()));
                }
            } else if (lexer.isCurrentToken("enum")) {
                if (!modifiersSet.add(Modifiers.IN_ENUM)) {
                    throw unexpectedToken();
                }
                lexer.readToken();
                // in enum takes a literal enum name, which is stored without a lookup here.
                dataField.setEnumName(readLiteral());
            } else {
                throw unexpectedToken();
            }
        } else if (lexer.isCurrentToken("matches")) {
            if (!modifiersSet.add(Modifiers.MATCHES)) {
                throw unexpectedToken();
            }
            // matches('<pattern>') stores the quoted pattern text as given.
            lexer.readToken(CommonTokenType.OPEN_BRACKET);
            dataField.setRegexp(lexer.readToken(CommonTokenType.STRING_LITERAL).getValue());
            lexer.readToken(CommonTokenType.CLOSE_BRACKET);
            lexer.readToken();
        } else {
            throw unexpectedToken();
        }
    }

    /**
     * Looks the current token up as a domain constraint through RuntimeContext's moderator, and
     * steps past it only when found.
     */
    private String validateDomainName() throws ParserException, LexerException {
        String domainName = lexer.getCurrentToken().getValue();
        if (RuntimeContext.getInstance().getModerator().lookupDomainConstraint(domainName) == null
                && RuntimeContext.getInstance().getModerator().lookupDomainConstraint(domainName) == null) {
            throw parserException("Domain constraint'" + domainName + "' doesn't exist.");
        }
        lexer.readToken();
        return domainName;
    }

    /**
     * Range names are accepted only for date, timestamp and numeric types. The type check comes
     * first, so an unknown name on a string field reports the type error rather than the missing
     * constraint.
     */
    private String validateRangeName(Type<?> type) throws ParserException, LexerException {
        String rangeName;
        rangeName = lexer.getCurrentToken().getValue();
        switch (type.getType()) {
            case DATE:
            case SQL_DATE:
            case SQL_TIMESTAMP:
            case INT:
            case SHORT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BIGINT:
            case BIGDECIMAL:
                if (RuntimeContext.getInstance().getModerator().lookupRangeConstraint(rangeName) == null) {
                    throw parserException("Range constraint '" + rangeName + "' does not exist.");
                }
                break;
            default:
                throw parserException("Range constraint not allowed for type '" + type.getName() + "'.");
        }
        lexer.readToken();
        return rangeName;
    }

    /**
     * Maps and non-array lists pass without a check, so length is accepted for them. Simple fields
     * must be strings.
     */
    private void checkLengthForField(DataField dataField) throws ParserException {
        if (dataField instanceof ListDataField) {
            if (((ListDataField) dataField).isArray()) {
                throw parserException("Length cannot be specified for arrays.");
            }
        } else if (dataField instanceof SimpleDataField) {
            if (dataField.getType().getType() != Types.STRING) {
                throw parserException("Length cannot be specified for type '" + dataField.getType().getName()
                        + "'.");
            }
        } else if (dataField instanceof EnumDataField) {
            throw parserException("Length cannot be specified for enums.");
        }
    }

    /**
     * Completion source for the modifier position. For a given prefix it builds a PrefixTree of
     * the modifier phrases still allowed for this field, and PrefixTreeCompleter matches the
     * prefix against it. It reads the same EnumSet that readModifiers updates, so the offered
     * phrases shrink as modifiers are used.
     */
    class SdoBodyModifiersCompleter implements PrefixCompleter {
        private DataField dataField;
        private Set<Modifiers> modifiersSet;

        SdoBodyModifiersCompleter(DataField dataField, Set<Modifiers> modifiersSet) {
            this.dataField = dataField;
            this.modifiersSet = modifiersSet;
        }

        @Override
        public DSLCompletion complete(String prefix) {
            PrefixTree<Object> prefixTree = new PrefixTree<>();
            for (Modifiers modifier : Modifiers.values()) {
                if (!modifiersSet.contains(modifier)) {
                    switch (modifier) {
                        case NOT_NULL:
                            prefixTree.add("not null", new Object());
                            break;
                        case LENGTH:
                            // Mirrors checkLengthForField: length is not offered for arrays,
                            // non-string simple fields or enums.
                            if (!(dataField instanceof ListDataField) || !((ListDataField) dataField).isArray()) {
                                if (dataField instanceof SimpleDataField
                                        && dataField.getType().getType() != Types.STRING) {
                                    break;
                                }
                                if (dataField instanceof EnumDataField) {
                                    break;
                                }
                                prefixTree.add("length", new SyntaxSuggestion("length", "<length>"));
                            }
                            break;
                        case DESCRIPTION:
                            prefixTree.add("description", new SyntaxSuggestion("description", "'<description>'"));
                            break;
                        case ALIAS:
                            prefixTree.add("alias", new SyntaxSuggestion("alias", "'<alias>'"));
                            break;
                        case OFFSET:
                            prefixTree.add("offset", new SyntaxSuggestion("offset", "(<begin>-<end>)"));
                            break;
                        case IN_DOMAIN:
                            // The value constraints are offered only where readInModifiers would
                            // accept them, and their hints use the type's escaping so placeholders
                            // appear in the form values are written.
                            if (!isComplexList(dataField)) {
                                prefixTree.add("value in domain",
                                        new SyntaxSuggestion("value in domain",
                                                "{ ("
                                                        + dataField.getType().escapeValue("<value>")
                                                        + ", ...) | <Domain Name> }"));
                            }
                            break;
                        case IN_RANGE:
                            if (!isComplexList(dataField)) {
                                prefixTree.add("value in range",
                                        new SyntaxSuggestion("value in range",
                                                "{ ("
                                                        + dataField.getType().escapeValue("<low value>")
                                                        + " "
                                                        + dataField.getType().escapeValue("<high value>")
                                                        + ", ...) | <Range Name> }"));
                            }
                            break;
                        case IN_ENUM:
                            if (!isComplexList(dataField)) {
                                prefixTree.add("value in enum", new SyntaxSuggestion("value in enum", "<Enum Name>"));
                            }
                            break;
                        case MATCHES:
                            if (!isComplexList(dataField)) {
                                prefixTree.add("value matches",
                                        new SyntaxSuggestion("value matches", "(<Regular Epression>)"));
                            }
                            break;
                    }
                }
            }
            PrefixTreeCompleter completer =
                    new PrefixTreeCompleter<>(prefixTree);
            return completer.completeDsl(prefix);
        }
    }

    /**
     * True for a list whose elements are not simple according to isSimpleElementDataField.
     * Defaults, value constraints and their completions are refused for such lists.
     */
    boolean isComplexList(DataField field) {
        return field instanceof ListDataField
                && !((ListDataField)field).isSimpleElementDataField();
    }



}
