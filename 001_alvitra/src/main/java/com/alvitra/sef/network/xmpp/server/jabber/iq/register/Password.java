/*
 * Copies the trimmed text of an element into the password of the XMPPUser that arrives as the
 * processing context during in-band registration.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.register;

import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;

public class Password
	extends XMPPDefaultSessionProcessorImpl
{
	// ---------------------------------------------------------------------
	// Methods from XMPPDefaultSessionProcessorImpl
	// ---------------------------------------------------------------------

	public void processText(
		final XMPPSession		session,
		final Object			context
	)
	throws Exception
	{
		XMPPUser		user = (XMPPUser)context;

		// Surrounding whitespace is trimmed, and a later call replaces the value rather than
		// appending to it.
		user.setPassword(session.getInput().getText().trim());
	}
}
