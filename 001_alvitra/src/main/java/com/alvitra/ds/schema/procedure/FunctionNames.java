/*
 * Holds only string constants that spell the names of built-in functions, with no methods and no
 * state. Many names come in groups, where constants ending in 2, 3 or _1 give other spellings of
 * the first, such as a snake_case form or a get-prefixed form. Each field is a public static final
 * String set from a literal, so it is a compile-time constant. The Java compiler copies the text
 * into every class that reads it, and a class compiled against an old value keeps that value until
 * it is recompiled. Changing a literal changes the name that every user of the constant matches or
 * produces.
 */
package com.alvitra.ds.schema.procedure;

/**
 * The class is neither final nor given a private constructor, so the compiler supplies a public
 * no-argument constructor, although an instance has nothing to offer beyond the static fields.
 */
public class FunctionNames {

    /**
     * In a group, the plain constant holds the camelCase text and the numbered one holds another
     * spelling; for example, T_POSITION_REGEX is "positionRegex" and T_POSITION_REGEX2 is
     * "position_regex".
     */
    public final static String T_POSITION = "position";
    public final static String T_POSITION_REGEX = "positionRegex";
    public final static String T_POSITION_REGEX2 = "position_regex";
    public final static String T_EXTRACT = "extract";
    /**
     * These four length groups each pair a camelCase spelling with a snake_case spelling;
     * T_BIT_LENGTH and T_OCTET_LENGTH reappear with the same text under other names further down.
     */
    public final static String T_BIT_LENGTH = "bitLength";
    public final static String T_BIT_LENGTH2 = "bit_length";
    public final static String T_CHAR_LENGTH = "charLength";
    public final static String T_CHAR_LENGTH2 = "char_length";
    public final static String T_CHARACTER_LENGTH = "characterLength";
    public final static String T_CHARACTER_LENGTH2 = "character_length";
    public final static String T_OCTET_LENGTH = "octetLength";
    public final static String T_OCTET_LENGTH2 = "octet_length";
    /**
     * Only T_CARDINALITY has a single spelling here, while the max form gets both a camelCase and
     * a snake_case spelling.
     */
    public final static String T_CARDINALITY = "cardinality";
    public final static String T_MAX_CARDINALITY = "maxCardinality";
    public final static String T_MAX_CARDINALITY2 = "max_cardinality";
    /**
     * This group has three spellings, and the third reverses the word order to "array_trim"
     * instead of only changing case.
     */
    public final static String T_TRIM_ARRAY = "trimArray";
    public final static String T_TRIM_ARRAY2 = "trim_array";
    public final static String T_TRIM_ARRAY3 = "array_trim";
    /**
     * Numeric names from here to T_CEIL are single lowercase words; T_CEILING and T_CEIL hold
     * different text, and nothing in this class ties one to the other.
     */
    public final static String T_ABS = "abs";
    public final static String T_MOD = "mod";
    public final static String T_LN = "ln";
    public final static String T_EXP = "exp";
    public final static String T_POWER = "power";
    public final static String T_SQRT = "sqrt";
    public final static String T_FLOOR = "floor";
    public final static String T_CEILING = "ceiling";
    public final static String T_CEIL = "ceil";
    /**
     * The two-word name again gets a camelCase constant and a snake_case constant with the suffix
     * 2.
     */
    public final static String T_WIDTH_BUCKET = "widthBucket";
    public final static String T_WIDTH_BUCKET2 = "width_bucket";
    /**
     * T_SUBSTRING is separate from T_SUBSTR further down; they are distinct constants with
     * different text.
     */
    public final static String T_SUBSTRING = "substring";
    public final static String T_SUBSTRING_REGEX = "substringRegex";
    public final static String  T_SUBSTRING_REGEX2 = "substring_regex";
    public final static String T_LOWER = "lower";
    public final static String T_UPPER = "upper";
    public final static String T_TRIM = "trim";
    public final static String T_OVERLAY = "overlay";
    public final static String T_SUBBINARY = "subbinary";
    /**
     * From here to T_SYSTEM_USER3, most names get three spellings: camelCase, snake_case and a
     * get-prefixed form. For example, "currentDate", "current_date" and "getCurrentDate".
     */
    public final static String T_CURRENT_DATE = "currentDate";
    public final static String T_CURRENT_DATE2 = "current_date";
    public final static String T_CURRENT_DATE3 = "getCurrentDate";
    public final static String T_CURRENT_TIME = "currentTime";
    public final static String T_CURRENT_TIME2 = "current_time";
    public final static String T_CURRENT_TIME3 = "getCurrentTime";
    public final static String T_CURRENT_TIMESTAMP = "currentTimestamp";
    public final static String T_CURRENT_TIMESTAMP2 = "current_timestamp";
    public final static String T_CURRENT_TIMESTAMP3 = "getCurrentTimestamp";
    /**
     * The local time and timestamp names break the three-way pattern: each has an all-lowercase
     * word and a get-prefixed form, but no snake_case spelling.
     */
    public final static String T_LOCALTIME = "localtime";
    public final static String T_LOCALTIME2 = "getLocalTime";
    public final static String T_LOCALTIMESTAMP = "localtimestamp";
    public final static String T_LOCALTIMESTAMP2 = "getLocalTimestamp";
    public final static String T_CURRENT_CATALOG = "currentCatalog";
    public final static String T_CURRENT_CATALOG2 = "current_catalog";
    public final static String T_CURRENT_CATALOG3 = "getCurrentCatalog";
    public final static String T_CURRENT_PATH = "currentPath";
    public final static String T_CURRENT_PATH2 = "current_path";
    public final static String T_CURRENT_PATH3 = "getCurrentPath";
    public final static String T_CURRENT_ROLE = "currentRole";
    public final static String T_CURRENT_ROLE2 = "current_role";
    public final static String T_CURRENT_ROLE3 = "getCurrentRole";
    public final static String T_CURRENT_SCHEMA = "currentSchema";
    public final static String T_CURRENT_SCHEMA2 = "current_schema";
    public final static String T_CURRENT_SCHEMA3 = "getCurrentSchema";
    public final static String T_CURRENT_USER = "currentUser";
    public final static String T_CURRENT_USER2 = "current_user";
    public final static String T_CURRENT_USER3 = "getCurrentUser";
    public final static String T_SESSION_USER = "sessionUser";
    public final static String T_SESSION_USER2 = "session_user";
    public final static String T_SESSION_USER3 = "getSessionUser";
    public final static String T_SYSTEM_USER = "systemUser";
    public final static String T_SYSTEM_USER2 = "system_user";
    public final static String T_SYSTEM_USER3 = "getSystemUser";
    /**
     * T_USER is a single spelling with no alias group, unlike the user names above it.
     */
    public final static String T_USER = "user";
    public final static String T_VALUE = "value";
    /**
     * Each of these type and session names has one spelling only.
     */
    public final static String T_IS_TYPE = "isType";
    public final static String T_GET_DOMAIN_TYPE = "getDomainType";
    public final static String T_GET_ASSIGNED_TYPE = "getAssignedType";
    public final static String T_GET_CURRENT_SESSION_ID = "getCurrentSessionId";
    public final static String T_LENGTH = "length";
    /**
     * T_BITLENGTH holds "bitLength", the same text as T_BIT_LENGTH, and T_OCTETLENGTH holds
     * "octetLength", the same text as T_OCTET_LENGTH. String.equals therefore cannot tell which
     * constant a value came from. A string switch that uses both constants of a pair as case
     * labels would not compile, because Java rejects duplicate case labels.
     */
    public final static String T_BITLENGTH = "bitLength";
    public final static String T_OCTETLENGTH = "octetLength";
    /**
     * These lowercase single words, from T_LCASE to T_SUBSTR, each stand alone beside the longer
     * spellings defined above.
     */
    public final static String T_LCASE = "lcase";
    public final static String T_UCASE = "ucase";
    public final static String T_LOG = "log";
    public final static String T_CURDATE = "curdate";
    public final static String T_CURTIME = "curtime";
    public final static String T_SUBSTR = "substr";
    public final static String T_CRYPT_KEY = "cryptKey";
    /**
     * From here to T_WEEK2, each name pairs a bare word or camelCase form with a get-prefixed
     * form; for example, "year" and "getYear".
     */
    public final static String T_YEAR = "year";
    public final static String T_YEAR2 = "getYear";
    public final static String T_MONTH = "month";
    public final static String T_MONTH2 = "getMonth";
    public final static String T_DAY = "day";
    public final static String T_DAY2 = "getDay";
    public final static String T_HOUR = "hour";
    public final static String T_HOUR2 = "getHour";
    public final static String T_MINUTE = "minute";
    public final static String T_MINUTE2 = "getMinute";
    public final static String T_SECOND = "second";
    public final static String T_SECOND2 = "getSecond";
    public final static String T_DAYNAME = "dayName";
    public final static String T_DAYNAME2 = "getDayName";
    public final static String T_MONTHNAME = "monthName";
    public final static String T_MONTHNAME2 = "getMonthName";
    public final static String T_DAYOFMONTH = "dayOfMonth";
    public final static String T_DAYOFMONTH2 = "getDayOfMonth";
    public final static String T_DAYOFWEEK = "dayOfWeek";
    public final static String T_DAYOFWEEK2 = "getDayOfWeek";
    public final static String T_DAYOFYEAR = "dayOfYear";
    public final static String T_DAYOFYEAR2 = "getDayOfYear";
    public final static String T_QUARTER = "quarter";
    public final static String T_QUARTER2 = "getQuarter";
    public final static String T_WEEK = "week";
    public final static String T_WEEK2 = "getWeek";
    /**
     * Like the date-part names before it, this name pairs a camelCase form with a get-prefixed
     * form.
     */
    public final static String T_SECONDS_MIDNIGHT = "secondsSinceMidnight";
    public final static String T_SECONDS_MIDNIGHT2 = "getSecondsSinceMidnight";
    /**
     * These trim and padding-side names, together with T_RIGHT further down, are single lowercase
     * words.
     */
    public final static String T_LTRIM = "ltrim";
    public final static String T_RTRIM = "rtrim";
    public final static String T_LEFT = "left";
    public final static String T_IDENTITY = "identity";
    /**
     * The timestamp arithmetic names have only camelCase spellings.
     */
    public final static String T_TIMESTAMPADD = "timestampAdd";
    public final static String T_TIMESTAMPDIFF = "timestampDiff";
    /**
     * T_TRUNC and T_TRUNCATE hold different text, and this class does not link one to the other.
     */
    public final static String T_TRUNC = "trunc";
    public final static String T_TRUNCATE = "truncate";
    /**
     * The conversion names come in families, where the to-prefixed, bare and sql-prefixed forms
     * are separate constants; for example, "toDate", "date" and "sqldate".
     */
    public final static String T_TO_CHAR = "toChar";
    public final static String T_TO_FORMAT_STRING = "toFormatString";
    public final static String T_TO_DATE_STRING = "toDateString";
    public final static String T_TO_DATE = "toDate";
    public final static String T_DATE = "date";
    public final static String T_SQLDATE = "sqldate";
    public final static String T_TO_TIMESTAMP = "toTimestamp";
    public final static String T_TIMESTAMP = "timestamp";
    public final static String T_SQLTIMESTAMP = "sqltimestamp";
    public final static String T_TO_TIME = "toTime";
    public final static String T_TIME = "time";
    public final static String T_SQLTIME = "sqltime";
    public final static String T_TO_NUMBER = "toNumber";
    public final static String T_LOCATE = "locate";
    public final static String T_INSERT = "insert";
    public final static String T_REVERSE = "reverse";
    /**
     * From T_DATASPACE onward, the names read properties of the session or dataspace and mostly
     * use camelCase.
     */
    public final static String T_DATASPACE = "dataspace";
    public final static String T_DATASTORE = "datastore";
    public final static String T_IS_AUTOCOMMIT = "isAutocommit";
    public final static String T_IS_READONLY_SESSION = "isReadonlySession";
    /**
     * The text of T_IS_READONLY_DATABASE and T_IS_READONLY_DATABASE_FILES says "Dataspace", not
     * "Database", so code that matches these strings sees the dataspace spelling.
     */
    public final static String T_IS_READONLY_DATABASE = "isReadonlyDataspace";
    public final static String T_IS_READONLY_DATABASE_FILES = "isReadonlyDataspaceFiles";
    /**
     * The isolation-level group mixes spelling patterns. The session form has three spellings, and
     * the dataspace form has two, with no snake_case spelling. T_DATABASE_ISOLATION_LEVEL holds
     * the snake_case text "database_isolation_level".
     */
    public final static String T_ISOLATION_LEVEL = "isolationLevel";
    public final static String T_ISOLATION_LEVEL2 = "isolation_level";
    public final static String T_SESSION_ISOLATION_LEVEL = "sessionIsolationLevel";
    public final static String T_SESSION_ISOLATION_LEVEL2 = "getSessionIsolationLevel";
    public final static String T_SESSION_ISOLATION_LEVEL3 = "session_isolation_level";
    public final static String T_DATASPACE_ISOLATION_LEVEL = "dataspaceIsolationLevel";
    public final static String T_DATASPACE_ISOLATION_LEVEL2 = "getDataspaceIsolationLevel";
    public final static String T_DATABASE_ISOLATION_LEVEL = "database_isolation_level";
    public final static String T_TRANSACTION_CONTROL = "transactionControl";
    public final static String T_TRANSACTION_CONTROL2 = "getTransactionControl";
    /**
     * The timezone names pair a camelCase form with a get-prefixed form that capitalises
     * "TimeZone" differently in some members, so the texts are not a simple case change of one
     * another.
     */
    public final static String T_TIMEZONE = "timezone";
    public final static String T_TIMEZONE2 = "getTimeZone";
    public final static String T_SESSION_TIMEZONE = "sessionTimezone";
    public final static String T_SESSION_TIMEZONE2 = "getSessionTimeZone";
    public final static String T_DATASPACE_TIMEZONE = "dataspaceTimezone";
    public final static String T_DATASPACE_TIMEZONE2 = "getDataspaceTimezone";
    /**
     * The three version constants hold "dataspaceVersion", "getDataspaceVersion" and
     * "database_version".
     */
    public final static String T_DATABASE_VERSION = "dataspaceVersion";
    public final static String T_DATABASE_VERSION2 = "getDataspaceVersion";
    public final static String T_DATABASE_VERSION3 = "database_version";
    /**
     * The identifier names here each pair a camelCase form with a get-prefixed form, except
     * T_TRANSACTION_SIZE and T_UNIX_TIMESTAMP, which have one spelling each.
     */
    public final static String T_LOB_ID = "lobId";
    public final static String T_LOB_ID2 = "getLobId";
    public final static String T_ACTION_ID = "actionId";
    public final static String T_ACTION_ID2 = "getActionId";
    public final static String T_TRANSACTION_ID = "transactionId";
    public final static String T_TRANSACTION_ID2 = "getTransactionId";
    public final static String T_TRANSACTION_SIZE = "transactionSize";
    public final static String T_UNIX_TIMESTAMP = "unixTimestamp";
    /**
     * The second sequence-array spelling reverses the word order, "array_sequence", like
     * T_TRIM_ARRAY3.
     */
    public final static String T_SEQUENCE_ARRAY = "sequenceArray";
    public final static String T_SEQUENCE_ARRAY2 = "array_sequence";
    public final static String T_SESSION_ID = "sessionId";
    public final static String T_SESSION_ID2 = "getSessionId";
    /**
     * The array names from here to T_UNNEST exist only in snake_case, with no camelCase alias.
     */
    public final static String T_ARRAY_POSITION = "array_position";
    public final static String T_ARRAY_POSITIONS = "array_positions";
    public final static String T_ARRAY_SORT = "array_sort";
    public final static String T_ARRAY_NDIMS = "array_ndims";
    public final static String T_ARRAY_DIMS = "array_dims";
    public final static String T_ARRAY_LENGTH = "array_length";
    public final static String T_ARRAY_LOWER = "array_lower";
    public final static String T_ARRAY_UPPER = "array_upper";
    public final static String T_ARRAY_APPEND = "array_append";
    public final static String T_ARRAY_PREPEND = "array_prepend";
    public final static String T_ARRAY_CAT = "array_cat";
    public final static String T_ARRAY_REMOVE = "array_remove";
    public final static String T_ARRAY_REPLACE = "array_replace";
    public final static String T_ARRAY_TO_STRING = "array_to_string";
    public final static String T_UNNEST = "unnest";
    /**
     * The math names from here to T_TAN are single lowercase words without aliases; T_ATAN2 is its
     * own name "atan2", not a second spelling of T_ATAN.
     */
    public final static String T_ACOS = "acos";
    public final static String T_ASIN = "asin";
    public final static String T_ATAN = "atan";
    public final static String T_ATAN2 = "atan2";
    public final static String T_COS = "cos";
    public final static String T_COT = "cot";
    public final static String T_DEGREES = "degrees";
    public final static String T_LOG10 = "log10";
    public final static String T_PI = "pi";
    public final static String T_RADIANS = "radians";
    public final static String T_RAND = "rand";
    public final static String T_ROUND = "round";
    /**
     * T_REGEXP_MATCHES holds only "matches", so the regexp part of the constant name does not
     * appear in its text.
     */
    public final static String T_REGEXP_MATCHES = "matches";
    public final static String T_SIGN = "sign";
    public final static String T_SIN = "sin";
    public final static String T_TAN = "tan";
    /**
     * The bitwise names are single lowercase words.
     */
    public final static String T_BITAND = "bitand";
    public final static String T_BITOR = "bitor";
    public final static String T_BITXOR = "bitxor";
    /**
     * From here on, fields are declared "public static final" rather than "final static"; Java
     * treats both modifier orders the same.
     */
    public static final String T_ROUNDMAGIC = "roundMagic";
    public static final String T_ASCII = "ascii";
    public static final String T_CHAR = "char";
    public static final String T_CHR = "chr";
    /**
     * T_CONCAT_WORD holds "concat".
     */
    public static final String T_CONCAT_WORD = "concat";
    public static final String T_DIFFERENCE = "difference";
    public static final String T_HEXTORAW = "hexToRaw";
    public static final String T_RAWTOHEX = "rawToHex";
    public static final String T_REPEAT = "repeat";
    public static final String T_REPLACE = "replace";
    public static final String T_RIGHT = "right";
    public static final String T_SOUNDEX = "soundex";
    public static final String T_SPACE = "space";
    /**
     * The date helpers T_DATEADD and T_DATEDIFF are camelCase and separate from T_TIMESTAMPADD and
     * T_TIMESTAMPDIFF.
     */
    public static final String T_DATEADD = "dateAdd";
    public static final String T_DATEDIFF = "dateDiff";
    public static final String T_SYSDATE = "sysDate";
    public static final String T_TODAY = "today";
    public static final String T_NOW = "now";
    public static final String T_DIAGNOSTICS = "diagnostics";
    public static final String T_DAYS = "days";
    public static final String T_LPAD = "lpad";
    public static final String T_RPAD = "rpad";
    public static final String T_UUID = "uuid";
    /**
     * The file names mostly pair camelCase with snake_case. T_READ_FILE2 sits a few lines below
     * T_READ_FILE rather than next to it, and T_LINK_FILE and T_TO_FLOB have one spelling each.
     */
    public static final String T_READ_FILE = "readFile";
    public static final String T_READ_LINES = "readLines";
    public static final String T_READ_LINES2 = "read_lines";
    public static final String T_LINK_FILE = "linkFile";
    public static final String T_TO_FLOB = "toFlob";
    public static final String T_READ_FILE2 = "read_file";
    public static final String T_WRITE_FILE = "writeFile";
    public static final String T_WRITE_FILE2 = "write_file";
    public static final String T_CREATE_FILE = "createFile";
    public static final String T_CREATE_FILE2 = "create_file";
    public static final String T_APPEND_FILE = "appendFile";
    public static final String T_APPEND_FILE2 = "append_file";
    public static final String T_GET_FILE = "getFile";
    public static final String T_GET_FILE2 = "get_file";
    public static final String T_DELETE_FILE = "deleteFile";
    public static final String T_DELETE_FILE2 = "delete_file";
    /**
     * The to/from serialisation names have single camelCase spellings and keep their acronyms in
     * uppercase, as in "toXML" and "fromJSON".
     */
    public static final String T_TO_XML = "toXML";
    public static final String T_TO_JSON = "toJSON";
    public static final String T_TO_BINARY = "toBinary";
    public static final String T_FROM_XML = "fromXML";
    public static final String T_FROM_JSON = "fromJSON";
    public static final String T_FROM_BINARY = "fromBinary";
    public static final String T_TO_HTML = "toHTML";
    public static final String T_TO_URL = "toUrl";
    public static final String T_TO_DATA_FRAME = "toDataFrame";
    public static final String T_TO_DROPBOX_URL = "toDropBoxUrl";
    /**
     * The HTML helpers are single camelCase spellings.
     */
    public static final String T_HTML_TO_JSON = "htmlToJSON";
    public static final String T_HTML_TO_DOCUMENT = "htmlToDocument";
    public static final String T_HTML_FRAGMENT_TO_DOCUMENT = "htmlFragmentToDocument";
    public static final String T_HTML_TABLE_TO_ROW_SET = "htmlTableToRowSet";
    public static final String T_HTML_SELECT_FIRST = "htmlSelectFirst";
    public static final String T_HTML_SELECT = "htmlSelect";
    /**
     * In this group, the suffix _1 marks the snake_case spelling, unlike the suffix 2 used above.
     */
    public static final String T_FIND_NEAREST = "findNearest";
    public static final String T_FIND_NEAREST_1 = "find_nearest";
    public static final String T_CALCULATE_SIMILARITY = "calculateSimilarity";
    public static final String T_CALCULATE_SIMILARITY_1 = "calculate_similarity";
    /**
     * These similarity names exist only in snake_case.
     */
    public static final String T_LEVENSHTEIN = "levenshtein";
    public static final String T_ENTITY_NAME = "entity_name";
    public static final String T_QGRAM = "qgram";
    public static final String T_METAPHONE = "metaphone";
    public static final String T_JARO_WINKLER = "jaro_winkler";
    public static final String T_WEIGHTED_LEVENSHTEIN = "weighted_levenshtein";
    /**
     * The path names put snake_case first and use the _1 suffix for the camelCase form, which
     * reverses the order used elsewhere.
     */
    public static final String T_SPATH = "spath";
    public static final String T_RPATH = "rpath";
    public static final String T_HAS_SPATH = "has_spath";
    public static final String T_HAS_SPATH_1 = "hasSpath";
    public static final String T_HAS_RPATH = "has_rpath";
    public static final String T_HAS_RPATH_1 = "hasRpath";
    /**
     * The typed getter names are single camelCase spellings; T_GET_DECIMAL and T_GET_BIG_DECIMAL
     * hold different text.
     */
    public static final String T_GET_BOOLEAN = "getBoolean";
    public static final String T_GET_BIG_DECIMAL = "getBigDecimal";
    public static final String T_GET_DECIMAL = "getDecimal";
    public static final String T_GET_DOUBLE = "getDouble";
    public static final String T_GET_INTEGER = "getInteger";
    public static final String T_GET_LONG = "getLong";
    public static final String T_GET_OBJECT = "getObject";
    public static final String T_GET_STRING = "getString";
    public static final String T_GET_DATE = "getDate";
    public static final String T_GET_TIME = "getTime";
    public static final String T_GET_TIMESTAMP = "getTimestamp";
    /**
     * The day names list both camelCase constants before both snake_case ones, so T_NEXT_DAY2
     * follows T_WEEK_DAY instead of T_NEXT_DAY.
     */
    public static final String T_NEXT_DAY = "nextDay";
    public static final String T_WEEK_DAY = "weekDay";
    public static final String T_NEXT_DAY2 = "next_day";
    public static final String T_WEEK_DAY2 = "week_day";
    public static final String T_TOKENIZE = "tokenize";
    public static final String T_TO_STRING = "toString";
    public static final String T_TO_DECIMAL = "toDecimal";
    public static final String T_GUID = "guid";
    public static final String T_TO_CURRENCY = "toCurrency";
    /**
     * Here the base constant holds the get-prefixed text, and the suffixes 1 and 2 give
     * "currentDatetime" and "current_datetime".
     */
    public static final String T_GET_CURRENT_DATETIME = "getCurrentDatetime";
    public static final String T_GET_CURRENT_DATETIME1 = "currentDatetime";
    public static final String T_GET_CURRENT_DATETIME2 = "current_datetime";
    public static final String T_FUTURE = "future";
    public static final String T_SLEEP = "sleep";
    public static final String T_EVAL = "eval";
    /**
     * The null-handling and comparison names are single lowercase words; T_NVL2 is its own name
     * "nvl2", not a second spelling of T_NVL.
     */
    public static final String T_COALESCE = "coalesce";
    public static final String T_CONVERT = "convert";
    public static final String T_DECODE = "decode";
    public static final String T_GREATEST = "greatest";
    public static final String T_IFNULL = "ifnull";
    public static final String T_ISNULL = "isnull";
    public static final String T_LEAST = "least";
    public static final String T_NULLIF = "nullif";
    public static final String T_NVL = "nvl";
    public static final String T_NVL2 = "nvl2";
    /**
     * The base64 names are all lowercase, with the digits inside the text.
     */
    public static final String T_BASE64_DECODE = "base64decode";
    public static final String T_BASE64_ENCODE = "base64encode";
    /**
     * The flob and validation names up to the end of the class are single camelCase spellings.
     */
    public static final String T_TO_FLOB_INFO = "toFlobInfo";
    public static final String T_EXTRACT_TEXT = "extractText";
    public static final String T_EXTRACT_TEXT_AS_JSON = "extractTextAsJSON";
    public static final String T_IN_DOMAIN = "inDomain";
    public static final String T_IN_RANGE = "inRange";
    public static final String T_VALIDATE_FLOB = "validateFlob";
    public static final String T_INVALIDATE_FLOB = "invalidateFlob";
    public static final String T_IS_FLOB_VALID = "isFlobValid";
}
