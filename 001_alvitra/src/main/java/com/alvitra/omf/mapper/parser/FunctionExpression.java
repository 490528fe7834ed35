/*
 * Expression node for one function call. parse hands the parser to the bound Function, which adds
 * argument expressions to this node. evaluate first computes the params, using
 * evaluateParamsForFunction when the function is a DataspaceFunction and evaluateParams otherwise,
 * and then calls invoke, which reads the computed values from params.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.sdo.excp.ValidationException;

public class FunctionExpression extends Expression {
    Function function;
    
    FunctionExpression(Function function) {
        super(ExpressionType.FUNCTION);
        this.function = function;
    }

    @Override
    Object evaluate(SemanticMapperContext ctx) throws SemanticMapperException {
        if (function instanceof DataspaceFunction) {
            evaluateParamsForFunction(ctx);
        } else {
            evaluateParams(ctx);
        }
        return function.invoke(ctx, this);
    }
    
    void parse(Parser parser, SemanticMapperContext ctx) throws ValidationException {
        function.parse(parser, ctx, this);
    }
    
    @Override
    public String toString() {
        return function.toString();
    }
}
