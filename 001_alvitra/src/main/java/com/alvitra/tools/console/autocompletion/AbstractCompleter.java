/*
 * Gives subclasses the one-argument completeDsl by calling the two-argument form with a null
 * condition.
 */
package com.alvitra.tools.console.autocompletion;

import com.alvitra.slex.lang.completion.DSLCompletion;

public abstract class AbstractCompleter implements Completer {

    public DSLCompletion completeDsl(String command)  {
        return completeDsl(command, null);
    }

}
