/*
 * Clears the name of the XMPPUser context, which the registration query then treats as a request
 * to unregister the session's account instead of registering one.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.register;

import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;

public class Remove
	extends XMPPDefaultSessionProcessorImpl
{
	// ---------------------------------------------------------------------
	// Methods from XMPPDefaultSessionProcessorImpl
	// ---------------------------------------------------------------------

	public void process(XMPPSession session, final Object context)
		throws Exception
	{
		((XMPPUser)context).setName(null);
	}
}
