/*
 * Evaluates the SQL-standard scalar functions as expression nodes, selected by a numeric function
 * id. The static block fills three shared registries: a lower-cased name-to-id map that
 * newSQLFunction reads, an ordered name set that listFunctions copies, and the metadata that
 * getFunctionMetaData serves. newSQLFunction creates a node, and the constructor picks its parse
 * list. The parser then stores the argument nodes through setArguments. resolveTypes must run
 * before getValue, because several cases (ABS, MOD, FLOOR, CEILING and the current time functions)
 * convert through the dataType set there. getSQL, describe and describeJson write the node back
 * out as SQL text, a plan line and a map.
 */
package com.alvitra.ds.schema.procedure;

import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.OpTypes;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData.SQLFunctionMetaData;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData.SQLFunctionMetaData.Group;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The functions of the SQL standard: POSITION, EXTRACT, the lengths, CARDINALITY, the numeric
 * functions, SUBSTRING, TRIM, OVERLAY, LOWER, UPPER, the current date and time, and the current
 * user and schema. The parser reads the arguments as parseList describes them (token codes:
 * 786 '(', 772 ')', 774 ',', 788 an argument, 842 n the next n items are optional, 841 n the
 * next n keywords are alternatives, any other code a keyword) and gives them with
 * setArguments: one node for each argument and keyword alternative, null when left out.
 */
public class FunctionSQL extends Expression {

    /**
     * Function ids. Each one is registered in the static block and has its own case in getValue
     * and resolveTypes; any other id reaches their default, which raises a runtime error.
     */
    static final int FUNC_POSITION_CHAR     = 1;
    static final int FUNC_POSITION_REGEX    = 4;
    static final int FUNC_EXTRACT           = 5;
    static final int FUNC_BIT_LENGTH        = 6;
    static final int FUNC_CHAR_LENGTH       = 7;
    static final int FUNC_OCTET_LENGTH      = 8;
    static final int FUNC_CARDINALITY       = 9;
    static final int FUNC_MAX_CARDINALITY   = 10;
    static final int FUNC_TRIM_ARRAY        = 11;
    static final int FUNC_ABS               = 12;
    static final int FUNC_MOD               = 13;
    static final int FUNC_LN                = 14;
    static final int FUNC_EXP               = 15;
    static final int FUNC_POWER             = 16;
    static final int FUNC_SQRT              = 17;
    static final int FUNC_FLOOR             = 20;
    static final int FUNC_CEILING           = 21;
    static final int FUNC_WIDTH_BUCKET      = 22;
    static final int FUNC_SUBSTRING_CHAR    = 23;
    static final int FUNC_SUBSTRING_REGEX   = 25;
    static final int FUNC_FOLD_LOWER        = 26;
    static final int FUNC_FOLD_UPPER        = 27;
    static final int FUNC_TRIM_CHAR         = 31;
    static final int FUNC_OVERLAY_CHAR      = 32;
    static final int FUNC_SUBSTRING_BINARY  = 40;
    static final int FUNC_CURRENT_DATE      = 43;
    static final int FUNC_CURRENT_TIME      = 44;
    static final int FUNC_CURRENT_TIMESTAMP = 50;
    static final int FUNC_LOCALTIME         = 51;
    static final int FUNC_LOCALTIMESTAMP    = 52;
    static final int FUNC_CURRENT_CATALOG   = 53;
    static final int FUNC_CURRENT_SCHEMA    = 57;
    static final int FUNC_CURRENT_USER      = 59;
    static final int FUNC_SESSION_USER      = 60;
    static final int FUNC_SYSTEM_USER       = 61;
    static final int FUNC_USER              = 62;

    // token codes of the parse lists
    static final short OPEN     = 786;
    static final short CLOSE    = 772;
    static final short COMMA    = 774;
    static final short QUESTION = 788;
    static final short X_OPTION = 842;
    static final short X_KEYSET = 841;
    /**
     * Keyword codes used inside parse lists. LEADING, TRAILING and BOTH are also the values the
     * TRIM keyword node evaluates to, since getValue and getSQL compare against them.
     */
    static final short FROM     = 115;
    static final short FOR      = 112;
    static final short IN       = 130;
    static final short PLACING  = 473;
    static final short LEADING  = 151;
    static final short TRAILING = 286;
    static final short BOTH     = 23;

    // EXTRACT fields
    static final short YEAR             = 323;
    /**
     * EXTRACT field codes: the field keyword node evaluates to one of them, and extract, fieldName
     * and resolveTypes switch on it.
     */
    static final short MONTH            = 173;
    static final short DAY              = 73;
    static final short HOUR             = 127;
    static final short MINUTE           = 169;
    static final short SECOND           = 250;
    static final short TIMEZONE_HOUR    = 283;
    static final short TIMEZONE_MINUTE  = 284;
    static final short DAY_NAME         = 669;
    static final short DAY_OF_MONTH     = 670;
    static final short DAY_OF_WEEK      = 671;
    static final short DAY_OF_YEAR      = 672;
    static final short MONTH_NAME       = 702;
    static final short QUARTER          = 711;
    static final short SECONDS_MIDNIGHT = 724;
    static final short WEEK_OF_YEAR     = 765;

    static final short[] emptyParamList     = new short[0];
    /**
     * The two parentheses are optional together, so CURRENT_DATE and CURRENT_DATE() both parse,
     * with no argument slot.
     */
    static final short[] optionalNoParamList = { X_OPTION, 2, OPEN, CLOSE };
    static final short[] singleParamList    = { OPEN, QUESTION, CLOSE };
    /**
     * These arrays are shared by every node that uses them, so a parse list must not be modified
     * in place.
     */
    static final short[] doubleParamList    = { OPEN, QUESTION, COMMA, QUESTION, CLOSE };
    static final short[] tripleParamList    = {
        OPEN, QUESTION, COMMA, QUESTION, COMMA, QUESTION, CLOSE
    };
    static final short[] quadParamList      = {
        OPEN, QUESTION, COMMA, QUESTION, COMMA, QUESTION, COMMA, QUESTION,
        CLOSE
    };
    /**
     * X_OPTION 5 covers OPEN through CLOSE and the inner X_OPTION 1 covers the argument, so
     * CURRENT_TIME, CURRENT_TIME() and CURRENT_TIME(3) all parse, with at most one precision slot.
     */
    static final short[] optionalPrecisionList = {
        X_OPTION, 5, OPEN, X_OPTION, 1, QUESTION, CLOSE
    };

    /**
     * Function name (lower case) to function id, for the SQL and the custom functions.
     */
    private static final Map<String, Integer> sqlFunctions = new HashMap<String, Integer>();

    /**
     * The names in the order they are listed.
     */
    private static final LinkedHashSet<String> allNames = new LinkedHashSet<String>();

    /**
     * Descriptions of the SQL and aggregate functions. Being private, it is filled only by
     * register and the static block.
     */
    private static final SQLFunctionsMetaData metaData = new SQLFunctionsMetaData();

    /**
     * The function id.
     */
    public int funcType;

