package com.alvitra.slex.lang.completion;

/**
 * Returns suggestions for function names / single prefix completions
 */
public interface PrefixCompleter
{
    DSLCompletion complete(String prefix);
}
