/*
 * Contract for sources that list completion strings for a prefix, context and session.
 */
package com.alvitra.slex.lang.completion;

import com.alvitra.slex.MFSession;

import java.util.List;

public interface CompletionAdviser<T>
{
    List<String> getCompletions(String lastSymbol, String prefix, T context, MFSession session);

    boolean isCaseSensitive();
}
