/*
 * Parses a parameter with the base parser and, for literal values, requires a decimal long inside
 * an inclusive range, rewinding the parser and throwing on failure.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class LongParameter extends AbstractParameter<LongParameter> {
    /**
     * With the default full long range, only text that parseLong refuses is rejected.
     */
    private long min = Long.MIN_VALUE;
    private long max = Long.MAX_VALUE;

    public LongParameter(String name) {
        super(name);
    }

    protected LongParameter(String name, Character startDelimiter, Character endDelimiter) {
        super(name, startDelimiter, endDelimiter);
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        StatementParameterValue parameter = super.parse(statement, parser);
        // Dataspace references skip the numeric checks.
        if (parameter != null && !parameter.isDataspaceReference()) {
            long value = 0;
            try {
                // Text beyond the long limits, such as "9223372036854775808", makes parseLong
                // throw and is reported here.
                value = Long.parseLong(parameter.getValue());
            } catch (Exception e) {
                // Rewinds to the saved position so the failed parameter consumes no input.
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Long parameter value '" + parameter.getValue() + "'", getSyntax(true), parser.getProcessedScript());
            }
            // The bounds are inclusive: with setRange(0, 10), "10" passes and "11" fails.
            if (value < this.min || value > this.max) {
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Long parameter value '" + parameter.getValue() + "' is out of range [" + this.min + ", " + this.max + "]", getSyntax(true), parser.getProcessedScript());
            }
        }
        return parameter;
    }

    public LongParameter setRange(long min, long max) {
        this.min = min;
        this.max = max;
        return this;
    }
}
