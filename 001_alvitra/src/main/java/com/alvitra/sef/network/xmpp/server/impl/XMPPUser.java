package com.alvitra.sef.network.xmpp.server.impl;

/**
 * The user of a client session, as given in authentication or registration: name, password or
 * digest, resource and domain.
 * 
 * 
 */
public class XMPPUser
{
   // user name.
   private String name;

   // plain text password.
   private String password;

   // password digest.
   private String digest;

   // resource of the client connection.
   private String resource;

   // domain the user belongs to.
   private String domain;

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public String getDigest()
   {
      return digest;
   }

   public void setDigest(String digest)
   {
      this.digest = digest;
   }

   public void setResource(String resource)
   {
      this.resource = resource;
   }

   public String getDomain()
   {
      return domain;
   }

   public void setDomain(String domain)
   {
      this.domain = domain;
   }

   /**
    * Returns JID (name@domain) in lower case.
    * 
    * @return JID.
    */
   public String getJID()
   {
      return JIDParser.getJID(name, domain);
   }

   /**
    * Returns JID with resource (name@domain/resource) in lower case; without a resource, the JID.
    * 
    * @return JID and resource.
    */
   public String getJIDAndResource()
   {
      return (resource != null) ? JIDParser.getJIDAndResource(name, domain, resource) : getJID();
   }
}
