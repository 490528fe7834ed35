/*
 * Holds the help texts for dataspace operations and a shared list of help entries. Static string
 * constants carry reusable parameter descriptions, a Java date format guide, snapshot index
 * guidance and FLOB documentation; some contain %s placeholders that callers fill with
 * String.format. HelpEntry objects are built by chaining setters, each of which returns the same
 * instance. Each entry carries a dataspace scope, sorted tag names taken from Tag, version and
 * status strings with defaults, admin and runtime flags, and an optional
 * OperationVisibleCondition. The two shared conditions defined here are built once, at class
 * initialisation, from fully qualified class names.
 */
package com.alvitra.ds.info;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.mf.OperationVisibleCondition;
import com.alvitra.ds.mf.OperationVisibleConditionByClassName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Static holder for help text and entries; it is never instantiated in this code and keeps no
 * per-instance state.
 */
public class HelpRegistry {

    /**
     * The marker is a String, not a DataspaceType, so it cannot be put straight into a HelpEntry
     * scope list, which only holds DataspaceType values.
     */
    public static final String ALL_DATASPACE_TYPES = "ALL";

    /** The help entries of the dataspace operations, in the order they are listed. */
    public static final List<HelpEntry> entries = new ArrayList<>();

    /**
     * Describes the replication source name parameter, in which omissions run from the left.
     * Inside the node that owns the source dataspace the NodeName prefix can go; inside the owning
     * dataspace only the bracketed CollectionName is left.
     */
    private static String SOURCE_NAME_DESCRIPTION = "Parameter <Source Name> must have the following format: "
            + "<NodeName>://<DataspaceType>.<DataspaceName>:<CollectionName> and "
            + "must be concluded in square brackets.\n" + "NodeName can be omitted if operation is executed in node "
            + "that owns the dataspace with replication source.\n"
            + "NodeName, DataspaceType and DataspaceName can be omitted if operation is executed in dataspace that "
            + "owns the source.\nIf CollectionName or DataspaceName contain special symbols like dot(.) or dollar sign($) "
            + "then names should be concluded in square brackets.";
    /**
     * Describes the replication queue name, whose QueueName part is itself made of three
     * dot-separated parts after the rsq prefix. Because of that, dots inside those parts would be
     * ambiguous without the square brackets the text requires.
     */
    private static String REPLICATION_QUEUE_NAME_DESCRIPTION =
            "Parameter <Queue Name> must have the following format: <NodeName>://<QueueName> and "
                    + "must be concluded in square brackets.\n"
                    + "QueueName has the following format rsq.<ReplicationSourceDataspaceType>"
                    + ".<ReplicationSourceDataspaceName>." + "<ReplicationSourceName>.\n"
                    + "NodeName and ReplicationSourceDataspaceType can be omitted if operation is executed "
                    + "in node that owns the replication queue.";
    /**
     * Unlike the source description, this text puts its own line breaks mid-sentence, so it prints
     * wrapped at those points whatever the width of the console.
     */
    private static String REPLICA_NAME_DESCRIPTION =
            "Replica Name must have the following format: <NodeName>://<DataspaceType>.<DataspaceName>:<ReplicaName> and\n"
                    + "must be enclosed in square brackets.\n"
                    + "Node Name can be omitted if operation is executed in a node that owns the replica dataspace.\n"
                    + "Node Name, Dataspace Type and Dataspace Name can be omitted if operation is executed in dataspace "
                    + "that owns the replica.\n"
                    + "If Replica Name or Dataspace Name contain special symbols like dot(.) or dollar sign($) then names\n"
                    + "should also be enclosed in square brackets.";
    /**
     * Help for log filter patterns: placeholders such as N and CN match token classes, and every
     * other character is a literal delimiter. The sample start filter pairs with the MM/dd/yy
     * HH:mm:ss.SSS timestamp format at the end, where each N of the timestamp filter lines up with
     * one numeric field of the format.
     */
    private static final String LOG_RECORD_PATTERN_SYNTAX =
            "Alvitra filter can be specified using the following placeholders:\n" + "   - N  - number\n"
                    + "   - d  - digit\n" + "   - W  - word including digits\n" + "   - CN - class name\n"
                    + "   - IP - IP address\n" + "   - QS - quoted string\n"
                    + "   - all other symbols - delimiters stay as they are\n"
                    + "   - there can be zero or more whitespaces between delimiter and others\n"
                    + "   - space in the filter means one or more spaces\n\n"
                    + "Alvitra log records start filter can be described as following:\n"
                    + "   [N/N/N N:N:N.N] [W] [W] [CN] W W W...\n" + "Timestamp filter can be defined as:\n"
                    + "   N/N/N N:N:N.N\n" + "Timestamp format can defined as:\n" + "   MM/dd/yy HH:mm:ss.SSS\n";
    /**
     * Public guide to SimpleDateFormat-style letters plus the formats accepted by default. In the
     * samples, single quotes are doubled ('') because the format string is itself inside a quoted
     * literal, so 'yyyy-MM-dd''T''HH' reaches the formatter as yyyy-MM-dd'T'HH.
     */
    public static final String JAVA_DATE_FORMAT_SYNTAX =
            "Timestamp format should be specified using Java date format syntax:\n\n"
                    + "  Letter   Date or Time Component            Presentation         Examples\n"
                    + "  G        Era designator                    Text                 AD\n"
                    + "  y        Year                              Year                 1996; 96\n"
                    + "  Y        Week year                         Year                 2009; 09\n"
                    + "  M        Month in year (context sensitive) Month                July; Jul; 07\n"
                    + "  L        Month in year (standalone form)   Month                July; Jul; 07\n"
                    + "  w        Week in year                      Number               27\n"
                    + "  W        Week in month                     Number               2\n"
                    + "  D        Day in year                       Number               189\n"
                    + "  d        Day in month                      Number               10\n"
                    + "  F        Day of week in month              Number               2\n"
                    + "  E        Day name in week                  Text                 Tuesday; Tue\n"
                    + "  u        Day number of week (1 = Monday, ) Number               1\n"
                    + "  a        Am/pm marker                      Text                 PM\n"
                    + "  H        Hour in day (0-23)                Number               0\n"
                    + "  k        Hour in day (1-24)                Number               24\n"
                    + "  K        Hour in am/pm (0-11)              Number               0\n"
                    + "  h        Hour in am/pm (1-12)              Number               12\n"
                    + "  m        Minute in hour                    Number               30\n"
                    + "  s        Second in minute                  Number               55\n"
                    + "  S        Millisecond                       Number               978\n"
                    + "  z        Time zone                         General time zone    Pacific Standard Time; PST; GMT-08:00\n"
                    + "  Z        Time zone                         RFC 822 time zone    -0800; +0800\n"
                    + "  X        Time zone                         ISO 8601 time zone   -08; +08; Z\n"
                    + "  XX       Time zone                         ISO 8601 time zone   -0800; +0800\n"
                    + "  XXX      Time zone                         ISO 8601 time zone   -08:00; +08:00\n\n\n"
                    + "By default date and timestamp are serialized in local timezone. "
                    + "To append timezone name/value use z,Z or X placeholders.\n"
                    + "To serialize date or timestamp in UTC timezone, append 'Z' "
                    + "placeholder to the end: yyyy-MM-dd'T'HH:mm:ss'Z'\n\n"
                    + "The following date/timestamp formats are also used as default during date/timestamp deserialization:\n"
                    + "   yyyy-MM-dd'T'HH:mm:ss\n" + "   yyyy-MM-dd'T'HH:mm:ss.SSS\n"
                    + "   yyyy-MM-dd'T'HH:mm:ssX\n" + "   yyyy-MM-dd'T'HH:mm:ss.SSSX\n"
                    + "   yyyy-MM-dd'T'HH:mm:ssXX\n" + "   yyyy-MM-dd'T'HH:mm:ss.SSSXX\n"
                    + "   yyyy-MM-dd'T'HH:mm:ssXXX\n" + "   yyyy-MM-dd'T'HH:mm:ss.SSSXXX\n"
                    + "   yyyy-MM-dd'T'HH:mm:ss z\n" + "   yyyy-MM-dd'T'HH:mm:ss.SSS z\n\n"
                    + "Default Dataspace formats (used in dataspace queries, and displayed in console):\n"
                    + "   yyyy-MM-dd HH:mm:ss - date\n" + "   MM-yyyy-dd - sqldate\n"
                    + "   ss:HH:mm - sqltime\n" + "   MM-yyyy-dd HH:mm:ss.SSS - sqltimestamp\n\n" + "Other formats:\n\n"
                    + "   MM/dd/yy HH:mm:ss.SSS\n" + "   yyyy-MM-dd'T'HH:mm:ssX\n" + "   yyyy-MM-dd'T'HH:mm:ss'Z'\n\n"
                    + "Date unit samples:\n"
                    + "    date.toString(now(), 'yyyy-MM-dd HH:mm:ss.SSS')\n"
                    + "    date.toString(now(), 'yyyy-MM-dd''T''HH:mm:ss.SSSXXX')\n"
                    + "    date.toString(now(), 'yyyy-MM-dd HH:mm:ss.SSS z')\n"
                    + "    date.toString(now(), 'yyyy-MM-dd''T''HH:mm:ss.SSS''Z''')\n\n"
                    + "    date.fromString('2024-03-22T06:44:56.156Z')\n"
                    + "    date.fromString('2024-03-22T06:44:56.156+03')\n"
                    + "    date.fromString('2024-03-22T06:44:56.156 PST')\n\n";

