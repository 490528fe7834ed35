/*
 * Provides an EVENT SCOPE clause, optional or required, whose single enum parameter accepts
 * OBSERVABLE and GLOBAL, plus CLUSTER when enabled, and turns the parsed text back into an
 * EventScope. Every constructor funnels into the three-argument form, which fixes the allowed
 * values and an optional default before registering the parameter. Instance methods read the value
 * from a parsed statement, while the static helpers first look the modifier up by name in a
 * statement syntax.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.value.StatementValueList;

public class EventScopeModifier extends Modifier {
    /**
     * Each instance owns its own parameter, so adding CLUSTER or a default in one constructor does
     * not affect other modifiers.
     */
    private EnumParameter parameter = new EnumParameter("EventScope")
            .addPossibleValues(EventScope.OBSERVABLE.name(), EventScope.GLOBAL.name());

    public static final String MODIFIER_NAME = "EVENT SCOPE";
    public static final String PARAMETER_NAME = "EventScope";

    public EventScopeModifier() {
        // Defaults: not required, CLUSTER allowed, no default scope.
        this(false);
    }

    public EventScopeModifier(boolean required) {
        this(required, true);
    }

    public EventScopeModifier(EventScope eventScope) {
        this(false, eventScope);
    }

    public EventScopeModifier(boolean required, boolean cluster) {
        this(required, cluster, null);
    }

    public EventScopeModifier(boolean required, EventScope eventScope) {
        this(required, true, eventScope);
    }

    public EventScopeModifier(boolean required, boolean cluster, EventScope eventScope) {
        super(MODIFIER_NAME, required);
        // CLUSTER is accepted only when cluster is true; with EventScopeModifier(false, false)
        // only OBSERVABLE and GLOBAL parse.
        if (cluster) {
            parameter.addPossibleValue(EventScope.CLUSTER.name());
        }
        if (eventScope != null) {
            parameter.setDefaultValue(eventScope.name());
        }
        addParameter(parameter);
    }

    @Override
    public Modifier setName(String name) {
        // Renaming keeps the two names apart: setName("Scope") names the modifier ScopeModifier
        // and the parameter Scope, and hasValue and getValue then look up Scope.
        super.setName(name + "Modifier");
        parameter.setName(name);
        return this;
    }

    public boolean hasValue(StatementValueList dslDefinition) {
        return dslDefinition.existsParameter(parameter.getName());
    }

    /**
     * An explicit value wins, then the constructor default, then null; EventScope.valueOf throws
     * IllegalArgumentException for text that is not a constant name.
     */
    public EventScope getValue(StatementValueList dslDefinition) {
        if (hasValue(dslDefinition)) {
            return EventScope.valueOf(dslDefinition.getParameter(parameter.getName()).getValue());
        } else if (parameter.getDefaultValue() != null) {
            return EventScope.valueOf(parameter.getDefaultValue());
        } else {
            return null;
        }
    }

    /**
     * Looks the modifier up under MODIFIER_NAME; a modifier registered under another name needs
     * the overload that takes a name.
     */
    public static boolean hasValue(DSLStatementSyntax dslStatement, StatementValueList dslDefinition) {
        return hasValue(dslStatement, MODIFIER_NAME, dslDefinition);
    }

    public static boolean hasValue(DSLStatementSyntax dslStatement, String modifierName, StatementValueList dslDefinition) {
        AbstractModifier modifier = dslStatement.lookupModifier(modifierName);
        // A missing modifier, or one of another type, gives false rather than an exception.
        return modifier instanceof EventScopeModifier && ((EventScopeModifier) modifier).hasValue(dslDefinition);
    }

    public static EventScope getValue(DSLStatementSyntax dslStatement, StatementValueList dslDefinition) {
        return getValue(dslStatement, MODIFIER_NAME, dslDefinition);
    }

    public static EventScope getValue(DSLStatementSyntax dslStatement, String modifierName, StatementValueList dslDefinition) {
        AbstractModifier modifier = dslStatement.lookupModifier(modifierName);
        // Returns null when nothing under that name is an EventScopeModifier, the same result as a
        // clause with no value and no default.
        return modifier instanceof EventScopeModifier ? ((EventScopeModifier) modifier).getValue(dslDefinition) : null;
    }
}
