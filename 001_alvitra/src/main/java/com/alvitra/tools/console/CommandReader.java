/*
 * Declares the editing operations that a line reader applies to a command buffer: inserting a
 * character or string, deleting, moving by character or word, moving between lines, redrawing and
 * clearing lines, resetting, and returning the text as one line or with or without a delimiter.
 * Many methods take head and tail strings, and the position-changed flag can be read and set.
 */
package com.alvitra.tools.console;

public interface CommandReader {
    public boolean newline(String head, String tail);

    public void append(String head, char c);

    public void append(String head, String s);

    public void backspace(String head);

    public void back(String backStr, String tail);

    public void forward(String head, String tail);

    public void ctrlbackspace();

    public void ctrlback(String backStr, String tail);

    public void ctrlforward(String head, String tail);

    public void ctrlhome();

    public void ctrlend();

    public void altup(String head, String tail);

    public void altdown(String head, String tail);

    public void del();

    public void display(String head, String delimiter);

    public void clearCommandLastLine(String pr);

    public void clearCommandTillTheEnd(String pr);

    public void reset();

    public String toOneLineString();

    public String toStringWithoutDelimiter(String delimiter);

    public String toStringWithDelimiter();

    public String getToCurrentPosition();

    public boolean isPositionChanged();

    public void positionChanged(boolean b);
}
