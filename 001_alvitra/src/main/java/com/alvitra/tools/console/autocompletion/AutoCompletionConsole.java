/*
 * Console contract for registering and unregistering the completers that supply command
 * completions.
 */
package com.alvitra.tools.console.autocompletion;

import com.alvitra.tools.console.Console;

/**
 * AutoCompletion console
 */
public interface AutoCompletionConsole extends Console {

    void addCompleter(Completer completer);

    void removeCompleter(Completer completer);

}
