/*
 * Reads input like AbstractCommandReader but echoes one asterisk per character for both single
 * characters and strings, instead of the typed text.
 */
package com.alvitra.tools.console;

import com.alvitra.tools.console.terminal.Terminal;

public class PasswordReader extends AbstractCommandReader {
    public PasswordReader(Terminal terminal) {
        super(terminal);
    }

    @Override
    protected void print(char c) {
        super.print('*');
    }

    @Override
    protected void print(String s) {
        for (int i = 0; i < s.length(); i++) {
            super.print('*');
        }
    }
}
