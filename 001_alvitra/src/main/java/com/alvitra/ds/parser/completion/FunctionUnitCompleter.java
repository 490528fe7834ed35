/*
 * Completes function unit names from a collection given at construction. It keeps the names that
 * start with the prefix, in the collection's iteration order, and suggests each as a function unit
 * token.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FunctionUnitCompleter implements PrefixCompleter {

    /**
     * The reference is stored and read on every call, so later changes to the collection, or a
     * subclass replacing it, show up in the next completion.
     */
    protected Collection<String> functionUnits;

    public FunctionUnitCompleter(Collection<String> functionUnits) {
        this.functionUnits = functionUnits;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        List<String> units = new ArrayList<>();
        // A null prefix keeps every unit. A name that appears more than once in the collection is
        // kept each time.
        for (String unitName : functionUnits) {
            // Prefixed functions.
            if (prefix != null) {
               if (!unitName.startsWith(prefix)) {
                   continue;
               }
            }
            units.add(unitName);
        }
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, units);
        // When buildPrefixAndCompletion returns null, that null goes back to the caller with no
        // suggestions.
        if (completion != null) {
            for (String unit : units) {
                completion.addSuggestion(new TokenSuggestion(unit, SuggestionGroup.FUNCTION_UNIT).setOffset(prefix));
            }
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }

}
