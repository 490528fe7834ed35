/*
 * Wraps another SSSecurityKeyStore and forwards every call to it unchanged, returning its results
 * and letting its exceptions through; it keeps no state of its own besides the wrapped store.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.keys.SSSecurityKeyAlgorithm;
import com.alvitra.sef.keys.SSSecurityKeyEntry;
import com.alvitra.sef.keys.SSSecurityKeyStore;

import java.util.List;

public class SSSecurityKeyStoreCache implements SSSecurityKeyStore {

    /**
     * The delegate that receives every call; all behaviour, including what happens after destroy,
     * comes from this store.
     */
    private SSSecurityKeyStore store;

    /**
     * The given store is kept as is, so a null store makes each later call throw
     * NullPointerException.
     */
    public SSSecurityKeyStoreCache(SSSecurityKeyStore store) {
        this.store = store;
    }

    @Override
    public void destroy() {
        store.destroy();
    }

    @Override
    public List<SSSecurityKeyAlgorithm> listAlgorithms() {
        return store.listAlgorithms();
    }

    @Override
    public List<SSSecurityKeyEntry> listEntries() {
        return store.listEntries();
    }

    @Override
    public List<SSSecurityKeyEntry> listEntriesForAlgorithm(SSSecurityKeyAlgorithm algorithm) {
        return store.listEntriesForAlgorithm(algorithm);
    }

    @Override
    public SSSecurityKeyEntry getEntryByUUID(String uuid) {
        return store.getEntryByUUID(uuid);
    }

    @Override
    public SSSecurityKeyEntry getEntryByName(String name) {
        return store.getEntryByName(name);
    }

    @Override
    public int deleteEntryByUUID(String uuid) {
        return store.deleteEntryByUUID(uuid);
    }

    @Override
    public int deleteEntryByName(String name) {
        return store.deleteEntryByName(name);
    }

    @Override
    public int deleteAll() {
        return store.deleteAll();
    }

    @Override
    public void saveEntry(SSSecurityKeyEntry entry) {
        store.saveEntry(entry);
    }
}
