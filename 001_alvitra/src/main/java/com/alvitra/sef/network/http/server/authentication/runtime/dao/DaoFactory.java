/*
 * Creates DAOs, either of its AbstractDao type or of a requested class.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

public interface DaoFactory<T extends AbstractDao> {

    T create();

    <TT> TT create(Class<TT> type);
}
