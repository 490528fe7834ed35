package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionsPrefixCompleter;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;
import org.hsqldb.lib.HsqlArrayList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Token-level reading shared by all parsers: reading and checking tokens, names and literals,
 * positions in the text, errors, and the completion mode in which a partial statement is parsed
 * to suggest how it goes on.
 *
 * In completion mode the text ends where the user stopped typing. The complete* and *OrComplete
 * methods look at the text from the current token to the end; when it is the beginning of what
 * may follow at this point, they collect suggestions and, as a rule, end the parse with a
 * {@link DataspaceCompleteException}. Outside completion mode they do nothing more than read.
 */
public class ParserBase {

    protected Scanner scanner;
    public Token   token;

    protected Session       session;
    protected DataspaceStore store;

    /**
     * Set while the elements of a CREATE DATASPACE run (StatementSchema); schema names must then
     * be the current one.
     */
    public boolean isSchemaDefinition;

    /** Set while a CHECK or trigger WHEN condition is read. */
    protected boolean isCheckOrTriggerCondition;

    /** Set while the tokens read are kept in recordedStatement. */
    protected boolean       isRecording;
    protected HsqlArrayList recordedStatement;

    /** Where the text of the statement being compiled starts. */
    protected int parsePosition;

    /** The error of the highest level met while trying the alternatives of a statement. */
    protected DataspaceException lastError;

    /** Set when a partial statement is parsed for completion. */
    protected boolean isCompleteMode;


    private final List<DSLCompletion> completions = new ArrayList<>();

    /**
     * Makes a parser that reads from the scanner as it is: the current token is the scanner's
     * current token, X_STARTPARSE for a scanner that has not been read yet.
     */
    public ParserBase(Session session, Scanner scanner) {

        this.session = session;
        this.scanner = scanner;
        this.token   = scanner.token;
        this.store   = session == null ? null
                                       : session.dataspaceStore;
    }

    /** Starts over on new text; the current token is X_STARTPARSE. */
    public void reset(String sql) {

        scanner.reset(sql);

        parsePosition     = 0;
        lastError         = null;
        isRecording       = false;
        recordedStatement = null;
    }

    // ----------------------------------------------------------------------------------------
    // positions

    /** Returns where the current token's scan started: the end of the previous token. */
    public int getPosition() {
        return scanner.getPosition();
    }

    /** Goes back (or forward) so that the token read at the position becomes current. */
    public void rewind(int position) {

        if (position == scanner.getPosition() && token.tokenType != Tokens.X_STARTPARSE) {
            return;
        }

        scanner.position(position);

        if (isRecording && recordedStatement != null) {
            int size = recordedStatement.size();

            while (size > 0 && ((Token) recordedStatement.get(size - 1)).position >= position) {
                recordedStatement.remove(--size);
            }
        }

        read();
    }

    public int getParsePosition() {
        return parsePosition;
    }

    public void setParsePosition(int parsePosition) {
        this.parsePosition = parsePosition;
    }

    /** Returns the text of the statement from its start to the current token. */
    public String getLastPart() {
        return getLastPart(parsePosition);
    }

    /** Returns the text from the position to the current token. */
    public String getLastPart(int position) {

        int end = scanner.getPosition();

        if (token.tokenType == Tokens.X_ENDPARSE) {
            end = scanner.sqlString.length();
        }

        if (position > end) {
            position = end;
        }

        return scanner.sqlString.substring(position, end).trim();
    }

    /** Returns the text from the position to the end of the statement text. */
    protected String getRemainingPart(int position) {
        return scanner.sqlString.substring(position).trim();
    }

    // ----------------------------------------------------------------------------------------
    // reading tokens

    /** Reads the next token. */
    public void read() {

        scanner.scanNext();

        if (token.isMalformed && !(isCompleteMode() && scanner.isAtEnd())) {
            checkMalformedToken(token);
        }

        if (isRecording) {
            if (recordedStatement == null) {
                recordedStatement = new HsqlArrayList();
            }

            recordedStatement.add(token.duplicate());
        }
    }

