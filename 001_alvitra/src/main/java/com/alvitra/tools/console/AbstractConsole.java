/*
 * Provides the shared base of a console: prompt handling, delimiter access, choice of output
 * stream and printing of help text marked with a small set of tags. The main prompt and an aligned
 * continuation prompt are kept in step by setPrompt, and both become empty strings while the
 * no-prompt flag is set. The delimiter is held in ConsoleConfiguration.instance() rather than in
 * this object, so every console that uses that configuration sees the same value. printWithTags
 * runs parseHelp, which uses findTag and the static HELP_TAGS table to cut text into pieces,
 * coloring only text enclosed by a matching opening and closing tag.
 */
package com.alvitra.tools.console;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.tools.console.terminal.Color;
import com.alvitra.tools.console.terminal.ReadInterruptedException;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public abstract class AbstractConsole implements Console {
	
    public static final String DEFAULT_PROMPT = "slang";
    public static final String PROMPT_SIGN = "> ";

    /**
     * Starts as "slang> "; the constructors derive prompt1 from this value.
     */
    private String prompt = DEFAULT_PROMPT + PROMPT_SIGN;
    private String prompt1;	// Prompt for 2nd command line (aligned)
    private boolean isNoPrompt = false;
    /**
     * The normal, less and warning streams all return this stream in this class, while
     * getErrorPrintStream returns System.err instead.
     */
    private PrintStream out = System.out;

    protected AbstractConsole() {
        this(System.out);
    }

    protected AbstractConsole(PrintStream out) {
        this.out = out;
        prompt1 = buildPrompt1(prompt);
    }

    @Override
    public String readCommand() throws ReadInterruptedException {
        return readCommand(getDelimiter());
    }

    @Override
    public String readUser() throws ReadInterruptedException {
        return readUser("user: ");
    }

    @Override
    public String readPassword() throws ReadInterruptedException {
        return readPassword("password: ");
    }

    @Override
    public void destroy() { }

    @Override
    public void setPrompt(String prompt) {
        this.prompt = prompt;
        // prompt1 is rebuilt on every change so that continuation lines stay aligned under the new
        // prompt.
        prompt1 = buildPrompt1(this.prompt);
    }

    @Override
    public String getPrompt() {
        if (isNoPrompt) return "";
        return this.prompt;
    }

    public String getPrompt1() {
        if (isNoPrompt) return "";
        return this.prompt1;
    }

    @Override
    public void setNoPrompt(boolean isNoPrompt) {
        this.isNoPrompt = isNoPrompt;
    }

    @Override
    public boolean isNoPrompt() {
        return isNoPrompt;
    }

    @Override
    public void setDelimiter(String delimiter) {
        // Writes to the shared configuration, so the change reaches every reader of
        // ConsoleConfiguration.instance(), not just this console.
        ConsoleConfiguration.instance().setDelimiter(delimiter);
    }

    @Override
    public String getDelimiter() {
        return ConsoleConfiguration.instance().getDelimiter();
    }

    @Override
    public PrintStream getPrintStream() {
        return out;
    }

    @Override
    public PrintStream getPrintStreamLess() {
        return out;
    }

    @Override
    public PrintStream getPrintStream(Color color) {
        // The color is ignored here and the plain stream is returned.
        return getPrintStream();
    }

    @Override
    public PrintStream getPrintStreamLess(Color color) {
        return getPrintStreamLess();
    }

    @Override
    public PrintStream getErrorPrintStream() {
        return System.err;
    }

    @Override
    public PrintStream getWarningPrintStream() {
        return out;
    }

    /**
     * Builds a prompt of spaces with a single '>' in the same column as the prompt's last '>'. For
     * example, "slang> " has its sign at index 5, giving five spaces, then '>', then one space.
     */
    private String buildPrompt1(String prompt) {
        if (prompt == null || prompt.length() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int sign = prompt.lastIndexOf(">");

        if (sign == -1) {
            // Without a '>', the sign takes the place of the last character, so "abc" becomes "
            // >".
            sign = prompt.length() - 1;
        }

        for (int i = 0; i < sign; i++) {
            sb.append(" ");
        }

        sb.append(">");

        for (int i = sign + 1; i < prompt.length(); i++) {
            sb.append(" ");
        }

        return sb.toString();
    }

    @Override
    public void printWithTags(PrintStream printStream, String text) {
        // Tag entities are unescaped only after parsing, so "&lt;b&gt;" prints as a literal "<b>"
        // and is never treated as markup.
        for (TextPiece tp : AbstractConsole.parseHelp(text)) {
            tp.text = tp.text.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
            // Colored pieces are printed through getPrintStreamLess(color), not the caller's
            // stream, and uncolored pieces go to printStream.
            if (tp.color == null)
                printStream.print(tp.text);
            else
                getPrintStreamLess(tp.color).print(tp.text);
        }
    }

    private static class TextPiece {
        String text;
        Color color;

        TextPiece(String s, Color c) {
            this.text = s;
            this.color = c;
        }
    }

    private static class HelpTag {
        String tag;
        boolean isOpening = false; // true if opening, not closing tag
        /**
         * The color is read lazily, so the current ConsoleConfiguration value applies at print
         * time; this is null for closing tags and for <p>.
         */
        Supplier<Color> colorSource;
        int iBegin = -1;
        int iEnd = -1;	// points to '>'

        /**
         * Sentinel constructor; with iEnd -1, parseHelp starts its first piece at index 0.
         */
        HelpTag(int iBegin, int iEnd) {
            this.iBegin = iBegin;
            this.iEnd = iEnd;
        }

        HelpTag(String tag, boolean opening, Supplier<Color> s) {
            this.tag = tag;
            this.isOpening = opening;
            this.colorSource = s;
        }

        /**
         * Copies a table entry and adds the position where it was found, leaving the shared
         * HELP_TAGS entry unchanged.
         */
        HelpTag(HelpTag rhs, int iBegin, int iEnd) {
            this(rhs.tag, rhs.isOpening, rhs.colorSource);
            this.iBegin = iBegin;
            this.iEnd = iEnd;
        }

        /**
         * Returns true if this tag is closing for other tag.
         *
         * @param other previous tag
         */
        boolean isClosingFor(HelpTag other) {
            // Only the immediately preceding tag is compared. So in "<b><i>x</i>y</b>", x gets the
            // i color, but y stays plain because </b> follows </i>.
            return (!isOpening && other.isOpening && tag.equalsIgnoreCase("/" + other.tag));
        }

        @Override
        public String toString() {
            return "<" + tag + ">";
        }
    }

    /**
     * Keys include the angle brackets, so findTag looks up the whole "<...>" substring.
     */
    private static Map<CIString, HelpTag> HELP_TAGS = new HashMap<CIString, HelpTag>();

    static {
        HELP_TAGS.put(new CIString("<b>"), new HelpTag("b", true, () -> ConsoleConfiguration.instance().getHtmlTagBColor()));
        HELP_TAGS.put(new CIString("</b>"), new HelpTag("/b", false, null));
        HELP_TAGS.put(new CIString("<i>"), new HelpTag("i", true, () -> ConsoleConfiguration.instance().getHtmlTagIColor()));
        HELP_TAGS.put(new CIString("</i>"), new HelpTag("/i", false, null));
        HELP_TAGS.put(new CIString("<u>"), new HelpTag("u", true, () -> ConsoleConfiguration.instance().getHtmlTagUColor()));
        HELP_TAGS.put(new CIString("</u>"), new HelpTag("/u", false, null));

        // <p> has no color source, so its text prints uncolored, but the tags themselves are still
        // left out of the output.
        HELP_TAGS.put(new CIString("<p>"), new HelpTag("p", true, null));
        HELP_TAGS.put(new CIString("</p>"), new HelpTag("/p", false, null));
    }

    /**
     * Splits text into list of text pieces with color.
     *
     * @param help help text with opening and closing tags
     * @return list of text pieces with color
     */
    private static List<TextPiece> parseHelp(String help) {
        List<TextPiece> result = new ArrayList<>();

        if (help == null) {
            return result;
        }

        HelpTag prevTag = new HelpTag(-1, -1);
        int iBegin = 0;

        while (iBegin < help.length()) {
            HelpTag tag = findTag(help, iBegin);

            if (tag != null) {
                // The text between the previous tag's '>' and this tag's '<' becomes one piece,
                // colored only when this tag closes the previous one and that tag has a color
                // source. For "a<b>x</b>y" the pieces are "a" (plain), "x" (b color) and then "y"
                // from the branch below. Empty pieces are kept.
                result.add(new TextPiece(help.substring(prevTag.iEnd + 1, tag.iBegin), tag.isClosingFor(prevTag) && prevTag.colorSource != null ? prevTag.colorSource.get() : null));
                prevTag = tag;
                iBegin = prevTag.iEnd + 1;
            } else {
                // No tag remains, so the rest of the text becomes one plain piece and the loop
                // ends.
                result.add(new TextPiece(help.substring(iBegin), null));
                iBegin = help.length();
            }
        }

        return result;
    }

    /**
     * Finds tag starting from specified position.
     *
     * @param help	help text with opening and closing tags
     * @param iBegin	position to start from
     * @return	tag definition or null
     */
    private static HelpTag findTag(String help, int iBegin) {

        while (iBegin != -1 && iBegin < help.length()) {
            iBegin = help.indexOf('<', iBegin);

            if (iBegin != -1) {
                int iTagEnd = help.indexOf('>', iBegin + 1);

                if (iTagEnd != -1) {
                    // Unknown tags such as "<x>" are not in the table, so the search moves past
                    // their '>' and they stay in the surrounding text.
                    HelpTag h = HELP_TAGS.get(new CIString(help.substring(iBegin, iTagEnd + 1)));
                    if (h != null) {
                        return new HelpTag(h, iBegin, iTagEnd);
                    }

                    iBegin = iTagEnd + 1;
                } else {
                    // A '<' with no later '>' cannot start a tag, so the search steps past it.
                    iBegin++;
                }
            }
        }

        return null;
    }
//----------------------------------------------------------------------------
//	Placeholder methods for console commands invocation
//----------------------------------------------------------------------------
    @Override
    public SLResponse invokeConsoleCommand(String commandLine) {
        // Returns null, so callers get no response from this base class.
        return null;
    }

    @Override
    public void setEncoding(Charset encoding) throws UnsupportedEncodingException { }
}
