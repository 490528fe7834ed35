/*
 * Position data for parse errors, and a default that renders it as a line number, the source line
 * with a caret, and a column.
 */
package com.alvitra.tools.parser;

public interface ParserPositionalException {

    public void setLineNumber (int lineNumber);
    public int getLineNumber ();

    public void setLine (String line);
    public String getLine ();

    public int getPositionInLine ();
    public void setPositionInLine (int positionInLine);

    public String getErrorMessage ();

    default public String getLineAndPositionMessage () {
        StringBuilder builder = new StringBuilder();

        if (getLineNumber() > 0) {
            builder.append("Error in line #").append(getLineNumber()).append("\n");
        }

        if (getLine() != null) {
            builder.append(getLine()).append("\n");
            if (getPositionInLine() != -1) {
                // Column 3 gives two spaces, putting the caret under the third character.
                for (int i = 0; i < getPositionInLine() - 1; i++) {
                    builder.append(" ");
                }
                builder.append("^\n");
            }
        }

        // Printed for any non-negative column, even when no source line is stored.
        if (getPositionInLine() >= 0) {
            builder.append("Near position ").append(getPositionInLine()).append(".\n");
        }

        return builder.toString();
    }

}