    /**
     * Name written by getSQL, describe and describeJson. The constructor sets upper-case names for
     * the keyword-syntax functions, and newSQLFunction then overwrites it with the token as typed.
     */
    protected String  name;
    /**
     * Token list the parser follows. parseListAlt holds a comma-separated form for POSITION,
     * OVERLAY, SUBSTRING and SUBBINARY, and stays null for all other ids.
     */
    public short[] parseList;
    public short[] parseListAlt;

    static {
        Type s = Type.STRING;
        Type i = Type.SQL_INTEGER;
        Type d = Type.SQL_DOUBLE;
        Type n = Type.SQL_NUMERIC;
        Type a = Type.SQL_ALL_TYPES;
        Type b = Type.SQL_VARBINARY;
        Type t = Type.SQL_TIMESTAMP;

        // Each register call maps the main name and every extra name to the same id, so
        // char_length, characterLength and character_length all resolve to FUNC_CHAR_LENGTH.
        register(FUNC_POSITION_CHAR, meta("position", Group.STRING, i,
            "Returns the position of the first occurrence of search in string, starting at 1; 0 when it is not found.").arg("search", s).arg("string", s));
        register(FUNC_POSITION_REGEX, meta("positionRegex", Group.STRING, i,
            "Returns the position of the first match of the regular expression in string, starting at 1; 0 when there is none.").arg("pattern", s).arg("string", s), "position_regex");
        register(FUNC_EXTRACT, meta("extract", Group.DATETIME, i,
            "Returns a field of a date, time, timestamp or interval: YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, TIMEZONE_HOUR, TIMEZONE_MINUTE, DAY_NAME, MONTH_NAME, DAY_OF_WEEK, DAY_OF_MONTH, DAY_OF_YEAR, WEEK_OF_YEAR, QUARTER or SECONDS_SINCE_MIDNIGHT, as in extract(YEAR FROM date).").arg("field", s).arg("datetime", t));
        register(FUNC_BIT_LENGTH, meta("bitLength", Group.STRING, Type.SQL_BIGINT,
            "Returns the length of a string or binary value in bits.").arg("value", s, b), "bit_length");
        register(FUNC_CHAR_LENGTH, meta("charLength", Group.STRING, Type.SQL_BIGINT,
            "Returns the length of a string in characters.").arg("string", s), "char_length", "characterLength", "character_length");
        register(FUNC_OCTET_LENGTH, meta("octetLength", Group.STRING, Type.SQL_BIGINT,
            "Returns the length of a string or binary value in bytes.").arg("value", s, b), "octet_length");
        register(FUNC_CARDINALITY, meta("cardinality", Group.ARRAY, i,
            "Returns the number of elements of an array.").arg("array", Type.SQL_ARRAY_ALL_TYPES));
        register(FUNC_MAX_CARDINALITY, meta("maxCardinality", Group.ARRAY, i,
            "Returns the maximum number of elements of the array type.").arg("array", Type.SQL_ARRAY_ALL_TYPES), "max_cardinality");
        register(FUNC_TRIM_ARRAY, meta("trimArray", Group.ARRAY, Type.SQL_ARRAY_ALL_TYPES,
            "Returns the array without its last count elements.").arg("array", Type.SQL_ARRAY_ALL_TYPES).arg("count", i), "trim_array", "array_trim");
        register(FUNC_ABS, meta("abs", Group.NUMERIC, n,
            "Returns the absolute value of a number.").arg("number", n));
        register(FUNC_MOD, meta("mod", Group.NUMERIC, n,
            "Returns the remainder of the division of dividend by divisor.").arg("dividend", n).arg("divisor", n));
        register(FUNC_LN, meta("ln", Group.NUMERIC, d,
            "Returns the natural logarithm of a number.").arg("number", d));
        register(FUNC_EXP, meta("exp", Group.NUMERIC, d,
            "Returns e raised to the power of the number.").arg("number", d));
        register(FUNC_POWER, meta("power", Group.NUMERIC, d,
            "Returns base raised to the power of exponent.").arg("base", d).arg("exponent", d));
        register(FUNC_SQRT, meta("sqrt", Group.NUMERIC, d,
            "Returns the square root of a number.").arg("number", d));
        register(FUNC_FLOOR, meta("floor", Group.NUMERIC, n,
            "Returns the largest integer that is not greater than the number.").arg("number", n));
        register(FUNC_CEILING, meta("ceiling", Group.NUMERIC, n,
            "Returns the smallest integer that is not less than the number.").arg("number", n), "ceil");
        register(FUNC_WIDTH_BUCKET, meta("widthBucket", Group.NUMERIC, i,
            "Returns the number of the bucket the value falls in when the range from low to high is divided into count equal buckets; 0 below the range and count + 1 above it.").arg("value", n).arg("low", n).arg("high", n).arg("count", i), "width_bucket");
        register(FUNC_SUBSTRING_CHAR, meta("substring", Group.STRING, s,
            "Returns the part of the string that starts at start (the first character is 1) with length characters, or to the end of the string.").arg("string", s).arg("start", i).optional("length", i));
        register(FUNC_SUBSTRING_REGEX, meta("substringRegex", Group.STRING, s,
            "Returns the first part of the string that matches the regular expression, or null.").arg("string", s).arg("pattern", s), "substring_regex");
        register(FUNC_FOLD_LOWER, meta("lower", Group.STRING, s,
            "Returns the string in lower case.").arg("string", s));
        register(FUNC_FOLD_UPPER, meta("upper", Group.STRING, s,
            "Returns the string in upper case.").arg("string", s));
        register(FUNC_TRIM_CHAR, meta("trim", Group.STRING, s,
            "Removes the leading and trailing spaces of the string, or the given character at the LEADING, TRAILING or BOTH ends, as in trim(LEADING '0' FROM string).").arg("string", s));
        register(FUNC_OVERLAY_CHAR, meta("overlay", Group.STRING, s,
            "Replaces length characters of the string from start with the replacement, as in overlay(string PLACING replacement FROM start FOR length).").arg("string", s).arg("replacement", s).arg("start", i).optional("length", i));
        register(FUNC_SUBSTRING_BINARY, meta("subbinary", Group.STRING, b,
            "Returns the part of a binary value that starts at byte start (the first is 1) with length bytes, or to the end.").arg("binary", b).arg("start", i).optional("length", i));
        register(FUNC_CURRENT_DATE, meta("currentDate", Group.DATETIME, Type.SQL_DATE,
            "Returns the date of the start of the statement."), "current_date", "getCurrentDate");
        register(FUNC_CURRENT_TIME, meta("currentTime", Group.DATETIME, Type.SQL_TIME_WITH_TIME_ZONE,
            "Returns the time with time zone of the start of the statement.").optional("precision", i), "current_time", "getCurrentTime");
        register(FUNC_CURRENT_TIMESTAMP, meta("currentTimestamp", Group.DATETIME, Type.SQL_TIMESTAMP_WITH_TIME_ZONE,
            "Returns the timestamp with time zone of the start of the statement.").optional("precision", i), "current_timestamp", "getCurrentTimestamp");
        register(FUNC_LOCALTIME, meta("localtime", Group.DATETIME, Type.SQL_TIME,
            "Returns the local time of the start of the statement.").optional("precision", i), "getLocalTime");
        register(FUNC_LOCALTIMESTAMP, meta("localtimestamp", Group.DATETIME, t,
            "Returns the local timestamp of the start of the statement.").optional("precision", i), "getLocalTimestamp");
        register(FUNC_CURRENT_CATALOG, meta("currentCatalog", Group.SESSION, s,
            "Returns the name of the catalog of the dataspace store."), "current_catalog", "getCurrentCatalog");
        register(FUNC_CURRENT_SCHEMA, meta("currentSchema", Group.SESSION, s,
            "Returns the name of the current dataspace of the session."), "current_schema", "getCurrentSchema");
        register(FUNC_CURRENT_USER, meta("currentUser", Group.SESSION, s,
            "Returns the name of the user of the session."), "current_user", "getCurrentUser");
        register(FUNC_SESSION_USER, meta("sessionUser", Group.SESSION, s,
            "Returns the name of the user of the session."), "session_user", "getSessionUser");
        register(FUNC_SYSTEM_USER, meta("systemUser", Group.SESSION, s,
            "Returns the name of the user of the session."), "system_user", "getSystemUser");
        register(FUNC_USER, meta("user", Group.SESSION, s,
            "Returns the name of the user of the session."));

        // the aggregate functions, which the parser reads into aggregate expressions
        metaData.add(meta("count", Group.AGGREGATE, Type.SQL_BIGINT,
            "Returns the number of rows, or of the non-null values of the expression, of a group.").arg("value", a));
        metaData.add(meta("sum", Group.AGGREGATE, n,
            "Returns the sum of the non-null values of a group.").arg("value", n));
        metaData.add(meta("min", Group.AGGREGATE, a,
            "Returns the smallest non-null value of a group.").arg("value", a));
        metaData.add(meta("max", Group.AGGREGATE, a,
            "Returns the greatest non-null value of a group.").arg("value", a));
        metaData.add(meta("avg", Group.AGGREGATE, n,
            "Returns the average of the non-null values of a group.").arg("value", n));
        metaData.add(meta("every", Group.AGGREGATE, Type.SQL_BOOLEAN,
            "Returns true when all the non-null values of a group are true.").arg("condition", Type.SQL_BOOLEAN));
        metaData.add(meta("some", Group.AGGREGATE, Type.SQL_BOOLEAN,
            "Returns true when any non-null value of a group is true.").arg("condition", Type.SQL_BOOLEAN));
        metaData.add(meta("stddev_pop", Group.AGGREGATE, d,
            "Returns the population standard deviation of the values of a group.").arg("value", n));
        metaData.add(meta("stddev_samp", Group.AGGREGATE, d,
            "Returns the sample standard deviation of the values of a group.").arg("value", n));
        metaData.add(meta("var_pop", Group.AGGREGATE, d,
            "Returns the population variance of the values of a group.").arg("value", n));
        metaData.add(meta("var_samp", Group.AGGREGATE, d,
            "Returns the sample variance of the values of a group.").arg("value", n));
        metaData.add(meta("array_agg", Group.AGGREGATE, Type.SQL_ARRAY_ALL_TYPES,
            "Returns the non-null values of a group as an array.").arg("value", a));
        metaData.add(meta("group_concat", Group.AGGREGATE, s,
            "Returns the non-null values of a group joined with the separator, a comma by default.").arg("value", a).optional("separator", s));
        metaData.add(meta("median", Group.AGGREGATE, n,
            "Returns the middle value of the non-null values of a group.").arg("value", n));

        // Aggregate names go into allNames so listFunctions shows them. They are not put into
        // sqlFunctions, so newSQLFunction returns null for count or sum.
        for (String name : new String[] {
            "count", "sum", "min", "max", "avg", "every", "some", "stddev_pop",
            "stddev_samp", "var_pop", "var_samp", "array_agg", "group_concat",
            "median"
        }) {
            allNames.add(name);
        }
    }

