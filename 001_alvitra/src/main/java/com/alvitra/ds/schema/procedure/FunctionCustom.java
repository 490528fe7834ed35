/*
 * Implements the SQL functions outside the standard set. Each name or alias that newCustomFunction
 * finds becomes a FunctionCustom, and its funcType picks a case in two places: resolveTypes, which
 * sets the argument and result types once the arguments are resolved, and getValue, which computes
 * the result. The static initializer fills three shared static tables before any lookup can
 * happen: parseLists holds the argument grammar of each id, customFunctions maps lower-case names
 * and aliases to ids, and metaData holds the descriptions. The one-argument getValue evaluates a
 * few conditional functions lazily from the argument expressions, while the two-argument getValue
 * works on an array of argument values matched to nodes by position. Private helpers convert
 * between the engine's date and time values and java.time, read and write SQL date patterns, and
 * compute string distances.
 */
package com.alvitra.ds.schema.procedure;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.OpTypes;
import com.alvitra.ds.parser.expression.SelectForNearestExpression;
import com.alvitra.ds.parser.expression.SelectForSimilarityExpression;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData.SQLFunctionMetaData;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData.SQLFunctionMetaData.Group;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.trigger.event.SysFunctionUnit;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeBytesWrapper;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.html.HTMLDocument;
import com.alvitra.lib.utils.html.HTMLType;
import com.alvitra.sdo.rowset.RowSet;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The functions beyond the SQL standard: more string, numeric, date and time, conditional and
 * array functions, the session properties, and the dataspace functions that convert objects to
 * and from JSON, XML and binary form, read values at an spath, read and link files, and ask the
 * semantic graph service. Calls of the functions of the function units are FunctionUnitCall.
 */
public class FunctionCustom extends FunctionSQL {

    // the ids the existing code tests: file and conversion functions typed by their target
    static final int FUNC_READ_FILE    = 106;
    static final int FUNC_FROM_XML     = 161;
    static final int FUNC_FROM_JSON    = 162;
    /**
     * This id has a grammar in parseLists but no name in customFunctions, so newCustomFunction
     * never returns it. Only a constructor call that passes this id directly can build such a
     * function, and resolveTypes leaves its dataType as it is.
     */
    static final int FUNC_UNIT_CALL    = 173;
    static final int FUNC_LINK_FILE    = 231;

    /**
     * The function ids. funcType holds one of them, and it picks the branch in resolveTypes, in
     * both getValue methods and in datetimeField. Each id must differ from every other id, because
     * they are case labels of the same switch statements. Each id also needs an entry in
     * parseLists, or the constructor throws.
     */
    static final int FUNC_ACOS                  = 71;
    static final int FUNC_ASIN                  = 72;
    static final int FUNC_ATAN                  = 73;
    static final int FUNC_ATAN2                 = 74;
    static final int FUNC_COS                   = 75;
    static final int FUNC_COT                   = 76;
    static final int FUNC_DEGREES               = 77;
    static final int FUNC_LOG10                 = 78;
    static final int FUNC_PI                    = 79;
    static final int FUNC_RADIANS               = 80;
    static final int FUNC_RAND                  = 81;
    static final int FUNC_ROUND                 = 82;
    static final int FUNC_SIGN                  = 83;
    static final int FUNC_SIN                   = 84;
    static final int FUNC_TAN                   = 85;
    static final int FUNC_BITAND                = 86;
    static final int FUNC_BITOR                 = 87;
    static final int FUNC_BITXOR                = 88;
    static final int FUNC_ROUNDMAGIC            = 89;
    static final int FUNC_LOG                   = 90;
    static final int FUNC_TRUNC                 = 91;
    static final int FUNC_ASCII                 = 92;
    static final int FUNC_CHAR                  = 93;
    static final int FUNC_CONCAT                = 94;
    static final int FUNC_DIFFERENCE            = 95;
    static final int FUNC_HEXTORAW              = 96;
    static final int FUNC_RAWTOHEX              = 97;
    static final int FUNC_REPEAT                = 98;
    static final int FUNC_REPLACE               = 99;
    static final int FUNC_REVERSE               = 100;
    static final int FUNC_RIGHT                 = 101;
    static final int FUNC_LEFT                  = 102;
    static final int FUNC_SOUNDEX               = 103;
    static final int FUNC_SPACE                 = 104;
    static final int FUNC_LPAD                  = 105;
    static final int FUNC_RPAD                  = 107;
    static final int FUNC_LTRIM                 = 108;
    static final int FUNC_RTRIM                 = 109;
    static final int FUNC_LCASE                 = 110;
    static final int FUNC_UCASE                 = 111;
    static final int FUNC_LENGTH                = 112;
    static final int FUNC_LOCATE                = 113;
    static final int FUNC_INSERT                = 114;
    static final int FUNC_SUBSTR                = 115;
    static final int FUNC_MATCHES               = 116;
    static final int FUNC_UUID                  = 117;
    static final int FUNC_BASE64_ENCODE         = 118;
    static final int FUNC_BASE64_DECODE         = 119;
    static final int FUNC_TO_STRING             = 120;
    static final int FUNC_LEVENSHTEIN           = 121;
    static final int FUNC_JARO_WINKLER          = 122;
    static final int FUNC_TO_DECIMAL            = 123;
    static final int FUNC_TO_NUMBER             = 124;
    static final int FUNC_CURDATE               = 125;
    static final int FUNC_CURTIME               = 126;
    static final int FUNC_NOW                   = 127;
    static final int FUNC_TODAY                 = 128;
    static final int FUNC_YEAR                  = 129;
    static final int FUNC_MONTH                 = 130;
    static final int FUNC_DAY                   = 131;
    static final int FUNC_HOUR                  = 132;
    static final int FUNC_MINUTE                = 133;
    static final int FUNC_SECOND                = 134;
    static final int FUNC_DAYNAME               = 135;
    static final int FUNC_MONTHNAME             = 136;
    static final int FUNC_DAYOFMONTH            = 137;
    static final int FUNC_DAYOFWEEK             = 138;
    static final int FUNC_DAYOFYEAR             = 139;
    static final int FUNC_QUARTER               = 140;
    static final int FUNC_WEEK                  = 141;
    static final int FUNC_SECONDS_MIDNIGHT      = 142;
    static final int FUNC_TIMESTAMPADD          = 143;
    static final int FUNC_TIMESTAMPDIFF         = 144;
    static final int FUNC_DAYS                  = 147;
    static final int FUNC_UNIX_TIMESTAMP        = 148;
    static final int FUNC_TO_CHAR               = 149;
    static final int FUNC_TO_DATE               = 150;
    static final int FUNC_TO_TIMESTAMP          = 151;
    static final int FUNC_TO_TIME               = 152;
    static final int FUNC_NEXT_DAY              = 153;
    static final int FUNC_WEEK_DAY              = 154;
    static final int FUNC_COALESCE              = 155;
    static final int FUNC_IFNULL                = 156;
    static final int FUNC_NVL2                  = 157;
    static final int FUNC_NULLIF                = 158;
    static final int FUNC_GREATEST              = 159;
    static final int FUNC_LEAST                 = 160;
    static final int FUNC_DECODE                = 163;
    static final int FUNC_DATASPACE             = 164;
    static final int FUNC_ISAUTOCOMMIT          = 165;
    static final int FUNC_ISREADONLYSESSION     = 166;
    static final int FUNC_ISOLATION_LEVEL       = 169;
    static final int FUNC_TIMEZONE              = 172;
    static final int FUNC_SESSION_ID            = 176;
    static final int FUNC_ACTION_ID             = 177;
    static final int FUNC_SLEEP                 = 180;
    static final int FUNC_ARRAY_POSITION        = 181;
    static final int FUNC_ARRAY_POSITIONS       = 184;
    static final int FUNC_ARRAY_SORT            = 185;
    static final int FUNC_ARRAY_LENGTH          = 186;
    static final int FUNC_ARRAY_LOWER           = 187;
    static final int FUNC_ARRAY_UPPER           = 188;
    static final int FUNC_ARRAY_APPEND          = 189;
    static final int FUNC_ARRAY_PREPEND         = 190;
    static final int FUNC_ARRAY_CAT             = 191;
    static final int FUNC_ARRAY_REMOVE          = 192;
    static final int FUNC_ARRAY_REPLACE         = 193;
    static final int FUNC_ARRAY_TO_STRING       = 194;
    static final int FUNC_ARRAY_NDIMS           = 195;
    static final int FUNC_SEQUENCE_ARRAY        = 196;
    static final int FUNC_TO_JSON               = 197;
    static final int FUNC_TO_XML                = 198;
    static final int FUNC_TO_BINARY             = 199;
    static final int FUNC_FROM_BINARY           = 200;
    static final int FUNC_SPATH                 = 201;
    static final int FUNC_HAS_SPATH             = 202;
    static final int FUNC_FIND_NEAREST          = 203;
    static final int FUNC_CALCULATE_SIMILARITY  = 204;
    static final int FUNC_READ_LINES            = 205;
    static final int FUNC_APPEND_FILE           = 206;
    static final int FUNC_TOKENIZE              = 207;
    static final int FUNC_TO_FORMAT_STRING      = 208;
    static final int FUNC_QGRAM                 = 209;
    static final int FUNC_FUTURE                = 210;
    static final int FUNC_DATASPACE_VERSION     = 211;
    static final int FUNC_DATASPACE_TIMEZONE    = 212;
    static final int FUNC_ISREADONLYDATASPACE   = 167;
    static final int FUNC_ISREADONLYDATASPACEFILES = 168;
    static final int FUNC_DATASPACE_ISOLATION   = 170;
    static final int FUNC_TRANSACTION_CONTROL   = 171;
    static final int FUNC_TRANSACTION_ID        = 178;
    static final int FUNC_TRANSACTION_SIZE      = 179;
    static final int FUNC_IDENTITY              = 213;
    static final int FUNC_HTML_TO_DOCUMENT      = 214;
    static final int FUNC_HTML_FRAGMENT_TO_DOCUMENT = 215;
    static final int FUNC_HTML_SELECT_FIRST     = 216;
    static final int FUNC_HTML_SELECT           = 217;
    static final int FUNC_HTML_TO_JSON          = 218;
    static final int FUNC_HTML_TABLE_TO_ROWSET  = 219;

    /**
     * A token code in the grammar arrays. It marks the comma and argument after it as repeatable,
     * so a function can take any number of further arguments after its first.
     */
    static final short X_REPEAT = 843;

    /**
     * One required argument, then an optional comma and second argument. round(x) and round(x, 2)
     * both parse, and the omitted argument shows up as a shorter data array or a null node, which
     * getValue checks with data.length or a null test.
     */
    static final short[] singleOrDoubleParamList = {
        OPEN, QUESTION, X_OPTION, 2, COMMA, QUESTION, CLOSE
    };
    /**
     * Two required arguments and an optional third, so both replace(s, a) and replace(s, a, b)
     * parse.
     */
    static final short[] doubleOrTripleParamList = {
        OPEN, QUESTION, COMMA, QUESTION, X_OPTION, 2, COMMA, QUESTION, CLOSE
    };
    /**
     * One argument, followed by any number of further comma-separated arguments. concat, coalesce,
     * greatest, least, decode and toFormatString use it, and it gives them a nodes array of
     * variable length.
     */
    static final short[] repeatParamList = {
        OPEN, QUESTION, X_REPEAT, 2, COMMA, QUESTION, CLOSE
    };
    /**
     * Requires the empty parentheses. Functions that may also be written without them are
     * registered with optionalNoParamList instead.
     */
    static final short[] noParamList = { OPEN, CLOSE };
    /**
     * Zero or one argument, for example rand() and rand(7). With no argument, getValue sees
     * data.length == 0, which is why the cases using this list test data.length > 0 before they
     * read data[0].
     */
    static final short[] optionalSingleParamList = {
        OPEN, X_OPTION, 1, QUESTION, CLOSE
    };
    /**
     * One to four arguments. Each optional part is nested inside the one before it, so
     * linkFile(f), linkFile(f, cs), linkFile(f, cs, managed) and linkFile(f, cs, managed, ignore)
     * parse. To pass ignore, charset and managed must also be written, and they may be NULL.
     */
    static final short[] linkFileParamList = {
        OPEN, QUESTION, X_OPTION, 8, COMMA, QUESTION, X_OPTION, 5, COMMA,
        QUESTION, X_OPTION, 2, COMMA, QUESTION, CLOSE
    };

    /**
     * Maps a lower-case name or alias to its function id. newCustomFunction lower-cases the token
     * before the lookup, so the case of the name never matters. If two registrations use the same
     * name, the later put replaces the earlier id.
     */
    private static final Map<String, Integer>  customFunctions = new HashMap<String, Integer>();
    /**
     * Maps a function id to its argument grammar. The constructor reads it and throws when an id
     * has no entry.
     */
    private static final Map<Integer, short[]> parseLists      = new HashMap<Integer, short[]>();
    /**
     * Holds the descriptions (name, group, result type, arguments, aliases) that
     * getFunctionMetaData returns by name.
     */
    private static final SQLFunctionsMetaData  metaData        = new SQLFunctionsMetaData();

