/*
 * An empty marker interface; it declares no methods, so implementing it only adds a type.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

public interface GenericRule {

}
