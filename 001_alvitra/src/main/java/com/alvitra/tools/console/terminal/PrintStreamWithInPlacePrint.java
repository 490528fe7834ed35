package com.alvitra.tools.console.terminal;

import java.io.PrintStream;

/**
 * Defines a {@link PrintStream} decorator that allows printed lines immediately preceded by another
 * line to overwrite the previous line if the two lines are identical except for digits appearing at
 * the same position in both lines. This is useful for in-place printing of messages containing
 * incrementing numbers, for example, "processing 1\n", "processing 2\n", "processing 3\n".
 * 
 * <p>Note that the terminal on which this decorator is used must support relative cursor positioning
 * and backspacing.
 */
public class PrintStreamWithInPlacePrint extends PrintStreamDecorator
{
    private final Terminal terminal;
    /**
     * Holds the last printed string only while it ended with a newline and nothing else was
     * printed after it; null means the next line cannot overwrite anything.
     */
    private String lastLine = null;

    public PrintStreamWithInPlacePrint(PrintStream printStream, Terminal terminal)
    {
        super(printStream);
        this.terminal = terminal;
    }

    @Override
    protected void onPrint(char character)
    {
        // Any single character breaks the sequence, so the next line must not overwrite the
        // previous one.
        lastLine = null;
        super.onPrint(character);
    }

    @Override
    protected void onPrint(String string)
    {
        // The check runs before lastLine is reset, because clearLastLine reads it to know how far
        // to move back.
        if(canLinesBeReplaced(lastLine, string)) {
            clearLastLine();
        }
        lastLine = null;
        super.onPrint(string);
        // Only whole lines ending in a newline can be replaced later; a partial print leaves
        // lastLine null.
        if(string != null && string.endsWith("\n")) {
            lastLine = string;
        }
    }

    @Override
    protected void onNewLine()
    {
        // A bare newline ends the replaceable sequence in the same way as a single character.
        lastLine = null;
        super.onNewLine();
    }

    /**
     * Clear last line.
     */
    private void clearLastLine()
    {
        if (lastLine != null) {
            // Moves up one row and right by the visible length, excluding the trailing newline,
            // then erases that many characters. For "processing 12\n" that is 13 columns.
            terminal.setPositionRelative(lastLine.length()-1, -1);
            terminal.backspace(lastLine.length()-1);
        }
    }

    /**
     * Determine if two lines can be replaced.
     * Two lines can be replaced if at some point within both lines
     * there is a place (position) where sequence of some numeric symbols
     * is only changed, and the rest of line is identical.
     * 
     * @param line1 previously printed line
     * @param line2 line to print
     * @return true if one line can be replaced with other. False otherwise.
     */
    private static boolean canLinesBeReplaced(String line1, String line2)
    {
        // Both strings must end with a newline, so the newline itself always matches last and an
        // empty or null line never qualifies.
        if (line1 != null && line2 != null && line1.endsWith("\n") && line2.endsWith("\n")) {
            boolean inNumber = false;
            int i = 0, j = 0;
            // i and j advance independently, so digit runs of different lengths can still match,
            // as in "line 2 .." and "line 13 ..".
            while (i < line1.length() && j < line2.length()) {
                if (line1.charAt(i) == line2.charAt(j)) {
                    i++;
                    j++;
                } else if (i < line1.length() && j < line2.length()
                        && Character.isDigit(line1.charAt(i)) && Character.isDigit(line2.charAt(j))) {
                    // Once a differing digit pair is seen, later extra digits on either side are
                    // skipped.
                    inNumber = true;
                    i++;
                    j++;
                } else if (inNumber) {
                    if (Character.isDigit(line1.charAt(i))) {
                        i++;
                    } else if (Character.isDigit(line2.charAt(j))) {
                        j++;
                    } else {
                        // both are not digits, break
                        break;
                    }
                } else if (!inNumber) {
                    // A lone extra digit where the other line has a different character also
                    // starts a number run, which is how "1234\n" against "12345\n" is accepted.
                    inNumber = true;
                    if (Character.isDigit(line1.charAt(i))) {
                        i++;
                    } else if (Character.isDigit(line2.charAt(j))) {
                        j++;
                    } else {
                        // both are not digits, break
                        break;
                    }
                } else {
                    // we do not expect to get here
                    break;
                }
            }
            // Replaceable only when both lines are consumed completely; a break on two differing
            // non-digits leaves an index short.
            return (i == line1.length() && j == line2.length());
        }
        return false;
    }

    /**
     * Prints sample pairs with the result of the comparison for manual checking.
     */
    public static void main(String[] args)
    {
        printCanLinesBeReplaced("1234\n", "12345\n");
        printCanLinesBeReplaced("line 2 ..\n", "line 13 ..\n");
        printCanLinesBeReplaced("line 12 ..\n", "line 13 ..\n");
        printCanLinesBeReplaced("line1\n", "line2\n");
    }

    private static void printCanLinesBeReplaced(String line1, String line2)
    {
        System.out.print(line1);
        System.out.print(line2);
        System.out.println(canLinesBeReplaced(line1, line2));
        System.out.println();
    }
}
