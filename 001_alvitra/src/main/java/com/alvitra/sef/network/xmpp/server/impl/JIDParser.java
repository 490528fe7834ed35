package com.alvitra.sef.network.xmpp.server.impl;

/**
 * Parses JID and extracts user name and domain.
 * 
 * JID = [node@]domain
 * 
 * 
 */
public class JIDParser
{
   /**
    * Returns string representing JID (name@domain) without resource.
    * 
    * Result returned in lower case.
    * 
    * @param jidAndRes string to extract from.
    * 
    * @return JID.
    */
   public static String getJID(String jidAndRes)
   {
      // A string with no '@' yields "name@null", because getDomain returns null there.
      return getName(jidAndRes) + "@" + getDomain(jidAndRes);
   }

   /**
    * Returns domain from JID or null if not present. For example, for b@c.com/f - returned value is
    * c.com.
    * 
    * For example, output:
    * 
    * Output 1: b@c.com/f -> c.com Output 2: a@b.com -> b.com Output 3: b@c.com -> c.com
    * 
    * Result returned in lower case.
    * 
    * @param jidAndRes in a@b.c/r form.
    * @return domain.
    */
   public static String getDomain(String jidAndRes)
   {
      String result = null;
      int index = jidAndRes.indexOf('@');
      // A leading '@' (index 0) or no '@' gives null, not an empty domain.
      if (index > 0)
      {
         result = jidAndRes.substring(index + 1);
         index = result.indexOf('/');
         // Cutting at the first '/' after the '@' means a resource containing '/' is dropped
         // whole.
         if (index > 0)
         {
            result = result.substring(0, index);
         }
      }

      return result != null ? result.toLowerCase() : result;
   }

   /**
    * Returns string with user name and resource. For example, for b@c.com/f - returned value is b/f.
    * 
    * For example, output:
    * 
    * Output 1: b@c.com/f -> b/f Output 2: a@b.com -> a
    * Output 3: b@c.com -> b
    * 
    * Resulting value returned in lower case.
    * 
    * @param jidAndRes in a@b.c/r form.
    * @return user name
    */
   public static String getNameAndResource(String jidAndRes)
   {
      String result = null;
      if (jidAndRes != null)
      {
         int index = jidAndRes.indexOf('@');
         if (index > 0)
         {
            result = jidAndRes.substring(0, index);
            index = jidAndRes.lastIndexOf('/');
            if (index > 0)
            {
               result += jidAndRes.substring(index);
            }
         }
      }

      return result != null ? result.toLowerCase() : result;
   }

   /**
    * For JID in m@b.c/f form - returned value is m.
    * 
    * For example, output:
    * 
    * Output 1: b@c.com/f -> b Output 2: a@b.com -> a
    * Output 3: b@c.com -> b
    * 
    * Result returned in lower case.
    * 
    * @param jidAndRes in a@b.c/r form.
    * @return user name
    */
   public static String getName(String jidAndRes)
   {
      String result = jidAndRes;
      if (result != null)
      {
         // Resource is stripped first so an '@' inside the resource is never mistaken for the
         // separator.
         int index = jidAndRes.lastIndexOf('/');
         if (index > 0)
         {
            result = jidAndRes.substring(0, index);
         }
         index = result.indexOf('@');
         if (index > 0)
         {
            result = result.substring(0, index);
         }
      }
      // With no '@' and no '/', the whole input is returned lower-cased.
      return result != null ? result.toLowerCase() : result;
   }

   /**
    * For name and domain - returns JID.
    * 
    * @param name to get JID.
    * @param domain to get JID.
    * 
    * @return JID.
    */
   public static String getJID(String name, String domain)
   {
      // A null domain returns just the lower-cased name with no '@'.
      return (domain != null ? name + "@" + domain : name).toLowerCase();
   }

   /**
    * For m@b.c and resource - generate JIDAndResource (m@b.c/resource).
    * 
    * @param name to get JID.
    * @param resource to attach.
    * 
    * @return JID.
    */
   public static String getNameAndResource(String name, String resource)
   {
      return (name + "/" + resource).toLowerCase();
   }

   /**
    * For m, b.c and resource generate JID with resource (m@b.c/resource).
    * 
    * @param name to get JID.
    * @param domain to get JID.
    * @param resource to attach.
    * 
    * @return JID.
    */
   public static String getJIDAndResource(String name, String domain, String resource)
   {
      return getNameAndResource(getJID(name, domain), resource);
   }

}
