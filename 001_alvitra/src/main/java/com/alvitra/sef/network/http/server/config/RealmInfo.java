package com.alvitra.sef.network.http.server.config;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.SecurityManagerException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 *
 * Holds the users and groups that are allowed within a realm, checking
 * group membership against the SEF security manager.
 *
 */
public class RealmInfo {

   protected String realmName = "";
   protected LinkedList<String> users = new LinkedList<String>();
   protected LinkedList<String> groups = new LinkedList<String>();

   private transient com.alvitra.sef.security.SecurityManager securityManager;

   public RealmInfo(RuntimeContext context) {
      init(context);
   }

   public RealmInfo(String realmName, RuntimeContext context) {

      this.realmName = realmName;
      init(context);
   }
	
   public void init(RuntimeContext context) {
      
      try {
         if (context != null)
            securityManager = context.getSecurityManager();
      } catch(SecurityManagerException sme) {
         // do nothing
      }
   }
	
   /**
    * @return the realmName
    */
   public String getRealmName() {
      return realmName;
   }
	
   /**
    * @param realmName the realmName to set
    */
   public void setRealmName(String realmName) {
      this.realmName = realmName;
   }


   /**
    * Adds a new user name to our list of users.
    *
    * @param user The user to be added
    *
    */
   public void addUser(String user) {

        users.add(trim(user));
  
   }
	
   public void removeUser(String user) {
        users.remove(trim(user));
		
   }
   
   /**
    * Adds a new group to our list of groups.
    *
    * @param group The group to be added (no case translation)
    *
    */
   public void addGroup(String group) {

        groups.add(trim(group));

    }
	
    public void removeGroup(String group) {
        groups.remove(trim(group));
    }


   /**
    * Return the list of user names of this realm.
    */
   public List<String> listUsers() {

      return (users);
	
   }
	
	
   /**
    * Return the list of group names of this realm.
    */
   public List<String> listGroups() {

      return (groups);
	
   }
	
	
   /**
    * @param users the users to set
    */
   public void setUsers(List<String> users) {
      this.users = trim(users);
   }
	
   /**
    * @param groups the groups to set
    */
   public void setGroups(List<String> groups) {
      this.groups = trim(groups);
   }
	
	
   /**
    * Return <code>true</code> if the specified user is listed in this realm
    * directly or belongs to one of the groups of this realm; otherwise return
    * <code>false</code>.
    *
    * @param user the user to be checked
    * @return boolean
    */
   public boolean checkUser(String user) {
        if (users == null)
            users = new LinkedList<String>();

        if (groups == null)
            groups = new LinkedList<String>();

        user = trim(user);
        // Check whether the user is listed directly
        if (users.contains(user)) {
		
            return (true);
		
        }
		
        // check the groups defined on the system that contain this user
        try {

            if (securityManager != null) {
				
                List<Group> groups = securityManager.getGroups();
	
                for (Group group : groups) {
				
                    if (group.hasUser(user)) {
					
                        for (String localGroup : this.groups) {
		
                            if (group.getName().equals(localGroup)) {
                                return true;
                            }
						
                        }
					
                    }
				
                }
			
                return false;
		
            }
		
            else {
                return false;
            }
		
        }
		
        catch(SecurityManagerException sme) {
            return (false);
        }
	
    }

    public void trim() {
        this.groups = trim(this.groups);
        this.users = trim(this.users);
    }

    private static String trim(String input) {
        return (input != null) ? input.trim() : null;
    }

    private static LinkedList<String> trim(List<String> target) {
        if (target != null) {
            target = new LinkedList<String>(target.stream().map(s -> trim(s)).collect(Collectors.toList()));
        }

        return (LinkedList<String>) target;
    }
}
