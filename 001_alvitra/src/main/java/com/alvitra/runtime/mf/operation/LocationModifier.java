/*
 * Defines the AT <path> clause as a compound modifier holding an AtModifier keyword and a Location
 * path parameter with an optional completer. The static helpers read the clause from a parsed
 * statement: hasValue tests for the AT keyword, and getValue returns the Location text, or null
 * when the clause is absent.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.parameter.PathParameter;
import com.alvitra.slex.lang.value.StatementValueList;

public class LocationModifier extends CompoundModifier {
    public LocationModifier() {
        this(true);
    }

    public LocationModifier(boolean required) {
        this(required, null);
    }

    public LocationModifier(boolean required, ScriptCompleter<?> completer) {
        super("LocationModifier", required);

        addModifier(new AtModifier());
        // A null completer, as passed by the no-argument and one-argument constructors, goes
        // straight to the parameter.
        addParameter(new PathParameter("Location").setCompleter(completer));
    }

    public static boolean hasValue(StatementValueList dslDefinition) {
        return dslDefinition.existsModifier("AtModifier");
    }

    public static String getValue(StatementValueList dslDefinition) {
        return hasValue(dslDefinition) ?
                dslDefinition.getParameter("Location").getValue() :
                null;
    }
}
