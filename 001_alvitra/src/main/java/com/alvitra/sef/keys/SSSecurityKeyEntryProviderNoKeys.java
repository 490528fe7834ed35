/*
 * Key entry provider built on AbstractSSSecurityKeyEntryProvider. It filters entry lists by what a
 * user may see, and it returns single entries only as copies made by copyWithoutKeys.
 */
package com.alvitra.sef.keys;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractSSSecurityKeyEntryProvider;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class SSSecurityKeyEntryProviderNoKeys extends AbstractSSSecurityKeyEntryProvider {

    public SSSecurityKeyEntryProviderNoKeys(RuntimeContext rc) {
        super(rc);
    }

    /**
     * Administrators get the full list from listEntries. Anyone else gets only public entries and
     * entries whose owner name equals userName ignoring case. This includes users the lookup
     * cannot find and the case where the lookup throws SecurityManagerException.
     */
    public List<SSSecurityKeyEntry> listEntriesVisibleByUser(String userName) {
        List<SSSecurityKeyEntry> list = super.listEntries();
        try {
            User user = context.getSecurityManager().lookupUser(userName);
            if (user != null && user.isAdministrator()) {
                return list;
            }
        } catch (SecurityManagerException ignored) {
        }
        return new ArrayList<>(list
                .stream()
                .filter(t -> t.isPublic()
                        || t.getOwnerName().equalsIgnoreCase(userName))
                .collect(Collectors.toList()));
    }

    /**
     * Returns null when getEntryByNameInternal finds nothing. A found entry comes back as a copy
     * without key objects, though it still reports which keys exist.
     */
    public SSSecurityKeyEntry getEntryByAlias(String name) {
        SSSecurityKeyEntry t = getEntryByNameInternal(name);
        if (t != null) {
            t = t.copyWithoutKeys();
        }
        return t;
    }

    public SSSecurityKeyEntry getEntryByUUID(String uuid) {
        SSSecurityKeyEntry t = getEntryByUUIDInternal(uuid);
        if (t != null) {
            t = t.copyWithoutKeys();
        }
        return t;
    }
}
