/*
 * Represents a literal facets map whose values may be constants or nested expressions. Resolving
 * types and column references walks the map and delegates to each Expression value, threading the
 * unresolved set through them. getValue builds a fresh Facets on every call by evaluating the
 * expression values and unwrapping each result. The SQL, JSON and text descriptions all render
 * through valueDataToString. There, column references appear as @name and other expressions as
 * their SQL text.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.cli.ds.collection.Facets;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FacetsUtils;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExpressionFacetsValue extends Expression {

    /**
     * The map is stored as valueData and read in its own iteration order; a null map makes the
     * whole value SQL NULL.
     */
    public ExpressionFacetsValue(Map<String, Object> map, Type datatype) {
        super(1);

        nodes = Expression.emptyArray;
        dataType = datatype;
        valueData = map;

    }

    /**
     * Returns 1 when there is no map and 0 otherwise, regardless of whether entries hold null
     * values.
     */
    public byte getNullability() {
        return valueData == null ? (byte) 1
                : (byte) 0;
    }

    public void resolveTypes(Session session, Expression parent) {

        // Only Expression values need resolving; constant entries are left as they are.
        if (valueData != null) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) valueData).entrySet()) {
                Object value = entry.getValue();

                if (value instanceof Expression) {
                    ((Expression)value).resolveTypes(session, this);
                }
            }
        }
    }

    /**
     * Shorthand that searches every range variable and accepts sequences.
     */
    @Override
    public HsqlList resolveColumnReferences(Session session,
                                                     RangeVariable[] rangeVarArray,
                                                     HsqlList unresolvedSet) {
        return resolveColumnReferences(session, rangeVarArray,
                rangeVarArray.length, unresolvedSet, true);
    }

    public HsqlList resolveColumnReferences(Session session,
                                                     RangeVariable[] rangeVarArray, int rangeCount,
                                                     HsqlList unresolvedSet, boolean acceptsSequences) {
        if (valueData != null) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) valueData).entrySet()) {
                Object value = entry.getValue();

                if (value instanceof Expression) {
                    // Each nested expression receives the set returned by the previous one, so
                    // unresolved references from all entries accumulate.
                    unresolvedSet = ((Expression)value).
                            resolveColumnReferences(session, rangeVarArray, rangeCount, unresolvedSet, acceptsSequences);
                }
            }

        }

        return unresolvedSet;
    }

    public String getSQL() {
        switch (opType) {
            case 1 : {
                if (valueData == null) {
                    return "NULL";
                }

                // Any error while rendering, including one thrown by a nested getSQL, degrades to
                // the placeholder text VALUE rather than failing.
                try {
                    return valueDataToString();
                } catch (Throwable error) {
                    return "VALUE";
                }
            }
            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionValue");
        }
    }

    public Map<String, Object> describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        switch (opType) {
            case 1: {
                result.put("opType", "VALUE");
                result.put("value", valueDataToString());
                result.put("type", dataType.getNameString());

                return result;
            }

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionValue");
        }
    }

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

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionValue");
        }
    }

    /**
     * This is used to coerce the natural type of a parameter to the type needed
     * in the expression.
     */
    public Object getValue(Session session, Type type) {

        Object facets = getValue(session);

        // The types are compared by reference, so only the identical Type object skips conversion.
        if (dataType == type) {
            return facets;
        }

        return type.convertToType(session, facets, dataType);
    }

    public Object getValue(Session session) {

        if (valueData == null) return null;

        // A new Facets is built per call, so nested expressions are evaluated again each time.
        Facets facets = new Facets();

        for (Map.Entry<String, Object> entry : ((Map<String, Object>) valueData).entrySet()) {
            Object value = entry.getValue();

            if (value instanceof Expression) {
                value = ((Expression)value).getValue(session);
            }

            // Keys are copied unchanged, and each value is unwrapped before storing.
            facets.put(entry.getKey(), OtherTypeWrapper.unwrap(value));
        }

        return facets;
    }

    private String valueDataToString() {

        Facets facets = new Facets();

        for (Map.Entry<String, Object> entry : ((Map<String, Object>) valueData).entrySet()) {
            Object value = entry.getValue();

            // ExpressionColumn is checked before the general Expression case. For example, a
            // column named PRICE renders as "@PRICE" rather than as its SQL.
            if (value instanceof ExpressionColumn) {
                value = "@" + ((ExpressionColumn)value).getColumnName();
            } else if (value instanceof Expression) {
                value = ((Expression)value).getSQL();
            }

            facets.put(entry.getKey(), OtherTypeWrapper.unwrap(value));
        }

        return FacetsUtils.facetsToString(facets);
    }

}
