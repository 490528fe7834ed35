/*
 * Kinds of change a CoherenceAgentAdvisory reports: additions and removals, and for packages also
 * updates, loads and unloads.
 */
package com.alvitra.sef.coherence;

public enum CoherenceAgentAdvisoryType
{
    EXT_ARCHIVE_ADDED,
    EXT_ARCHIVE_REMOVED,
    ARCHIVE_ADDED,
    ARCHIVE_REMOVED,
    PACKAGE_ADDED,
    PACKAGE_REMOVED,
    PACKAGE_UPDATED,
    PACKAGE_LOADED,
    PACKAGE_UNLOADED,
    SEMANTIC_TYPE_ADDED,
    SEMANTIC_TYPE_REMOVED,
    EVENT_PROTOTYPE_ADDED,
    EVENT_PROTOTYPE_REMOVED;
}
