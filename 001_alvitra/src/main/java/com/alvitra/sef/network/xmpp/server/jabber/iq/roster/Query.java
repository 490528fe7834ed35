/*
 * Serves jabber:iq:roster for a client session. A get lists every roster entry stored for the
 * user's JID. A set parses one item into a fresh RosterEntry through the base processing, then
 * either removes it by sending unsubscribe and unsubscribed presence to the contact, or stores it.
 * Both branches push the entry and acknowledge with an empty result.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.roster;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.xmpp.Roster;
import com.alvitra.sdo.xmpp.RosterEntry;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPEntityStore;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPSubscriptionManager;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUtils;

/**
 * Handles jabber:iq:roster get and set requests.
 */
public class Query
	extends XMPPDefaultSessionProcessorImpl
{
	// ---------------------------------------------------------------------
	// Methods from XMPPDefaultSessionProcessorImpl
	// ---------------------------------------------------------------------

	public void process(final XMPPSession session, final Object context)
		throws Exception
	{
		String		iqId = ((XMPPEvent)context).getId();
		String		type = ((XMPPEvent)context).getType();

		// The constant-first comparison copes with a null type; types other than get and set get
		// no reply.
		if ("get".equals(type))
		{
			get(iqId, (XMPPClientSession)session);
		}
		else if ("set".equals(type))
		{
			set(iqId, (XMPPClientSession)session);
		}
	}


	private void set(String iqId, XMPPClientSession session)
		throws Exception
	{
		RosterEntry		re = new RosterEntry();

		super.process(session, re);

		// The removal branch only sends presence and pushes the parsed entry; this method itself
		// does not call the store.
		if ("remove".equals(re.getSubscription()))
		{
			session.logDebug("Removing roster item "+re.getUserTo());
			XMPPEvent		presence;

			presence = XMPPUtils.createPresence();
			presence.setTo(re.getUserTo());
			presence.setFrom(session.getUser().getJID());
			presence.setType("unsubscribe");
			XMPPSubscriptionManager.processOutboundPresenceEvent(session, presence);

			// Sending unsubscribed after unsubscribe cancels the subscription in both directions.
			presence = XMPPUtils.createPresence();
			presence.setTo(re.getUserTo());
			presence.setFrom(session.getUser().getJID());
			presence.setType("unsubscribed");
			XMPPSubscriptionManager.processOutboundPresenceEvent(session, presence);

			XMPPSubscriptionManager.rosterPush(session, re);

			session.writeOutput("<iq type='result' id='"+iqId+"'/>");
		}
		else
		{
			session.logDebug("Setting roster item "+XMPPUtils.toXMPPString(re));

			XMPPEntityStore		store = session.getServer().getEntityStore();
			// Only name and group are copied from the request; other fields of the stored entry
			// keep their values.
			RosterEntry		reNew = store.getOrCreateRosterEntry(session.getUser().getJID(), re.getUserTo());

			// For an item 'a@b' with an empty name and no group, the stored entry gets name 'a@b'
			// and group 'General'.
			reNew.setName((re.getName() != null) && (re.getName().length() != 0) ? re.getName() : re.getUserTo());
			reNew.setGroup((re.getGroup() != null) && (re.getGroup().length() != 0) ? re.getGroup() : "General");
			store.setRosterEntry(reNew);

			XMPPSubscriptionManager.rosterPush(session, reNew);

			session.writeOutput("<iq type='result' id='"+iqId+"'/>");
		}
	}


	private void get(String iqId, XMPPClientSession session)
		throws Exception
	{
		XMPPEntityStore			store = session.getServer().getEntityStore();
		Roster			roster = store.getRoster(session.getUser().getJID());

		// The from attribute carries the full JID with resource; an empty roster yields an empty
		// query element.
		String			s = "<iq type='result' id='"+iqId+"' from='"+session.getUser().getJIDAndResource()+"'><query xmlns='jabber:iq:roster'>";

		for (RosterEntry re : roster)
		{
			s += XMPPUtils.toXMPPString(re);
		}

		s += "</query></iq>";

		session.writeOutput(s);
	}
}
