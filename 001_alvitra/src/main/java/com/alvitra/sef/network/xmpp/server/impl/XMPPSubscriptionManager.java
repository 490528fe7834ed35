package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.xmpp.Roster;
import com.alvitra.sdo.xmpp.RosterEntry;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPEntityStore;

public class XMPPSubscriptionManager {
	/**
	 * Processes a presence event addressed to the specified XMPP session, filtering against the 
	 * user's roster, updating the roster, and generating notifications as appropriate.
	 * 
	 * @param session
	 * @param presence
	 */
	public static void processInboundPresenceEvent(
		XMPPClientSession session, XMPPEvent presence) 
	{
		session.logDebug("Processing inbound presence: type=" + presence.getType() + 
			", from=" + presence.getFrom() + "...");
		
		try {
			XMPPEntityStore store = session.getServer().getEntityStore();
			String type = presence.getType();
			String userTo = JIDParser.getJID(presence.getFrom());
			
			// Absent, empty, the literal "null", "available" and "unavailable" all count as
			// availability; it reaches the client only if the user holds a subscription to the
			// sender.
			if (type == null || type.length() == 0 || type.equals("null") || 
				type.equals("available") || type.equals("unavailable")) 
			{
				// Presence is compared by bare JID, so every resource of the sender maps to the
				// same roster entry.
				RosterEntry re = store.getRosterEntry(session.getUser().getJID(), userTo);
				if (re.hasSubscriptionTo()) {
					session.writeOutput(XMPPUtils.toXMPPString(presence));
				}
			} else if (type.equals("subscribe")) {
				// Subscription requests always reach the client so the user can approve or deny
				// them; the roster is not touched here.
				session.writeOutput(XMPPUtils.toXMPPString(presence));
			} else if (type.equals("subscribed")) {
				session.writeOutput(XMPPUtils.toXMPPString(presence));
				// The stanza is written before the roster changes, so the client sees the approval
				// ahead of the roster push.
				setSubscriptionTo(session, userTo, store);
			} else if (type.equals("unsubscribe")) {
				RosterEntry re = store.getRosterEntryOrNull(session.getUser().getJID(), userTo);
				// An unsubscribe from a contact that holds no subscription is dropped without a
				// roster change or notification.
				if (re != null && re.hasSubscriptionFrom()) {
					session.writeOutput(XMPPUtils.toXMPPString(presence));
					removeSubscriptionFrom(session, re, store);
				}
			} else if (type.equals("unsubscribed")) {
				RosterEntry re = store.getRosterEntryOrNull(session.getUser().getJID(), userTo);
				// A pending request (ask=subscribe) also counts, so a denial of an outstanding
				// request clears the ask flag.
				if (re != null && (re.hasSubscriptionTo() || re.hasAskSubscribe())) {
					session.writeOutput(XMPPUtils.toXMPPString(presence));
					removeSubscriptionTo(session, re, store);
				}
			} else if (type.equals("probe")) {
				RosterEntry re = store.getRosterEntry(session.getUser().getJID(), userTo);
				XMPPEvent presenceResult = null;
				// The stored presence is returned only to subscribers and only once this session
				// has sent one; otherwise the prober gets a presence of type error.
				if (re.hasSubscriptionFrom() && session.getPresence() != null) {
					presenceResult = (XMPPEvent)session.getPresence().clone();
				} else {
					presenceResult = XMPPUtils.createPresence();
					presenceResult.setType("error");
				}
				presenceResult.setTo(presence.getFrom());
				// The reply carries the full JID with resource, unlike the subscription stanzas,
				// which use the bare JID.
				presenceResult.setFrom(session.getUser().getJIDAndResource());
				session.routeOutboundEvent(presenceResult);
			} else if (type.equals("error")) {
				session.writeOutput(XMPPUtils.toXMPPString(presence));
			}
		} catch (Exception e) {
			session.processException("Failed to process inbound presence: type=" + 
				presence.getType() + ", from=" + presence.getFrom(), e);
		}
	}
	
