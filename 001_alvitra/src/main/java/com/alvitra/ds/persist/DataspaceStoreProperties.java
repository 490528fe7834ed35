/*
 * Holds the settings of one dataspace store. A static table maps each known setting name to its
 * meta: its class, its default, and either an inclusive range or a list of allowed integers. Each
 * instance puts the values loaded from, or set on, the store's properties file over those
 * defaults. A lookup takes the stored value first and falls back to the table, except that the
 * large-object path default is worked out per store from the store's directory. The typed getters
 * take their fallback from the same default string, validateProperty checks integers against the
 * meta, setURLProperties copies in only known names, and setDBModified records the files state and
 * writes the file back when allowed.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceURL;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The settings of a dataspace store, kept in its .properties file. Each setting has a meta entry
 * with its class, its default and its valid values; a setting without a value has its default.
 */
public class DataspaceStoreProperties extends BaseStoreProperties implements DatastoreProperties {

    /**
     * Set through setProperty like any value but absent from META, so it has no default, is
     * counted by propertyNames and is skipped by listProperties and setURLProperties.
     */
    static final String PROPERTY_MODIFIED = "modified";

    /**
     * Class tags stored in each meta; validateProperty matches INTEGER against them, so only
     * settings registered through intRange or intValues can validate.
     */
    private static final String BOOLEAN = "Boolean";
    private static final String INTEGER = "Integer";
    private static final String STRING  = "String";

    /**
     * Filled once by the static block; the LinkedHashMap keeps registration order, and registering
     * a name twice would replace its earlier meta.
     */
    private static final LinkedHashMap<String, DatastorePropertyMeta> META =
        new LinkedHashMap<>();

    static {

        // logging and files
        intRange("dtspace.applog", 0, 0, 3);
        // A list, not a range: validateProperty accepts 8 or 16 here but rejects 10.
        intValues("dtspace.cache_file_scale", 8, new int[]{ 1, 8, 16, 32, 64, 128, 256, 512,
                                                            1024 });
        intRange("dtspace.cache_free_count_scale", 512, 0, 8192);
        intRange("dtspace.cache_rows", 50000, 100, 4000000);
        intRange("dtspace.cache_size", 10000, 100, 4000000);
        intRange("dtspace.defrag_limit", 0, 0, 100);
        bool("dtspace.extended_sql_audit", false);
        bool("dtspace.files_readonly", false);
        // This null is never returned for this name, since getDefault substitutes the per-store
        // flobs directory.
        string("dtspace.flob_location_path", null);
        bool("dtspace.incremental_backup", true);
        // A numeric default kept as a string still serves getIntegerProperty, which parses "0" to
        // 0.
        string("dtspace.index_operation_max_time", "0");
        intValues("dtspace.lob_file_scale", 32, new int[]{ 1, 2, 4, 8, 16, 32 });
        bool("dtspace.lob_in_mem", false);
        bool("dtspace.log_data", true);
        intRange("dtspace.log_size", 50, 0, Integer.MAX_VALUE);
        intRange("dtspace.log_size_critical", 500, 0, Integer.MAX_VALUE);
        bool("dtspace.nio_data_file", false);
        intRange("dtspace.nio_max_size", 256, 8, Integer.MAX_VALUE);
        bool("dtspace.readonly", false);
        intRange("dtspace.result_max_memory_rows", 0, 0, Integer.MAX_VALUE);
        string("dtspace.script_format", "TEXT");
        string("dtspace.temp_directory", null);
        bool("dtspace.write_delay", true);
        intRange("dtspace.write_delay_millis", 500, 0, Integer.MAX_VALUE);

        // checkpoints
        bool("dtspace.checkpoint_check_consistency", false);
        // These defaults carry a unit, so getIntegerProperty on these names finds "1 h"
        // unparseable and falls back to 0.
        string("dtspace.checkpoint_interval", "1 h");
        string("dtspace.checkpoint_interval_repeat", "1 m");
        string("dtspace.checkpoint_interval_critical", "5 h");
        string("dtspace.checkpoint_lock_timeout1", "100");
        string("dtspace.checkpoint_lock_timeout2", "200");

        // transactions, dataspaces and queries
        string("dtspace.default_dataspace", "SDS");
        string("dtspace.default_memory_model", "LOGGED");
        bool("dtspace.tx_conflict_rollback", false);
        intRange("dtspace.tx_conflict_spin_lock_timeout", 0, 0, Integer.MAX_VALUE);
        string("dtspace.tx_isolation_level", "READ_COMMITTED");
        string("dtspace.tx_management", "MVCC");
        intRange("dtspace.query_mem_limit", 0, 0, 100);
        intRange("dtspace.query_mem_limit_chk_rows_start", 10000, 0, Integer.MAX_VALUE);
        // The low bound is 1, so validateProperty rejects an interval of 0, while the start count
        // above may be 0.
        intRange("dtspace.query_mem_limit_chk_rows_interval", 10000, 1, Integer.MAX_VALUE);
        bool("dtspace.governor", false);
        intRange("dtspace.governor.unit_size", 1000, 1, Integer.MAX_VALUE);
        intRange("dtspace.governor.unit_est_time_ms", 1, 0, Integer.MAX_VALUE);
        bool("dtspace.typesafe", true);
        string("dtspace.timezone", null);
        string("dtspace.serializer.date_format", "yyyy-MM-dd HH:mm:ss");
        string("dtspace.serializer.sqldate_format", "yyyy-MM-dd");
        string("dtspace.serializer.sqltime_format", "HH:mm:ss");
        string("dtspace.serializer.sqltimestamp_format", "yyyy-MM-dd HH:mm:ss.SSS");
        intRange("runtime.gc_interval", 0, 0, 1000000);

        // SQL
        bool("sql.enforce_names", false);
        bool("sql.enforce_refs", false);
        bool("sql.enforce_size", true);
        bool("sql.enforce_strict_size", false);
        bool("sql.enforce_types", false);
        bool("sql.enforce_tdc_delete", true);
        bool("sql.enforce_tdc_update", true);
        bool("sql.concat_nulls", true);
        bool("sql.unique_nulls", true);
        bool("sql.convert_trunc", true);
        bool("sql.pad_space", true);
        bool("sql.compare_in_locale", false);
        bool("sql.ref_integrity", true);
        bool("sql.longvar_is_lob", false);
        bool("sql.double_nan", true);
        intRange("sql.avg_scale", 0, 0, 10);
        intRange("sql.string_precision", 0, 0, Integer.MAX_VALUE);
        bool("jdbc.translate_tti_types", true);

        // file tables
        bool("file.allow_full_path", false);
        string("file.fs", ",");
        string("file.vs", null);
        string("file.lvs", null);
        bool("file.quoted", true);
        bool("file.all_quoted", false);
        bool("file.ignore_first", false);
        intRange("file.ignore_first_lines", 0, 0, Integer.MAX_VALUE);
        intRange("file.cache_rows", 1000, 100, 1000000);
        intRange("file.cache_scale", 10, 6, 20);
        intRange("file.cache_size", 100, 100, 1000000);
        intRange("file.cache_size_scale", 10, 6, 20);
        intRange("file.compression_block_size", 65536, 1024, Integer.MAX_VALUE);
        bool("file.file_table_ignore_unknown_records", false);
        intRange("file.read_buffer_size", 8192, 512, Integer.MAX_VALUE);
        string("file.ccsid", null);
        string("file.encoding", null);
    }

