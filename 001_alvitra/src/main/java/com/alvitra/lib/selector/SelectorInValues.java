/*
 * Membership checks that IN uses against a named domain or a named range of external values.
 */
package com.alvitra.lib.selector;

public interface SelectorInValues {
    boolean matchesDomain(String domainName, Object value);
    boolean matchesRange(String rangeName, Object value);
}
