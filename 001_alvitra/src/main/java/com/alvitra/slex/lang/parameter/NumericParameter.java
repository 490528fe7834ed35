/*
 * Checks that a parsed parameter's text is an optional minus sign followed by digits, with no
 * limit on length, and rewinds the parser before throwing on a mismatch.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.regex.Pattern;

public class NumericParameter extends AbstractParameter<NumericParameter> {
    /**
     * Matches the whole text only: "-42" and "007" pass, while "+5", "1.0" and "-" fail.
     */
    private static Pattern NUMERIC_PATTERN = Pattern.compile("-?\\d+");

    public NumericParameter(String name) {
        super(name);
    }

    protected NumericParameter(String name, Character startDelimiter, Character endDelimiter) {
        super(name, startDelimiter, endDelimiter);
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        StatementParameterValue parameter = super.parse(statement, parser);
        // A null parameter, a null value or an empty value skips the check.
        if (parameter != null && parameter.getValue() != null && parameter.getValue().length() > 0) {
            // The digits are never converted, so values too large for any integer type, such as
            // twenty digits, still pass.
            if (!NUMERIC_PATTERN.matcher(parameter.getValue()).matches()) {
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Invalid numeric parameter value '" + parameter.getValue() + "'", getSyntax(true), parser.getProcessedScript());
            }
        }
        return parameter;
    }
}
