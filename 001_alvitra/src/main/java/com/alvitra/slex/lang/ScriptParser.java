package com.alvitra.slex.lang;

import com.alvitra.tools.lexer.BufferUtils;

/**
 * Parser to help parse SLEX script
 */
public class ScriptParser
{
    /** Remembers current position when parsing the script */
    protected int position = 0;
    /** SLEX script */
    protected String script = null;

    /**
     * Characters that end an unquoted token; '@' is handled separately as a possible macro start.
     */
    public static final String DELIMITERS = " \t\n\r[]()|{}=";

    public ScriptParser(String script)
    {
        this.script = script;
    }

    /**
     * Reads next token untill one of DELIMITERS is hit, or buffer's end
     *
     * NB: Also skips lead whitespaces and comments
     *
     * @return Whitespace-trimmed token
     */
    public String nextToken()
    {
        return nextToken(DELIMITERS);
    }

    /**
     * Reads next token untill provided delimitter is hit, or buffer's end
     *
     * NB: Also skips lead whitespaces and comments
     *
     * @param delimiter Character to stop searching from the script
     *
     * @return Whitespace-trimmed token
     */
    public String nextToken(char delimiter)
    {
        return nextToken(Character.toString(delimiter));
    }

    /**
     * Builds the delimiter set as DELIMITERS minus every character in excludedDelimiters, and also
     * passes the exclusions on so '@' can be excluded too. Example: excluding "()" leaves "
     * \t\n\r[]|{}=".
     */
    public String nextTokenExcludeDelimiters(String excludedDelimiters)
    {
        if (excludedDelimiters == null) return nextToken();
        StringBuilder builder = new StringBuilder();
        for (char c : DELIMITERS.toCharArray())
        {
            if (excludedDelimiters.indexOf(c) == -1)
                builder.append(c);
        }
        return nextToken(builder.toString(), excludedDelimiters);
    }

    /**
     * Reads next token untill one of delimiters is hit, or buffer's end
     *
     * NB: Also skips lead whitespaces and comments
     *
     * @param delimiters Characters to stop searching from the script
     *
     * @return Whitespace-trimmed token
     */
    public String nextToken(String delimiters)
    {
        return nextToken(delimiters, "");
    }

    /**
     * Reads next token untill one of delimiters is hit, or buffer's end
     *
     * NB: Also skips lead whitespaces and comments
     *
     * @param delimiters Characters to stop searching from the script
     *
     * @return Whitespace-trimmed token
     */
    public String nextToken(String delimiters, String excludedDelimiters)
    {
        // Returns null when only spaces and comments remain, so callers can use null as end of
        // input.
        skipSpacesAndComments();
        if (isAtEnd()) return null;

        String token = null;
        boolean stringtoken = false;
        int startPos = position;

        // A token starting with a quote ends only at the matching quote; all other delimiters are
        // ignored for it, and the quotes stay in the returned text.
        if (script.charAt(position) == '"' || script.charAt(position) == '\'')
        {
            if (script.charAt(position) == '"') delimiters = "\"";
            else if (script.charAt(position) == '\'') delimiters = "'";

            position++;
            stringtoken = true;
        }

        while (position < script.length())
        {
            char c = script.charAt(position);
            // A quote preceded by a backslash does not end a quoted token.
            if (delimiters.indexOf(c) != -1 &&
                !((c == '\'' || c == '"') && isEscapedQuote()))
            {
                // Delimiter hit

                if (stringtoken) position++;
                break;
            }
            // An unexcluded '@' ends the token before it; if it is the first character it is
            // returned alone, so "@x" yields "@" and then "x".
            if (c == '@' && excludedDelimiters.indexOf(c) == -1)
            {
                // Possible macro opened

                if (startPos == position) position++;
                break;
            }

            position++;
        }

        // The result stays null only when no character was consumed, e.g. when the first character
        // is already a delimiter, which is left unconsumed.
        if (startPos != position)
        {
            if (position >= script.length())
            {
                // An unterminated quoted string runs to the end of the script and keeps its
                // opening quote.
                token = script.substring(startPos);
            }
            else if (!stringtoken && position - startPos > 0)
                token = script.substring(startPos, position);
            else if (stringtoken)
                token = script.substring(startPos, position);
            else
                token = script.substring(startPos, position);

            token = token.trim();
        }

        return token;
    }

