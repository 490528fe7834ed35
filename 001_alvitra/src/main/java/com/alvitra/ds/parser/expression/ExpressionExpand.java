/*
 * Builds an EXPAND expression from two operands that evaluate to facets collections. getValue
 * evaluates both operands, unwraps each result from OtherTypeWrapper and pairs them in a
 * FacetsExpand holder. The reported data type is always FacetsType.DEFAULT, whatever the operands
 * are. The withUnfold flag is set at construction and read through isWithUnfold.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FacetsType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"squid:S1948", "squid:S2065"})
public class ExpressionExpand extends Expression {

    // Plain holder that carries both evaluated operands together as a single value.
    public static class FacetsExpand {
        Facets left;
        Facets right;

        public FacetsExpand(Facets left, Facets right) {
            this.left = left;
            this.right = right;
        }
    }

    // Fixed at construction; getSQL and describe do not include it in their output.
    private boolean withUnfold;

    public ExpressionExpand(Expression left, Expression right, boolean withUnfold) {
        super(26);

        this.withUnfold = withUnfold;
        this.nodes      = new Expression[]{left, right};
    }

    @Override
    public Object getValue(Session session) {
        // Each call evaluates both operands again. A result that is not a Facets after unwrapping
        // causes a ClassCastException.
        return new FacetsExpand((Facets) OtherTypeWrapper.unwrap(nodes[0].getValue(session)), (Facets) OtherTypeWrapper.unwrap(nodes[1].getValue(session)));
    }

    @Override
    public String getSQL() {

        StringBuilder builder = new StringBuilder(64);

        // Renders as EXPAND(left,right) with no spaces around the comma.
        builder.append("EXPAND")
                .append("(")
                .append(nodes[0].getSQL())
                .append(",")
                .append(nodes[1].getSQL());

        builder.append(")");

        return builder.toString();
    }

    @Override
    public Map<String, Object> describeJson(Session session) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("opType", "EXPAND");
        List<Object> args = new ArrayList<Object>();
        args.add(nodes[0].describeJson(session));
        args.add(nodes[1].describeJson(session));

        result.put("args", args);

        return result;
    }

    @Override
    public String describe(Session session, int blanks) {
        StringBuilder builder = new StringBuilder(64);

        builder.append('\n');

        for (int i = 0; i < blanks; i++) {
            builder.append(' ');
        }

        builder.append("EXPAND");
        builder.append(" facets=[");
        // Nested operands are indented one space deeper than this node.
        builder.append(nodes[0].describe(session, blanks +1));
        builder.append(",");
        builder.append(nodes[1].describe(session, blanks +1));
        builder.append(']');

        return builder.toString();
    }

    @Override
    public Type getDataType() {
        return FacetsType.DEFAULT;
    }

    public boolean isWithUnfold() {
        return withUnfold;
    }
}
