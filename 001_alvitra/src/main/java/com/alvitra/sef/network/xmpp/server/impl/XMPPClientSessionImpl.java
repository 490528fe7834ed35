package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.xmpp.XMPPClientException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.XMPPClientAdvisory;
import com.alvitra.sdo.advisory.XMPPConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptorConfiguration;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.security.AuthenticationType;

import java.util.Date;

/**
 * Implementation of XMPP client session.
 * 
 * 
 */
class XMPPClientSessionImpl extends AbstractXMPPSession implements XMPPClientSession
{
   // user assigned to this session.
   private XMPPUser user;

   // current presence.
   private XMPPEvent presence;

   // Fabric connection.
   private XMPPFabricConnection fabricConnection = FABRIC_CONNECTION_FACTORY.createConnection(this);

   // the factory to create Fabric connection.
   static XMPPFabricConnectionFactory FABRIC_CONNECTION_FACTORY;

   /**
    * Constructor.
    *
    * @throws Exception general exception.
    */
   XMPPClientSessionImpl() throws Exception
   {
   }

   /**
    * Override to perform necessary operations.
    * 
    * @throws Exception general exception.
    */
   protected void doOpen() throws Exception
   {
      // The session id is passed as the "key" authentication parameter, so open() must have
      // assigned the id first.
      fabricConnection.addAuthenticationParameter("key", Long.toString(getId()));

      // read event scope from configuration and apply to Fabric connection.
      fabricConnection.setEventScope(((XMPPAcceptorConfiguration)getServer().getConfiguration()).getEventScope());
   }

   /**
    * Closes Fabric connection if server is stopped, otherwise sends 'unavailable' presence and ends
    * the stream.
    */
   protected void doClose()
   {
      try
      {
         // close Fabric connection if opened.
         if (fabricConnection.isOpened())
         {
            // On server shutdown the connection is closed without presence or stream end;
            // otherwise it is left for the outbound presence handling.
            if (!server.isStarted())
            {
               fabricConnection.close();
            }
            else
            {
               // close session with unsubscribe from all presences.
               presence = XMPPUtils.createPresence();
               // user is dereferenced here, so closing a running-server session with an open
               // Fabric connection requires a user.
               presence.setFrom(user.getJIDAndResource());
               presence.setType("unavailable");
               presence.setStatus("Disconnected");
               XMPPSubscriptionManager.processOutboundPresenceEvent(this, presence);

               // Ends the XMPP stream after the unavailable presence has been routed.
               writeOutput("</stream:stream>");
            }
         }
      }
      catch (Throwable exception)
      {
         logException(exception);
         logError("Sending 'unavailable' presence failed.");
      }
   }

   /**
    * Returns true if anonymous registration supported.
    * 
    * @return true if supported.
    */
   public boolean anonymousRegistrationEnabled()
   {
      // Both the exchange and this acceptor must allow anonymous registration.
      return RuntimeContext.getInstance().getExchange().anonymousRegistration()
         && server.getConfiguration().getAnonymousRegistration();
   }

   /**
    * Registers user. This operation is used only when EXCHANGE anonymous registration is enabled.
    * 
    * @param user to register.
    * @throws Exception general exception.
    * @see XMPPAcceptorConfiguration#getAnonymousRegistration()
    */
   public void registerUser(XMPPUser user) throws Exception
   {
      // The previous user is kept to tell a password change from a switch of identity.
      XMPPUser oldUser = this.user;
      this.user = user;

      // if connection already opened.
      if (fabricConnection.isOpened())
      {
         // if it is the same user (that means that password changed).
         if (oldUser.getName().equals(user.getName()))
         {
            server.getEntityStore().changeUserPassword(user.getName(), oldUser.getPassword(), user.getPassword());
            logInfo("Password of user '" + user.getJID() + "' changed.");
         }
         // if it is other user (other name).
         else
         {
            // A different name reconnects with the new identity; the close advisory still names
            // the old user.
            closeFabricConnection(oldUser);
            openFabricConnection();
         }
      }
      else
      {
         // With no open connection the user is created anonymously, not connected.
         fabricConnection.createUserAnonymous(user.getName(), user.getPassword(), user.getDomain());
         logInfo("User '" + user.getJID() + "' registered.");
      }
   }

   /**
    * Unregisters user. This operation is used only when EXCHANGE anonymous registration is enabled.
    * 
    * @throws Exception general exception.
    * @see XMPPAcceptorConfiguration#getAnonymousRegistration()
    */
   public void unregisterUser() throws Exception
   {
      // The connection is closed before the user is dropped from the store.
      closeFabricConnection(user);
      server.getEntityStore().dropUser(user.getName());
      logInfo("User '" + user.getJID() + "' unregistered.");
   }

