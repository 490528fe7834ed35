/*
 * Stands in for a function parameter whose value is supplied only at execution time. At that point
 * it reads position pos from the session's futureParams. The SQL and description methods delegate
 * to the source expression given at construction, whose data type is also copied. When
 * futureParams is absent, evaluation yields null.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.util.Map;

@SuppressWarnings({"squid:S1448", "squid:S1200"})
public class ExpressionFutureFunctionParam extends Expression {

    // Key used to look up the runtime value in futureParams.
    int pos;

    public ExpressionFutureFunctionParam(Expression source, int pos) {
        super(1);

        this.nodes = new Expression[]{source};
        // The data type is fixed from the source when constructed; later changes to the source's
        // type are not picked up.
        this.dataType = source.dataType;
        this.pos = pos;
    }

    public byte getNullability() {
        // Always reports 2, since the actual value is unknown until runtime.
        return 2;
    }

    public String getSQL() {
        // The constructor always sets one node, so the error branch is reached only if nodes is
        // replaced later.
        if(this.nodes != null && nodes.length > 0){
            return nodes[0].getSQL();
        }else{
            throw com.alvitra.ds.error.Error.runtimeError(201,
                    "ExpressionFutureFunctionParam");
        }
    }

    public Map<String, Object> describeJson(Session session) {
        if(this.nodes != null && nodes.length > 0){
            return nodes[0].describeJson(session);
        }else{
            throw com.alvitra.ds.error.Error.runtimeError(201,
                    "ExpressionFutureFunctionParam");
        }
    }

    public String describe(Session session, int blanks) {
        if(this.nodes != null && nodes.length > 0){
            return nodes[0].describe(session, blanks);
        }else{
            throw com.alvitra.ds.error.Error.runtimeError(201,
                    "ExpressionFutureFunctionParam");
        }
    }

    public Object getValue(Session session, Type type) {

        Object temp = null;
        if(session.sessionContext.futureParams != null){
            temp = session.sessionContext.futureParams.get(this.pos);
        }

        // Conversion is skipped for a null value and when the requested type is this expression's
        // own type object.
        if (this.dataType != type && temp != null) {
            return type.convertToType(session, temp, this.dataType);
        }

        return temp;

    }

    public Object getValue(Session session) {
        if(session.sessionContext.futureParams != null){
            return session.sessionContext.futureParams.get(this.pos);
        }else{
            return null;
        }
    }

}
