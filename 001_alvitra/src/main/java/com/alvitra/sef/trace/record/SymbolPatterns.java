package com.alvitra.sef.trace.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Symbol patterns describe the start of a log record as a sequence of symbols: literal text,
 * placeholders for kinds of tokens (word, number, class name...), whitespace and bracketed parts.
 * <p>
 * Written as a pattern string, a placeholder is '%' followed by its code, whitespace stands for
 * any run of whitespace, brackets enclose a bracketed part and everything else is literal text:
 * <pre>
 * %W word          %I identificator   %N number      %A IP address
 * %C class name    %Q quoted string   %U other token %% the character '%'
 * </pre>
 * For example "[%N/%N/%N %N:%N:%N] [%W] %C" matches "[12/31/20 10:20:30.123] [INFO ] com.a.B".
 * Regexps of symbols hold no capturing groups, so that the groups wrapped around fragments can be
 * counted.
 */
public class SymbolPatterns {

    /**
     * Starts a placeholder in a pattern string.
     */
    public static final char ESCAPE = '%';

    public static final PlaceholderSymbolPattern WHITESPACE_PLACEHOLDER =
            new PlaceholderSymbolPattern(" ", "\\s+");
    public static final PlaceholderSymbolPattern WORD_PLACEHOLDER =
            new PlaceholderSymbolPattern("W", "[a-zA-Z]+");
    public static final PlaceholderSymbolPattern IDENTIFICATOR_PLACEHOLDER =
            new PlaceholderSymbolPattern("I", "[a-zA-Z_$][\\w$\\-]*");
    public static final PlaceholderSymbolPattern NUMBER_PLACEHOLDER =
            new PlaceholderSymbolPattern("N", "[-+]?\\d+(?:\\.\\d+)?");
    public static final PlaceholderSymbolPattern IP_PLACEHOLDER =
            new PlaceholderSymbolPattern("A", "\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?");
    public static final PlaceholderSymbolPattern CLASSNAME_PLACEHOLDER =
            new PlaceholderSymbolPattern("C", "[a-zA-Z_$][\\w$]*(?:\\.[a-zA-Z_$][\\w$]*)+");
    /**
     * Stricter class name test (lower case packages, upper case class); it reads as a class name
     * placeholder.
     */
    public static final PlaceholderSymbolPattern CLASSNAME_COMPACT_PLACEHOLDER =
            new PlaceholderSymbolPattern("C", "(?:[a-z_$][\\w$]*\\.)+[A-Z][\\w$]*");
    public static final PlaceholderSymbolPattern QUOTED_STRING_PLACEHOLDER =
            new PlaceholderSymbolPattern("Q", "(?:'[^']*'|\"[^\"]*\")");
    /**
     * Any token without whitespace; this is how "%U" reads back.
     */
    public static final PlaceholderSymbolPattern UNKNOWN_PLACEHOLDER =
            new PlaceholderSymbolPattern("U", "\\S+");

    // Whitespace allowed inside brackets; it has no text of its own in a pattern string
    private static final PlaceholderSymbolPattern OPTIONAL_WHITESPACE =
            new PlaceholderSymbolPattern("", "\\s*");

    private static final List<PlaceholderSymbolPattern> PLACEHOLDERS = Arrays.asList(
            WORD_PLACEHOLDER, IDENTIFICATOR_PLACEHOLDER, NUMBER_PLACEHOLDER, IP_PLACEHOLDER,
            CLASSNAME_PLACEHOLDER, QUOTED_STRING_PLACEHOLDER, UNKNOWN_PLACEHOLDER);

    /**
     * Base of all symbols.
     */
    public static abstract class SymbolPattern {

        private transient Pattern regexpPattern;

        /**
         * @return the symbol written as a pattern string.
         */
        public abstract String getPattern();

        /**
         * @return the regexp matching the symbol.
         */
        public abstract String getRegexp();

