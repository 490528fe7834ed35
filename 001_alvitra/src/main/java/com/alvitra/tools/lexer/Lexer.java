/*
 * Splits a string buffer into tokens on demand, keeping one current token and a read position.
 * Parsers pull tokens with readToken and its expecting variants, which throw
 * UnexpectedTokenException when the token read does not match. Deciding what is a delimiter or
 * known literal is left to the shared LexerContext, while this class handles whitespace, comments,
 * quoted strings, numbers with a decimal point or exponent sign, and line counting. Lookahead
 * remembers where the current token starts, reads one token, then rewinds and reads again. After
 * reset or rewind the current token is a marker type until the next read.
 */
package com.alvitra.tools.lexer;

import com.alvitra.lib.utils.StringUtils;

import java.util.regex.Pattern;

public class Lexer<T extends TokenType> {

	/**
	 * Shared per custom token type; it decides which strings are delimiters or known literals and
	 * builds their tokens.
	 */
	private LexerContext<T> lexerContext;
	private String buffer;
	// Current token
	private Token<T> currentToken;
	/**
	 * Start offset in buffer of currentToken; rewinding here and reading again rebuilds the
	 * current token, which the isNextToken lookahead relies on.
	 */
	private int currentTokenPosition;
	// Reading pointer 
	private int position;
	
	/**
	 * 1-based line counter, raised as newlines are passed during reads; reset sets it back to 1,
	 * while rewind leaves it unchanged.
	 */
	private int lineNumber = 1;
	
	/**
	 * When true, comments are consumed together with surrounding whitespace before each token;
	 * when false, readComment returns them as comment tokens.
	 */
	private boolean skipComments = true;

	/**
	 * With an empty buffer the first read yields BUFFER_END until reset supplies input.
	 */
	Lexer(LexerContext<T> lexerContext) {
		this(lexerContext, "");
	}

	Lexer(LexerContext<T> lexerContext, String buffer) {
		this.lexerContext = lexerContext;
		this.reset(buffer);
	}

	/**
	 * The current token becomes BUFFER_BEGIN and the line count restarts at 1; the skipComments
	 * setting is kept.
	 */
	public void reset(String buffer) {
		this.buffer = buffer;
		currentToken = new Token<T>(CommonTokenType.BUFFER_BEGIN);
		currentTokenPosition = position = 0;
		lineNumber = 1;
	}

	/**
	 * At the end of input this and every further call return BUFFER_END.
	 */
	public Token<T> readToken() throws LexerException {
		read();
		return currentToken;
	}

	/**
	 * Text match ignores case and never matches a string literal; on a mismatch the lexer has
	 * already advanced past the token it read.
	 */
	public Token<T> readToken(String token) throws LexerException {
		readToken();
		if (isCurrentToken(token)) {
			return currentToken;
		}
		throw unexpectedTokenException(new Token(CommonTokenType.LITERAL, token));
	}

	@SuppressWarnings("unchecked")
	public Token<T> readToken(TokenType tokenType) throws LexerException {
		// EVENT_ID needs its own scan: the whole run up to whitespace or ']' becomes one token
		// instead of being split at delimiters.
		if (tokenType instanceof CommonTokenType && (CommonTokenType)tokenType == CommonTokenType.EVENT_ID) {
			readEventId();
		} else {
			readToken();
		}
		if (isCurrentToken(tokenType)) {
			return currentToken;
		}
		throw unexpectedTokenException(tokenType);
	}

	/**
	 * Consume-style check: the current token must match, then the lexer advances and returns the
	 * following token, not the matched one.
	 */
	public Token<T> readCurrentToken(String token) throws LexerException {
		if (!isCurrentToken(token)) {
			throw unexpectedTokenException(new Token(CommonTokenType.LITERAL, token));
		}
		readToken();
		return currentToken;
	}

	@SuppressWarnings("unchecked")
	public Token<T> readCurrentToken(TokenType tokenType) throws LexerException {
		if (!isCurrentToken(tokenType)) {
			throw unexpectedTokenException(tokenType);
		}
		readToken();
		return currentToken;
	}

