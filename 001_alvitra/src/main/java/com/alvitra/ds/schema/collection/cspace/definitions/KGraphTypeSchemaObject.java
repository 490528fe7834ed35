/*
 * Schema object for a graph type. It holds facet columns, the node and link types it admits,
 * per-link facet values and the assertion rules between those types. getSQL renders a DEFINE
 * KGRAPH statement from these parts, and getReferences reports the node and link types it depends
 * on. The lookup methods find members by bare name, and toKGraphType converts the whole definition
 * into the value form KGraphType.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FacetsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class KGraphTypeSchemaObject implements SchemaObject {
    private NameManager.ObjectName name;
    private final List<ColumnSchema> columns;
    private final List<KNodeTypeSchemaObject> knodes;
    private final List<KLinkTypeSchemaObject> klinks;
    /**
     * Keyed by a link type's bare name. It may be null, which getSQL and toKGraphType both treat
     * as no facets for any link.
     */
    private Map<String, Facets> klinksFacets;
    private final List<KAssertionTypeSchemaObject> assertions;

    private String comment;

    public KGraphTypeSchemaObject(NameManager.ObjectName name, List<ColumnSchema> columns, List<KNodeTypeSchemaObject> knodes,
            List<KLinkTypeSchemaObject> klinks, Map<String, Facets> klinksFacets,  List<KAssertionTypeSchemaObject> assertions, String comment) {
        this.name = name;
        this.columns = columns;
        this.knodes = knodes;
        this.klinks = klinks;
        this.klinksFacets = klinksFacets;
        this.assertions = assertions;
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
     * Collects each member type's own references first, then the member names themselves. Being a
     * set, a name that is reported twice appears only once.
     */
    public OrderedHashSet getReferences() {

        OrderedHashSet set = new OrderedHashSet();

        this.knodes.stream().map(KNodeTypeSchemaObject::getReferences).forEach(set::addAll);
        this.klinks.stream().map(KLinkTypeSchemaObject::getReferences).forEach(set::addAll);

        this.knodes.stream().map(KNodeTypeSchemaObject::getObjectName).forEach(set::add);
        this.klinks.stream().map(KLinkTypeSchemaObject::getObjectName).forEach(set::add);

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
     * Take types A and B, a link L with no facets, one rule from A to B through L built with
     * from(1), and no columns or comment. The text is DEFINE KGRAPH, the name, then knodes(A, B)
     * klinks(L) assertions(A -> :L -> B (1: N)). With columns, their list in parentheses follows
     * the name directly.
     */
    public String getSQL(String name) {
        StringBuffer sb = new StringBuffer();

        sb.append("DEFINE").append(' ')
                .append("KGRAPH").append(' ');
        sb.append(name);

        if (columns.size() > 0) {
            sb.append("(");
            sb.append(columns.stream().map(p ->
                    NameManager.quoteNameIfNeeded(p.getObjectName().getStatementName()) + " "
                            + p.dataType.getDefinition()
            ).collect(Collectors.joining(", ")));
            sb.append(") ");
        }
        sb.append(" knodes(").append(knodes.stream().map(p -> NameManager.quoteNameIfNeeded(p.getObjectName().getStatementName())).collect(Collectors.joining(", "))).append(")");

        sb.append(" klinks(").append(klinks.stream().map(p -> {
            // A link that has entries in klinksFacets is written with them in parentheses after
            // its name; FacetsUtils decides their text.
            Facets facets = klinksFacets != null ? klinksFacets.get(p.getObjectName().name) : null;
            return NameManager.quoteNameIfNeeded(p.getObjectName().getStatementName()) + (facets != null ? " (" + FacetsUtils.facetsToString(facets) + ")" : "");
        }).collect(Collectors.joining(", "))).append(")");

        sb.append(" assertions(").append(assertions.stream().map(p -> NameManager.quoteNameIfNeeded(p.getSubjectType().getObjectName().getStatementName())
                + " -> "
                + ":" + NameManager.quoteNameIfNeeded(p.getLinkType().getObjectName().getStatementName())
                + " -> "
                + NameManager.quoteNameIfNeeded(p.getObjectType().getObjectName().getStatementName()) + " " + p.getOccurrency().toString()).collect(Collectors.joining(", "))).append(")");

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

    public List<KNodeTypeSchemaObject> getKnodes() {
        return knodes;
    }

    public List<KLinkTypeSchemaObject> getKlinks() {
        return klinks;
    }

    public List<KAssertionTypeSchemaObject> getAssertions() {
        return assertions;
    }

    public Map<String, Facets> getKlinksFacets() {
        return klinksFacets;
    }

    public List<ColumnSchema> getColumns() {
        return columns;
    }

    public KGraphTypeSchemaObject setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Lookups match on the bare name, not the schema-qualified one. The node and link lookups
     * return the first match, or null when nothing matches.
     */
    public KNodeTypeSchemaObject getKNodeTypeSchemaObject(String typeName) {
        return this.knodes.stream().filter(knode -> knode.getObjectName().name.equals(typeName)).findFirst().orElse(null);
    }

    public KLinkTypeSchemaObject getKLinkTypeSchemaObject(String typeName) {
        return this.klinks.stream().filter(klink -> klink.getObjectName().name.equals(typeName)).findFirst().orElse(null);
    }

    /**
     * Returns a rule only when all three bare names match, or null otherwise. If several rules
     * match, findAny may return any of them.
     */
    public KAssertionTypeSchemaObject getAssertion(String subjectType, String linkType, String objectType) {
        return this.assertions.stream().filter(a ->
                a.getSubjectType().getObjectName().name.equals(subjectType) &&
                        a.getLinkType().getObjectName().name.equals(linkType) &&
                        a.getObjectType().getObjectName().name.equals(objectType)).findAny().orElse(null);
    }

    public KGraphType toKGraphType() {

        // Each facet column contributes its name with its default value. Unlike Collectors.toMap,
        // this collect accepts null defaults, and a repeated column name keeps the later value.
        Map<String, Object> facets = this.columns.stream().collect(HashMap::new,(m, c) -> m.put(c.getObjectName().name, c.getDefaultValue(null)), Map::putAll);

        return new KGraphType(this.name.name, facets, this.comment,
                new ArrayList<>(this.knodes.stream().map(KNodeTypeSchemaObject::toKNodeType).collect(Collectors.toList())),
                        new ArrayList<>(this.klinks.stream().map(KLinkTypeSchemaObject::toKLinkType).map(d -> {
                            // Each KLinkType here carries the fresh map built in toKLinkType, so
                            // this graph type's facet values override the column defaults only in
                            // this result. For example, defaults {w=0} merged with facets {w=5}
                            // give {w=5}.
                            if(klinksFacets != null && klinksFacets.get(d.getName()) != null) {
                                d.getFacets().putAll(klinksFacets.get(d.getName()));
                            }
                            return d;
                        }).collect(Collectors.toList())),
                this.assertions.stream().map(KAssertionTypeSchemaObject::toKAssertionType).collect(Collectors.toList()));
    }
}