    /**
     * Reads next token with specified end character. Honors quotes
     *
     * @param endCharacter End of the token
     *
     * @return Token read up to the end character
     */
    public String nextTokenWithEnd(char endCharacter)
    {
        return nextTokenWithEnd(endCharacter, false);
    }

    /**
     * Reads next token with specified end character.
     *
     * @param endCharacter End of the token
     * @param ignoreQuotes If TRUE, quotes are not honored while searching for the end character
     *
     * @return Token read up to the end character
     */
    public String nextTokenWithEnd(char endCharacter, boolean ignoreQuotes)
    {
        skipSpacesAndComments();
        if (isAtEnd()) return null;

        int startPosition = position;

        // An end character right at the current position yields an empty string and is consumed.
        if (script.charAt(position) == endCharacter)
        {
            position++;
            return "";
        }

        // Inside quotes and inside unbalanced parentheses the end character is not treated as the
        // end. Example: with ',' as end, "f(a,b),c" yields "f(a,b)".
        char insideDelimiter = 0;
        int openCount = 0;
        while (position < script.length())
        {
            char c = script.charAt(position);
            if (c == '\'' && !isEscapedQuote() && endCharacter != '\'' && !ignoreQuotes)
            {
                // Sucks but we have to ignore escape quote (\') and handle regular quote

                if (insideDelimiter == 0) insideDelimiter = c;
                else if (insideDelimiter == '\'')
                    insideDelimiter = 0; // Hit quote pair
            }
            else if (c == '"' && !isEscapedQuote() && endCharacter != '"' && !ignoreQuotes)
            {
                if (insideDelimiter == 0) insideDelimiter = c;
                else if (insideDelimiter == '"')
                    insideDelimiter = 0; // Hit quote pair
            }
            else if (c == '(' && insideDelimiter == 0 && endCharacter != c)
            {
                openCount++;
            }
            else if (c == ')' && insideDelimiter == 0 && endCharacter != c)
            {
                openCount--;
            }
            else if (c == endCharacter && insideDelimiter == 0 && openCount == 0)
            {
                break;
            }

            position++;
        }

        // When the end character is never found, the rest of the script is returned, and position
        // moves one past the script length.
        String token = script.substring(startPosition, position);
        position++;
        return token;
    }

    /**
     * Reads token in specified start and end characters
     *
     * Example 1:
     *   Script:      " ['Test{+}Column',20]"
     *   nextTokenIn: -> 'Test{+}Column',20
     *
     * Example 2:
     *   Script:      " {'Test{+}Column',20,' ',['$asc']}"
     *   nextTokenIn: -> 'Test{+}Column',20,' ',['$asc']
     *
     * @param openCharacter Start bracket character ('{', '[' etc.)
     * @param closeCharacter End bracket characte
     *
     * @return Found block or NULL if not found
     */
    public String nextTokenIn(char openCharacter, char closeCharacter)
    {
        return nextTokenIn(openCharacter, closeCharacter, false, false);
    }