    static SQLFunctionMetaData meta(String name, Group group, Type result,
                                    String description) {
        return new SQLFunctionMetaData(name, group, result, description);
    }

    /**
     * Lookup keys are lower-cased, while allNames keeps each spelling as given. A name registered
     * twice maps to the later id but keeps its first position in the LinkedHashSet.
     */
    private static void register(int id, SQLFunctionMetaData meta,
                                 String... otherNames) {

        metaData.add(meta, otherNames);
        sqlFunctions.put(meta.getName().toLowerCase(), Integer.valueOf(id));
        allNames.add(meta.getName());

        for (String name : otherNames) {
            sqlFunctions.put(name.toLowerCase(), Integer.valueOf(id));
            allNames.add(name);
        }
    }

    /**
     * Adds the names of a function to the list of system functions.
     */
    static void addFunctionNames(String name, String... otherNames) {

        // The order of the calls sets the list order; a name already present is not moved.
        allNames.add(name);
        allNames.addAll(Arrays.asList(otherNames));
    }

    /**
     * The names of all the system functions: SQL, custom and aggregate functions.
     */
    public static List<String> listFunctions() {

        // The copy is taken after FunctionCustom.ensureRegistered returns, so names added through
        // addFunctionNames during that call appear in it; the returned list is a fresh copy and
        // changing it leaves allNames intact.
        FunctionCustom.ensureRegistered();

        return new ArrayList<String>(allNames);
    }

    /**
     * The description of an SQL or aggregate function, or null.
     */
    public static SQLFunctionMetaData getFunctionMetaData(String name) {
        return metaData.get(name);
    }

    /**
     * The SQL function of the name, or null when there is none.
     */
    public static FunctionSQL newSQLFunction(String token,
            ParserDQL.CompileContext context) {

        // A null token gives null instead of failing on toLowerCase.
        if (token == null) {
            return null;
        }

        // Case-insensitive because the keys were stored lower-cased; aggregate and unknown names
        // find nothing.
        Integer id = sqlFunctions.get(token.toLowerCase());

        if (id == null) {
            return null;
        }

        FunctionSQL function = new FunctionSQL(id.intValue());

        // Overwrites any constructor name, so getSQL writes substring(...) when the query said
        // substring.
        function.name = token;

        return function;
    }

