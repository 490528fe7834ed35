/*
 * Stores and reads API key tokens for the current user, and adds a visibility condition to every
 * read, list and delete. For a user who is not an administrator, that condition limits results to
 * tokens whose owner matches their name, ignoring case. Creation validates the request, fills zero
 * lifetimes from the defaults service, generates the token id from the name and stores the owner's
 * API key digest as the security token id. The authenticator later returns that id as the request
 * credentials. Updates and revokes load the token through the same visibility check, so another
 * user's token looks as if it did not exist.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractApiKeyTokenService;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorException;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorInvalidArgumentsException;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorUnauthorizedException;
import com.alvitra.sef.network.http.server.authentication.runtime.TokenGenerator;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.Criteria;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.security.ApiKeyTokenDigestCalculator;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.util.HashMap;
import java.util.List;

/**
 * API key tokens. Administrators see and change every token; other users only their own. A token
 * authenticates its owner with the owner's API key digest, stored as the security token id.
 */
public class ApiKeyTokenServiceImpl extends AbstractApiKeyTokenService {

    /**
     * Used by create to make the token id; it and the two fields below are set through the setters
     * and must be set before create is called.
     */
    private TokenGenerator apiKeyTokenGenerator;
    /**
     * Supplies the default lifetimes that create uses when a field is zero.
     */
    private ApiKeyDefaultsService apiKeyDefaultsService;
    /**
     * Gives the node name recorded as master node and the security manager used to look up the
     * owner.
     */
    private RuntimeContext context;

    public void setApiKeyTokenGenerator(TokenGenerator apiKeyTokenGenerator) {
        this.apiKeyTokenGenerator = apiKeyTokenGenerator;
    }

    public void setApiKeyDefaultsService(ApiKeyDefaultsService apiKeyDefaultsService) {
        this.apiKeyDefaultsService = apiKeyDefaultsService;
    }

    public void setRuntimeContext(RuntimeContext context) {
        this.context = context;
    }

    @Override
    protected Class<ApiKeyTokenDao> getDaoClass() {
        return ApiKeyTokenDao.class;
    }

    @Override
    public ApiKeyToken get(String tokenId) {
        // The token is loaded first and then checked in memory, so a token of another user returns
        // null just as a missing one does.
        ApiKeyToken token = getDao().getByTokenId(tokenId);
        if (token != null && !isVisible(token)) {
            return null;
        }
        return token;
    }

    @Override
    public List<ApiKeyToken> getAll(String owner, String tokenName) {
        return getAll(owner, tokenName, null);
    }

    @Override
    public List<ApiKeyToken> getAll(String owner, String tokenName, String applicationId) {
        // The visibility condition is always part of the criteria, so an owner argument naming
        // another user only narrows what the caller may already see.
        return getDao().select(criteria(owner, tokenName, applicationId));
    }

    @Override
    public void create(ApiKeyToken token) {
        // All argument checks run before any field is generated, so a rejected request reaches no
        // insert.
        if (token.getName() == null || token.getName().trim().length() == 0) {
            throw new ApiKeyErrorInvalidArgumentsException("Token name is not specified.");
        }
        if (token.getApplicationId() == null || token.getApplicationId().length() == 0) {
            throw new ApiKeyErrorInvalidArgumentsException("Token application id is not specified.");
        }
        if (token.getOwner() == null || token.getOwner().length() == 0) {
            // An owner that differs only in case from the current user's name counts as the
            // current user; for example, owner ALICE with user alice passes without the
            // administrator check.
            token.setOwner(getUserName());
        } else if (!token.getOwner().equalsIgnoreCase(getUserName()) && !isAdministrator()) {
            throw new ApiKeyErrorUnauthorizedException("Only administrators may create tokens for other users.");
        }
        // Rejects sets that hold both the on-authentication and the first-use binding of the same
        // kind.
        ApplicationServiceImpl.checkSecurityBindings(token.getSecurityBindings());

        // Zero means the configured default.
        if (token.getExpiresIn() == 0) {
            // Only zero is replaced, so a negative value is stored as given; for example, -1 stays
            // -1, and the authenticator then treats the token as never expiring.
            token.setExpiresIn(apiKeyDefaultsService.getPropertyIntValue("api.key.token.expires.in.sec"));
        }
        if (token.getExtendPeriod() == 0) {
            // A negative extend period likewise stays, and the authenticator then skips recording
            // access times for the token.
            token.setExtendPeriod(apiKeyDefaultsService.getPropertyIntValue("api.key.token.extend.period.in.sec"));
        }
        if (token.getDeleteTimeoutAfterExpiration() == 0) {
            token.setDeleteTimeoutAfterExpiration(apiKeyDefaultsService.getPropertyIntValue("api.key.token.delete.timeout.after.expiration.in.sec"));
        }
        // The authenticator fills this map with the values of first-use bindings, so a new token
        // starts with an empty one.
        if (token.getSecurityBindingsValues() == null) {
            token.setSecurityBindingsValues(new HashMap<>());
        }

        long now = System.currentTimeMillis();
        // The id is generated from the name, and it is what requests later present to the
        // authenticator.
        token.setTokenId(apiKeyTokenGenerator.generate(token.getName()));
        // The owner must exist as a user; lookupOwner throws otherwise, so the insert is not
        // reached.
        token.setSecurityTokenId(calculateDigest(lookupOwner(token.getOwner()), new ApiKeyTokenDigestCalculator()));
        token.setCreatedAt(now);
        // Access time starts at creation, so expiry counts from now until the first request.
        token.setLastAccessedAt(now);
        token.setLastUpdatedAt(now);
        // The cleaner deletes expired tokens only on the node recorded here as master.
        token.setMasterNode(context.getName());
        token.setDeletedAt(0);

        getDao().insert(token);
    }

