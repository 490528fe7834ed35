package com.alvitra.slex.lang.completion;

import com.alvitra.slex.MFSession;

/**
 * Interface which generates a code suggestion list & code/function completion for SLEX script
 */
public interface ScriptCompleter<T>
{
    /**
     * @param prefix Last processed token prefix
     * @param script SLEX script
     * @param data User bean
     * @param session Session
     *
     * @return Generated DSLCompletion object, describing completion
     */
    DSLCompletion complete(String prefix, String script, T data, MFSession session);
}
