/*
 * Builds a character trie of DSL literals from a single root and uses it to compute completions
 * for a partly typed script. Literals are added through the root. complete creates a fresh
 * TrieParseContext and lets the root parse the script. It then picks a completion that the context
 * recorded during parsing, one from a SyntaxParameter, or one built by the node where parsing
 * stopped. Modifier suggestions and any partial parameter completion are added on top before the
 * result is compressed.
 */
package com.alvitra.slex.lang.trie;

import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;

import java.util.List;

public class Trie {

    /**
     * Root node: it has no parent and the char 0, so every added literal starts below it.
     */
    private TrieNode top = new TrieNode(null, (char)0);

    public Trie() {
    }

    /**
     * Case-sensitive form, the same as add(literal, false).
     */
    public TrieNode add(String literal) {
        return top.add(literal, false);
    }

    public TrieNode add(String literal, boolean notCaseSensitive) {
        return top.add(literal, notCaseSensitive);
    }

    public TrieNode getTopNode() {
        return top;
    }

    /**
     * Returns null when parsing yields no node and the context recorded no completion. A
     * completion stored as a full parameter completion wins over every other result, even when
     * parsing also found a node.
     */
    public <T extends SLCallable> DSLCompletion complete(String script, T callable, MFSession mfSession, AbstractDSLOperation<T> operation) {
        DSLCompletion completion;
        TrieParseContext<T> context = new TrieParseContext<T>(script, callable, mfSession, operation);
        TrieNode node = top.parse(context);

        if (context.getParameterCompletion() != null) {
            return context.getParameterCompletion();
        }

        // A failed parse can still offer what a parameter recorded for the text typed so far.
        if (node == null && context.getPartialParameterCompletion() != null) {
            return context.getPartialParameterCompletion();
        }

        if (node == null) {
            return null;
        }

        // The script is fully consumed and parsing stopped on a completable parameter that has not
        // been consumed yet, so the parameter completes from an empty prefix.
        if (context.isAtEnd() && node.getData() instanceof SyntaxParameter && ((SyntaxParameter)node.getData()).isCompletionable() && !context.isNodeProcessed(node)) {
            return ((SyntaxParameter) node.getData()).complete("", script, context.getCallable(), context.getSession());
        }

        completion = new DSLCompletion();
        TrieNode completionNode = node.complete(context, completion);
        // Drops a completion that would only add a space when the script already ends with one.
        if (completion.getCompletion() != null && script.endsWith(" ") && completion.getCompletion().toString().equals(" ")) {
            completion.setCompletion(null);
        }


        // Extra suggestions are considered only once at least one modifier was parsed.
        if (completionNode != null && context.getProcessedModifiers().size() > 0) {

            boolean needToAddSuggestions = false;

            if (completion.getCompletion() != null) {
                // Check if completeToken equal display string
                String completeToken = completion.getCompletion().getTokenFromOffset();
                String completePrinted = completion.getCompletion().getDisplayStringFromOffset();
                // The == check covers the case where both values are null.
                if (completeToken == completePrinted || (completeToken != null && completeToken.equals(completePrinted))) {
                    needToAddSuggestions = true;

                    // Check for processed nodes between data node and completion node
                    List<TrieNode> nodes = completionNode.buildNodesUpTo(context, node);
                    // Any node carrying data among those returned turns suggestions off again; the
                    // required-child check below can turn them back on.
                    if (nodes != null && nodes.size() > 0) {
                        for (TrieNode n : nodes) {
                            if (n.getData() != null) {
                                needToAddSuggestions = false;
                                break;
                            }
                        }
                    }

                    // check, if exists not processed required node 
                    if (!needToAddSuggestions) {
                        needToAddSuggestions = completionNode.existsNotProcessedRequiredChild(context);
                    }
                }
            } else {
                // With no completion at all, suggestions are always added.
                needToAddSuggestions = true;
            }

            if (needToAddSuggestions) {
                completionNode.buildSuggestions(context, completion);
            }
        }

        if (context.getPartialParameterCompletion() != null) {
            // Combines the partial parameter completion with the trie completion under an empty
            // prefix.
            completion = CompoundCompleter.mergeCompletions("", context.getPartialParameterCompletion(), completion);
        }

        if (completion != null) {
            completion.checkAndCompress();
        }

        return completion;
    }

}
