/*
 * Holds the declaration of an ASPECTS schema object: its qualified name, element type, INDEXED and
 * STATIC flags and optional description. It reproduces that declaration as a CREATE ASPECTS
 * statement. Schema, catalog and owner are all read through the name's schema link, so the name
 * must be non-null and must carry a schema. It reports an empty reference set, null components and
 * a change timestamp of 0, and compile does nothing. AspectsType reads its element type and name
 * to build a user-defined aspects type.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

public class AspectsSchemaObject implements SchemaObject {
    private NameManager.ObjectName name;
    private Type                   type;
    private boolean                isIndexed;
    private boolean                isStatic;
    private String                 description;

    public AspectsSchemaObject(NameManager.ObjectName name, Type type, boolean isIndexed, boolean isStatic, String description) {
        this.name = name;
        this.type = type;
        this.isIndexed = isIndexed;
        this.isStatic = isStatic;
        this.description = description;
    }

    @Override
    public int getObjectType() {
        return 42;
    }

    @Override
    public NameManager.ObjectName getObjectName() {
        return name;
    }

    @Override
    public NameManager.ObjectName getCatalogName() {
        // The catalog is the schema name's own schema field, two levels up from the object name.
        return name.schema.schema;
    }

    @Override
    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    @Override
    public Grantee getOwner() {
        return name.schema.owner;
    }

    @Override
    public OrderedHashSet getReferences() {
        // A new empty set is built on each call, so a caller that adds to it does not change this
        // object.
        OrderedHashSet set = new OrderedHashSet();
        return set;
    }

    @Override
    public OrderedHashSet getComponents() {
        // Returns null rather than an empty set, so callers must check for null before iterating.
        return null;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {}

    @Override
    public String getSQL() {
        // Uses the schema-qualified name, so the statement names the object unambiguously.
        return getSQL(name.getSchemaQualifiedStatementName());
    }

    @Override
    public String getSQL(String name) {
        StringBuffer sb = new StringBuffer();

        // CREATE ASPECTS A(type) [INDEXED] [STATIC] [DESCRIPTION 'Description for ASPECTS A']
        sb.append("CREATE").append(' ').append("ASPECTS").append(' ');
        sb.append(name);
        // Example: name S.A, a type whose definition is T, INDEXED and description it's gives
        // CREATE ASPECTS S.A(T) INDEXED DESCRIPTION 'it''s'; with no flags and no description the
        // result is CREATE ASPECTS S.A(T) followed by a trailing space.
        sb.append('(') .append( type.getDefinition()) .append(") ");

        if ( isIndexed) {
            sb.append("INDEXED ");
        }

        if ( isStatic) {
            sb.append("STATIC ");
        }

        if ( description != null) {
            // single quotes inside the literal are doubled
            sb.append("DESCRIPTION '") .append(description.replace("'", "''")).append("'");
        }

        return sb.toString();
    }

    @Override
    public long getChangeTimestamp() {
        return 0;
    }

    public boolean isIndexed() {
        return isIndexed;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public String getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }
}
