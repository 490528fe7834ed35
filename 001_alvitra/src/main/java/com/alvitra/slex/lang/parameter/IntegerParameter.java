/*
 * Parses a parameter with the base parser and, for literal values, requires a decimal int inside
 * an inclusive range, rewinding the parser and throwing on failure.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class IntegerParameter extends AbstractParameter<IntegerParameter> {
    /**
     * The defaults span the whole int range, so without setRange only parse failures are rejected.
     */
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;

    public IntegerParameter(String name) {
        super(name);
    }

    protected IntegerParameter(String name, Character startDelimiter, Character endDelimiter) {
        super(name, startDelimiter, endDelimiter);
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        StatementParameterValue parameter = super.parse(statement, parser);
        // Dataspace references are left unchecked.
        if (parameter != null && !parameter.isDataspaceReference()) {
            int value;
            try {
                // Any text that parseInt refuses, including values past the int limits such as
                // "2147483648", is reported as invalid.
                value = Integer.parseInt(parameter.getValue());

            } catch (Exception exception) {
                // Rewinds so the failed parameter consumes no input.
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Invalid integer parameter value '" + parameter.getValue() + "'", getSyntax(true), parser.getProcessedScript());
            }
            // The bounds are inclusive: with setRange(1, 100), "1" and "100" pass while "0" fails.
            if (value < this.min || value > this.max) {
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Integer parameter value '" + parameter.getValue() + "' is out of range [" + this.min + ", " + this.max + "]", getSyntax(true), parser.getProcessedScript());
            }
        }
        return parameter;
    }

    public IntegerParameter setRange(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }
}
