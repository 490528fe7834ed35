/*
 * A choice modifier named ACTION_PREDICATE that accepts its own token, when non-empty, as a value.
 * After a successful parse, it stores the parsed value under that name.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

public final class Predicate extends ChoiceModifier{

    public Predicate(String token) {
        super(token);
        setName("ACTION_PREDICATE");
        if (token != null && token.length() > 0) {
            addPossibleValue(token);
        }
    }
    
    public Predicate(String token, boolean isRequired) {
        this(token);
        setRequired(isRequired);
    }

    public StatementValue parse(final StatementValueList statement, final ScriptParser parser) throws DSLSyntaxValidationException {
        StatementValue value = super.parse(statement, parser);
        if (value.isPresent()) {
            // Renames the entry the choice parse stored, so that it is found under this modifier's
            // name. The lookup on the next line depends on this rename.
            statement.getValue(value.getName()).setName(getName());
            return statement.getValue(getName());
        }
        return value;
    }

}
