/*
 * Holds one user account: a normalized password, alias, organization, a set of group names, an
 * optional own access control list, a state and free-form attributes. Attributes exist in two
 * forms kept in step: the transient attributes map used for lookups and the ldifRecord string that
 * persists them. Every write through doSetAttribute or removeAttribute rewrites the string from
 * the map, and readResolve (also reached through initAttributes) rebuilds the map from the string.
 * Timestamps are stored as millisecond strings and read back as Date, while synchronize, update
 * and clone copy state between instances.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;
import com.alvitra.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class User extends AbstractEntity implements ComponentOwner, EntityWithOrganization {
	public static final String DEFAULT_MNODE_ATTRIBUTE = "defaultMnode";
	public static final String CREATION_TIMESTAMP_ATTRIBUTE = "creationTimestamp";
	public static final String LAST_ACCESS_TIMESTAMP_ATTRIBUTE = "lastAccessTimestamp";
	public static final String LAST_FAILED_ATTEMPT_TIMESTAMP_ATTRIBUTE = "lastFailedAttemptTimestamp";
	public static final String DROPBOX_OWNER_ATTRIBUTE = "dropBoxOwner";

	String password, alias;
	CIString organization;
	/**
	 * Group names are kept as CIString values in a set, so adding the same name twice keeps one
	 * entry.
	 */
	HashSet<CIString> groups = new HashSet<>();
	/**
	 * Null means the user has no own permissions; it is created lazily by initAccessControlList on
	 * the first change.
	 */
	AccessControlList accessControlList;
	
	// The LDIF record for this user, stored as comma-separated key=value pairs.
	String ldifRecord;

	boolean sudoCapable = false;
	boolean distinguishedEntity = false;
	
	UserState state = UserState.ENABLED;
	
	// Attributes, rebuilt from the LDIF record after deserialization.
	transient HashMap<String, String> attributes = new HashMap<>();
	
	/**
	 * Cached result of isAnonymous; null means not yet computed, and being transient it is
	 * computed again after deserialization.
	 */
	transient Boolean isAnonymous = null;

	/**
	 * Package-private, so users are created through Users.createEntityInstance; the password is
	 * normalized on the way in.
	 */
	User(String name, String password, String description) {
		super(name, description);
		setPassword(password);
	}

	@Override
	public CIString getName() {
		return super.getName();
	}

	@Override
	public String getDescription() {
		return super.getDescription();
	}

	@Override
	public void setDescription(String description) {
		super.setDescription(description);
	}

	String getPassword() {
		return password;
	}

	void setPassword(String password) {
		this.password = AbstractSecurityManagerImpl.normalizePassword(password);
	}

	@Override
	public boolean isSudoCapable() {
		return sudoCapable;
	}

	public void setSudoCapable(boolean sudoCapable) {
		this.sudoCapable = sudoCapable;
	}

	public boolean isDropBoxOwner() {
		var dropBoxOwner = getAttribute(DROPBOX_OWNER_ATTRIBUTE);
		// An absent value or any text other than "true" (case ignored by Boolean.parseBoolean)
		// gives false.
		return dropBoxOwner != null && Boolean.parseBoolean(dropBoxOwner);
	}

	public void setDropBoxOwner(boolean dropBoxOwner) {
		// Goes through doSetAttribute because this key is a system attribute, which setAttribute
		// would reject.
		doSetAttribute(DROPBOX_OWNER_ATTRIBUTE, String.valueOf(dropBoxOwner));
	}

	public boolean isDistinguishedEntity() {
		return distinguishedEntity;
	}

	public void setDistinguishedEntity(boolean distinguishedEntity) {
		this.distinguishedEntity = distinguishedEntity;
	}

	void addGroup(CIString groupName) {
		groups.add(groupName);
	}

	void removeGroup(CIString groupName) {
		groups.remove(groupName);
	}
	
	public boolean isMemberOf(String groupName) {
		return isMemberOf(new CIString(groupName));
	}

	boolean isMemberOf(CIString groupName) {
		return groups.contains(groupName);
	}

	List<CIString> getGroups() {
		// Returns a copy, so callers cannot change the membership set through it.
		return new ArrayList<>(groups);
	}

	int getGroupsNumber() {
		return groups.size();
	}
	
	public List<String> listGroups() {
		// Sorted by string form, so the order is stable between calls.
		return groups.stream().map(CIString::toString).sorted().collect(Collectors.toList());
	}

	void setOrganization(CIString organization) {
		this.organization = organization;
	}

	@Override
	public CIString getOrganization() {
		return organization;
	}
	
	public void setAttribute(String key, String value) throws SecurityManagerException {
		checkSystemAttribute(key);
		doSetAttribute(key, value);
	}
	
	/**
	 * The map is ensured first, then changed, then ldifRecord is rebuilt so the persisted string
	 * matches; this path skips the system attribute check for internal callers.
	 */
	void doSetAttribute(String key, String value) {
		initAttributes();
		attributes.put(key, value);
		updateDNRecord();
	}
	
	public void removeAttribute(String key) throws SecurityManagerException {
		checkSystemAttribute(key);
		initAttributes();
		attributes.remove(key);
		updateDNRecord();
	}
	
	public static boolean isSystemAttribute(String name) {
		// The name must not be null, since equals is called on it.
		return name.equals(CREATION_TIMESTAMP_ATTRIBUTE) || 
			   name.equals(LAST_ACCESS_TIMESTAMP_ATTRIBUTE) || 
			   name.equals(LAST_FAILED_ATTEMPT_TIMESTAMP_ATTRIBUTE) ||
			   name.equals(DROPBOX_OWNER_ATTRIBUTE);
	}
	
	void checkSystemAttribute(String key) throws SecurityManagerException {
		if (isSystemAttribute(key)) {
			throw new SecurityManagerException(6133, "System attribute \'" + key + "\' cannot be changed.", name.toString());
		}
	}
	
	public String getAttribute(String key) {
		initAttributes();
		return attributes.get(key);
	}

	public List<String> listAttributes() {
		initAttributes();
		return new ArrayList<>(attributes.keySet());
	}
	
	/**
	 * Synchronized so that two threads hitting a null map do not both rebuild it; the second sees
	 * the map the first created.
	 */
	synchronized void initAttributes() {
		if (attributes == null) {
			readResolve();
		}
	}

	public String getDNRecord() {
		return ldifRecord;
	}
	
	/**
	 * Does not call initAttributes: with a null map the result is null. A map {defaultMnode=a,
	 * creationTimestamp=123} yields "defaultMnode=a".
	 */
	public String getDNRecordWithoutSystemAttributes() {
		return formatDNRecord(attributes != null ? 
				attributes.entrySet().stream().filter(entry -> !isSystemAttribute(entry.getKey())).collect(Collectors.toSet()) : null);
	}
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public boolean isAdministrator() {
		// A user counts as administrator either by the exact name sysadmin or by membership in the
		// Admins group.
		return getName().equals("sysadmin") || isMemberOf("Admins");
	}
	
	public boolean isAnonymous() {
		if (isAnonymous == null) {
			isAnonymous = getName().equals("anonymous");
		}
		return isAnonymous;
	}
	
	AccessControlList getAccessControlList() {
		return accessControlList;
	}
	
	public boolean hasOwnPermissions() {
		return accessControlList != null;
	}
	
	void addAccessControlOperation(AccessControlOperation operation) {
		initAccessControlList();
		accessControlList.addOperation(operation);
	}
	
	void removeAccessControlOperation(AccessControlOperation operation) {
		initAccessControlList();
		accessControlList.removeOperation(operation);
	}
	
	void clearAccessControlList() {
		initAccessControlList();
		accessControlList.clear();
	}
	
	void resetAccessControlList() {
		setAccessControlList(null);
	}
	
	void setAccessControlList(AccessControlList accessControlList) {
		this.accessControlList = accessControlList;
	}
	
	void copyAccessControlList(AccessControlList other) {
		initAccessControlList();
		accessControlList.copy(other);
	}
	
	/**
	 * Lazily creates an empty list so the add, remove, clear and copy methods always have one to
	 * work on.
	 */
	private void initAccessControlList() {
		if (accessControlList == null)
			accessControlList = new AccessControlList();
	}

	public UserState getState() {
		return state;
	}

	void setState(UserState state) {
		this.state = state;
	}
	
	void parseDNRecord() {
		// Adds to the existing map rather than replacing it, so callers start from a fresh map as
		// readResolve does. A record "a=1,b=2" yields a=1 and b=2; a tuple that does not split
		// into exactly two parts is skipped.
		if (ldifRecord != null && !ldifRecord.isEmpty()) {
			List<String> tuples = StringUtils.splitWithoutEmptyTokens(ldifRecord, ',');
			for (String tuple : tuples) {
				List<String> attribute = StringUtils.splitWithoutEmptyTokens(tuple, '=');
				if (attribute.size() == 2) {
					attributes.put(attribute.get(0), attribute.get(1));
				}
			}
		}
	}
	
	void updateDNRecord() {
		// Needs a non-null map; the public callers run initAttributes first.
		ldifRecord = formatDNRecord(attributes.entrySet());
	}

	private String formatDNRecord(Set<Map.Entry<String, String>> entries) {
		if (entries != null) {
			StringBuilder buffer = new StringBuilder();
			for (var entry : entries) {
				buffer.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
			}
			// Entries a=1 and b=2 give "a=1,b=2" in the set's iteration order; the trailing comma
			// is cut, and an empty set gives null rather than an empty string.
			return buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : null;
		}
		return null;
	}
	
	Object readResolve() {
		// Replaces any current map with a fresh one filled from ldifRecord and returns the same
		// instance.
		attributes = new HashMap<>();
		parseDNRecord();
		return this;
	}
	
	@Override
	public SecurityContext getSecurityContext() {
		return super.getSecurityContext();
	}
	
	public Date getCreationTimestamp() {
		return doGetTimestamp(CREATION_TIMESTAMP_ATTRIBUTE);
	}

	public Date getLastAccessTimestamp() {
		return doGetTimestamp(LAST_ACCESS_TIMESTAMP_ATTRIBUTE);
	}

	public Date getLastFailedAttemptTimestamp() {
		return doGetTimestamp(LAST_FAILED_ATTEMPT_TIMESTAMP_ATTRIBUTE);
	}

	private Date doGetTimestamp(String attributeName) {
		// An absent or non-numeric value gives null; "1700000000000" gives a Date that many
		// milliseconds after the epoch.
		var result = getAttribute(attributeName);
		try {
			if (result == null)
				return null;
			return new Date(Long.parseLong(result));
		} catch (NumberFormatException e) { }
		return null;
	}
	
	synchronized void update(User other) {
		// Copies descriptive fields and takes other's attribute map by reference, so both users
		// then share one map; password, groups, organization, access list and state are left
		// unchanged.
		this.description = other.description;
		this.alias = other.alias;
		this.sudoCapable = other.sudoCapable;
		this.distinguishedEntity = other.distinguishedEntity;
		this.ldifRecord = other.ldifRecord;
		this.attributes = other.attributes;
	}
	
	@Override
	void synchronize(AbstractEntity from) {
		super.synchronize(from);

		// from must be a User; groups and the access control list are shared by reference
		// afterwards, not copied.
		var fromUser = (User) from;
		
		this.password = fromUser.password;
		this.alias = fromUser.alias;
		this.organization = fromUser.organization;
		this.groups = fromUser.groups;
		this.accessControlList = fromUser.accessControlList;
		this.ldifRecord = fromUser.ldifRecord;
		this.sudoCapable = fromUser.sudoCapable;
		this.distinguishedEntity = fromUser.distinguishedEntity;
		this.state = fromUser.state;
	}
	
	@Override
	public synchronized User clone() {
		var result = (User) super.clone();

		// Access list, groups and attributes are copied so changes to the clone do not reach the
		// original, and the password is cleared so a clone never carries it.
		result.accessControlList = accessControlList != null ? accessControlList.clone() : null;
		result.groups = groups != null ? (HashSet<CIString>) groups.clone() : null;
		result.attributes = attributes != null ? (HashMap<String, String>) attributes.clone() : null;
		result.password = null;
		
		return result;
	}
}
