/*
 * Static text helpers for a lexer and parser. They convert between absolute offsets in a string
 * and line numbers, columns and line text for error reports. They also remove or collect comments
 * using the Lexer from LexerFactory, skip whitespace and comments by hand, normalize command text,
 * and convert between control characters and backslash escapes. The only shared state is the
 * read-only escapedCharMap built once in the static initializer, so the methods can be called in
 * any order. Line arithmetic treats only '\n' as a line break, so a '\r' stays part of the line
 * text.
 */
package com.alvitra.tools.lexer;

import com.alvitra.Trace;
import com.alvitra.lib.utils.JVM;
import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDoc;
import com.alvitra.tools.parser.ParserPositionalException;

import java.util.ArrayList;
import java.util.List;

/**
 * Util methods used with streams of characters (buffers)
 */
public class BufferUtils {
    /**
     * Lookup from a control character's code to the letter that follows the backslash in its
     * escape, for example '\t' maps to 't'. A zero entry means the character is written as is;
     * codes at or past the array length are never escaped.
     */
    private static final char[] escapedCharMap;  

    static {
        char[] escapedChars = {'\b', '\f', '\n', '\r', '\t'};
        int escapedCharMaxCode = 0;
        for (char c : escapedChars) {
            escapedCharMaxCode = Math.max(escapedCharMaxCode, c);
        }
        // Sized from the largest code in the list ('\r', 13), giving 14 slots, so each listed
        // character can be used directly as an index.
        escapedCharMap = new char[escapedCharMaxCode + 1];
        escapedCharMap['\b'] = 'b';
        escapedCharMap['\f'] = 'f';
        escapedCharMap['\n'] = 'n';
        escapedCharMap['\r'] = 'r';
        escapedCharMap['\t'] = 't';
    }

    /**
     * return max partLength chars before beginPosition, but not more than before the beginning
     * of the line beginPosition located at
     */
    public static String getPartBefore(String buffer, int beginPosition, int partLength) {
        // The search starts at beginPosition itself, and the result is moved one past the newline,
        // so it points at the first character of the line.
        int newLineBeginIndex = buffer.lastIndexOf('\n', beginPosition);
        if (newLineBeginIndex == -1) {
            newLineBeginIndex = 0;
        } else {
            newLineBeginIndex++;
        }
        // A part longer than the text before beginPosition can only be cut back to the line start.
        // For "ab\ncdef" with beginPosition 6 and partLength 10, this returns "cde"; with
        // partLength 2 the other branch gives "de".
        if (partLength > beginPosition) {
            return buffer.substring(newLineBeginIndex, beginPosition);
        } else {
            return buffer.substring((beginPosition - partLength > newLineBeginIndex ? beginPosition - partLength : newLineBeginIndex), beginPosition);
        }
    }

    /**
     * Returns the 1-based line number by counting the '\n' characters strictly before position;
     * positions past the end are clamped to the length. For "a\nb\nc" at position 4, newlines at 3
     * and 1 are found, so the result is 3. The loop stops when the search returns -1, or when it
     * finds a newline at index 0.
     */
    public static int getLineNumber(String buffer, int position) {
        int number = 1;
        if (position >= buffer.length()) {
            position = buffer.length();
        }
        while (position > 0) {
            position = buffer.lastIndexOf('\n', position - 1);
            if (position >= 0) {
                number++;
            }
        }
        return number;
    }

    /**
     * Unlike getLine, the search includes position itself, so when position is on a '\n' this
     * returns the start of the following line.
     */
    public static int getLineBeginPosition(String buffer, int position) {
        int index = buffer.lastIndexOf('\n', position);
        if (index == -1) {
            return 0;
        }
        return index + 1;
    }

    public static int getAbsolutePosition(String buffer, int lineNumber, int positionInLine) {
        if (positionInLine < 0) {
            positionInLine = 0;
        }
        int position = 0;
        while(lineNumber > 1 && position < buffer.length()) {
            position = buffer.indexOf('\n', position);
            if (position == -1) {
                break;
            }
            lineNumber--;
            position++;
        }
        // Fewer newlines than requested lines: the column is counted from the end of the buffer.
        if (position == -1) {
            return buffer.length() + positionInLine;
        }
        return position + positionInLine;
    }

