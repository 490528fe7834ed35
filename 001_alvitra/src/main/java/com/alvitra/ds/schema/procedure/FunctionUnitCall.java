/*
 * Wraps a call to a unit function as an expression. The entry given to the constructor supplies
 * the parameter list used for parsing, the return type, the result and the name printed back as
 * SQL. Type resolution first resolves the argument nodes and then asks the entry for a return
 * type. Evaluation converts each argument value to Java form, hands the values to the entry and
 * converts its result back with this expression's data type. resolveTypes therefore has to run
 * before getValue, because getValue reads dataType.
 */
package com.alvitra.ds.schema.procedure;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.event.FunctionUnitEntry;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

public class FunctionUnitCall extends FunctionCustom {

    FunctionUnitEntry entry;

    public FunctionUnitCall(FunctionUnitEntry entry) {

        // function id of unit function calls
        super(173);

        this.entry = entry;
        // The entry's parameters become the parse list, so the arguments accepted for this call
        // come from the entry.
        this.parseList = entry.getParameters();
    }

    public void resolveTypes(Session session, Expression parent) {

        // The child nodes are resolved first so that each has its data type set before the entry
        // derives the return type from them.
        for (int i=0;i<nodes.length;i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        Type returnType = entry.resolveReturnDataType(session, nodes);
        // A null return type leaves dataType as it was, so the entry can decline to set a type.
        if (returnType != null) {
            this.dataType = returnType;
        }
    }

    public Object getValue(Session session) {
        // Every argument is evaluated through getArgs before the entry runs, and the raw nodes are
        // passed as well.
        return dataType.convertJavaToSQL(session, entry.getResult(session, this, getArgs(session), nodes));
    }

    public Object[] getArgs(Session session) {
        Object[] args = new Object[nodes.length];

        try {
            // Null nodes are skipped without using a slot, so the values are packed to the front
            // and any trailing slots stay null. For example, nodes [a, null, b] give args [a', b',
            // null].
            int counter = -1;
            for (Expression curr : nodes) {
                if (curr != null) {
                    // Arrays, and nodes with no data type, pass their SQL value through without
                    // conversion.
                    if (curr.getDataType() != null && !curr.getDataType().isArrayType()) {
                        args[++counter] = curr.getDataType().convertSQLToJava(session, curr.getValue(session));
                    } else {
                        args[++counter] = curr.getValue(session);
                    }
                    // The value is unwrapped after conversion, so the entry receives the inner
                    // object rather than the wrapper.
                    args[counter] = OtherTypeWrapper.unwrap(args[counter]);
                }
            }
            return args;
        } catch(Exception ex) {
            // Any failure during evaluation or conversion is logged and then rethrown as a
            // DataspaceException that wraps the original.
            Trace.logException(this, ex, false);
            throw new DataspaceException(ex);
        }
    }

    public String getSQL() {

        // Null nodes are omitted, and a comma goes only between present arguments; for example,
        // nodes [a, null, b] print as name(a,b).
        StringBuffer buf = new StringBuffer(entry.getName());
        buf.append('(');
        boolean first = true;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                if (!first) {
                    buf.append(",");
                } else {
                    first = false;
                }
                buf.append(nodes[i].getSQL());
            }
        }
        buf.append(')');
        return buf.toString();
    }

    public FunctionUnitEntry getEntry() {
        return entry;
    }
}
