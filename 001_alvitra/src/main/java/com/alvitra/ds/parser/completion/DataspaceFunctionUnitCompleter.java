/*
 * Completes function unit names, or qualified unit.function names, from the units known to
 * DataspaceFunctionUnitManagerForCompletion. The candidate list is fixed when the object is
 * constructed. complete filters it by prefix and wraps the matches as FUNCTION_UNIT token
 * suggestions.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataspaceFunctionUnitCompleter implements PrefixCompleter {
    private final List<String> toCompleteList;

    public DataspaceFunctionUnitCompleter(boolean completeFunctions) {
        DataspaceFunctionUnitManagerForCompletion functionManager = new DataspaceFunctionUnitManagerForCompletion();
        // Each unit is expanded into one entry per function, joined as unit name, dot, function
        // name.
        if (completeFunctions) {
            toCompleteList = functionManager.listEntries().stream()
                    .flatMap(unitName -> functionManager.lookupFunctionUnit(unitName).listEntryNames().stream()
                            .map(functionName -> unitName + "." + functionName)) //<unit>.<function>
                    .collect(Collectors.toList());
        } else {
            // In unit mode the list is the unit names plus the extra entry "metaset".
            toCompleteList = new ArrayList<>(functionManager.listEntries());
            toCompleteList.add("metaset");
        }
    }

    @Override
    public DSLCompletion complete(String prefix) {
        List<String> completions = new ArrayList<>();
        for (String toComplete : toCompleteList) {
            // A null prefix keeps all candidates; otherwise a case-sensitive startsWith check is
            // applied.
            if (prefix != null && !toComplete.startsWith(prefix))
                continue;
            completions.add(toComplete);
        }
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, completions);
        // A null completion is returned as is; otherwise suggestions are added, compressed, and a
        // single one is moved into the completion.
        if (completion != null) {
            for (String completionEntry : completions) {
                completion.addSuggestion(new TokenSuggestion(completionEntry, SuggestionGroup.FUNCTION_UNIT)
                        .setOffset(prefix));
            }
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }
}