    /**
     * Returns the 0-based column by counting characters from the start and restarting after each
     * '\n'. A position past the end is measured at the last character, and an empty buffer or
     * negative position gives -1.
     */
    public static int getPositionInLine(String buffer, int position) {
        int i = 0;
        int positionInLine = -1;
        boolean wasNewLine = false;
        while (i <= position && i < buffer.length()) {
            if (wasNewLine) {
                positionInLine = -1;
                wasNewLine = false;
            }
            positionInLine++;
            if (buffer.charAt(i++) == '\n') {
                wasNewLine = true;
            }
        }
        // The '\n' itself reports column 0, the same as the first character of the next line; in
        // "ab\ncd" positions 2 and 3 both give 0.
        if (wasNewLine) {
            positionInLine = 0;
        }
        return positionInLine;
    }

    /**
     * Returns the text of the line containing position, without its newline. The backward search
     * starts at position - 1, so a '\n' at position belongs to the line it ends. In "ab\ncd",
     * position 2 gives "ab" and position 3 gives "cd".
     */
    public static String getLine(String buffer, int position) {
        int newLineBeginIndex = buffer.lastIndexOf('\n', position - 1);
        int newLineEndIndex = buffer.indexOf('\n', position);
        if (newLineBeginIndex == -1) {
            newLineBeginIndex = 0;
        } else {
            newLineBeginIndex++;
        }

        if (newLineEndIndex == -1) {
            newLineEndIndex = buffer.length();
        }
        if (newLineBeginIndex < newLineEndIndex) {
            return buffer.substring(newLineBeginIndex, newLineEndIndex);
        } else {
            return "";
        }
    }

    public static String getLineByLineNumber(String buffer, int lineNumber) {
        if (buffer.length() == 0) {
            if (lineNumber == 1) {
                return "";
            }
            return null;
        }
        int position = -1;
        while (lineNumber > 0) {
            position++;
            // Reached when the buffer ends with '\n' and more lines are requested. position is
            // then the buffer length, and getLine returns "" whatever lineNumber is left.
            if (position >= buffer.length()) {
                break;
            }
            position = buffer.indexOf('\n', position);
            if (position == -1) {
                break;
            }
            lineNumber--;
        }
        if (position == -1) {
            if (lineNumber == 1) {
                return getLine(buffer, buffer.length());
            } else {
                return null;
            }
        }
        return getLine(buffer, position);
    }

    /**
     * The column from getPositionInLine is 0-based, so 1 is added to report 1-based columns,
     * matching the 1-based line number.
     */
    public static void setLineAndPositions(ParserPositionalException exception, String buffer, int position) {
        exception.setLineNumber(BufferUtils.getLineNumber(buffer, position));
        exception.setPositionInLine(BufferUtils.getPositionInLine(buffer, position) + 1);
        exception.setLine(BufferUtils.getLine(buffer, position));
    }

    public static String extractUnwrappedJavaDoc(String buffer) {
        if (buffer == null) {
            return null;
        }
        return JavaDoc.Builder.extractJavaDoc(buffer).getJavaDoc();
    }

    /**
     * Creates the lexer and returns all javadoc comments
     */
    public static List<String> extractJavaDoc(String buffer) {
        // A LexerException is logged, and the comments found before it are still returned; an
        // empty list means none were found or the lexer failed at once.
        List<String> result = new ArrayList<String>();
        try {
            Lexer<LexerFactory.DummyTokenType> lexer = LexerFactory.createLexer(buffer);
            // Comments must come back as tokens here, or no JAVADOC_COMMENT token would ever be
            // seen.
            lexer.setSkipComments(false);
            Token<LexerFactory.DummyTokenType> token;
            while((token = lexer.readToken()) != null && !(token.getCommonType() == CommonTokenType.BUFFER_END)) {
                if (token.getCommonType() == CommonTokenType.JAVADOC_COMMENT) {
                    result.add(token.getValue());
                }
            }
        } catch (LexerException exception) {
            Trace.logError(BufferUtils.class, exception.getMessage());
        }
        return result;
    }

