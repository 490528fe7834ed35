package com.alvitra.ds.schema.procedure;

import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.Type;

/**
 * Super class for Flob manipulation functions that are able to provide raw data access in addition to their standard
 * behaviour
 */
public abstract class AbstractLazyFlobFunctionExpression {

    /**
     * Expression whose declared data type is used when the value is produced; the type can be
     * overridden through getValue(Session, Type).
     */
    protected Expression expression;
    protected String filename;
    protected String charset;

    public AbstractLazyFlobFunctionExpression(Expression expression, String filename, String charset) {
        this.expression = expression;
        this.filename = filename;
        this.charset = charset;
    }

    /**
     * Sets the target Expression type before evaluation and returns the evaluated value
     */
    public Object getValue(Session session, Type type) {
        // The target type is pushed into the wrapped expression first so the one-argument
        // evaluation below already sees it.
        expression.setDataType(session, type);
        return getValue(session);
    }

    /**
     * Returns the evaluated expression value providing the data associated with the flob type
     */
    public abstract Object getValue(Session session);

    /**
     * Returns object specifying the underlying raw data associated with the flob type.
     */
    public abstract FlobData getLazyFlobData(Session session);

}
