/*
 * Turns a mapping rule into a Statement tree. It uses a hand-written lexer and a recursive-descent
 * parser that share one character position, counter, over the macro-expanded rule text. parse
 * picks the statement form from a peeked first token, readExpression builds expression trees, and
 * readQueryExpression turns a bracketed query into text with ? placeholders plus its path
 * parameters. Every read goes through readToken or readNextToken, which overwrite the single
 * currentToken object. Optional parts are tried by saving counter, attempting a read and restoring
 * counter when it throws, so the text is read again while currentToken keeps the last token read.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.sdo.excp.ValidationException;

import java.util.ArrayList;
import java.util.List;

public class Parser {

	/**
	 * Holds one token; the lexer only ever stores String values in value.
	 */
	class Token {

		TokenType type;

		Object value;

	}

	/**
	 * Macro-expanded rule text being tokenised; set only by parse with reset true and read by
	 * every token method.
	 */
	String buffer = null;

	/**
	 * Index of the next unread character in buffer, shared by all nested parse and readExpression
	 * calls.
	 */
	int counter = 0;

	/**
	 * The one token object reused for every read, so each read overwrites the type and value of
	 * the previous token.
	 */
	Token currentToken = null;

	/**
	 * Lexer state: true while readNextToken is inside a bare word whose first character is at
	 * literalBegin.
	 */
	boolean isLiteral;

	int literalBegin;

	/**
	 * Creates the shared token up front so currentToken is never null.
	 */
	public Parser() {

		currentToken = new Token();

	}

	/**
	 * Parses one statement from the start of rule after macro processing.
	 */
	public Statement parse(SemanticMapperContext context, String rule)
			throws ValidationException {

		return parse(context, rule, true);
	}

	/**
	 * With reset true the rule is macro-processed and reading starts at character 0. With reset
	 * false the rule argument is not used here and parsing continues at counter, which is how the
	 * nested statements of FOR, IF and CASE are read.
	 */
	public Statement parse(SemanticMapperContext ctx, String rule, boolean reset)
			throws ValidationException {

		if (reset) {
			buffer = ctx.getMacroProcessor().process(rule);
			counter = 0;
		}

		// Peeks at the first token to choose the statement form, then rewinds so each branch reads
		// its own keyword; currentToken still holds the peeked token for the switch.
		int counterBeforeParse = counter;
		if (readNextToken()) {

			counter = counterBeforeParse;

			switch (currentToken.type) {

			// Form: FOR EACH (expr) [AS name] ( stmt [;] stmt ... ).
			case FOR:

				String sequenceAlias = null;

				readToken(TokenType.FOR);
				readToken(TokenType.EACH);
				readToken(TokenType.OPEN_BRACKET);
				Expression sourcePath = readExpression(ctx);
				readToken(TokenType.CLOSE_BRACKET);

				// AS is optional: when it is missing, readToken throws after consuming a token,
				// and rewinding makes that token the next one read. When AS is present, the text
				// of the following token becomes the sequence alias.
				int currentCounter = counter;
				try {
					readToken(TokenType.AS);
					if (readNextToken() && currentToken.value instanceof String) {
						sequenceAlias = (String) currentToken.value;
					}
				} catch (Exception err) {
					// Restore the current counter and ignore the error
					counter = currentCounter;
				}

				readToken(TokenType.OPEN_BRACKET);

				List<Statement> subStats = new ArrayList<Statement>();

				// The loop test relies on the currentToken left by the last readToken. Before the
				// first pass it is the '(' just read; after each statement it is either the ')'
				// that closed the body or a mismatched token whose text was rewound. So an empty
				// body ( ) is not accepted: the inner parse meets ')' and throws.
				while (currentToken.type != TokenType.CLOSE_BRACKET) {

					Statement temp = parse(ctx, rule, false);
					subStats.add(temp);

					currentCounter = counter;
					try {
						readToken(TokenType.SEMICOLON);
					} catch (Exception err) {
						// Restore the current counter and ignore the error
						counter = currentCounter;
					}

					currentCounter = counter;
					try {
						readToken(TokenType.CLOSE_BRACKET);
					} catch (Exception err) {
						// Restore the current counter and ignore the error
						counter = currentCounter;
					}

				}

				ForEachStatement stat = new ForEachStatement();
				stat.setExpression(sourcePath);
				stat.setSubStats(subStats);

				if (sequenceAlias != null) {
					stat.setSequenceAlias(sequenceAlias);
				}

				return stat;

			// Form: IF (cond) THEN (stmt) [ELSE (stmt)], with exactly one statement in each body.
			case IF:
				readToken(TokenType.IF);
				readToken(TokenType.OPEN_BRACKET);
				Expression condition = readExpression(ctx);
				readToken(TokenType.CLOSE_BRACKET);
				readToken(TokenType.THEN);
				readToken(TokenType.OPEN_BRACKET);
				Statement mainStatement = parse(ctx, rule, false);
				readToken(TokenType.CLOSE_BRACKET);

				// The whole ELSE part is optional; any failure inside it rewinds to just after the
				// THEN body.
				currentCounter = counter;
				Statement elseStatement = null;
				try {
					readToken(TokenType.ELSE);
					readToken(TokenType.OPEN_BRACKET);
					elseStatement = parse(ctx, rule, false);
					readToken(TokenType.CLOSE_BRACKET);
				} catch (Exception err) {
					// Restore the current counter and ignore the error
					counter = currentCounter;
				}

				IfStatement stat1 = new IfStatement();
				stat1.setCondition(condition);
				stat1.setMainStatement(mainStatement);
				if (elseStatement != null) {
					stat1.setElseStatement(elseStatement);
				}

				return stat1;

			// Form: CASE (expr) WHEN expr (stmt) [;] WHEN ..., with any number of WHEN clauses,
			// including none.
			case CASE:

				readToken(TokenType.CASE);
				readToken(TokenType.OPEN_BRACKET);
				Expression leftOperand = readExpression(ctx);
				readToken(TokenType.CLOSE_BRACKET);

				CaseStatement caseStatement = new CaseStatement();
				caseStatement.setConditionExpression(leftOperand);

				boolean statementParsed = false;
				while (!statementParsed) {
					// Each pass tries one WHEN clause. The first clause that fails to parse, or
					// the end of input, rewinds to that clause's start and ends the loop, so the
					// statement keeps the cases added so far.
					int temp = counter;
					try {
						readToken(TokenType.WHEN);
						Expression expr = readExpression(ctx);
						readToken(TokenType.OPEN_BRACKET);
						Statement stat2 = parse(ctx, rule, false);
						readToken(TokenType.CLOSE_BRACKET);

						caseStatement.addCase(expr, stat2);

						try {
							readToken(TokenType.SEMICOLON);
						} catch (Exception e) {
							// The semicolon after a case is optional
						}

					} catch (Exception err) {
						// Restore the current counter and ignore the error
						counter = temp;
						statementParsed = true;
					}
				}

				return caseStatement;

			// Form: %alias... = expression. Because counter was rewound, readExpression reads the
			// alias token itself as the left side.
			case ALIAS:

				Expression leftExpression = readExpression(ctx);
				readToken(TokenType.ASSIGNMENT_OPERAND);
				Expression rightExpression = readExpression(ctx);

				AssignmentStatement stat2 = new AssignmentStatement();
				stat2.setLeftExpression(leftExpression);
				stat2.setRightExpression(rightExpression);

				return stat2;

			case ECHO:

				Expression msg = readExpression(ctx);

				EchoStatement stat3 = new EchoStatement();
				stat3.setMessage(msg);

				return stat3;

			// Any other first token, such as a bare word or an operator, does not start a
			// statement.
			default:
				throw new ValidationException(3013, "Unexpected token '"
						+ currentToken.value
						+ "' encountered in the mapping rule.");
			}

		} else {
			// Reached when no token is left after counter, e.g. for an empty or all-whitespace
			// rule.
			throw new ValidationException(3013,
					"Unexpected end of semantic mapper rule.");
		}

	}

	/**
	 * Resolves a word as a built-in function first, then as a name in the context's user dataspace
	 * functions. Both callers pass the current token's text, so the two lookups see the same name.
	 * Returns null when neither matches, which lets the caller treat the word as a plain value.
	 */
	private FunctionExpression lookupFunction(SemanticMapperContext ctx,
			String name) throws ValidationException {

		Function function = Function.lookupFunction(currentToken.value
				.toString());
		if (function != null) {
			FunctionExpression functionExpression = new FunctionExpression(
					function);

			// The new expression receives this parser, whose counter points just past the function
			// name.
			functionExpression.parse(this, ctx);

			return functionExpression;
		}
		// If no inbuilt Function is found, check for DataSpace Functions
		else if (ctx.getUserDsFunctions().contains(name)) {

			function = new DataspaceFunction(name);

			FunctionExpression functionExpression = new FunctionExpression(
					function);

			functionExpression.parse(this, ctx);

			return functionExpression;
		} else
			return null;
	}

	/**
	 * Builds an expression left to right until a bracket, comma, '=', ';' or the end of input, and
	 * returns null if no operand was read. Each binary operator takes the operand built so far as
	 * its left side. Its right side is a recursive readExpression call that runs to the next stop
	 * token, so a + b > c becomes CONCAT(a, GREATER_THAN(b, c)).
	 */
	Expression readExpression(SemanticMapperContext ctx)
			throws ValidationException {

		Expression current = null;

		while (readNextToken()) {

			switch (currentToken.type) {

			case ALIAS:

				// The lexer has already consumed the ':' that follows the alias name.
				String semType = (String) currentToken.value;

				int temp = counter;

				// If no path token follows, including at end of input where currentToken stays the
				// alias, the alias alone is returned and the next token is rewound for the caller.
				readNextToken();

				if (currentToken.type == TokenType.SPATH) {

					String spath = (String) currentToken.value;

					// For Each
					int index = 0;

					// A '*' after the first character splits a sequence path. The text before '*'
					// loses its last '[' part, and the text after '*' loses everything up to the
					// first ']'. For //a/b[*]/c the index is 6, giving path //a/b and sequence
					// path /c.
					if ((index = spath.indexOf('*')) > 0) {

						current = new SPathSequenceExpression();

						((SPathSequenceExpression) current).setAlias(semType);

						String sequenceSpath = spath.substring(index + 1);
						spath = spath.substring(0, index);

						index = spath.lastIndexOf('[');
						if (index != -1) {
							spath = spath.substring(0, index);
						}

						((SPathSequenceExpression) current).setSpath(spath);

						index = sequenceSpath.indexOf(']');
						if (index != -1) {
							sequenceSpath = sequenceSpath.substring(index + 1);
						}

						((SPathSequenceExpression) current)
								.setSequenceSpath(sequenceSpath);

						continue;

					}

					current = new SPathExpression();

					((SPathExpression) current).setAlias(semType);
					((SPathExpression) current).setSpath(spath);

				} else {
					current = new SPathExpression();
					((SPathExpression) current).setAlias(semType);
					counter = temp;
					return current;
				}

				break;

			// LITERAL covers double-quoted text and bare words that are not keywords; a name that
			// resolves to a function becomes a call instead of a value.
			case LITERAL:

				FunctionExpression function = lookupFunction(ctx,
						currentToken.value.toString());
				if (function != null) {
					current = function;
				} else {

					current = new Expression(Expression.ExpressionType.VALUE);
					current.addExpr(currentToken.value);

				}

				break;

			// Single-quoted text is also checked as a function name before it is kept as a string
			// value.
			case STRING_LITERAL:

				function = lookupFunction(ctx, currentToken.value.toString());
				if (function != null) {
					current = function;
				} else {

					current = new Expression(Expression.ExpressionType.STRING_VALUE);
					current.addExpr(currentToken.value);

				}

				break;
			case CONCATENATION:

				// An operator with no left operand is ignored and reading continues.
				if (current != null) {
					Expression temp1 = new Expression(Expression.ExpressionType.CONCAT);
					temp1.addExpr(current);
					temp1.addExpr(readExpression(ctx));
					current = temp1;
				}

				break;

			case GREATER_THAN:

				if (current != null) {
					Expression temp1 = new Expression(Expression.ExpressionType.GREATER_THAN);
					temp1.addExpr(current);
					temp1.addExpr(readExpression(ctx));
					current = temp1;
				}

				break;

			case GREATER_OR_EQUALS_THAN:

				if (current != null) {
					Expression temp1 = new Expression(Expression.ExpressionType.GREATER_OR_EQUALS_THAN);
					temp1.addExpr(current);
					temp1.addExpr(readExpression(ctx));
					current = temp1;
				}

				break;

			case LESS_THAN:

				if (current != null) {
					Expression temp1 = new Expression(Expression.ExpressionType.LESS_THAN);
					temp1.addExpr(current);
					temp1.addExpr(readExpression(ctx));
					current = temp1;
				}

				break;

			case LESS_OR_EQUALS_THAN:

				if (current != null) {
					Expression temp1 = new Expression(
							Expression.ExpressionType.LESS_OR_EQUALS_THAN);
					temp1.addExpr(current);
					temp1.addExpr(readExpression(ctx));
					current = temp1;
				}

				break;

			case EQUALS:

				if (current != null) {
					Expression temp1 = new Expression(Expression.ExpressionType.EQUALS);
					temp1.addExpr(current);
					temp1.addExpr(readExpression(ctx));
					current = temp1;
				}

				break;

			case NOT_EQUALS:

				if (current != null) {
					Expression temp1 = new Expression(Expression.ExpressionType.NOT_EQUALS);
					temp1.addExpr(current);
					temp1.addExpr(readExpression(ctx));
					current = temp1;
				}

				break;

			// IS must be followed by NOT or NULL: when NOT is absent, the rewound token has to be
			// NULL, otherwise readToken's exception leaves this method.
			case IS:
				if (current != null) {

					boolean isNot = false;
					int currentCounter = counter;
					try {
						readToken(TokenType.NOT);
						isNot = true;
					} catch (Exception err) {
						// Restore the current counter and expect NULL instead
						counter = currentCounter;

						readToken(TokenType.NULL);
					}

					Expression temp1 = new Expression(
							isNot ? Expression.ExpressionType.IS_NOT_NULL
									: Expression.ExpressionType.IS_NULL);
					temp1.addExpr(current);
					current = temp1;

				}
				break;

			case IN:

				if (current != null) {

					// Peeks at the token after IN and rewinds so readToken can consume DOMAIN or
					// RANGE. IN DOMAIN returns at once and ends this expression, while IN RANGE
					// continues the loop like the other operators.
					int tempCounter = counter;
					if (readNextToken()) {
						counter = tempCounter;

						if (currentToken.type == TokenType.DOMAIN) {
							Expression temp1 = new Expression(Expression.ExpressionType.IN_DOMAIN);
							readToken(TokenType.DOMAIN);
							Expression expr = readExpression(ctx);
							temp1.addExpr(current);
							temp1.addExpr(expr);
							return temp1;
						} else if (currentToken.type == TokenType.RANGE) {
							Expression temp1 = new Expression(Expression.ExpressionType.IN_RANGE);
							readToken(TokenType.RANGE);
							Expression expr = readExpression(ctx);
							temp1.addExpr(current);
							temp1.addExpr(expr);
							current = temp1;
							break;
						}
					} else {
						throw new ValidationException(
								3013,
								"Unexpected end of semantic mapper expression. '"
										+ TokenType.DOMAIN.getValue()
										+ "' or '"
										+ TokenType.RANGE.getValue()
										+ "' is expected.");
					}
				}

				counter--;
				return current;

			case OPEN_BRACKET:

			case CLOSE_BRACKET:

			case COMMA:

			case ASSIGNMENT_OPERAND:

			case SEMICOLON:

				// All stop tokens are single characters, so stepping counter back by one leaves
				// the stop token for the caller to read.
				counter--;
				return current;

			// Any other token is kept only if it names a function; otherwise it is dropped and
			// reading continues.
			default:
				function = lookupFunction(ctx, currentToken.value.toString());
				if (function != null) {
					current = function;
				}

				break;

			}

		}

		// The end of input also ends the expression.
		return current;

	}

	List<Expression> readQueryExpression(SemanticMapperContext ctx)
			throws ValidationException {

		List<Expression> result = new ArrayList<Expression>();
		readToken(TokenType.OPEN_BRACKET);

		// This local builder shadows the buffer field; readNextToken still reads the field.
		StringBuilder buffer = new StringBuilder();
		// Counts inner '(' so that only the ')' matching the opening one ends the query.
		int nestedParenthesis = 0;
		boolean completed = false;

		while (!completed && readNextToken()) {

			switch (currentToken.type) {

			case ALIAS:

				Expression spathExpr = null;
				String semType = (String) currentToken.value;
				int temp = counter;

				try {
					readNextToken();

					if (currentToken.type == TokenType.SPATH) {

						String spath = (String) currentToken.value;

						spathExpr = new SPathExpression();
						((SPathExpression) spathExpr).setAlias(semType);
						((SPathExpression) spathExpr).setSpath(spath);

					} else {
						spathExpr = new SPathExpression();
						((SPathExpression) spathExpr).setAlias(semType);
						counter = temp;
					}

				} catch (Exception error) {
					// If reading after the alias throws, the alias name is kept as plain text and
					// no parameter is added.
					buffer.append(semType).append(' ');
					counter = temp;
				}

				if (spathExpr != null) {
					result.add(spathExpr);
					buffer.append(" ? ");
				}
				break;

			case OPEN_BRACKET:
				buffer.append(currentToken.value.toString());
				nestedParenthesis++;
				break;

			case CLOSE_BRACKET:

				// The closing bracket is pushed back and then consumed by readToken after the
				// loop, which throws if the input ended before it.
				if (nestedParenthesis == 0) {
					counter--;
					completed = true;
				} else {
					buffer.append(currentToken.value.toString());
					nestedParenthesis--;
				}

				break;

			default:

				// The lexer stripped the quotes, so string literals are wrapped in single quotes
				// again; every token is followed by one space.
				if (currentToken.type == TokenType.STRING_LITERAL) {
					buffer.append("'");
				}

				buffer.append(currentToken.value.toString());

				if (currentToken.type == TokenType.STRING_LITERAL) {
					buffer.append("'");
				}

				buffer.append(' ');
				break;

			}
		}

		readToken(TokenType.CLOSE_BRACKET);
		Expression query = new Expression(Expression.ExpressionType.VALUE);
		query.addExpr(buffer.toString());
		result.add(0, query);

		return result;

	}

	/**
	 * Reads the next token and requires it to be of the given type, otherwise it throws
	 * ValidationException 3013. The mismatched token is consumed either way, so callers that treat
	 * a token as optional save counter and restore it on failure.
	 */
	void readToken(TokenType tokenType) throws ValidationException {

		if (readNextToken()) {
			if (currentToken.type == tokenType) {
				return;
			} else {
				throw new ValidationException(3013, "Unexpected token '"
						+ currentToken.value
						+ "' encountered. Token of type '" + tokenType.name()
						+ "' is expected.");
			}

		} else {
			throw new ValidationException(3013,
					"Unexpected end of semantic mapper expression. '"
							+ tokenType.name() + "' is expected.");
		}

	}

	/**
	 * Skips blanks, then reads one token from counter into currentToken and returns true, or
	 * returns false when no token remains. A bare word runs until a space or an operator
	 * character, which is left unread for the next call; quoted text, paths and aliases are each
	 * read in one go.
	 */
	private boolean readNextToken() throws ValidationException {

		literalBegin = counter;
		isLiteral = false;

		while (counter < buffer.length()) {

			switch (buffer.charAt(counter)) {

			case ' ':

				if (isLiteral) {
					processLiteral();
					return true;
				} else {
					counter++;
				}

				break;

			case '\n':
			case '\t':

				counter++;

				break;

			case '=':

				if (isLiteral) {
					processLiteral();
					return true;
				}

				currentToken.type = TokenType.ASSIGNMENT_OPERAND;
				currentToken.value = "=";

				counter++;

				// '==' becomes EQUALS, while a lone '=' is the assignment.
				if (counter < buffer.length() && buffer.charAt(counter) == '=') {

					currentToken.type = TokenType.EQUALS;

					counter++;
				}

				return true;

			case '!':

				if (isLiteral) {
					processLiteral();
					return true;
				}

				currentToken.type = TokenType.NOT_OPERAND;
				currentToken.value = "!";

				counter++;

				if (counter < buffer.length() && buffer.charAt(counter) == '=') {

					currentToken.type = TokenType.NOT_EQUALS;

					counter++;
				}

				return true;

			case '>':
				if (isLiteral) {
					processLiteral();
					return true;
				}
				currentToken.type = TokenType.GREATER_THAN;
				currentToken.value = ">";

				counter++;

				if (counter < buffer.length() && buffer.charAt(counter) == '=') {

					currentToken.type = TokenType.GREATER_OR_EQUALS_THAN;

					counter++;
				}

				return true;

			case '<':
				if (isLiteral) {
					processLiteral();
					return true;
				}
				currentToken.type = TokenType.LESS_THAN;
				currentToken.value = "<";

				counter++;

				if (counter < buffer.length() && buffer.charAt(counter) == '=') {

					currentToken.type = TokenType.LESS_OR_EQUALS_THAN;

					counter++;
				}

				return true;

			case '(':

				if (isLiteral) {
					processLiteral();
					return true;
				}

				counter++;

				currentToken.type = TokenType.OPEN_BRACKET;
				currentToken.value = "(";

				return true;
			case ')':

				if (isLiteral) {
					processLiteral();
					return true;
				}

				counter++;

				currentToken.type = TokenType.CLOSE_BRACKET;
				currentToken.value = ")";

				return true;
			case '/':

				if (isLiteral) {
					processLiteral();
					return true;
				}

				literalBegin = counter;

				counter++;

				// Two slashes start a path token, which runs until a space, bracket, comma or ';',
				// so it may contain further '/', '[', '*' and ']'.
				if (buffer.charAt(counter) == '/') {

					while (counter < buffer.length()
							&& buffer.charAt(counter) != ' '
							&& buffer.charAt(counter) != ')'
							&& buffer.charAt(counter) != '('
							&& buffer.charAt(counter) != ','
							&& buffer.charAt(counter) != ';') {

						counter++;
					}

					currentToken.type = TokenType.SPATH;
					currentToken.value = buffer.substring(literalBegin + 0,
							counter + 0);

					return true;
				}

				// A single '/' is handled like an opening bracket
				counter++;

				currentToken.type = TokenType.OPEN_BRACKET;
				currentToken.value = "(";

				return true;

			case ',':

				if (isLiteral) {
					processLiteral();
					return true;
				}

				counter++;

				currentToken.type = TokenType.COMMA;
				currentToken.value = ",";

				return true;

			case '+':

				if (isLiteral) {
					processLiteral();
					return true;
				}

				currentToken.type = TokenType.CONCATENATION;
				currentToken.value = "+";

				counter++;
				return true;

			case '%':

				if (isLiteral) {
					processLiteral();
					return true;
				}
				counter++;

				// ALIAS
				literalBegin = counter;
				while (counter < buffer.length()
						&& buffer.charAt(counter) != ':'
						&& Character.isJavaIdentifierPart(buffer.charAt(counter))) {

					counter++;
				}

				currentToken.type = TokenType.ALIAS;
				currentToken.value = buffer.substring(literalBegin + 0, counter
						+ 0);

				if (counter < buffer.length() && buffer.charAt(counter) == ':') {
					counter++;
				}

				return true;

			case ':':

				if (isLiteral) {
					processLiteral();
					return true;
				}
				counter++;

				currentToken.type = TokenType.COLON;
				currentToken.value = ":";

				return true;

			case ';':

				if (isLiteral) {
					processLiteral();
					return true;
				}
				counter++;

				currentToken.type = TokenType.SEMICOLON;
				currentToken.value = ";";

				return true;

			case '\"':
				if (isLiteral) {
					processLiteral();
					return true;
				}

				// Double-quoted text becomes LITERAL without its quotes and with no escape
				// handling. An unterminated quote consumes the rest of the buffer, and the call
				// then returns false.
				literalBegin = ++counter;
				while (counter < buffer.length()) {
					if (buffer.charAt(counter) == '\"') {

						currentToken.type = TokenType.LITERAL;
						currentToken.value = buffer.substring(literalBegin + 0,
								counter + 0);

						counter++;
						return true;
					}
					counter++;
				}
				break;

			case '\'':
				if (isLiteral) {
					processLiteral();
					return true;
				}

				// Single-quoted text becomes STRING_LITERAL in the same way.
				literalBegin = ++counter;
				while (counter < buffer.length()) {
					if (buffer.charAt(counter) == '\'') {

						currentToken.type = TokenType.STRING_LITERAL;
						currentToken.value = buffer.substring(literalBegin + 0,
								counter + 0);

						counter++;
						return true;
					}
					counter++;
				}
				break;

			default:

				// Any other character starts or extends a bare word.
				if (!isLiteral) {
					isLiteral = true;
					literalBegin = counter;
				}

				counter++;

				break;
			}

		}

		// A bare word that reaches the end of the buffer is still returned.
		if (isLiteral) {
			processLiteral();
			return true;
		}

		return false;

	}

	/**
	 * Turns the bare word from literalBegin to counter into a token. Its upper-cased text is
	 * looked up through TokenType.tokenByString, so keyword matching ignores case, while value
	 * keeps the text as written. Unknown words become LITERAL.
	 */
	private void processLiteral() {

		currentToken.value = buffer.substring(literalBegin + 0, counter + 0);
		TokenType type = TokenType
				.tokenByString(((String) currentToken.value).toUpperCase());

		if (type != null) {
			currentToken.type = type;
		} else {
			currentToken.type = TokenType.LITERAL;
		}

		isLiteral = false;

	}

	/**
	 * Throws ValidationException 3013 with the given message.
	 */
	private void processError(String error) throws ValidationException {
		throw new ValidationException(3013, error);
	}

}
