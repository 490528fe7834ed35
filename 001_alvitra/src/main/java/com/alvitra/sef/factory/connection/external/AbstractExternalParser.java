/*
 * Turns a script into an ExecutionStatement. parse builds a lexer over the script and stores the
 * context, then hands off to the subclass's onParse. parsePartsCompoundQuery fills a compound
 * statement in one of two ways: from a leading string literal with optional comma-separated
 * arguments, or by scanning raw query text and handing each DOG token to the context's expression
 * parser. The lexer and context are instance fields shared by every helper, so parse must run
 * first and one instance must not parse two scripts at once.
 */
package com.alvitra.sef.factory.connection.external;

import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.parser.ParserException;
import com.alvitra.tools.parser.ParserExceptionBuilder;

public abstract class AbstractExternalParser implements ExternalParser {

  protected Lexer<LexerFactory.DummyTokenType> lexer;
  protected ExternalParserContext<?> externalParserContext;

  @Override
  public ExecutionStatement parse(String script, ExternalParserContext<?> externalParserContext) throws ParserException {

    try {
      this.lexer = LexerFactory.createLexer(script);
      lexer.reset(script);
    } catch (LexerException e) {
      // No lexer exists yet, so the exception carries a null source.
      throw new ParserException(null, "Failed to create lexer. Cause: " + e.getMessage());
    }
    this.externalParserContext = externalParserContext;

    return onParse();
  }

  protected abstract ExecutionStatement onParse() throws ParserException;

  protected void parsePartsCompoundQuery(AbstractCompoundExecutionStatement statement) throws ParserException {

    try {
      // Literal form: the whole statement text comes from the context's expression parser, not
      // from raw query text.
      if (lexer.isCurrentToken(CommonTokenType.STRING_LITERAL)) {
        statement.addPart(readExternalStatement());

        if (supportsStatementParameters()) {
          // parse SQL statement parameters
          lexer.readToken();
          while (lexer.isCurrentToken(CommonTokenType.COMMA)) {
            lexer.readToken();
            statement.addArgument(readExternalStatement());
            lexer.readToken();
          }
          // The arguments must end on a CLOSE_BRACKET, which is checked here but left as the
          // current token.
          if (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
            throw lexer.unexpectedTokenException(CommonTokenType.CLOSE_BRACKET);
          }
        } else {
          lexer.readToken(CommonTokenType.CLOSE_BRACKET);
        }
      }
      else {
        // query
        parseQuery(externalParserContext, statement);
      }
    } catch (LexerException e) {
      throw ParserExceptionBuilder.parserException(lexer, e.getMessage());
    }

    // toString joins every part, so a query with no parts or only whitespace is rejected.
    if (statement.toString().trim().length() == 0) {
      throw ParserExceptionBuilder.parserException(lexer, "Invalid query. Should be not empty.");
    }

    if (externalParserContext != null) {
      // Syncs the context to the lexer so the caller can resume parsing after the query.
      externalParserContext.setPosition(lexer.getCurrentTokenPosition());
    }
  }

  private void parseQuery(ExternalParserContext<?> externalParamContext, AbstractCompoundExecutionStatement statement)
      throws LexerException, ParserException {

    // startPos marks where the raw text not yet stored begins.
    int startPos = lexer.getCurrentTokenPosition();

    do {
      // Raw text up to the DOG token is stored first. The expression is then parsed starting at
      // the DOG token itself.
      if (lexer.isCurrentToken(CommonTokenType.DOG)) {

        appendFromLexer(startPos, statement);

        // parse embedded external expression
        statement.addPart(readExternalStatement());
        lexer.readToken();
        startPos = lexer.getCurrentTokenPosition();
      }
      else if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
        lexer.readToken();
        appendFromLexer(startPos, statement);

        // do parse sub query
        parseQuery(externalParamContext, statement);

        startPos = lexer.getCurrentTokenPosition();
        lexer.readToken();
      } else if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
        appendFromLexer(startPos, statement);
        return;
      } else {
        lexer.readToken();
      }
    } while (!lexer.isCurrentToken(CommonTokenType.BUFFER_END));

    // End of input: the remaining text is stored.
    appendFromLexer(startPos, statement);
    return;
  }

  protected void appendFromLexer(int startPos, AbstractCompoundExecutionStatement statement) {

    // An empty range adds nothing, so adjacent markers never create empty string parts.
    if (startPos < lexer.getCurrentTokenPosition()) {
      statement.addPart(lexer.substring(startPos, lexer.getCurrentTokenPosition()));
    }
  }

  protected Object readExternalStatement() throws ParserException {
    int prevPosition = lexer.getCurrentTokenPosition();
    try {
      // The context parses from the current token's position. The lexer then rewinds to where the
      // context stopped, so lexing resumes after the expression.
      externalParserContext.setPosition(prevPosition);
      Object externalExpression = externalParserContext.parseExpression();
      lexer.rewind(externalParserContext.getPosition());

      return externalExpression;
    } catch (Exception e) {
      // The lexer is restored to where the expression began before the error is built.
      lexer.rewind(prevPosition);
      throw ParserExceptionBuilder.parserException(lexer, "Failed to parse SQL query. Cause: " + e.getMessage());
    }
  }

  /**
   * Complete mode is ignored by this base class.
   */
  @Override
  public void setCompleteMode(boolean completeMode) {
  }

  /**
   * Lets subclasses decide whether a literal statement may be followed by comma-separated
   * arguments.
   */
  protected abstract boolean supportsStatementParameters();
}