    /**
     * Shared by the four registration helpers; it returns the new meta so intRange and intValues
     * can add their limits after it is already in META.
     */
    private static DatastorePropertyMeta meta(String name, String propClass,
            String defaultValue) {

        DatastorePropertyMeta meta = new DatastorePropertyMeta();

        meta.name         = name;
        meta.propClass    = propClass;
        meta.defaultValue = defaultValue;

        META.put(name, meta);

        return meta;
    }

    private static void bool(String name, boolean defaultValue) {
        // The default is kept as the string "true" or "false", which isPropertyTrue later parses
        // back.
        meta(name, BOOLEAN, String.valueOf(defaultValue));
    }

    private static void string(String name, String defaultValue) {
        meta(name, STRING, defaultValue);
    }

    private static void intRange(String name, int defaultValue, int low, int high) {

        // Bounds are inclusive: for dtspace.cache_rows, 100 and 4000000 pass validateProperty and
        // 99 fails.
        DatastorePropertyMeta meta = meta(name, INTEGER, String.valueOf(defaultValue));

        meta.isRange = true;
        meta.low     = low;
        meta.high    = high;
    }

    private static void intValues(String name, int defaultValue, int[] values) {

        DatastorePropertyMeta meta = meta(name, INTEGER, String.valueOf(defaultValue));

        meta.values = values;
    }

    /**
     * Held per instance because it depends on the store's path, unlike the static META defaults.
     */
    private final String flobLocationDefault;

    /**
     * The settings of the store, read from its properties file when it is file based.
     */
    public DataspaceStoreProperties(DataspaceStore store) {

        // A file name exists only when the model is file based and a path is set; for path
        // "/data/db/test" it is "/data/db/test.properties", otherwise null and nothing is loaded
        // or saved.
        super(DataspaceURL.isFileBasedDatabaseType(store.getModel()) && store.getPath() != null
              ? store.getPath() + ".properties"
              : null);

        String path   = store.getPath();
        // The absolute form gives a parent directory even for a bare relative path such as "test".
        File   parent = path == null ? null
                                     : new File(path).getAbsoluteFile().getParentFile();

        // For path "/data/db/test" this is "/data/db/flobs"; with no path it stays the relative
        // "flobs".
        flobLocationDefault = parent == null ? "flobs"
                                             : new File(parent, "flobs").getPath();

        // A missing file is not an error; the instance then holds defaults only.
        if (fileName != null && new File(fileName).exists()) {
            load();
        }
    }