        /**
         * @return the compiled regexp, created on first use.
         */
        public Pattern getRegexpPatten() {
            if (regexpPattern == null) {
                regexpPattern = Pattern.compile(getRegexp());
            }
            return regexpPattern;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + getPattern() + "}";
        }
    }

    /**
     * Literal text.
     */
    public static class FixedSymbolPattern extends SymbolPattern {
        private final String text;

        public FixedSymbolPattern(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String getPattern() {
            return text.replace(String.valueOf(ESCAPE), String.valueOf(ESCAPE) + ESCAPE);
        }

        @Override
        public String getRegexp() {
            return Pattern.quote(text);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof FixedSymbolPattern && text.equals(((FixedSymbolPattern) other).text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }
    }

    /**
     * A kind of token. A placeholder made for a part that has more symbols (a subpattern) matches
     * its own regexp or that part's structure, and counts the same as any placeholder of its code.
     */
    public static class PlaceholderSymbolPattern extends SymbolPattern {
        private final String pattern;
        private final SymbolPattern subpattern;
        private final String regexp;

        /**
         * @param pattern the placeholder code, with or without the leading '%'
         * @param regexp  regexp matching the token
         */
        public PlaceholderSymbolPattern(String pattern, String regexp) {
            this(pattern, null, regexp);
        }

        public PlaceholderSymbolPattern(String pattern, SymbolPattern subpattern, String regexp) {
            // A bare code such as "U" is written with the escape character.
            this.pattern = isCode(pattern) ? ESCAPE + pattern : pattern;
            this.subpattern = subpattern;
            this.regexp = regexp;
        }

        private static boolean isCode(String pattern) {
            return !pattern.isEmpty() && pattern.chars().allMatch(Character::isLetter);
        }

        public SymbolPattern getSubpattern() {
            return subpattern;
        }

        @Override
        public String getPattern() {
            return pattern;
        }

        @Override
        public String getRegexp() {
            return subpattern == null ? regexp : "(?:" + regexp + "|" + subpattern.getRegexp() + ")";
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PlaceholderSymbolPattern)) {
                return false;
            }
            PlaceholderSymbolPattern placeholder = (PlaceholderSymbolPattern) other;
            // Placeholders with the same code but different regexps (such as "%U" of two different
            // tokens) differ, unless one of them stands for a subpattern.
            return pattern.equals(placeholder.pattern) &&
                    (subpattern != null || placeholder.subpattern != null || regexp.equals(placeholder.regexp));
        }

        @Override
        public int hashCode() {
            return pattern.hashCode();
        }
    }

    /**
     * A part enclosed in brackets; whitespace next to the brackets is allowed.
     */
    public static class QuotedPattern extends SymbolPattern {
        private final SymbolPattern subpattern;
        private final Character openChar;
        private final Character closeChar;

        public QuotedPattern(SymbolPattern subpattern, Character openChar, Character closeChar) {
            this.subpattern = subpattern;
            this.openChar = openChar;
            this.closeChar = closeChar;
        }

        public SymbolPattern getSubpattern() {
            return subpattern;
        }

        public Character getOpenChar() {
            return openChar;
        }

        public Character getCloseChar() {
            return closeChar;
        }

        @Override
        public String getPattern() {
            return openChar + subpattern.getPattern() + closeChar;
        }

