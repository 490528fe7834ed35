/*
 * Answers jabber:iq:register requests. The base processing runs first with a fresh XMPPUser as
 * context, where Username, Password and Remove can set or clear its name and password. The reply
 * then depends on the session's registration setting, the target domain and the type: a get
 * returns an empty form, and a set registers the user or, when no name is left, unregisters the
 * session's account.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.register;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUtils;

public class Query
	extends XMPPDefaultSessionProcessorImpl
{
	static final String XMPP_GROUP = "XMPP";

	// ---------------------------------------------------------------------
	// Methods from XMPPDefaultSessionProcessorImpl
	// ---------------------------------------------------------------------

	public void process(XMPPSession session, final Object context)
		throws Exception
	{
		XMPPUser		user = new XMPPUser();

		// Runs before any check, so the request's child elements are processed even when the reply
		// turns out to be an error.
		super.process(session, user);

		String	iqId = ((XMPPEvent)context).getId();
		String	type = ((XMPPEvent)context).getType();
		String	to = ((XMPPEvent)context).getTo();


		// Checks run in order: registration disabled, then unknown target domain, then type; a
		// type other than get or set gets no reply at all.
		if (!((XMPPClientSession)session).anonymousRegistrationEnabled())
		{
			session.writeOutput(XMPPUtils.toServiceUnavailable(((XMPPEvent)context)));
		}
		else if ((to != null) && !session.getServer().getEntityStore().existsDomain(to.toLowerCase()))
		{
			session.writeOutput(XMPPUtils.toError(((XMPPEvent)context), "cancel", "<remote-server-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text xml:lang='en' xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>Server domain '"+to+"' was not found.</text>"));
		}
		else if (type.equals("get"))
		{
			session.writeOutput ("<iq type='result' id='"+iqId+"'><query xmlns='jabber:iq:register'><instructions>Choose a username and password to register with this service.</instructions><username/><password/></query></iq>");
		}
		else if (type.equals("set"))
		{
			// Domains are lower-cased, so a request to 'Example.ORG' registers in 'example.org';
			// without a to attribute the store's own domain is used.
			String domain = (to!=null) ? to.toLowerCase() : session.getServer().getEntityStore().getDomain();

			user.setDomain(domain);
			session.setDomain(domain);

			// The name is null when nothing set it during the base processing or Remove cleared
			// it; either way this set becomes an unregistration.
			if (user.getName() != null)
			{
				try
				{
					((XMPPClientSession)session).registerUser(user);

					session.writeOutput ("<iq type='result' id='"+iqId+"' />");
				}
				catch (Exception e)
				{
					session.processException ("Registration of user '"+user.getName()+"' failed.", e);

					session.writeOutput(XMPPUtils.toError(((XMPPEvent)context), "cancel", "<undefined-condition xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text xml:lang='en' xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>"+e.getMessage()+"</text>"));
				}

			}
			else
			{
				try
				{
					((XMPPClientSession)session).unregisterUser();

					session.writeOutput ("<iq type='result' id='"+iqId+"' />");
				}
				catch (Exception e)
				{
					session.processException ("Unregistration of user '"+user.getName()+"' failed.", e);

					session.writeOutput(XMPPUtils.toError(((XMPPEvent)context), "cancel", "<undefined-condition xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text xml:lang='en' xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>"+e.getMessage()+"</text>"));
				}
			}
		}
	}
}
