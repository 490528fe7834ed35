/*
 * Builds ParserExceptions from a lexer's state. Each message names the token found and, where
 * given, the tokens expected. Before returning, initException stamps the exception with the source
 * line, line number and a 1-based column taken from the lexer.
 */
package com.alvitra.tools.parser;

import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.TokenType;

public class ParserExceptionBuilder {

    public static ParserException unexpectedToken(Lexer<?> lexer) {
        // The cast selects the TokenType overload, which passes a null array on, so the message
        // has no "Expected" part.
        return ParserExceptionBuilder.unexpectedToken(lexer, (TokenType[]) null);
    }

    public static ParserException unexpectedToken(Lexer<?> lexer, Object... expectedTokens) {
        StringBuilder builder = new StringBuilder();
        String tokenName;

        // A token not yet read is read first, so the message can name the real token; a read
        // failure is printed and the generic word "token" is used.
        if (lexer.getCurrentToken().getCommonType() == CommonTokenType.UNREAD_TOKEN) {
            try {
                lexer.readToken();
            } catch (LexerException exception) {
                exception.printStackTrace();
            }
        }

        tokenName = (lexer.getCurrentToken().getCommonType() != CommonTokenType.UNREAD_TOKEN) ?
                lexer.getCurrentToken().getTokenName().toLowerCase() + "(" + lexer.getCurrentToken().getValue() + ")." : "token.";

        builder.append("Unexpected " + tokenName);
        if (expectedTokens != null) {
            builder.append(" Expected ");
            for (Object expectedToken: expectedTokens)
                builder.append(expectedToken + " or ");
            // Removes the last trailing " or ": with "a" and "b" expected, "a or b or " becomes "a
            // or b", then the period is added.
            builder.setLength(builder.length() - 4);
            builder.append(".");
        }

        return initException(lexer, new ParserException(getProcessedPart(lexer), builder.toString()));
    }

    public static ParserException unexpectedToken(Lexer<?> lexer, TokenType... expectedTokenTypes) {
        String[] expectedTokens = null;

        if (expectedTokenTypes != null) {
            expectedTokens = new String[expectedTokenTypes.length];
            for (int i = 0; i < expectedTokenTypes.length; i++) {
                // Each type shows as its lowercased name with its value in brackets.
                expectedTokens[i] = expectedTokenTypes[i].toString().toLowerCase() +
                        "(" + expectedTokenTypes[i].getValue() + ")";
            }
        }

        return unexpectedToken(lexer, (Object[]) expectedTokens);
    }

    public static String getProcessedPart (Lexer<?> lexer) {
        String processedPart = "";
        // Beyond 50 characters the text is marked with a leading "..." before the part the lexer
        // returns for limit 50.
        if (lexer.getCurrentTokenPosition() > 50) {
            processedPart = "...";
        }
        processedPart += lexer.getPartBeforeCurrentToken(50);

        return processedPart;
    }

    public static ParserException parserException (Lexer<?> lexer, String message) {
        return initException(lexer, new ParserException(getProcessedPart(lexer), message));
    }

    /**
     * Uses the given position instead of the current token's, and omits the processed part.
     */
    public static ParserException parserException (Lexer<?> lexer, int position, String message) {
        return ParserExceptionBuilder.initException(
                lexer,
                position,
                new ParserException(null, message));
    }

    private static ParserException initException(Lexer<?> lexer, ParserException exception) {
        return initException(lexer, lexer.getCurrentTokenPosition(), exception);
    }

    private static ParserException initException(Lexer<?> lexer, int position, ParserException exception) {
        exception.setLine(lexer.getLine(position));
        exception.setLineNumber(lexer.getLineNumber(position));
        // Adding one gives a 1-based column, which getLineAndPositionMessage turns back into a
        // caret offset.
        exception.setPositionInLine(lexer.getPositionInLine(position) + 1);

        return exception;
    }

}
