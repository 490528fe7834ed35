/*
 * Runs a WHILE loop: the condition is evaluated before each pass, and the optional body is
 * executed for as long as the condition allows. Break and continue travel as exceptions thrown
 * from the body: break ends the loop, and continue returns to the condition check. Validation
 * requires the condition to produce BOOLEAN. Compilation replaces the condition with its compiled
 * form, which execution then uses.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * This class is implementation of statement WHILE ( <condition> ) <statement>
 */
public class WhileStatement extends AbstractRepeatableStatement {
    private AbstractExpression condition;

    public WhileStatement(AbstractStatement parent) {
        super(Statement.StatementType.WHILE, parent);
    }

    public void setCondition(AbstractExpression condition) {
        this.condition = condition;
    }

    @Override
    protected void onExecute(TriggerFunctionContext context)
            throws ExpressionExecutionException, TriggerFunctionException {
        while (true) {
            // The condition is evaluated again on every pass, including after a continue.
            Object value = condition.evaluateValueType(context).value;
            // Only a Boolean false ends the loop; any other value, including null, runs the body.
            if (value instanceof Boolean && !(Boolean) value) {
                break;
            }
            try {
                // With no body, the loop only keeps re-evaluating the condition.
                if (repeatableBlock != null) {
                    repeatableBlock.execute(context);
                }
            } catch (TriggerFunctionBreakException e) {
                break;
            } catch (TriggerFunctionContinueException e) {
                continue;
            }
        }
    }

    @Override
    protected void onValidate(TriggerFunctionContext context)
            throws ExpressionExecutionException, TriggerFunctionException {
        condition.validate(context);
        if (repeatableBlock != null) {
            repeatableBlock.validate(context);
        }
        // Checked after both parts are validated, by identity against TypeFactory.BOOLEAN; the
        // error points at where the condition begins.
        if (condition.getResultType() != TypeFactory.BOOLEAN) {
            throw initException(new TriggerFunctionException(
                    "WHILE condition should return type BOOLEAN, but returns "
                            + condition.getResultType().getName()), condition
                    .getBeginPosition());
        }
    }

    @Override
    protected void onCompile(TriggerFunctionContext context)
            throws ExpressionExecutionException, TriggerFunctionException {
        // compile may return a different expression object, so the result is stored back for
        // execute to use.
        condition = condition.compile(context);
        if (repeatableBlock != null) {
            repeatableBlock.compile(context);
        }
    }

    @Override
    public void toString(StringBuilder sb) {
        // Without a body, the statement is printed with a closing semicolon.
        sb.append("WHILE (");
        condition.toString(sb);
        sb.append(")");
        if (repeatableBlock != null) {
            repeatableBlock.toString(sb);
        } else {
            sb.append(";\n");
        }
    }
}