    static {
        // Short local names for the shared type constants keep each registration on one line.
        // These types only go into the descriptions; resolveTypes sets the types of an actual
        // call.
        Type s   = Type.STRING;
        Type i   = Type.SQL_INTEGER;
        Type l   = Type.SQL_BIGINT;
        Type d   = Type.SQL_DOUBLE;
        Type n   = Type.SQL_NUMERIC;
        Type a   = Type.SQL_ALL_TYPES;
        Type b   = Type.SQL_VARBINARY;
        Type t   = Type.SQL_TIMESTAMP;
        Type dt  = Type.SQL_DATE;
        Type tm  = Type.SQL_TIME;
        Type bo  = Type.SQL_BOOLEAN;
        Type arr = Type.SQL_ARRAY_ALL_TYPES;
        Type o   = Type.OTHER;

        // Each reg call gives four things: the id, its grammar, a description built by meta from
        // the name, group, result type and text (with arg for required, optional for omittable and
        // repeatable for repeated arguments), and finally any alias names for the same id.
        reg(FUNC_ACOS, singleParamList, meta("acos", Group.NUMERIC, d, "Returns the arc cosine of a number, in radians.").arg("number", d));
        reg(FUNC_ASIN, singleParamList, meta("asin", Group.NUMERIC, d, "Returns the arc sine of a number, in radians.").arg("number", d));
        reg(FUNC_ATAN, singleParamList, meta("atan", Group.NUMERIC, d, "Returns the arc tangent of a number, in radians.").arg("number", d));
        reg(FUNC_ATAN2, doubleParamList, meta("atan2", Group.NUMERIC, d, "Returns the angle, in radians, of the point (x, y).").arg("y", d).arg("x", d));
        reg(FUNC_COS, singleParamList, meta("cos", Group.NUMERIC, d, "Returns the cosine of an angle in radians.").arg("angle", d));
        reg(FUNC_COT, singleParamList, meta("cot", Group.NUMERIC, d, "Returns the cotangent of an angle in radians.").arg("angle", d));
        reg(FUNC_DEGREES, singleParamList, meta("degrees", Group.NUMERIC, d, "Converts an angle in radians to degrees.").arg("angle", d));
        reg(FUNC_LOG10, singleParamList, meta("log10", Group.NUMERIC, d, "Returns the base 10 logarithm of a number.").arg("number", d));
        reg(FUNC_PI, noParamList, meta("pi", Group.NUMERIC, d, "Returns the number pi."));
        reg(FUNC_RADIANS, singleParamList, meta("radians", Group.NUMERIC, d, "Converts an angle in degrees to radians.").arg("angle", d));
        reg(FUNC_RAND, optionalSingleParamList, meta("rand", Group.NUMERIC, d, "Returns a random number from 0 to 1; with a seed the sequence starts again.").optional("seed", i));
        reg(FUNC_ROUND, singleOrDoubleParamList, meta("round", Group.NUMERIC, n, "Rounds a number half up to the given number of decimal places, 0 by default.").arg("number", n).optional("places", i));
        reg(FUNC_SIGN, singleParamList, meta("sign", Group.NUMERIC, i, "Returns -1, 0 or 1 for a negative, zero or positive number.").arg("number", n));
        reg(FUNC_SIN, singleParamList, meta("sin", Group.NUMERIC, d, "Returns the sine of an angle in radians.").arg("angle", d));
        reg(FUNC_TAN, singleParamList, meta("tan", Group.NUMERIC, d, "Returns the tangent of an angle in radians.").arg("angle", d));
        reg(FUNC_BITAND, doubleParamList, meta("bitand", Group.NUMERIC, l, "Returns the bitwise AND of two integers.").arg("a", l).arg("b", l));
        reg(FUNC_BITOR, doubleParamList, meta("bitor", Group.NUMERIC, l, "Returns the bitwise OR of two integers.").arg("a", l).arg("b", l));
        reg(FUNC_BITXOR, doubleParamList, meta("bitxor", Group.NUMERIC, l, "Returns the bitwise XOR of two integers.").arg("a", l).arg("b", l));
        reg(FUNC_ROUNDMAGIC, singleParamList, meta("roundMagic", Group.NUMERIC, d, "Rounds away the last digits of a double that come from binary representation errors.").arg("number", d));
        reg(FUNC_LOG, singleParamList, meta("log", Group.NUMERIC, d, "Returns the natural logarithm of a number.").arg("number", d));
        // The alias truncate reaches the same id. The first argument may be a number, which is cut
        // to the given places, or a timestamp, which getValue cuts to the start of its day.
        reg(FUNC_TRUNC, singleOrDoubleParamList, meta("trunc", Group.NUMERIC, n, "Cuts a number to the given number of decimal places, 0 by default; cuts a timestamp to the day.").arg("value", n, t).optional("places", i), "truncate");
        reg(FUNC_ASCII, singleParamList, meta("ascii", Group.STRING, i, "Returns the code of the first character of a string.").arg("string", s));
        reg(FUNC_CHAR, singleParamList, meta("char", Group.STRING, s, "Returns the character with the code.").arg("code", i), "chr");
        reg(FUNC_CONCAT, repeatParamList, meta("concat", Group.STRING, s, "Joins the strings; null arguments are left out.").arg("string", s).repeatable("strings", s));
        reg(FUNC_DIFFERENCE, doubleParamList, meta("difference", Group.STRING, i, "Returns the number of the first four characters of the SOUNDEX codes of two strings that are the same, from 0 to 4.").arg("a", s).arg("b", s));
        reg(FUNC_HEXTORAW, singleParamList, meta("hexToRaw", Group.STRING, s, "Returns the string whose character codes are given as groups of four hexadecimal digits.").arg("hex", s));
        reg(FUNC_RAWTOHEX, singleParamList, meta("rawToHex", Group.STRING, s, "Returns the character codes of a string as groups of four hexadecimal digits.").arg("string", s));
        reg(FUNC_REPEAT, doubleParamList, meta("repeat", Group.STRING, s, "Returns the string repeated count times.").arg("string", s).arg("count", i));
        reg(FUNC_REPLACE, doubleOrTripleParamList, meta("replace", Group.STRING, s, "Replaces every occurrence of search in the string with replacement, or removes it.").arg("string", s).arg("search", s).optional("replacement", s));
        reg(FUNC_REVERSE, singleParamList, meta("reverse", Group.STRING, s, "Returns the characters of the string in reverse order.").arg("string", s));
        reg(FUNC_RIGHT, doubleParamList, meta("right", Group.STRING, s, "Returns the last count characters of the string.").arg("string", s).arg("count", i));
        reg(FUNC_LEFT, doubleParamList, meta("left", Group.STRING, s, "Returns the first count characters of the string.").arg("string", s).arg("count", i));
        reg(FUNC_SOUNDEX, singleParamList, meta("soundex", Group.STRING, s, "Returns the four character SOUNDEX code of a string.").arg("string", s));
        reg(FUNC_SPACE, singleParamList, meta("space", Group.STRING, s, "Returns a string of count spaces.").arg("count", i));
        reg(FUNC_LPAD, doubleOrTripleParamList, meta("lpad", Group.STRING, s, "Pads the string on the left to the length with the pad string, a space by default; a longer string is cut.").arg("string", s).arg("length", i).optional("pad", s));
        reg(FUNC_RPAD, doubleOrTripleParamList, meta("rpad", Group.STRING, s, "Pads the string on the right to the length with the pad string, a space by default; a longer string is cut.").arg("string", s).arg("length", i).optional("pad", s));
        reg(FUNC_LTRIM, singleParamList, meta("ltrim", Group.STRING, s, "Removes the leading spaces of a string.").arg("string", s));
        reg(FUNC_RTRIM, singleParamList, meta("rtrim", Group.STRING, s, "Removes the trailing spaces of a string.").arg("string", s));
        reg(FUNC_LCASE, singleParamList, meta("lcase", Group.STRING, s, "Returns the string in lower case.").arg("string", s));
        reg(FUNC_UCASE, singleParamList, meta("ucase", Group.STRING, s, "Returns the string in upper case.").arg("string", s));
        reg(FUNC_LENGTH, singleParamList, meta("length", Group.STRING, i, "Returns the number of characters of a string, not counting trailing spaces.").arg("string", s));
        reg(FUNC_LOCATE, doubleOrTripleParamList, meta("locate", Group.STRING, i, "Returns the position of search in the string from the start position (1 by default), or 0.").arg("search", s).arg("string", s).optional("start", i));
        reg(FUNC_INSERT, quadParamList, meta("insert", Group.STRING, s, "Replaces length characters of the string from start with the insert string.").arg("string", s).arg("start", i).arg("length", i).arg("insert", s));
        reg(FUNC_SUBSTR, doubleOrTripleParamList, meta("substr", Group.STRING, s, "Returns the part of the string from start (the first character is 1) with length characters, or to the end.").arg("string", s).arg("start", i).optional("length", i));
        reg(FUNC_MATCHES, doubleParamList, meta("matches", Group.STRING, bo, "Returns true when the whole string matches the regular expression.").arg("string", s).arg("pattern", s));
        // guid is an alias. With no argument the result is a fresh random UUID. With a binary
        // argument of exactly 16 bytes it is the text form of that value.
        reg(FUNC_UUID, optionalSingleParamList, meta("uuid", Group.STRING, s, "Returns a new random UUID as a string, or the string form of a binary UUID.").optional("binary", b), "guid");
        reg(FUNC_BASE64_ENCODE, singleParamList, meta("base64encode", Group.CONVERSION, s, "Returns the Base64 text of a binary value or of the UTF-8 bytes of a string.").arg("value", b, s));
        reg(FUNC_BASE64_DECODE, singleParamList, meta("base64decode", Group.CONVERSION, b, "Returns the binary value of a Base64 text.").arg("text", s));
        reg(FUNC_TO_STRING, singleParamList, meta("toString", Group.CONVERSION, s, "Returns the text of a value of any type.").arg("value", a));
        reg(FUNC_LEVENSHTEIN, doubleParamList, meta("levenshtein", Group.TEXT_ANALYSIS, i, "Returns the edit distance of two strings: the least number of single character insertions, deletions and substitutions that turn one into the other.").arg("a", s).arg("b", s));
        reg(FUNC_JARO_WINKLER, doubleParamList, meta("jaro_winkler", Group.TEXT_ANALYSIS, d, "Returns the Jaro-Winkler similarity of two strings, from 0 to 1.").arg("a", s).arg("b", s));
        reg(FUNC_QGRAM, doubleParamList, meta("qgram", Group.TEXT_ANALYSIS, i, "Returns the q-gram distance of two strings for pairs of characters.").arg("a", s).arg("b", s));
        reg(FUNC_TO_DECIMAL, singleOrDoubleParamList, meta("toDecimal", Group.CONVERSION, n, "Converts a number or text to a decimal, rounded half up to the scale when one is given.").arg("value", n, s).optional("scale", i));
        reg(FUNC_TO_NUMBER, singleParamList, meta("toNumber", Group.CONVERSION, n, "Converts a text to a decimal number.").arg("text", s));
        // The alias today leads to the curdate id, so today() returns a date.
        reg(FUNC_CURDATE, optionalNoParamList, meta("curdate", Group.DATETIME, dt, "Returns the current date."), "today");
        reg(FUNC_CURTIME, optionalNoParamList, meta("curtime", Group.DATETIME, tm, "Returns the current local time."));
        // now and its four aliases all map to one id and return the session's current timestamp.
        reg(FUNC_NOW, optionalNoParamList, meta("now", Group.DATETIME, t, "Returns the current local timestamp."), "sysDate", "getCurrentDatetime", "currentDatetime", "current_datetime");
        reg(FUNC_YEAR, singleParamList, meta("year", Group.DATETIME, i, "Returns the year of a date or timestamp.").arg("date", t), "getYear");
        reg(FUNC_MONTH, singleParamList, meta("month", Group.DATETIME, i, "Returns the month of a date or timestamp, from 1 to 12.").arg("date", t), "getMonth");
        reg(FUNC_DAY, singleParamList, meta("day", Group.DATETIME, i, "Returns the day of the month of a date or timestamp.").arg("date", t), "getDay");
        reg(FUNC_HOUR, singleParamList, meta("hour", Group.DATETIME, i, "Returns the hour of a time or timestamp.").arg("time", t), "getHour");
        reg(FUNC_MINUTE, singleParamList, meta("minute", Group.DATETIME, i, "Returns the minute of a time or timestamp.").arg("time", t), "getMinute");
        reg(FUNC_SECOND, singleParamList, meta("second", Group.DATETIME, i, "Returns the second of a time or timestamp.").arg("time", t), "getSecond");
        reg(FUNC_DAYNAME, singleParamList, meta("dayName", Group.DATETIME, s, "Returns the English name of the day of the week.").arg("date", t), "getDayName");
        reg(FUNC_MONTHNAME, singleParamList, meta("monthName", Group.DATETIME, s, "Returns the English name of the month.").arg("date", t), "getMonthName");
        reg(FUNC_DAYOFMONTH, singleParamList, meta("dayOfMonth", Group.DATETIME, i, "Returns the day of the month.").arg("date", t), "getDayOfMonth");
        reg(FUNC_DAYOFWEEK, singleParamList, meta("dayOfWeek", Group.DATETIME, i, "Returns the day of the week, 1 for Sunday to 7 for Saturday.").arg("date", t), "getDayOfWeek");
        reg(FUNC_DAYOFYEAR, singleParamList, meta("dayOfYear", Group.DATETIME, i, "Returns the day of the year.").arg("date", t), "getDayOfYear");
        reg(FUNC_QUARTER, singleParamList, meta("quarter", Group.DATETIME, i, "Returns the quarter of the year, from 1 to 4.").arg("date", t), "getQuarter");
        reg(FUNC_WEEK, singleParamList, meta("week", Group.DATETIME, i, "Returns the ISO week of the year.").arg("date", t), "getWeek");
        reg(FUNC_SECONDS_MIDNIGHT, singleParamList, meta("secondsSinceMidnight", Group.DATETIME, i, "Returns the seconds from midnight of a time or timestamp.").arg("time", t), "getSecondsSinceMidnight");
        // The arguments come in the order unit, count, timestamp. dateAdd is an alias, and the
        // unit text is read by the unit helper.
        reg(FUNC_TIMESTAMPADD, tripleParamList, meta("timestampAdd", Group.DATETIME, t, "Adds count units to a timestamp; the unit is 'YEAR', 'QUARTER', 'MONTH', 'WEEK', 'DAY', 'HOUR', 'MINUTE', 'SECOND' or 'MILLISECOND', with or without the SQL_TSI_ prefix.").arg("unit", s).arg("count", l).arg("timestamp", t), "dateAdd");
        reg(FUNC_TIMESTAMPDIFF, tripleParamList, meta("timestampDiff", Group.DATETIME, l, "Returns the number of whole units from the first timestamp to the second; the units are those of timestampAdd.").arg("unit", s).arg("start", t).arg("end", t), "dateDiff");
        reg(FUNC_DAYS, singleParamList, meta("days", Group.DATETIME, i, "Returns the number of the day of a date, counted from 0001-01-01 as day 1.").arg("date", t));
        reg(FUNC_UNIX_TIMESTAMP, optionalSingleParamList, meta("unixTimestamp", Group.DATETIME, l, "Returns the seconds from 1970-01-01 UTC of a timestamp, or of now.").optional("timestamp", t));
        // toDateString is an alias. The value is formatted with DecimalFormat when it is a number,
        // and with toFormatter otherwise.
        reg(FUNC_TO_CHAR, doubleParamList, meta("toChar", Group.CONVERSION, s, "Formats a date, time or timestamp with a pattern such as 'YYYY-MM-DD HH24:MI:SS', or a number with a Java decimal pattern.").arg("value", t, n).arg("pattern", s), "toDateString");
        // date and sqldate are aliases. Without a pattern, the text is converted by the type
        // system; with a pattern, parseDateTime reads it.
        reg(FUNC_TO_DATE, singleOrDoubleParamList, meta("toDate", Group.CONVERSION, dt, "Converts a text to a date, read with the pattern when one is given.").arg("text", s).optional("pattern", s), "date", "sqldate");
        reg(FUNC_TO_TIMESTAMP, singleOrDoubleParamList, meta("toTimestamp", Group.CONVERSION, t, "Converts a text to a timestamp, read with the pattern when one is given.").arg("text", s).optional("pattern", s), "timestamp", "sqltimestamp");
        reg(FUNC_TO_TIME, singleOrDoubleParamList, meta("toTime", Group.CONVERSION, tm, "Converts a text to a time, read with the pattern when one is given.").arg("text", s).optional("pattern", s), "time", "sqltime");
        reg(FUNC_NEXT_DAY, doubleParamList, meta("nextDay", Group.DATETIME, dt, "Returns the date of the next given day of the week after the date.").arg("date", t).arg("dayName", s), "next_day");
        reg(FUNC_WEEK_DAY, singleParamList, meta("weekDay", Group.DATETIME, i, "Returns the day of the week, 1 for Monday to 7 for Sunday.").arg("date", t), "week_day");
        reg(FUNC_COALESCE, repeatParamList, meta("coalesce", Group.CONDITIONAL, a, "Returns the first argument that is not null.").arg("value", a).repeatable("values", a));
        reg(FUNC_IFNULL, doubleParamList, meta("ifnull", Group.CONDITIONAL, a, "Returns the value, or the replacement when the value is null.").arg("value", a).arg("replacement", a), "isnull", "nvl");
        reg(FUNC_NVL2, tripleParamList, meta("nvl2", Group.CONDITIONAL, a, "Returns notNull when the value is not null, otherwise ifNull.").arg("value", a).arg("notNull", a).arg("ifNull", a));
        reg(FUNC_NULLIF, doubleParamList, meta("nullif", Group.CONDITIONAL, a, "Returns null when the two values are equal, otherwise the first.").arg("a", a).arg("b", a));
        reg(FUNC_GREATEST, repeatParamList, meta("greatest", Group.CONDITIONAL, a, "Returns the greatest of the values that are not null.").arg("value", a).repeatable("values", a));
        reg(FUNC_LEAST, repeatParamList, meta("least", Group.CONDITIONAL, a, "Returns the smallest of the values that are not null.").arg("value", a).repeatable("values", a));
        reg(FUNC_DECODE, repeatParamList, meta("decode", Group.CONDITIONAL, a, "Compares the value with each search value and returns the result that follows the first equal one, or the last argument as default.").arg("value", a).repeatable("searchAndResults", a));
        reg(FUNC_DATASPACE, optionalNoParamList, meta("dataspace", Group.SESSION, s, "Returns the name of the current dataspace."), "datastore");
        reg(FUNC_ISAUTOCOMMIT, optionalNoParamList, meta("isAutocommit", Group.SESSION, bo, "Returns true when the session commits each statement."));
        reg(FUNC_ISREADONLYSESSION, optionalNoParamList, meta("isReadonlySession", Group.SESSION, bo, "Returns true when the session is read only."));
        reg(FUNC_ISOLATION_LEVEL, optionalNoParamList, meta("isolationLevel", Group.SESSION, s, "Returns the transaction isolation level of the session."), "isolation_level", "sessionIsolationLevel", "getSessionIsolationLevel", "session_isolation_level");
        reg(FUNC_TIMEZONE, optionalNoParamList, meta("timezone", Group.SESSION, s, "Returns the time zone of the session."), "getTimeZone", "sessionTimezone", "getSessionTimeZone");
        reg(FUNC_ISREADONLYDATASPACE, optionalNoParamList, meta("isReadonlyDataspace", Group.SESSION, bo, "Returns true when the dataspace store is read only."));
        reg(FUNC_ISREADONLYDATASPACEFILES, optionalNoParamList, meta("isReadonlyDataspaceFiles", Group.SESSION, bo, "Returns true when the files of the dataspace store are read only."));
        reg(FUNC_DATASPACE_ISOLATION, optionalNoParamList, meta("dataspaceIsolationLevel", Group.SESSION, s, "Returns the default transaction isolation level of the dataspace store."), "getDataspaceIsolationLevel", "database_isolation_level");
        reg(FUNC_TRANSACTION_CONTROL, optionalNoParamList, meta("transactionControl", Group.SESSION, s, "Returns the transaction control of the dataspace store, MVCC or MVLOCKS."), "getTransactionControl");
        reg(FUNC_DATASPACE_TIMEZONE, optionalNoParamList, meta("dataspaceTimezone", Group.SESSION, s, "Returns the time zone of the dataspace store."), "getDataspaceTimezone");
        reg(FUNC_DATASPACE_VERSION, optionalNoParamList, meta("dataspaceVersion", Group.SESSION, s, "Returns the version of the dataspace engine."), "getDataspaceVersion", "database_version");
        reg(FUNC_TRANSACTION_ID, optionalNoParamList, meta("transactionId", Group.SESSION, l, "Returns the id of the current transaction of the session."), "getTransactionId");
        reg(FUNC_TRANSACTION_SIZE, optionalNoParamList, meta("transactionSize", Group.SESSION, l, "Returns the number of row changes of the current transaction of the session."));
        // The first argument is passed to the scheduler as an expression, not as a value. Only the
        // interval has a fixed parameter type, set in resolveTypes.
        reg(FUNC_FUTURE, doubleOrTripleParamList, meta("future", Group.SESSION, bo, "Schedules the call of a user function to run after the interval (seconds or an interval), with the argument values of now; the key names the scheduled call.").arg("function", a).arg("interval", l).optional("key", s));
        reg(FUNC_IDENTITY, optionalNoParamList, meta("identity", Group.SESSION, l, "Returns the last value the session generated for an identity column."));
        reg(FUNC_HTML_TO_DOCUMENT, singleParamList, meta("htmlToDocument", Group.DOCUMENT, o, "Parses an HTML page into a document.").arg("html", s));
        reg(FUNC_HTML_FRAGMENT_TO_DOCUMENT, singleParamList, meta("htmlFragmentToDocument", Group.DOCUMENT, o, "Parses a fragment of HTML body content into a document.").arg("html", s));
        reg(FUNC_HTML_SELECT_FIRST, doubleParamList, meta("htmlSelectFirst", Group.DOCUMENT, o, "Returns the first element of the HTML text or document that the CSS selector matches, or null.").arg("html", s, o).arg("selector", s));
        reg(FUNC_HTML_SELECT, doubleParamList, meta("htmlSelect", Group.DOCUMENT, o, "Returns the elements of the HTML text or document that the CSS selector matches.").arg("html", s, o).arg("selector", s));
        // A grammar written inline: one required argument, then two optional parts with the second
        // nested in the first. This allows htmlToJSON(html), htmlToJSON(html, top) and
        // htmlToJSON(html, top, pretty).
        reg(FUNC_HTML_TO_JSON, new short[]{ OPEN, QUESTION, X_OPTION, 5, COMMA, QUESTION, X_OPTION, 2, COMMA, QUESTION, CLOSE },
            meta("htmlToJSON", Group.DOCUMENT, s, "Returns the rows of the first table of the HTML text or document as a JSON array of objects named by the header cells, nested under the top element when one is given.").arg("html", s, o).optional("topElement", s).optional("prettyPrint", bo));
        reg(FUNC_HTML_TABLE_TO_ROWSET, singleParamList, meta("htmlTableToRowSet", Group.DOCUMENT, o, "Returns the rows of the first table of the HTML text or document as a row set, or null when it has no rows.").arg("html", s, o));
        reg(FUNC_SESSION_ID, optionalNoParamList, meta("sessionId", Group.SESSION, l, "Returns the id of the session."), "getSessionId", "getCurrentSessionId");
        reg(FUNC_ACTION_ID, optionalNoParamList, meta("actionId", Group.SESSION, l, "Returns the id of the current statement execution of the session."), "getActionId");
        reg(FUNC_SLEEP, singleParamList, meta("sleep", Group.SESSION, l, "Waits the number of milliseconds and returns it.").arg("milliseconds", l));
        reg(FUNC_ARRAY_POSITION, doubleParamList, meta("array_position", Group.ARRAY, i, "Returns the position of the first element equal to the value, or 0.").arg("array", arr).arg("value", a));
        reg(FUNC_ARRAY_POSITIONS, doubleParamList, meta("array_positions", Group.ARRAY, arr, "Returns the positions of the elements equal to the value.").arg("array", arr).arg("value", a));
        reg(FUNC_ARRAY_SORT, singleOrDoubleParamList, meta("array_sort", Group.ARRAY, arr, "Returns the elements sorted, in descending order when the second argument is 'DESC'.").arg("array", arr).optional("order", s));
        reg(FUNC_ARRAY_LENGTH, singleParamList, meta("array_length", Group.ARRAY, i, "Returns the number of elements of an array.").arg("array", arr));
        reg(FUNC_ARRAY_LOWER, singleParamList, meta("array_lower", Group.ARRAY, i, "Returns the index of the first element, 1, or null for an empty array.").arg("array", arr));
        reg(FUNC_ARRAY_UPPER, singleParamList, meta("array_upper", Group.ARRAY, i, "Returns the index of the last element, or null for an empty array.").arg("array", arr));
        reg(FUNC_ARRAY_APPEND, doubleParamList, meta("array_append", Group.ARRAY, arr, "Returns the array with the value added at the end.").arg("array", arr).arg("value", a));
        reg(FUNC_ARRAY_PREPEND, doubleParamList, meta("array_prepend", Group.ARRAY, arr, "Returns the array with the value added at the start.").arg("value", a).arg("array", arr));
        reg(FUNC_ARRAY_CAT, doubleParamList, meta("array_cat", Group.ARRAY, arr, "Returns the elements of both arrays.").arg("a", arr).arg("b", arr));
        reg(FUNC_ARRAY_REMOVE, doubleParamList, meta("array_remove", Group.ARRAY, arr, "Returns the array without the elements equal to the value.").arg("array", arr).arg("value", a));
        reg(FUNC_ARRAY_REPLACE, tripleParamList, meta("array_replace", Group.ARRAY, arr, "Returns the array with the elements equal to search replaced.").arg("array", arr).arg("search", a).arg("replacement", a));
        reg(FUNC_ARRAY_TO_STRING, doubleOrTripleParamList, meta("array_to_string", Group.ARRAY, s, "Joins the elements with the separator; null elements are left out or shown as the null text.").arg("array", arr).arg("separator", s).optional("nullText", s));
        reg(FUNC_ARRAY_NDIMS, singleParamList, meta("array_ndims", Group.ARRAY, i, "Returns the number of dimensions of an array.").arg("array", arr), "array_dims");
        reg(FUNC_SEQUENCE_ARRAY, tripleParamList, meta("sequenceArray", Group.ARRAY, arr, "Returns the array of the values from start to end by step.").arg("start", n).arg("end", n).arg("step", n), "array_sequence");
        reg(FUNC_TO_JSON, singleOrDoubleParamList, meta("toJSON", Group.DOCUMENT, s, "Returns the JSON text of an object, pretty printed when the second argument is true.").arg("object", o).optional("prettyPrint", bo));
        reg(FUNC_FROM_JSON, singleParamList, meta("fromJSON", Group.DOCUMENT, o, "Returns the object of a JSON text, of the type of the variable it is assigned to.").arg("text", s));
        reg(FUNC_TO_XML, singleParamList, meta("toXML", Group.DOCUMENT, s, "Returns the XML text of an object.").arg("object", o));
        reg(FUNC_FROM_XML, singleParamList, meta("fromXML", Group.DOCUMENT, o, "Returns the object of an XML text, of the type of the variable it is assigned to.").arg("text", s));
        reg(FUNC_TO_BINARY, singleParamList, meta("toBinary", Group.DOCUMENT, b, "Returns the serialized binary form of an object.").arg("object", o));
        reg(FUNC_FROM_BINARY, singleParamList, meta("fromBinary", Group.DOCUMENT, o, "Returns the object of a serialized binary form.").arg("binary", b, o));
        reg(FUNC_SPATH, doubleParamList, meta("spath", Group.DOCUMENT, o, "Returns the value found at the slash separated path in an object.").arg("object", o).arg("path", s));
        reg(FUNC_HAS_SPATH, doubleParamList, meta("has_spath", Group.DOCUMENT, bo, "Returns true when the path leads to a value that is not null in the object.").arg("object", o).arg("path", s), "hasSpath");
        // Term and table are required; limit and score are optional, and score can only be given
        // together with limit. visibleIf attaches a checker from HelpRegistry to the description,
        // and calculateSimilarity below uses the same checker.
        reg(FUNC_FIND_NEAREST, new short[]{ OPEN, QUESTION, COMMA, QUESTION, X_OPTION, 5, COMMA, QUESTION, X_OPTION, 2, COMMA, QUESTION, CLOSE },
            meta("findNearest", Group.TEXT_ANALYSIS, o, "Returns the terms nearest to the term in the semantic graph table, with their similarity, at most limit of them and not below the score.").arg("term", s).arg("table", s).optional("limit", i).optional("score", d)
                .visibleIf(com.alvitra.ds.info.HelpRegistry.semagraphOperationsVisibleChecker), "find_nearest");
        reg(FUNC_CALCULATE_SIMILARITY, tripleParamList,
            meta("calculateSimilarity", Group.TEXT_ANALYSIS, d, "Returns the similarity score of two terms in the semantic graph table.").arg("term1", s).arg("term2", s).arg("table", s)
                .visibleIf(com.alvitra.ds.info.HelpRegistry.semagraphOperationsVisibleChecker), "calculate_similarity");
        // The result type is not fixed here. resolveTypes keeps any dataType already set on the
        // expression and only falls back to STRING, and getValue then returns bytes, text or a
        // converted value depending on that type.
        reg(FUNC_READ_FILE, singleOrDoubleParamList, meta("readFile", Group.DOCUMENT, a, "Returns the content of a dataspace file, as text in the charset (UTF-8 by default) or as binary, by the type of the variable it is assigned to.").arg("file", s).optional("charset", s), "read_file");
        reg(FUNC_READ_LINES, singleOrDoubleParamList, meta("readLines", Group.DOCUMENT, arr, "Returns the lines of a dataspace text file, read in the charset, UTF-8 by default.").arg("file", s).optional("charset", s), "read_lines");
        // Without a preset dataType the result is a FlobType. getValue either links the file at
        // once or, for a lazy FlobType, returns an expression that links it later.
        reg(FUNC_LINK_FILE, linkFileParamList, meta("linkFile", Group.DOCUMENT, a, "Links a file as the FLOB value of the variable or column it is assigned to, read in the charset; a managed file belongs to the dataspace; with ignore, a missing file is not an error.").arg("file", s).optional("charset", s).optional("managed", bo).optional("ignore", bo));
        reg(FUNC_APPEND_FILE, singleParamList, meta("appendFile", Group.DOCUMENT, a, "In an UPDATE of the Data column of a directory table, appends the value to the file instead of replacing its content.").arg("data", s, b), "append_file");
        reg(FUNC_TOKENIZE, singleOrDoubleParamList, meta("tokenize", Group.STRING, arr, "Splits the string at the delimiter characters, white space by default.").arg("string", s).optional("delimiters", s));
        reg(FUNC_TO_FORMAT_STRING, repeatParamList, meta("toFormatString", Group.STRING, s, "Formats the arguments with a Java format string such as '%s: %d'.").arg("format", s).repeatable("arguments", a));

        // This entry gives the unit call id a grammar without a name, so the constructor accepts
        // the id while name lookup can never produce it.
        parseLists.put(Integer.valueOf(FUNC_UNIT_CALL), noParamList);
    }

