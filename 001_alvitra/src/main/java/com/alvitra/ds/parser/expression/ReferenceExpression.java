package com.alvitra.ds.parser.expression;

import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.session.Session;

/**
 * Expression implementation for value references.<p>
 *
 * Expression implementation for reference to another expression. The
 * original expression sets the value of this expression when it is
 * evaluated; the value is consumed by the next call to getValue().<p>
 */
public class ReferenceExpression extends Expression {

    private final ExpressionOp expression;
    private Object              value;
    private boolean             valueSet;

    public ReferenceExpression(ExpressionOp expression) {

        super(1);
        this.expression     = expression;
        this.dataType       = expression.dataType;
        metaResultObject = this.expression.metaResultObject;
        this.expression.addReferenceExpression(this);
    }
    // no need for additional operations as value is set from original expression
    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {
        
        dataType = expression.dataType;
        metaResultObject = this.expression.metaResultObject;
        return unresolvedSet;
    }

    public void resolveTypes(Session session, Expression parent) {
        dataType = expression.dataType;
        metaResultObject = this.expression.metaResultObject;
    }

    public Object getValue(Session session) {
        if (!valueSet) {
            expression.getValue(session);
        }

        if (valueSet) {
            try {
                return this.value;
            } finally {
                this.value = null;
                this.valueSet = false;
            }
        }

        return null;
    }

    public String getSQL() {
        return "VALUE_REFERENCE(" + this.expression.getSQL() + ")";
    }

    public void setValue(Object value) {
        this.value = value;
        this.valueSet = true;
    }

}