    /**
     * Removes only javadoc comments; the two flags to removeComments combine as an intersection.
     */
    public static String removeJavaDoc(String buffer) {
        return removeComments(buffer, true, true);
    }
    
    /**
     * Removes javadoc and multi-line comments but keeps one-line comments.
     */
    public static String removeMultilineComments(String buffer) {
        return removeComments(buffer, false, true);
    }
    
    /**
     * Removes all three comment token types.
     */
    public static String removeComments(String buffer) {
        return removeComments(buffer, false, false);
    }


    /**
     * Rebuilds the text from the stretches between removed comments, cut from the lexer's own
     * buffer. The builder is created lazily, so when nothing is removed or the lexer throws, the
     * original buffer instance is returned unchanged.
     */
    private static String removeComments(String buffer, boolean javaDocOnly, boolean multilineOnly) {
        StringBuilder result = null;
        try {
            Lexer<LexerFactory.DummyTokenType> lexer = LexerFactory.createLexer(buffer);
            lexer.setSkipComments(false);
            Token<LexerFactory.DummyTokenType> token;
            int lastPosition = 0;
            while((token = lexer.readToken()) != null && !(token.getCommonType() == CommonTokenType.BUFFER_END)) {
                boolean needToRemove = 
                    token.getCommonType() == CommonTokenType.JAVADOC_COMMENT ||
                    token.getCommonType() == CommonTokenType.ONE_LINE_COMMENT ||
                    token.getCommonType() == CommonTokenType.MULTI_LINE_COMMENT;
                // javaDocOnly restricts removal to javadoc; multilineOnly then excludes one-line
                // comments. With both true, only javadoc is removed.
                if (javaDocOnly) {
                    if (token.getCommonType() != CommonTokenType.JAVADOC_COMMENT) {
                        needToRemove = false;
                    }
                }
                if (multilineOnly) {
                    if (token.getCommonType() == CommonTokenType.ONE_LINE_COMMENT) {
                        needToRemove = false;
                    }
                }
                if (needToRemove) {
                    if (result == null) {
                        result = new StringBuilder();
                    }
                    // Trims the whitespace in front of the comment so that removal does not leave
                    // an indented gap.
                    int position = getLastNotSpacePosition(lastPosition, lexer);
                    if (lastPosition < position) {
                        appendWithSpaceIfNeeded(result, lexer.substring(lastPosition, position));
                    }
                    // Whitespace after the comment is consumed as well, and the next kept stretch
                    // starts at the lexer's position after that.
                    lexer.skipSpacesTillNewLine();
                    lastPosition = lexer.getCurrentPosition();
                }
            }
            if (result != null) {
                // Appends everything after the last removed comment up to the end of the buffer.
                appendWithSpaceIfNeeded(result, lexer.substring(lastPosition, lexer.getLength()));
                return result.toString();
            } else {
                return buffer;
            }
        } catch (LexerException exception) {
            return buffer;
        }
    }

    /**
     * Appends trailing part to result builder, with space delimiter if needed
     */
    private static void appendWithSpaceIfNeeded(StringBuilder result, String trailingPart) {
        if (result.length() > 0 && trailingPart.length() > 0) {
            if (!isSpace(result.charAt(result.length()-1)) && !isSpace(trailingPart.charAt(0))) {
                result.append(" ");
            }
        }
        result.append(trailingPart);
    }

    private static int getLastNotSpacePosition(int beginPosition, Lexer<?> lexer) {
        int position = lexer.getCurrentTokenPosition();
        position--;
        boolean newline = false;
        while (position >= beginPosition) {
            char c = lexer.charAt(position);
            if (!isSpace(c)) {
                break;
            }
            position--;
            if (isNewLine(c)) {
                if (newline) {
                    break;
                }
                newline = true;
            }
        }
        position++;
        return position;
    }

    public static boolean isSpace(char c) { 
        return Character.isWhitespace(c);
    }

