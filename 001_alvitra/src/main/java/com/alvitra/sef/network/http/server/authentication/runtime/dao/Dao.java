/*
 * Marker interface with a type parameter; it declares no methods.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

public interface Dao<T> {
}
