/*
 * Looks up a single key entry by name or by UUID.
 */
package com.alvitra.sef.keys;

public interface SSSecurityKeyEntryProvider {
    SSSecurityKeyEntry getEntryByName(String name);

    SSSecurityKeyEntry getEntryByUUID(String name);
}
