package com.alvitra.sef.network.xmpp.server.jabber.iq.roster;

import com.alvitra.sdo.xmpp.RosterEntry;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.JIDParser;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fills the roster entry of a roster set from an item element: the contact's bare JID, its name
 * and the subscription ("remove" drops the contact); the group is read by the child processor.
 */
public class Item
	extends XMPPDefaultSessionProcessorImpl
{
	// ---------------------------------------------------------------------
	// Methods from XMPPDefaultSessionProcessorImpl
	// ---------------------------------------------------------------------

	public void process(final XMPPSession session, final Object context)
		throws Exception
	{
		XmlPullParser	xpp = session.getInput();
		RosterEntry		re = (RosterEntry)context;

		// The roster is kept by bare JID in lower case, as the subscription manager looks it up.
		re.setUserTo(JIDParser.getJID(xpp.getAttributeValue("", "jid")));
		re.setName(xpp.getAttributeValue("", "name"));
		re.setSubscription(xpp.getAttributeValue("", "subscription"));

		super.process(session, re);
	}
}
