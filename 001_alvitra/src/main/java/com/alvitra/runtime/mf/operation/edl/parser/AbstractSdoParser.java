/*
 * Parses the brace-enclosed body of an SDO declaration into DataField objects and, in completion
 * mode, turns parse failures into suggestions. parse resets the shared lexer and requires an
 * opening brace. parseLines then calls the subclass's readLine once per semicolon-terminated line
 * until a closing brace, and parse finally requires the end of the buffer. The readTokenOrComplete
 * and completeThisToken helpers check isCompleteMode. When it is set and the expected token is
 * missing at the end of input, they build a DSLCompletion, add extra suggestions and throw it as a
 * ParserCompletionException; otherwise the lexer error propagates.
 */
package com.alvitra.runtime.mf.operation.edl.parser;

import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionSequence;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.Token;
import com.alvitra.tools.lexer.TokenType;
import com.alvitra.tools.parser.AbstractParser;
import com.alvitra.tools.parser.ParserCompletionException;
import com.alvitra.tools.parser.ParserException;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractSdoParser extends AbstractParser<SdoBodyTokenType>
{

    public AbstractSdoParser() throws ParserException
    {
        super(SdoBodyTokenType.class);
    }

    public List<DataField> parse(String expression) throws ParserException
    {
        // The lexer is a field of the parser, so each parse must restart it on the new expression
        // before reading.
        super.lexer.reset(expression);
        List<DataField> fields = new ArrayList<DataField>();
        try
        {
            readTokenOrComplete(CommonTokenType.OPEN_CURLY_BRACKET);
            parseLines(fields);
            // Text left after the closing brace is rejected, e.g. "{a;} b" fails because
            // BUFFER_END was expected.
            if (lexer.isCurrentToken(CommonTokenType.BUFFER_END))
            {
                return fields;
            }
            else
            {
                throw unexpectedToken(CommonTokenType.BUFFER_END);
            }
        }
        catch (LexerException e)
        {
            // Lexer failures are rethrown as parser exceptions with the same message, so callers
            // only have to handle ParserException.
            throw parserException(e.getMessage());
        }
    }

    private void parseLines(List<DataField> fields) throws LexerException, ParserException
    {
        // The opening brace is consumed here only if it is still the current token.
        lexer.readIfCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET);
        // The loop is do-while, so readLine runs at least once before the closing brace is
        // checked, and each line must end with a semicolon; "{a; b;}" gives two readLine calls.
        do
        {
            readLine(fields);
            lexer.readCurrentToken(CommonTokenType.SEMICOLON);
        }
        while (!lexer.isCurrentToken(CommonTokenType.CLOSE_CURLY_BRACKET));
        // Consumes the closing brace so that parse can then test for BUFFER_END.
        lexer.readToken();
    }

    protected abstract void readLine(List<DataField> field) throws ParserException, LexerException;

    /**
     * Returns the current token's text and advances past it; delimiter tokens and tokens with null
     * or empty text are rejected without consuming anything.
     */
    protected String readLiteral() throws LexerException, ParserException
    {
        Token<?> literal = lexer.getCurrentToken();
        if (literal.isDelimiter())
        {
            throw unexpectedToken();
        }
        if (literal.getValue() == null || literal.getValue().equals(""))
        {
            throw unexpectedToken();
        }
        else
        {
            lexer.readToken();
            return literal.getValue();
        }
    }

    /**
     * Completion reuses the normal parse; suggestions surface as ParserCompletionException thrown
     * from the helpers while isCompleteMode is set.
     */
    @Override
    protected void onComplete(String expression)
        throws ParserException
    {
        parse(expression);
    }

    protected Token<SdoBodyTokenType>  readTokenOrComplete(TokenType tokenType)
        throws LexerException, ParserCompletionException
    {
        return readTokenOrComplete(tokenType, (Object[]) null);
    }

    protected Token<SdoBodyTokenType> readTokenOrComplete(TokenType tokenType, Object... additionalSuggestions)
        throws LexerException, ParserCompletionException
    {
        try
        {
            return lexer.readToken(tokenType);
        }
        catch (LexerException e)
        {
            // Outside completion mode the original lexer error is rethrown unchanged.
            if (isCompleteMode)
            {
                final DSLCompletion resultCompletion = buildTokenCompletion(tokenType);
                appendCompletions(resultCompletion, additionalSuggestions);
                throw new ParserCompletionException(resultCompletion);
            }
            throw e;
        }
    }

    protected void completeThisToken(String completionToken)
        throws LexerException, ParserCompletionException
    {
        completeThisToken(completionToken, (Object[]) null);
    }

    protected void completeThisToken(String completionToken, Object... additionalSuggestions)
        throws LexerException, ParserCompletionException
    {
        if (isCompleteMode)
        {
            // Acts only at the end of input; elsewhere it returns without reading, leaving the
            // token to the caller.
            if (lexer.isAtEnd() || lexer.isCurrentToken(CommonTokenType.BUFFER_END))
            {
                if (lexer.isCurrentToken(completionToken))
                {
                    return; //token already present - nothing to complete
                }
                else
                {
                    final DSLCompletion resultCompletion = buildTokenCompletion(completionToken);
                    appendCompletions(resultCompletion, additionalSuggestions);
                    throw new ParserCompletionException(resultCompletion);
                }
            }
        }
    }

    protected Token<SdoBodyTokenType> readTokenOrComplete(String tokenType) throws LexerException, ParserCompletionException
    {
        return readTokenOrComplete(tokenType, (Object[]) null);
    }

    /**
     * Unlike the TokenType version, completion goes through completeThisToken, which throws only
     * at the end of input; when it returns instead, this method returns null.
     */
    protected Token<SdoBodyTokenType> readTokenOrComplete(String tokenType, Object... additionalSuggestions) throws LexerException, ParserCompletionException
    {
        try
        {
            return lexer.readToken(tokenType);
        }
        catch (LexerException e)
        {
            if (isCompleteMode)
            {
                completeThisToken(tokenType, additionalSuggestions);
            }
            else
            {
                throw e;
            }
        }
        return null;
    }

    /**
     * Gives an empty DSLCompletion when the current token already matches the suggestion. It gives
     * null when there is nothing partial to extend: the lexer is not at the end, a space follows
     * the current token, or the suggestion has no text. Otherwise current text desc with
     * suggestion description becomes buildPrefixAndCompletion("desc", "description").
     */
    private DSLCompletion buildTokenCompletion(Object suggestion) throws LexerException
    {
        DSLCompletion resultCompletion = null;
        if (suggestion instanceof TokenType ? lexer.isCurrentToken((TokenType)suggestion) : lexer.isCurrentToken(suggestion.toString()))
        {
            resultCompletion = new DSLCompletion();
        }
        else
        {
            if (!lexer.isAtEnd() || lexer.isThereSpaceAfterCurrentToken())
            {
                return resultCompletion;
            }
            String suggestionTokenValue = suggestion instanceof TokenType ? ((TokenType)suggestion).getValue() : suggestion.toString();
            if (suggestionTokenValue == null)
            {
                return resultCompletion;
            }
            final Token<?> currentToken = lexer.getCurrentToken();
            resultCompletion = DSLCompletion.buildPrefixAndCompletion(currentToken.getValue(), suggestionTokenValue);
        }
        return resultCompletion;
    }

    private void appendCompletions(DSLCompletion completion, Object... additionalSuggestions)
    {
        // Extras are added only when a completion with a non-null inner completion was built;
        // Suggestion objects go in as they are, anything else becomes a TokenSuggestion of its
        // toString text.
        if (completion != null && completion.getCompletion() != null && additionalSuggestions != null)
        {
            for (Object s : additionalSuggestions)
            {
                final SuggestionSequence seq = completion.getCompletion().asSequence();
                if (s instanceof Suggestion)
                {
                    seq.add((Suggestion)s);
                }
                else
                {
                    seq.add(new TokenSuggestion(s.toString()));
                }
                completion.setCompletion(seq);
            }
        }
    }

    /**
     * Plain objects become suggestions of their text and token types of their fixed value.
     * CommonTokenTypes without a value get a placeholder such as <number>, and any other
     * value-less type gives null.
     */
    protected Suggestion getTokenCompletion(Object token)
    {
        Suggestion res = null;
        if (!(token instanceof TokenType))
        {
            res = new TokenSuggestion(token.toString());
        }
        else
        {
            TokenType tt = (TokenType)token;
            if (tt.getValue() != null)
            {
                res = new TokenSuggestion(tt.getValue());
            }
            else
            {
                if (token instanceof CommonTokenType)
                {
                    switch ((CommonTokenType)token)
                    {
                        case LITERAL:
                            res = new SyntaxSuggestion(null, "<literal>");
                            break;
                        case STRING_LITERAL:
                            res = new SyntaxSuggestion(null, "'<literal>'");
                            break;
                        case NUMBER:
                            res = new SyntaxSuggestion(null, "<number>");
                            break;
                        case EVENT_ID:
                            res = new SyntaxSuggestion(null, "[<eventId>]");
                            break;
                    }
                }
            }
        }
        return res;
    }
}
