/*
 * Console base that sends every completion request to one shared CompoundCompleter; completers
 * added or removed here change what completeDsl returns on the next call, and the order in which
 * they are added is the order in which their results are merged.
 */
package com.alvitra.tools.console.autocompletion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.tools.console.AbstractConsole;

import java.io.PrintStream;

public abstract class AbstractAutoCompletionConsole extends AbstractConsole
        implements AutoCompletionConsole {

    protected CompoundCompleter compoundCompleter = new CompoundCompleter();

    protected AbstractAutoCompletionConsole(PrintStream out) {
        super(out);
    }

    @Override
    public void addCompleter(Completer completer) {
        compoundCompleter.addCompleter(completer);
    }

    @Override
    public void removeCompleter(Completer completer) {
        compoundCompleter.removeCompleter(completer);
    }

    public DSLCompletion completeDsl(String command) {
        return compoundCompleter.completeDsl(command);
    }

}
