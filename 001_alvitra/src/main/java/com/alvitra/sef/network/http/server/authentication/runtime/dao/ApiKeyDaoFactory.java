/*
 * Builds DAO implementations from their interface type, wires each with the shared pool and
 * runtime context, and initializes it before returning it. Because init runs the DAO's
 * onInitialize, every create call repeats that setup against the dataspace.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.runtime.DataspaceAccessorsPool;

public class ApiKeyDaoFactory implements DaoFactory<AbstractDao> {

    private DataspaceAccessorsPool pool;
    private Class<?> daoClazz;
    private RuntimeContext context;

    public void setPool(DataspaceAccessorsPool pool) {
        this.pool = pool;
    }

    public void setDaoClazz(Class<?> daoClazz) {
        this.daoClazz = daoClazz;
    }

    public void setRuntimeContext(RuntimeContext context) {
        this.context = context;
    }

    @Override
    public AbstractDao create() {
        // Uses the class set through setDaoClazz, which must be one of the three supported
        // interfaces.
        return (AbstractDao) create(daoClazz);
    }

    @Override
    public <T> T create(Class<T> clazz) {
        AbstractDao dao;
        if (clazz == ApplicationDao.class) {
            dao = new ApplicationDaoImpl();
        } else if (clazz == ApiKeyTokenDao.class) {
            dao = new ApiKeyTokenDaoImpl();
        } else if (clazz == ApiKeyDefaultsDao.class) {
            dao = new ApiKeyDefaultsDaoImpl();
        } else {
            // Matching is by exact class identity, so subclasses and implementation classes are
            // rejected.
            throw new DaoException("Unknown dao class '"+clazz+"'.");
        }
        dao.setDataspaceAccessorsPool(pool);
        dao.setRuntimeContext(context);
        dao.init();
        return (T)dao;
    }
}