    /**
     * The time zone id of the runtime.
     */
    public static String getDefaultTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The charset of the runtime.
     */
    public static String getDefaultCCSID() {
        return Charset.defaultCharset().name();
    }

    private String getDefault(String name) {

        // Checked before META, whose entry for this name has a null default.
        if ("dtspace.flob_location_path".equals(name)) {
            return flobLocationDefault;
        }

        DatastorePropertyMeta meta = META.get(name);

        // Unknown names have no default, so getProperty returns null for them unless a value was
        // set.
        return meta == null ? null
                            : meta.defaultValue;
    }

    /**
     * The value, or the default of the setting.
     */
    public String getProperty(String name) {

        // Only stored values count here; a stored value always wins over the default.
        String value = super.getProperty(name);

        return value == null ? getDefault(name)
                             : value;
    }

    public String getStringProperty(String name) {
        return getProperty(name);
    }

    /**
     * The value as shown to users: an empty string for a setting without a value.
     */
    public String getPropertyString(String name) {

        String value = getProperty(name);

        // Unknown settings and settings with null defaults, such as dtspace.temp_directory, both
        // show as "".
        return value == null ? ""
                             : value;
    }

    public int getIntegerProperty(String name) {

        // The fallback comes from the default string: "50" for dtspace.log_size gives 50, while a
        // null default or text such as "1 h" gives 0.
        String defaultValue = getDefault(name);
        int    fallback     = 0;

        if (defaultValue != null) {
            try {
                fallback = Integer.parseInt(defaultValue);
            } catch (NumberFormatException e) {
                fallback = 0;
            }
        }

        return getIntegerProperty(name, fallback);
    }

    public boolean getBooleanProperty(String name) {
        return isPropertyTrue(name);
    }

    public boolean isPropertyTrue(String name) {
        // Boolean.parseBoolean yields false for a null or non-boolean default, so unknown names
        // and String settings default to false.
        return isPropertyTrue(name, Boolean.parseBoolean(getDefault(name)));
    }

    public boolean isPropertyExist(String name) {
        // Ignores defaults, so a known setting that was never set reports false even though
        // getProperty returns its default.
        return super.getProperty(name) != null;
    }

    /**
     * The names of all settings, known or set, sorted.
     */
    public List<String> propertyNames() {

        // The TreeSet merges names that are both known and stored and sorts them, so each name
        // appears once.
        TreeSet<String> names = new TreeSet<>(META.keySet());

        names.addAll(stringProps.stringPropertyNames());

        return new ArrayList<>(names);
    }

    /**
     * The names of the known settings.
     */
    public org.hsqldb.lib.Set listProperties() {

        // Only META names go in; stored names unknown to META, such as PROPERTY_MODIFIED, are left
        // out.
        org.hsqldb.lib.HashSet set = new org.hsqldb.lib.HashSet();

        for (String name : META.keySet()) {
            set.add(name);
        }

        return set;
    }

    public DatastorePropertyMeta getMeta(String name) {
        return META.get(name);
    }

    public Set<DatastorePropertyMeta> getPropertiesMeta() {
        // The TreeSet orders the metas by their natural ordering, and the wrapper keeps callers
        // from changing the returned set.
        return Collections.unmodifiableSet(new TreeSet<>(META.values()));
    }

    /**
     * True when the value is in the range or the list of valid values of the setting.
     */
    public boolean validateProperty(String name, int value) {

        DatastorePropertyMeta meta = META.get(name);

        // Unknown names and Boolean or String settings are never valid integers.
        if (meta == null || !INTEGER.equals(meta.propClass)) {
            return false;
        }

        if (meta.isRange) {
            return value >= meta.low && value <= meta.high;
        }

        // A list match must be exact; any value outside the list returns false.
        if (meta.values != null) {
            for (int valid : meta.values) {
                if (valid == value) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Takes the known settings among the properties of the URL of a new store.
     */
    public void setURLProperties(BaseStoreProperties urlProperties) {

        if (urlProperties == null) {
            return;
        }

        // Only names stored in the URL properties are walked, and names not in META are dropped,
        // so a misspelled URL setting has no effect.
        for (String name : urlProperties.stringProps.stringPropertyNames()) {
            if (META.containsKey(name)) {
                setProperty(name, urlProperties.getProperty(name));
            }
        }
    }

    /**
     * Records the state of the files and saves the properties file.
     */
    public void setDBModified(StoreFilesState state) {

        // Stores the enum constant's name, so the file records the state as text.
        setProperty(PROPERTY_MODIFIED, state.name());

        // A store without a file keeps the state in memory only; with dtspace.files_readonly true
        // the value is set but not written.
        if (fileName != null && !isPropertyTrue("dtspace.files_readonly")) {
            save();
        }
    }
}
