/*
 * Holds a literal value and its type, both fixed at construction; it has no child nodes, getValue
 * returns the stored value and resolveTypes does nothing.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

/**
 * A literal value of a given type.
 */
public class ExpressionValue extends Expression {

    public ExpressionValue(Object value, Type datatype) {

        super(OpTypes.VALUE);

        nodes     = Expression.emptyArray;
        dataType  = datatype;
        valueData = value;
    }

    public Object getValue(Session session) {
        return valueData;
    }

    public void resolveTypes(Session session, Expression parent) {}
}
