/*
 * Parses a parameter with the shared base parser and, for literal values, checks that the text is
 * a double whose magnitude lies within a configurable range. Any failure rewinds the parser to
 * where the parameter began and raises a validation error that carries the full syntax.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class DoubleParameter extends AbstractParameter<DoubleParameter> {
    /**
     * The default lower bound is the smallest positive double, so with the defaults any finite
     * nonzero magnitude passes.
     */
    private double min = Double.MIN_VALUE;
    private double max = Double.MAX_VALUE;

    public DoubleParameter(String name) {
        super(name);
    }

    protected DoubleParameter(String name, Character startDelimiter, Character endDelimiter) {
        super(name, startDelimiter, endDelimiter);
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        StatementParameterValue parameter = super.parse(statement, parser);
        // Dataspace references are not literals, so they skip the numeric checks.
        if (parameter != null && !parameter.isDataspaceReference()) {
            try {
                double value = Double.parseDouble(parameter.getValue());
                // The check runs on the absolute value, and zero is always accepted: with
                // setRange(1, 10), "-5" and "0" pass while "0.5" fails.
                if (value != 0 && (Math.abs(value) < this.min || Math.abs(value) > this.max)) {
                    throw new DSLParameterValidationException("Double parameter value '" + parameter.getValue() + "' is out of range [" + this.min + ", " + this.max + "]", getSyntax(true), parser.getProcessedScript());
                }
            } catch (Exception e) {
                parser.seek(startPosition);
                // The catch also receives the range error thrown above, which is rethrown
                // unchanged after the rewind rather than reported as an invalid value.
                if (e instanceof DSLParameterValidationException) throw (DSLParameterValidationException)e;
                throw new DSLParameterValidationException("Invalid double parameter value '" + parameter.getValue() + "'", getSyntax(true), parser.getProcessedScript());
            }
        }
        return parameter;
    }

    public DoubleParameter setRange(double min, double max) {
        this.min = min;
        this.max = max;
        return this;
    }

}