        @Override
        public String getRegexp() {
            return Pattern.quote(openChar.toString()) + OPTIONAL_WHITESPACE.getRegexp() + subpattern.getRegexp() +
                    OPTIONAL_WHITESPACE.getRegexp() + Pattern.quote(closeChar.toString());
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof QuotedPattern)) {
                return false;
            }
            QuotedPattern quoted = (QuotedPattern) other;
            return openChar.equals(quoted.openChar) && closeChar.equals(quoted.closeChar) &&
                    subpattern.equals(quoted.subpattern);
        }

        @Override
        public int hashCode() {
            return 31 * openChar.hashCode() + subpattern.hashCode();
        }
    }

    /**
     * A sequence of symbols.
     */
    public static class CompoundSymbolPattern extends SymbolPattern {
        private final List<SymbolPattern> symbolPatterns = new ArrayList<>();

        public CompoundSymbolPattern(SymbolPattern... symbolPatterns) {
            this.symbolPatterns.addAll(Arrays.asList(symbolPatterns));
        }

        public void addSymbolPattern(SymbolPattern symbolPattern) {
            symbolPatterns.add(symbolPattern);
        }

        public void addSymbolPatterns(List<SymbolPattern> symbolPatterns) {
            this.symbolPatterns.addAll(symbolPatterns);
        }

        public List<SymbolPattern> getAll() {
            return new ArrayList<>(symbolPatterns);
        }

        public int size() {
            return symbolPatterns.size();
        }

        public SymbolPattern get(int index) {
            return symbolPatterns.get(index);
        }

        @Override
        public String getPattern() {
            StringBuilder result = new StringBuilder();
            for (SymbolPattern symbolPattern : symbolPatterns) {
                result.append(symbolPattern.getPattern());
            }
            return result.toString();
        }

        @Override
        public String getRegexp() {
            StringBuilder result = new StringBuilder();
            for (SymbolPattern symbolPattern : symbolPatterns) {
                result.append(symbolPattern.getRegexp());
            }
            return result.toString();
        }

        /**
         * @return a flat copy: nested sequences are inlined and bracketed parts become their
         * brackets around their inlined symbols.
         */
        public CompoundSymbolPattern unroll() {
            CompoundSymbolPattern result = new CompoundSymbolPattern();
            unroll(this, result);
            return result;
        }

        private static void unroll(SymbolPattern symbolPattern, CompoundSymbolPattern result) {
            if (symbolPattern instanceof CompoundSymbolPattern) {
                for (SymbolPattern child : ((CompoundSymbolPattern) symbolPattern).symbolPatterns) {
                    unroll(child, result);
                }
            } else if (symbolPattern instanceof QuotedPattern) {
                QuotedPattern quoted = (QuotedPattern) symbolPattern;
                result.addSymbolPattern(new FixedSymbolPattern(quoted.openChar.toString()));
                result.addSymbolPattern(OPTIONAL_WHITESPACE);
                unroll(quoted.subpattern, result);
                result.addSymbolPattern(OPTIONAL_WHITESPACE);
                result.addSymbolPattern(new FixedSymbolPattern(quoted.closeChar.toString()));
            } else {
                result.addSymbolPattern(symbolPattern);
            }
        }

        /**
         * @return a copy without the whitespace at the end.
         */
        public CompoundSymbolPattern trimTailingSpaces() {
            CompoundSymbolPattern result = new CompoundSymbolPattern();
            result.symbolPatterns.addAll(symbolPatterns);
            while (!result.symbolPatterns.isEmpty() && isWhitespace(result.symbolPatterns.get(result.size() - 1))) {
                result.symbolPatterns.remove(result.size() - 1);
            }
            return result;
        }

        /**
         * @return a copy in which adjacent literals are joined and runs of whitespace become one.
         */
        public CompoundSymbolPattern compress() {
            CompoundSymbolPattern result = new CompoundSymbolPattern();
            for (SymbolPattern symbolPattern : symbolPatterns) {
                SymbolPattern last = result.symbolPatterns.isEmpty() ? null : result.get(result.size() - 1);
                if (last instanceof FixedSymbolPattern && symbolPattern instanceof FixedSymbolPattern) {
                    result.symbolPatterns.set(result.size() - 1, new FixedSymbolPattern(
                            ((FixedSymbolPattern) last).text + ((FixedSymbolPattern) symbolPattern).text));
                } else if (WHITESPACE_PLACEHOLDER.equals(last) && WHITESPACE_PLACEHOLDER.equals(symbolPattern)) {
                    // one run of whitespace is enough
                } else {
                    result.addSymbolPattern(symbolPattern);
                }
            }
            return result;
        }

        /**
         * Builds the regexp with each fragment wrapped in a capturing group.
         *
         * @param fragmentPatterns      pattern strings of the fragments, each a part of this
         *                              pattern's string
         * @param patternStartPositions number of characters at the start of each fragment pattern
         *                              that are left out of its group
         * @param regexpGroupIndexes    receives the group index of each fragment
         * @return the regexp
         */
        public String getRegexpWithWrap(String[] fragmentPatterns, int[] patternStartPositions, int[] regexpGroupIndexes) {
            String pattern = getPattern();
            int count = fragmentPatterns.length;
            int[] starts = new int[count];
            int[] ends = new int[count];
            for (int i = 0; i < count; i++) {
                int index = pattern.indexOf(fragmentPatterns[i]);
                if (index == -1) {
                    throw new IllegalArgumentException("Pattern '" + fragmentPatterns[i] + "' is not a part of pattern '" + pattern + "'.");
                }
                starts[i] = index + patternStartPositions[i];
                ends[i] = index + fragmentPatterns[i].length();
            }
            // Groups are numbered in the order they open.
            for (int i = 0; i < count; i++) {
                int index = 1;
                for (int j = 0; j < count; j++) {
                    if (starts[j] < starts[i] || (starts[j] == starts[i] && j < i)) {
                        index++;
                    }
                }
                regexpGroupIndexes[i] = index;
            }

            StringBuilder result = new StringBuilder();
            int position = 0;
            // Symbols without text (whitespace inside brackets) share their position with the next
            // symbol, so a boundary is written only once.
            int written = -1;
            for (SymbolPattern symbolPattern : symbolPatterns) {
                if (symbolPattern instanceof FixedSymbolPattern) {
                    // A literal may be split by a group boundary.
                    StringBuilder literal = new StringBuilder();
                    for (char ch : ((FixedSymbolPattern) symbolPattern).text.toCharArray()) {
                        if (position != written && hasBoundary(position, starts, ends)) {
                            appendLiteral(result, literal);
                            appendBoundary(result, position, starts, ends, regexpGroupIndexes);
                            written = position;
                        }
                        literal.append(ch);
                        position += ch == ESCAPE ? 2 : 1;
                    }
                    appendLiteral(result, literal);
                } else {
                    int length = symbolPattern.getPattern().length();
                    if (position != written) {
                        appendBoundary(result, position, starts, ends, regexpGroupIndexes);
                        written = position;
                    }
                    for (int i = 0; i < count; i++) {
                        if ((starts[i] > position && starts[i] < position + length) ||
                                (ends[i] > position && ends[i] < position + length)) {
                            throw new IllegalArgumentException("Pattern '" + fragmentPatterns[i] + "' splits the symbol '" +
                                    symbolPattern.getPattern() + "' of pattern '" + pattern + "'.");
                        }
                    }
                    result.append(symbolPattern.getRegexp());
                    position += length;
                }
            }
            if (position != written) {
                appendBoundary(result, position, starts, ends, regexpGroupIndexes);
            }
            return result.toString();
        }

        private static boolean hasBoundary(int position, int[] starts, int[] ends) {
            for (int i = 0; i < starts.length; i++) {
                if (starts[i] == position || ends[i] == position) {
                    return true;
                }
            }
            return false;
        }

        // Closes the groups that end here, then opens those that start here in group order.
        private static void appendBoundary(StringBuilder result, int position, int[] starts, int[] ends, int[] groupIndexes) {
            for (int i = 0; i < ends.length; i++) {
                if (ends[i] == position && starts[i] < position) {
                    result.append(')');
                }
            }
            for (int index = 1; index <= groupIndexes.length; index++) {
                for (int i = 0; i < starts.length; i++) {
                    if (groupIndexes[i] == index && starts[i] == position && ends[i] > position) {
                        result.append('(');
                    }
                }
            }
        }

        private static void appendLiteral(StringBuilder result, StringBuilder literal) {
            if (literal.length() > 0) {
                result.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CompoundSymbolPattern && symbolPatterns.equals(((CompoundSymbolPattern) other).symbolPatterns);
        }

        @Override
        public int hashCode() {
            return symbolPatterns.hashCode();
        }
    }

    private static boolean isWhitespace(SymbolPattern symbolPattern) {
        return WHITESPACE_PLACEHOLDER.equals(symbolPattern) || OPTIONAL_WHITESPACE.equals(symbolPattern);
    }

    /**
     * Reads a pattern string.
     *
     * @param pattern the pattern string
     * @return its only symbol, or the sequence of its symbols
     * @throws IllegalArgumentException if a placeholder code is unknown
     */
    public static SymbolPattern from(String pattern) {
        CompoundSymbolPattern result = parse(pattern, 0, pattern.length());
        return result.size() == 1 ? result.get(0) : result;
    }

    private static CompoundSymbolPattern parse(String pattern, int start, int end) {
        CompoundSymbolPattern result = new CompoundSymbolPattern();
        StringBuilder literal = new StringBuilder();
        int i = start;
        while (i < end) {
            char ch = pattern.charAt(i);
            if (Character.isWhitespace(ch)) {
                addLiteral(result, literal);
                while (i < end && Character.isWhitespace(pattern.charAt(i))) {
                    i++;
                }
                result.addSymbolPattern(WHITESPACE_PLACEHOLDER);
            } else if (ch == ESCAPE) {
                if (i + 1 >= end) {
                    throw new IllegalArgumentException("Placeholder code is missing at the end of pattern '" + pattern + "'.");
                }
                char code = pattern.charAt(i + 1);
                i += 2;
                if (code == ESCAPE) {
                    literal.append(ESCAPE);
                } else {
                    addLiteral(result, literal);
                    result.addSymbolPattern(getPlaceholder(pattern, code));
                }
            } else {
                int close = ch == '[' || ch == '(' || ch == '{' ? findClose(pattern, i, end) : -1;
                if (close != -1) {
                    addLiteral(result, literal);
                    CompoundSymbolPattern subpattern = parse(pattern, i + 1, close).trimTailingSpaces();
                    while (subpattern.size() > 0 && isWhitespace(subpattern.get(0))) {
                        subpattern.symbolPatterns.remove(0);
                    }
                    result.addSymbolPattern(new QuotedPattern(subpattern.size() == 1 ? subpattern.get(0) : subpattern,
                            ch, pattern.charAt(close)));
                    i = close + 1;
                } else {
                    literal.append(ch);
                    i++;
                }
            }
        }
        addLiteral(result, literal);
        return result;
    }

    private static PlaceholderSymbolPattern getPlaceholder(String pattern, char code) {
        for (PlaceholderSymbolPattern placeholder : PLACEHOLDERS) {
            if (placeholder.getPattern().equals(String.valueOf(ESCAPE) + code)) {
                return placeholder;
            }
        }
        throw new IllegalArgumentException("Unknown placeholder '" + ESCAPE + code + "' in pattern '" + pattern + "'.");
    }

    // Finds the bracket closing the one at the given index, -1 if there is none.
    private static int findClose(String pattern, int index, int end) {
        char open = pattern.charAt(index);
        char close = open == '[' ? ']' : open == '(' ? ')' : '}';
        int depth = 0;
        for (int i = index; i < end; i++) {
            char ch = pattern.charAt(i);
            if (ch == ESCAPE) {
                i++;
            } else if (ch == open) {
                depth++;
            } else if (ch == close && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static void addLiteral(CompoundSymbolPattern result, StringBuilder literal) {
        if (literal.length() > 0) {
            result.addSymbolPattern(new FixedSymbolPattern(literal.toString()));
            literal.setLength(0);
        }
    }
}
