package com.alvitra.ds;

import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates the names of the schema objects of a dataspace store.
 * <p>
 * A name that must keep its letter case, or that is not a plain identifier, is written in SQL
 * between square brackets: [my table]. Double quotes are read as well. Automatic names start
 * with "SYS_", go on with the upper-cased prefix that the caller gives and end with a number
 * that is unique within the store.
 */
public class NameManager {

    /** First part of every automatic name. */
    static final String AUTO_NAME_START = "SYS_";

    /** First part of the automatic names of unnamed columns and parameters. */
    static final String AUTO_COLUMN_NAME_START = "C";

    /** Numbers of the names, shared by every store so that an id is never given twice. */
    private static final AtomicInteger nameIdCounter = new AtomicInteger();

    /** The number of the last automatic name of this store. */
    private final AtomicLong autoNameNumber = new AtomicLong();

    /**
     * Returns a name of the given type in the given schema, for a new object of this store.
     */
    public ObjectName newHsqlName(ObjectName schema, String name, boolean isQuoted, int type) {

        ObjectName objectName = newObjectName(name, isQuoted, type);

        objectName.schema = schema;

        return objectName;
    }

    /**
     * Returns a name of the given type without a schema; the caller or the schema manager sets
     * the schema. A name read back from a script that has the form of an automatic name moves the
     * automatic numbering past its number, so that new automatic names do not repeat it.
     */
    public ObjectName newObjectName(String name, boolean isQuoted, int type) {

        noteAutoNameNumber(name);

        return new ObjectName(name, isQuoted, type);
    }

    /**
     * Returns a new automatic name for an object of the given table or other parent.
     */
    public ObjectName newAutoName(String prefix, ObjectName schema, ObjectName parent, int type) {
        return newAutoName(prefix, null, schema, parent, type);
    }

    /**
     * Returns a new automatic name: the escaped prefix, the name part if one is given, and a
     * number.
     */
    public ObjectName newAutoName(String prefix, String namePart, ObjectName schema,
                                  ObjectName parent, int type) {

        StringBuilder sb = new StringBuilder(escapeNewAutoNamePrefix(prefix));

        if (namePart != null) {
            sb.append(escapeIdentifierPart(namePart)).append('_');
        }

        sb.append(autoNameNumber.incrementAndGet());

        ObjectName name = new ObjectName(sb.toString(), false, type);

        name.schema = schema;
        name.parent = parent;

        return name;
    }

    private void noteAutoNameNumber(String name) {

        if (name == null || !name.startsWith(AUTO_NAME_START)) {
            return;
        }

        int start = name.lastIndexOf('_') + 1;

        if (start <= AUTO_NAME_START.length() || start == name.length()) {
            return;
        }

        for (int i = start; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) {
                return;
            }
        }

        if (name.length() - start > 18) {
            return;
        }

        long number = Long.parseLong(name.substring(start));