    /** Reads the next token; a '[' in it is read as an array bracket. */
    public void readMightExpectBracket() {

        boolean saved = scanner.mightExpectBracket;

        scanner.mightExpectBracket = true;

        try {
            read();
        } finally {
            scanner.mightExpectBracket = saved;
        }
    }

    /** Reads the current token, which must have the given type. */
    public void readThis(int tokenType) {

        if (token.tokenType != tokenType) {
            String required = Tokens.getKeyword(tokenType);

            throw unexpectedTokenRequire(required);
        }

        read();
    }

    /** Reads the current token when it has the given type; returns whether it did. */
    public boolean readIfThis(int tokenType) {

        if (token.tokenType == tokenType) {
            read();

            return true;
        }

        return false;
    }

    /** Reads a value token and returns its text. */
    public String readQuotedString() {

        if (token.tokenType != Tokens.X_VALUE || !(token.tokenValue instanceof String)) {
            throw unexpectedToken();
        }

        String value = token.tokenString;

        read();

        return value;
    }

    /** Reads an integer, with an optional minus sign. */
    public int readInteger() {

        boolean minus = false;

        if (token.tokenType == Tokens.MINUS) {
            minus = true;

            read();
        }

        checkIsValue();

        if (!(token.tokenValue instanceof Integer)) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        int value = ((Integer) token.tokenValue).intValue();

        read();

        return minus ? -value
                     : value;
    }

    /** Reads an integer of up to 64 bits, with an optional minus sign. */
    public long readLong() {

        boolean minus = false;

        if (token.tokenType == Tokens.MINUS) {
            minus = true;

            read();
        }

        checkIsValue();

        if (!(token.tokenValue instanceof Integer) && !(token.tokenValue instanceof Long)) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        long value = ((Number) token.tokenValue).longValue();

        read();

        return minus ? -value
                     : value;
    }

