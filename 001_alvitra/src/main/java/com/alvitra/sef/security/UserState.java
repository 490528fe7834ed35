/*
 * Lifecycle states of a user: enabled, or disabled outright or because of an invalid organization
 * or group.
 */
package com.alvitra.sef.security;

public enum UserState {
	ENABLED,
	DISABLED,
	DISABLED_INVALID_ORGANIZATION,
	DISABLED_INVALID_GROUP

}
