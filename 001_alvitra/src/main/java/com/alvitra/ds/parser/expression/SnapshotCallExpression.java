package com.alvitra.ds.parser.expression;

import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.Set;

import java.util.Map;

/**
 * A call chain on the table of a snapshot collection, such as coll.where(...).select(...). The
 * table value the chain starts from is taken again from the collection each time the expression
 * is evaluated, so the call sees the current snapshot. The collection and the snapshot
 * collections the call reads through its arguments are the objects the expression depends on.
 */
public class SnapshotCallExpression extends Expression {

    private final Expression                           expression;
    private final ExpressionValue                      tableValue;
    private final SnapshotCollection                   collection;
    private final java.util.Set<SnapshotCollection>    dependedSnapshotCollections;

    public SnapshotCallExpression(Expression expression,
                                  ExpressionValue tableValue,
                                  SnapshotCollection collection,
                                  java.util.Set<SnapshotCollection> dependedSnapshotCollections) {

        super(OpTypes.METHOD_CALL);

        this.expression                  = expression;
        this.tableValue                  = tableValue;
        this.collection                  = collection;
        this.dependedSnapshotCollections = dependedSnapshotCollections;
        this.nodes                       = new Expression[]{ expression };
        this.dataType                    = expression.dataType;
        this.metaResultObject            = expression.metaResultObject != null
                                           ? expression.metaResultObject
                                           : tableValue.valueData;
    }

    public SnapshotCollection getSnapshotCollection() {
        return collection;
    }

    public java.util.Set<SnapshotCollection> getDependedSnapshotCollection() {
        return dependedSnapshotCollections;
    }

    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {
        return expression.resolveColumnReferences(session, rangeVarArray,
                rangeCount, unresolvedSet, acceptsSequences);
    }

    public void resolveTypes(Session session, Expression parent) {

        expression.resolveTypes(session, this);

        if (expression.dataType != null) {
            dataType = expression.dataType;
        }
    }

    public Object getValue(Session session) {

        tableValue.valueData =
            ((SnapshotDataspaceTable) collection.getBaseTable()).getSTable();

        return expression.getValue(session);
    }

    /**
     * Adds the names of the snapshot collection and of the collections the call depends on.
     */
    public void collectObjectNames(Set set) {

        super.collectObjectNames(set);
        set.add(collection.getObjectName());

        for (SnapshotCollection depended : dependedSnapshotCollections) {
            set.add(depended.getObjectName());
        }
    }

    /**
     * The SQL of the call, with the collection name in place of the table value.
     */
    public String getSQL() {

        String name = collection.getObjectName().getSchemaQualifiedStatementName();

        if (expression == tableValue) {
            return name;
        }

        return expression.getSQL().replace(tableValue.getSQL(), name);
    }

    public String describe(Session session, int blanks) {
        return expression.describe(session, blanks);
    }

    public Map<String, Object> describeJson(Session session) {
        return expression.describeJson(session);
    }
}
