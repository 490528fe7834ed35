/*
 * Adds no behaviour to AbstractCommandReader; it only passes the Terminal to the base constructor.
 */
package com.alvitra.tools.console;

import com.alvitra.tools.console.terminal.Terminal;

public class MultilineCommandReader extends AbstractCommandReader 
{
    public MultilineCommandReader(Terminal terminal) {
        super(terminal);
    }
}
