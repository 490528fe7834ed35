/*
 * Carries a DSLCompletion, or null, out of a running parse to AbstractParser.complete(), which
 * adds it to the collected completions and merges them.
 */
package com.alvitra.tools.parser;

import com.alvitra.slex.lang.completion.DSLCompletion;

public class ParserCompletionException extends ParserException {

    private DSLCompletion completion;

    public ParserCompletionException (DSLCompletion completion) {
        super("", "");

        this.completion = completion;
    }

    public ParserCompletionException () {
        this (null);
    }

    public DSLCompletion getCompletion () {
        return completion;
    }

}
