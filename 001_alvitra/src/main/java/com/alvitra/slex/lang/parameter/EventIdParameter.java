/*
 * Parses an event id, or an event filter when constructed as a filter, which must be written
 * inside square brackets. It checks for an opening bracket, lets the base class read the content
 * and then requires a closing bracket. It validates the text with the matching StringUtils check
 * and records the brackets as the value's delimiters. Every failure rewinds to the saved start
 * position before throwing.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class EventIdParameter extends AbstractParameter<EventIdParameter> {
    private boolean isFilter = false;

    public EventIdParameter(String name) {
        super(name);
    }

    public EventIdParameter(String name, boolean isFilter) {
        super(name);
        this.isFilter = isFilter;
    }

    public boolean isFilter() {
        return isFilter;
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        parser.skipSpacesAndComments();
        String next = parser.next(1);
        // An empty remainder is acceptable only for an optional parameter; a required one falls
        // through to the error branch below.
        if (next == null && !this.isRequired()) return null;
        if (next != null && next.equals("[")) {
            StatementParameterValue parameter = super.parse(statement, parser);
            parser.skipSpacesAndComments();
            // Spaces and comments may come before the closing bracket.
            if ((next = parser.next(1)) != null && next.equals("]")) {
                // Ids and filters use different validators, and either failure reports the
                // bracketed text.
                if (! isFilter) {
                    if (!StringUtils.validateEventId(parameter.getValue())) {
                        parser.seek(startPosition);
                        throw new DSLParameterValidationException("Invalid event id value, [" + parameter.getValue() + "]", getSyntax(true), parser.getProcessedScript());
                    }
                } else {
                    if (!StringUtils.validateEventFilter(parameter.getValue())) {
                        parser.seek(startPosition);
                        throw new DSLParameterValidationException("Invalid event filter value, [" + parameter.getValue() + "]", getSyntax(true), parser.getProcessedScript());
                    }
                }

                parameter.setDelimiters('[', ']');
                return parameter;
            } else {
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Invalid event id value, '[" + parameter.getValue() + "' (should be in [] brackets)", getSyntax(true), parser.getProcessedScript());
            }
        } else {
            parser.seek(startPosition);
            startPosition = parser.getPosition();
            // The next token is read only to quote it in the error message, and the parser is then
            // rewound again so that nothing is consumed.
            String value = parser.nextToken();
            parser.seek(startPosition);
            throw new DSLParameterValidationException("Invalid event id value '" + value + "' (should be in [] brackets)", getSyntax(true), parser.getProcessedScript());
        }
    }
}
