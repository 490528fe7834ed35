/*
 * Kinds of system event a SystemEventTrigger can be declared on.
 */
package com.alvitra.ds.trigger;

public enum SystemEventTriggerType {
    MATERIALIZE,
    PERSIST
}
