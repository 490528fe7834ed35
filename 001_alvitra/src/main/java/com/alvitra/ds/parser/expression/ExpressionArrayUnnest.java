/*
 * Represents an unnest over one child expression that yields a collection, either as UNNEST(x) or
 * as x[*]. Column resolution and type resolution are passed down to the child first. This node's
 * type then becomes the collection's element base type, falling back to OtherType when the
 * collection gives none. Evaluation returns the child's whole value with any OtherTypeWrapper
 * removed. The node does not split the collection into elements itself.
 */
package com.alvitra.ds.parser.expression;

import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExpressionArrayUnnest extends Expression {
	
	/**
	 * Controls only how getSQL renders the node; typing, evaluation and the JSON and text
	 * descriptions are the same for both forms.
	 */
	private final boolean asterisk;

	public ExpressionArrayUnnest(Expression array, boolean asterisk) {
        super(1);
        this.asterisk = asterisk;
        // The array expression becomes the single child, and every method below reads it as
        // nodes[0].
        nodes = new Expression[] {array};
    }

    public ColumnSchema getColumn() {
        return nodes[0].getColumn();
    }
	@Override
    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null) continue;
            // Each call returns the possibly extended unresolved set, and that set is passed on to
            // the next child so no references are lost.
            unresolvedSet = nodes[i].resolveColumnReferences(session,rangeVarArray, rangeCount, unresolvedSet, acceptsSequences);
        }
        return unresolvedSet;
    }
	@Override
	public void resolveTypes(Session session, Expression parent) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null) continue;
            nodes[i].resolveTypes(session, this);
        }

        // The child must be typed first because the base type is derived from its dataType; an
        // untyped child raises error 5567 instead of failing later with a null.
        if (nodes[0].dataType == null) throw com.alvitra.ds.error.Error.error(5567);
            dataType = getCollectionBaseType(session);
	}
	private Type getCollectionBaseType(Session session) {
        Type baseType;
        // Only array and object types are accepted; any other child type raises error 5563. When
        // an accepted type reports no element type, a fresh OtherType is used so this node always
        // gets a type.
        if (nodes[0].dataType.isArrayType() || nodes[0].dataType.isObjectType()) {
        	baseType = nodes[0].dataType.collectionBaseType();
        	if (baseType == null) baseType = new OtherType();
        }
        else throw com.alvitra.ds.error.Error.error(5563);
        return baseType;
    }
    @Override
	public Object getValue(Session session) {
    	// Returns the entire collection value rather than its elements; unwrapping lets callers
    	// see the raw object instead of the wrapper.
    	Object value = nodes[0].getValue(session);
    	if (value instanceof OtherTypeWrapper) value = ((OtherTypeWrapper) value).getObject();
    	return value;
    }
	
    @Override
    public String getSQL() {
        StringBuilder builder = new StringBuilder(64);
        
        if(asterisk) {
        	builder.append(nodes[0].getSQL()).append("[*]");
        } else {
            builder.append("UNNEST")
                   .append("(")
                   .append(nodes[0].getSQL())
                   .append(")");
        }
        return builder.toString();
    }

    @Override
    public Map<String, Object> describeJson(Session session) {
        Map<String, Object> result = new LinkedHashMap<>();

        result.put("opType", "UNNEST");
        result.put("array", nodes[0].describeJson(session));

        return result;
    }

    @Override
    public String describe(Session session, int blanks) {
        StringBuilder builder = new StringBuilder(64);

        builder.append('\n');

        for (int i = 0; i < blanks; i++) {
            builder.append(' ');
        }

        builder.append("UNNEST");
        builder.append(" array=[");
        builder.append(nodes[0].describe(session, blanks + 1));
        builder.append(']');

        return builder.toString();
    }

}