    /**
     * Only '\n' counts; '\r' is whitespace but not a newline here.
     */
    public static boolean isNewLine(char c) { 
        switch (c) {
        case '\n':
            return true;
        default:
            return false;
        }
    }

    /**
     * Delete all spaces from command beginning, replace each sequence of spaces with a single space
     */
    public static String normalizeCommand(String command) {
        // Leading whitespace is removed, but a trailing run becomes one space rather than being
        // removed. For example, "  a \t b  " becomes "a b ".
        StringBuilder builder = new StringBuilder(command);
        while (builder.length() > 0 && isSpace(builder.charAt(0))) {
            builder.deleteCharAt(0);
        }
        for(int i = 0; i < builder.length(); i++) {
            if (isSpace(builder.charAt(i))) {
                builder.setCharAt(i, ' ');
                // Index i is advanced past the space just written, and the following whitespace is
                // deleted in place, so the length shrinks while the loop runs.
                i++;
                while(i < builder.length()) {
                    if (isSpace(builder.charAt(i))) {
                        builder.deleteCharAt(i);
                    } else {
                        break;
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns null for a null or empty list or when the values share no first character, never "".
     * A one-element list returns that element as is.
     */
    public static String getCommonPrefix(List<String> values) {
        if (values != null) {
            if (values.size() != 0) {
                if (values.size() == 1) {
                    return values.get(0);
                } else {
                    int prefixLength = 0;
                    int shortValueIndex = 0;
                    boolean running = true;
                    // The loop bound is the length of the shortest value seen so far.
                    // shortValueIndex is chosen only while checking the first character, and
                    // longer values beyond a shorter one fail the length check inside. For ["abc",
                    // "abd", "ab"], index 2 becomes the shortest, two characters match, and the
                    // result is "ab".
                    while(running && prefixLength < values.get(shortValueIndex).length()) {
                        char c = values.get(shortValueIndex).charAt(prefixLength++);
                        for(int i = 0; i < values.size(); i++) {
                            String value = values.get(i);
                            if (prefixLength <= value.length() && value.charAt(prefixLength - 1) == c) {
                                if (prefixLength == 1) {
                                    if (value.length() < values.get(shortValueIndex).length()) {
                                        shortValueIndex = i;
                                    }
                                }
                            } else {
                                // Undoes the increment for the character that failed, so
                                // prefixLength counts only the characters that matched in every
                                // value.
                                prefixLength--;
                                running = false;
                                break;
                            }
                        }
                    }
                    if (prefixLength > 0) {
                        return values.get(shortValueIndex).substring(0, prefixLength);
                    }
                }
            }
        }
        return null;
    }

    public static int skipSpacesAndCommends(String buffer, int position) {
        int oldPosition;
        do {
            oldPosition = position;
            position = skipSpaces(buffer, position);
            position = skipOneLineComments(buffer, position);
            position = skipMultilineComments(buffer, position);
        } while (oldPosition != position);
        
        return position;
    }

    public static int skipSpaces(String buffer, int position) {
        while (position < buffer.length() && Character.isWhitespace(buffer.charAt(position))) {
            position++;
        }
        return position;
    }

    public static int skipOneLineComments(String buffer, int position) {
        // Moves to just after the next '\n', or to the end when the comment is on the last line.
        if (position + 1 < buffer.length() && buffer.charAt(position) == '/' && buffer.charAt(position + 1) == '/') {
            position = buffer.indexOf("\n", position + 1);
            if (position == -1) {
                position = buffer.length();
            } else {
                position++;
            }
        }
        return position;
    }
    
    public static int skipMultilineComments(String buffer, int position) {
        if (position + 3 < buffer.length() && buffer.charAt(position) == '/') {
            if (buffer.substring(position, position + 2).equals("/*")) {
                int endIndex = buffer.indexOf("*/", position + 2);
                if (endIndex != -1) {
                    position = endIndex + 2;
                }
            }
        }
        return position;
    }
    
    /**
     * Turns the two-character sequences backslash-backslash, backslash-n, backslash-t and
     * backslash-r into the single characters they name. Any other backslash pair, and a final lone
     * backslash, are kept as written. When nothing is replaced, the original string is returned.
     */
    public static String replaceSpecialChars(String str) {
        StringBuilder builder = null;
        int lastBuiltPos = 0;
        for(int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\\' && i < str.length() - 1) {
                char nextChar = str.charAt(i + 1);
                Character newChar = null;
                if (nextChar == '\\') {
                    newChar = '\\';
                } else if (nextChar == 'n') {
                    newChar = '\n';
                } else if (nextChar == 't') {
                    newChar = '\t';
                } else if (nextChar == 'r') {
                    newChar = '\r';
                } 
                if (newChar != null) {
                    if (builder == null) {
                        builder = new StringBuilder();
                    }
                    builder.append(str, lastBuiltPos, i);
                    builder.append(newChar);
                    // Both characters of the escape are consumed, and the next copy starts after
                    // them.
                    lastBuiltPos = i + 2;
                    i++;
                }
            }
        }
        // A non-zero lastBuiltPos means the builder exists, since each replacement sets it to at
        // least 2.
        if (lastBuiltPos > 0) {
            if (lastBuiltPos < str.length()) {
                builder.append(str, lastBuiltPos, str.length());
            }
        }
        return builder != null ? builder.toString() : str;
    }

    /**
     * Escapes only newline, tab and carriage return; backslashes are left as they are.
     */
    public static String replaceSpecialCharsBackward(String str) {
        str = str.replace("\n", "\\n");
        str = str.replace("\t", "\\t");
        str = str.replace("\r", "\\r");
        return str;
    }

    /**
     * Converts all characters except strings in quotes to lower case.
     */
    public static String normalizeCommandWithLowerCase(String command) {
        command = normalizeCommand(command);
        StringBuilder builder = new StringBuilder();
        Character openQuote = null;
        for (char c: command.toCharArray()) {
            if (openQuote != null) {
                if (c == openQuote) {
                    openQuote = null;
                } 
            } else if (c == '\'' || c == '\"') {
                openQuote = Character.valueOf(c);
            } else {
                c = Character.toLowerCase(c);
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Converts all characters except strings in quotes of specified type to lower case.
     */
    public static String normalizeCommandWithLowerCase(String command, char open, char close) {
        command = normalizeCommand(command);
        StringBuilder builder = new StringBuilder();
        Character openQuote = null;
        for (char c: command.toCharArray()) {
            if (openQuote != null) {
                if (c == close) {
                    openQuote = null;
                } 
            } else if (c == open) {
                openQuote = Character.valueOf(c);
            } else {
                c = Character.toLowerCase(c);
            }
            builder.append(c);
        }
        return builder.toString();
    }


    /**
     * Escapes the control characters listed in escapedCharMap as a backslash and letter, so a tab
     * becomes backslash-t. Every other character, including a backslash, is copied as is, and null
     * is returned as null.
     */
    public static String unslashString(String s) {
        if (s == null) {
            return s;
        }
        int lastAppendedPos = 0;
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c < escapedCharMap.length) {
                if (escapedCharMap[c] != 0) {
                    if (lastAppendedPos < i) {
                        builder.append(s, lastAppendedPos, i);
                    }
                    builder.append('\\');
                    builder.append(escapedCharMap[c]);
                    lastAppendedPos = i + 1;
                }
            }
        }
        // lastAppendedPos is at least 1 only after an escape, so otherwise the original string
        // instance is returned.
        if (lastAppendedPos > 0) {
            if (lastAppendedPos < s.length()) {
                builder.append(s, lastAppendedPos, s.length());
            }
            s = builder.toString();
        }
        return s;
    }
    
    /**
     * On systems other than Windows, both calls turn each backslash into '/', including the
     * backslashes just added by unslashString, so a tab ends up as "/t".
     */
    public static String unslashPath(String s) {
        s = unslashString(s);
        if (s != null) {
            if (!JVM.isWindowsOS()) {
                s = s.replaceAll("\\\\", "/");
                s = s.replace("\\", "/");
            }
        }
        return s;
    }
}
