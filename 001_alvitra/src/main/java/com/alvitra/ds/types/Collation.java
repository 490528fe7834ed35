package com.alvitra.ds.types;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.OrderedHashSet;

import java.text.Collator;
import java.util.Locale;

/**
 * The order of character values. The default, SQL_TEXT, compares the characters by their code; a
 * named collation compares by the rules of a language (java.text.Collator of the locale). With
 * padding (PAD SPACE) trailing spaces do not count in comparisons.
 */
public class Collation implements SchemaObject {

    public static final String defaultCollationName = "SQL_TEXT";

    /** The collation of the character types made without one. */
    private static final Collation defaultCollation = new Collation();

    private NameManager.ObjectName name;
    private Collator               collator;
    private boolean                padding;

    public Collation() {
        name = NameManager.newInfoSchemaObjectName(defaultCollationName, false, SchemaObject.COLLATION);
    }

    static Collation getDefaultCollation() {
        return defaultCollation;
    }

    /**
     * Sets the collation by name: SQL_TEXT, a locale tag such as "en-US" or "de_DE", or the
     * English name of a language such as "French".
     */
    public void setCollation(String newName) {
        if (newName == null || newName.equalsIgnoreCase(defaultCollationName)) {
            name     = NameManager.newInfoSchemaObjectName(defaultCollationName, false, SchemaObject.COLLATION);
            collator = null;

            return;
        }

        Locale locale = findLocale(newName);

        if (locale == null) {
            throw com.alvitra.ds.error.Error.error(5501, newName);
        }

        name     = NameManager.newInfoSchemaObjectName(newName, true, SchemaObject.COLLATION);
        collator = Collator.getInstance(locale);
    }

    /**
     * Sets the collation of the default locale of the JVM.
     */
    public void setCollationAsLocale() {
        setCollation(Locale.getDefault().toLanguageTag());
    }

    public void setPadding(boolean padding) {
        this.padding = padding;
    }

    public boolean isPadSpace() {
        return padding;
    }

    /**
     * Returns true for a named collation, which DDL has to state; false for SQL_TEXT.
     */
    public boolean isObjectCollation() {
        return collator != null;
    }

    public int compare(String a, String b) {
        if (padding) {
            a = trimTrailingSpaces(a);
            b = trimTrailingSpaces(b);
        }

        int i = collator == null ? a.compareTo(b) : collator.compare(a, b);

        return Integer.signum(i);
    }

    public int compareIgnoreCase(String a, String b) {
        return compare(a.toUpperCase(), b.toUpperCase());
    }

    private static String trimTrailingSpaces(String s) {
        int end = s.length();

        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }

        return end == s.length() ? s : s.substring(0, end);
    }

    private static Locale findLocale(String name) {
        String tag = name.replace('_', '-');

        for (Locale locale : Collator.getAvailableLocales()) {
            if (locale.toLanguageTag().equalsIgnoreCase(tag)
                    || locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(name)
                    || locale.getDisplayName(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return locale;
            }
        }

        return null;
    }

    // ------------------------------------------------------------ SchemaObject

    @Override
    public int getObjectType() {
        return SchemaObject.COLLATION;
    }

    @Override
    public NameManager.ObjectName getObjectName() {
        return name;
    }

    @Override
    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    @Override
    public NameManager.ObjectName getCatalogName() {
        return name.schema == null ? null : name.schema.schema;
    }

    @Override
    public Grantee getOwner() {
        return name.schema == null ? null : name.schema.owner;
    }

    @Override
    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    @Override
    public OrderedHashSet getComponents() {
        return null;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {}

    /**
     * Returns the statement that sets this collation and its padding.
     */
    @Override
    public String getSQL() {
        return getSQL(name.statementName);
    }

    @Override
    public String getSQL(String name) {
        return "SET DATABASE COLLATION " + name + (padding ? " PAD SPACE" : " NO PAD");
    }

    @Override
    public long getChangeTimestamp() {
        return 0;
    }
}
