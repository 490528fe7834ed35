package com.alvitra.lib.selector;

import java.util.Set;

public abstract class UnarySelectorExpression extends SelectorExpression {

    /**
     * Create expression for conversion to boolean.
     * @param operand Operand.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_ConversionToBoolean(
            SelectorExpression operand) {
        return new UnarySelectorExpression_ConversionToBoolean(operand);
    }

    /**
     * Create expression for unary minus.
     * @param operand Operand.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_Minus(
            SelectorExpression operand) {
        return new UnarySelectorExpression_Minus(operand);
    }

    /**
     * Create expression for logical 'NOT'.
     * @param operand Operand.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_NOT(
            SelectorExpression operand) {
        return new UnarySelectorExpression_NOT(operand);
    }

    /**
     * Create expression for 'IN' operator.
     * @param operand Operand.
     * @param isNOT Is it 'NOT IN'?
     * @param values String values list.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_IN(
            SelectorExpression operand, boolean isNOT, Set<Object> values) {
        return new UnarySelectorExpression_IN(operand, isNOT, values);
    }

    /**
     * Create expression for 'IN' operator with external in-values.
     * @param operand Operand.
     * @param isNOT Is it 'NOT IN'?
     * @param inValues External in-values.
     * @param constraintName Constraint name.
     * @param isDomain Is it domain?
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_IN(
            SelectorExpression operand, boolean isNOT,
            SelectorInValues inValues, String constraintName, boolean
                    isDomain) {
        return new UnarySelectorExpression_IN(
                operand, isNOT, inValues, constraintName, isDomain);
    }

    /**
     * Create expression for 'LIKE' operator.
     * @param operand Operand.
     * @param literal Pattern literal.
     * @param escapeStr Escape character.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_LIKE(
            SelectorExpression operand, String literal, String escapeStr) {
        // Checks that the escape string is a single character before it is unboxed below; a null
        // string means no escape character.
        if (escapeStr != null && escapeStr.length() != 1)
            throw new RuntimeException("ESCAPE string literal can have only " +
                    "one character.");

        return new UnarySelectorExpression_LIKE(
                operand, literal, escapeStr != null
                ? escapeStr.charAt(0) : null);
    }

    /**
     * Create expression for 'NOT LIKE' operator.
     * @param operand Operand.
     * @param literal Pattern literal.
     * @param escapeStr Escape character.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_NOT_LIKE(
            SelectorExpression operand, String literal, String escapeStr) {
        // NOT LIKE is built as NOT over LIKE, so a null LIKE result stays null.
        return createExpression_NOT(
                createExpression_LIKE(operand, literal, escapeStr));
    }

    /**
     * Create expression for 'MATCHES' operator.
     * @param operand Operand.
     * @param literal Pattern literal.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_MATCHES(
            SelectorExpression operand, String literal) {
        return new UnarySelectorExpression_MATCHES(operand, literal);
    }

    /**
     * Create expression for 'NOT MATCHES' operator.
     * @param operand Operand.
     * @param literal Pattern literal.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_NOT_MATCHES(
            SelectorExpression operand, String literal) {
        // NOT MATCHES is built as NOT over MATCHES in the same way as NOT LIKE.
        return createExpression_NOT(
                createExpression_MATCHES(operand, literal));
    }

    /**
     * Create EXISTS expression.
     * @param operand Operand expression. Supposed to be VariableSelectorExpression.
     * @return Selector expression.
     */
    public static SelectorExpression createExpression_Exists(SelectorExpression operand) {
        // Any operand other than a VariableSelectorExpression makes EXISTS evaluate to false.
        return new UnarySelectorExpression_EXISTS(operand);
    }

    // protected members and methods
    protected SelectorExpression operand;

    /**
     * Constructor.
     * @param operand Operand.
     */
    UnarySelectorExpression(SelectorExpression operand) {
        // Subclasses read this operand on every evaluation.
        this.operand = operand;
    }

    /**
     * Get operator string.
     * @return Operator string.
     */
    protected abstract String getOperator();

    @Override
    public String toString() {
        // For example, NOT over operand x prints as "NOT x"; Minus overrides this to drop the
        // space.
        return getOperator() + " " + operand;
    }
}
