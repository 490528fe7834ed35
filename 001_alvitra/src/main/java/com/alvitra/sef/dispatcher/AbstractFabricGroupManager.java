package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.group.FabricGroupManagerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract implementation of FabricGroupManager interface.
 * 
 */
abstract class AbstractFabricGroupManager 
	implements FabricGroupManager
{
	/**
	 * Groups by names.
	 */
	Map<String, AbstractFabricGroup> groups;
	/**
	 * Groups by uids.
	 */
	Map<Short, AbstractFabricGroup> groupsByUid;
	
	/**
	 * Constructor.
	 */
	AbstractFabricGroupManager() {
	}

	/**
	 * Initializes groups.
	 */
	private synchronized void initGroups() {
		// Maps are created lazily on the first add, so every reader must treat a null map as "no
		// groups" rather than assume it exists.
		if (groups == null) {
			groups = new ConcurrentHashMap<String, AbstractFabricGroup> ();
			groupsByUid = new ConcurrentHashMap<Short, AbstractFabricGroup> ();
		}
	}
	
	/**
	 * Adds group to groups' list.
	 * 
	 * @param group Group to be added
	 */
	void addGroup (AbstractFabricGroup group) {
		initGroups();
		// Both maps must always hold the same groups; a put under an existing name or uid replaces
		// the old entry in that map only.
		groups.put(group.getName(), group);
		groupsByUid.put(group.uid, group);
		Trace.logInfo(this, "Group '" + group.getName() + "' added.");
	}

	/**
	 * Removes group from the managed groups.
	 * 
	 * @param groupName Name of the group to be removed
	 * @return Removed group
	 */
	AbstractFabricGroup removeGroup (String groupName) {
		// The uid map entry is dropped only when the name lookup found a group, keeping the two
		// maps in step.
		AbstractFabricGroup group = groups != null ? groups.remove(groupName) : null;
		if (group != null) {
			groupsByUid.remove(group.uid);
			Trace.logInfo(this, "Group '" + groupName + "' removed.");
		}
		return group;
	}
	
	/**
	 * Checks existence of group by name.
	 * 
	 * @param name Name to be checked
	 */
	void checkGroupExistence(String name) throws FabricGroupManagerException {
		// Duplicate names are rejected here with code 6125; callers must check before addGroup,
		// which itself overwrites silently.
		if (groups != null && groups.containsKey(name)) {
			throw new FabricGroupManagerException(
					6125,
					"Group '" + name + "' already exists.");
		}
	}

	/* (non-Javadoc)
	 * @see com.alvitra.sef.group.FabricGroupManager#lookupGroup(java.lang.String)
	 */
	public FabricGroup lookupGroup(String name) {
		return groups != null ? groups.get(name) : null;
	}

	/* (non-Javadoc)
	 * @see com.alvitra.sef.group.FabricGroupManager#existsGroup(java.lang.String)
	 */
	public boolean existsGroup(String name) {
		return groups != null && groups.containsKey(name);
	}

	/* (non-Javadoc)
	 * @see com.alvitra.sef.group.FabricGroupManager#getGroups()
	 */
	public List<FabricGroup> getGroups() {
		// A fresh list is returned even with no groups, so callers may modify it without touching
		// the manager.
		return groups != null ? new ArrayList<FabricGroup> (groups.values()) : new ArrayList<FabricGroup>();
	}

	/* (non-Javadoc)
	 * @see com.alvitra.sef.group.FabricGroupManager#listGroups()
	 */
	public List<String> listGroups() {
		List<String> list = groups != null ? new ArrayList<String> (groups.keySet()) : new ArrayList<String>();
		// Names are sorted so listings are stable regardless of map iteration order.
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns flag indicating whether manager has managed groups.
	 * 
	 * @return Flag indicating whether manager has managed groups
	 */
	synchronized boolean hasGroups() {
		return groups != null && !groups.isEmpty();
	}
	
	/**
	 * Gets group by its uid
	 * 
	 * @param uid Uid to look for.
	 * @return Found group
	 */
	AbstractFabricGroup getGroup (short uid) throws FabricGroupManagerException {
		AbstractFabricGroup group = doGetGroup (uid);
		
		// Unlike doGetGroup, which returns null, a missing uid here is an error with code 6126.
		if (group == null) {
			throw new FabricGroupManagerException(
					6126,
					"Group #" + uid + " does not exist.");
		}
		
		return group;
	}
	
	/**
	 * Gets group by its uid.
	 * 
	 * @param uid Uid to look for
	 * @return Found group
	 */
	AbstractFabricGroup doGetGroup (short uid) {
		return groupsByUid != null ? groupsByUid.get(uid) : null;
	}
	
	/**
	 * Synchronizes groups in sysplex with specified groups received from a
	 * joining node.
	 * 
	 * @param groups Groups
	 */
	void synchronizeGroups (List<FabricGroup> groups) {
		// Groups known locally are updated in place from the incoming copy; unknown ones are
		// created, so nothing local is removed.
		for (FabricGroup group0 : groups) {
			FabricGroup group = lookupGroup(group0.getName());
			if (group != null) {
				((AbstractFabricGroup)group).update((AbstractFabricGroup)group0);
			}
			else {
				createGroup((AbstractFabricGroup)group0);
			}
		}
	}
	
	/**
	 * Creates specified group in manager and adjusts related objects managed
	 * by that group.
	 * 
	 * @param group Group
	 */
	abstract void createGroup (AbstractFabricGroup group);
	
	/**
	 * Clears manager.
	 */
	synchronized void clear() {
		// Each group is cleared, but the groups themselves stay registered in both maps.
		if (groups != null) {
			for (AbstractFabricGroup group : groups.values()) {
				group.clear();
			}
		}
	}
}