    /**
     * Sets the parse list from the id. nodes starts empty, so resolution and evaluation loop over
     * nothing until setArguments is called.
     */
    protected FunctionSQL(int id) {

        super(OpTypes.SQL_FUNCTION);

        funcType = id;
        nodes    = new Expression[0];

        switch (id) {

            case FUNC_POSITION_CHAR :
                name         = "POSITION";
                // Standard form POSITION(a IN b); parseListAlt accepts POSITION(a, b).
                parseList    = new short[]{ OPEN, QUESTION, IN, QUESTION, CLOSE };
                parseListAlt = doubleParamList;
                break;

            case FUNC_EXTRACT :
                name      = "EXTRACT";
                // X_KEYSET 16 is followed by exactly the 16 field codes; the chosen field becomes
                // the first node and the value after FROM the second.
                parseList = new short[] {
                    OPEN, X_KEYSET, 16, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND,
                    TIMEZONE_HOUR, TIMEZONE_MINUTE, DAY_NAME, MONTH_NAME,
                    DAY_OF_WEEK, DAY_OF_MONTH, DAY_OF_YEAR, WEEK_OF_YEAR,
                    QUARTER, SECONDS_MIDNIGHT, FROM, QUESTION, CLOSE
                };
                break;

            case FUNC_TRIM_CHAR :
                name      = "TRIM";
                // X_OPTION 11 spans everything up to and including FROM, so TRIM(s) alone is
                // valid. Inside it, X_OPTION 5 covers the keyset of the three ends and X_OPTION 1
                // the trim character, giving the nodes end, character and source.
                parseList = new short[] {
                    OPEN, X_OPTION, 11, X_OPTION, 5, X_KEYSET, 3, LEADING,
                    TRAILING, BOTH, X_OPTION, 1, QUESTION, FROM, QUESTION,
                    CLOSE
                };
                break;

            case FUNC_OVERLAY_CHAR :
                name      = "OVERLAY";
                // X_OPTION 2 covers FOR and its argument, so the length slot may be left out.
                parseList = new short[] {
                    OPEN, QUESTION, PLACING, QUESTION, FROM, QUESTION,
                    X_OPTION, 2, FOR, QUESTION, CLOSE
                };
                parseListAlt = new short[] {
                    OPEN, QUESTION, COMMA, QUESTION, COMMA, QUESTION, X_OPTION,
                    2, COMMA, QUESTION, CLOSE
                };
                break;

            case FUNC_SUBSTRING_CHAR :
            case FUNC_SUBSTRING_BINARY :
                // Both share one syntax; only the name and the evaluation differ.
                name      = id == FUNC_SUBSTRING_CHAR ? "SUBSTRING"
                                                      : "SUBBINARY";
                parseList = new short[] {
                    OPEN, QUESTION, FROM, QUESTION, X_OPTION, 2, FOR,
                    QUESTION, CLOSE
                };
                parseListAlt = new short[] {
                    OPEN, QUESTION, COMMA, QUESTION, X_OPTION, 2, COMMA,
                    QUESTION, CLOSE
                };
                break;

            case FUNC_POSITION_REGEX :
            case FUNC_SUBSTRING_REGEX :
            case FUNC_MOD :
            case FUNC_POWER :
            case FUNC_TRIM_ARRAY :
                parseList = doubleParamList;
                break;

            case FUNC_WIDTH_BUCKET :
                parseList = quadParamList;
                break;

            case FUNC_CURRENT_DATE :
            case FUNC_CURRENT_CATALOG :
            case FUNC_CURRENT_SCHEMA :
            case FUNC_CURRENT_USER :
            case FUNC_SESSION_USER :
            case FUNC_SYSTEM_USER :
            case FUNC_USER :
                parseList = optionalNoParamList;
                break;

            case FUNC_CURRENT_TIME :
            case FUNC_CURRENT_TIMESTAMP :
            case FUNC_LOCALTIME :
            case FUNC_LOCALTIMESTAMP :
                parseList = optionalPrecisionList;
                break;

            default :
                parseList = singleParamList;
                break;
        }
    }

    /**
     * The argument nodes, in the order of the parse list.
     */
    public void setArguments(Expression[] arguments) {
        // Stores the array as given. The indexes must follow the parse list; TRIM, for example,
        // gets end, character and source, with null for any part left out.
        nodes = arguments;
    }

    //------------------------------------------------------------------------------------------------------------------
    // evaluation
    //------------------------------------------------------------------------------------------------------------------

