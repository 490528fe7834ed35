/*
 * Request consumer reference that marks itself as an accessor session. The constructor sets the
 * exchange role to ACCESSOR_SESSION, and isAccessorSession always returns true. The session name,
 * accessor component name, accessor name and SL-session flag stay null or false until init fills
 * them in after construction.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ExchangeRole;

class AccessorSessionReferenceImpl extends RequestConsumerReferenceImpl implements AccessorSessionReference {

	String sessionName;
	String accessorComponentName;
	String accessorName;
	boolean isSLSession = false;

	AccessorSessionReferenceImpl(FabricEventRequestConsumerImpl underlyingConsumer, FabricAddress hostAddress, EventScope scope, FabricAddress updateAddress) {
		super(underlyingConsumer, hostAddress, scope, updateAddress);
		exchangeRole = ExchangeRole.ACCESSOR_SESSION;
	}

	void init(String sessionName, String accessorComponentName, String accessorName, boolean isSLSession) {
		this.sessionName = sessionName;
		this.accessorComponentName = accessorComponentName;
		this.accessorName = accessorName;
		this.isSLSession = isSLSession;
	}

	@Override
	public String getSessionName() {
		return sessionName;
	}

	@Override
	public String getAccessorComponentName() {
		return accessorComponentName;
	}

	@Override
	public String getAccessorName() {
		return accessorName;
	}

	@Override
	public boolean isSLSession() {
		return isSLSession;
	}

	@Override
	boolean isAccessorSession() {
		return true;
	}

	@Override
	public String toString() {
		// Appends the accessor component and accessor names in parentheses to the base text.
		// Before init has run, both print as null.
		return super.toString() + " (" + accessorComponentName + ", " + accessorName + ")";
	}

}