	/**
	 * Processes a presence event from the specified XMPP session, filtering against the 
	 * user's roster, updating the roster, and generating notifications as appropriate.
	 * 
	 * @param session
	 * @param presence
	 */
	public static void processOutboundPresenceEvent(
		XMPPClientSession session, XMPPEvent presence) 
	{
		session.logDebug("Processing outbound presence: type=" + presence.getType() + 
			", to=" + presence.getTo() + "...");
		
		try {
			XMPPEntityStore store = session.getServer().getEntityStore();
			String type = presence.getType();
			String userTo = (presence.getTo() != null) ? JIDParser.getJID(presence.getTo()) : null;
			
			// "unavailable" is absent from this list because it is handled in its own branch,
			// sending to the roster before the presence is stored.
			if (type == null || type.length() == 0 || type.equals("null") || type.equals("available")) {
				session.setPresence(presence);
				// Only a typeless first presence sends probes to contacts this user subscribes to;
				// an explicit "available" skips the probes. The null check guards the equals call.
				if (type == null || !type.equals("available")) {
					XMPPEvent presenceProbe = (XMPPEvent)presence.clone();
					presenceProbe.setFrom(session.getUser().getJIDAndResource());
					presenceProbe.setType("probe");
					// Probes go out before the presence is broadcast, so contacts answer with
					// their own presence to this resource.
					sendToRoster(session, presenceProbe, true, store);
				}
				sendToRoster(session, presence, false, store);
			} else if (type.equals("unavailable")) {
				sendToRoster(session, presence, false, store);
				session.setPresence(presence);
			} else if (type.equals("subscribe")) {
				RosterEntry re = store.getOrCreateRosterEntry(session.getUser().getJID(), userTo);
				// A request to a contact already subscribed to is dropped: no ask flag, no route.
				if (!re.hasSubscriptionTo()) {
					re.setAsk("subscribe");
					rosterSaveAndPush(session, re, store);
					presence.setFrom(session.getUser().getJID());
					// Subscription stanzas are marked durable so they survive until the contact
					// can receive them; probes and availability are not.
					presence.setDurable(true);
					session.routeOutboundEvent(presence);
				}
			} else if (type.equals("subscribed")) {
				setSubscriptionFrom(session, userTo, store);
				presence.setFrom(session.getUser().getJID());
				presence.setDurable(true);
				session.routeOutboundEvent(presence);
				
				// Right after approval the contact is sent current availability. This assumes a
				// presence was set earlier, since getPresence() is dereferenced without a check.
				XMPPEvent presenceAvailability = (XMPPEvent)session.getPresence().clone();
				presenceAvailability.setTo(presence.getTo());
				presenceAvailability.setFrom(session.getUser().getJIDAndResource());
				session.routeOutboundEvent(presenceAvailability);
			} else if (type.equals("unsubscribe")) {
				removeSubscriptionTo(session, userTo, store);
				presence.setFrom(session.getUser().getJID());
				presence.setDurable(true);
				session.routeOutboundEvent(presence);
			} else if (type.equals("unsubscribed")) {
				presence.setFrom(session.getUser().getJID());
				presence.setDurable(true);
				session.routeOutboundEvent(presence);
				// The stanza is routed before the roster entry is cleared, the reverse of the
				// order used for unsubscribe.
				removeSubscriptionFrom(session, userTo, store);
			} else if (type.equals("probe")) {
				presence.setFrom(session.getUser().getJID());
				session.routeOutboundEvent(presence);
			} else if (type.equals("error")) {
				session.writeOutput(XMPPUtils.toXMPPString(presence));
			}
		} catch (Exception e) {
			session.processException("Failed to process outbound presence: type=" + 
				presence.getType() + ", to=" + presence.getTo(), e);
		}
	}
	
	//-------------------------------------------------------------------------------------------
	// Helper methods
	//-------------------------------------------------------------------------------------------
	/**
	 * Sends the roster item to the client via a roster push.
	 * 
	 * @param session
	 * @param re
	 * @throws DatagramFactoryException
	 */
	public static void rosterPush(XMPPClientSession session, RosterEntry re) throws DatagramFactoryException {
		// send roster push to user
		String data = "<query xmlns='jabber:iq:roster'>" + XMPPUtils.toXMPPString(re) + "</query>";
		XMPPEvent iq = XMPPUtils.createIQ();
		iq.setType("set");
		iq.setData(data);
		session.routeOutboundEvent(iq);
	}

	/**
	 * Sends the roster item to the client after the roster item is stored.
	 * 
	 * @param session
	 * @param re
	 * @param store
	 */
	public static void rosterSaveAndPush(XMPPClientSession session, RosterEntry re, 
		XMPPEntityStore store) throws Exception
	{
		// An entry with no subscription either way and no pending ask is deleted instead of saved;
		// the push still goes out with the emptied entry so the client updates.
		if (re.hasSubscriptionFrom() || re.hasSubscriptionTo() || re.hasAskSubscribe()) {
			store.setRosterEntry(re);
		} else {
			store.dropRosterEntry(re.getUser(), re.getUserTo());
		}
		rosterPush(session, re);
	}

