/*
 * Collects the result of a completion request: an optional single completion, a list of
 * suggestions, and any exception raised. Callers fill it through the add and set methods.
 * checkAndCompress then compresses each entry and removes duplicates, and
 * moveSingleSuggestionToCompletion can promote a lone suggestion. Sort or order arrange the list
 * before toString renders it.
 */
package com.alvitra.slex.lang.completion;

import com.alvitra.tools.lexer.BufferUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The bean, which determines what functions are available at the current structure of code
 */
public class DSLCompletion
{
    /** Single completion */
    private Suggestion completion;
    /** List of suggestions */
    private List<Suggestion> suggestions = new ArrayList<Suggestion>();
    /** Exception thrown during completion */
    private Exception exception;

    public DSLCompletion()
    {
    }

    public DSLCompletion(Exception exception)
    {
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public Suggestion getCompletion()
    {
        return completion;
    }

    public DSLCompletion setCompletion(Suggestion completion)
    {
        this.completion = completion;
        return this;
    }

    public List<Suggestion> getSuggestions()
    {
        return suggestions;
    }

    public DSLCompletion setSuggestions(List<Suggestion> suggestions)
    {
        this.suggestions = suggestions;
        return this;
    }

    public DSLCompletion addSuggestion(Suggestion suggestion)
    {
        if (suggestion != null)
            suggestions.add(suggestion);

        return this;
    }

    public DSLCompletion addSuggestions(List<Suggestion> suggestions)
    {
        if (suggestions != null)
            this.suggestions.addAll(suggestions);

        return this;
    }

    /**
     * Rebuilds the list ordered by the index each suggestion's display string has in
     * orderedValues, with unlisted display strings given Integer.MAX_VALUE so they come last.
     */
    public void order(Map<String, Integer> orderedValues)
    {
        if (suggestions != null)
        {
            Map<Integer, Suggestion> result = new TreeMap<Integer, Suggestion>();
            for (Suggestion suggestion : suggestions)
            {
                String token = suggestion.getDisplayString();
                Integer index = orderedValues.get(token);
                if (index == null) index = Integer.MAX_VALUE;
                result.put(index, suggestion);
            }

            suggestions = new ArrayList<Suggestion>(result.values());
        }
    }

    /**
     * Compresses first, then treats two suggestions as duplicates when display string, type and
     * group name all match, keeping the first one.
     */
    public void checkAndCompress()
    {
        compress();

        if (suggestions == null) return;

        List<String> strings = new ArrayList<String>();
        for (Suggestion suggestion : suggestions)
        {
            strings.add(suggestion.getDisplayString() + "_$" + suggestion.getType() + "$_$" + suggestion.getGroupName() + "$");
        }

        // Walking backwards means removing index i leaves the keys at lower indexes aligned with
        // the list; for keys a, b, a the entry at 2 matches index 0 and is removed, leaving a, b.
        for (int i = strings.size() - 1; i >= 0; i--)
        {
            for (int duplicateIndex = 0; duplicateIndex < i; duplicateIndex++)
            {
                if (strings.get(i).equals(strings.get(duplicateIndex)))
                {
                    suggestions.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Promotes the only suggestion when there is no completion yet or both hold sequences of the
     * same length; the suggestion list is then emptied.
     */
    public void moveSingleSuggestionToCompletion()
    {
        if (suggestions.size() == 1 &&
            (completion == null ||
             completion.asSequence().size() == suggestions.get(0).asSequence().size()))
        {
            completion = suggestions.get(0);
            suggestions.clear();
        }
    }

    /**
     * A TOKEN completion with nothing past its offset adds nothing to the typed text, so it is
     * discarded.
     */
    private void compress()
    {
        if (completion != null) completion = completion.compress();
        if (completion != null && completion.getType() == SuggestionType.TOKEN &&
            (completion.getTokenFromOffset() == null || completion.getTokenFromOffset().length() == 0))
            completion = null;

        if (suggestions == null) return;

        for (int i = 0; i < suggestions.size(); i++)
        {
            Suggestion s = suggestions.get(i).compress();
            if (s == null)
            {
                suggestions.remove(i);
                // Stepping back after a removal keeps the element that shifted into slot i from
                // being skipped.
                i--;
            }
            else
            {
                suggestions.set(i, s);
            }
        }
    }

    /**
     * Returns null when there are no completions; otherwise the completion is built from
     * BufferUtils.getCommonPrefix of the candidates, with its offset set from the typed prefix.
     * For example, prefix "su" with common prefix "su" gives offset 2 and an empty remainder.
     */
    public static DSLCompletion buildPrefixAndCompletion(String prefix, List<String> completions)
    {
        if (completions == null || completions.size() == 0) return null;

        DSLCompletion result = new DSLCompletion();

        String commonPrefix = BufferUtils.getCommonPrefix(completions);
        if (commonPrefix != null)
            result.setCompletion(new TokenSuggestion(commonPrefix).setOffset(prefix));
        else if (prefix != null)
            result.setCompletion(new TokenSuggestion(commonPrefix).setOffset(prefix));

        result.checkAndCompress();

        return result;
    }

    public static DSLCompletion buildPrefixAndCompletion(String prefix, String ... completions)
    {
        return buildPrefixAndCompletion(prefix, Arrays.asList(completions));
    }

    public DSLCompletion sort()
    {
        Collections.sort(suggestions);
        return this;
    }

    /**
     * Writes the completion after " ->" and each suggestion after "  -->", one per line, using
     * full display strings rather than the offset-trimmed form.
     */
    public void toString(StringBuilder builder)
    {
        if (completion != null)
        {
            builder.append(" ->");
            completion.getDisplayString(builder);
            builder.append("\n");
        }

        for (Suggestion suggestion : suggestions)
        {
            builder.append("  -->");
            suggestion.getDisplayString(builder);
            builder.append("\n");
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        toString(builder);
        return builder.toString();
    }
}
