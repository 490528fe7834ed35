/*
 * Path parameter written between single quotes, with completion from LocalPathCompleter limited to
 * the chosen scope, which covers all entries by default.
 */
package com.alvitra.slex.lang.parameter;

public class LocalPathParameter extends PathParameter {
    public LocalPathParameter(String name) {
        this(name, LocalPathCompleter.PathScope.ALL);
    }

    public LocalPathParameter(String name, LocalPathCompleter.PathScope pathScope) {
        super(name, Character.valueOf('\''), Character.valueOf('\''));
        this.setCompleter(new LocalPathCompleter(pathScope));
    }
}
