/*
 * Holds a KNode type definition and turns it into either a CREATE KNODE statement or a KNodeType
 * value. The definition has a name, a subject key column, a list of columns and an optional
 * comment. The catalog, schema and owner getters all read through the schema part of the object
 * name, so name and name.schema must be non-null before those getters are called.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Schema object to store KNode type definition
 */
public class KNodeTypeSchemaObject implements SchemaObject
{
    private NameManager.ObjectName name;
    private String subjectKey;
    private final List<ColumnSchema> columns;
    private String comment;

    public KNodeTypeSchemaObject(NameManager.ObjectName name, String subjectKey, List<ColumnSchema> columns, String comment)
    {
        this.name = name;
        this.subjectKey = subjectKey;
        this.columns = columns;
        this.comment = comment;
    }

    public int getObjectType()
    {
        return 43;
    }

    public NameManager.ObjectName getObjectName()
    {
        return name;
    }

    public NameManager.ObjectName getCatalogName()
    {
        return name.schema.schema;
    }

    public NameManager.ObjectName getSchemaName()
    {
        return name.schema;
    }


    public Grantee getOwner()
    {
        return name.schema.owner;
    }

    /**
     * Returns a new, empty set on each call, so callers may change it without affecting this
     * object.
     */
    public OrderedHashSet getReferences()
    {
        OrderedHashSet set = new OrderedHashSet();

        return set;
    }

    public OrderedHashSet getComponents()
    {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject)
    {

    }

    public String getSQL() {
        return getSQL(name.getSchemaQualifiedStatementName());
    }

    /**
     * Builds the statement around the given name. For subject key "id" and columns id and title it
     * yields "CREATE KNODE name(id SUBJECT KEY, title <title's type definition>)"; the subject key
     * column is left out of the list because it is already written first. The comment is appended
     * inside single quotes exactly as stored.
     */
    public String getSQL(String name) {
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE").append(' ').append("KNODE").append(' ');
        sb.append(name);
        sb.append("(").append(this.subjectKey).append(" SUBJECT KEY");

        if (this.columns.size() > 0) {
            // Columns are matched against the subject key by their plain name string, but the name
            // written out is the quoted statement name.
            sb.append(", ").append(this.columns.stream().filter(c-> !c.getNameString().equals(this.subjectKey)).map(p -> {
                return NameManager.quoteNameIfNeeded(p.getObjectName().getStatementName()) + " " + p.dataType.getDefinition();
            }).collect(Collectors.joining(", ")));
        }

        sb.append(")");

        if (this.comment != null) {
            sb.append(" COMMENT '").append(this.comment).append("'");
        }

        return sb.toString();
    }

    public long getChangeTimestamp()
    {
        return 0;
    }

    public String getComment() {
        return comment;
    }

    public String getSubjectKey() {
        return subjectKey;
    }

    public List<ColumnSchema> getColumns() {
        return columns;
    }

    /**
     * Maps each column name to its default value, computed with a null session. A later column
     * with the same name overwrites an earlier one, and HashMap accepts null defaults.
     */
    public KNodeType toKNodeType() {
        Map<String, Object> facets =
            columns.stream()
                .collect(
                    HashMap::new,
                    (m, c) -> {m.put(c.getObjectName().name, c.getDefaultValue(null));},
                    Map::putAll
                );

        return new KNodeType(name.name, subjectKey, facets, comment);
    }

}
