/*
 * Implements the "=" operator of the trigger expression language: the left operand must be an
 * assignable expression, and the right operand's value and type are written into it. Checks run in
 * stages. Argument validation rejects targets that cannot be assigned and gives final variables
 * their constant value up front. In complete mode, validate pre-fills a variable that is assigned
 * from a single-constant lookup. Compile checks that the right type converts to the left type and
 * may narrow the variable's type. At run time evaluate reads the left target, then the right
 * value, writes the value and returns the target accessor.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.Trace;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.ConstantExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionArgumentsException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.VariableAccessorExpression;
import com.alvitra.sef.evtrigger.function.expression.function.SysFunctionsUnit;
import com.alvitra.sef.evtrigger.function.fields.FunctionUnitAccessorExpression;
import com.alvitra.sef.evtrigger.function.statement.Variable;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.util.Stack;

public class AssignmentOperationExpression extends AbstractBinaryOperationExpression {
    /**
     * Used only when the target is a Variable, as the extra argument of its four-argument
     * assignValue. It is false unless the setter is called, and other accessor kinds never see it.
     */
    private boolean initializationAssignment;

    public AssignmentOperationExpression() {
        super("=", Priority.PRIORITY0, true);
    }

    /**
     * Builds "variable = expression" directly: the variable is wrapped in an accessor that records
     * the given source position, and the operands are pushed variable first, then expression,
     * before being handed to setArguments.
     */
    public AssignmentOperationExpression(Variable v, AbstractExpression e, int position) {
        super("=", Priority.PRIORITY0, true);
        VariableAccessorExpression ve = VariableAccessorExpression.create(v);
        ve.setBeginPosition(position);
        Stack<AbstractExpression> args = new Stack<AbstractExpression>();
        args.push(ve);
        args.push(e);
        try {
            setArguments(args);
        } catch (ExpressionArgumentsException ignored) {
            ignored.printStackTrace();
        }
    }

    public void setInitializationAssignment(boolean initializationAssignment) {
        this.initializationAssignment = initializationAssignment;
    }

    /**
     * The left target is evaluated before the right value, so side effects in the left operand
     * happen first. The right accessor is then read once for its value and once for its type.
     */
    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
        try {
            // A constant on the left is evaluated and returned as it is: nothing is assigned and
            // the right operand is never evaluated.
            if (arguments[0] instanceof ConstantExpression)
                return arguments[0].evaluate(context);
            ValueAccessor leftValue = arguments[0].evaluate(context);
            ValueAccessor rightValue = arguments[1].evaluate(context);
            // Variables get the four-argument assignValue carrying initializationAssignment; any
            // other accessor gets the plain three-argument form.
            if (leftValue instanceof Variable)
                ((Variable) leftValue).assignValue(rightValue.getValue(context), rightValue.getType(), context, initializationAssignment);
            else
                leftValue.assignValue(rightValue.getValue(context), rightValue.getType(), context);
            // The result is the left accessor itself, not the right value, so the expression's
            // value is read from the target after the write.
            return leftValue;
        } catch (ValueConversionException vce) {
            throw new ExpressionExecutionException(vce.getMessage(), this, vce);
        }
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult result1, Expression.ValueTypeResult result2, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        throw new ExpressionExecutionException("onEvaluateResult method is not allowed in AssignmentOperationExpression.", this);
    }

    @Override
    protected void onValidateArguments() throws ExpressionArgumentsException {
        // Any left operand that cannot be assigned is rejected before the final-variable checks
        // run.
        if (!(arguments[0] instanceof AssignableExpression))
            throw new ExpressionArgumentsException("Assignment operation expects two arguments, and first should be a variable.", arguments[0]);

        if (arguments[0] instanceof VariableAccessorExpression) {
            Variable var = ((VariableAccessorExpression) arguments[0]).getVariable();
            // A final variable gets its value here, during argument validation and with a null
            // context, so the value exists before any evaluation. A non-constant right side or an
            // already initialized variable is rejected first, and any failure of the evaluation or
            // the write becomes an argument error.
            if (var.isFinal()) {
                if (!(arguments[1] instanceof ConstantExpression))
                    throw new ExpressionArgumentsException("Final variable can be initialized with constant only.", arguments[0]);
                if (var.isInitialized())
                    throw new ExpressionArgumentsException("Final variable can be initialized only once.", arguments[0]);
                try {
                    Expression.ValueTypeResult vtr = arguments[1].evaluateValueType(null);
                    var.assignValue(vtr.value, vtr.type, null);
                } catch (Exception e) {
                    throw new ExpressionArgumentsException(e.getMessage(), this);
                }
            }
        }
    }

    @Override
    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
        super.validate(context);
        // In complete mode, a variable assigned from a lookup call with one constant argument is
        // filled in during validation, using a null context, so later checks can see its value. A
        // conversion failure is only logged, and validation continues.
        if (context.isCompleteMode() && arguments.length > 1 && arguments[0] instanceof VariableAccessorExpression &&
                arguments[1] != null && arguments[1] instanceof SysFunctionsUnit.LookupFunction) {
            SysFunctionsUnit.LookupFunction lf = (SysFunctionsUnit.LookupFunction) arguments[1];
            if (lf.getArguments() != null && lf.getArguments().size() == 1 &&
                    lf.getArguments().get(0) != null && lf.getArguments().get(0) instanceof ConstantExpression) {
                // only constant argument is supported because there is no variable data in Validation mode.
                Variable var = ((VariableAccessorExpression) arguments[0]).getVariable();
                Expression.ValueTypeResult vtr = lf.evaluateValueType(null);
                try {
                    var.assignValue(vtr.value, vtr.type, null);
                } catch (ValueConversionException vce) {
                    Trace.logException(this, vce, true);
                }
            }
        }
    }

    @Override
    protected void onValidate(Type<?> leftArgType, Type<?> rightArgType) throws ExpressionExecutionException, TypeConversionException {
        leftArgType.canConvert(rightArgType);
    }

    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
        super.onCompile(context);
        try {
            // This is the same convertibility check as onValidate, run after the base compile,
            // with the type error wrapped as an execution error tied to this expression.
            arguments[0].getResultType().canConvert(arguments[1].getResultType());
        } catch (TypeConversionException tce) {
            throw new ExpressionExecutionException(tce.getMessage(), this, tce);
        }
        // When the right side is a function-unit accessor and the left is a variable accessor, the
        // right side may offer a narrower type than the variable's current one. The variable is
        // narrowed only when that type is non-null and is not the very same type object.
        if (arguments[1] instanceof FunctionUnitAccessorExpression && arguments[0] instanceof VariableAccessorExpression.VariableAccessorExpressionImpl) {
            Type<?> narrowedType = ((FunctionUnitAccessorExpression) arguments[1]).narrowTypeFor(arguments[0].getResultType(), context);
            if (narrowedType != null && narrowedType != arguments[0].getResultType())
                ((VariableAccessorExpression.VariableAccessorExpressionImpl) arguments[0]).getVariable().narrowResultType(narrowedType);
        }

        return this;
    }

}
