/*
 * Creates API key services by interface type. The create method asks the subclass for a bare
 * instance and then initializes it, which by default hands it the DAO factory and authentication
 * context set on this factory. The service is then cast to the requested type. Both setters must
 * run before create, or services receive nulls.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.sef.network.http.server.authentication.runtime.AuthenticationContext;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.AbstractDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.DaoFactory;

import java.lang.reflect.Type;

/**
 * Creates services by their interface type. Subclasses create the instance; initialization hands it
 * the DAO factory and the authentication context, and subclasses may add more.
 */
public abstract class AbstractServiceFactory {

    private DaoFactory<? extends AbstractDao> daoFactory;
    private AuthenticationContext authenticationContext;

    public void setDaoFactory(DaoFactory<? extends AbstractDao> daoFactory) {
        this.daoFactory = daoFactory;
    }

    public void setAuthenticationContext(AuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    public <T> T create(Class<T> clazz) {
        AbstractService<?> service = doCreateServiceInstance(clazz);
        // Initialization comes before the cast and return, so a caller never gets a service
        // without its DAO factory and context.
        doInitServiceInstance(clazz, service);
        // Throws ClassCastException when the subclass returns a service that does not implement
        // the requested type.
        return clazz.cast(service);
    }

    protected abstract AbstractService<?> doCreateServiceInstance(Type clazz);

    /**
     * An override that skips this call leaves the service without a DAO factory, so its getDao
     * call fails, and without a context, so getUser throws unauthorized.
     */
    protected void doInitServiceInstance(Type clazz, AbstractService<?> service) {
        service.setDaoFactory(daoFactory);
        service.setAuthenticationContext(authenticationContext);
    }
}