    /**
     * Reads token in specified start and end characters
     *
     * Example 1:
     *   Script:      " ['Test{+}Column',20]"
     *   nextTokenIn: -> 'Test{+}Column',20
     *
     * Example 2:
     *   Script:      " {'Test{+}Column',20,' ',['$asc']}"
     *   nextTokenIn: -> 'Test{+}Column',20,' ',['$asc']
     *
     * @param openCharacter Start bracket character ('{', '[' etc.)
     * @param closeCharacter End bracket characte
     * @param ignoreQuotes Honor strings or not
     * @param skipOneLineComments Whether to include one line comments:
     *                                          -- Comment
     *                                         // Comment
     *                                            # Comment
     *                            Otherwise multiline comments are always honored.
     *
     * @return Found block or NULL if not found
     */
    public String nextTokenIn(char openCharacter, char closeCharacter, boolean ignoreQuotes, boolean skipOneLineComments)
    {
        // Returns null, leaving position after any skipped spaces and comments, when the next
        // character is not openCharacter.
        skipSpacesAndComments();
        if (isAtEnd()) return null;

        String token = null;
        int startPosition = position;

        // NB: When openCharacter = 0, then block opener and closer are fully ignored

        if (!(openCharacter == 0 || script.charAt(position) == openCharacter))
            return null;

        // The nesting count starts at 0 after the opener, so the first unmatched closer ends the
        // block. Example: "[a[b]c]" yields "a[b]c".
        if (openCharacter != 0) position++;
        int openCount = 0;
        while (position < script.length())
        {
            // Comments inside the block are skipped on every step, so brackets and quotes inside
            // comments do not count, but the skipped text stays in the returned substring.
            skipComments(skipOneLineComments);
            if (position >= script.length()) break;

            char c = script.charAt(position);
            if (((c == '\'' && closeCharacter != '\'') || (c == '"' && closeCharacter != '"')) &&
                !isEscapedQuote() && !ignoreQuotes && openCharacter != 0)
            {
                // Sucks but we have to ignore escape quote (\') and handle regular quote

                do
                {
                    // Jumps to the matching unescaped quote, so brackets inside string literals
                    // are not counted.
                    position = script.indexOf(c, position + 1);
                }
                while (position != -1 && isEscapedQuote());
                if (position == -1) position = script.length(); // End reading, no matching quote
            }
            else if (c == openCharacter && openCharacter != closeCharacter && openCharacter != 0)
            {
                openCount++;
            }
            else if (c == closeCharacter && openCharacter != closeCharacter && openCharacter != 0)
            {
                if (openCount == 0) break;
                else openCount--;
            }
            else if (c == closeCharacter && !isEscapedQuote())
            {
                break;
            }

            position++;
        }

        // When the block is unclosed, position is restored to the opener and null is returned.
        if (openCount != 0 || (openCount > 0 && closeCharacter == ')') ||
            position >= script.length())
        {
            // No matching end bracket

            position = startPosition;
        }
        else
        {
            // An empty block such as "[]" yields "".
            if (startPosition == position - 1) token = "";
            else if (openCharacter == 0)
                token = script.substring(startPosition, position);
            else
                token = script.substring(startPosition + 1, position);
            position++;
        }

        if (token != null)
        {
            // Unescapes only the quote kind that served as the closer.
            if (closeCharacter == '\'') token = token.replace("\\'", "'");
            if (closeCharacter == '"') token = token.replace("\\\"", "\"");
            if (ignoreQuotes)
            {
                token = token.replace("\\'", "'");
                token = token.replace("\\\"", "\"");
            }
        }

        return token;
    }

    /**
     * Reads block in specified block start and block end
     *
     * Example 1:
     *   Script:      " /* Block {! ... !} * /"
     *   nextBlockIn: -> Block
     *
     * @param opener Start block ('/*', '--' etc.)
     * @param closer End block
     *
     * @return Found block or NULL if not found
     */
    public String nextBlockIn(String opener, String closer)
    {
        skipSpacesAndComments();
        if (isAtEnd()) return null;

        // next() skips spaces and comments again and consumes opener.length() characters even when
        // they do not match, so a failed call still advances position.
        String block = next(opener.length());
        if (block != null && block.equals(opener))
        {
            int closerIndex = script.indexOf(closer, position);
            if (closerIndex == -1) return null;
            block = script.substring(position, closerIndex);
            // Position moves past the closer; when no closer is found, the characters read as the
            // opener stay consumed.
            position = closerIndex + closer.length();
            return block;
        }
        else return null;
    }