    public Object getValue(Session session) {

        // A left-out argument stays null in data, just like one that evaluates to NULL. Cases that
        // must tell the two apart also look at nodes.
        Object[] data = new Object[nodes.length];

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                data[i] = nodes[i].getValue(session);
            }
        }

        return getValue(session, data);
    }

    /**
     * The value of the function for the values of its arguments.
     */
    protected Object getValue(Session session, Object[] data) {

        // Most cases return null as soon as a required argument is null.
        switch (funcType) {

            case FUNC_POSITION_CHAR : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // Both sides go through text, so non-string values are searched by their string
                // form.
                String search = text(data[0]);
                String string = text(data[1]);

                // indexOf is 0-based and -1 when absent, so adding 1 gives 1-based positions and 0
                // for not found: position('lo' IN 'hello') is 3.
                return Integer.valueOf(string.indexOf(search) + 1);
            }
            case FUNC_POSITION_REGEX : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // The pattern is compiled on every call; the first argument is the pattern and the
                // second the subject, so positionRegex('[0-9]', 'ab3') is 3.
                Matcher matcher = Pattern.compile(text(data[0])).matcher(text(data[1]));

                return Integer.valueOf(matcher.find() ? matcher.start() + 1
                                                      : 0);
            }
            case FUNC_EXTRACT : {
                if (data[1] == null) {
                    return null;
                }

                // The declared type of the datetime argument is passed along so toLocalDateTime
                // can decide whether to add the zone offset.
                return extract(((Number) data[0]).intValue(), data[1],
                               nodes[1].getDataType());
            }
            case FUNC_BIT_LENGTH :
            case FUNC_OCTET_LENGTH : {
                if (data[0] == null) {
                    return null;
                }

                long bytes;
                // Binary values are measured in bytes as stored; anything else is measured as
                // UTF-8 text, so 'abc' gives 3 octets and 24 bits.
                Object value = OtherTypeWrapper.unwrap(data[0]);

                if (value instanceof BinaryData) {
                    bytes = ((BinaryData) value).length(session);
                } else if (value instanceof byte[]) {
                    bytes = ((byte[]) value).length;
                } else {
                    bytes = text(value).getBytes(StandardCharsets.UTF_8).length;
                }

                return Long.valueOf(funcType == FUNC_BIT_LENGTH ? bytes * 8
                                                                : bytes);
            }
            case FUNC_CHAR_LENGTH :
                return data[0] == null ? null
                                       : Long.valueOf(text(data[0]).length());

            case FUNC_CARDINALITY : {
                if (data[0] == null) {
                    return null;
                }

                // Accepts an Object[] or a Collection, through toArray.
                Object[] array = toArray(data[0]);

                return Integer.valueOf(array.length);
            }
            case FUNC_MAX_CARDINALITY : {
                if (data[0] == null) {
                    return null;
                }

                // Uses the declared maximum of an array type; any other type falls back to the
                // actual element count.
                Type type = nodes[0].getDataType();

                return Integer.valueOf(type instanceof ArrayType ? ((ArrayType) type).maxCardinality
                                                                 : toArray(data[0]).length);
            }
            case FUNC_TRIM_ARRAY : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                Object[] array = toArray(data[0]);
                int      count = ((Number) data[1]).intValue();

                // count runs from 0 to the array length: trimArray([1,2,3], 1) gives [1,2], count
                // 3 gives an empty array, and count 4 or -1 is rejected.
                if (count < 0 || count > array.length) {
                    throw com.alvitra.ds.error.Error.error(3420);
                }

                return Arrays.copyOf(array, array.length - count);
            }
            case FUNC_ABS : {
                if (data[0] == null) {
                    return null;
                }

                // Converts to the resolved type and negates only when the value is below that
                // type's zero, so ABS(-4) is 4 and ABS(4) comes back unchanged.
                Object value = dataType.convertToDefaultType(session, data[0]);

                return dataType.compare(session, value,
                                        dataType.convertToDefaultType(session, Integer.valueOf(0))) < 0
                       ? dataType.negate(value)
                       : value;
            }
            case FUNC_MOD : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // BigDecimal.remainder takes the sign of the dividend: mod(-7, 3) is -1 and mod(7,
                // -3) is 1. The result is converted to the type chosen in resolveTypes.
                BigDecimal x = decimal(data[0]);
                BigDecimal y = decimal(data[1]);

                if (y.signum() == 0) {
                    throw com.alvitra.ds.error.Error.error(3432);
                }

                return dataType.convertToDefaultType(session, x.remainder(y));
            }
            case FUNC_LN : {
                if (data[0] == null) {
                    return null;
                }

                double value = ((Number) data[0]).doubleValue();

                // Zero and negative numbers are rejected before Math.log is called.
                if (value <= 0) {
                    throw com.alvitra.ds.error.Error.error(3444);
                }

                return Double.valueOf(Math.log(value));
            }
            case FUNC_EXP :
                return data[0] == null ? null
                                       : Double.valueOf(Math.exp(((Number) data[0]).doubleValue()));

            case FUNC_POWER : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                double base     = ((Number) data[0]).doubleValue();
                double exponent = ((Number) data[1]).doubleValue();

                // Only a zero base with a negative exponent is rejected; power(2, 10) gives
                // 1024.0.
                if (base == 0 && exponent < 0) {
                    throw com.alvitra.ds.error.Error.error(3444);
                }

                return Double.valueOf(Math.pow(base, exponent));
            }
            case FUNC_SQRT :
                return data[0] == null ? null
                                       : Double.valueOf(Math.sqrt(((Number) data[0]).doubleValue()));

            case FUNC_FLOOR :
            case FUNC_CEILING : {
                if (data[0] == null) {
                    return null;
                }

                // Double and Float inputs stay floating point. Everything else is rounded as a
                // BigDecimal to scale 0, so floor(-2.5) is -3 and ceiling(-2.5) is -2, and the
                // result is converted to the resolved type.
                if (data[0] instanceof Double || data[0] instanceof Float) {
                    double value = ((Number) data[0]).doubleValue();

                    return Double.valueOf(funcType == FUNC_FLOOR ? Math.floor(value)
                                                                 : Math.ceil(value));
                }

                BigDecimal value = decimal(data[0]).setScale(0,
                    funcType == FUNC_FLOOR ? RoundingMode.FLOOR
                                           : RoundingMode.CEILING);

                return dataType.convertToDefaultType(session, value);
            }
            case FUNC_WIDTH_BUCKET : {
                // Any null among the four arguments makes the result null.
                for (int i = 0; i < 4; i++) {
                    if (data[i] == null) {
                        return null;
                    }
                }

                double value = ((Number) data[0]).doubleValue();
                double low   = ((Number) data[1]).doubleValue();
                double high  = ((Number) data[2]).doubleValue();
                int    count = ((Number) data[3]).intValue();

                // A count of zero or less, or an empty range, has no buckets to divide.
                if (count <= 0 || low == high) {
                    throw com.alvitra.ds.error.Error.error(3444);
                }

                // Fraction of the range: value 5 with low 0, high 10 and count 4 gives 0.5, then
                // (int)(0.5 * 4) + 1 = 3. Value 10 gives 1.0, so count + 1 = 5; value -1 gives 0.
                // A low above high also works, since both differences flip sign.
                double position = (value - low) / (high - low);

                if (position < 0) {
                    return Integer.valueOf(0);
                }

                if (position >= 1) {
                    return Integer.valueOf(count + 1);
                }

                return Integer.valueOf((int) (position * count) + 1);
            }
            case FUNC_SUBSTRING_CHAR : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // substring('hello', 2, 3) has start 2 and length 3, which substringRange turns
                // into indexes 1 to 4, giving 'ell'.
                String string = text(data[0]);
                long   start  = ((Number) data[1]).longValue();
                Long   length = data.length > 2 && data[2] != null
                                ? Long.valueOf(((Number) data[2]).longValue())
                                : null;

                // A length argument that was given but evaluated to NULL makes the result null. A
                // left-out length instead reads to the end.
                if (data.length > 2 && nodes[2] != null && data[2] == null) {
                    return null;
                }

                int[] range = substringRange(string.length(), start, length);

                return string.substring(range[0], range[1]);
            }
            case FUNC_SUBSTRING_BINARY : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // The value must be BinaryData once unwrapped; the chosen range is copied into a
                // new BinaryData.
                byte[] bytes  = ((BinaryData) OtherTypeWrapper.unwrap(data[0])).getBytes();
                long   start  = ((Number) data[1]).longValue();
                Long   length = data.length > 2 && data[2] != null
                                ? Long.valueOf(((Number) data[2]).longValue())
                                : null;
                int[]  range  = substringRange(bytes.length, start, length);

                return new BinaryData(Arrays.copyOfRange(bytes, range[0],
                        range[1]), false);
            }
            case FUNC_SUBSTRING_REGEX : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // The argument order is the reverse of positionRegex: subject first, pattern
                // second. substringRegex('ab12cd', '[0-9]+') gives '12', the whole first match.
                Matcher matcher = Pattern.compile(text(data[1])).matcher(text(data[0]));

                return matcher.find() ? matcher.group()
                                      : null;
            }
            case FUNC_FOLD_LOWER :
                // toLowerCase and toUpperCase without an argument use the JVM default locale.
                return data[0] == null ? null
                                       : text(data[0]).toLowerCase();

            case FUNC_FOLD_UPPER :
                return data[0] == null ? null
                                       : text(data[0]).toUpperCase();

            case FUNC_TRIM_CHAR : {
                // The source is always the last slot, whichever form was parsed. With fewer than
                // three slots, the end defaults to BOTH and the character to a space.
                Object source = data[data.length - 1];

                if (source == null) {
                    return null;
                }

                int    spec  = data.length > 2 && data[0] != null ? ((Number) data[0]).intValue()
                                                                  : BOTH;
                String chars = data.length > 2 && data[1] != null ? text(data[1])
                                                                  : " ";

                // A trim character that was given but evaluated to NULL makes the result null, as
                // in SUBSTRING.
                if (data.length > 2 && nodes[1] != null && data[1] == null) {
                    return null;
                }

                // Only a single character may be trimmed; '' or 'ab' is rejected.
                if (chars.length() != 1) {
                    throw com.alvitra.ds.error.Error.error(3450);
                }

                // LEADING trims only the front, TRAILING only the back, and BOTH trims both ends:
                // trim(LEADING '0' FROM '0070') is '70'.
                return trim(text(source), chars.charAt(0), spec != TRAILING,
                            spec != LEADING);
            }
            case FUNC_OVERLAY_CHAR : {
                // overlay('abcdef' PLACING 'XY' FROM 3 FOR 2) keeps range 0..2 ('ab') before and
                // range 4..6 ('ef') after, giving 'abXYef'. Without FOR, the length is that of the
                // replacement, here also 2.
                if (data[0] == null || data[1] == null || data[2] == null) {
                    return null;
                }

                String string      = text(data[0]);
                String replacement = text(data[1]);
                long   start       = ((Number) data[2]).longValue();
                long   length      = data.length > 3 && data[3] != null
                                     ? ((Number) data[3]).longValue()
                                     : replacement.length();
                int[]  before      = substringRange(string.length(), 1,
                                                    Long.valueOf(start - 1));
                int[]  after       = substringRange(string.length(),
                                                    start + length, null);

                return string.substring(before[0], before[1]) + replacement
                       + string.substring(after[0], after[1]);
            }
            case FUNC_CURRENT_DATE :
                // The date, time and timestamp cases read the session's current date or timestamp
                // at evaluation time.
                return session.getCurrentDate();

            case FUNC_CURRENT_TIME :
            case FUNC_LOCALTIME :
                // The session timestamp is converted to the resolved time type, with or without
                // time zone.
                return dataType.convertToType(session,
                                              session.getCurrentSqlTimestamp(),
                                              Type.SQL_TIMESTAMP);

            case FUNC_CURRENT_TIMESTAMP :
            case FUNC_LOCALTIMESTAMP : {
                Object value = session.getCurrentSqlTimestamp();

                // The conversion is skipped when the resolved type is already SQL_TIMESTAMP.
                return dataType == Type.SQL_TIMESTAMP ? value
                                                      : dataType.convertToType(session, value,
                                                      Type.SQL_TIMESTAMP);
            }
            case FUNC_CURRENT_CATALOG :
                return session.dataspaceStore.getCatalogName().name;

            case FUNC_CURRENT_SCHEMA :
                return session.getCurrentDataspaceName().name;

            case FUNC_CURRENT_USER :
            case FUNC_SESSION_USER :
            case FUNC_SYSTEM_USER :
            case FUNC_USER :
                // All four user functions return the same session user name.
                return session.getUsername();

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "FunctionSQL");
        }
    }

    /**
     * The start and end (exclusive) character indexes of SUBSTRING for a 1-based start and an
     * optional length, cut to the string.
     */
    static int[] substringRange(int size, long start, Long length) {

        // A null length means to the end, so the end is taken as Long.MAX_VALUE.
        long end = length == null ? Long.MAX_VALUE
                                  : start + length.longValue();

        // A negative length is an error, while a start below 1 is allowed and shortens the result.
        if (length != null && length.longValue() < 0) {
            throw com.alvitra.ds.error.Error.error(3411);
        }

        // Converts the 1-based start to a 0-based index, clamping anything below 1 to 0. end - 1
        // is the exclusive 0-based end. For size 5, start 0 and length 3: end 3, from 0, to 2, so
        // two characters.
        long from = Math.max(start, 1) - 1;
        long to   = Math.min(end - 1, size);

        // A start past the end gives an empty range at the end: with size 5 and start 10, both
        // ends become 5.
        if (from > size) {
            from = size;
        }

        // Keeps the range from inverting, as with start -5 and length 2, which gives end -3.
        if (to < from) {
            to = from;
        }

        return new int[]{ (int) from, (int) to };
    }

    /**
     * Trailing removal stops at start, so a string made only of c, such as '000' trimming '0',
     * becomes '' without the two scans crossing.
     */
    static String trim(String s, char c, boolean leading, boolean trailing) {

        int start = 0;
        int end   = s.length();

        if (leading) {
            while (start < end && s.charAt(start) == c) {
                start++;
            }
        }

        if (trailing) {
            while (end > start && s.charAt(end - 1) == c) {
                end--;
            }
        }

        return s.substring(start, end);
    }

    /**
     * The local date and time of a date, time or timestamp value.
     */
    static LocalDateTime toLocalDateTime(Object value, Type type) {

        // A time value is placed on the epoch day. floorMod wraps the seconds into one day, so
        // -3600 becomes 82800, which is 23:00. For type code 94 the zone offset is added first.
        if (value instanceof TimeData) {
            TimeData time    = (TimeData) value;
            long     seconds = time.getSeconds();

            if (type != null && type.typeCode == 94) {
                seconds += time.getZone();
            }

            return LocalDateTime.ofEpochSecond(Math.floorMod(seconds, 86400L),
                                               time.getNanos(), ZoneOffset.UTC);
        }

        // Timestamps count seconds from the epoch; for type code 95 the zone offset is added
        // first.
        TimestampData timestamp = (TimestampData) value;
        long          seconds   = timestamp.getSeconds();

        if (type != null && type.typeCode == 95) {
            seconds += timestamp.getZone();
        }

        return LocalDateTime.ofEpochSecond(seconds, timestamp.getNanos(),
                                           ZoneOffset.UTC);
    }

    private static Object extract(int field, Object value, Type type) {

        // Month intervals answer YEAR with whole years and every other field with the leftover
        // months: 27 months gives YEAR 2, anything else 3.
        if (value instanceof com.alvitra.ds.types.IntervalMonthData) {
            long months = ((com.alvitra.ds.types.IntervalMonthData) value).getMonths();

            return Integer.valueOf((int) (field == YEAR ? months / 12
                                                        : months % 12));
        }

        if (value instanceof com.alvitra.ds.types.IntervalSecondData) {
            long seconds = ((com.alvitra.ds.types.IntervalSecondData) value).getSeconds();

            // For 90061 seconds: DAY 1, HOUR 1, MINUTE 1, and any other field takes the default
            // and gets 1 second.
            switch (field) {

                case DAY :
                    return Integer.valueOf((int) (seconds / 86400));

                case HOUR :
                    return Integer.valueOf((int) (seconds / 3600 % 24));

                case MINUTE :
                    return Integer.valueOf((int) (seconds / 60 % 60));

                default :
                    return Integer.valueOf((int) (seconds % 60));
            }
        }

        LocalDateTime datetime = toLocalDateTime(value, type);
        // The zone offset is read separately so TIMEZONE_HOUR and TIMEZONE_MINUTE report it
        // whatever toLocalDateTime did: 19800 seconds gives hour 5 and minute 30.
        int           zone     = value instanceof TimestampData ? ((TimestampData) value).getZone()
                                                                : ((TimeData) value).getZone();

        switch (field) {

            case YEAR :
                return Integer.valueOf(datetime.getYear());

            case MONTH :
                return Integer.valueOf(datetime.getMonthValue());

            case DAY :
            case DAY_OF_MONTH :
                return Integer.valueOf(datetime.getDayOfMonth());

            case HOUR :
                return Integer.valueOf(datetime.getHour());

            case MINUTE :
                return Integer.valueOf(datetime.getMinute());

            case SECOND :
                return Integer.valueOf(datetime.getSecond());

            case TIMEZONE_HOUR :
                return Integer.valueOf(zone / 3600);

            case TIMEZONE_MINUTE :
                return Integer.valueOf(zone / 60 % 60);

            case DAY_NAME :
                return datetime.getDayOfWeek().getDisplayName(TextStyle.FULL,
                        Locale.ENGLISH);

            case MONTH_NAME :
                return datetime.getMonth().getDisplayName(TextStyle.FULL,
                        Locale.ENGLISH);

            case DAY_OF_WEEK :
                // ISO numbers Monday 1 to Sunday 7; % 7 + 1 shifts this so Sunday is 1, Monday 2
                // and Saturday 7.
                return Integer.valueOf(datetime.getDayOfWeek().getValue() % 7 + 1);

            case DAY_OF_YEAR :
                return Integer.valueOf(datetime.getDayOfYear());

            case WEEK_OF_YEAR :
                // ISO week of the week-based year, so early January days can belong to week 52 or
                // 53.
                return Integer.valueOf(datetime.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));

            case QUARTER :
                // Months 1–3 give quarter 1 and May gives (5 - 1) / 3 + 1 = 2.
                return Integer.valueOf((datetime.getMonthValue() - 1) / 3 + 1);

            case SECONDS_MIDNIGHT :
                return Integer.valueOf(datetime.toLocalTime().toSecondOfDay());

            default :
                throw com.alvitra.ds.error.Error.error(5563);
        }
    }

    /**
     * Unwraps OtherTypeWrapper values, then uses the string as is or String.valueOf for any other
     * value.
     */
    static String text(Object value) {

        value = OtherTypeWrapper.unwrap(value);

        return value instanceof String ? (String) value
                                       : String.valueOf(value);
    }

    /**
     * Non-BigDecimal numbers are parsed from their toString form, so an Integer 7 becomes 7 and a
     * Double 2.5 becomes 2.5.
     */
    static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value
                                           : new BigDecimal(value.toString());
    }

    /**
     * Arrays are returned as is and Collections copied with toArray; anything else is reported as
     * an error.
     */
    static Object[] toArray(Object value) {

        value = OtherTypeWrapper.unwrap(value);

        if (value instanceof Object[]) {
            return (Object[]) value;
        }

        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).toArray();
        }

        throw com.alvitra.ds.error.Error.error(5563);
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    public void resolveTypes(Session session, Expression parent) {

        // Children are resolved first, so the getDataType calls below see their final types.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        switch (funcType) {

            case FUNC_POSITION_CHAR :
            case FUNC_POSITION_REGEX :
                // Unknown-type parameters become VARCHAR and the result is always INTEGER.
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = Type.SQL_INTEGER;
                break;

            case FUNC_EXTRACT : {
                // An untyped parameter in the value slot is taken as TIMESTAMP. The field node is
                // evaluated now so DAY_NAME and MONTH_NAME get a VARCHAR result and every other
                // field INTEGER.
                if (nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = Type.SQL_TIMESTAMP;
                }

                int field = ((Number) nodes[0].getValue(session)).intValue();

                dataType = field == DAY_NAME || field == MONTH_NAME
                           ? Type.SQL_VARCHAR
                           : Type.SQL_INTEGER;
                break;
            }
            case FUNC_BIT_LENGTH :
            case FUNC_CHAR_LENGTH :
            case FUNC_OCTET_LENGTH :
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = Type.SQL_BIGINT;
                break;

            case FUNC_CARDINALITY :
            case FUNC_MAX_CARDINALITY :
                dataType = Type.SQL_INTEGER;
                break;

            case FUNC_TRIM_ARRAY :
                // The count parameter becomes INTEGER, and the result has the array argument's own
                // type.
                if (nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = Type.SQL_INTEGER;
                }

                dataType = nodes[0].getDataType();
                break;

            case FUNC_ABS :
            case FUNC_FLOOR :
            case FUNC_CEILING :
                // Parameters are typed DOUBLE first, so abs(?) resolves to DOUBLE; a non-numeric
                // or unknown argument type is rejected.
                setParameterTypes(Type.SQL_DOUBLE);

                dataType = nodes[0].getDataType();

                if (dataType == null || !dataType.isNumberType()) {
                    throw com.alvitra.ds.error.Error.error(5563);
                }
                break;

            case FUNC_MOD : {
                // Parameters become BIGINT. When both types are exact, the result takes the
                // divisor's type, so mod(INTEGER, BIGINT) is BIGINT; any approximate side gives
                // DOUBLE.
                setParameterTypes(Type.SQL_BIGINT);

                Type a = nodes[0].getDataType();
                Type b = nodes[1].getDataType();

                if (!a.isNumberType() || !b.isNumberType()) {
                    throw com.alvitra.ds.error.Error.error(5563);
                }

                dataType = b.isExactNumberType() && a.isExactNumberType()
                           ? b
                           : Type.SQL_DOUBLE;
                break;
            }
            case FUNC_LN :
            case FUNC_EXP :
            case FUNC_POWER :
            case FUNC_SQRT :
                setParameterTypes(Type.SQL_DOUBLE);

                dataType = Type.SQL_DOUBLE;
                break;

            case FUNC_WIDTH_BUCKET :
                setParameterTypes(Type.SQL_DOUBLE);

                dataType = Type.SQL_INTEGER;
                break;

            case FUNC_SUBSTRING_CHAR :
            case FUNC_SUBSTRING_BINARY :
            case FUNC_OVERLAY_CHAR :
                // The first slot, and the second for OVERLAY, is the string (VARBINARY for
                // SUBBINARY); all other slots are positions or lengths and become INTEGER.
                // overlay(?, ?, ?, ?) thus types VARCHAR, VARCHAR, INTEGER, INTEGER.
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] != null && nodes[i].isUnresolvedParam()) {
                        nodes[i].dataType = i == 0 || (i == 1 && funcType == FUNC_OVERLAY_CHAR)
                                            ? (funcType == FUNC_SUBSTRING_BINARY ? (Type) Type.SQL_VARBINARY
                                                                                 : Type.SQL_VARCHAR)
                                            : Type.SQL_INTEGER;
                    }
                }

                // SUBBINARY always returns VARBINARY; the character forms keep the character type
                // of the first argument.
                dataType = funcType == FUNC_SUBSTRING_BINARY ? (Type) Type.SQL_VARBINARY
                                                             : stringType(nodes[0]);
                break;

            case FUNC_SUBSTRING_REGEX :
            case FUNC_FOLD_LOWER :
            case FUNC_FOLD_UPPER :
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = stringType(nodes[0]);
                break;

            case FUNC_TRIM_CHAR :
                setParameterTypes(Type.SQL_VARCHAR);

                // TRIM's result type follows the source, which is the last slot.
                dataType = stringType(nodes[nodes.length - 1]);
                break;

            case FUNC_CURRENT_DATE :
                // The current date and time functions have fixed result types, whatever precision
                // was written.
                dataType = Type.SQL_DATE;
                break;

            case FUNC_CURRENT_TIME :
                dataType = Type.SQL_TIME_WITH_TIME_ZONE;
                break;

            case FUNC_LOCALTIME :
                dataType = Type.SQL_TIME;
                break;

            case FUNC_CURRENT_TIMESTAMP :
                dataType = Type.SQL_TIMESTAMP_WITH_TIME_ZONE;
                break;

            case FUNC_LOCALTIMESTAMP :
                dataType = Type.SQL_TIMESTAMP;
                break;

            case FUNC_CURRENT_CATALOG :
            case FUNC_CURRENT_SCHEMA :
            case FUNC_CURRENT_USER :
            case FUNC_SESSION_USER :
            case FUNC_SYSTEM_USER :
            case FUNC_USER :
                dataType = Type.SQL_VARCHAR;
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "FunctionSQL");
        }
    }

    /**
     * Gives the type to the arguments that are parameters of unknown type.
     */
    protected void setParameterTypes(Type type) {

        // Only slots that exist and are still untyped parameters change; typed arguments keep
        // their own types.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].isUnresolvedParam()) {
                nodes[i].dataType = type;
            }
        }
    }

    private static Type stringType(Expression e) {

        Type type = e == null ? null
                              : e.getDataType();

        // Keeps the argument's character type, such as a CHAR type, and falls back to VARCHAR for
        // other types or a missing node.
        return type != null && type.isCharacterType() ? type
                                                      : Type.SQL_VARCHAR;
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL
    //------------------------------------------------------------------------------------------------------------------

    public String getSQL() {

        StringBuilder sb = new StringBuilder();

        switch (funcType) {

            case FUNC_EXTRACT :
                // The field node is evaluated to get its code, and fieldName writes it back as a
                // keyword.
                sb.append("EXTRACT(").append(fieldName(((Number) nodes[0].getValue(null)).intValue()));
                sb.append(" FROM ").append(nodes[1].getSQL()).append(')');

                return sb.toString();

            case FUNC_TRIM_CHAR :
                sb.append("TRIM(");

                // The end and character are written only when the node holds three slots. FROM is
                // added only if one of them is present, so TRIM(s) and TRIM(LEADING '0' FROM s)
                // both come back in their parsed form.
                if (nodes.length > 2) {
                    if (nodes[0] != null) {
                        int spec = ((Number) nodes[0].getValue(null)).intValue();

                        sb.append(spec == LEADING ? "LEADING "
                                                  : spec == TRAILING ? "TRAILING "
                                                                     : "BOTH ");
                    }

                    if (nodes[1] != null) {
                        sb.append(nodes[1].getSQL()).append(' ');
                    }

                    if (nodes[0] != null || nodes[1] != null) {
                        sb.append("FROM ");
                    }
                }

                sb.append(nodes[nodes.length - 1].getSQL()).append(')');

                return sb.toString();

            case FUNC_CURRENT_DATE :
            case FUNC_CURRENT_CATALOG :
            case FUNC_CURRENT_SCHEMA :
            case FUNC_CURRENT_USER :
            case FUNC_SESSION_USER :
            case FUNC_SYSTEM_USER :
            case FUNC_USER :
                // Niladic functions are written as the bare name, without parentheses.
                return name;

            // written with the keywords of the parse list
            case FUNC_POSITION_CHAR :
                // Always the IN form, even when the comma form was parsed.
                sb.append(name).append('(').append(nodes[0].getSQL());
                sb.append(" IN ").append(nodes[1].getSQL()).append(')');

                return sb.toString();

            case FUNC_SUBSTRING_CHAR :
            case FUNC_SUBSTRING_BINARY :
                sb.append(name).append('(').append(nodes[0].getSQL());
                sb.append(" FROM ").append(nodes[1].getSQL());

                // FOR is added only when a length node exists.
                if (nodes.length > 2 && nodes[2] != null) {
                    sb.append(" FOR ").append(nodes[2].getSQL());
                }

                return sb.append(')').toString();

            case FUNC_OVERLAY_CHAR :
                sb.append(name).append('(').append(nodes[0].getSQL());
                sb.append(" PLACING ").append(nodes[1].getSQL());
                sb.append(" FROM ").append(nodes[2].getSQL());

                if (nodes.length > 3 && nodes[3] != null) {
                    sb.append(" FOR ").append(nodes[3].getSQL());
                }

                return sb.append(')').toString();

            default :
                sb.append(name).append('(');

                // Trailing null slots are dropped so left-out optional arguments vanish, and an
                // inner null is written as NULL: slots [a, null, b] give name(a,NULL,b), and a
                // lone null precision gives name().
                int last = nodes.length;

                while (last > 0 && nodes[last - 1] == null) {
                    last--;
                }

                for (int i = 0; i < last; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }

                    sb.append(nodes[i] == null ? "NULL"
                                               : nodes[i].getSQL());
                }

                sb.append(')');

                return sb.toString();
        }
    }

    /**
     * Any code not listed, including SECONDS_MIDNIGHT, maps to SECONDS_SINCE_MIDNIGHT.
     */
    private static String fieldName(int field) {

        switch (field) {

            case YEAR :
                return "YEAR";

            case MONTH :
                return "MONTH";

            case DAY :
                return "DAY";

            case HOUR :
                return "HOUR";

            case MINUTE :
                return "MINUTE";

            case SECOND :
                return "SECOND";

            case TIMEZONE_HOUR :
                return "TIMEZONE_HOUR";

            case TIMEZONE_MINUTE :
                return "TIMEZONE_MINUTE";

            case DAY_NAME :
                return "DAY_NAME";

            case MONTH_NAME :
                return "MONTH_NAME";

            case DAY_OF_WEEK :
                return "DAY_OF_WEEK";

            case DAY_OF_MONTH :
                return "DAY_OF_MONTH";

            case DAY_OF_YEAR :
                return "DAY_OF_YEAR";

            case WEEK_OF_YEAR :
                return "WEEK_OF_YEAR";

            case QUARTER :
                return "QUARTER";

            default :
                return "SECONDS_SINCE_MIDNIGHT";
        }
    }

    public String describe(Session session, int blanks) {

        StringBuilder sb = new StringBuilder();

        // Each plan entry starts on a new line indented by blanks; children are indented one blank
        // deeper and wrapped in brackets.
        sb.append('\n');

        for (int i = 0; i < blanks; i++) {
            sb.append(' ');
        }

        sb.append("FUNCTION ").append(name).append('(');

        for (int i = 0; i < nodes.length; i++) {
            // Left-out arguments are skipped without a placeholder.
            if (nodes[i] != null) {
                sb.append('[').append(nodes[i].describe(session, blanks + 1)).append(']');
            }
        }

        sb.append(')');

        return sb.toString();
    }

    public Map<String, Object> describeJson(Session session) {

        // LinkedHashMap keeps the keys in the order opType, name, args.
        Map<String, Object> result = new java.util.LinkedHashMap<String, Object>();
        List<Object>        args   = new ArrayList<Object>();

        result.put("opType", "FUNCTION");
        result.put("name", name);

        for (int i = 0; i < nodes.length; i++) {
            // Null slots are omitted, so a position in args does not always match the argument's
            // slot index.
            if (nodes[i] != null) {
                args.add(nodes[i].describeJson(session));
            }
        }

        result.put("args", args);

        return result;
    }
}
