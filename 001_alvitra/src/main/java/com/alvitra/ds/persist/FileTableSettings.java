/*
 * Works out the settings of a file table from its source string. The part before the first
 * semicolon is the file name, and the rest is parsed into table properties. Each setting is looked
 * up in those table properties first and in the store properties next. The file descriptor
 * supplies the encoding and the lines to skip only where the source gives none. The four date
 * formats come only from the store properties.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.lib.file.FileDescriptor;

/**
 * The settings of the source of a file table. The source is a file name followed by settings
 * that override the file settings of the store, for example "data.csv;fs=|;ignore_first=true".
 * Separators may be written with the escapes \semi, \quote, \apos, \space, \t, \n, \r and \\.
 * A file descriptor gives the encoding and the lines to skip.
 */
public class FileTableSettings {

    /** the line separator of the rows that file tables write */
    public static final String NL = System.getProperty("line.separator", "\n");

    private final String fileName;

    public String  fs;
    public String  vs;
    public String  lvs;
    public String  stringEncoding;
    public boolean isQuoted;
    public boolean isAllQuoted;
    public boolean ignoreFirst;
    public int     ignoreFirstLines;
    public boolean ignoreUnknownRecords;
    public int     maxCacheRows;
    public long    maxCacheBytes;
    public int     readBufferSize;
    public int     blockSize;
    public String  dateFormat;
    public String  sqlDateFormat;
    public String  sqlTimeFormat;
    public String  sqlTimestampFormat;

    public FileTableSettings(DataspaceStore store, String dataSource,
                             FileDescriptor descriptor) {

        DataspaceStoreProperties props = store.getDataspaceStoreProperties();
        BaseStoreProperties      tableProps;
        int                      semicolon = dataSource.indexOf(';');

        // Without a semicolon the whole trimmed source is the file name and the table properties
        // are empty, so every setting falls back to the store.
        if (semicolon < 0) {
            fileName   = dataSource.trim();
            tableProps = new BaseStoreProperties();
        } else {
            fileName   = dataSource.substring(0, semicolon).trim();
            tableProps = BaseStoreProperties.delimitedArgPairsToProps(
                dataSource.substring(semicolon + 1), "=", ";", "file");
        }

        fs = translateSeparator(getString(tableProps, props, "file.fs"));

        // An absent or empty field separator becomes a comma. vs and lvs copy fs only when they
        // are absent, so "fs=|" alone makes all three "|", while an empty vs stays empty.
        if (fs == null || fs.length() == 0) {
            fs = ",";
        }

        vs  = translateSeparator(getString(tableProps, props, "file.vs"));
        lvs = translateSeparator(getString(tableProps, props, "file.lvs"));

        if (vs == null) {
            vs = fs;
        }

        if (lvs == null) {
            lvs = fs;
        }

        stringEncoding = getString(tableProps, props, "file.encoding");

        // The encoding is taken in this order: "file.encoding" from the table or store, then the
        // descriptor's encoding, then "file.ccsid", then the store default.
        if (stringEncoding == null) {
            stringEncoding = descriptor != null && descriptor.getEncoding() != null
                             ? descriptor.getEncoding()
                             : getString(tableProps, props, "file.ccsid");
        }

        if (stringEncoding == null) {
            stringEncoding = DataspaceStoreProperties.getDefaultCCSID();
        }

        isQuoted             = getBoolean(tableProps, props, "file.quoted");
        isAllQuoted          = getBoolean(tableProps, props, "file.all_quoted");
        ignoreFirst          = getBoolean(tableProps, props, "file.ignore_first");
        ignoreFirstLines     = getInt(tableProps, props, "file.ignore_first_lines");
        ignoreUnknownRecords = getBoolean(tableProps, props,
                                          "file.file_table_ignore_unknown_records");

        // A positive skip count in the descriptor replaces the store's ignore_first_lines, but not
        // a value written in the source itself.
        if (descriptor != null && descriptor.getSkipLinesCount() > 0
                && !tableProps.isPropertyExist("file.ignore_first_lines")) {
            ignoreFirstLines = descriptor.getSkipLinesCount();
        }

        maxCacheRows   = getInt(tableProps, props, "file.cache_rows");
        // cache_size counts kilobytes. The cast to long comes before the multiply so large values
        // cannot overflow int; 4194304 gives 4294967296 bytes.
        maxCacheBytes  = (long) getInt(tableProps, props, "file.cache_size") * 1024;
        readBufferSize = getInt(tableProps, props, "file.read_buffer_size");
        blockSize      = getInt(tableProps, props, "file.compression_block_size");

        dateFormat         = props.getStringProperty("dtspace.serializer.date_format");
        sqlDateFormat      = props.getStringProperty("dtspace.serializer.sqldate_format");
        sqlTimeFormat      = props.getStringProperty("dtspace.serializer.sqltime_format");
        sqlTimestampFormat = props.getStringProperty("dtspace.serializer.sqltimestamp_format");
    }

    /**
     * A table value wins even when empty; the store is asked only when the table has no value for
     * the name.
     */
    private static String getString(BaseStoreProperties tableProps,
                                     DataspaceStoreProperties props, String name) {

        String value = tableProps.getProperty(name);

        return value == null ? props.getStringProperty(name)
                             : value;
    }

    /**
     * Presence in the table decides, so any table value other than true overrides a true store
     * value.
     */
    private static boolean getBoolean(BaseStoreProperties tableProps,
                                      DataspaceStoreProperties props, String name) {

        if (tableProps.isPropertyExist(name)) {
            return tableProps.isPropertyTrue(name);
        }

        return props.isPropertyTrue(name);
    }

    private static int getInt(BaseStoreProperties tableProps, DataspaceStoreProperties props,
                              String name) {
        // The store's integer is the default, used only when the table lacks the name.
        return tableProps.getIntegerProperty(name, props.getIntegerProperty(name));
    }

    /**
     * Replaces the escapes of a separator by the characters they stand for.
     */
    static String translateSeparator(String s) {

        // Null, and any string with no backslash, is returned unchanged.
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // A lone backslash at the end is kept as it is.
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);

                continue;
            }

            // The names are matched as prefixes of the rest, in this order. The loop's own
            // increment skips the backslash and the added count skips the name, so "\t\semi"
            // becomes a tab and ';', and "\semix" becomes ";x". Any other escaped character stands
            // for itself, so "\\" gives one backslash.
            String rest = s.substring(i + 1);

            if (rest.startsWith("semi")) {
                sb.append(';');

                i += 4;
            } else if (rest.startsWith("quote")) {
                sb.append('"');

                i += 5;
            } else if (rest.startsWith("apos")) {
                sb.append('\'');

                i += 4;
            } else if (rest.startsWith("space")) {
                sb.append(' ');

                i += 5;
            } else if (rest.startsWith("t")) {
                sb.append('\t');

                i += 1;
            } else if (rest.startsWith("n")) {
                sb.append('\n');

                i += 1;
            } else if (rest.startsWith("r")) {
                sb.append('\r');

                i += 1;
            } else {
                sb.append(rest.charAt(0));

                i += 1;
            }
        }

        return sb.toString();
    }

    /**
     * The name of the file of the source, without its settings.
     */
    public String getFileName() {
        return fileName;
    }

    public int getMaxCacheRows() {
        return maxCacheRows;
    }

    public long getMaxCacheBytes() {
        return maxCacheBytes;
    }
}