    /**
     * Only checks the single preceding character, so in "\\'" the quote still counts as escaped.
     */
    private boolean isEscapedQuote()
    {
        char c = script.charAt(position);
        char cp = position > 0 ? script.charAt(position - 1) : 0;
        return ((c == '\'' || c == '"') && cp == '\\');
    }

    /**
     * Escapes backslash, single and double quotes.
     */
    public static String escapeQuotes(String text)
    {
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        // Example: a'b becomes a\'b.
        return text.replace("\\", "\\\\")
                   .replace("'", "\\'")
                   .replace("\"", "\\\"");
    }

    /**
     * Returns next N characters from the script
     */
    public String next(int count)
    {
        skipSpacesAndComments();
        if (isAtEnd()) return null;
        // Returns null without moving when fewer than count characters remain after spaces and
        // comments.
        if (position + count > script.length()) return null;
        position += count;
        return script.substring(position - count, position);
    }

    /**
     * Skips supplied spaces from the buffer
     *
     * @return TRUE - If spaces were skipped
     */
    public boolean skipSpaces()
    {
        if (script == null)
            throw new IllegalStateException("Script is NULL.");

        int old = position;
        position = BufferUtils.skipSpaces(script, position);
        return (old != position);
    }

    /**
     * Skips supplied spaces from the buffer
     */
    public void skipSpaces(String spaces)
    {
        if (script == null)
            throw new IllegalStateException("Script is NULL.");

        // Skips any run of the given characters; stops at the end of the script.
        for ( ; position < script.length(); position++)
        {
            if (spaces.indexOf(script.charAt(position)) != -1) continue;
            break;
        }
    }

    /**
     * Skips first spaces and comments found in the script string.
     */
    public void skipSpacesAndComments()
    {
        skipComments(false);
    }

    /**
     * Skips first spaces and comments found in the script string.
     *
     * @param withOneLineComments If TRUE, it will also skip one-line comments
     */
    public void skipComments(boolean withOneLineComments)
    {
        int old = -1;
        do {
            old = position;
            skipSpaces();
            if (withOneLineComments)
                position = BufferUtils.skipOneLineComments(script, position);
            position = BufferUtils.skipMultilineComments(script, position);
        }
        while (old != position);
    }

    /**
     * Seeks forward to next occurrence of the string
     *
     * @return TRUE - If string is found
     */
    public boolean seekTo(String text)
    {
        // When text is not found, position is left unchanged.
        int temp = script.indexOf(text, position);
        if (temp != -1)
            position = temp;
        return temp != -1;
    }

    /**
     * Seeks position to 'position'
     */
    public void seek(int position)
    {
        // Not range-checked; a negative value makes later charAt and substring calls throw.
        this.position = position;
    }

    /**
     * Seeks forward to next occurrence of the string and places the position after that string
     *
     * @return TRUE - If string is found
     */
    public boolean seekAfter(String text)
    {
        int temp = script.indexOf(text, position);
        if (temp != -1)
            position = temp + text.length();
        return temp != -1;
    }

    /**
     * Returns current position in the backing script
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Returns length of the backing script
     */
    public int getLength()
    {
        return script.length();
    }

    /**
     * Returns block block from backing script
     */
    public String getBlock(int begin, int end)
    {
        return script.substring(begin, end);
    }

    /**
     * Returns processed (the one until 'position') script part
     */
    public String getProcessedScript()
    {
        return script.substring(0, position);
    }

    /**
     * Returns remaining script part (the one starting from 'position')
     */
    public String getRemainingScript()
    {
        return script.substring(position, script.length());
    }

    public boolean isAtEnd()
    {
        return (position >= script.length());
    }

    public boolean isPreviousSpace()
    {
        if (position <= 0 || script.length() == 0) return false;
        // Clamps position to the last character when it lies past the end of the script.
        return BufferUtils.isSpace(script.charAt(position <= script.length() ? position - 1 : script.length() - 1));
    }

    public boolean endsWith(String text)
    {
        return script.endsWith(text);
    }
}
