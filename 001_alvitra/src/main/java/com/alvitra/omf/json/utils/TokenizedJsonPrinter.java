package com.alvitra.omf.json.utils;

/**
 * Simple stream printer. Receives events while a {@link TokenizedJson} is walked,
 * in the manner of JsonGenerator.
 */
public interface TokenizedJsonPrinter {
    /**
     * Events arrive depth-first in document order: onKey is followed by exactly one value, object
     * or array.
     */
    public void onObjectStart();

    public void onObjectEnd();

    public void onArrayStart();

    public void onArrayEnd();

    public void onKey(TokenizedJson.TokenizedJsonKey key);

    public void onValue(TokenizedJson.TokenizedJsonKey key, TokenizedJson.TokenizedJsonValue value);

    /**
     * Called for array elements, whose indentation the printer adds itself; token may be null.
     */
    public void onArrayValue(TokenizedJson.TokenizedJsonKey key, TokenizedJson.TokenizedJsonValue token);
}
