/*
 * Completes control-flow keywords from a fixed static table of keyword and syntax-template pairs.
 * Each call picks the pairs whose keyword starts with the prefix. It then builds a DSLCompletion
 * from those keywords and attaches a STATEMENT SyntaxSuggestion carrying each template.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.lib.utils.Pair;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataspaceSessionSyntaxCompleter implements PrefixCompleter {
    /**
     * Shared by all instances. The first element of each pair is the keyword to match, and the
     * second is the template shown after it.
     */
    private static Pair<String, String>[] syntaxes = new Pair[] {
            new Pair<>("while", "(<condition>) {....}"),
            new Pair<>("for", "(<init expression>; <condition>; <action>) {....}"),
            new Pair<>("if", "(<condition>) {....} [ elseif (<condition) ) {....} else {....}"),
            new Pair<>("repeat", " .... until <condition> end repeat"),
            new Pair<>("loop", " ... end loop"),
            new Pair<>("switch", "(<variable>) { case <value1> : {...}; case <value2> : {...}; ... }"),
            new Pair<>("try", "{...} catch(ex) {...}")
    };

    @Override
    public DSLCompletion complete(String prefix) {
        List<Pair<String, String>> completion = new ArrayList<>();
        for (Pair<String, String> s : syntaxes) {
            // A null prefix selects every pair; otherwise keywords are matched with a
            // case-sensitive startsWith.
            if (prefix == null || s.first.startsWith(prefix))
                completion.add(s);
        }
        DSLCompletion dslCompletion = DSLCompletion.buildPrefixAndCompletion(prefix,
                completion.stream()
                        .map(p -> (String)p.first)
                        .collect(Collectors.toList()));

        if(dslCompletion != null) {
            for (Pair<String, String> p : completion) {
                // Suggestions are added only when the completion is non-null, and each one keeps
                // its template as text to display.
                dslCompletion.addSuggestion(new SyntaxSuggestion(p.first, p.second, SuggestionGroup.STATEMENT).setOffset(prefix));
            }
            dslCompletion.checkAndCompress();
            dslCompletion.moveSingleSuggestionToCompletion();
        }

        return dslCompletion;
    }
}
