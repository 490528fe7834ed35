package com.alvitra.ds.range;

import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionLogical;
import com.alvitra.ds.parser.expression.OpTypes;
import com.alvitra.ds.session.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives each range variable of a statement the part of the WHERE condition it can test: the
 * condition is split at its ANDs, and each part goes to the last range it refers to, so that it
 * is tested as soon as the rows of all its ranges are known. A part that refers to no range is
 * tested once for the statement. Parts never go before a range that is right outer joined,
 * because the ranges before it can then be null rows.
 */
public class RangeVariableResolver {

    public RangeVariable[] rangeVariables;

    Expression                       queryCondition;
    final ParserDQL.CompileContext   compileContext;

    /**
     * The part of the condition each range tests.
     */
    Expression[] whereConditions;

    /**
     * The part of the condition that refers to no range.
     */
    Expression constantCondition;

    public RangeVariableResolver(RangeVariable[] rangeVars,
                                 Expression queryCondition,
                                 ParserDQL.CompileContext compileContext) {

        this.rangeVariables = rangeVars;
        this.queryCondition = queryCondition;
        this.compileContext = compileContext;
    }

    /**
     * Splits the condition and gives the parts to the range variables; the conditions they had
     * before are replaced.
     */
    public void processConditions(Session session) {

        distribute();

        for (int i = 0; i < rangeVariables.length; i++) {
            rangeVariables[i].setWhereCondition(whereConditions[i]);
        }

        if (constantCondition != null && rangeVariables.length > 0) {
            rangeVariables[0].setWhereCondition(
                ExpressionLogical.andExpressions(constantCondition,
                                                 whereConditions[0]));

            whereConditions[0] = rangeVariables[0].getWhereCondition();
            constantCondition  = null;
        }
    }

    /**
     * The part of the condition tested on each range.
     */
    public Expression[] getWhereConditions() {

        if (whereConditions == null) {
            distribute();
        }

        return whereConditions;
    }

    /**
     * The part of the condition that refers to none of the ranges.
     */
    public Expression getConstantCondition() {

        if (whereConditions == null) {
            distribute();
        }

        return constantCondition;
    }

    void distribute() {

        whereConditions   = new Expression[rangeVariables.length];
        constantCondition = null;

        int lastRightJoin = -1;

        for (int i = 0; i < rangeVariables.length; i++) {
            if (rangeVariables[i].isRightJoin) {
                lastRightJoin = i;
            }
        }

        List<Expression> parts = new ArrayList<Expression>();

        decompose(queryCondition, parts);

        for (Expression part : parts) {
            int index = -1;

            for (int i = rangeVariables.length - 1; i >= 0; i--) {
                if (part.hasReference(rangeVariables[i])) {
                    index = i;

                    break;
                }
            }

            if (index < 0 && lastRightJoin < 0) {
                constantCondition =
                    ExpressionLogical.andExpressions(constantCondition, part);

                continue;
            }

            index = Math.max(index, lastRightJoin);

            whereConditions[index] =
                ExpressionLogical.andExpressions(whereConditions[index], part);
        }
    }

    /**
     * Adds the operands of the ANDs of the condition to the list.
     */
    static void decompose(Expression e, List<Expression> list) {

        if (e == null || e == Expression.EXPR_TRUE) {
            return;
        }

        if (e.getType() == OpTypes.AND && e instanceof ExpressionLogical) {
            decompose(e.getLeftNode(), list);
            decompose(e.getRightNode(), list);

            return;
        }

        list.add(e);
    }
}
