/*
 * Computes the security digest behind an API key token, looking the user up again by name in the
 * runtime security manager before handing it to the digest calculator.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorException;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDao;
import com.alvitra.sef.network.http.server.authentication.runtime.service.AbstractService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenService;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.User;

public abstract class AbstractApiKeyTokenService extends AbstractService<ApiKeyTokenDao> implements ApiKeyTokenService {

    protected String calculateDigest(User user, DigestCalculator digestCalculator) {
        try {
            String userName = user.getName().toString();

            // The digest is built from the record the security manager returns for this name, not
            // from the user object passed in; a missing record is turned into an error.
            user = RuntimeContext.getInstance().securityManagerImpl.doGetUser(userName);
            if (user == null) {
                throw new Exception("User '" + userName + "' doesn't exist.");
            }
            return digestCalculator.calculateDigest(
                    null,
                    user,
                    null);
        } catch (Exception t) {
            // Any failure, including a null name, an unknown user or a digest error, is rethrown
            // as ApiKeyErrorException with the original cause attached.
            throw new ApiKeyErrorException("Failed to generate API key security token.", t);
        }
    }
}
