/*
 * Fixes the case-sensitivity flag to false for subclassing completion advisers.
 */
package com.alvitra.slex.lang.completion;

public abstract class CaseInsensitiveCompletionAdviser<T> implements CompletionAdviser<T>
{
    public boolean isCaseSensitive()
    {
        return false;
    }
}