        autoNameNumber.accumulateAndGet(number, Math::max);
    }

    /**
     * Returns the text that every automatic name made from the given prefix starts with. Letters
     * are upper-cased and every character that may not stand in a plain identifier becomes '_',
     * so that automatic names never need quoting.
     */
    public static String escapeNewAutoNamePrefix(String prefix) {
        return AUTO_NAME_START + escapeIdentifierPart(prefix) + '_';
    }

    private static String escapeIdentifierPart(String part) {

        StringBuilder sb = new StringBuilder(part.length());

        for (int i = 0; i < part.length(); i++) {
            char c = Character.toUpperCase(part.charAt(i));

            sb.append(isIdentifierChar(c) ? c : '_');
        }

        return sb.toString();
    }

    /**
     * Returns the name given to the unnamed column or parameter at the given position: C1 for
     * the first, C2 for the second and so on.
     */
    public static String getAutoNoNameColumnString(int i) {
        return AUTO_COLUMN_NAME_START + (i + 1);
    }

    /**
     * Returns a name of an object that belongs to the engine itself and to no schema.
     */
    public static ObjectName newSystemObjectName(String name, int type) {
        return new ObjectName(name, false, type);
    }

    /**
     * Returns a name of an object of the catalog dataspace.
     */
    public static ObjectName newInfoSchemaObjectName(String name, boolean isQuoted, int type) {

        ObjectName objectName = new ObjectName(name, isQuoted, type);

        objectName.schema = SqlInvariants.SYS_SCHEMA_NAME;

        return objectName;
    }

    public static ObjectName newInfoSchemaColumnName(String name, ObjectName table) {
        return newInfoSchemaColumnName(name, table, false);
    }

    /**
     * Returns the name of a column of the given table of the catalog dataspace.
     */
    public static ObjectName newInfoSchemaColumnName(String name, ObjectName table,
                                                     boolean isQuoted) {

        ObjectName objectName = new ObjectName(name, isQuoted, SchemaObject.COLUMN);

        objectName.schema = SqlInvariants.SYS_SCHEMA_NAME;
        objectName.parent = table;

        return objectName;
    }

    public static SimpleName getSimpleName(String name, boolean isNameQuoted) {
        return new SimpleName(name, isNameQuoted);
    }

    /**
     * Returns the name between square brackets.
     */
    public static String quoteName(String name) {
        return "[" + name + "]";
    }

    /**
     * Returns the name as it is if it is already quoted or if it is a plain identifier: a letter
     * followed by letters, digits or '_', none of them lower case. Any other name is put between
     * square brackets.
     */
    public static String quoteNameIfNeeded(String name) {

        if (isQuoted(name) || isPlainIdentifier(name)) {
            return name;
        }

        return quoteName(name);
    }

    /**
     * Removes the square brackets or double quotes around the text, if there are any. Two double
     * quotes inside a double quoted text stand for one.
     */
    public static String unquoteString(String s) {

        if (s == null || s.length() < 2) {
            return s;
        }

        char first = s.charAt(0);
        char last  = s.charAt(s.length() - 1);

        if (first == '[' && last == ']' && closingBracket(s) == s.length() - 1) {
            return s.substring(1, s.length() - 1);
        }

        if (first == '"' && last == '"') {
            return s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }

        return s;
    }

    /**
     * Splits a dot separated dataspace name, such as TSPACE.[my.space], into its parts and
     * removes the quotes of each part. Dots inside brackets or double quotes do not split.
     */
    public static String[] splitDataspaceName(String name) {

        List<String> parts  = new ArrayList<>();
        int          start  = 0;
        int          depth  = 0;
        boolean      quoted = false;

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '[') {
                depth++;
            } else if (!quoted && c == ']' && depth > 0) {
                depth--;
            } else if (!quoted && depth == 0 && c == '.') {
                parts.add(unquoteString(name.substring(start, i).trim()));

                start = i + 1;
            }
        }

        parts.add(unquoteString(name.substring(start).trim()));

        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Returns the position of the bracket that closes the one at the start of the text, counting
     * the brackets in between, or -1.
     */
    private static int closingBracket(String s) {

        int depth = 0;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return i;
            }
        }

        return -1;
    }

    static boolean isQuoted(String name) {
        return name.length() >= 2
               && ((name.charAt(0) == '[' && closingBracket(name) == name.length() - 1)
                   || (name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"'));
    }

    static boolean isPlainIdentifier(String name) {

        if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            return false;
        }

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if (!isIdentifierChar(c) || Character.isLowerCase(c)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * A name as given, without quotes: the alias of a row, a label, and the base of the name of a
     * schema object.
     */
    public static class SimpleName {

        public final String  name;
        public final boolean isNameQuoted;

        SimpleName(String name, boolean isNameQuoted) {
            this.name         = name;
            this.isNameQuoted = isNameQuoted;
        }

        public String getNameString() {
            return name;
        }

        /**
         * Tells whether the name is one the name manager made (an automatic "SYS_" name).
         */
        public boolean isReservedName() {
            return name.startsWith(AUTO_NAME_START);
        }

        public String getStatementName() {
            return isNameQuoted ? quoteName(name) : name;
        }

        public String toString() {
            return getStatementName();
        }
    }

    /**
     * The name of a schema object, with the schema and the parent object it belongs to.
     * Two names are equal when their type, text, schema and parent are equal.
     */
    public static final class ObjectName extends SimpleName {

        public static final ObjectName[] emptyArray = new ObjectName[0];

        /** The name as it is written in SQL statements. */
        public final String statementName;

        /** One of the object type ids of {@link SchemaObject}. */
        public final int type;

        /** The schema (dataspace) of the object, or null. */
        public ObjectName schema;

        /** The object that holds this one, such as the table of a column, or null. */
        public ObjectName parent;

        /** The owner of a schema name. */
        public Grantee owner;

        public String comment;

        private final int id;

        ObjectName(String name, boolean isNameQuoted, int type) {

            super(name, isNameQuoted);

            this.type          = type;
            this.statementName = isNameQuoted ? quoteName(name) : name;
            this.id            = nameIdCounter.incrementAndGet();
        }

        /**
         * Returns the number that identifies this name within the running process.
         */
        public int getId() {
            return id;
        }

        public String getNameString() {
            return name;
        }

        public String getStatementName() {
            return statementName;
        }

        public void setSchemaIfNull(ObjectName schema) {

            if (this.schema == null) {
                this.schema = schema;
            }
        }

        /**
         * Returns the statement name qualified by the schema, or for a column by its table.
         */
        public String getSchemaQualifiedStatementName() {

            if (type == SchemaObject.COLUMN && parent != null) {
                return parent.getSchemaQualifiedStatementName() + '.' + statementName;
            }

            if (schema == null) {
                return statementName;
            }

            return schema.statementName + '.' + statementName;
        }

        /**
         * Returns the statement name qualified by the given schema statement name instead of the
         * schema of this name.
         */
        public String getSchemaQualifiedStatementName(String schemaName) {

            if (schemaName == null) {
                return statementName;
            }

            if (type == SchemaObject.COLUMN && parent != null) {
                return schemaName + '.' + parent.statementName + '.' + statementName;
            }

            return schemaName + '.' + statementName;
        }

        /**
         * Same as {@link #getSchemaQualifiedStatementName()}, but a name of the catalog
         * dataspace is not qualified.
         */
        public String getSchemaQualifiedStatementNameNoSys() {

            if (schema != null && SqlInvariants.isSystemSchemaName(schema.name)) {
                return statementName;
            }

            return getSchemaQualifiedStatementName();
        }

        public boolean equals(Object other) {

            if (other == this) {
                return true;
            }

            if (!(other instanceof ObjectName)) {
                return false;
            }

            ObjectName otherName = (ObjectName) other;

            return type == otherName.type && name.equals(otherName.name)
                   && (schema == null ? otherName.schema == null
                                      : schema.equals(otherName.schema))
                   && (parent == null ? otherName.parent == null
                                      : parent.equals(otherName.parent));
        }

        /** Only the type and the text count, as the schema may be set later. */
        public int hashCode() {
            return name.hashCode() * 31 + type;
        }

        public String toString() {
            return getSchemaQualifiedStatementName();
        }
    }
}
