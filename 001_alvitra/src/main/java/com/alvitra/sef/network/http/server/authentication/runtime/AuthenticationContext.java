/*
 * Holds the user that API key service factories act for; because the class is final and its
 * constructor protected, only code in this package can create one.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.sef.security.User;

public final class AuthenticationContext {
	private User user;
	
	protected AuthenticationContext(User user) {
		this.user = user;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}	
}
