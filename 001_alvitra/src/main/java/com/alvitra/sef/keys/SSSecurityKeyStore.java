/*
 * Storage contract for key entries, covering listing, filtering by algorithm, lookup and deletion
 * by UUID or name, saving single entries and a destroy call.
 */
package com.alvitra.sef.keys;

import java.util.List;

public interface SSSecurityKeyStore {

    void destroy();

    List<SSSecurityKeyAlgorithm> listAlgorithms();

    List<SSSecurityKeyEntry> listEntries();

    List<SSSecurityKeyEntry> listEntriesForAlgorithm(SSSecurityKeyAlgorithm algorithm);

    SSSecurityKeyEntry getEntryByUUID(String uuid);

    SSSecurityKeyEntry getEntryByName(String name);

    int deleteEntryByUUID(String uuid);

    int deleteEntryByName(String name);

    int deleteAll();

    void saveEntry(SSSecurityKeyEntry tokenKeyEntry);
}
