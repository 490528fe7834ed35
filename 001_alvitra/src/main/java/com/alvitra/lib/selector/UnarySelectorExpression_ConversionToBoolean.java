package com.alvitra.lib.selector;

/**
 * Turns the value of an operand that stands where a condition is expected, such as a bare
 * variable, into a Boolean.
 */
class UnarySelectorExpression_ConversionToBoolean extends UnarySelectorExpression {

    UnarySelectorExpression_ConversionToBoolean(SelectorExpression operand) {
        super(operand);
    }

    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        Object op = operand.evaluate(srcObj);
        if (op instanceof Boolean)
            return op;
        // The strings "true" and "false" are converted in any case; any other value, including
        // null, is unknown.
        if (op instanceof String) {
            if ("true".equalsIgnoreCase((String)op))
                return true;
            if ("false".equalsIgnoreCase((String)op))
                return false;
        }
        return null;
    }

    @Override
    protected String getOperator() {
        return "";
    }

    @Override
    public String toString() {
        // The conversion is implicit in the selector text, so only the operand is printed.
        return String.valueOf(operand);
    }
}
