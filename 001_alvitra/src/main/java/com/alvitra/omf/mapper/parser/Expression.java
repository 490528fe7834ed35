/*
 * Represents one node of a mapping-rule expression tree and evaluates it against a
 * SemanticMapperContext. Each node holds a type and an ordered list of operands, and each operand
 * is either a nested Expression or a literal object. evaluate first turns every operand into a
 * value, recursing into nested nodes, and stores the results in params. It then picks the branch
 * for the node's type: return a value, concatenate, test a range or domain constraint looked up in
 * the context, test for null, or compare two operands. Ordering comparisons and numeric equality
 * use a NumberHelper chosen by the runtime class of the left operand.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.RangeConstraint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Expression {
    
    /**
     * The toString overrides supply the operator text that Expression.toString puts between two
     * operands, e.g. GREATER_THAN prints ">". Constants without an override print their enum name.
     * SPATH, FOREACH, QUERY, FUNCTION and SPATH_SEQUENCE have no case in Expression.evaluate and
     * fall to its final return null.
     */
    public enum ExpressionType {
        VALUE,
        STRING_VALUE,
        CONCAT {
            @Override
            public String toString() {
                return "concat";
            }
        },
        SPATH,
        FOREACH,
        IN_DOMAIN {
            @Override
            public String toString() {
                return "in domain";
            }
        },
        IN_RANGE {
            @Override
            public String toString() {
                return "in range";
            }
        },
        IS_NULL {
            @Override
            public String toString() {
                return "is null";
            }
        },
        IS_NOT_NULL {
            @Override
            public String toString() {
                return "is not null";
            }
        },
        QUERY,
        FUNCTION,
        SPATH_SEQUENCE,
        GREATER_THAN {
            @Override
            public String toString() {
                return ">";
            }
        },
        LESS_THAN {
            @Override
            public String toString() {
                return "<";
            }
        },
        EQUALS {
            @Override
            public String toString() {
                return "==";
            }
        },
        NOT_EQUALS {
            @Override
            public String toString() {
                return "!=";
            }
        },
        GREATER_OR_EQUALS_THAN {
            @Override
            public String toString() {
                return ">=";
            }
        },
        LESS_OR_EQUALS_THAN {
            @Override
            public String toString() {
                return "<=";                
            }
        }
    }
    
    /**
     * Selects the branch taken in evaluate and the format used by toString.
     */
    ExpressionType type;
    /**
     * Operands in order of addition, unevaluated; binary kinds read the left operand at index 0
     * and the right one at index 1.
     */
    List<Object> exprs = new ArrayList<Object>();
    /**
     * Operand values, index-aligned with exprs; evaluateParams rebuilds this list, so it reflects
     * the most recent evaluation.
     */
    List<Object> params = new ArrayList<Object>();
    
    Expression(ExpressionType type) {
        this.type = type;
    }
        
    /**
     * Appends to the end, so callers must add the left operand before the right one.
     */
    void addExpr(Object param) {
        this.exprs.add(param);
    }
    
    void evaluateParams(SemanticMapperContext ctx) throws SemanticMapperException {
        // A new list on each call keeps values from an earlier evaluation from mixing in; add(i,
        // ...) with i equal to the current size acts as an append.
        params = new ArrayList<Object>(exprs.size());
        for (int i = 0; i < exprs.size(); i++) {
            if (exprs.get(i) instanceof Expression) {
                params.add(i, ((Expression)exprs.get(i)).evaluate(ctx));
            } else {
                params.add(i, exprs.get(i));
            }
        }
    }
    
    /**
     * Like evaluateParams, but a String result from a STRING_VALUE, CONCAT, SPATH or FUNCTION
     * child is wrapped in single quotes, e.g. abc becomes 'abc'. Non-String results and literal
     * entries pass through unchanged. Unlike evaluateParams, it adds to the existing params list
     * instead of creating a new one.
     */
    void evaluateParamsForFunction(SemanticMapperContext ctx) throws SemanticMapperException {
        for (int i = 0; i < exprs.size(); i++) {
            if (exprs.get(i) instanceof Expression) {
                Object expressionValue = ((Expression)exprs.get(i)).evaluate(ctx);
                if (((Expression)exprs.get(i)).type == ExpressionType.STRING_VALUE &&
                    expressionValue instanceof String) {
                    expressionValue = "'" + expressionValue + "'";
                } else if (((Expression)exprs.get(i)).type == ExpressionType.CONCAT &&
                           expressionValue instanceof String) {
                    expressionValue = "'" + expressionValue + "'";
                } else if (((Expression)exprs.get(i)).type == ExpressionType.SPATH &&
                           expressionValue instanceof String) {
                    expressionValue = "'" + expressionValue + "'";
                } else if (((Expression)exprs.get(i)).type == ExpressionType.FUNCTION &&
                           expressionValue instanceof String) {
                    expressionValue = "'" + expressionValue + "'";
                }
                params.add(i, expressionValue);
            } else {
                params.add(i, exprs.get(i));
            }
        }
    }
    
    /**
     * Evaluates all operands first, so nested expressions are computed bottom-up before this
     * node's own operation runs.
     */
    Object evaluate(SemanticMapperContext ctx) throws SemanticMapperException {
        this.evaluateParams(ctx);
        switch (this.type) {
            case VALUE:
            // Both kinds return the first operand value exactly as stored, with no quoting or
            // conversion.
            case STRING_VALUE: {
                return this.params.get(0);
            }
            // A null operand contributes the text "null", so operands "a", null and 5 yield
            // "anull5".
            case CONCAT: {
                StringBuilder buffer = new StringBuilder();
                for (Object param : this.params) {
                    if (param != null) {
                        buffer.append(param.toString());
                    } else {
                        buffer.append("null");
                    }
                }
                return buffer.toString();
            }
            // params[0] is the value to test and params[1] is the range name looked up in the
            // context. Only Number or Date values reach the constraint. Any exception, including
            // the unknown-range one and a ClassCastException when the name is not a String, is
            // rethrown with code 3013 and an "Unable to evaluate" prefix.
            case IN_RANGE: {
                try {
                    if (this.params.get(0) instanceof Number || this.params.get(0) instanceof Date) {
                        RangeConstraint constraint = ctx.getRangeConstraint((String)this.params.get(1));
                        if (constraint == null) { 
                            throw new SemanticMapperException(3013,
                                    "Unknown range '" + this.params.get(1) + "' specified in the mapping rule.");
                        }
                        return constraint.matchesValue(this.params.get(0)) ? Boolean.TRUE : Boolean.FALSE;
                    }
                } catch (Exception error) {
                    throw new SemanticMapperException(3013,
                            "Unable to evaluate 'in range' expression. " + error.getMessage());
                }
            }
            case IS_NULL: {
                if (this.params.get(0) == null) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
            case IS_NOT_NULL: {
                if (this.params.get(0) != null) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
            // Ordering comparisons delegate to the comparator chosen from the left operand's
            // class. With a FloatHelper, for example, both operands go through checkValue, so
            // Float 2.5 > String "1" compares 2.5f with 1.0f and returns true.
            case GREATER_THAN: {
                // The null check comes before getClass, which would throw a NullPointerException
                // on a null left operand.
                if (this.params.get(0) == null || this.params.get(1) == null)
                    ctx.raiseError("NULL operands for '>' expression.");
                NumberHelper<?> comparator = NumberHelper.getComparator(ctx, this.params.get(0).getClass());
                if (comparator != null)
                    return comparator.compare(this.params.get(0), this.params.get(1)) > 0;
                else
                    ctx.raiseError("Incompatible operands for '>' expression.");
            }
            case GREATER_OR_EQUALS_THAN: {
                if (this.params.get(0) == null || this.params.get(1) == null)
                    ctx.raiseError("NULL operands for '>=' expression.");
                NumberHelper<?> comparator = NumberHelper.getComparator(ctx, this.params.get(0).getClass());
                if (comparator != null)
                    return comparator.compare(this.params.get(0), this.params.get(1)) >= 0;
                else
                    ctx.raiseError("Incompatible operands for '>=' expression.");
            }
            case LESS_THAN: {
                if (this.params.get(0) == null || this.params.get(1) == null)
                    ctx.raiseError("NULL operands for '<' expression.");
                NumberHelper<?> comparator = NumberHelper.getComparator(ctx, this.params.get(0).getClass());
                if (comparator != null)
                    return comparator.compare(this.params.get(0), this.params.get(1)) < 0;
                else
                    ctx.raiseError("Incompatible operands for '<' expression.");
            }
            case LESS_OR_EQUALS_THAN: {
                if (this.params.get(0) == null || this.params.get(1) == null)
                    ctx.raiseError("NULL operands for '<=' expression.");
                NumberHelper<?> comparator = NumberHelper.getComparator(ctx, this.params.get(0).getClass());
                if (comparator != null)
                    return comparator.compare(this.params.get(0), this.params.get(1)) <= 0;
                else
                    ctx.raiseError("Incompatible operands for '<=' expression.");
            }
            // Numeric comparison is used only when both operands are non-null and the left one is
            // a Number. Otherwise, two Strings are compared with String.equals, a single null is
            // compared through equals on the non-null side, and two nulls go to raiseError. So
            // Integer 1 == String "1" goes to the comparator, while String "1" == Integer 1 uses
            // equals and gives false.
            case EQUALS: {
                if (this.params.get(0) == null || this.params.get(1) == null ||
                    !(this.params.get(0) instanceof Number)) {
                    if (params.get(0) instanceof String && params.get(1) instanceof String) {
                        return ((String)this.params.get(0)).equals((String)this.params.get(1));
                    } else {
                        if (this.params.get(0) != null) {
                            return this.params.get(0).equals(this.params.get(1));
                        } else if (this.params.get(1) != null) {
                            return this.params.get(1).equals(this.params.get(0));
                        } else {
                            ctx.raiseError("Incompatible operands for '==' expression.");
                        }
                    }
                } else {
                    NumberHelper<?> comparator = NumberHelper.getComparator(ctx, this.params.get(0).getClass());
                    if (comparator != null)
                        return comparator.compare(this.params.get(0), this.params.get(1)) == 0;
                    else
                        ctx.raiseError("Incompatible operands for '==' expression.");
                }
            }
            // Follows the same case selection as EQUALS, with each result negated.
            case NOT_EQUALS: {
                if (this.params.get(0) == null || this.params.get(1) == null ||
                    !(this.params.get(0) instanceof Number)) {
                    if (params.get(0) instanceof String && params.get(1) instanceof String) {
                        return !((String)this.params.get(0)).equals((String)this.params.get(1));
                    } else {
                        if (this.params.get(0) != null) {
                            return  !this.params.get(0).equals(this.params.get(1));
                        } else if (this.params.get(1) != null) {
                            return !this.params.get(1).equals(this.params.get(0));
                        } else {
                            ctx.raiseError("Incompatible operands for '!=' expression.");
                        }
                    }
                } else {
                    NumberHelper<?> comparator = NumberHelper.getComparator(ctx, this.params.get(0).getClass());
                    if (comparator != null)
                        return comparator.compare(this.params.get(0), this.params.get(1)) != 0;
                    else
                        ctx.raiseError("Incompatible operands for '!=' expression.");
                }
            }
            // Unlike IN_RANGE, any value type is passed to the domain constraint; params[1] must
            // be the domain name as a String.
            case IN_DOMAIN: {
                try {
                    DomainConstraint constraint = ctx.getDomainConstraint((String)this.params.get(1));
                    if (constraint == null) { 
                        throw new SemanticMapperException(3013,
                                "Unknown domain '" + this.params.get(1) + "' specified in the mapping rule.");                       
                    }
                    return constraint.matchesValue(this.params.get(0)) ? Boolean.TRUE : Boolean.FALSE;
                } catch (Exception error) {
                    throw new SemanticMapperException(3013,
                            "Unable to evaluate 'in domain' expression. " + error.getMessage());
                }
            }
        }
        // Reached by types that have no case in the switch.
        return null;
    }

    public ExpressionType getType() {
        return type;
    }

    public List<Object> getExprs() {
        return exprs;
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Uses exprs rather than params, so it shows the unevaluated operands. Exactly two
        // operands render as infix text: 5 and x under GREATER_THAN give "5 > x". With any other
        // count, VALUE prints its operand, STRING_VALUE prints it in single quotes, and every
        // other type prints only its type text.
        if (this.exprs.size() == 2) {
            return this.exprs.get(0).toString() + " " + 
                    this.type.toString() + " " + 
                    this.exprs.get(1).toString();            
        } else {
            switch (this.type) {
                case VALUE: return this.exprs.get(0).toString();
                case STRING_VALUE: return "'" + this.exprs.get(0).toString() + "'";
                default: return this.type.toString();
            }
        }
    }
}
