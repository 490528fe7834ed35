/*
 * Serves vcard-temp requests. A get looks up the vCard stored under the name part of the target
 * JID and routes it back as a result, falling back to an empty vCard element when none exists or
 * the lookup fails. A set deserializes the request's content and stores it under the session
 * user's own name, answering with a result or a not-allowed error.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.vcardtemp;

import com.alvitra.omf.xml.XSerializer;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.JIDParser;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUtils;

/**
 *
 * Handles vcard-temp get and set requests.
 *
 */
public class VCard
	extends XMPPDefaultSessionProcessorImpl
{
	/**
	 * Converts between stored vCard objects and their XML text in both directions.
	 */
	protected XSerializer	serializer;

	public VCard(
		XSerializer		serializer
	)
	{
		this.serializer = serializer;
	}


	// ---------------------------------------------------------------------
	// Methods from XMPPDefaultSessionProcessorImpl
	// ---------------------------------------------------------------------

	public void process(final XMPPSession session, final Object context)
		throws Exception
	{
		String		type = ((XMPPEvent)context).getType();

		if (type.equals("get"))
		{
			get((XMPPClientSession)session, context);
		}
		else if (type.equals("set"))
		{
			set((XMPPClientSession)session, context);
		}
	}


	private void get(
		XMPPClientSession		session,
		Object			context
	)
	throws Exception
	{
		String		data;
		String		to;
		String		from;


		to = ((XMPPEvent)context).getTo();
		from = ((XMPPEvent)context).getFrom();

		// Empty or missing addresses default to the user's own JID, so a get without addresses
		// returns the user's own vCard.
		if ((to == null) || (to.length() == 0))
		{
			to = session.getUser().getJID();
		}

		if ((from == null) || (from.length() == 0))
		{
			from = session.getUser().getJID();
		}


		try
		{
			vCard			v = session.getServer().getEntityStore().getVCard(JIDParser.getName(to));


			if (v != null)
			{
				data = serializer.serialize(v);
			}
			else
			{
				data = "<vCard xmlns='vcard-temp'/>";
			}
		}
		catch (Exception e)
		{
			session.processException("Getting of vCard failed.", e);

			data = "<vCard xmlns='vcard-temp'/>";
		}

		XMPPEvent		iq = XMPPUtils.createIQ();

		// From and to are swapped so the reply appears to come from the queried entity.
		iq.setFrom(to);
		iq.setTo(from);
		iq.setId(((XMPPEvent)context).getId());
		iq.setType("result");
		iq.setData(data);

		session.routeOutboundEvent(iq);

		// Consumes the rest of the request's input, since get reads nothing from it.
		skip(session.getInput());
	}


	private void set(
		XMPPClientSession		session,
		final Object		context
	)
	throws Exception
	{
		String		to = ((XMPPEvent)context).getTo();

		// Unlike get, only a null address is defaulted here; an empty one stays empty in the
		// reply.
		if (to == null)
		{
			to = session.getUser().getJID();
		}

		String		from = ((XMPPEvent)context).getFrom();

		if (from == null)
		{
			from = session.getUser().getJID();
		}

		String		data = serialize(session.getInput()).toString();

		if (data != null)
		{
			try
			{
				vCard		vCard = (vCard)serializer.deserialize(data);

				// Stored under the session user's name, not the to address, so a set only ever
				// changes the sender's own vCard.
				session.getServer().getEntityStore().setVCard(JIDParser.getName(session.getUser().getJID()), vCard);
			}
			catch (Exception e)
			{
				session.processException("Setting of vCard failed.", e);

				session.writeOutput(XMPPUtils.toNotAllowed((XMPPEvent)context, e.getMessage()));

				// Returning here keeps the success result from following the error.
				return;
			}
		}

		session.writeOutput("<iq type='result' from='"+to+"' to='"+from+"' id='"+((XMPPEvent)context).getId()+"'/>");
	}
}