    /**
     * Guidance on the two snapshot index kinds, with memory formulas. Worked example for 1,000,000
     * rows: an AVL index is about 16*1,000,000*1.5 = 24,000,000 bytes, and a READ-ONLY index is
     * 4*1,000,000 = 4,000,000 bytes.
     */
    public static String SNAPSHOT_INDEX_HELP =
            "Additionally, there are two index types supported by SNAPSHOT table:\n\n"
                    + "- AVL INDEX\n \n"
                    + "    This index is based on AVL tree and automatically rebuilt during row insert/update/delete).\n"
                    + "    This index is useful when a SNAPSHOT TABLE is in read-write mode or being updated by an\n"
                    + "    active event stream.  It improves random access and range search at the expense of gradually\n"
                    + "    declining performance in logarithmic fashion.  Large tables will impact modification "
                    + "performance\n"
                    + "    and 'push back' on any data producing streams. A Primary Key (if defined) is based on AVL "
                    + "index.\n\n"
                    + "    Index memory consumption is approximately 16*(rows count)*1.5 bytes. Use DESCRIBE COLLECTION\n"
                    + "    with STATISTICS option to see how much resources a SNAPSHOT TABLE consumes.\n\n"
                    + "- READ-ONLY INDEX\n\n"
                    + "    This index can only be created or re-built on SNAPSHOT TABLES with data in READ-ONLY mode. "
                    + "Once\n"
                    + "    such a SNAPSHOT is modified, a READ-ONLY index needs to be rebuilt using BUILD SNAPSHOT "
                    + "INDEX.\n\n"
                    + "    If a READ-ONLY index is not re-built it will not be used in conditional expressions. The DESCRIBE\n"
                    + "    command will show whether an index is Valid or not. A READ-ONLY index cannot be unique.  A "
                    + "re-build\n"
                    + "    operation duration increases exponentially as the number of rows increases.  However, if multiple\n"
                    + "    indices are defined, they will be re-built in parallel, resulting in very fast execution.  "
                    + "SNAPSHOT\n"
                    + "    TABLES may therefore be re-indexed on the fly as their content changes, providing for adequate\n"
                    + "    trade-off between performance and occasional, bulk data modification.\n\n"
                    + "    Memory consumption for READ-ONLY INDEX is 4*(rows count) bytes.\n";

