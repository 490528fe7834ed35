/*
 * Predicate that completers apply to node data to decide whether it may be offered.
 */
package com.alvitra.tools.console.autocompletion;

public interface CompleterCondition {

    boolean isGood(Object data);

}
