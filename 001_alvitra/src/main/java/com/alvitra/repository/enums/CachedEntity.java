/*
 * Lists repository entity kinds, and each kind can render a human-readable label.
 */
package com.alvitra.repository.enums;

import com.alvitra.lib.utils.StringUtils;

public enum CachedEntity {

	PACKAGE, ARTIFACT, OBJECT, TYPE, GLOBAL_VARIABLES, SERVICE, TRANSPORT_FACTORY, JDBC_FACTORY, CLIENT_FACTORY, LIB, EXT;

	public String toLabel() {
		switch (this) {
		case GLOBAL_VARIABLES:
			return "Global Variables";
		case SERVICE:
			return "Service Configuration";
		case TRANSPORT_FACTORY:
			return "Transport Factory";
		case JDBC_FACTORY:
			return "JDBC Factory";
		case CLIENT_FACTORY:
			return "Client Factory";
		default:
			// The six single-word constants reach this branch, which lowercases the name and
			// passes it through StringUtils.toCapitalized.
			return StringUtils.toCapitalized(this.toString().toLowerCase());
		}
	}
}
