package com.alvitra.sef.network.xmpp.server;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;
import com.alvitra.sef.security.AuthenticationType;

/**
 * The extended interface of XMPP session for client.
 * 
 * 
 */
public interface XMPPClientSession extends XMPPSession
{
   /**
    * Registers user. This operation is used only when EXCHANGE anonymous registration is enabled.
    * 
    * @param user to register.
    * @throws Exception general exception.
    * @see XMPPAcceptorConfiguration#getAnonymousRegistration()
    */
   public void registerUser(XMPPUser user) throws Exception;

   /**
    * Unregisters user. This operation is used only when EXCHANGE anonymous registration is enabled.
    *
    * @throws Exception general exception.
    * @see XMPPAcceptorConfiguration#getAnonymousRegistration()
    */
   public void unregisterUser() throws Exception;

   /**
    * Returns true if anonymous registration enabled and supported.
    * 
    * @return true if enabled.
    * @see XMPPAcceptorConfiguration#getAnonymousRegistration()
    */
   public boolean anonymousRegistrationEnabled();

   /**
    * Sets user credentials.
    * 
    * @param credentials authentication credentials.
    * @param authenticationType - authentication type.
    * @throws Exception general exception.
    * @see XMPPAcceptorConfiguration#getAnonymousRegistration()
    */
   public void setAuthenticationParameters(String credentials, AuthenticationType authenticationType) throws Exception;

   /**
    * Returns current user.
    * 
    * @return user.
    */
   public XMPPUser getUser();

   /**
    * Sets user.
    * 
    * @param user to set.
    */
   public void setUser(XMPPUser user) throws Exception;

   /**
    * Returns current presence.
    * 
    * @return presence.
    */
   public XMPPEvent getPresence();

   /**
    * Sets current presence.
    * 
    * @param presence to set.
    */
   public void setPresence(XMPPEvent presence);
}
