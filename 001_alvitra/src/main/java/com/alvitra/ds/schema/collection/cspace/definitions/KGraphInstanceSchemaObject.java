/*
 * Schema object for one named graph created from a graph type. It takes its catalog, schema and
 * owner from its ObjectName, writes a CREATE KGRAPH statement that names its type, and reports the
 * type's dependencies as its own. toKGraph loads the stored graph through the CSpace system tables
 * of its schema. It reads the graph row, the graph's assertion rows and its node rows, then joins
 * each assertion to its endpoint nodes by node id.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.cspace.CSpace;
import com.alvitra.ds.schema.collection.cspace.instances.KAssertion;
import com.alvitra.ds.schema.collection.cspace.instances.KGraph;
import com.alvitra.ds.schema.collection.cspace.instances.KLink;
import com.alvitra.ds.schema.collection.cspace.instances.KNode;
import com.alvitra.ds.schema.collection.cspace.tables.CSpaceSysTablesManager;
import com.alvitra.ds.schema.collection.cspace.tables.KAssertionTableManager;
import com.alvitra.ds.schema.collection.cspace.tables.KGraphTableManager;
import com.alvitra.ds.schema.collection.cspace.tables.KNodeTableManager;
import com.alvitra.ds.session.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class KGraphInstanceSchemaObject implements SchemaObject {
    private NameManager.ObjectName name;
    private final KGraphTypeSchemaObject kgraphType;

    private String comment;

    public KGraphInstanceSchemaObject(NameManager.ObjectName name, KGraphTypeSchemaObject kgraphType, String comment) {
        this.name = name;
        this.kgraphType = kgraphType;
        this.comment = comment;
    }

    /**
     * Same type code 44 as the graph type and link type schema objects.
     */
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
     * Holds exactly the type's references: its node and link type names and whatever those report.
     * The type's own name is not included.
     */
    public OrderedHashSet getReferences() {

        OrderedHashSet set = new OrderedHashSet();

        set.addAll(this.kgraphType.getReferences());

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
     * For name g1 the text is CREATE KGRAPH g1 CONSTRAINED BY, followed by the type's
     * schema-qualified name, whatever form the passed name takes.
     */
    public String getSQL(String name) {
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE").append(' ')
                .append("KGRAPH").append(' ');
        sb.append(name);
        sb.append(' ').append("CONSTRAINED").append(' ').append("BY").append(' ').append(this.kgraphType.getObjectName().getSchemaQualifiedStatementName());

        // A comment it's becomes COMMENT 'it''s'; a null comment adds nothing.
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

    public KGraphTypeSchemaObject getKgraphType() {
        return kgraphType;
    }

    public KGraph toKGraph(Session session) {

        // The schema found by name must be a CSpace, or the cast throws.
        CSpaceSysTablesManager tablesManager = ((CSpace) session.dataspaceStore.schemaManager.findSchema(name.schema.name)).getCSpaceSysTablesManager();
        KGraphTableManager.KGraphRow kGraphRow = tablesManager.getKGraphTableManager().getKGraph(session, name.name);
        List<KAssertionTableManager.KAssertionRow> kAssertionsByGraphId = tablesManager.getKAssertionTableManager().getKAssertionsByGraphId(session, tablesManager.getKGraphTableManager().getKGraph(session, name.name).getKGraphId());
        // Node rows are keyed by node id so that assertions can reach their endpoints. Two rows
        // with the same id make Collectors.toMap throw.
        Map<Long, KNodeTableManager.KNodeRow> kNodesByGraphId = tablesManager.getKNodeTableManager().getKNodesByGraphId(session, tablesManager.getKGraphTableManager().getKGraph(session, name.name).getKGraphId()).stream().collect(Collectors.toMap(KNodeTableManager.KNodeRow::getKNodeId, Function.identity()));
        // Each node's type is looked up by its type name, with SDS and code 43, and must be a
        // KNodeTypeSchemaObject. The list order follows HashMap iteration, not row order.
        List<KNode> nodes = kNodesByGraphId.values().stream().map(n -> {
            final KNodeTypeSchemaObject objectKNodeType = (KNodeTypeSchemaObject) session.dataspaceStore.schemaManager.getSchemaObject(n.getTypeName(), "SDS", 43);
            return new KNode(objectKNodeType.getObjectName().name, objectKNodeType.getSubjectKey(), n.getFacets());
        }).collect(Collectors.toList());
        List<KAssertion> assertions = kAssertionsByGraphId.stream().map(a -> {
            // The link type's facets from the graph type are copied, then the row's facets
            // override them: type facets {w=1} with row facets {w=3, t=x} give {w=3, t=x}. The
            // copy leaves the type's map unchanged.
            Map<String, Object> facets = (Map) this.kgraphType.getKlinksFacets().get(a.getTypeName());
            facets = facets != null ? new HashMap<>(facets) : new HashMap<>();
            facets.putAll(a.getFacets());
            final KLink kLink = new KLink(a.getTypeName(), facets);
            // Both endpoint ids must be among this graph's nodes; otherwise get returns null and
            // getCompositeKey throws.
            return new KAssertion(kNodesByGraphId.get(a.getSubjectKNodeId()).getCompositeKey(), kLink, kNodesByGraphId.get(a.getObjectKNodeId()).getCompositeKey());
        }).collect(Collectors.toList());
        return new KGraph(kGraphRow.getkGraphTypeName(), kGraphRow.getkGraphName(), kGraphRow.getComment(), new HashMap<>(), nodes, assertions);
    }
}
