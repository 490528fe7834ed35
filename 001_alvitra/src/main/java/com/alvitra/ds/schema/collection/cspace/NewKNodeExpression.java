/*
 * Query expression that yields a new KNode when evaluated. An optional inner expression supplies
 * either a single subject key value or a whole facet map, which is then combined with the node
 * type's columns. Column and type resolution are passed on to the inner expression, and the result
 * type is always KNode.
 */
package com.alvitra.ds.schema.collection.cspace;

import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.collection.cspace.definitions.KNodeTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.instances.KNode;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;

import java.util.HashMap;
import java.util.Map;

public class NewKNodeExpression extends Expression {

    private final KNodeTypeSchemaObject knodeSchemaObject;
    private final Expression knodeFacetsExpression;

    public NewKNodeExpression(KNodeTypeSchemaObject knodeSchemaObject, Expression knodeFacetsExpression) {
        super(1);
        this.knodeSchemaObject = knodeSchemaObject;
        this.knodeFacetsExpression = knodeFacetsExpression;
    }

    @Override
    public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVars, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences) {
        // Without an inner expression there is nothing to resolve, so the unresolved set comes
        // back unchanged.
        return knodeFacetsExpression != null ? knodeFacetsExpression.resolveColumnReferences(session, rangeVars, rangeCount, unresolvedSet, acceptsSequences) : unresolvedSet;
    }

    @Override
    public void resolveTypes(final Session session, Expression parent) {
        if (knodeFacetsExpression != null) {
            knodeFacetsExpression.resolveTypes(session, parent);
        }

        dataType = new OtherType(KNode.class.getSimpleName(), KNode.class);
    }


    @Override
    public Object getValue(Session session) {
        // With no node type, the result is an empty KNode and the inner expression is never
        // evaluated.
        if (knodeSchemaObject == null) {
            return new KNode();
        }
        String subjectKeyAlias = knodeSchemaObject.getSubjectKey();
        Object knodeFacetsValue = knodeFacetsExpression != null ? OtherTypeWrapper.unwrap(knodeFacetsExpression.getValue(session)) : new HashMap<>();
        Map<String, Object> knodeFacets = new HashMap<>();
        // A plain string becomes the value of the subject key alias, so 'alice' gives {<alias>:
        // 'alice'}. A missing inner expression reaches the map branch as an empty map.
        if (knodeFacetsValue instanceof String) {
            knodeFacets.put(subjectKeyAlias, knodeFacetsValue);
        } else if (knodeFacetsValue instanceof Map) {
            knodeFacets.putAll((Map) knodeFacetsValue);
        } else {
            throw new DataspaceException("Invalid value for KNode, should be String or Facets, but passed: " + (knodeFacetsValue != null ? knodeFacetsValue.getClass().getSimpleName() : "null") );
        }
        // Every column of the node type ends up as a key, with null added only where a key is
        // absent, so existing values are kept. Such nodes pass the facet presence check in
        // KGraphValidator.
        knodeSchemaObject.getColumns().stream().forEach(column -> knodeFacets.putIfAbsent(column.getNameString(), null));
        return new KNode(knodeSchemaObject.getObjectName().name, subjectKeyAlias, knodeFacets);
    }

    @Override
    public String getSQL() {
        if (knodeSchemaObject != null) {
            return "new knode(" + knodeSchemaObject.getObjectName().getSchemaQualifiedStatementName() + (knodeFacetsExpression != null ? " : " + knodeFacetsExpression.getSQL() : "") + ")" ;
        } else {
            return "new knode()";
        }
    }


}