    /**
     * Triggers the registration of the custom function names.
     */
    static void ensureRegistered() {}

    private static void reg(int id, short[] parseList, SQLFunctionMetaData meta,
                            String... otherNames) {

        // The description and its aliases go in first. Then the id gets its grammar and every name
        // is entered lower-cased, so all the names of one registration lead to the same id and the
        // same parse list.
        metaData.add(meta, otherNames);
        parseLists.put(Integer.valueOf(id), parseList);
        customFunctions.put(meta.getName().toLowerCase(), Integer.valueOf(id));

        for (String name : otherNames) {
            customFunctions.put(name.toLowerCase(), Integer.valueOf(id));
        }

        // FunctionSQL receives the names as written, not lower-cased.
        FunctionSQL.addFunctionNames(meta.getName(), otherNames);
    }

    /**
     * The description of a custom function, or null.
     */
    public static SQLFunctionMetaData getFunctionMetaData(String name) {
        // Matching of names and aliases here is left to SQLFunctionsMetaData.
        return metaData.get(name);
    }

    /**
     * The custom function of the name, or null when there is none.
     */
    public static FunctionCustom newCustomFunction(String token, int tokenType) {

        // A null token cannot name a function, and returning early also keeps toLowerCase from
        // being called on null.
        if (token == null) {
            return null;
        }

        // Lower-casing here matches the keys that reg wrote, so NOW, Now and now all find the same
        // id. Any other token gives null, which lets the caller try other kinds of function.
        Integer id = customFunctions.get(token.toLowerCase());

        if (id == null) {
            return null;
        }

        FunctionCustom function = new FunctionCustom(id.intValue());

        // The token is kept as the statement typed it, so getSQL writes the call back under the
        // same name or alias, for example sysDate rather than now.
        function.name = token;

        return function;
    }

