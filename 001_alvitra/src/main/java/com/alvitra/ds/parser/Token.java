package com.alvitra.ds.parser;

import com.alvitra.ds.types.Type;

/**
 * The current token of a {@link Scanner}. The scanner fills one instance in place, so a parser
 * that holds it always sees the token being read.
 *
 * Words keep the case in which they were written: tokenString is the text as typed (without the
 * quotes of a delimited identifier), and tokenType is the keyword code of the upper-case word, or
 * X_IDENTIFIER. A point between the parts of a dotted name is a token of its own.
 */
public class Token {

    /** The text of the token; for a delimited identifier, the text between the quotes. */
    public String tokenString = "";

    /** The token code, see {@link Tokens}. */
    public int tokenType = Tokens.X_UNKNOWN_TOKEN;

    /** The value of a literal, or null. */
    public Object tokenValue;

    /** The type of a literal, or null. */
    public Type dataType;




    public boolean isDelimitedIdentifier;
    public boolean isUndelimitedIdentifier;
    public boolean isReservedIdentifier;
    public boolean isCoreReservedIdentifier;
    public boolean isHostParameter;
    public boolean isMalformed;

    /** The position in the SQL text where the token starts. */
    public int position;

    void reset() {

        tokenString              = "";
        tokenType                = Tokens.X_UNKNOWN_TOKEN;
        tokenValue               = null;
        dataType                 = null;
        isDelimitedIdentifier    = false;
        isUndelimitedIdentifier  = false;
        isReservedIdentifier     = false;
        isCoreReservedIdentifier = false;
        isHostParameter          = false;
        isMalformed              = false;
    }

    /** Returns a copy that does not change when the scanner moves on. */
    Token duplicate() {

        Token token = new Token();

        token.tokenString              = tokenString;
        token.tokenType                = tokenType;
        token.tokenValue               = tokenValue;
        token.dataType                 = dataType;
        token.isDelimitedIdentifier    = isDelimitedIdentifier;
        token.isUndelimitedIdentifier  = isUndelimitedIdentifier;
        token.isReservedIdentifier     = isReservedIdentifier;
        token.isCoreReservedIdentifier = isCoreReservedIdentifier;
        token.isHostParameter          = isHostParameter;
        token.isMalformed              = isMalformed;
        token.position                 = position;

        return token;
    }

    public String getTokenString() {
        return tokenString;
    }

    /** Returns true for a word that was written without quotes. */
    public boolean isUndelimitedIdentifier() {
        return isUndelimitedIdentifier;
    }

    /** Returns the upper-case text of a word, as keywords are compared. */
    String getUpperString() {
        return tokenString.toUpperCase();
    }

    @Override
    public String toString() {
        return tokenString;
    }
}
