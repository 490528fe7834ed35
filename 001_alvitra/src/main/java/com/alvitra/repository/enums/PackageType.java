/*
 * Package kinds, including wizard$-prefixed variants of several of them.
 */
package com.alvitra.repository.enums;

public enum PackageType {

	wizard$service, wizard$transport, wizard$client, wizard$jdbc, wizard$user, service, transport, client, jdbc, sdo, collection;

}
