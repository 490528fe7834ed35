/*
 * Holds a literal list whose entries may be plain values or nested expressions, and produces an
 * Aspects collection from it. Column and type resolution are passed to the nested expressions
 * only; plain entries pass through untouched. At evaluation each expression entry is computed in
 * the session, every entry is unwrapped, and the results are collected in list order. SQL and
 * description text come from the same list rendered as aspects text, where column entries appear
 * as "@" plus the column name.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.cli.ds.collection.Aspects;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FacetsUtils;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpressionAspectsValue extends Expression {

	/**
	 * There are no child nodes; nested expressions live inside the list, so the resolve methods
	 * here walk the list rather than nodes.
	 */
	public ExpressionAspectsValue(List<Object> list, Type datatype) {
        super(1);
        nodes     = emptyArray;
        dataType  = datatype;
        valueData = list;
    }

    @Override
    public byte getNullability() {

        // Nullability is 1 when no list was given and 0 otherwise; entries that evaluate to null
        // do not change this.
        if (valueData == null) {
            return (byte) 1;
        } else {
            return (byte) 0;
        }
    }

    public void resolveTypes(Session session, Expression parent) {
        // A null list means a NULL value, so there is nothing to resolve.
        if (valueData != null) {
            for (Object value : (List) valueData) {
                if (value instanceof Expression) {
                    ((Expression) value).resolveTypes(session, this);
                }
            }
        }
    }

    
    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, HsqlList unresolvedSet) {
    	// Uses every supplied range variable and always allows sequences.
    	return resolveColumnReferences(session, rangeVarArray, rangeVarArray.length, unresolvedSet, true);
    }
    @Override
    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {
    	if (valueData != null) {
            for (Object value : (List) valueData) {
                if (value instanceof Expression) {
                    // The unresolved set returned for one entry is passed into the next, so
                    // unresolved references from all entries accumulate.
                    unresolvedSet = ((Expression) value).resolveColumnReferences(session, rangeVarArray, rangeCount,unresolvedSet, acceptsSequences);
                }
            }
        }
    	return unresolvedSet;
    }
    
    @Override
    public String getSQL() {
    	// Only opType 1 is handled; any other value raises runtime error 201.
    	switch (opType) {
			case 1: {
				if (valueData == null) {
					return "NULL";
				}
				// Any failure while rendering falls back to the text "VALUE", so producing SQL
				// text for this node does not throw.
				try {
					return valueDataToString();
				} catch (Throwable error) {
					return "VALUE";
				}
			}
			default: {
				throw com.alvitra.ds.error.Error.runtimeError(201, "ExpressionValue");
			}
		}
    }
    
    @Override
    public Map<String, Object>  describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<>();

        switch (opType) {
	        case 1: {
	            result.put("opType", "VALUE");
	            result.put("value", valueDataToString());
	            result.put("type", dataType.getNameString());
	            return result;
	        }
	        default: {
	            throw com.alvitra.ds.error.Error.runtimeError(201, "ExpressionValue");
	        }
        }
    }

    @Override
    public String describe(Session session, int blanks) {

        StringBuffer sb = new StringBuffer(64);
        sb.append('\n');

        for (int i = 0; i < blanks; i++) {
            sb.append(' ');
        }

        switch (opType) {
            case 1: {
                sb.append("VALUE = ").append(valueDataToString());
                sb.append(", TYPE = ").append(dataType.getNameString());
                return sb.toString();
            }
            default: {
                throw com.alvitra.ds.error.Error.runtimeError(201, "ExpressionValue");
            }
        }
    }
    @Override
    public Object getValue(Session session, Type type) {
    	Object o = getValue(session);
        // Compares Type instances by reference: the same instance returns the built collection as
        // is, otherwise it is converted from this node's dataType to the requested type.
        if (dataType == type) {
            return o;
        }

        Object result = type.convertToType(session, o, dataType);

        return result;
    }
    @Override
    public Object getValue(Session session) {
    	if (valueData == null) {
    		return null;
    	}
    	// A new Aspects is built on each call. For example, entries ["a", expr] where expr
    	// evaluates to a wrapped X give Aspects [a, X].
    	Aspects result = new Aspects();
    	for (Object value : (List<Object>) valueData) {
    		if (value instanceof Expression) {
    			value = ((Expression) value).getValue(session);
    		}
    		result.add(OtherTypeWrapper.unwrap(value));
    	}
    	return result;
    }
    
    /**
     * Renders the elements as aspects text; column references become "@" plus the column name.
     */
    private String valueDataToString() {
    	// The column check comes first so column entries are never rendered through getSQL. For
    	// example, entries "a", column c and another expression give "a", "@c" and that
    	// expression's SQL text before formatting.
    	Aspects result = new Aspects();
        for (Object value : (List<Object>) valueData) {
        	if (value instanceof ExpressionColumn) {
        		value = "@" + ((ExpressionColumn)value).getColumnName();
        	} else if (value instanceof Expression) {
        		value = ((Expression) value).getSQL();
        	}
        	result.add(OtherTypeWrapper.unwrap(value));
        }
        return FacetsUtils.aspectsToString(result);
	}
    
}