    /**
     * Has two %s slots, so String.format needs the object kind passed twice. For example,
     * format(ANALYZE_COMMAND_DESC, "table", "table") yields "Analyzes specified table ... from/to
     * this table." Passing only one argument throws MissingFormatArgumentException.
     */
    public static String ANALYZE_COMMAND_DESC =
            "Analyzes specified %s and returns list of dependencies or references from/to this %s.\n"
                    + "By default only external references and dependencies are analyzed.\n"
                    + "By default only non-system dependencies/references are displayed. Specify ALL to include system "
                    + "dependencies/references.\n" + "Default depth is 1 for dependencies and infinity for references.";
    /**
     * Has a single %s for the object kind; the rest of the text is the grammar of the options,
     * with braces marking a required choice and square brackets marking optional parts.
     */
    public static String ANALYZE_COMMAND_SYNTAX = "analyze %s [<name>]\n"
            + "     { dependencies | references } [ all ]\n" + "     [ with local ] [ with external ] [ depth <depth> ]";
    /**
     * Ends with a colon and no list, so the caller is expected to append the names of the modules
     * that have their own help.
     */
    public static String ANALYZE_MODULE_SLANG_HELP =
            "Analyzes various resources depending on context and type. This tool is intended for Impact Analysis, Semantics,\n"
                    + "Language Search and Dependency tracking of all Dataspace and Runtime objects. Some analysis operations "
                    + "can take\n"
                    + "significant time. The command is context sensitive based on service, dataspace or runtime.\n\n"
                    + "Use targeted help for specific functionality on the following modules:";