   /**
    * Sets user credentials.
    * 
    * @param credentials authentication credentials.
    * @param authenticationType - authentication type.
    * @throws Exception general exception.
    */
   public void setAuthenticationParameters(String credentials, AuthenticationType authenticationType)
      throws Exception
   {
      fabricConnection.setPassword(credentials);
      fabricConnection.setAuthenticationType(authenticationType);
   }

   /**
    * Returns user.
    * 
    * @return user.
    */
   public XMPPUser getUser()
   {
      return user;
   }

   /**
    * Sets given user instance for current session (and ready to connect to Fabric - EXCHANGE).
    * 
    * @param user to set.
    * @throws Exception general exception.
    */
   public void setUser(XMPPUser user) throws Exception
   {
      logDebug("Setting user '" + user.getName() + "'...");

      this.user = user;
      // The session domain follows the user's domain, replacing the one set in open().
      domain = user.getDomain();

      fabricConnection.setUserName(this.user.getName());
      // Does nothing if a connection is already open, so a second setUser does not reconnect.
      openFabricConnection();
   }

   /**
    * Opens Fabric connection.
    * 
    * @throws Exception general exception
    */
   protected void openFabricConnection() throws Exception
   {
      if (!fabricConnection.isOpened())
      {
         logDebug("Opening Fabric connection...");

         fabricConnection.open();
         // Producers are bound before the consumer and advisory, which publish through them.
         fabricConnection.bindProducerForSystem("advisory.connection.xmpp.StateChange");
         fabricConnection.bindProducerForSystem("advisory.client.xmpp");
         fabricConnection.bindProducerForSystem("event.xmpp.iq");
         fabricConnection.bindProducerForSystem("event.xmpp.presence");
         fabricConnection.bindProducerForSystem("event.xmpp.message");
         fabricConnection.bindProducerFor("exception.cli.xmpp");
         // The consumer is named by the bare JID and filtered on "to", so events reach the user
         // regardless of resource.
         fabricConnection.createEventConsumer(user.getJID(), new InboundEventListener(), "event.xmpp.iq"
            + "&event.xmpp.presence" + "&event.xmpp.message", "to='" + user.getJID() + "'",
            EventScope.INHERITED, true);

         // raise advisories for other XMPP clients to know that this one was opened.
         fabricConnection.raiseAdvisory(new XMPPConnectionStateChangeAdvisory(ConnectionState.CONNECTED, fabricConnection
            .getName(), user.getJID()));
      }
   }

   /**
    * 
    * Handles inbound events (coming from EXCHANGE Fabric).
    */
   class InboundEventListener implements FabricEventListener
   {
      /**
       * Passes the event to the session for output to client.
       * 
       * @param event to process.
       */
      public void onEvent(ImmutableEventDatagram event)
      {
         // The reply returned by processInboundEvent is discarded here.
         processInboundEvent(event);
      }
   }

   /**
    * Closes Fabric connection.
    * 
    * @param user to assign to advisory.
    */
   protected void closeFabricConnection(XMPPUser user)
   {
      try
      {
         // close fabric connection if it opened.
         if (fabricConnection.isOpened())
         {
            logDebug("Closing Fabric connection...");

            // send advisory to indicate close state.
            XMPPConnectionStateChangeAdvisory advisory = new XMPPConnectionStateChangeAdvisory(
               ConnectionState.CLOSED, user != null ? user.getJID() : null, fabricConnection.getName());
            fabricConnection.raiseAdvisory(advisory);
            fabricConnection.close();
         }
      }
      catch (Exception exception)
      {
         logException(exception);
         logError("Closing of Fabric connection failed.");
      }
   }

   /**
    * Gets Fabric connection for XMPP session.
    * 
    * @return Fabric connection.
    * @throws FabricConnectionException if connection is absent.
    */
   protected XMPPFabricConnection getFabricConnection() throws FabricConnectionException
   {
      // The field is set at construction, so this guard only fires if the factory returned null.
      if (fabricConnection == null)
      {
         throw new FabricConnectionException(1011, "Fabric connection is not opened.");
      }

      return fabricConnection;
   }

   /**
    * Gets current presence.
    * 
    * @return presence.
    */
   public XMPPEvent getPresence()
   {
      return presence;
   }

   /**
    * Sets current presence.
    * 
    * @param presence to set.
    */
   public void setPresence(XMPPEvent presence)
   {
      try
      {
         logDebug("Setting presence '" + presence.getType() + "'...");
         this.presence = presence;

         // if type of presence 'unavailable' - close Fabric connection.
         if (presence.getType() != null && presence.getType().equals("unavailable"))
         {
            closeFabricConnection(user);
         }

         // broadcast to other XMPP clients the same presence.
         if (fabricConnection != null && fabricConnection.isOpened())
         {
            fabricConnection.raiseAdvisory(new XMPPClientAdvisory(getUser().getJID(), presence.getStatus(), presence
               .getShow()));
         }
      }
      catch (Exception exception)
      {
         processException("Setting of presence failed.", exception);
      }
   }

