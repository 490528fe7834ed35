/*
 * Base for lexer-driven parsers that also serve autocompletion. complete() turns on completion
 * mode and runs the subclass's onComplete, where PrefixParserCompleter and addSuggestion gather
 * candidates into lists shared by the whole parser. A ParserCompletionException thrown once
 * candidates exist unwinds the parse, and complete() folds everything gathered into one
 * DSLCompletion. The error helpers pass this parser's lexer to ParserExceptionBuilder.
 */
package com.alvitra.tools.parser;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.TokenType;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractParser<T extends TokenType> {

    protected Lexer<T> lexer;
    /**
     * PrefixParserCompleter and mergeCompletions act only while this is true, which is only during
     * complete().
     */
    protected boolean isCompleteMode = false;
    private List<DSLCompletion> completions;
    /**
     * Loose suggestions wait here until moveSuggestionsToCompletions wraps them in one
     * DSLCompletion.
     */
    private List<Suggestion> suggestions;

    /**
     * A lexer that cannot be created becomes a ParserException with a null processed part, so its
     * message has no "After" line.
     */
    protected AbstractParser(Class<T> tokenTypeClass) throws ParserException {
        try {
            lexer = LexerFactory.createLexer(tokenTypeClass);
        } catch (LexerException exception) {
            throw new ParserException(null, "Failed to create lexer. Cause: " + exception.getMessage());
        }
    }

    public Lexer<T> getLexer() {
        return lexer;
    }

    /**
     * Gives a result only when onComplete ends in an exception; a normal return falls through to
     * null.
     */
    public DSLCompletion complete(String buffer) {
        isCompleteMode = true;

        try {
            onComplete(buffer);
        } catch (ParserCompletionException exception) {
            // A null completion in the exception is ignored, so the result is what the completers
            // had already added.
            addCompletion(exception.getCompletion());
            return mergeCompletions();
        } catch (ParserException exception) {
            DSLCompletion result = mergeCompletions();
            // If nothing was collected, the parse error itself is returned inside a DSLCompletion.
            if ((result == null) && isCompleteMode) {
                result = new DSLCompletion(exception);
            }
            return result;
        } finally {
            isCompleteMode = false;
        }

        return null;
    }

    protected abstract void onComplete(String buffer) throws ParserException;

    protected boolean isSuggestionsNotEmpty() {
        return ((suggestions != null) && (suggestions.size() > 0)) ||
                ((completions != null) && (completions.size() > 0));
    }

    protected void addSuggestion(Suggestion suggestion) {
        if (suggestion == null) return;

        if (suggestions == null) {
            suggestions = new ArrayList<>();
        }
        suggestions.add(suggestion);
    }

    private void moveSuggestionsToCompletions() {
        if ((suggestions != null) && (suggestions.size() > 0)) {
            DSLCompletion completion = new DSLCompletion();
            completion.addSuggestions(suggestions);
            suggestions.clear();
            addCompletion(completion);
        }
    }

    protected void addCompletion(DSLCompletion completion) {
        if (completion == null) return;

        // Buffered suggestions are flushed first, so they stay ahead of this completion in the
        // merge order.
        moveSuggestionsToCompletions();

        if (completions == null) {
            completions = new ArrayList<>();
        }
        completions.add(completion);
    }

    /**
     * Returns null outside completion mode or when nothing is collected; with completions A, B and
     * C the result is merge(merge(A, B), C).
     */
    protected DSLCompletion mergeCompletions() {
        DSLCompletion completion = null;

        if (isCompleteMode) {
            moveSuggestionsToCompletions();

            if ((completions != null) && (completions.size() > 0)) {
                completion = completions.get(0);

                for (int i = 1; i < completions.size(); i++) {
                    completion = CompoundCompleter.mergeCompletions("", completion, completions.get(i));
                }
            }
        }

        return completion;
    }

    /**
     * A lexer failure is reported as an unexpected token that expected an "integer value".
     */
    protected int readInt() throws ParserException {
        try {
            lexer.readToken(CommonTokenType.LITERAL);
            return Integer.valueOf(lexer.getCurrentToken().getValue());
        } catch (LexerException exception) {
            throw unexpectedToken("integer value");
        }
    }

    protected ParserException unexpectedToken() {
        return ParserExceptionBuilder.unexpectedToken(lexer);
    }

    protected ParserException unexpectedToken(TokenType... expectedTokenTypes) {
        return ParserExceptionBuilder.unexpectedToken(lexer, expectedTokenTypes);
    }

    protected ParserException unexpectedToken(Object... expectedTokens) {
        return ParserExceptionBuilder.unexpectedToken(lexer, expectedTokens);
    }

    protected ParserException parserException(String message) {
        return ParserExceptionBuilder.parserException(lexer, message);
    }

    protected ParserException parserException(int position, String message) {
        return ParserExceptionBuilder.parserException(lexer, position, message);
    }

    /**
     * Fluent helper bound to the enclosing parser's lexer and lists. By default it does no extra
     * read, offers a space first when the prefix is empty, and throws once completions exist.
     */
    public class PrefixParserCompleter {

        private PrefixCompleter[] completers;
        private boolean withRead = false;
        private boolean spaceFirst = true;
        private boolean throwException = true;

        public PrefixParserCompleter completers(PrefixCompleter... completers) {
            this.completers = completers;

            return this;
        }

        public PrefixParserCompleter withRead(boolean withRead) {
            this.withRead = withRead;

            return this;
        }

        public PrefixParserCompleter spaceFirst(boolean spaceFirst) {
            this.spaceFirst = spaceFirst;

            return this;
        }

        public PrefixParserCompleter throwException(boolean throwException) {
            this.throwException = throwException;

            return this;
        }

        public void complete() throws LexerException, ParserCompletionException {
            if (isCompleteMode) {
                String prefix = null;

                if (withRead) {
                    lexer.readToken();
                }
                prefix = lexer.getCurrentToken().getValue();

                complete(prefix);
            }
        }

        public void complete(String prefix) throws LexerException, ParserCompletionException {
            if (isCompleteMode) {
                // Completion runs only when the current token is the last one in the input.
                if (!lexer.isAtEnd()) return;

                // An empty prefix stuck to the previous token gets a single space as its only
                // completion.
                if (spaceFirst && prefix.length() == 0 && !lexer.isThereSpaceAfterCurrentToken()) {
                    addCompletion(new DSLCompletion().setCompletion(new TokenSuggestion(" ")));
                } else {
                    // A non-empty prefix followed by whitespace is passed on with one trailing
                    // space, so "show" becomes "show ".
                    if ((prefix.length() != 0) && lexer.isThereSpaceAfterCurrentToken()) {
                        prefix += " ";
                    }

                    for (PrefixCompleter completer: completers) {
                        addCompletion(completer.complete(prefix));
                    }
                }

                // Completions from earlier steps count as well, so any collected candidate stops
                // the parse and complete() takes over.
                if (throwException && (completions != null) && (completions.size() > 0)) {
                    throw new ParserCompletionException();
                }
            }
        }

    }

}
