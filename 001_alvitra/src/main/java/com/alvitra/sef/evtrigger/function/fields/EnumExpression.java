/*
 * Names an enum semantic type, such as the 'Color' in 'Color.RED', so that DotOperation can
 * recognise it with instanceof and build an enum constant accessor. Compilation turns the name
 * into a semantic type and requires it to be an ENUM. The expression itself yields no value, so
 * evaluate and validate always throw.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;

public class EnumExpression extends AbstractExpression {


    private String enumTypeName;

    public EnumExpression(String enumTypeName) {
        super(Priority.PRIORITY14);
        this.enumTypeName = enumTypeName;
        // A placeholder until onCompile looks up the named semantic type.
        setResultType(
                TypeFactory.createObjectType());
    }

    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        throw new ExpressionExecutionException("evaluate method is not allowed for EnumExpression", this);
    }

    @Override
    public void validate(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        throw new ExpressionExecutionException("validate method is not allowed for EnumExpression", this);
    }

    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {

        try {
            setResultType(TypeFactory.createSemanticTypeType(enumTypeName, context));
            // A null type means no semantic type with this name exists.
            if (getResultType() == null) {
                throw new ExpressionExecutionException("Failed to load enum of type '" +
                        enumTypeName + "'. Semantic type doesn't exists.", this);
            }
            if (getResultType().getType() != Types.ENUM) {
                throw new ExpressionExecutionException("'" +
                        enumTypeName + "' is not enum.", this);
            }
            return this;
        } catch (ClassNotFoundException exception) {
            throw new ExpressionExecutionException("Failed to load object of type '" +
                    enumTypeName + "'. Cause: Type is not loaded.", this, exception);
        }
    }

    @Override
    protected void onToString(StringBuilder builder) {
        builder.append(enumTypeName);
    }
}