    protected FunctionCustom(int id) {

        super(id);

        opType    = OpTypes.FUNCTION;
        // The grammar must be in place before the arguments are parsed. An id with no entry in
        // parseLists throws here, at construction, instead of failing later in the parser.
        parseList = parseLists.get(Integer.valueOf(id));

        if (parseList == null) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "FunctionCustom");
        }

        // Only one grammar is set for a custom function: parseListAlt is cleared.
        parseListAlt = null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    public void resolveTypes(Session session, Expression parent) {

        // The arguments are resolved first so the cases below can read their data types. Null
        // nodes, which getSQL also allows for, are skipped.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        // Each case does two things. It gives a type to unresolved parameters through
        // setParameterTypes, or directly through dataType, and it sets the result type in
        // dataType. getValue later relies on dataType for conversions, so every id that reaches
        // getValue needs a case here.
        switch (funcType) {

            case FUNC_ACOS :
            case FUNC_ASIN :
            case FUNC_ATAN :
            case FUNC_ATAN2 :
            case FUNC_COS :
            case FUNC_COT :
            case FUNC_DEGREES :
            case FUNC_LOG10 :
            case FUNC_PI :
            case FUNC_RADIANS :
            case FUNC_RAND :
            case FUNC_SIN :
            case FUNC_TAN :
            case FUNC_ROUNDMAGIC :
            case FUNC_LOG :
            case FUNC_JARO_WINKLER :
            case FUNC_CALCULATE_SIMILARITY :
                // The trigonometric, logarithmic and similarity functions all compute with Java
                // doubles, so both their parameters and their result are DOUBLE.
                setParameterTypes(Type.SQL_DOUBLE);

                dataType = Type.SQL_DOUBLE;
                break;

            case FUNC_ROUND :
            case FUNC_TRUNC : {
                // A lone ? gets DECIMAL for the value and INTEGER for the places, so round(?, ?)
                // is typed without any other context.
                if (nodes[0].isUnresolvedParam()) {
                    nodes[0].dataType = Type.SQL_DECIMAL;
                }

                if (nodes.length > 1 && nodes[1] != null
                        && nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = Type.SQL_INTEGER;
                }

                // The result keeps the type of the value. A timestamp stays a timestamp, so the
                // cut to the day returns the same type, and round on an INTEGER returns INTEGER
                // through convertToDefaultType in getValue. A value with no type, or one that is
                // neither a number nor a date and time, is rejected.
                Type type = nodes[0].getDataType();

                if (type != null && type.isDateTimeType()) {
                    dataType = type;
                } else if (type == null || !type.isNumberType()) {
                    throw com.alvitra.ds.error.Error.error(5563);
                } else {
                    dataType = type;
                }
                break;
            }
            case FUNC_SIGN :
            case FUNC_ASCII :
            case FUNC_DIFFERENCE :
            case FUNC_LENGTH :
            case FUNC_LOCATE :
            case FUNC_LEVENSHTEIN :
            case FUNC_QGRAM :
            case FUNC_YEAR :
            case FUNC_MONTH :
            case FUNC_DAY :
            case FUNC_HOUR :
            case FUNC_MINUTE :
            case FUNC_SECOND :
            case FUNC_DAYOFMONTH :
            case FUNC_DAYOFWEEK :
            case FUNC_DAYOFYEAR :
            case FUNC_QUARTER :
            case FUNC_WEEK :
            case FUNC_SECONDS_MIDNIGHT :
            case FUNC_DAYS :
            case FUNC_WEEK_DAY :
            case FUNC_ARRAY_POSITION :
            case FUNC_ARRAY_LENGTH :
            case FUNC_ARRAY_LOWER :
            case FUNC_ARRAY_UPPER :
            case FUNC_ARRAY_NDIMS :
                // Functions with integer results, from counts and positions to the parts of a
                // date.
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = Type.SQL_INTEGER;
                break;

            case FUNC_BITAND :
            case FUNC_BITOR :
            case FUNC_BITXOR :
            case FUNC_TIMESTAMPDIFF :
            case FUNC_UNIX_TIMESTAMP :
            case FUNC_SESSION_ID :
            case FUNC_ACTION_ID :
            case FUNC_IDENTITY :
            case FUNC_TRANSACTION_ID :
            case FUNC_TRANSACTION_SIZE :
            case FUNC_SLEEP :
                // These results can exceed the int range, so they use BIGINT: bit operations on
                // longs, millisecond sleeps, ids and sizes.
                setParameterTypes(Type.SQL_BIGINT);

                dataType = Type.SQL_BIGINT;
                break;

            case FUNC_TO_DECIMAL :
            case FUNC_TO_NUMBER :
                // getValue returns a BigDecimal for both; only toDecimal sets a scale.
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = Type.SQL_DECIMAL;
                break;

            case FUNC_CHAR :
            case FUNC_CONCAT :
            case FUNC_HEXTORAW :
            case FUNC_RAWTOHEX :
            case FUNC_REPEAT :
            case FUNC_REPLACE :
            case FUNC_REVERSE :
            case FUNC_RIGHT :
            case FUNC_LEFT :
            case FUNC_SOUNDEX :
            case FUNC_SPACE :
            case FUNC_LPAD :
            case FUNC_RPAD :
            case FUNC_LTRIM :
            case FUNC_RTRIM :
            case FUNC_LCASE :
            case FUNC_UCASE :
            case FUNC_INSERT :
            case FUNC_SUBSTR :
            case FUNC_UUID :
            case FUNC_BASE64_ENCODE :
            case FUNC_TO_STRING :
            case FUNC_TO_CHAR :
            case FUNC_DAYNAME :
            case FUNC_MONTHNAME :
            case FUNC_DATASPACE :
            case FUNC_ISOLATION_LEVEL :
            case FUNC_DATASPACE_ISOLATION :
            case FUNC_TRANSACTION_CONTROL :
            case FUNC_DATASPACE_TIMEZONE :
            case FUNC_DATASPACE_VERSION :
            case FUNC_TIMEZONE :
            case FUNC_ARRAY_TO_STRING :
            case FUNC_TO_JSON :
            case FUNC_TO_XML :
            case FUNC_TO_FORMAT_STRING :
            case FUNC_HTML_TO_JSON :
                // Functions whose result is text, whatever their arguments are.
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = Type.STRING;
                break;

            case FUNC_MATCHES :
            case FUNC_ISAUTOCOMMIT :
            case FUNC_ISREADONLYSESSION :
            case FUNC_ISREADONLYDATASPACE :
            case FUNC_ISREADONLYDATASPACEFILES :
            case FUNC_HAS_SPATH :
                setParameterTypes(Type.SQL_VARCHAR);

                // Functions that answer true or false.
                dataType = Type.SQL_BOOLEAN;
                break;

            case FUNC_BASE64_DECODE :
            case FUNC_TO_BINARY :
                setParameterTypes(Type.SQL_VARCHAR);

                // Both return a BinaryData built from bytes.
                dataType = Type.SQL_VARBINARY;
                break;

            case FUNC_CURDATE :
            case FUNC_TO_DATE :
            case FUNC_NEXT_DAY :
                setParameterTypes(Type.SQL_VARCHAR);

                // Functions whose result is a date.
                dataType = Type.SQL_DATE;
                break;

            case FUNC_CURTIME :
            case FUNC_TO_TIME :
                setParameterTypes(Type.SQL_VARCHAR);

                // Functions whose result is a time.
                dataType = Type.SQL_TIME;
                break;

            case FUNC_NOW :
            case FUNC_TO_TIMESTAMP :
                setParameterTypes(Type.SQL_VARCHAR);

                // Functions whose result is a timestamp.
                dataType = Type.SQL_TIMESTAMP;
                break;

            case FUNC_TIMESTAMPADD : {
                // Each unresolved parameter gets the type its position needs: unit text, count
                // BIGINT, and the date and time value TIMESTAMP. The result takes the type of the
                // third argument, and getValue passes that type to fromLocalDateTime to rebuild a
                // value of the same kind.
                if (nodes[0].isUnresolvedParam()) {
                    nodes[0].dataType = Type.SQL_VARCHAR;
                }

                if (nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = Type.SQL_BIGINT;
                }

                if (nodes[2].isUnresolvedParam()) {
                    nodes[2].dataType = Type.SQL_TIMESTAMP;
                }

                dataType = nodes[2].getDataType();
                break;
            }
            case FUNC_COALESCE :
            case FUNC_IFNULL :
            case FUNC_GREATEST :
            case FUNC_LEAST : {
                // All argument types that are known are combined by aggregateOf, so
                // coalesce(intColumn, 2.5) is typed as the common type of both. That one type is
                // given to unresolved parameters and used as the result, and greatest and least
                // later convert every argument to it before comparing.
                Type type = null;

                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] != null) {
                        type = aggregateOf(type, nodes[i].getDataType());
                    }
                }

                setParameterTypes(type);

                dataType = type;
                break;
            }
            case FUNC_NVL2 : {
                // Only the two result arguments decide the type. The first argument is only tested
                // for null and never returned.
                Type type = aggregateOf(nodes[1].getDataType(),
                                        nodes[2].getDataType());

                if (nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = type;
                }

                if (nodes[2].isUnresolvedParam()) {
                    nodes[2].dataType = type;
                }

                dataType = type;
                break;
            }
            case FUNC_NULLIF :
                // nullif returns its first argument or null, so the result has the first
                // argument's type. A ? in second place takes that type too, so the comparison is
                // like with like.
                if (nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = nodes[0].getDataType();
                }

                dataType = nodes[0].getDataType();
                break;

            case FUNC_DECODE : {
                // Result arguments sit at even positions from 2. In decode(x, 1, 'a', 2, 'b', 'z')
                // the nodes array has length 6, the loop visits 'a' at 2 and 'b' at 4, and because
                // the length is even the last node, 'z', is the default and joins the type. With
                // length 5 there is no default.
                Type type = null;

                for (int i = 2; i < nodes.length; i += 2) {
                    type = aggregateOf(type, nodes[i].getDataType());
                }

                if (nodes.length % 2 == 0) {
                    type = aggregateOf(type, nodes[nodes.length - 1].getDataType());
                }

                dataType = type;
                break;
            }
            case FUNC_ARRAY_POSITIONS :
                // The positions are 1-based indexes, so the array holds INTEGER elements.
                dataType = new ArrayType(Type.SQL_INTEGER,
                                         ArrayType.defaultArrayCardinality);
                break;

            case FUNC_ARRAY_SORT :
            case FUNC_ARRAY_APPEND :
            case FUNC_ARRAY_CAT :
            case FUNC_ARRAY_REMOVE :
            case FUNC_ARRAY_REPLACE :
                // The result has the type of the input array. Only when the first argument is not
                // typed as an array does the second argument's type become the element type. For
                // array_sort that second argument is the order text, so its type would only be
                // used in that fallback.
                dataType = arrayOf(nodes[0].getDataType(), nodes.length > 1 ? nodes[1] : null);
                break;

            case FUNC_ARRAY_PREPEND :
                // In array_prepend the value comes first, so the array is the second node.
                dataType = arrayOf(nodes[1].getDataType(), nodes[0]);
                break;

            case FUNC_SEQUENCE_ARRAY : {
                // The common type of start, end and step becomes the element type. If that type is
                // missing or not numeric, BIGINT is used, so sequenceArray(?, ?, ?) yields an
                // array of BIGINT and its parameters are typed BIGINT.
                Type type = null;

                for (int i = 0; i < nodes.length; i++) {
                    type = aggregateOf(type, nodes[i].getDataType());
                }

                if (type == null || !type.isNumberType()) {
                    type = Type.SQL_BIGINT;
                }

                setParameterTypes(type);

                dataType = new ArrayType(type, ArrayType.defaultArrayCardinality);
                break;
            }
            case FUNC_TOKENIZE :
            case FUNC_READ_LINES :
                // Both return arrays of text: tokens, or the lines of a file.
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = new ArrayType(Type.SQL_VARCHAR,
                                         ArrayType.defaultArrayCardinality);
                break;

            case FUNC_FROM_JSON :
            case FUNC_FROM_XML :
            case FUNC_FROM_BINARY :
            case FUNC_SPATH :
                // A dataType set before resolution, from the place the result is assigned, is
                // kept. getValue uses it as the target class of the deserializer, and only without
                // it does the result fall back to a general OtherType.
                setParameterTypes(Type.SQL_VARCHAR);

                if (dataType == null) {
                    dataType = new OtherType();
                }
                break;

            case FUNC_FIND_NEAREST :
            case FUNC_HTML_TABLE_TO_ROWSET :
                setParameterTypes(Type.SQL_VARCHAR);

                // Both results are row sets wrapped as an OtherType.
                dataType = new OtherType("RowSet", RowSet.class);
                break;

            case FUNC_HTML_TO_DOCUMENT :
            case FUNC_HTML_FRAGMENT_TO_DOCUMENT :
                setParameterTypes(Type.SQL_VARCHAR);

                // The OtherType is named after the Java class of the value getValue returns, so
                // the type and the value agree.
                dataType = new OtherType(HTMLDocument.class.getSimpleName(),
                                         HTMLDocument.class);
                break;

            case FUNC_HTML_SELECT_FIRST :
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = new OtherType(Element.class.getSimpleName(), Element.class);
                break;

            case FUNC_HTML_SELECT :
                setParameterTypes(Type.SQL_VARCHAR);

                dataType = new OtherType(Elements.class.getSimpleName(), Elements.class);
                break;

            case FUNC_READ_FILE :
            case FUNC_LINK_FILE :
                setParameterTypes(Type.SQL_VARCHAR);

                // A preset dataType decides what readFile returns and how linkFile links. Without
                // one, readFile returns text and linkFile a FlobType.
                if (dataType == null) {
                    dataType = funcType == FUNC_READ_FILE ? (Type) Type.STRING
                                                          : new FlobType();
                }
                break;

            case FUNC_APPEND_FILE :
                setParameterTypes(Type.SQL_VARCHAR);

                // The result is a marker object rather than data: it carries the value that the
                // UPDATE of a directory table appends to the file.
                dataType = new OtherType(AppendValueToDirectoryTableExpression.class.getSimpleName(),
                                         AppendValueToDirectoryTableExpression.class);
                break;

            case FUNC_FUTURE :
                // Only the interval has a fixed parameter type. The function argument is handed
                // over as an expression, and the key keeps whatever type it resolved to.
                if (nodes[1].isUnresolvedParam()) {
                    nodes[1].dataType = Type.SQL_BIGINT;
                }

                dataType = Type.SQL_BOOLEAN;
                break;

            // Nothing is changed here, so the dataType of a unit call stays as it was before
            // resolution.
            case FUNC_UNIT_CALL :
                break;

            default :
                // Any id without a case is rejected, so a function id added to the registrations
                // also needs a case here.
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "FunctionCustom");
        }
    }

    private static Type aggregateOf(Type a, Type b) {

        // Null and SQL_ALL_TYPES both mean the type is not known yet, so the other type is taken
        // as it is. This is why the loops above can start from null.
        if (a == null || a == Type.SQL_ALL_TYPES) {
            return b;
        }

        if (b == null || b == Type.SQL_ALL_TYPES) {
            return a;
        }

        // When either type is an object type, that type wins over any SQL type, because
        // getAggregateType is only used between SQL types.
        if (a.isObjectType() || b.isObjectType()) {
            return a.isObjectType() ? a
                                    : b;
        }

        // Both types are SQL types, so the type system chooses their common type; INTEGER with
        // DECIMAL, for example, yields a decimal type.
        return a.getAggregateType(b);
    }

    private static Type arrayOf(Type type, Expression element) {

        // An array type is kept as it is. Otherwise a new array type is built from the element
        // expression's type, or from SQL_ALL_TYPES when that is unknown, with the default
        // cardinality.
        if (type != null && type.isArrayType()) {
            return type;
        }

        Type base = element == null || element.getDataType() == null ? Type.SQL_ALL_TYPES
                                                                      : element.getDataType();

        return new ArrayType(base, ArrayType.defaultArrayCardinality);
    }

    //------------------------------------------------------------------------------------------------------------------
    // evaluation
    //------------------------------------------------------------------------------------------------------------------

    public Object getValue(Session session) {

        // These functions work on the argument expressions rather than on precomputed values, so
        // they can stop evaluating once the result is known. Every other id goes to
        // super.getValue.
        switch (funcType) {

            // the conditional functions evaluate only the arguments they need
            case FUNC_COALESCE :
                // The arguments are evaluated left to right, each converted to the result type,
                // and evaluation stops at the first non-null one. coalesce(a, b, c) never
                // evaluates c when a or b has a value.
                for (int i = 0; i < nodes.length; i++) {
                    Object value = nodes[i].getValue(session, dataType);

                    if (value != null) {
                        return value;
                    }
                }

                return null;

            case FUNC_IFNULL : {
                // The replacement is evaluated only when the value is null.
                Object value = nodes[0].getValue(session, dataType);

                return value != null ? value
                                     : nodes[1].getValue(session, dataType);
            }
            case FUNC_NVL2 :
                // The first argument is evaluated without a target type because only its nullness
                // matters. Then exactly one of the other two is evaluated.
                return nodes[0].getValue(session) != null
                       ? nodes[1].getValue(session, dataType)
                       : nodes[2].getValue(session, dataType);

            // The scheduler receives the expressions themselves; whether it reports scheduling as
            // true or false becomes the result.
            case FUNC_FUTURE :

                // the call itself runs later; only its arguments are taken now
                return Boolean.valueOf(session.dataspaceStore.futureFunctionManager.scheduleFunction(
                    session, nodes[0], nodes[1], nodes.length > 2 ? nodes[2] : null));

            case FUNC_DECODE : {
                // pairs counts the search/result pairs after the value. For 6 nodes it is (6 - 1)
                // / 2 = 2, and for 5 nodes it is 2 as well.
                Object value = nodes[0].getValue(session);
                int    pairs = (nodes.length - 1) / 2;

                for (int i = 0; i < pairs; i++) {
                    Object search = nodes[1 + i * 2].getValue(session);

                    // A null value matches a null search value, unlike SQL equality. Any other
                    // value matches only a non-null search value that equalValues finds equal.
                    if (value == null ? search == null
                                      : search != null && equalValues(session, value, search,
                                                        nodes[0].getDataType(),
                                                        nodes[1 + i * 2].getDataType())) {
                        return nodes[2 + i * 2].getValue(session, dataType);
                    }
                }

                // If no search value matched, an even number of nodes means the last one is the
                // default. Otherwise the result is null.
                return nodes.length % 2 == 0 ? nodes[nodes.length - 1].getValue(session, dataType)
                                             : null;
            }
            default :
                return super.getValue(session);
        }
    }

    private static boolean equalValues(Session session, Object a, Object b,
                                       Type aType, Type bType) {

        // If either type is unknown or an object type, the unwrapped Java objects are compared
        // with equals.
        if (aType == null || bType == null || aType.isObjectType()
                || bType.isObjectType()) {
            return OtherTypeWrapper.unwrap(a).equals(OtherTypeWrapper.unwrap(b));
        }

        // Both values are converted to their common SQL type and compared there, so 1 and 1.0
        // count as equal when their types aggregate to a decimal type.
        Type type = aType.getAggregateType(bType);

        return type.compare(session, type.convertToType(session, a, aType),
                            type.convertToType(session, b, bType)) == 0;
    }

    protected Object getValue(Session session, Object[] data) {

        switch (funcType) {

            case FUNC_ACOS :
                // math returns null for a null argument and otherwise applies the function to the
                // double value.
                return math(data[0], Math::acos);

            case FUNC_ASIN :
                return math(data[0], Math::asin);

            case FUNC_ATAN :
                return math(data[0], Math::atan);

            case FUNC_ATAN2 :
                // The order is y then x, as in Math.atan2. atan2(1, 0) gives pi / 2.
                return data[0] == null || data[1] == null ? null
                                                          : Double.valueOf(Math.atan2(number(data[0]), number(data[1])));

            case FUNC_COS :
                return math(data[0], Math::cos);

            case FUNC_COT :
                // There is no Math.cot, so the cotangent is 1 / tan. At angle 0 the double
                // division gives Infinity rather than an error.
                return math(data[0], x -> 1.0 / Math.tan(x));

            case FUNC_DEGREES :
                return math(data[0], Math::toDegrees);

            case FUNC_LOG10 :
                return math(data[0], Math::log10);

            case FUNC_LOG :
                return math(data[0], Math::log);

            case FUNC_PI :
                return Double.valueOf(Math.PI);

            case FUNC_RADIANS :
                return math(data[0], Math::toRadians);

            case FUNC_SIN :
                return math(data[0], Math::sin);

            case FUNC_TAN :
                return math(data[0], Math::tan);

            case FUNC_RAND :
                // A seed creates a new generator for each call, so the same seed gives the same
                // number every time. Without a seed Math.random is used.
                if (data.length > 0 && data[0] != null) {
                    return Double.valueOf(new java.util.Random(((Number) data[0]).longValue()).nextDouble());
                }

                return Double.valueOf(Math.random());

            case FUNC_ROUNDMAGIC : {
                if (data[0] == null) {
                    return null;
                }

                double value = number(data[0]);

                // Rounding to 15 significant digits removes the tail left by binary doubles: 0.1 +
                // 0.2 is 0.30000000000000004 as a double and comes back as 0.3.
                return Double.valueOf(new BigDecimal(value).round(new java.math.MathContext(15)).doubleValue());
            }
            case FUNC_ROUND :
            case FUNC_TRUNC : {
                if (data[0] == null) {
                    return null;
                }

                // A timestamp is cut, or rounded, to a whole day in its own zone, not in UTC.
                if (data[0] instanceof TimestampData) {
                    TimestampData ts     = (TimestampData) data[0];
                    // getZone is in seconds. Adding it turns UTC milliseconds into local
                    // wall-clock milliseconds, so the day boundary falls at local midnight.
                    long          millis = ts.getMilliseconds() + ts.getZone() * 1000L;
                    // floorDiv keeps days before the epoch correct. Negative milliseconds round
                    // down to the earlier midnight instead of toward zero.
                    long          day    = Math.floorDiv(millis, 86400000L) * 86400000L;

                    // 43200000 milliseconds is half a day, so round moves times from local noon
                    // onward to the next midnight. At 13:30 local, round gives the next midnight
                    // and trunc gives this day's midnight.
                    if (funcType == FUNC_ROUND && millis - day >= 43200000L) {
                        day += 86400000L;
                    }

                    // The zone is taken away again to store UTC milliseconds, with nanoseconds 0.
                    // With zone +3600 and 23:30 UTC, the local time is 00:30 of the next day, and
                    // trunc returns that local midnight, which is 23:00 UTC.
                    return new TimestampData(day - ts.getZone() * 1000L, 0, ts.getZone());
                }

                // places defaults to 0, so round(2.5) gives 3 and trunc(2.9) gives 2.
                // RoundingMode.DOWN cuts toward zero, so trunc(-2.9) gives -2.
                int places = data.length > 1 && data[1] != null ? ((Number) data[1]).intValue()
                                                                : 0;
                RoundingMode mode = funcType == FUNC_ROUND ? RoundingMode.HALF_UP
                                                           : RoundingMode.DOWN;

                // Doubles and floats stay binary: they are rounded through an exact BigDecimal and
                // returned as a Double.
                if (data[0] instanceof Double || data[0] instanceof Float) {
                    double value = number(data[0]);

                    // NaN and the infinities have no BigDecimal form, so they are returned
                    // unchanged.
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        return data[0];
                    }

                    // new BigDecimal(double) takes the exact binary value. 2.675 is stored a
                    // little below 2.675, so round(2.675, 2) gives 2.67.
                    return Double.valueOf(new BigDecimal(value).setScale(places, mode).doubleValue());
                }

                // Other numbers go through decimal and keep their decimal digits exactly.
                BigDecimal value = decimal(data[0]).setScale(places, mode);

                // A negative places value rounds to the left of the point. round(1250, -2) first
                // gives 13E+2, and setScale(0) turns it into 1300 before it is converted to the
                // result type; trunc(1299, -2) gives 1200.
                return dataType.convertToDefaultType(session,
                                                     places < 0 ? value.setScale(0, mode)
                                                                : value);
            }
            // The sign is read from the decimal form, so it is exact for every numeric type,
            // including very large or small values.
            case FUNC_SIGN :
                return data[0] == null ? null
                                       : Integer.valueOf(decimal(data[0]).signum());

            case FUNC_BITAND :
            case FUNC_BITOR :
            case FUNC_BITXOR : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // Both arguments are read as longs, so fractional inputs lose their fractions:
                // bitand(6.9, 3) computes 6 & 3 = 2.
                long x = ((Number) data[0]).longValue();
                long y = ((Number) data[1]).longValue();

                return Long.valueOf(funcType == FUNC_BITAND ? x & y
                                                            : funcType == FUNC_BITOR ? x | y
                                                                                     : x ^ y);
            }
            case FUNC_ASCII : {
                if (data[0] == null) {
                    return null;
                }

                String string = text(data[0]);

                // The code is that of the first UTF-16 unit, so ascii('A') is 65. An empty string
                // has no first character and gives null.
                return string.isEmpty() ? null
                                        : Integer.valueOf(string.charAt(0));
            }
            case FUNC_CHAR :
                // The int is cast to a char, so only its low 16 bits form the character.
                return data[0] == null ? null
                                       : String.valueOf((char) ((Number) data[0]).intValue());

            // Null arguments are skipped rather than making the whole result null, so concat('a',
            // null, 'b') gives "ab".
            case FUNC_CONCAT : {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < data.length; i++) {
                    if (data[i] != null) {
                        // Non-string values are written in their SQL text form through their
                        // node's type, so dates and numbers appear as SQL shows them. Strings, and
                        // values with no type, go through text.
                        sb.append(nodes[i].getDataType() == null || data[i] instanceof String
                                  ? text(data[i])
                                  : nodes[i].getDataType().convertToString(data[i]));
                    }
                }

                return sb.toString();
            }
            case FUNC_DIFFERENCE : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // Each string becomes its four-character soundex code, and the result counts the
                // positions where the two codes agree, from 0 to 4.
                String x     = soundex(text(data[0]));
                String y     = soundex(text(data[1]));
                int    count = 0;

                // soundex always returns exactly four characters, so indexes 0 to 3 are always
                // valid.
                for (int i = 0; i < 4; i++) {
                    if (x.charAt(i) == y.charAt(i)) {
                        count++;
                    }
                }

                return Integer.valueOf(count);
            }
            case FUNC_HEXTORAW : {
                if (data[0] == null) {
                    return null;
                }

                // Every four hex digits make one UTF-16 character, so "00410042" gives "AB".
                String        hex = text(data[0]);
                StringBuilder sb  = new StringBuilder();

                // A length that is not a multiple of 4 would leave an incomplete character, so it
                // is rejected before any parsing.
                if (hex.length() % 4 != 0) {
                    throw com.alvitra.ds.error.Error.error(3446);
                }

                for (int i = 0; i < hex.length(); i += 4) {
                    // Integer.parseInt with radix 16 accepts upper- and lower-case digits. A group
                    // containing anything else makes it throw a NumberFormatException.
                    sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
                }

                return sb.toString();
            }
            case FUNC_RAWTOHEX : {
                if (data[0] == null) {
                    return null;
                }

                String        string = text(data[0]);
                StringBuilder sb     = new StringBuilder();

                for (int i = 0; i < string.length(); i++) {
                    // Each character becomes four lower-case hex digits, so "AB" gives "00410042",
                    // the inverse of hexToRaw.
                    sb.append(String.format("%04x", (int) string.charAt(i)));
                }

                return sb.toString();
            }
            case FUNC_REPEAT : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // A count of zero or less gives an empty string instead of the exception that
                // String.repeat throws for negative counts.
                int count = ((Number) data[1]).intValue();

                return count <= 0 ? ""
                                  : text(data[0]).repeat(count);
            }
            case FUNC_REPLACE : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // String.replace with an empty target would put the replacement between every pair
                // of characters, so an empty search returns the string unchanged.
                String search = text(data[1]);

                if (search.isEmpty()) {
                    return text(data[0]);
                }

                // Without a replacement, or with a null one, every occurrence is removed:
                // replace('a-b-c', '-') gives "abc".
                String replacement = data.length > 2 && data[2] != null ? text(data[2])
                                                                        : "";

                return text(data[0]).replace(search, replacement);
            }
            case FUNC_REVERSE :
                // StringBuilder.reverse keeps surrogate pairs in their order, so characters
                // outside the basic plane survive the reversal.
                return data[0] == null ? null
                                       : new StringBuilder(text(data[0])).reverse().toString();

            case FUNC_RIGHT :
            case FUNC_LEFT : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                String string = text(data[0]);
                // The count is clamped to 0 to the string length, so left('abc', 10) gives "abc",
                // right('abc', 2) gives "bc", and a negative count gives "".
                int    count  = Math.max(0, Math.min(((Number) data[1]).intValue(),
                                                     string.length()));

                return funcType == FUNC_LEFT ? string.substring(0, count)
                                             : string.substring(string.length() - count);
            }
            case FUNC_SOUNDEX :
                return data[0] == null ? null
                                       : soundex(text(data[0]));

            case FUNC_SPACE : {
                if (data[0] == null) {
                    return null;
                }

                int count = ((Number) data[0]).intValue();

                return count <= 0 ? ""
                                  : " ".repeat(count);
            }
            case FUNC_LPAD :
            case FUNC_RPAD : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                String string = text(data[0]);
                int    length = ((Number) data[1]).intValue();
                // The pad string defaults to one space when it is omitted or null.
                String pad    = data.length > 2 && data[2] != null ? text(data[2])
                                                                   : " ";

                // A target length no longer than the string cuts the string from its start for
                // both lpad and rpad. lpad('hello', 3) gives "hel", and a negative length gives
                // "".
                if (length <= string.length()) {
                    return string.substring(0, Math.max(length, 0));
                }

                // An empty pad could never fill the gap, and the loop below would never end, so
                // the string is returned as it is.
                if (pad.isEmpty()) {
                    return string;
                }

                StringBuilder fill = new StringBuilder();

                // The pad is repeated until it covers the gap, and the surplus is then cut.
                // rpad('ab', 5, 'xy') needs 3 characters: "xyxy" is cut to "xyx", giving "abxyx".
                // lpad('7', 3, '0') gives "007".
                while (fill.length() < length - string.length()) {
                    fill.append(pad);
                }

                fill.setLength(length - string.length());

                return funcType == FUNC_LPAD ? fill + string
                                             : string + fill;
            }
            case FUNC_LTRIM :
                return data[0] == null ? null
                                       : trim(text(data[0]), ' ', true, false);

            case FUNC_RTRIM :
                return data[0] == null ? null
                                       : trim(text(data[0]), ' ', false, true);

            case FUNC_LCASE :
                return data[0] == null ? null
                                       : text(data[0]).toLowerCase();

            case FUNC_UCASE :
                return data[0] == null ? null
                                       : text(data[0]).toUpperCase();

            case FUNC_LENGTH :
                // Per its description, trailing spaces are not counted, so the length of 'ab  ' is
                // 2. The count is in UTF-16 units.
                return data[0] == null ? null
                                       : Integer.valueOf(trim(text(data[0]), ' ', false, true).length());

            case FUNC_LOCATE : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // start is 1-based and defaults to 1. indexOf gives -1 when the text is not found,
                // so adding 1 yields 0. locate('b', 'abcb', 3) searches from index 2 and returns
                // 4; a start of 0 or less searches from the beginning.
                int start = data.length > 2 && data[2] != null ? ((Number) data[2]).intValue()
                                                               : 1;

                return Integer.valueOf(text(data[1]).indexOf(text(data[0]),
                        Math.max(start - 1, 0)) + 1);
            }
            case FUNC_INSERT : {
                // All four arguments are required; any null makes the result null.
                for (int i = 0; i < 4; i++) {
                    if (data[i] == null) {
                        return null;
                    }
                }

                String string = text(data[0]);
                int    start  = ((Number) data[1]).intValue();
                int    length = ((Number) data[2]).intValue();
                // The kept head is the range from position 1 with start - 1 characters, and the
                // kept tail is the range from position start + length to the end, both computed by
                // substringRange. The insert text goes between them. insert('abcdef', 2, 3, 'X')
                // keeps "a" and "ef", giving "aXef".
                int[]  before = substringRange(string.length(), 1,
                                               Long.valueOf(start - 1));
                int[]  after  = substringRange(string.length(),
                                               (long) start + length, null);

                return string.substring(before[0], before[1]) + text(data[3])
                       + string.substring(after[0], after[1]);
            }
            case FUNC_SUBSTR : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                String string = text(data[0]);
                // Positions are 1-based. A long is used so that start + length cannot overflow int
                // before substringRange limits the range.
                long   start  = ((Number) data[1]).longValue();

                if (start < 0) {

                    // a negative start counts from the end of the string
                    start = string.length() + start + 1;
                }

                Long  length = data.length > 2 && data[2] != null ? Long.valueOf(((Number) data[2]).longValue())
                                                                  : null;
                int[] range  = substringRange(string.length(), start, length);

                return string.substring(range[0], range[1]);
            }
            case FUNC_MATCHES :
                // The pattern is the second argument, and Pattern.matches requires the whole
                // string to match: matches('abc', 'b') is false while matches('abc', '.*b.*') is
                // true. An invalid pattern makes it throw.
                return data[0] == null || data[1] == null ? null
                                                          : Boolean.valueOf(Pattern.matches(text(data[1]), text(data[0])));

            case FUNC_UUID : {
                // The 16 bytes are read as two big-endian longs, the most significant half first,
                // which is the layout of the UUID's text form.
                if (data.length > 0 && data[0] != null) {
                    byte[] bytes = ((BinaryData) OtherTypeWrapper.unwrap(data[0])).getBytes();

                    if (bytes.length != 16) {
                        throw com.alvitra.ds.error.Error.error(3438);
                    }

                    java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);

                    return new UUID(buffer.getLong(), buffer.getLong()).toString();
                }

                return UUID.randomUUID().toString();
            }
            case FUNC_BASE64_ENCODE : {
                if (data[0] == null) {
                    return null;
                }

                // The bytes come from binary data or a byte array as they are. Any other value is
                // encoded from the UTF-8 bytes of its text, so base64encode('A') gives "QQ==".
                Object value = OtherTypeWrapper.unwrap(data[0]);
                byte[] bytes = value instanceof BinaryData ? ((BinaryData) value).getBytes()
                                                           : value instanceof byte[] ? (byte[]) value
                                                                                     : text(value).getBytes(StandardCharsets.UTF_8);

                return Base64.getEncoder().encodeToString(bytes);
            }
            case FUNC_BASE64_DECODE :
                // Whitespace at the ends is trimmed before decoding, so a trailing newline in the
                // text does not cause a decoding error.
                return data[0] == null ? null
                                       : new BinaryData(Base64.getDecoder().decode(text(data[0]).trim()), false);

            case FUNC_TO_STRING : {
                if (data[0] == null) {
                    return null;
                }

                // Strings, untyped values and objects are turned into text directly. Other values
                // use their SQL type's text form, so a DATE gives its SQL date text.
                Type type = nodes[0].getDataType();

                return data[0] instanceof String || type == null || type.isObjectType()
                       ? text(data[0])
                       : type.convertToString(data[0]);
            }
            case FUNC_LEVENSHTEIN :
                return data[0] == null || data[1] == null ? null
                                                          : Integer.valueOf(levenshtein(text(data[0]), text(data[1])));

            case FUNC_JARO_WINKLER :
                return data[0] == null || data[1] == null ? null
                                                          : Double.valueOf(jaroWinkler(text(data[0]), text(data[1])));

            case FUNC_QGRAM :
                return data[0] == null || data[1] == null ? null
                                                          : Integer.valueOf(qgram(text(data[0]), text(data[1])));

            case FUNC_TO_DECIMAL :
            case FUNC_TO_NUMBER : {
                if (data[0] == null) {
                    return null;
                }

                // Text is trimmed before it is parsed, so ' 12.50 ' becomes 12.50. Text that is
                // not a number becomes an error that includes the text.
                BigDecimal value;

                try {
                    value = decimal(OtherTypeWrapper.unwrap(data[0]) instanceof String
                                    ? text(data[0]).trim()
                                    : data[0]);
                } catch (NumberFormatException e) {
                    throw com.alvitra.ds.error.Error.error(3438, text(data[0]));
                }

                // Only toDecimal has a scale argument. It rounds half up, so toDecimal('3.145', 2)
                // gives 3.15 and toDecimal(7, 2) gives 7.00.
                if (data.length > 1 && data[1] != null) {
                    value = value.setScale(((Number) data[1]).intValue(),
                                           RoundingMode.HALF_UP);
                }

                return value;
            }
            case FUNC_CURDATE :
                // The current date and timestamp come from the session, so calls within the same
                // statement can agree.
                return session.getCurrentDate();

            case FUNC_CURTIME :
                // The current timestamp is converted to a time, dropping the date part.
                return Type.SQL_TIME.convertToType(session,
                                                   session.getCurrentSqlTimestamp(),
                                                   Type.SQL_TIMESTAMP);

            case FUNC_NOW :
                return session.getCurrentSqlTimestamp();

            case FUNC_YEAR :
            case FUNC_MONTH :
            case FUNC_DAY :
            case FUNC_HOUR :
            case FUNC_MINUTE :
            case FUNC_SECOND :
            case FUNC_DAYNAME :
            case FUNC_MONTHNAME :
            case FUNC_DAYOFMONTH :
            case FUNC_DAYOFWEEK :
            case FUNC_DAYOFYEAR :
            case FUNC_QUARTER :
            case FUNC_WEEK :
            case FUNC_SECONDS_MIDNIGHT :
            case FUNC_DAYS :
            case FUNC_WEEK_DAY :
                // The argument becomes a timestamp or time through datetime, then a LocalDateTime,
                // and datetimeField picks the part that funcType asks for.
                return data[0] == null ? null
                                       : datetimeField(toLocalDateTime(datetime(session, data[0], 0),
                                                                       nodes[0].getDataType()));

            case FUNC_TIMESTAMPADD : {
                if (data[0] == null || data[1] == null || data[2] == null) {
                    return null;
                }

                // The result is rebuilt with the zone of the original value and the type of the
                // third argument. Adding 1 'MONTH' to the 31st of a month followed by a 30-day
                // month gives the 30th, because LocalDateTime.plus clamps to the last valid day.
                Object        value = datetime(session, data[2], 2);
                Type          type  = dataType;
                LocalDateTime local = toLocalDateTime(value, type);
                long          count = ((Number) data[1]).longValue();

                local = local.plus(count, unit(text(data[0])));

                return fromLocalDateTime(local, value, type);
            }
            case FUNC_TIMESTAMPDIFF : {
                if (data[0] == null || data[1] == null || data[2] == null) {
                    return null;
                }

                LocalDateTime start = toLocalDateTime(datetime(session, data[1], 1),
                                                      nodes[1].getDataType());
                LocalDateTime end   = toLocalDateTime(datetime(session, data[2], 2),
                                                      nodes[2].getDataType());

                // ChronoUnit.between counts whole units only and is negative when end comes before
                // start. From 10:00 to 12:59, 'HOUR' gives 2.
                return Long.valueOf(unit(text(data[0])).between(start, end));
            }
            case FUNC_UNIX_TIMESTAMP : {
                // With no argument, or a null one, the session's current timestamp is used. Any
                // value that is not a TimestampData gives null.
                Object value = data.length > 0 && data[0] != null ? data[0]
                                                                  : session.getCurrentSqlTimestamp();

                if (value instanceof TimestampData) {
                    return Long.valueOf(((TimestampData) value).getSeconds());
                }

                return null;
            }
            case FUNC_TO_CHAR : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                Object value   = OtherTypeWrapper.unwrap(data[0]);
                String pattern = text(data[1]);

                // Numbers use a DecimalFormat with the default locale's symbols: the pattern
                // '#,##0.00' turns 1234.5 into "1,234.50" where the comma groups digits and the
                // point marks decimals.
                if (value instanceof Number) {
                    return new java.text.DecimalFormat(pattern).format(value);
                }

                // Date and time values are formatted through toFormatter, so 'YYYY-MM-DD
                // HH24:MI:SS' behaves as uuuu-MM-dd HH:mm:ss.
                return toFormatter(pattern).format(toLocalDateTime(value,
                        nodes[0].getDataType()));
            }
            case FUNC_TO_DATE :
            case FUNC_TO_TIMESTAMP :
            case FUNC_TO_TIME : {
                if (data[0] == null) {
                    return null;
                }

                // Without a pattern, the type system converts the value from its own type, or from
                // VARCHAR when that type is unknown, so only the standard text forms are accepted.
                if (data.length < 2 || data[1] == null) {
                    Type from = nodes[0].getDataType() == null ? Type.SQL_VARCHAR
                                                               : nodes[0].getDataType();

                    return dataType.convertToType(session, data[0], from);
                }

                // With a pattern, the text is parsed into a LocalDateTime and built into the
                // result type with zone 0, since there is no original value to take a zone from.
                LocalDateTime local = parseDateTime(text(data[0]), text(data[1]));

                return fromLocalDateTime(local, null, dataType);
            }
            case FUNC_NEXT_DAY : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // TemporalAdjusters.next always moves forward. A Monday with 'MON' gives the
                // following Monday, 7 days later, never the same day.
                LocalDateTime local = toLocalDateTime(datetime(session, data[0], 0),
                                                      nodes[0].getDataType());
                DayOfWeek     day   = dayOfWeek(text(data[1]));
                LocalDate     next  = local.toLocalDate().with(TemporalAdjusters.next(day));

                return fromLocalDateTime(next.atStartOfDay(), null, Type.SQL_DATE);
            }
            case FUNC_NULLIF : {
                // A null first argument is returned as null. A null second argument never equals
                // anything, so then the first is returned unchanged.
                if (data[0] == null) {
                    return null;
                }

                if (data[1] != null
                        && equalValues(session, data[0], data[1],
                                       nodes[0].getDataType(),
                                       nodes[1].getDataType())) {
                    return null;
                }

                return data[0];
            }
            case FUNC_GREATEST :
            case FUNC_LEAST : {
                Object result = null;

                for (int i = 0; i < data.length; i++) {
                    if (data[i] == null) {
                        continue;
                    }

                    // Each value is converted to the common result type before comparing, so
                    // greatest(1, 2.5) compares decimals. Null arguments are skipped, and all
                    // nulls give null.
                    Object value = dataType == null || nodes[i].getDataType() == null
                                   ? data[i]
                                   : dataType.convertToType(session, data[i], nodes[i].getDataType());

                    if (result == null) {
                        result = value;

                        continue;
                    }

                    // A later value replaces the result only when it is strictly greater, or
                    // strictly smaller for least, so of equal values the first one is kept.
                    // Without a result type the raw values are compared as Comparable.
                    int compare = dataType == null ? ((Comparable) result).compareTo(value)
                                                   : dataType.compare(session, value, result);

                    if (funcType == FUNC_GREATEST ? compare > 0
                                                  : compare < 0) {
                        result = value;
                    }
                }

                return result;
            }
            case FUNC_DATASPACE :
                // The name of the session's current dataspace.
                return session.getCurrentDataspaceName().name;

            case FUNC_ISAUTOCOMMIT :
                return Boolean.valueOf(session.isAutoCommit());

            case FUNC_ISREADONLYSESSION :
                return Boolean.valueOf(session.isReadOnly());

            case FUNC_ISOLATION_LEVEL :
                // The session level as a name through isolationName, for example "READ COMMITTED".
                return isolationName(session.getIsolation());

            case FUNC_TIMEZONE :
                return session.getTimeZone().getID();

            case FUNC_ISREADONLYDATASPACE :
                return Boolean.valueOf(session.dataspaceStore.isReadOnly());

            case FUNC_ISREADONLYDATASPACEFILES :
                return Boolean.valueOf(session.dataspaceStore.isFilesReadOnly());

            case FUNC_DATASPACE_ISOLATION :
                return isolationName(session.dataspaceStore.defaultIsolationLevel);

            case FUNC_TRANSACTION_CONTROL :
                // The answer depends only on whether the transaction manager reports MVCC.
                return session.dataspaceStore.txManager.isMVCC() ? "MVCC"
                                                                 : "MVLOCKS";

            case FUNC_DATASPACE_TIMEZONE :
                return session.dataspaceStore.getTimeZone().getID();

            case FUNC_DATASPACE_VERSION :
                return com.alvitra.ds.Version.getVersion();

            case FUNC_TRANSACTION_ID :
                // The session's transaction timestamp serves as the transaction id.
                return Long.valueOf(session.transactionTimestamp);

            case FUNC_TRANSACTION_SIZE :
                // The size is the number of row actions the session has recorded.
                return Long.valueOf(session.rowActionList.size());

            case FUNC_IDENTITY : {
                // A session that has generated no identity value gives null.
                Number identity = session.getLastIdentity();

                return identity == null ? null
                                        : Long.valueOf(identity.longValue());
            }
            case FUNC_HTML_TO_DOCUMENT :
            case FUNC_HTML_FRAGMENT_TO_DOCUMENT :
                // The flag tells HTMLDocument to read the text as a body fragment for
                // htmlFragmentToDocument, and as a whole page for htmlToDocument.
                return data[0] == null ? null
                                       : new HTMLDocument(text(data[0]),
                                                          funcType == FUNC_HTML_FRAGMENT_TO_DOCUMENT);

            case FUNC_HTML_SELECT_FIRST :
            case FUNC_HTML_SELECT : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // The first argument may be HTML text or a document built earlier, and
                // htmlDocument handles both.
                HTMLDocument document = htmlDocument(data[0]);

                return funcType == FUNC_HTML_SELECT_FIRST ? (Object) document.selectFirst(text(data[1]))
                                                          : (Object) document.select(text(data[1]));
            }
            case FUNC_HTML_TO_JSON :
            case FUNC_HTML_TABLE_TO_ROWSET : {
                if (data[0] == null) {
                    return null;
                }

                HTMLDocument document = htmlDocument(data[0]);

                // Both read the first table with HTMLType.TABLE. A DataspaceException is passed on
                // unchanged, and any other failure is wrapped with its message.
                try {
                    if (funcType == FUNC_HTML_TABLE_TO_ROWSET) {
                        return document.toRowSet(HTMLType.TABLE, true, null, false);
                    }

                    // The top element and the pretty flag are optional. Only a true Boolean turns
                    // pretty printing on, so null means false.
                    String  top    = data.length > 1 && data[1] != null ? text(data[1])
                                                                        : null;
                    boolean pretty = data.length > 2 && Boolean.TRUE.equals(data[2]);

                    return document.toJSON(HTMLType.TABLE, true, top, pretty, null, false);
                } catch (DataspaceException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DataspaceException("Failed to read the HTML table. Cause: "
                                                 + e.getMessage());
                }
            }

            case FUNC_SESSION_ID :
                return Long.valueOf(session.getId());

            case FUNC_ACTION_ID :
                return Long.valueOf(session.actionTimestamp);

            case FUNC_SLEEP : {
                if (data[0] == null) {
                    return null;
                }

                // The wait is in milliseconds and is returned, so sleep(500) waits half a second
                // and gives 500.
                long millis = ((Number) data[0]).longValue();

                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again before the error, so code further up the
                    // thread still sees the interruption.
                    Thread.currentThread().interrupt();

                    throw new DataspaceException("Sleep has been interrupted.");
                }

                return Long.valueOf(millis);
            }
            case FUNC_ARRAY_POSITION :
            case FUNC_ARRAY_POSITIONS : {
                if (data[0] == null) {
                    return null;
                }

                // Elements are matched with sameElement, so numbers compare by value. Positions
                // are 1-based.
                Object[]      array     = toArray(data[0]);
                List<Integer> positions = new ArrayList<Integer>();

                for (int i = 0; i < array.length; i++) {
                    if (sameElement(array[i], data[1])) {
                        if (funcType == FUNC_ARRAY_POSITION) {
                            // array_position stops at the first match. array_positions keeps every
                            // match.
                            return Integer.valueOf(i + 1);
                        }

                        positions.add(Integer.valueOf(i + 1));
                    }
                }

                // No match gives 0 for array_position and an empty array for array_positions.
                return funcType == FUNC_ARRAY_POSITION ? (Object) Integer.valueOf(0)
                                                       : positions.toArray();
            }
            case FUNC_ARRAY_SORT : {
                if (data[0] == null) {
                    return null;
                }

                // The array is cloned so that sorting never reorders the caller's array.
                Object[]   array      = toArray(data[0]).clone();
                boolean    descending = data.length > 1 && data[1] != null
                                        && "DESC".equalsIgnoreCase(text(data[1]));
                // The element type of the result decides the comparison. An unknown element type
                // falls back to the natural order of the unwrapped values.
                final Type base       = dataType.collectionBaseType();

                Arrays.sort(array, (x, y) -> {

                    // Nulls sort before all other values, and reversing for DESC moves them to the
                    // end.
                    if (x == null || y == null) {
                        return x == y ? 0
                                      : x == null ? -1
                                                  : 1;
                    }

                    return base == null || base == Type.SQL_ALL_TYPES
                           ? ((Comparable) OtherTypeWrapper.unwrap(x)).compareTo(OtherTypeWrapper.unwrap(y))
                           : base.compare(session, x, y);
                });

                // Any order text other than DESC, in any case, sorts ascending.
                if (descending) {
                    java.util.Collections.reverse(Arrays.asList(array));
                }

                return array;
            }
            case FUNC_ARRAY_LENGTH :
                return data[0] == null ? null
                                       : Integer.valueOf(toArray(data[0]).length);

            case FUNC_ARRAY_LOWER :
                // Indexes start at 1, so a non-empty array has lower bound 1, and an empty array
                // has no bounds.
                return data[0] == null || toArray(data[0]).length == 0 ? null
                                                                        : Integer.valueOf(1);

            case FUNC_ARRAY_UPPER : {
                if (data[0] == null) {
                    return null;
                }

                // The upper bound equals the length because indexes start at 1.
                int length = toArray(data[0]).length;

                return length == 0 ? null
                                   : Integer.valueOf(length);
            }
            case FUNC_ARRAY_NDIMS : {
                if (data[0] == null) {
                    return null;
                }

                // Only the first element is followed at each level, so [[1, 2], [3]] has 2
                // dimensions and an empty array has 1.
                int      dims  = 0;
                Object   value = OtherTypeWrapper.unwrap(data[0]);

                while (value instanceof Object[]) {
                    dims++;

                    Object[] array = (Object[]) value;

                    value = array.length > 0 ? OtherTypeWrapper.unwrap(array[0])
                                             : null;
                }

                return Integer.valueOf(dims);
            }
            case FUNC_ARRAY_APPEND :
            case FUNC_ARRAY_PREPEND : {
                // Append and prepend share this code; only the argument order differs, because
                // array_prepend takes the value first.
                Object   arrayValue = funcType == FUNC_ARRAY_APPEND ? data[0]
                                                                    : data[1];
                Object   element    = funcType == FUNC_ARRAY_APPEND ? data[1]
                                                                    : data[0];
                // A null array counts as empty, so array_append(NULL, 5) gives [5] instead of
                // null.
                Object[] array      = arrayValue == null ? new Object[0]
                                                         : toArray(arrayValue);
                Object[] result     = new Object[array.length + 1];

                if (funcType == FUNC_ARRAY_APPEND) {
                    System.arraycopy(array, 0, result, 0, array.length);

                    result[array.length] = element;
                } else {
                    System.arraycopy(array, 0, result, 1, array.length);

                    result[0] = element;
                }

                return result;
            }
            case FUNC_ARRAY_CAT : {
                // A null on either side gives the other array, and only when both are null is the
                // result null.
                if (data[0] == null) {
                    return data[1];
                }

                if (data[1] == null) {
                    return data[0];
                }

                Object[] x      = toArray(data[0]);
                Object[] y      = toArray(data[1]);
                Object[] result = Arrays.copyOf(x, x.length + y.length);

                System.arraycopy(y, 0, result, x.length, y.length);

                return result;
            }
            case FUNC_ARRAY_REMOVE : {
                if (data[0] == null) {
                    return null;
                }

                // A new array holds only the elements that do not match, so the result can be
                // shorter. Null elements are removed only when the value is null.
                List<Object> list = new ArrayList<Object>();

                for (Object element : toArray(data[0])) {
                    if (!sameElement(element, data[1])) {
                        list.add(element);
                    }
                }

                return list.toArray();
            }
            case FUNC_ARRAY_REPLACE : {
                if (data[0] == null) {
                    return null;
                }

                // The clone leaves the input array untouched. Each match is replaced, and a null
                // search value replaces the null elements.
                Object[] array = toArray(data[0]).clone();

                for (int i = 0; i < array.length; i++) {
                    if (sameElement(array[i], data[1])) {
                        array[i] = data[2];
                    }
                }

                return array;
            }
            case FUNC_ARRAY_TO_STRING : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                Object[]      array    = toArray(data[0]);
                // Without a third argument, or with a null one, null elements are skipped. Given a
                // third argument, they are written as that text.
                String        nullText = data.length > 2 ? (String) data[2]
                                                         : null;
                Type          base     = nodes[0].getDataType() == null ? null
                                                                        : nodes[0].getDataType().collectionBaseType();
                StringBuilder sb       = new StringBuilder();
                boolean       first    = true;

                for (Object element : array) {
                    // A skipped element also writes no separator: ['a', null, 'b'] with ',' gives
                    // "a,b", and with null text '*' it gives "a,*,b".
                    if (element == null && nullText == null) {
                        continue;
                    }

                    // The separator goes only between written elements, never before the first
                    // one.
                    if (!first) {
                        sb.append(text(data[1]));
                    }

                    first = false;

                    sb.append(element == null ? nullText
                                              : base == null || base.isObjectType()
                                                || base == Type.SQL_ALL_TYPES ? text(element)
                                                                               : base.convertToString(element));
                }

                return sb.toString();
            }
            case FUNC_SEQUENCE_ARRAY : {
                if (data[0] == null || data[1] == null || data[2] == null) {
                    return null;
                }

                // The bounds and step are decimals, so fractional steps add up without binary
                // error.
                BigDecimal start = decimal(data[0]);
                BigDecimal end   = decimal(data[1]);
                BigDecimal step  = decimal(data[2]);

                // A zero step would never reach the end and the loop would run forever, so it is
                // rejected.
                if (step.signum() == 0) {
                    throw com.alvitra.ds.error.Error.error(3444);
                }

                Type         base = dataType.collectionBaseType();
                List<Object> list = new ArrayList<Object>();

                // The end is included when the steps hit it exactly. (1, 10, 3) gives 1, 4, 7, 10,
                // and (5, 1, -2) gives 5, 3, 1. A step pointing away from the end gives an empty
                // array.
                for (BigDecimal value = start;
                        step.signum() > 0 ? value.compareTo(end) <= 0
                                          : value.compareTo(end) >= 0;
                        value = value.add(step)) {
                    // Each value is converted to the element type chosen in resolveTypes, for
                    // example BIGINT.
                    list.add(base.convertToDefaultType(session, value));
                }

                return list.toArray();
            }
            case FUNC_TOKENIZE : {
                if (data[0] == null) {
                    return null;
                }

                // Every character of the delimiter text separates tokens on its own, and empty
                // tokens are dropped: 'a,,b' with ',' gives [a, b]. Without delimiters, tokens
                // split at white space.
                StringTokenizer tokenizer = data.length > 1 && data[1] != null
                                            ? new StringTokenizer(text(data[0]), text(data[1]))
                                            : new StringTokenizer(text(data[0]));
                List<Object>    tokens    = new ArrayList<Object>();

                while (tokenizer.hasMoreTokens()) {
                    tokens.add(tokenizer.nextToken());
                }

                return tokens.toArray();
            }
            case FUNC_TO_FORMAT_STRING : {
                if (data[0] == null) {
                    return null;
                }

                // The arguments are unwrapped so String.format sees plain Java values.
                // toFormatString('%s: %d', 'n', 5) gives "n: 5".
                Object[] args = new Object[data.length - 1];

                for (int i = 1; i < data.length; i++) {
                    args[i - 1] = OtherTypeWrapper.unwrap(data[i]);
                }

                return String.format(text(data[0]), args);
            }
            case FUNC_TO_JSON : {
                if (data[0] == null) {
                    return null;
                }

                // Only a true Boolean turns pretty printing on.
                boolean pretty = data.length > 1 && Boolean.TRUE.equals(data[1]);

                try {
                    // The serializer comes from the shared dataspace context. Any failure is
                    // reported with its cause message.
                    return DataspaceStore.getContext().getJSONSerializer().withPrettyPrint(pretty).serialize(
                        OtherTypeWrapper.unwrap(data[0]));
                } catch (Exception e) {
                    throw new DataspaceException("Failed to convert object to JSON. Cause: "
                                                 + e.getMessage());
                }
            }
            case FUNC_TO_XML : {
                if (data[0] == null) {
                    return null;
                }

                try {
                    return DataspaceStore.getContext().getXSerializer().serialize(
                        OtherTypeWrapper.unwrap(data[0]));
                } catch (Exception e) {
                    throw new DataspaceException("Failed to convert object to XML. Cause: "
                                                 + e.getMessage());
                }
            }
            case FUNC_FROM_JSON :
            case FUNC_FROM_XML : {
                if (data[0] == null) {
                    return null;
                }

                // The Java class of the result type, chosen in resolveTypes from the assignment
                // target, is the class the text is read into.
                Class<?> target = dataType.getInternalClass(session);

                try {
                    Object value = funcType == FUNC_FROM_JSON
                                   ? SysFunctionUnit.GetEntry.deserializeTextJson(target, text(data[0]))
                                   : SysFunctionUnit.GetEntry.deserializeTextXml(target, text(data[0]));

                    // The object read from the text is turned into the SQL value of the result
                    // type.
                    return dataType.convertJavaToSQL(session, value);
                } catch (DataspaceException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DataspaceException("Failed to convert text to object. Cause: "
                                                 + e.getMessage());
                }
            }
            case FUNC_TO_BINARY :
                // The unwrapped object is wrapped again so that OtherTypeWrapper produces its
                // serialized bytes.
                return data[0] == null ? null
                                       : new BinaryData(new OtherTypeWrapper(OtherTypeWrapper.unwrap(data[0])).getBytes(),
                                                        false);

            case FUNC_FROM_BINARY : {
                Object value = data[0];

                if (value == null) {
                    return null;
                }

                // Bytes in each of three forms are read back into an object by OtherTypeWrapper.
                // Any other value is taken to be the object already and is only unwrapped.
                if (value instanceof OtherTypeBytesWrapper) {
                    return new OtherTypeWrapper(((OtherTypeBytesWrapper) value).getBytes(),
                                                true).getObject();
                }

                if (value instanceof BinaryData) {
                    return new OtherTypeWrapper(((BinaryData) value).getBytes(),
                                                true).getObject();
                }

                if (value instanceof byte[]) {
                    return new OtherTypeWrapper((byte[]) value, true).getObject();
                }

                return OtherTypeWrapper.unwrap(value);
            }
            case FUNC_SPATH :
            case FUNC_HAS_SPATH : {
                if (data[0] == null || data[1] == null) {
                    // A missing object or path gives null for spath and false for has_spath.
                    return funcType == FUNC_SPATH ? null
                                                  : Boolean.FALSE;
                }

                String path = text(data[1]);

                // A leading slash is added when absent, so 'a/b' and '/a/b' read the same value.
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }

                try {
                    // The session's sdrManager reads the value at the path inside the unwrapped
                    // object.
                    Object value = session.sessionContext.sdrManager.getValueAtPath(path,
                        OtherTypeWrapper.unwrap(data[0]));

                    return funcType == FUNC_SPATH ? value
                                                  : Boolean.valueOf(value != null);
                } catch (Exception e) {
                    // has_spath treats any failure as "no value". spath reports the failure with
                    // the path and its cause.
                    if (funcType == FUNC_HAS_SPATH) {
                        return Boolean.FALSE;
                    }

                    throw new DataspaceException("Failed to read the value at path " + path
                                                 + ". Cause: " + e.getMessage());
                }
            }
            case FUNC_FIND_NEAREST : {
                if (data[0] == null || data[1] == null) {
                    return null;
                }

                // limit defaults to 0 and score to Double.MIN_VALUE, the smallest positive double,
                // when they are omitted or null.
                int    limit = data.length > 2 && data[2] != null ? ((Number) data[2]).intValue()
                                                                  : 0;
                double score = data.length > 3 && data[3] != null ? ((Number) data[3]).doubleValue()
                                                                  : Double.MIN_VALUE;

                try {
                    return SelectForNearestExpression.execute(session, text(data[0]),
                            text(data[1]), limit, score);
                } catch (Exception e) {
                    // Any failure of the query is wrapped as a DataspaceException.
                    throw new DataspaceException(e);
                }
            }
            case FUNC_CALCULATE_SIMILARITY : {
                if (data[0] == null || data[1] == null || data[2] == null) {
                    return null;
                }

                try {
                    // The score is the first column of the first row. No row means there is no
                    // score and the result is null.
                    RowSet rows = SelectForSimilarityExpression.execute(session,
                        text(data[0]), text(data[1]), text(data[2]));

                    return rows.next() ? Double.valueOf(rows.getDouble(1))
                                       : null;
                } catch (Exception e) {
                    throw new DataspaceException(e);
                }
            }
            case FUNC_READ_FILE : {
                if (data[0] == null) {
                    return null;
                }

                // The whole file is read into memory before it is returned or decoded.
                byte[] bytes = readFile(session, text(data[0]));

                // A binary result type gets the raw bytes, and the charset is not used.
                if (dataType.isBinaryType()) {
                    return new BinaryData(bytes, false);
                }

                // The charset defaults to UTF-8. Charset.forName throws for an unknown name.
                Charset charset = data.length > 1 && data[1] != null ? Charset.forName(text(data[1]))
                                                                     : StandardCharsets.UTF_8;
                String  content = new String(bytes, charset);

                // A character result is the decoded text. Any other type is converted from that
                // text, so reading a file into an INTEGER parses its content.
                return dataType.isCharacterType() ? content
                                                  : dataType.convertToType(session, content,
                                                  Type.STRING);
            }
            case FUNC_READ_LINES : {
                if (data[0] == null) {
                    return null;
                }

                // The charset defaults to UTF-8, as in readFile.
                Charset charset = data.length > 1 && data[1] != null ? Charset.forName(text(data[1]))
                                                                     : StandardCharsets.UTF_8;
                List<Object> lines = new ArrayList<Object>();

                // try-with-resources closes the reader and the stream even when reading fails.
                try (InputStream in = SessionData.createFileInputStream(session,
                        text(data[0]), false, false, null);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                            charset))) {
                    String line;

                    // readLine strips the line terminators, so the elements carry no newline
                    // characters.
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (DataspaceException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DataspaceException("Failed to read file " + text(data[0])
                                                 + ". Cause: " + e.getMessage());
                }

                return lines.toArray();
            }
            case FUNC_LINK_FILE : {
                if (data[0] == null) {
                    return null;
                }

                // charset stays null when it is not given; managed and ignore are true only for a
                // true Boolean.
                String  charset = data.length > 1 && data[1] != null ? text(data[1])
                                                                     : null;
                boolean managed = data.length > 2 && Boolean.TRUE.equals(data[2]);
                boolean ignore  = data.length > 3 && Boolean.TRUE.equals(data[3]);

                // A lazy FlobType gets an expression that links the file later, with all arguments
                // already evaluated. Otherwise the file is linked now through the session data.
                if (dataType instanceof FlobType && ((FlobType) dataType).isLazy()) {
                    return new LazyLinkFileFunctionExpression(this, text(data[0]),
                            charset, managed, ignore);
                }

                return session.sessionData.linkFlob(text(data[0]), charset, dataType,
                                                    managed, ignore);
            }
            case FUNC_APPEND_FILE :
                // The unwrapped value is wrapped in the marker object that the directory table
                // UPDATE reads.
                return data[0] == null ? null
                                       : new AppendValueToDirectoryTableExpression(OtherTypeWrapper.unwrap(data[0]));

            default :
                // Ids handled by neither switch go to the base class.
                return super.getValue(session, data);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The document of an HTML text, or the document itself.
     */
    private static HTMLDocument htmlDocument(Object value) {

        // An HTMLDocument argument is reused. Anything else is read as HTML text, so both argument
        // forms work.
        value = OtherTypeWrapper.unwrap(value);

        return value instanceof HTMLDocument ? (HTMLDocument) value
                                             : new HTMLDocument(text(value));
    }

    private static Object math(Object value, java.util.function.DoubleUnaryOperator f) {
        return value == null ? null
                             : Double.valueOf(f.applyAsDouble(number(value)));
    }

    private static double number(Object value) {
        // The value is unwrapped and read as a Number. A non-numeric argument makes the cast
        // throw.
        return ((Number) OtherTypeWrapper.unwrap(value)).doubleValue();
    }

    private static boolean sameElement(Object element, Object value) {

        // Elements and values are unwrapped so that wrapped and plain objects compare alike.
        element = OtherTypeWrapper.unwrap(element);
        value   = OtherTypeWrapper.unwrap(value);

        // Null matches only null.
        if (element == null || value == null) {
            return element == value;
        }

        // Numbers compare by decimal value, so Integer 1 and Double 1.0 match, and so do 1 and
        // 1.00.
        if (element instanceof Number && value instanceof Number) {
            return decimal(element).compareTo(decimal(value)) == 0;
        }

        // Everything else uses equals, so strings compare case-sensitively.
        return element.equals(value);
    }

    /**
     * A date, time or timestamp argument; text is read as a timestamp.
     */
    private Object datetime(Session session, Object value, int node) {

        Type type = nodes[node].getDataType();

        // Timestamps and times are used as they are. Anything else, such as text, is converted to
        // a timestamp from its node's type, or from VARCHAR when that type is unknown.
        if (value instanceof TimestampData || value instanceof TimeData) {
            return value;
        }

        return Type.SQL_TIMESTAMP.convertToType(session, value,
                type == null ? Type.SQL_VARCHAR
                             : type);
    }

    private Object datetimeField(LocalDateTime local) {

        switch (funcType) {

            case FUNC_YEAR :
                return Integer.valueOf(local.getYear());

            case FUNC_MONTH :
                return Integer.valueOf(local.getMonthValue());

            case FUNC_DAY :
            case FUNC_DAYOFMONTH :
                return Integer.valueOf(local.getDayOfMonth());

            case FUNC_HOUR :
                return Integer.valueOf(local.getHour());

            case FUNC_MINUTE :
                return Integer.valueOf(local.getMinute());

            case FUNC_SECOND :
                return Integer.valueOf(local.getSecond());

            case FUNC_DAYNAME :
                return local.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);

            case FUNC_MONTHNAME :
                return local.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);

            case FUNC_DAYOFWEEK :
                // getDayOfWeek numbers Monday 1 to Sunday 7. The shift makes Sunday 7 % 7 + 1 = 1,
                // Monday 2 and Saturday 7.
                return Integer.valueOf(local.getDayOfWeek().getValue() % 7 + 1);

            case FUNC_WEEK_DAY :
                return Integer.valueOf(local.getDayOfWeek().getValue());

            case FUNC_DAYOFYEAR :
                return Integer.valueOf(local.getDayOfYear());

            case FUNC_QUARTER :
                // Months 1 to 3 give quarter 1, and month 11 gives (11 - 1) / 3 + 1 = 4.
                return Integer.valueOf((local.getMonthValue() - 1) / 3 + 1);

            case FUNC_WEEK :
                // The ISO week belongs to the week-based year, so the first days of January can be
                // in week 52 or 53.
                return Integer.valueOf(local.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));

            case FUNC_SECONDS_MIDNIGHT :
                // The count runs from midnight, so 01:02:03 gives 3723.
                return Integer.valueOf(local.toLocalTime().toSecondOfDay());

            case FUNC_DAYS :
                // The days are counted from the first day of year 1, which is day 1.
                return Integer.valueOf((int) ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1),
                        local.toLocalDate()) + 1);

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "FunctionCustom");
        }
    }

    /**
     * The value of the type for a local date and time; the time zone of the original value is
     * kept for a type with time zone.
     */
    private static Object fromLocalDateTime(LocalDateTime local, Object original,
                                            Type type) {

        // The zone comes from the original value when it is a timestamp or time, and is 0
        // otherwise.
        int zone = original instanceof TimestampData ? ((TimestampData) original).getZone()
                                                     : original instanceof TimeData ? ((TimeData) original).getZone()
                                                                                    : 0;
        // Only type codes 94 and 95 are treated as carrying a zone. For them the wall-clock time
        // is turned back into UTC seconds.
        boolean withZone = type != null && (type.typeCode == 94 || type.typeCode == 95);
        // The local time is read as UTC and the zone is taken away. With zone +3600, local 10:00
        // is stored as 09:00 UTC.
        long    seconds  = local.toEpochSecond(ZoneOffset.UTC) - (withZone ? zone : 0);

        // Type codes 92 and 94 produce a TimeData. floorMod keeps the seconds within one day even
        // when subtracting the zone goes below 0: local 00:30 with zone +3600 gives -1800, which
        // becomes 84600, that is 23:30.
        if (type != null && (type.typeCode == 92 || type.typeCode == 94)) {
            return new TimeData((int) Math.floorMod(seconds, 86400L), local.getNano(), zone);
        }

        // Type code 91 produces a TimestampData at midnight UTC of the local date, dropping the
        // time and the zone.
        if (type != null && type.typeCode == 91) {
            return new TimestampData(local.toLocalDate().toEpochDay() * 86400000L);
        }

        // Every other type, and a null type, gives a timestamp with millisecond precision, the
        // full nanoseconds and the zone.
        return new TimestampData(seconds * 1000 + local.getNano() / 1000000,
                                 local.getNano(), zone);
    }

    private static TemporalUnit unit(String name) {

        // Trimmed and upper-cased, so ' day ' and 'Day' are read the same way.
        String unit = name.trim().toUpperCase();

        // SQL_TSI_ has 8 characters, so 'SQL_TSI_DAY' becomes 'DAY'.
        if (unit.startsWith("SQL_TSI_")) {
            unit = unit.substring(8);
        }

        switch (unit) {

            case "YEAR" :
                return ChronoUnit.YEARS;

            case "QUARTER" :
                // A quarter is taken as three months through IsoFields.
                return IsoFields.QUARTER_YEARS;

            case "MONTH" :
                return ChronoUnit.MONTHS;

            case "WEEK" :
                return ChronoUnit.WEEKS;

            case "DAY" :
                return ChronoUnit.DAYS;

            case "HOUR" :
                return ChronoUnit.HOURS;

            case "MINUTE" :
                return ChronoUnit.MINUTES;

            case "SECOND" :
                return ChronoUnit.SECONDS;

            case "MILLISECOND" :
            // FRAC_SECOND is read as milliseconds, the same as MILLISECOND. Any other name is an
            // error that includes the text.
            case "FRAC_SECOND" :
                return ChronoUnit.MILLIS;

            default :
                throw com.alvitra.ds.error.Error.error(3416, name);
        }
    }

    private static DayOfWeek dayOfWeek(String name) {

        // Trimmed and upper-cased so that the day name is matched without regard to case.
        String day = name.trim().toUpperCase();

        for (DayOfWeek d : DayOfWeek.values()) {
            // The first day whose name starts with the text wins, and at least two letters are
            // required. 'TU' gives TUESDAY, 'SA' SATURDAY and 'SU' SUNDAY, while 'T' or 'S' alone
            // matches nothing and throws.
            if (d.name().startsWith(day) && day.length() >= 2) {
                return d;
            }
        }

        throw com.alvitra.ds.error.Error.error(3407, name);
    }

    private static String isolationName(int level) {

        // Levels 1, 2, 4 and 8 have names. Any other level is shown as its number.
        switch (level) {

            case 1 :
                return "READ UNCOMMITTED";

            case 2 :
                return "READ COMMITTED";

            case 4 :
                return "REPEATABLE READ";

            case 8 :
                return "SERIALIZABLE";

            default :
                return String.valueOf(level);
        }
    }

    /**
     * A formatter for a pattern of the SQL date time format elements: YYYY, YY, MM, MON,
     * MONTH, DD, DY, DAY, HH24, HH12 (HH), MI, SS, FF, AM and PM; other text is kept, and
     * text in double quotes is literal.
     */
    static DateTimeFormatter toFormatter(String pattern) {

        // Parsing ignores case, so month and day names match in any case. The English locale at
        // the end fixes their spelling.
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive();
        String                   p       = pattern;
        int                      i       = 0;

        while (i < p.length()) {
            // Elements are matched case-insensitively against the rest of the pattern. Longer
            // elements are tested before shorter ones that share a start, so MONTH comes before
            // MON and MM, DDD before DD, and HH24 and HH12 before HH. 'YYYY-MM-DD' becomes
            // uuuu-MM-dd.
            String rest = p.substring(i).toUpperCase();

            // Quoted text is copied literally. An unquoted quote runs to the end of the pattern,
            // and i then passes the length, which ends the loop.
            if (p.charAt(i) == '"') {
                int end = p.indexOf('"', i + 1);

                if (end < 0) {
                    end = p.length();
                }

                builder.appendLiteral(p.substring(i + 1, end));

                i = end + 1;
            } else if (rest.startsWith("YYYY")) {
                builder.appendPattern("uuuu");

                i += 4;
            } else if (rest.startsWith("YY")) {
                builder.appendPattern("uu");

                i += 2;
            } else if (rest.startsWith("MONTH")) {
                builder.appendPattern("MMMM");

                i += 5;
            } else if (rest.startsWith("MON")) {
                builder.appendPattern("MMM");

                i += 3;
            } else if (rest.startsWith("MM")) {
                builder.appendPattern("MM");

                i += 2;
            } else if (rest.startsWith("MI")) {
                builder.appendPattern("mm");

                i += 2;
            } else if (rest.startsWith("DDD")) {
                // DDD is the day of the year, and DD is the day of the month.
                builder.appendPattern("DDD");

                i += 3;
            } else if (rest.startsWith("DD")) {
                builder.appendPattern("dd");

                i += 2;
            } else if (rest.startsWith("DAY")) {
                builder.appendPattern("EEEE");

                i += 3;
            } else if (rest.startsWith("DY")) {
                builder.appendPattern("EEE");

                i += 2;
            } else if (rest.startsWith("HH24")) {
                builder.appendPattern("HH");

                i += 4;
            } else if (rest.startsWith("HH12")) {
                builder.appendPattern("hh");

                i += 4;
            } else if (rest.startsWith("HH")) {
                // HH alone means the 12-hour clock, the same as HH12.
                builder.appendPattern("hh");

                i += 2;
            } else if (rest.startsWith("SS")) {
                builder.appendPattern("ss");

                i += 2;
            } else if (rest.startsWith("FF")) {
                // FF is always three digits, so fractions are read and written as milliseconds.
                builder.appendPattern("SSS");

                i += 2;
            } else if (rest.startsWith("AM") || rest.startsWith("PM")) {
                // AM and PM both add the same am/pm marker. The text shown follows the time, not
                // the letters written in the pattern.
                builder.appendPattern("a");

                i += 2;
            } else {
                // Any other character is copied literally, so '-', ':', ' ' and single letters
                // such as T pass through unchanged.
                builder.appendLiteral(p.charAt(i));

                i++;
            }
        }

        return builder.toFormatter(Locale.ENGLISH);
    }

    private static LocalDateTime parseDateTime(String text, String pattern) {

        java.time.temporal.TemporalAccessor parsed;

        try {
            // Any parse failure, including one in the pattern itself, becomes an error that
            // includes the text.
            parsed = toFormatter(pattern).parse(text.trim());
        } catch (Exception e) {
            throw com.alvitra.ds.error.Error.error(3407, text);
        }

        // A pattern without date fields gives 1970-01-01, and one without time fields gives
        // midnight, so one parser serves toDate, toTime and toTimestamp.
        LocalDate date = parsed.isSupported(java.time.temporal.ChronoField.EPOCH_DAY)
                         ? LocalDate.from(parsed)
                         : LocalDate.of(1970, 1, 1);
        LocalTime time = parsed.isSupported(java.time.temporal.ChronoField.NANO_OF_DAY)
                         ? LocalTime.from(parsed)
                         : LocalTime.MIDNIGHT;

        return LocalDateTime.of(date, time);
    }

    private static byte[] readFile(Session session, String file) {

        try (InputStream in = SessionData.createFileInputStream(session, file,
                false, false, null)) {
            ByteArrayOutputStream out    = new ByteArrayOutputStream();
            // The file is copied through an 8 KiB buffer into an array that grows as needed.
            byte[]                buffer = new byte[8192];
            int                   count;

            // read returns -1 at the end of the stream, which ends the copy.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        } catch (DataspaceException e) {
            throw e;
        } catch (Exception e) {
            throw new DataspaceException("Failed to read file " + file
                                         + ". Cause: " + e.getMessage());
        }
    }

    static String soundex(String s) {

        // The table holds one code character per letter, indexed by c - 'A'.
        String codes = "01230120022455012623010202";
        // Unused positions stay '0', so a string with no letters gives "0000" and a short one is
        // padded with '0'.
        char[] out   = { '0', '0', '0', '0' };
        int    n     = 0;
        char   last  = 0;

        for (int i = 0; i < s.length() && n < 4; i++) {
            char c = Character.toUpperCase(s.charAt(i));

            // Characters outside A to Z, after upper-casing, are skipped and do not change last.
            if (c < 'A' || c > 'Z') {
                continue;
            }

            char code = codes.charAt(c - 'A');

            if (n == 0) {
                // The first letter is kept as the letter itself, and its code becomes last, so a
                // following letter with the same code is not written.
                out[n++] = c;
                last     = code;
            } else if (code != '0' && code != last) {
                // A code is written only when it is not '0' and differs from the code before it,
                // so runs of the same code appear once.
                out[n++] = code;
                last     = code;
            } else if (c != 'H' && c != 'W') {
                // A letter with code '0' other than H or W resets last, so the same code can be
                // written again after it. H and W leave last as it was.
                last = code;
            }
        }

        return new String(out);
    }

    static int levenshtein(String a, String b) {

        // Only two rows of the edit table are kept, so memory grows with the length of b alone.
        // Row 0 is the cost of building each prefix of b from nothing.
        int[] previous = new int[b.length() + 1];
        int[] current  = new int[b.length() + 1];

        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }

        for (int i = 1; i <= a.length(); i++) {
            // The first column is the cost of deleting all i characters of a's prefix.
            current[0] = i;

            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0
                                                              : 1;

                // The minimum of insertion, deletion and substitution, where matching characters
                // cost nothing. 'kitten' and 'sitting' give 3.
                current[j] = Math.min(Math.min(current[j - 1] + 1,
                                               previous[j] + 1),
                                      previous[j - 1] + cost);
            }

            // The rows are swapped instead of copied, so after the loop the last row computed is
            // in previous.
            int[] swap = previous;

            previous = current;
            current  = swap;
        }

        return previous[b.length()];
    }

    static double jaroWinkler(String a, String b) {

        // Equal strings, including two empty ones, are fully similar.
        if (a.equals(b)) {
            return 1.0;
        }

        // Characters count as matching only within range positions of each other. For two strings
        // of length 6 the range is 6 / 2 - 1 = 2.
        int range = Math.max(0, Math.max(a.length(), b.length()) / 2 - 1);
        boolean[] aMatch = new boolean[a.length()];
        boolean[] bMatch = new boolean[b.length()];
        int matches = 0;

        for (int i = 0; i < a.length(); i++) {
            int from = Math.max(0, i - range);
            int to   = Math.min(b.length() - 1, i + range);

            for (int j = from; j <= to; j++) {
                // Each character of b can match only once, and each character of a takes the first
                // free match.
                if (!bMatch[j] && a.charAt(i) == b.charAt(j)) {
                    aMatch[i] = true;
                    bMatch[j] = true;

                    matches++;

                    break;
                }
            }
        }

        // No matches means no similarity. This also avoids dividing by zero below, and covers one
        // empty string.
        if (matches == 0) {
            return 0.0;
        }

        int transpositions = 0;
        int k              = 0;

        // The matched characters of both strings are walked in order. Each pair that differs
        // counts as half a transposition, because /2.0 is applied below.
        for (int i = 0; i < a.length(); i++) {
            if (!aMatch[i]) {
                continue;
            }

            while (!bMatch[k]) {
                k++;
            }

            if (a.charAt(i) != b.charAt(k)) {
                transpositions++;
            }

            k++;
        }

        double m    = matches;
        // The Jaro score averages the match ratio of each string and the share of matches in
        // order. 'MARTHA' and 'MARHTA' have 6 matches and 2 out-of-order pairs, giving (1 + 1 +
        // 5/6) / 3, about 0.944.
        double jaro = (m / a.length() + m / b.length()
                       + (m - transpositions / 2.0) / m) / 3.0;
        int    prefix = 0;

        // The shared prefix is counted up to 4 characters.
        while (prefix < Math.min(4, Math.min(a.length(), b.length()))
                && a.charAt(prefix) == b.charAt(prefix)) {
            prefix++;
        }

        // Each shared prefix character closes a tenth of the remaining gap. MARTHA and MARHTA
        // share 3, giving 0.944 + 0.3 * 0.056, about 0.961.
        return jaro + prefix * 0.1 * (1 - jaro);
    }

    /**
     * The sum of the differences of the counts of each pair of adjacent characters.
     */
    static int qgram(String a, String b) {

        // Pairs in a count +1 and pairs in b count -1 in one map, so pairs found in both strings
        // cancel.
        Map<String, Integer> counts = new HashMap<String, Integer>();

        // A string shorter than 2 characters has no pairs and adds nothing.
        for (int i = 0; i + 2 <= a.length(); i++) {
            counts.merge(a.substring(i, i + 2), Integer.valueOf(1), Integer::sum);
        }

        for (int i = 0; i + 2 <= b.length(); i++) {
            counts.merge(b.substring(i, i + 2), Integer.valueOf(-1), Integer::sum);
        }

        int distance = 0;

        for (Integer count : counts.values()) {
            // 'abc' and 'abd' leave ab at 0, bc at 1 and bd at -1, so the distance is 2.
            distance += Math.abs(count.intValue());
        }

        return distance;
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL
    //------------------------------------------------------------------------------------------------------------------

    public String getSQL() {

        // The name is the one the statement used, set by newCustomFunction.
        StringBuilder sb = new StringBuilder(name).append('(');
        int           last = nodes.length;

        // Trailing null nodes are omitted arguments, so f(a) with two omitted optional arguments
        // is written as "f(a)". A null node in the middle is written as NULL to keep the later
        // arguments in their positions.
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

        return sb.append(')').toString();
    }
}
