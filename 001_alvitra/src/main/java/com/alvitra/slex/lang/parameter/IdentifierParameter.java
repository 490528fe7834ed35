/*
 * Parses a parameter with the base parser and, when a value is present, checks it as an object
 * name, optionally accepting a lone asterisk. Characters listed as excluded delimiters are
 * replaced before the check. Errors rewind the parser and quote the original text.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class IdentifierParameter extends AbstractParameter<IdentifierParameter> {
    /**
     * Off by default, so "*" is rejected unless setAsteriskAllowed(true) is called.
     */
    private boolean asteriskAllowed = false;

    public IdentifierParameter(String name) {
        super(name);
    }

    public IdentifierParameter(String name, Character startDelimiter, Character endDelimiter) {
        super(name, startDelimiter, endDelimiter);
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        StatementParameterValue parameter = super.parse(statement, parser);
        // Validation runs only for a present value; an absent one is returned as is.
        if (parameter != null && parameter.isPresent()) {
           String value = parameter.getValue();
           // excluded delimiters are allowed in the value, so swap them for a valid name character before validation
           if (this.getExcludedDelimiters() != null && this.getExcludedDelimiters().length() > 0) {
               for (char c : this.getExcludedDelimiters().toCharArray()) {
                   // For example, with excluded delimiters "." the value "a.b" is checked as
                   // "aab".
                   value = value.replace(c, 'a');
               }
           }
            // The asterisk test uses the unmodified value, so only an exact "*" is accepted, and
            // only when allowed.
            if (!StringUtils.validateObjectName(value) && !isAsterisk(parameter.getValue())) {
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Invalid symbols in value '" + parameter.getValue() + "'", getSyntax(true), parser.getProcessedScript());
            }
        }
        return parameter;
    }

    public IdentifierParameter setAsteriskAllowed(boolean asteriskAllowed) {
        this.asteriskAllowed = asteriskAllowed;
        return this;
    }

    public boolean isAsteriskAllowed() {
        return asteriskAllowed;
    }

    private boolean isAsterisk(String value) {
        return asteriskAllowed && value.equals("*");
    }

}
