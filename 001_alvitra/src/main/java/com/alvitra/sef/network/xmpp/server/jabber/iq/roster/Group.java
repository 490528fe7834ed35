/*
 * Sets the group of the RosterEntry context to the element's trimmed text; a later call overwrites
 * the earlier value, and an empty group is replaced by 'General' when the roster query stores the
 * item.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.roster;

import com.alvitra.sdo.xmpp.RosterEntry;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;

public class Group
	extends XMPPDefaultSessionProcessorImpl
{
	// ---------------------------------------------------------------------
	// Methods from XMPPDefaultSessionProcessorImpl
	// ---------------------------------------------------------------------

	public void processText(
		final XMPPSession		session,
		final Object		context
	)
	throws Exception
	{
		((RosterEntry)context).setGroup(session.getInput().getText().trim());
	}
}
