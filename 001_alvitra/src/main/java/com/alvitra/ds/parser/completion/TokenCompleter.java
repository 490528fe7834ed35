package com.alvitra.ds.parser.completion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.TokenSuggestion;

/**
 * A completer for a token.
 */
public class TokenCompleter implements PrefixCompleter {
    /**
     * The token.
     */
    private String token;

    /**
     * Constructs a new completer for the specified token.
     *
     * @param tokenWord the token.
     */
    public TokenCompleter(String tokenWord) {
        // The token must be non-null, since complete calls startsWith on it.
        this.token = tokenWord;
    }

    /**
     * Gets a suggestion list with the token that starts with the specified prefix.
     *
     * @param prefix the prefix.
     * @return the {@link DSLCompletion} instance.
     */
    @Override
    public DSLCompletion complete(String prefix) {

        // A null prefix always matches; a non-matching prefix gives null rather than an empty
        // completion.
        if (prefix != null && !this.token.startsWith(prefix)) {
            return null;
        }

        // The token becomes the completion itself, with its offset set from the typed prefix.
        return new DSLCompletion().setCompletion(
                new TokenSuggestion(this.token).setOffset(prefix)
        );

    }


}
