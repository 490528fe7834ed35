/*
 * Token types shared by the lexers, each with an optional fixed spelling, a delimiter flag and a
 * case-sensitivity flag. Constants declared without a value get "" and act as categories such as
 * literals, numbers, comments and buffer boundaries. Constants with a spelling are operators and
 * punctuation, and every one of them is declared as a delimiter. A static block registers each
 * non-empty spelling in one of two TokensTree lookups by the delimiter flag.
 */
package com.alvitra.tools.lexer;

public enum CommonTokenType implements TokenType { 
    LITERAL,
    STRING_LITERAL,
    NUMBER,
    BUFFER_BEGIN,
    BUFFER_END,
    UNREAD_TOKEN, 
    EVENT_ID,
    ONE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    JAVADOC_COMMENT,
    //operands
    ASSIGNMENT_OPERAND("=", true),
    NOT_OPERAND("!", true),
    //compare operands
    GREATER_THAN(">", true),
    GREATER_THAN_OR_EQUALS(">=", true),
    LESS_THAN("<", true),
    LESS_THAN_OR_EQUALS("<=", true),
    EQUALS("==", true),
    NOT_EQUALS("!=", true),
    //delimeters
    OPEN_BRACKET("(", true),
    CLOSE_BRACKET(")", true),
    OPEN_CURLY_BRACKET("{", true),
    CLOSE_CURLY_BRACKET("}", true),
    OPEN_SQUARE_BRACKET("[", true),
    CLOSE_SQUARE_BRACKET("]", true),
    //mathematical operators
    PLUS_ASSIGN("+=", true),
    MINUS_ASSIGN("-=", true),
    ASTERISK_ASSIGN("*=", true),
    DIVIDE_ASSIGN("/=", true),
    PLUS("+", true),
    MINUS("-", true),
    ASTERISK("*", true),
    DIVIDE("/", true),
    CIRCUMFLEX("^", true),
    //punctuation
    COMMA(",", true),
    DOT(".", true),
    SEMICOLON(";", true),
    COLON(":", true),
    DOG("@", true),
    SHARP("#", true),
    PERCENT("%", true),
    QUESTION("?", true),
    //logical and bit operators
    AND("&", true),
    DOUBLE_AND("&&", true),
    OR("|", true),
    DOUBLE_OR("||", true),
    //increments
    DOUBLE_PLUS("++", true),
	DOUBLE_MINUS("--", true);

    private String value;
    private boolean isDelimiter = false;
    private boolean isCaseSensitive = true;

    CommonTokenType() {
        this("");
    }

    CommonTokenType(String value) {
        this(value, false);
    }

    CommonTokenType(String value, boolean isDelimiter) {
        this(value, isDelimiter, true);
    }

    /**
     * Every constructor chain ends here; only values passed in the declarations above are used, so
     * each constant shown is case sensitive.
     */
    CommonTokenType(String value, boolean isDelimiter, boolean isCaseSensitive) {
        this.value = value;
        this.isDelimiter = isDelimiter;
        this.isCaseSensitive = isCaseSensitive;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isDelimiter() {
        return isDelimiter;
    }

    @Override
    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }

    /**
     * These fields are declared before the static block, so they are initialized after the
     * constants are built but before the block runs. Enum constructors may not touch these
     * non-constant static fields, so registration has to wait for the block.
     */
    static TokensTree<CommonTokenType> literals = new TokensTree<CommonTokenType>();

    static TokensTree<CommonTokenType> delimiters = new TokensTree<CommonTokenType>();

    static {
        /**
         * Initialize fast-search tree for literals and delimiters from previous enum values. 
         */
        for(CommonTokenType type: values()) {
            // Empty spellings are skipped, so the value-less category constants are never put in
            // either tree. Since every constant with a spelling is a delimiter, this enum adds
            // nothing to literals.
            if (type.getValue() != null && type.getValue().length() > 0) {
                if (type.isDelimiter()) {
                    delimiters.put(type.getValue(), type, type.isCaseSensitive());
                } else {
                    literals.put(type.getValue(), type, type.isCaseSensitive());
                }
            }
        }
    }
}