   /**
    * 
    * Reply message to Fabric.
    */
   static class XMPPReplyEvent extends CloneableDataObject implements ImmutableEventDatagram
   {
      static final XMPPReplyEvent defaultInstance = new XMPPReplyEvent();

      public String getEventId()
      {
         return "e.xmpp.Reply";
      }

      public String getEventKey()
      {
         return null;
      }

      public String getEventGroupId()
      {
         return null;
      }

      public Date getTimestamp()
      {
         return null;
      }

      public byte getTransmitAccess()
      {
         return 0;
      }

      public boolean getDurable()
      {
         return false;
      }

      public byte[] getEventSource()
      {
         return null;
      }

      public ImmutableEventDatagram clone()
      {
         return (ImmutableEventDatagram)super.clone();
      }
   }

   /**
    * Processes XMPP events sent from other Fabric clients.
    * 
    * @param event to process.
    */
   private ImmutableEventDatagram processInboundEvent(ImmutableEventDatagram event)
   {
      try
      {
         XMPPEvent xmppEvent = (XMPPEvent)event;
         logDebug("Processing inbound " + event.getEventId() + ", from=" + xmppEvent.getFrom() + "...");

         // process presence events by special manager.
         if (event.getEventId().equals("event.xmpp.presence"))
         {
            XMPPSubscriptionManager.processInboundPresenceEvent(this, xmppEvent);
         }
         // simply stream it out as XMPP to TCP.
         else
         {
            // Inbound events are readdressed to the full JID with resource of this session before
            // writing.
            xmppEvent.setTo(user.getJIDAndResource());
            writeOutput(XMPPUtils.toXMPPString(xmppEvent));
         }
      }
      catch (Exception exception)
      {
         processException("Processing of inbound event [" + event.getEventId() + "] failed.", exception);
      }

      // failures are not reported back to the Fabric; the default reply is always returned.
      return XMPPReplyEvent.defaultInstance;
   }

   /**
    * Processes outbound events (sent from current XMPP client).
    * 
    * @param xmppEvent to process.
    */
   public void routeOutboundEvent(XMPPEvent xmppEvent)
   {
      try
      {
         logDebug("Routing outbound " + xmppEvent.getEventId() + ", to=" + xmppEvent.getTo() + "...");

         // Empty, null or literal "null" recipients are treated as addressed to this session.
         String to = xmppEvent.getTo();
         if (to != null && to.length() > 0 && !to.equals("null"))
         {
            to = JIDParser.getJID(to);
            // Messages to one's own bare JID loop back locally without touching the Fabric.
            if (user.getJID().equals(to))
            {
               processInboundEvent(xmppEvent);
            }
            else
            {
               xmppEvent.setTo(to);

               // check does we have JID to event is interested by.
               boolean isXmppConsumerAvailable = false;
               for (ConsumerReference ref : getFabricConnection().getModerator().getConsumers(
                  EventScope.INHERITED))
               {
                  String name = ref.getName();
                  // A consumer matches when its name contains the target JID and "Client_XMPP";
                  // substring matching may also match longer JIDs.
                  if (name.lastIndexOf(to) != -1 && name.contains("Client_XMPP"))
                  {
                     isXmppConsumerAvailable = true;
                     break;
                  }
               }

               // if it not, generate service unavailable response and send it inline.
               if (isXmppConsumerAvailable)
               {
                  getFabricConnection().raiseEvent(xmppEvent);
               }
               else
               {
                  // Presence to an absent recipient is dropped silently; other stanzas get a
                  // service-unavailable error.
                  if (!xmppEvent.getEventId().equals("event.xmpp.presence"))
                  {
                     writeOutput(XMPPUtils.toServiceUnavailable(xmppEvent));
                  }
               }
            }
         }
         else
         {
            processInboundEvent(xmppEvent);
         }
      }
      catch (Exception exception)
      {
         processException("Processing of outbound event [" + xmppEvent.getEventId() + "] failed.", exception);
      }
   }

   /**
    * Gets prefix string of log message. It contains JID or session id.
    * 
    * @return prefix.
    */
   protected String getLogMessageSuffix()
   {
      // The JID is used once a user is set; before that the numeric session id is used.
      return "XMPP[" + (user != null ? user.getJID() : Long.toString(sessionId)) + "]: ";
   }

   /**
    * Processes exception of this session. In case of Fabric connection will send Fabric the
    * exception too.
    */
   public void processException(String message, Exception exception)
   {
      logError(exception.toString());
      // The error is always logged; it is only raised to the Fabric while a connection is open.
      if (fabricConnection != null && fabricConnection.isOpened())
      {
         try
         {
            XMPPClientException cliException = new XMPPClientException(1019,
               getLogMessageSuffix() + message, exception);
            fabricConnection.raiseException(cliException, EventScope.INHERITED);
         }
         catch (Exception exp)
         {
            logException(exp);
            logError("Raising of exception 'exception.cli.xmpp' failed.");
         }
      }
   }

}
