/*
 * Produces a DSLCompletion for a command, optionally filtered by a CompleterCondition.
 */
package com.alvitra.tools.console.autocompletion;

import com.alvitra.slex.lang.completion.DSLCompletion;

public interface Completer {

    DSLCompletion completeDsl(String command);

    DSLCompletion completeDsl(String command, CompleterCondition condition);

}
