package com.alvitra.sef.network.http.server.authentication.jwt;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractSSSecurityKeyEntryProvider;
import com.alvitra.sef.keys.SSSecurityKeyEntry;
import com.alvitra.sef.keys.SSSecurityKeyEntryProvider;

/**
 * Security keys of the runtime key store with their key material, for signing and verifying
 * tokens. Visibility of a key to a user is checked by the caller.
 */
public class SSSecurityKeyEntryProviderForJWT extends AbstractSSSecurityKeyEntryProvider implements SSSecurityKeyEntryProvider {

    public SSSecurityKeyEntryProviderForJWT(RuntimeContext context) {
        super(context);
    }

    @Override
    public SSSecurityKeyEntry getEntryByName(String name) {
        return getEntryByNameInternal(name);
    }

    @Override
    public SSSecurityKeyEntry getEntryByUUID(String uuid) {
        return getEntryByUUIDInternal(uuid);
    }
}