    @Override
    public void update(ApiKeyToken token) {
        // Fails with an invalid-arguments error for a null id, an unknown token or one the caller
        // cannot see.
        ApiKeyToken existing = getChangeable(token.getTokenId());
        ApplicationServiceImpl.checkSecurityBindings(token.getSecurityBindings());

        // Identity, owner and origin of a token don't change.
        token.setOwner(existing.getOwner());
        // Keeping the stored digest ties the token to its owner's credentials, whatever the caller
        // sends.
        token.setSecurityTokenId(existing.getSecurityTokenId());
        token.setCreatedAt(existing.getCreatedAt());
        token.setMasterNode(existing.getMasterNode());
        token.setLastUpdatedAt(System.currentTimeMillis());

        getDao().updateByTokenId(token);
    }

    @Override
    public int revoke(String tokenId) {
        // Unlike update, a missing or invisible token is not an error here; the call returns 0.
        ApiKeyToken existing = get(tokenId);
        if (existing == null) {
            return 0;
        }
        return getDao().deleteByTokenId(tokenId);
    }

    @Override
    public int revokeAll(String owner, String tokenName) {
        // The visibility condition is the base that the owner and name conditions are added to, as
        // in getAll.
        return getDao().delete(criteria(owner, tokenName, null));
    }

    @Override
    public List<String> listTokens() {
        // Lists by visibility alone, with no owner or name filter.
        return getDao().list(visibilityCriteria());
    }

    /**
     * Owner names are compared ignoring case, matching the owner check in create.
     */
    private boolean isVisible(ApiKeyToken token) {
        return isAdministrator() || getUserName().equalsIgnoreCase(token.getOwner());
    }

    private Criteria visibilityCriteria() {
        // Administrators get Criteria.Builder.tr() in place of the OWNER equality that limits a
        // non-administrator.
        return isAdministrator() ? Criteria.Builder.tr() : Criteria.Builder.eq("OWNER", getUserName());
    }

    private Criteria criteria(String owner, String tokenName, String applicationId) {
        // Conditions are nested in the order visibility, owner, NAME, APPLICATION_ID; the
        // two-argument getAll passes a null application id.
        return andEquals(andEquals(andOwner(visibilityCriteria(), owner), "NAME", tokenName), "APPLICATION_ID", applicationId);
    }

    /**
     * Returns the stored token when the current user may change it.
     */
    private ApiKeyToken getChangeable(String tokenId) {
        // A null id skips the lookup and fails with the same message as an unknown one.
        ApiKeyToken existing = tokenId != null ? get(tokenId) : null;
        if (existing == null) {
            throw new ApiKeyErrorInvalidArgumentsException("API key token with specified id doesn't exist.");
        }
        return existing;
    }

    private User lookupOwner(String owner) {
        // A null user and a security manager failure both become API key errors: the first as
        // invalid arguments, the second wrapping its cause.
        try {
            User user = context.getSecurityManager().lookupUser(owner);
            if (user == null) {
                throw new ApiKeyErrorInvalidArgumentsException("User '" + owner + "' doesn't exist.");
            }
            return user;
        } catch (SecurityManagerException exception) {
            throw new ApiKeyErrorException("Cannot obtain user '" + owner + "' info.", exception);
        }
    }
}
