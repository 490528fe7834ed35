package com.alvitra.omf.json.utils;

import java.util.List;

/**
 * Receives the printed parts of a {@link TokenizedJson}: delimiters, keys, values and tokens.
 */
public interface TokenizedJsonPartPrinter {

    /**
     * Structural text such as braces, brackets, separators and indentation, passed on as is.
     */
    public void onPrintDelimiters(String s);

    public void onPrintKey(String s, boolean isExcluded);

    /**
     * idValue is the quoted first token of a compound value, otherwise null.
     */
    public void onPrintValue(String s, String idValue, boolean isExcluded);

    public void onPrintValueTokens(List<String> tokens, TokenizedJson.TokenizedJsonKey key);
}