	/**
	 * Optional token: advances only on a match, so a parser can test for it without consuming
	 * anything.
	 */
	public boolean readIfCurrentToken(String token) throws LexerException {
		if (isCurrentToken(token)) {
			readToken();
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public boolean readIfCurrentToken(TokenType tokenType) throws LexerException {
		if (isCurrentToken(tokenType)) {
			readToken();
			return true;
		}
		return false;
	}

	public Token<T> getCurrentToken() {
		return currentToken;
	}

	@SuppressWarnings("unchecked")
	public boolean isCurrentToken(TokenType tokenType) {
		// A common-type token matches only a CommonTokenType; a custom token matches only an
		// instance of the context's custom class, compared by identity.
		if (currentToken.isCommon() && tokenType instanceof CommonTokenType) {
			return currentToken.getCommonType() == (CommonTokenType)tokenType;
		}
		if (currentToken.isCustom() && tokenType.getClass().equals(lexerContext.getCustomTokenType())) {
			return currentToken.getCustomType() == (T) tokenType;
		}
		return false;
	}

	public boolean isCurrentToken(String token) {
		// Comparison ignores case and excludes STRING_LITERAL, so a quoted 'end' never matches the
		// keyword end; custom tokens are compared by text alone.
		return currentToken.isCommon() ? currentToken.getCommonType() != CommonTokenType.STRING_LITERAL
				&& currentToken.getValue().equalsIgnoreCase(token) : currentToken.getValue().equalsIgnoreCase(token);
	}

	public boolean isNextToken(TokenType tokenType) throws LexerException {
		// Peeks one token, then rewinds to the remembered start and reads again, so position and
		// current token end up as before, though the token object is rebuilt.
		int position = getCurrentTokenPosition();
		try {
			readToken();
			return isCurrentToken(tokenType);
		} finally {
			rewind(position);
			readToken();
		}
	}
	
	public boolean isNextToken(String token) throws LexerException {
		int position = getCurrentTokenPosition();
		try {
			readToken();
			return isCurrentToken(token);
		} finally {
			rewind(position);
			readToken();
		}
	}

	public boolean isBufferEnd() {
		return isCurrentToken(CommonTokenType.BUFFER_END);
	}

	public int getCurrentPosition() {
		return position;
	}

	public int getCurrentTokenPosition() {
		return currentTokenPosition;
	}

	public int getLineNumber() {
		return lineNumber;
	}
	
	public int getLineNumber(int position) {
		return BufferUtils.getLineNumber(buffer, position);
	}

	public String getPartBeforeCurrentToken(int partLength) {
		return BufferUtils.getPartBefore(buffer, currentTokenPosition, partLength);
	}

	public String getCurrentLine() {
		return getLine(currentTokenPosition);
	}

	public int getLineBeginPosition(int position) {
		return BufferUtils.getLineBeginPosition(buffer, position);
	}

	public int getPositionInLine(int position) {
		return BufferUtils.getPositionInLine(buffer, position);
	}

	public String getLine(int position) {
		return BufferUtils.getLine(buffer, position);
	}

	public String substring(int beginPosition, int endPosition) {
		return buffer.substring(beginPosition, endPosition);
	}

	public int getLength() {
		return buffer.length();
	}

	/**
	 * Moves both pointers to toPosition and marks the current token UNREAD_TOKEN, so a read is
	 * needed before matching again.
	 */
	public void rewind(int toPosition) {
		position = toPosition;
		currentTokenPosition = toPosition;
		currentToken = new Token<T>(CommonTokenType.UNREAD_TOKEN);
	}

	public boolean isAtBegin() {
		return position == 0;
	}

	/**
	 * Not a pure query: it moves position past whitespace and, when skipping is on, past comments
	 * before comparing with the length.
	 */
	public boolean isAtEnd() throws LexerException {
		skipSpaces();
		skipComments();
		return position == buffer.length();
	}

	public boolean isReservedWord(String word) {
		return lexerContext.isLiteral(word) || lexerContext.isDelimiter(word);
	}
	
	public void setSkipComments(boolean skipComments) {
		this.skipComments = skipComments;
	}
	
	public boolean isSkipComments() {
		return skipComments;
	}
	
	public char charAt(int index) {
		return buffer.charAt(index);
	}
	
	public char getLastChar() {
		return buffer.charAt(buffer.length() - 1);
	}
	
	/**
	 * Checks the character just after the token's text, found as start plus value length; for
	 * example a token 'abc' at 10 checks index 13, and past the end the buffer's last character is
	 * checked instead.
	 */
	public boolean isThereSpaceAfterCurrentToken() {
		if (currentToken == null) {
			return false;
		}
		// Check if there is space after current token
		int endTokenPos = getCurrentTokenPosition() + currentToken.getValue().length();
		if (endTokenPos >= buffer.length()) {
			endTokenPos = buffer.length() - 1;
		}
		if (endTokenPos >= 0 && endTokenPos < buffer.length()) {
			return BufferUtils.isSpace(buffer.charAt(endTokenPos));
		}
		return false;
	}
	
	
	/**
	 * Like read, but takes everything up to whitespace or ']', so ids holding delimiter characters
	 * stay whole; StringUtils.validateEventId chooses between EVENT_ID and a plain LITERAL.
	 */
	private void readEventId() throws LexerException {
		skipSpaces();
		skipComments();
		currentTokenPosition = position;
		if (position == buffer.length()) {
			currentToken = new Token<T>(CommonTokenType.BUFFER_END);
			return;
		}
		char c;
		for (;position < buffer.length(); position++) {
			c = buffer.charAt(position);
			if (BufferUtils.isSpace(c) || c == ']') {
				break;
			}
		}
		String eventId = buffer.substring(currentTokenPosition, position);
		if (StringUtils.validateEventId(eventId)) {
			currentToken = new Token<T>(CommonTokenType.EVENT_ID, eventId);
		} else {
			currentToken = new Token<T>(CommonTokenType.LITERAL, eventId);
		}
	}
	
	@SuppressWarnings("unchecked")
	public UnexpectedTokenException unexpectedTokenException(TokenType expectedTokenType) {
		// The exception carries the whole buffer before the current token as context.
		return new UnexpectedTokenException(currentToken, new Token<T>(expectedTokenType), 
				buffer.substring(0, currentTokenPosition));
	}
	
	private UnexpectedTokenException unexpectedTokenException(Token<?> expectedTokenType) {
		return new UnexpectedTokenException(currentToken, expectedTokenType, 
				buffer.substring(0, currentTokenPosition));
	}

	/**
	 * After skipping whitespace and comments, the first character chooses a comment, quoted string
	 * or delimiter; otherwise a literal grows until whitespace, until the text so far is a
	 * delimiter, or until a delimiter ends at the current character.
	 */
	private void read() throws LexerException {
		char c;
		skipSpaces();
		skipComments();
		currentTokenPosition = position;
		if (position == buffer.length()) {
			currentToken = new Token<T>(CommonTokenType.BUFFER_END);
			return;
		}
		// Set after the first '.' that follows an integer prefix, so 12.5 stays one literal and a
		// second '.' ends it.
		boolean doubleValue = false;
		for (; position < buffer.length(); position++) {
			c = buffer.charAt(position);
			if (position == currentTokenPosition) {
				if (readComment()) {
					return;
				}
				if (c == '\'' || c == '\"') {
					// Read string
					readStringLiteral(c);
					return;
				}
				if (lexerContext.isDelimiter(c)) {
					// Read delimiter
					readDelimiter();
					return;
				}
				// Consider as literal
			} else {
				// We're in the middle of one started
				if (lexerContext.isDelimiterAtBegin(buffer, currentTokenPosition, position)) {
					// Read delimiter
					readDelimiter();
					return;
				}
				// Whitespace ends the literal; the whitespace character itself is left unconsumed.
				if (BufferUtils.isSpace(c)) {
					if (BufferUtils.isNewLine(c)) {
						lineNumber++;
					}
					currentToken = lexerContext.createLiteral(buffer.substring(currentTokenPosition, position));
					return;
				}
				int len;
				// The result is the length of the longest delimiter ending here; the literal stops
				// before it and position moves back to the delimiter's start, so the next read
				// returns it. Example: in abc+1 with '+' a delimiter, at index 3 len is 1, the
				// token is abc and position stays on '+'.
				if ((len  = lexerContext.isDelimiterAtEnd(buffer, currentTokenPosition, position)) > 0) {
					boolean shouldReturn = true;
					// Check double constant
					if (len == 1 && buffer.charAt(position) == '.' && !doubleValue
							&& LONG_NUMBER_PATTERN.matcher(buffer.substring(currentTokenPosition, position-len + 1)).matches()) {
						// A single '.' after text matching LONG_NUMBER_PATTERN continues the
						// literal, so 3.14 is one token, while 03.14 or abc.d split at the '.'.
						doubleValue = true;
						shouldReturn = false;
					}
					if (len == 1 && doubleValue && (buffer.charAt(position) == '-' || buffer.charAt(position) == '+')  
							&& position > 1 && Character.toLowerCase(buffer.charAt(position - 1)) == 'e') {
						// Inside a decimal, a '+' or '-' right after e or E continues the literal,
						// so 1.5e-3 stays whole; with no earlier '.', 1e-3 splits at '-' when '-'
						// is a delimiter.
						shouldReturn = false;
					}
					if (shouldReturn) {
						currentToken = lexerContext.createLiteral(buffer.substring(currentTokenPosition, position - len + 1));
						position -= len - 1;
						return;
					}
				}
			}
		}
		// The buffer ended inside the literal, so the rest of it is the token.
		currentToken = lexerContext.createLiteral(buffer.substring(currentTokenPosition, position));
	}

	/**
	 * Matches 0 or an integer without a leading zero; used only to admit the decimal point.
	 */
	private static Pattern LONG_NUMBER_PATTERN = Pattern.compile("(0)|([1-9]{1}(\\d+)?)"); 
	
	/**
	 * Starts on the opening quote. A backslash escapes the quote, a backslash, n, t or r; before
	 * any other character the backslash is kept as is. A doubled quote also yields one quote, and
	 * the value holds the unescaped text without the quotes.
	 */
	private void readStringLiteral(char closeCharacter) throws LexerException {
		position++;
		char c = 0;
		int startPosition = position;
		StringBuilder builder = new StringBuilder();
		while (position < buffer.length()) {
			c = buffer.charAt(position++);
			if (c == '\\') {
				if (position < buffer.length()) {
					if (buffer.charAt(position) == closeCharacter || buffer.charAt(position) == '\\') {
						builder.append(buffer.charAt(position));
						position++;
						continue;
					} else if (buffer.charAt(position) == 'n') {
						builder.append("\n");
						position++;
						continue;
					} else if (buffer.charAt(position) == 't') {
						builder.append("\t");
						position++;
						continue;
					} else if (buffer.charAt(position) == 'r') {
						builder.append("\r");
						position++;
						continue;
					}
				}
			} else if (c == closeCharacter) {
				if (position < buffer.length() && buffer.charAt(position) == closeCharacter) {
					builder.append(buffer.charAt(position));
					position++;
					continue;
				}
				break;
			}
			builder.append(c);
		}
		// c is the last character consumed; unless the loop stopped on the closing quote, the
		// string is unterminated, for example 'abc at the end of the buffer.
		if (c != closeCharacter) {
			throw new LexerException("Missing close character '" + closeCharacter + "', after " + buffer.substring(startPosition - 1));
		}
		currentToken = new Token<T>(CommonTokenType.STRING_LITERAL, builder.toString());
	}

	/**
	 * Finds the longest delimiter starting at the token start by trying longer spans up to the
	 * maximum delimiter length and keeping the last that matches, so with < and <= defined, <=
	 * wins; spans past the buffer end are not tried.
	 */
	private void readDelimiter() throws LexerException {
		int lastDelimiterPosition = 0;
		for (int i = 1; i < lexerContext.getDelimiterMaxLength() && (position + i < buffer.length()); i++) {
			if (lexerContext.isDelimiterAtBegin(buffer, currentTokenPosition, position + i)) {
				lastDelimiterPosition = i;
			}
		}
		currentToken = lexerContext.createDelimiter(buffer.substring(currentTokenPosition, position + lastDelimiterPosition + 1));
		position += lastDelimiterPosition + 1;
	}
	
	/**
	 * Counts each newline passed; comments are left in place.
	 */
	public void skipSpaces() {
		while (position < buffer.length() && BufferUtils.isSpace(buffer.charAt(position))) {
			if (BufferUtils.isNewLine(buffer.charAt(position))) {
				lineNumber++;
			}
			position++;
		}
	}
	
	/**
	 * Stops on a newline without consuming or counting it, so the caller can see where the line
	 * ends.
	 */
	public void skipSpacesTillNewLine() {
		while (position < buffer.length() && BufferUtils.isSpace(buffer.charAt(position))) {
			if (BufferUtils.isNewLine(buffer.charAt(position))) {
				return;
			}
			position++;
		}
	}
	
	private boolean readComment() {
		if (skipComments) {
			return false;
		}
		char c = buffer.charAt(position);
		if (c != '/' || position + 1 >= buffer.length()) {
			return false;
		}
		char nextChar = buffer.charAt(position + 1);
		if (nextChar == '/') {
			// Read one line comment
			int newLineIndex = buffer.indexOf('\n', position + 1);
			if (newLineIndex == -1) {
				newLineIndex = buffer.length();
			}
			currentToken = new Token<T>(CommonTokenType.ONE_LINE_COMMENT, buffer.substring(position, newLineIndex));
			position = newLineIndex;
		} else if (nextChar == '*') {
			// Read multi line comment
			int endCommentIndex = buffer.indexOf("*/", position + 1);
			if (endCommentIndex == -1) {
				return false;
			}
			if (position + 2 < buffer.length() && buffer.charAt(position + 2) == '*') {
				currentToken = new Token<T>(CommonTokenType.JAVADOC_COMMENT, buffer.substring(position, endCommentIndex + 2));
			} else {
				currentToken = new Token<T>(CommonTokenType.MULTI_LINE_COMMENT, buffer.substring(position, endCommentIndex + 2));
			}
			position = endCommentIndex + 2;
		} else {
			return false;
		}
		if (position > buffer.length()) {
			position = buffer.length();
		}
		return true;
	}
	
	private void skipComments() throws LexerException {
		if (!skipComments) {
			return;
		}
		int oldPosition = position;
		position = BufferUtils.skipSpacesAndCommends(buffer, position);
		// Count new lines in skiped lines
		while (oldPosition < position && oldPosition < buffer.length()) {
			if (BufferUtils.isNewLine(buffer.charAt(oldPosition++))) {
				lineNumber++;
			}
		}
		if (position < buffer.length() - 1 && buffer.substring(position, position + 2).equals("/*")) {
			throw new LexerException("Mutiline comment without end.");
		}
	}
}
