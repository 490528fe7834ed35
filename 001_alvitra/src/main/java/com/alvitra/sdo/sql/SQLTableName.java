package com.alvitra.sdo.sql;

import com.alvitra.sdo.excp.SQLQueryParseException;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catalog, schema and table components of a possibly qualified table name.
 */
public class SQLTableName {

    /**
     *    Regular expression pattern for Catalog.Schema.Tablename text.
     * Each component consists of word characters, '$', '#' and whitespace,
     * optionally enclosed in square braces; components are separated by
     * periods.
     */
    private static final Pattern TABLE_NAME_TEMPLATE = 
        Pattern.compile(
               "((\\[([\\w\\$#\\s]+)\\]\\.)|(([\\w\\$#\\s]+)\\.))?" + // catalog (prefix)
               "((\\[([\\w\\$#\\s]+)\\]\\.)|(([\\w\\$#\\s]+)\\.))?" + // schema (prefix)
               "((\\[([\\w\\$#\\s]+)\\])|(([\\w\\$#\\s]+)))"); // table

    private String          catalog     = null;
    private String          schema      = null;
    private String          table       = null;


    private SQLTableName() {
        catalog     = null;
        schema      = null;
        table       = null;
    }

    /**
     *    Validates the table name and dissects into distinct components:
     * catalog, schema, and table name.
     * <p>
     * @param string table name including catalog and/or schema identifiers
     * @return  the SQLTableName object
     */
    public static SQLTableName parse(String string)
        throws SQLQueryParseException {

        SQLTableName object = new SQLTableName();
        // A null name yields an object with all components null rather than an error.
        if (string == null) {
            return object;
        }

        Matcher matcher = TABLE_NAME_TEMPLATE.matcher(string);
        // The match must cover the whole string, so trailing or leading text that fails the
        // pattern is rejected.
        if ((matcher.find()) && matcher.group().equals(string)) {
            String token;
            // Group 13 is the bracketed table name, group 11 the unbracketed one; brackets are not
            // kept.
            if (((token=matcher.group(13)) != null)
                || (token=matcher.group(11)) != null) {
                object.table = token;
            }

            if (((token=matcher.group(8)) != null)
                || (token=matcher.group(10)) != null) {
                object.schema = token;
            } else {
                // With just one prefix present it fills the catalog slot of the pattern, but it is
                // read as a schema; e.g. "dbo.orders" gives schema "dbo", no catalog.
                if (((token=matcher.group(3)) != null)
                    || (token=matcher.group(5)) != null) {
                    object.schema = token;
                    return object;
                }
            }

            // Reached only when both prefixes matched, e.g. "cat.dbo.orders" gives catalog "cat".
            if (((token=matcher.group(3)) != null)
                || (token=matcher.group(5)) != null) {
                object.catalog = token;
            }
        } else {
            throw new SQLQueryParseException(5044,
                "Invalid table name: " + string);
        }
        return object;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String toString() {
        StringBuffer string = new StringBuffer();
        if (catalog != null) {
            string.append(catalog).append(".");
        }
        if (schema != null) {
            string.append(schema).append(".");
        }
        // A table never set prints as the text "null".
        string.append(table);
        return string.toString();
    }

    /**
     * Renders fully qualified table name with all of its components quoted
     * by DatabaseDescriptor and separated by periods.
     */
    public String toQuotedString() {
        return toQuotedString(null);
    }

    public String toQuotedString(Connection connection) {
        StringBuffer string = new StringBuffer();
        if (catalog != null) {
            string.append(DatabaseDescriptor.quoteTableName(catalog, connection))
                .append(".");
        }
        if (schema != null) {
            string.append(DatabaseDescriptor.quoteTableName(schema, connection))
                .append(".");
        }
        string.append(DatabaseDescriptor.quoteTableName(table, connection));

        return string.toString();
    }
}
