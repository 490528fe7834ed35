package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorUnauthorizedException;
import com.alvitra.sef.network.http.server.authentication.runtime.AuthenticationContext;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.AbstractDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.Criteria;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.DaoFactory;
import com.alvitra.sef.security.User;

/**
 * Base of the API key services. A service works on one DAO of type D, taken from the DAO factory on
 * first use, and acts for the user of its authentication context.
 */
public abstract class AbstractService<D> {

    private DaoFactory<? extends AbstractDao> daoFactory;
    private AuthenticationContext authenticationContext;
    private D dao;

    public void setDaoFactory(DaoFactory<? extends AbstractDao> daoFactory) {
        this.daoFactory = daoFactory;
    }

    public void setAuthenticationContext(AuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /**
     * The DAO interface this service works on, as the DAO factory knows it.
     */
    protected abstract Class<D> getDaoClass();

    protected synchronized D getDao() {
        if (dao == null) {
            dao = daoFactory.create(getDaoClass());
        }
        return dao;
    }

    /**
     * The user this service acts for; without an authentication context the caller is not
     * authorized.
     */
    protected User getUser() {
        if (authenticationContext == null || authenticationContext.getUser() == null) {
            throw new ApiKeyErrorUnauthorizedException("Not authorized.");
        }
        return authenticationContext.getUser();
    }

    /**
     * Owners are stored lowercased, so the current user name is compared lowercased too.
     */
    protected String getUserName() {
        return getUser().getName().toString().toLowerCase();
    }

    protected boolean isAdministrator() {
        return getUser().isAdministrator();
    }

    /**
     * Adds the owner to the criteria: null or empty means the current user, "*" any owner.
     */
    protected Criteria andOwner(Criteria criteria, String owner) {
        if (owner == null || owner.length() == 0) {
            return Criteria.Builder.and(criteria, Criteria.Builder.eq("OWNER", getUserName()));
        }
        if (owner.equals("*")) {
            return criteria;
        }
        return Criteria.Builder.and(criteria, Criteria.Builder.eq("OWNER", owner.toLowerCase()));
    }

    /**
     * Adds column = value to the criteria unless the value is null, empty or "*", which mean any.
     */
    protected static Criteria andEquals(Criteria criteria, String column, String value) {
        if (value == null || value.length() == 0 || value.equals("*")) {
            return criteria;
        }
        return Criteria.Builder.and(criteria, Criteria.Builder.eq(column, value));
    }
}