    /**
     * A plain list of type names, one per line with three leading spaces, which can be shown as is
     * with no formatting arguments.
     */
    public static String APECTS_FACETS_SUPPORTED_TYPES = "List of supported types:\n\n" + "   boolean\n" + "   char\n"
            + "   varchar\n" + "   string\n" + "   smallint\n" + "   tinyint\n" + "   integer\n" + "   numeric\n"
            + "   long\n" + "   bigint\n" + "   decimal\n" + "   float\n" + "   real\n" + "   double\n" + "   sqldate\n"
            + "   sqltime\n" + "   sqltimestamp\n";

    /**
     * Long FLOB reference text. Its grammar line shows that autotag, location and charset are all
     * optional inside the parentheses, and that the parentheses themselves are optional too.
     */
    public static String FLOB_TYPE_DOC = "FLOB Type\n\n"
            + "Dataspace Collections support a specialized type called FLOB (File Large Object). "
            + "This is a data type\n"
            + "that is a reference to an actual file in an underlying storage file. Unlike a BLOB (Binary Large Object)\n"
            + "which is stored in a dataspace as binary bits, the FLOB is simply a pointer the actual file in a directory\n"
            + "or folder. The FLOB object contains meta-data and a FLOB ID that keeps track of the file and programmatic\n"
            + "references to it. This allows applications to read, download and work with the file without using the\n"
            + "dataspace client or programming interface, while also allowing the dataspace to perform Relational Algebra\n"
            + "operations on the file and its contents. FLOBS implement a form of Managed Storage as part of the dataspace\n"
            + "capabilities.\n\n"
            + "Additional FLOB information can be found in references to Directory Tables, File Tables, DropBox and\n"
            + "functions such as toFlob() and readFile() which allow users to directly manipulate the underlying files\n"
            + "while maintaining some locks on the entities, protecting them source data from being randomly overwritten.\n"
            + "The function toURL() can also return an Acceptor-specific URL that can allow the underlying FLOB file to\n"
            + "be downloaded in a secure and controlled fashion, over HTTPS secured, managed channels with permissions.\n\n"
            + "    a FLOB can be defined like this:\n\n"
            + "              FLOB[([autotag] [location '<path>'] [charset '<charset>'])]\n\n"
            + "       where\n\n"
            + "              location '<path>'   - defines a path(relative to node's working directory) where FLOB files "
            + "will be\n"
            + "                                    stored. The deafult location is .dscache/flobs\n\n"
            + "              autotag             - if set then FLOB file name is tagged with a unique ID, and the file is "
            + "renamed.\n"
            + "                                    Otherwise the FLOB referenced file name be the same as original file.\n\n"
            + "              charset '<charset>' - defines the charset that will be used to convert FLOB content to string "
            + "or CLOB.\n"
            + "                                    The default is UTF-8. Charset can be overridden by readFile() "
            + "function.";

    /**
     * Builds a DropBox note for a given subject by prefixing name to a fixed sentence. For
     * example, dropboxHelp("File path") returns "File path can also point to a DropBox abstraction
     * ...". Java string concatenation turns a null name into the text "null", so no exception is
     * thrown.
     */
    public static String dropboxHelp(String name) {
        String dbox = " can also point to a DropBox abstraction using the AlviTra URL \n"
                + "scheme. A DropBox file or folder location may be specified using URL format:\n\n\n" + "    dropbox://"
                + "<dropbox name>/<drop box resource path>\n\n" + "for example:\n\n"
                + "    dropbox://BobsBox/big_document.txt\n" + "    dropbox://JoesBox/";
        // The fixed text starts with a space, which separates the subject from "can also" once
        // they are joined.
        String ret = name + dbox;
        return ret;
    }

    /**
     * Package-private tag set for help entries. HelpEntry.addTag stores each constant's lower-case
     * name string, not the constant itself, so tags can be compared and sorted as plain text.
     */
    enum Tag {

        REPLICATION("replication"), SESSION("session"),

        PROCESS_QUEUE("processqueue"), QUEUE("queue"), HADOOP("hadoop"), JFT("jft"), FILE("file"), SECURITY("security"),
        GRANT("grant"), TIMER("timer"), DUMP("dump"), DATASPACE("dataspace"), VIRTUAL("virtual"),
        REFERENCE_LINK("referencelink"), SNAPSHOT("snapshot"), DROP("drop"), FIND("find"), KGRAPH("kgraph");

        /**
         * The name string is the only value that reaches HelpEntry; the constant's declared order
         * plays no part, because tags are sorted as strings.
         */
        private final String name;

        private Tag(String name) {
            this.name = name;
        }

    }

    /**
     * One shared condition instance, built once at class load from a class name string, which
     * several entries can share through setOperationVisibleChecker.
     */
    public static final OperationVisibleCondition semagraphOperationsVisibleChecker =
            new OperationVisibleConditionByClassName("com.alvitra.nlp.service.word2vector.TXSemagraph");

