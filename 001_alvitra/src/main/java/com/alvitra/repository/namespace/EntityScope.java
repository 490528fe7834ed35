/*
 * Entity scope constants: seven entity kinds plus ALL and NON_OBJECT.
 */
package com.alvitra.repository.namespace;

public enum EntityScope {

    PACKAGE, OBJECT, TYPE, SERVICE, TRANSPORT_FACTORY, JDBC_FACTORY, CLIENT_FACTORY, ALL, NON_OBJECT;

}
