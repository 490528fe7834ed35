/*
 * Schema object for a link type, defined by its facet columns and its comment. It reports no
 * references and renders a CREATE KLINK statement. It converts to a KLinkType whose facets are the
 * column defaults, which KGraphTypeSchemaObject then extends for each graph type.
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

public class KLinkTypeSchemaObject implements SchemaObject {
    private NameManager.ObjectName name;
    private final List<ColumnSchema> columns;
    private String comment;

    public KLinkTypeSchemaObject(NameManager.ObjectName name, List<ColumnSchema> columns, String comment) {
        this.name = name;
        this.columns = columns;
        this.comment = comment;
    }

    public int getObjectType() {
        return 44;
    }

    public NameManager.ObjectName getObjectName() {
        return name;
    }

    public NameManager.ObjectName getCatalogName() {
        return name.schema.schema;
    }

    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    public Grantee getOwner() {
        return name.schema.owner;
    }

    /**
     * A link type depends on nothing here, so the set is always empty. The graph type adds the
     * link's name itself.
     */
    public OrderedHashSet getReferences() {

        OrderedHashSet set = new OrderedHashSet();

        return set;
    }

    public OrderedHashSet getComponents() {

        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {
    }

    public String getSQL() {
        return getSQL(name.getSchemaQualifiedStatementName());
    }

    /**
     * Name L with columns w and t gives CREATE KLINK L (w …, t …) followed by a space. Each type
     * is written as its data type's definition, and each column name is quoted only if needed.
     * Without columns, only the name and any comment follow.
     */
    public String getSQL(String name) {
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE").append(' ')
                .append("KLINK").append(' ');
        sb.append(name);

        if (columns.size() > 0) {
            sb.append(" (");
            sb.append(columns.stream().map(p ->
                    NameManager.quoteNameIfNeeded(p.getObjectName().getStatementName()) + " "
                            + p.dataType.getDefinition()
            ).collect(Collectors.joining(", ")));
            sb.append(") ");
        }

        if (comment != null) {
            // quotes inside the literal are doubled
            sb.append(" COMMENT '").append(comment.replace("'", "''")).append("'");
        }
        return sb.toString();
    }

    public long getChangeTimestamp() {
        return 0;
    }

    public String getComment() {
        return comment;
    }

    public List<ColumnSchema> getColumns() {
        return columns;
    }

    public KLinkType toKLinkType() {

        // Each column name maps to its default value. Every call builds a new map, so callers may
        // change the result's facets without touching this object.
        Map<String, Object> facets = this.columns.stream().collect(HashMap::new,(m, c) -> m.put(c.getObjectName().name, c.getDefaultValue(null)), Map::putAll);

        return new KLinkType(this.name.name, facets, this.comment);
    }
}