    /**
     * Same pattern as the condition above, keyed by a different class name; both are final, so the
     * shared instance cannot be replaced at run time.
     */
    public static final OperationVisibleCondition awsOperationsVisibleChecker =
            new OperationVisibleConditionByClassName("com.alvitra.aws.client.AwsClientConnection");

    /**
     * A single operation's help record. Constructor and most setters are package-private, so only
     * code in this package can build entries, while everyone can read them through the public
     * getters.
     */
    public static class HelpEntry {
        /**
         * Null until setScope is called, so readers must handle a missing scope as well as an
         * empty one.
         */
        private List<DataspaceType> scope;
        private String name;
        private String alias;
        private String description;
        private String syntax;
        /**
         * Created lazily by addTag and kept as a TreeSet, so tag names come back in alphabetical
         * order with duplicates merged; it stays null if no tag is ever added.
         */
        private TreeSet<String> tags;
        private String examples;
        /**
         * Defaults apply to every entry unless the matching setter overrides them; admin and
         * availableInRuntime default to false as plain booleans.
         */
        private String initialVersion = "3.4 Build 1";
        private String status = "Current";
        private boolean admin;
        private boolean availableInRuntime;
        /**
         * Null unless a condition is attached; this class only stores it and never evaluates it.
         */
        private OperationVisibleCondition operationVisibleChecker;

        /**
         * Only the name is required up front; everything else is filled in by chained setters
         * after construction.
         */
        HelpEntry(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Replaces any earlier scope with a new ArrayList copied from the varargs array, so later
         * changes to the caller's array do not show through. Calling it with no arguments gives an
         * empty list rather than null.
         */
        HelpEntry setScope(DataspaceType... scope) {
            this.scope = new ArrayList<>();
            this.scope.addAll(Arrays.asList(scope));

            return this;
        }

        /**
         * Returns the internal list itself, so changes made by the caller alter this entry's
         * scope.
         */
        public List<DataspaceType> getScope() {
            return scope;
        }

        HelpEntry setAlias(String alias) {
            this.alias = alias;

            return this;
        }

        public String getAlias() {
            return alias;
        }

        HelpEntry setDesc(String desc) {
            this.description = desc;

            return this;
        }

        public String getDesc() {
            return description;
        }

        HelpEntry setSyntax(String syntax) {
            this.syntax = syntax;

            return this;
        }

        public String getSyntax() {
            return syntax;
        }

        HelpEntry setExamples(String examples) {
            this.examples = examples;

            return this;
        }

        public String getExamples() {
            return examples;
        }

        /**
         * Adds the tag's lower-case name, creating the set on first use. For example, adding
         * SNAPSHOT, then DROP, then SNAPSHOT again leaves getTags() as [drop, snapshot]. A null
         * tag throws NullPointerException when tag.name is read.
         */
        public HelpEntry addTag(Tag tag) {
            if (tags == null) {
                tags = new TreeSet<>();
            }
            tags.add(tag.name);
            return this;
        }

        /**
         * Returns the live set, or null when addTag was never called.
         */
        public TreeSet<String> getTags() {
            return tags;
        }

        public String getInitialVersion() {
            return initialVersion;
        }

        /**
         * Overrides the default initial version string; any string is accepted, and no format is
         * checked.
         */
        public HelpEntry setInitialVersion(String initialVersion) {
            this.initialVersion = initialVersion;
            return this;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Overrides the default status "Current" with any string, null included.
         */
        public HelpEntry setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * Marks the entry as an admin operation; the flag is only stored here and read back
         * through isAdmin.
         */
        HelpEntry setAdmin(boolean admin) {
            this.admin = admin;

            return this;
        }

        public boolean isAdmin() {
            return admin;
        }

        public boolean isAvailableInRuntime() {
            return availableInRuntime;
        }

        /**
         * Public and chainable like the other setters; the flag is only stored here and read back
         * through isAvailableInRuntime.
         */
        public HelpEntry setAvailableInRuntime(boolean availableInRuntime) {
            this.availableInRuntime = availableInRuntime;
            return this;
        }

        public OperationVisibleCondition getOperationVisibleChecker() {
            return operationVisibleChecker;
        }

        /**
         * Passing null clears any earlier condition, since the field is simply overwritten.
         */
        public HelpEntry setOperationVisibleChecker(OperationVisibleCondition operationVisibleChecker) {
            this.operationVisibleChecker = operationVisibleChecker;
            return this;
        }
    }

}
