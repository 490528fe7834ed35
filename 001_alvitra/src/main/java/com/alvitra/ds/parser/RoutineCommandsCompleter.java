/*
 * Offers completion of statement keywords inside routine bodies from a fixed prefix tree built
 * once per instance. Most keywords map to a shared placeholder value. while, for and switch carry
 * a SyntaxSuggestion with a template of their form. Every lookup is delegated to a
 * PrefixTreeCompleter that tags results with the DATASPACE_OPERATION group.
 */
package com.alvitra.ds.parser;

import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

public class RoutineCommandsCompleter implements PrefixCompleter {
    private PrefixTreeCompleter completer;

    public RoutineCommandsCompleter () {
        // One shared marker object is used as the value for every keyword that has no syntax
        // template.
        Object nothing = new Object();

        PrefixTree<Object> tree = new PrefixTree<>(false);
        tree.add("open", nothing);
        tree.add("select", nothing);
        tree.add("select into", nothing);
        tree.add("insert into", nothing);
        tree.add("update", nothing);
        tree.add("delete from", nothing);
        tree.add("truncate", nothing);
        tree.add("merge into", nothing);
        tree.add("set", nothing);
        tree.add("get", nothing);
        tree.add("call", nothing);
        tree.add("begin", nothing);
        tree.add("iterate", nothing);
        tree.add("leave", nothing);
        tree.add("transient", nothing);
        tree.add("raise", nothing);
        tree.add("put", nothing);
        tree.add("read", nothing);
        tree.add("take", nothing);
        tree.add("enqueue", nothing);
        tree.add("dequeue", nothing);
        tree.add("create", nothing);
        tree.add("alter", nothing);
        tree.add("drop", nothing);
        tree.add("start", nothing);
        tree.add("commit", nothing);
        tree.add("rollback", nothing);

        //timers
        tree.add("stop timer", nothing);
        tree.add("suspend timer", nothing);
        tree.add("resume timer", nothing);
        tree.add("cancel timer", nothing);
        tree.add("reset timer", nothing);

        //control keywords
        tree.add("while", new SyntaxSuggestion("while", "(<condition>)\n{\n <repeated statements>\n}", SuggestionGroup.STATEMENT));
        tree.add("for", new SyntaxSuggestion("for", "(<init expression>; <condition>; <action>) {....}", SuggestionGroup.STATEMENT));
        tree.add("switch", new SyntaxSuggestion("switch", "(<variable>) { case <value1> : {...}; case <value2> : {...}; ... }", SuggestionGroup.STATEMENT));
        tree.add("try", nothing);
        tree.add("if", nothing);
        tree.add("case", nothing);
        tree.add("repeate", nothing);
        tree.add("continue", nothing);
        tree.add("break", nothing);
        tree.add("loop", nothing);

        tree.add("import", nothing);
        tree.add("throw", nothing);
        tree.add("rethrow", nothing);
        tree.add("return", nothing);

        // The tree is fully built before it is wrapped; entries added after this point would not
        // be part of the construction shown here.
        completer = new PrefixTreeCompleter<>(tree);
        completer.setSuggestionGroup(SuggestionGroup.DATASPACE_OPERATION);
    }

    @Override
    public DSLCompletion complete(String prefix) {
        // Matching depends entirely on the prefix tree and PrefixTreeCompleter; this class adds no
        // filtering of its own.
        return completer.completeDsl(prefix);
    }
}
