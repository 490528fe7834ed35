/*
 * Store of User entities, persisted at a fixed cache path and recovered under the users table
 * artifact state. New users are built from two parameters, password then description, and
 * duplicates or missing users are reported with errors 6095 and 6098.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.enums.ArtifactState;

import java.io.File;

public class Users extends AbstractEntityStore<User> {
	/**
	 * Slashes become the platform separator, so on Windows the path uses backslashes.
	 */
	public static final String TABLE_PATH_IN_CACHE = "objects/sys/security/Users.sdo".replace('/', File.separatorChar);
	
	Users() {
		super("Users", TABLE_PATH_IN_CACHE, ArtifactState.RECOVER_USERS_TABLE);
	}

	@Override
	User createEntityInstance(String name, String... parameters) {
		// parameters needs at least two elements, else an ArrayIndexOutOfBoundsException is
		// thrown.
		return new User(name, parameters[0], parameters[1]);
	}

	@Override
	void throwAlreadyExists(String name) throws SecurityManagerException {
		throw new SecurityManagerException(6095, "User '" + name + "' already exists.", name);
	}

	@Override
	void throwDoesNotExist(CIString name) throws SecurityManagerException {
		throw new SecurityManagerException(6098, "User '" + name + "' does not exist.", name.toString());
	}
}
