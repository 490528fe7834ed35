package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.sdo.excp.ValidationException;

import java.util.stream.Collectors;

/**
 * Represents SQL functions. In fact user defined dataspace functions.
 */
class DataspaceFunction extends Function {

    String name = null;

    DataspaceFunction(String name) {
        this.name = name;
    }

    /**
     * @see Function
     */
    @Override
    void parse(Parser parser, SemanticMapperContext ctx, FunctionExpression parent)
            throws ValidationException {
        // parse function parameters
        parser.readToken(TokenType.OPEN_BRACKET);
        parseFunctionParameters(parser, ctx, parent);
        parser.readToken(TokenType.CLOSE_BRACKET);
    }

    /**
     * Parses the function parameters.
     * 
     * @throws ValidationException
     *             Error message with explanation.
     */
    void parseFunctionParameters(Parser parser, SemanticMapperContext ctx, FunctionExpression parent)
            throws ValidationException {
        while (parser.currentToken.type != TokenType.CLOSE_BRACKET) {
            Expression temp = parser.readExpression(ctx);
            if (temp == null) {
                return;
            }
            parent.addExpr(temp);
            if (parser.currentToken.type == TokenType.COMMA) {
                parser.readToken(TokenType.COMMA);
            }
        }
    }

    /**
     * Calls the dataspace function with the rendered parameters and
     * processes the returned row set.
     * 
     * @see Function
     */
    @Override
    Object invoke(SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
        if (ctx.getDataspaceAccessor() == null) {
            throw new SemanticMapperException(3013,
                    "Unable to evaluate 'query' expression. JDBC connection is not set.");
        } else {
            try {
                String call = "call " + name + "(" + renderParameters(parent, false) + ")";
                return processRowSet(ctx.getDataspaceAccessor().executeQuery(call));
            } catch (Exception error) {
                throw new SemanticMapperException(3013,
                        "Unable to evaluate function '" + name + "' expression. " + error.getMessage());
            }
        }
    }

    /**
     * Renders a comma separated list of the parameters based on the question
     * flag. If askQuestions is true, character '?' is returned. For jdbc driver
     * with parameter placeholders.
     * 
     * @param askQuestions
     *            Boolean flag for generate parameter placeholders in query.
     */
    private String renderParameters(FunctionExpression parent, boolean askQuestions) {
        return parent.params.stream().map(p -> askQuestions ? "?" : String.valueOf(p)).collect(Collectors.joining(","));
    }

    /**
     * @see Function
     */
    @Override
    public String toString() {
        return name;
    }
}
