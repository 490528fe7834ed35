/*
 * Maps each authentication type to its own protected handler, so a concrete module overrides only
 * the handlers for the types it supports. Every handler here throws a SecurityManagerException
 * with code 6085 naming the type. An unsupported type therefore surfaces as that checked exception
 * rather than as a false result. authenticate is the single entry point, and subclasses need not
 * override it.
 */
package com.alvitra.sef.security;

import com.alvitra.sef.mf.admin.module.AbstractModule;

import java.util.Map;

public abstract class AbstractAuthenticationModule extends AbstractModule implements AuthenticationModule
{
    /**
     * Dispatches the authentication to the handler for the given {@code type}.
     * Unsupported types throw a {@link SecurityManagerException}.
     */
    @Override
    public boolean authenticate(AuthenticationType type, String userName, User user, String credentials,
                Map< String, String > parameters, DigestCalculator calculator) throws SecurityManagerException
    {
        // A null type makes this switch throw NullPointerException before any handler runs.
        switch (type)
        {
            case USER_ONLY: return authenticateUserOnly(user);
            case PASSWORD_PLAIN_TEXT: return authenticatePasswordPlainText(user, credentials);
            case DIGEST: return authenticateDigest(userName, user, credentials, parameters, calculator);
            case CREDENTIALS_WITH_KEY: return authenticateCredentialsWithKey(user, credentials, parameters);
            case CREDENTIALS_WITH_KEYSTORE: return authenticateCredentialsWithKeystore(user, credentials, parameters);
            // Reached only for a constant not listed above; unlike the unsupported-type handlers,
            // it throws an unchecked exception, not SecurityManagerException.
            default: throw new RuntimeException("Invalid AuthenticationType!");
        }
    }

    protected boolean authenticateUserOnly(User user) throws SecurityManagerException
    {
        throw createException(AuthenticationType.USER_ONLY);
    }

    protected boolean authenticatePasswordPlainText(User user, String credentials) throws SecurityManagerException
    {
        throw createException(AuthenticationType.PASSWORD_PLAIN_TEXT);
    }

    protected boolean authenticateDigest(String userName, User user, String credentials,
                Map< String, String > parameters, DigestCalculator calculator) throws SecurityManagerException
    {
        throw createException(AuthenticationType.DIGEST);
    }

    protected boolean authenticateCredentialsWithKey(User user, String credentials,
                Map< String, String > parameters) throws SecurityManagerException
    {
        throw createException(AuthenticationType.CREDENTIALS_WITH_KEY);
    }

    protected boolean authenticateCredentialsWithKeystore(User user, String credentials,
                Map< String, String > parameters) throws SecurityManagerException
    {
        throw createException(AuthenticationType.CREDENTIALS_WITH_KEYSTORE);
    }

    /**
     * Builds the exception but does not throw it; each handler throws what this returns, with the
     * type's string form embedded in the message.
     */
    private static SecurityManagerException createException(AuthenticationType type)
    {
        return (new SecurityManagerException(6085,
            "Authentication type '"+type+"' is not supported."));
    }
}
