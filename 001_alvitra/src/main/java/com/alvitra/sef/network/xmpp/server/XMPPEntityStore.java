package com.alvitra.sef.network.xmpp.server;

import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sdo.xmpp.Roster;
import com.alvitra.sdo.xmpp.RosterEntry;
import com.alvitra.sef.security.User;

/**
 * The entity (contacts - or in other words users) store for XMPP service provider.
 * 
 * 
 */
public interface XMPPEntityStore
{
   /**
    * Closes entity store and should be the last method called during shutdown procedure.
    */
   public void close();

   /**
    * Gets domain.
    * 
    * @return domain
    */
   public String getDomain();

   /**
    * Returns true if domain exists.
    * 
    * @param domain domain to check.
    * 
    * @return true if domain exists.
    */
   public boolean existsDomain(String domain) throws Exception;

   /**
    * Looks up (finds) user.
    * 
    * @param user name to lookup for.
    * 
    * @return user instance.
    * @throws Exception
    */
   public User lookupUser(String user) throws Exception;

   /**
    * Deletes user.
    * 
    * @param user to delete.
    */
   public void dropUser(String user) throws Exception;

   /**
    * Changes user password.
    * 
    * @param user to change password for.
    * @param oldPassword old password.
    * @param newPassword new password.
    * 
    * @throws Exception exception.
    */
   public void changeUserPassword(String user, String oldPassword, String newPassword) throws Exception;

   /**
    * Gets vCard for user.
    * 
    * @param user to get vCard for.
    * 
    * @return vCard result.
    * @throws Exception exception.
    */
   public vCard getVCard(String user) throws Exception;

   /**
    * Sets vCard for user.
    * 
    * @param user in form of user@domain/resource to set vCard for.
    * @param vCard to set.
    */
   public void setVCard(String user, vCard vCard) throws Exception;

   /**
    * Gets roster entry.
    * 
    * @param user in user@domain/resource to find.
    * @param contactUser name to find.
    * 
    * @return roster entry.
    * 
    * @throws Exception exception.
    */
   public RosterEntry getRosterEntry(String user, String contactUser) throws Exception;

   /**
    * Gets roster entry or null if not found. Exception not thrown.
    * 
    * @param user in user@domain/resource to find.
    * @param contactUser name to find.
    * 
    * @return roster entry if found, otherwise null.
    */
   public RosterEntry getRosterEntryOrNull(String user, String contactUser);

   /**
    * Deletes roster entry.
    * 
    * @param user in user@domain to delete roster item for.
    * @param contactUser name to delete.
    * 
    * @throws Exception exception.
    */
   public void dropRosterEntry(String user, String contactUser) throws Exception;

   /**
    * Creates roster item.
    * 
    * @param rosterItem to create.
    * 
    * @throws Exception exception.
    */
   public void createRosterEntry(RosterEntry rosterItem) throws Exception;

   /**
    * Gets or creates persistent roster item.
    * 
    * @param user in user@domain.
    * @param contactUser name.
    * 
    * @return roster item.
    */
   public RosterEntry getOrCreateRosterEntry(String user, String contactUser) throws Exception;

   /**
    * Replaces roster entry.
    * 
    * @param entry to replace.
    */
   public void setRosterEntry(RosterEntry entry) throws Exception;

   /**
    * Gets roster for user by his JID.
    * 
    * @param user in user@domain/resource.
    * @return roster.
    */
   public Roster getRoster(String user) throws Exception;

}