    /** Reads a number of any kind, with an optional minus sign. */
    protected Number readNumber() {

        boolean minus = false;

        if (token.tokenType == Tokens.MINUS) {
            minus = true;

            read();
        }

        checkIsValue();

        if (!(token.tokenValue instanceof Number)) {
            throw unexpectedToken();
        }

        Number value = (Number) token.tokenValue;

        read();

        if (!minus) {
            return value;
        }

        if (value instanceof Integer) {
            return Integer.valueOf(-value.intValue());
        } else if (value instanceof Long) {
            return Long.valueOf(-value.longValue());
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).negate();
        } else {
            return Double.valueOf(-value.doubleValue());
        }
    }

    /** Reads TRUE or FALSE. */
    protected boolean readBoolean() {

        if (token.tokenType == Tokens.TRUE) {
            read();

            return true;
        }

        if (token.tokenType == Tokens.FALSE) {
            read();

            return false;
        }

        throw unexpectedToken();
    }

    /**
     * Reads a name and a point when a dotted name starts here, and returns the first part; returns
     * null and reads nothing otherwise.
     */
    public String readTokenPrefixName() {

        if (!isSimpleName()) {
            return null;
        }

        int    position = getPosition();
        String prefix   = token.tokenString;

        read();

        if (token.tokenType == Tokens.PERIOD) {
            read();

            if (isSimpleName()) {
                return prefix;
            }
        }

        rewind(position);

        return null;
    }

    /** Returns true when the current token is the given word, not quoted. */
    protected boolean isWord(String word) {
        return !token.isDelimitedIdentifier && token.tokenType != Tokens.X_VALUE
               && word.equalsIgnoreCase(token.tokenString);
    }

    /** Reads a word and returns its text; the word may be a keyword. */
    protected String readWord() {

        if (token.tokenType == Tokens.X_VALUE || token.tokenType == Tokens.X_ENDPARSE
                || !(token.isUndelimitedIdentifier || token.isDelimitedIdentifier)) {
            throw unexpectedToken();
        }

        String word = token.tokenString;

        read();

        return word;
    }

    /** Reads the name of a constant of the enum, in any case. */
    public <E extends Enum<E>> E readEnum(Class<E> enumClass) {

        String text = token.tokenString;

        try {
            E value = Enum.valueOf(enumClass, text.trim().toUpperCase());

            read();

            return value;
        } catch (IllegalArgumentException e) {
            throw unexpectedToken("Invalid value '" + text + "'.");
        }
    }

    /** Reads EVENT SCOPE and the name of a scope. */
    public EventScope readEventScope() {

        readThis(Tokens.EVENT);
        readThis(Tokens.SCOPE);

        String text = token.tokenString;

        try {
            EventScope scope = EventScope.valueOf(text.trim().toUpperCase());

            read();

            return scope;
        } catch (IllegalArgumentException e) {
            throw unexpectedToken("Invalid event scope '" + text + "'.");
        }
    }

    /**
     * Reads an optional time unit: MS, SEC, MIN, HR or DAYS, or the full unit names; returns the
     * given default when none follows.
     */
    public TimeUnit readTimeUnit(TimeUnit defaultUnit) {

        TimeUnit unit = getTimeUnit(token);

        if (unit == null) {
            return defaultUnit;
        }

        read();

        return unit;
    }

    static TimeUnit getTimeUnit(Token token) {

        switch (token.tokenType) {

            case Tokens.MS :
                return TimeUnit.MILLISECONDS;

            case Tokens.SEC :
            case Tokens.SECOND :
                return TimeUnit.SECONDS;

            case Tokens.MIN :
            case Tokens.MINUTE :
                return TimeUnit.MINUTES;

            case Tokens.HR :
            case Tokens.HOUR :
                return TimeUnit.HOURS;

            case Tokens.DAYS :
            case Tokens.DAY :
                return TimeUnit.DAYS;

            default :
        }

        if (token.tokenType == Tokens.X_DELIMITED_IDENTIFIER || token.tokenType == Tokens.X_VALUE) {
            return null;
        }

        switch (token.tokenString.toUpperCase()) {

            case "MILLISECONDS" :
            case "MILLISECOND" :
                return TimeUnit.MILLISECONDS;

            case "SECONDS" :
                return TimeUnit.SECONDS;

            case "MINUTES" :
                return TimeUnit.MINUTES;

            case "HOURS" :
                return TimeUnit.HOURS;

            default :
                return null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // checks

    /** Returns true when the current token can stand as a name. */
    public boolean isSimpleName() {

        if (token.isDelimitedIdentifier) {
            return true;
        }

        return token.isUndelimitedIdentifier && !token.isCoreReservedIdentifier;
    }

    /** Returns true when the current token is a reserved word. */
    public boolean isReservedKey() {
        return token.isReservedIdentifier;
    }

    /** Returns true when the current token is a quoted name. */
    public boolean isDelimitedIdentifier() {
        return token.isDelimitedIdentifier;
    }

    /** Returns true when the current token is a name that is not a reserved word. */
    protected boolean isNonReservedName() {
        return token.isDelimitedIdentifier
               || (token.isUndelimitedIdentifier && !token.isReservedIdentifier);
    }

    public void checkIsSimpleName() {

        if (!isSimpleName()) {
            throw unexpectedToken();
        }
    }

    public void checkIsValue() {

        if (token.tokenType != Tokens.X_VALUE) {
            throw unexpectedToken();
        }
    }

    /** Checks that the current token is a literal of the given type code. */
    public void checkIsValue(int dataTypeCode) {

        if (token.tokenType != Tokens.X_VALUE || token.dataType == null
                || token.dataType.typeCode != dataTypeCode) {
            throw unexpectedToken();
        }
    }

    /** Throws the error of a token that could not be scanned. */
    public static void checkMalformedToken(Token token) {

        int code;

        switch (token.tokenType) {

            case Tokens.X_MALFORMED_BINARY_STRING :
                code = 5587;
                break;

            case Tokens.X_MALFORMED_BIT_STRING :
                code = 5588;
                break;

            case Tokens.X_MALFORMED_UNICODE_STRING :
                code = 5589;
                break;

            case Tokens.X_MALFORMED_STRING :
                code = 5603;
                break;

            case Tokens.X_UNKNOWN_TOKEN :
                code = 5582;
                break;

            case Tokens.X_MALFORMED_NUMERIC :
                code = 5586;
                break;

            case Tokens.X_MALFORMED_COMMENT :
                code = 5584;
                break;

            case Tokens.X_MALFORMED_IDENTIFIER :
                code = 5583;
                break;

            default :
                if (!token.isMalformed) {
                    return;
                }

                code = 5582;
        }

        throw com.alvitra.ds.error.Error.error(code, token.tokenString);
    }

    /**
     * Refuses, in the runtime's session, an operation on an object of the system dataspace;
     * the node's own sessions on the system dataspace may do it.
     */
    public void checkThatRuntimeOperationIsNotInSDS(NameManager.ObjectName name, String operation) {

        NameManager.ObjectName schema = name.schema;
        String schemaName = schema != null ? schema.name
                                           : session.getCurrentDataspaceName().name;

        if (session.isSDSRuntimeSession() && SqlInvariants.isSdsSchemaName(schemaName)) {
            throw new DataspaceException("Operation '" + operation
                                         + "' is not allowed in the system dataspace.");
        }
    }

    // ----------------------------------------------------------------------------------------
    // errors

    /** Returns the error for the current token; the caller throws it. */
    public DataspaceException unexpectedToken() {

        DataspaceException e;

        if (token.tokenType == Tokens.X_ENDPARSE) {
            e = com.alvitra.ds.error.Error.error(5590);
        } else {
            e = com.alvitra.ds.error.Error.error(5581, token.tokenString);
        }

        e.setLevel(getErrorLevel());

        return initPositions(e);
    }

    /** Returns an error for the current token with the text saying what was wrong or expected. */
    public DataspaceException unexpectedToken(String message) {

        DataspaceException e;

        if (message != null && message.indexOf(' ') > 0) {
            e = new DataspaceException(message, "42581", -5581);
        } else if (token.tokenType == Tokens.X_ENDPARSE) {
            e = com.alvitra.ds.error.Error.error(5590);
        } else {
            e = com.alvitra.ds.error.Error.error(5581, token.tokenString
                                                       + (message == null ? ""
                                                                          : ", required: "
                                                                            + message));
        }

        e.setLevel(getErrorLevel());

        return initPositions(e);
    }

    /** Returns the error for a token other than the one required. */
    public DataspaceException unexpectedTokenRequire(String required) {

        DataspaceException e;

        if (token.tokenType == Tokens.X_ENDPARSE) {
            e = com.alvitra.ds.error.Error.error(5590, required);
        } else {
            e = com.alvitra.ds.error.Error.error(5581, token.tokenString
                                                       + (required == null ? ""
                                                                           : ", required: "
                                                                             + required));
        }

        e.setLevel(getErrorLevel());

        return initPositions(e);
    }

    public DataspaceException unsupportedFeature() {
        return initPositions(com.alvitra.ds.error.Error.error(1500, token.tokenString));
    }

    public DataspaceException unsupportedFeature(String string) {
        return initPositions(com.alvitra.ds.error.Error.error(1500, string));
    }

    /** Returns the error for a statement that is not supported at this point. */
    public DataspaceException unsupportedRequest() {
        return initPositions(com.alvitra.ds.error.Error.error(1500,
                scanner.sqlString.substring(Math.min(parsePosition, scanner.sqlString.length()))
                    .trim()));
    }

    /**
     * The level of an error made at the current position: the further the parse went, the
     * higher the level, so of two failed alternatives the one that got further is reported.
     */
    protected int getErrorLevel() {
        return scanner.getTokenPosition() + 1;
    }

    /**
     * Sets the line and the position in the line of the current token on the error, so that the
     * message can point at it. Returns the error.
     */
    public DataspaceException initPositions(DataspaceException e) {

        String sql      = scanner.sqlString;
        int    position = Math.min(scanner.getTokenPosition(), sql.length());
        int    line     = 1;
        int    lineStart = 0;

        for (int i = 0; i < position; i++) {
            if (sql.charAt(i) == '\n') {
                line++;

                lineStart = i + 1;
            }
        }

        int lineEnd = sql.indexOf('\n', lineStart);

        if (lineEnd < 0) {
            lineEnd = sql.length();
        }

        e.setLineNumber(line);
        e.setLine(sql.substring(lineStart, lineEnd));
        e.setPositionInLine(position - lineStart);

        if (e.getLevel() == 0) {
            e.setLevel(getErrorLevel());
        }

        return e;
    }

    // ----------------------------------------------------------------------------------------
    // completion mode

    /**
     * Returns true when the statement is parsed for completion: when this parser is set so, or
     * when its session is completing a statement.
     */
    public boolean isCompleteMode() {
        return isCompleteMode || (session != null && session.isCompleteMode());
    }

    public void setCompleteMode(boolean isCompleteMode) {
        this.isCompleteMode = isCompleteMode;
    }

    /** Adds suggestions found at the current position; null is ignored. */
    public void addCompletion(DSLCompletion completion) {

        if (completion != null) {
            completions.add(completion);
        }
    }

    /** Returns the suggestions collected so far. */
    public List<DSLCompletion> getCompletions() {
        return completions;
    }

    /** Returns the collected suggestions merged into one completion, or null when there are none. */
    protected DSLCompletion mergeCompletions() {

        DSLCompletion result = null;

        for (DSLCompletion completion : completions) {
            result = result == null ? completion
                                    : CompoundCompleter.mergeCompletions("", result, completion);
        }

        return result;
    }

    /** Returns true when the text ends at or within the current token. */
    protected boolean isAtCompletionPoint() {
        return isCompleteMode()
               && (token.tokenType == Tokens.X_ENDPARSE || scanner.isAtEnd());
    }

    /** Returns the text of the current token as it was typed. */
    protected String getTypedTokenText() {

        if (token.tokenType == Tokens.X_ENDPARSE) {
            return "";
        }

        return scanner.sqlString.substring(scanner.getTokenPosition(),
                                           Math.min(scanner.getCurrentPosition(),
                                                    scanner.sqlString.length()));
    }

    /** Returns true when the text ends with a blank, or is empty. */
    protected boolean isTextEndingWithBlank() {

        String sql = scanner.sqlString;

        return sql.length() == 0 || Character.isWhitespace(sql.charAt(sql.length() - 1));
    }

    /** Returns the text from the current token to the end, with runs of blanks as one space. */
    protected String getRemainingTextForCompletion() {

        if (token.tokenType == Tokens.X_ENDPARSE) {
            return "";
        }

        String rest = scanner.sqlString.substring(scanner.getTokenPosition());
        boolean blank = rest.length() > 0 && Character.isWhitespace(rest.charAt(rest.length() - 1));

        rest = rest.trim().replaceAll("\\s+", " ");

        return blank && rest.length() > 0 ? rest + " "
                                          : rest;
    }

    /**
     * Offers the words or phrases when the text from the current token to the end is the
     * beginning of one of them, and then ends the parse with the suggestions.
     */
    public void completeSimpleTree(String... options) {

        if (!isCompleteMode() || options.length == 0) {
            return;
        }

        String rest = getRemainingTextForCompletion();

        if (rest.length() == 0 && !isTextEndingWithBlank()) {
            if (scanner.sqlString.trim().length() == 0) {
                return;
            }

            throw new DataspaceCompleteException(
                new DSLCompletion().setCompletion(new TokenSuggestion(" ")));
        }

        String lower = rest.toLowerCase();
        boolean matches = false;

        for (String option : options) {
            String o = option.toLowerCase();

            if (o.startsWith(lower) || (lower.startsWith(o) && lower.trim().equals(o.trim()))) {
                matches = true;

                break;
            }
        }

        if (!matches) {
            return;
        }

        DSLCompletion completion = SuggestionsPrefixCompleter.build((Object[]) options)
            .complete(rest.toLowerCase().equals(rest) ? rest
                                                      : lower);

        if (completion != null) {
            throw new DataspaceCompleteException(completion);
        }
    }

    /** Offers the keywords of the token types, as completeSimpleTree does for words. */
    public void completeSimpleTree(int... tokenTypes) {

        String[] options = new String[tokenTypes.length];

        for (int i = 0; i < tokenTypes.length; i++) {
            options[i] = keywordText(tokenTypes[i]);
        }

        completeSimpleTree(options);
    }

    public void completeSimpleTree(List<Integer> tokenTypes) {

        int[] types = new int[tokenTypes.size()];

        for (int i = 0; i < types.length; i++) {
            types[i] = tokenTypes.get(i).intValue();
        }

        completeSimpleTree(types);
    }

    static String keywordText(int tokenType) {

        String keyword = Tokens.getKeyword(tokenType);

        return keyword == null ? ""
                               : keyword.toLowerCase();
    }

    /**
     * Reads the token of the given type; in completion mode, when the text ends within or right
     * before it, suggests its keyword instead.
     *
     * @param spaceFirst     whether a blank must separate the keyword from the previous token
     * @param throwException whether the suggestion ends the parse
     */
    public void readThisTokenOrComplete(int tokenType, boolean spaceFirst,
                                        boolean throwException) {

        if (isAtCompletionPoint()) {
            completeToken(tokenType, spaceFirst, throwException);
        }

        readThis(tokenType);
    }

    /**
     * Reads the token when it has the given type, and returns whether it did; in completion mode
     * the keyword is suggested when the text ends within or right before it.
     */
    public boolean readIfThisTokenOrComplete(int tokenType, boolean spaceFirst) {

        if (isAtCompletionPoint()) {
            completeToken(tokenType, spaceFirst, true);
        }

        return readIfThis(tokenType);
    }

    private void completeToken(int tokenType, boolean spaceFirst, boolean throwException) {

        String  keyword = keywordText(tokenType);
        String  typed   = getTypedTokenText();
        boolean blank   = token.tokenType == Tokens.X_ENDPARSE ? isTextEndingWithBlank()
                                                               : scanner.isBlankAfterCurrentToken()
                                                                 && scanner.getCurrentPosition()
                                                                    < scanner.sqlString.length();

        if (token.tokenType != Tokens.X_ENDPARSE && blank) {

            // the word has been typed in full and a blank follows: nothing to complete here
            return;
        }

        DSLCompletion completion = null;

        if (typed.length() == 0) {
            if (spaceFirst && !isTextEndingWithBlank()) {
                completion = new DSLCompletion().setCompletion(new TokenSuggestion(" "));
            } else {
                completion = DSLCompletion.buildPrefixAndCompletion("", keyword);
            }
        } else if (keyword.startsWith(typed.toLowerCase())) {
            completion = DSLCompletion.buildPrefixAndCompletion(typed.toLowerCase(), keyword);
        }

        if (completion == null) {
            return;
        }

        if (throwException) {
            throw new DataspaceCompleteException(completion);
        }

        addCompletion(completion);
    }

    /**
     * Reads the token of the given type, which stands for a kind of object; in completion mode,
     * while the word is being typed, its keyword is suggested.
     */
    public void readThisNameTokenForCompleteMode(int tokenType) {

        if (isCompleteMode() && token.tokenType != Tokens.X_ENDPARSE && scanner.isAtEnd()
                && !scanner.isBlankAfterCurrentToken()) {
            completeToken(tokenType, false, true);
        }

        readThis(tokenType);
    }

    /**
     * Reads the current word, which names a kind of object; in completion mode, while the word
     * is being typed, a blank is suggested after it.
     */
    public void readNameTokenForCompleteMode() {

        if (isCompleteMode() && token.tokenType != Tokens.X_ENDPARSE && scanner.isAtEnd()
                && (scanner.getCurrentPosition() >= scanner.sqlString.length())) {
            throw new DataspaceCompleteException(
                new DSLCompletion().setCompletion(new TokenSuggestion(" ")));
        }

        read();
    }

    /** Returns a new completer for the current position. */
    public PrefixDataspaceCompleter newPrefixDataspaceCompleter() {
        return new PrefixDataspaceCompleter();
    }

    /**
     * Returns true in completion mode when the last part of the dotted path is being typed, so
     * that the names which may follow the path are to be suggested.
     */
    public boolean isSpathForCompletion(List<String> spath) {

        if (!isCompleteMode() || spath == null || spath.isEmpty()) {
            return false;
        }

        if (token.tokenType == Tokens.X_ENDPARSE) {
            return true;
        }

        return scanner.isAtEnd()
               && scanner.getCurrentPosition() >= scanner.sqlString.length();
    }

    /** Returns the part of the dotted path being typed. */
    public String getPrefixFromSpath(List<String> spath) {

        if (spath == null || spath.isEmpty()) {
            return "";
        }

        String last = spath.get(spath.size() - 1);

        return last == null ? ""
                            : last;
    }

    /** Returns true when '(' follows the current token right away. */
    public boolean isNextCharacterOpenBracket() {
        return scanner.isNextCharacterOpenBracket();
    }

    /**
     * Suggests how the text goes on at the current token, from the suggestions of each completer
     * for the word being typed.
     */
    public class PrefixDataspaceCompleter {

        private PrefixCompleter[] completers     = new PrefixCompleter[0];
        private boolean           withRead       = false;
        private boolean           spaceFirst     = true;
        private boolean           throwException = true;

        public PrefixDataspaceCompleter completers(PrefixCompleter... completers) {

            this.completers = completers;

            return this;
        }

        /** With read set, the word to complete is the token after the current one. */
        public PrefixDataspaceCompleter withRead(boolean withRead) {

            this.withRead = withRead;

            return this;
        }

        /** With spaceFirst set, a blank is suggested first when none follows the last word. */
        public PrefixDataspaceCompleter spaceFirst(boolean spaceFirst) {

            this.spaceFirst = spaceFirst;

            return this;
        }

        /** With throwException set, suggestions end the parse. */
        public PrefixDataspaceCompleter throwException(boolean throwException) {

            this.throwException = throwException;

            return this;
        }

        public void complete() {

            if (!isCompleteMode()) {
                return;
            }

            String  prefix;
            boolean blankBefore;
            boolean blankAfter;

            if (withRead) {
                if (token.tokenType == Tokens.X_ENDPARSE) {
                    return;
                }

                Scanner peek = new Scanner(scanner.sqlString);

                peek.position(scanner.getCurrentPosition());
                peek.scanNext();

                if (peek.token.tokenType != Tokens.X_ENDPARSE && !peek.isAtEnd()) {
                    return;
                }

                if (peek.token.tokenType == Tokens.X_ENDPARSE) {
                    prefix = "";
                } else {
                    prefix = peek.sqlString.substring(peek.getTokenPosition(),
                                                      Math.min(peek.getCurrentPosition(),
                                                               peek.sqlString.length()));
                }

                blankBefore = peek.getTokenPosition() > scanner.getCurrentPosition()
                              || isTextEndingWithBlank();
                blankAfter = peek.token.tokenType != Tokens.X_ENDPARSE
                             && peek.getCurrentPosition() < peek.sqlString.length();
            } else {
                if (!isAtCompletionPoint()) {
                    return;
                }

                prefix      = getTypedTokenText();
                blankBefore = token.tokenType != Tokens.X_ENDPARSE || isTextEndingWithBlank();
                blankAfter  = token.tokenType != Tokens.X_ENDPARSE
                              && scanner.getCurrentPosition() < scanner.sqlString.length();
            }

            if (spaceFirst && prefix.length() == 0 && !blankBefore) {
                addCompletion(new DSLCompletion().setCompletion(new TokenSuggestion(" ")));
            } else {
                if (prefix.length() != 0 && blankAfter) {
                    prefix += " ";
                }

                for (PrefixCompleter completer : completers) {
                    if (completer != null) {
                        addCompletion(completer.complete(prefix));
                    }
                }
            }

            if (throwException && completions.size() > 0) {
                throw new DataspaceCompleteException();
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // splitting statements into parts

    /**
     * Splits the text of a CREATE or ALTER statement of an object with an RPL body into its
     * parts (the comment before it, the signature, the options and the body) without compiling
     * it, so that the parts can be shown or replaced on their own. Each subclass reads the syntax
     * of one kind of object in split().
     */
    public abstract static class AbstractSyntaxSplitter {

        protected final Session    session;
        protected final ParserBase parser;

        protected String comment;
        protected String signature;
        protected String eventScope;
        protected String rpl;
        protected String enable;

        public AbstractSyntaxSplitter(Session session) {

            this.session = session;
            this.parser  = new ParserBase(session, new Scanner());
        }

        public AbstractSyntaxSplitter(Session session, String sql) {

            this(session);

            reset(sql);
        }

        /** Starts over on a new statement. */
        public void reset(String sql) {

            parser.reset(sql);

            comment    = null;
            signature  = null;
            eventScope = null;
            rpl        = null;
            enable     = null;
        }

        /**
         * Splits the statement; returns false when the text does not have the expected form.
         */
        public abstract boolean split();

        public String getComment() {
            return comment;
        }

        public String getSignature() {
            return signature;
        }

        public String getEventScope() {
            return eventScope;
        }

        public String getRpl() {
            return rpl;
        }

        public String getEnable() {
            return enable;
        }

        /**
         * Returns the statement built again from its parts, leaving out the comment when the flag
         * is not set.
         */
        public String filter(boolean withComment) {

            StringBuilder sb = new StringBuilder();

            if (withComment && comment != null) {
                sb.append(comment).append('\n');
            }

            append(sb, signature);
            append(sb, eventScope);
            append(sb, rpl);
            append(sb, enable);

            return sb.toString().trim();
        }

        private static void append(StringBuilder sb, String part) {

            if (part == null || part.trim().length() == 0) {
                return;
            }

            if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                sb.append(' ');
            }

            sb.append(part.trim());
        }

        /**
         * With the current token the opening one, moves to the closing token that matches it;
         * returns false when there is none.
         */
        protected boolean scanNextBlock(int openToken, int closeToken) {

            if (parser.token.tokenType != openToken) {
                return false;
            }

            int depth = 0;

            while (true) {
                int type = parser.token.tokenType;

                if (type == Tokens.X_ENDPARSE) {
                    return false;
                }

                if (type == openToken) {
                    depth++;
                } else if (type == closeToken) {
                    depth--;

                    if (depth == 0) {
                        return true;
                    }
                }

                parser.read();
            }
        }

        /** Reads an optional EVENT SCOPE clause into eventScope. */
        protected void readEventScope() {

            if (parser.token.tokenType != Tokens.EVENT) {
                return;
            }

            String sql   = parser.scanner.sqlString;
            int    start = parser.getPosition();

            parser.read();
            parser.readThis(Tokens.SCOPE);
            parser.read();

            eventScope = sql.substring(start, parser.getPosition());
        }

        /**
         * Reads AS and the body, a block in braces or the statements up to the end of the text or
         * a final ENABLE, into rpl.
         */
        protected boolean readRpl() {

            if (parser.token.tokenType != Tokens.AS) {
                return false;
            }

            String sql   = parser.scanner.sqlString;
            int    start = parser.getPosition();

            parser.read();

            if (parser.token.tokenType == Tokens.OPENBRACE) {
                if (!scanNextBlock(Tokens.OPENBRACE, Tokens.CLOSEBRACE)) {
                    return false;
                }

                parser.read();
            } else {
                while (parser.token.tokenType != Tokens.X_ENDPARSE) {
                    if (parser.token.tokenType == Tokens.ENABLE && parser.scanner.isAtEnd()) {
                        break;
                    }

                    parser.read();
                }
            }

            rpl = sql.substring(start, parser.getPosition());

            return true;
        }

        /** Reads an optional final ENABLE into enable. */
        protected void readEnable() {

            if (parser.token.tokenType != Tokens.ENABLE) {
                return;
            }

            String sql   = parser.scanner.sqlString;
            int    start = parser.getPosition();

            parser.read();

            enable = sql.substring(start, parser.getPosition());
        }
    }
}
