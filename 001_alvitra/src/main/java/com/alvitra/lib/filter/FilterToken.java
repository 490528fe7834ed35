package com.alvitra.lib.filter;

/**
 * One component of filter structure derived from input filter string
 */ 
class FilterToken {
    /**
     * Each flag selects which child collection of a tree node the token is stored under and
     * matched against.
     */
    boolean isSharp = false;        // A filter which matches any one-level name except absent
    boolean isWildcard = false;      // A filter which matches any sequence of names except absent
    boolean isNegated = false;          // Negated prefix filter. May be metacharacter valued
    boolean hasSharp = false;            // Prefix to be filtered with metacharacter (one level match)
    boolean hasWildcard = false;      // Prefix to be filtered with metacharacter (many level match)

    /**
     * Key of this token under its parent node.
     */
    String name;

    FilterToken(String name) {
        this.name = name;
    }
}
