package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.SyntaxHint;

/**
 * It s interface for modifiers which are based on tokens.
 *
 *
 * @param <T>
 */
public interface SyntaxModifier<T> extends SyntaxToken<T>{

    /**
     * Returns a token representing this modifier in the syntax.
     *
     * @return the token of this modifier
     */
    String getToken();

    /**
     * Adds an optional value to syntax definition of the modifier.
     *
     * @param postfix the postfix to add
     * @return this modifier
     */
    T setPostfix(String postfix);

    /**
     * Returns optional postfix of the modifier.
     *
     * @return the postfix of this modifier
     */
    String getPostfix();

    /**
     * Sets that there should not be spaces after this modifier.
     *
     * @return this modifier
     */
    T setNoSpacesAfter();

    /**
     * Checks if there should not be spaces after this modifier.
     *
     * @return true if there should not be spaces after this modifier
     */
    boolean isNoSpacesAfter();

    /**
     * Includes or hide a modifier from syntax definition.
     *
     * @param includeToDefinition if true the modifier should be included to syntax definition
     * @return this modifier
     */
    T setIncludeToDefinition(boolean includeToDefinition);

    /**
     * Returns true if this modifier should be included to definition of the statement.
     *
     * @return true if modifier is included to definition
     */
    boolean getIncludeToDefinition();

    /**
     * Sets a hint for an IDE that is used to in IDE syntax definition.
     *
     * @param syntaxHint the syntax hint to be used
     * @return this modifier
     */
    T setSyntaxHint(SyntaxHint syntaxHint);

    /**
     * Returns a hint set for this modifier.
     *
     * @return the hint set for this modifier
     */
    SyntaxHint getSyntaxHint();

}