	/**
	 * Updates the subscription-from state for the specified jid of the XMPP user associated with
	 * the specified session.
	 * 
	 * @param session
	 * @param jid
	 * @param store
	 * @throws Exception
	 */
	public static void setSubscriptionFrom(XMPPClientSession session, String jid, 
		XMPPEntityStore store) throws Exception 
	{
		RosterEntry re = store.getOrCreateRosterEntry(session.getUser().getJID(), jid);
		if (!re.hasSubscriptionFrom()) {
			re.setSubscriptionFrom();
			rosterSaveAndPush(session, re, store);
		}
	}
	
	/**
	 * Updates the subscription-to state for the specified jid of the XMPP user associated with 
	 * the specified session.
	 * 
	 * @param session
	 * @param jid
	 * @param store
	 * @throws Exception
	 */
	public static void setSubscriptionTo(XMPPClientSession session, String jid, 
		XMPPEntityStore store) throws Exception 
	{
		RosterEntry re = store.getOrCreateRosterEntry(session.getUser().getJID(), jid);
		if (!re.hasSubscriptionTo()) {
			re.setSubscriptionTo();
			// Becoming subscribed fulfils any outstanding request, so the ask flag is cleared.
			re.setAsk("");
			rosterSaveAndPush(session, re, store);
		}
	}

	/**
	 * Removes the subscription-from for the specified jid of the XMPP user associated with 
	 * the specified session.
	 * 
	 * @param session
	 * @param jid
	 * @param store
	 * @throws Exception
	 */
	public static void removeSubscriptionFrom(XMPPClientSession session, String jid, 
		XMPPEntityStore store) throws Exception
	{
		RosterEntry re = store.getRosterEntryOrNull(session.getUser().getJID(), jid);
		if (re != null) {
			removeSubscriptionFrom(session, re, store);
		}
	}
	
	/**
	 * Updates roster to reflect removed subscription from.
	 * 
	 * @param session
	 * @param re
	 * @param store
	 * @throws Exception
	 */
	public static void removeSubscriptionFrom(XMPPClientSession session, RosterEntry re, 
		XMPPEntityStore store) throws Exception 
	{
		re.removeSubscriptionFrom();
		rosterSaveAndPush(session, re, store);
	}

	/**
	 * Removes the subscription-to for the specified jid of the XMPP user associated with 
	 * the specified session.
	 * 
	 * @param session
	 * @param jid
	 * @param store
	 * @throws Exception
	 */
	public static void removeSubscriptionTo(XMPPClientSession session, String jid, 
		XMPPEntityStore store) throws Exception 
	{
		RosterEntry re = store.getRosterEntryOrNull(session.getUser().getJID(), jid);
		if (re != null) {
			removeSubscriptionTo(session, re, store);
		}
	}
	
	/**
	 * Updates roster to reflect removed subscription to.
	 * 
	 * @param session
	 * @param re
	 * @param store
	 * @throws Exception
	 */
	public static void removeSubscriptionTo(XMPPClientSession session, RosterEntry re, 
		XMPPEntityStore store) throws Exception 
	{
		re.removeSubscriptionTo();
		// Clearing subscription-to also cancels a pending request, matching the inbound
		// unsubscribed check.
		re.setAsk("");
		rosterSaveAndPush(session, re, store);
	}

	/**
	 * Propagates the specified presence to the roster.
	 * 
	 * @param session
	 * @param presence
	 * @param subscriptionTo
	 * @param store
	 * @throws Exception
	 */
	public static void sendToRoster(XMPPClientSession session, XMPPEvent presence, 
		boolean subscriptionTo, XMPPEntityStore store) throws Exception 
	{
		// only sessions with a known user have a roster
		if (session.getUser() != null) {
			// send to roster
			Roster roster = store.getRoster(session.getUser().getJID());
			for (RosterEntry re : roster) {
				// subscriptionTo=false targets contacts who subscribe to this user, for
				// broadcasts; true targets contacts this user subscribes to, for probes. Each
				// contact gets its own clone so changing the recipient does not alter the shared
				// presence.
				if (!subscriptionTo && re.hasSubscriptionFrom()) {
					XMPPEvent presenceNew = (XMPPEvent)presence.clone();
					presenceNew.setTo(re.getUserTo());
					session.routeOutboundEvent(presenceNew);
				} else if (subscriptionTo && re.hasSubscriptionTo()) {
					XMPPEvent presenceNew = (XMPPEvent)presence.clone();
					presenceNew.setTo(re.getUserTo());
					session.routeOutboundEvent(presenceNew);
				}
			}
		}
	}
}
