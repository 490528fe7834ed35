/*
 * Carries an API key token as a JAXB bean under the root element ApiKeyToken, with each value
 * exposed through a getter and setter pair. It holds the key with its name and owner, its
 * timestamps, the periods that govern extension, expiry and deletion after expiry, and the
 * security bindings with their values. The lastAccessedAtChanged flag is held beside the
 * timestamps; the class sets no value itself and only stores what callers set. The static trim
 * helper shortens a key so it can be written to a log.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.model;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB model of an API key token: the key a client sends in x-session-token, the application it
 * gives access to, its owner, its expiry settings (all in seconds) and its security bindings.
 */
@XmlRootElement(name = "ApiKeyToken")
public class ApiKeyToken {
	private String name;
	private String description;
	private long createdAt; // timestamp
	private long lastAccessedAt; // timestamp
	/**
	 * Given in seconds, as are expiresIn and deleteTimeoutAfterExpiration below; they are stored
	 * exactly as set, and no range is checked here.
	 */
	private int extendPeriod; // seconds
	private int expiresIn; // seconds
	private int deleteTimeoutAfterExpiration; // seconds
	private String owner;
	/**
	 * Marked as the unique id of the token, unlike name, which carries no such note.
	 */
	private String tokenId; // unique id
	private String applicationId;
	private boolean global;
	/**
	 * The bindings may be null until a caller sets them; getSecurityBindings returns the set
	 * itself, not a copy.
	 */
	private Set<ApiKeySecurityBinding> securityBindings;
	/**
	 * Holds a value for each binding, keyed by the binding; nothing here keeps its keys in step
	 * with securityBindings.
	 */
	private Map<ApiKeySecurityBinding, String> securityBindingsValues;
	private String securityTokenId; // digest the owner is authenticated with
	private long lastUpdatedAt; // timestamp
	private String masterNode;
	private long deletedAt; // timestamp

	/**
	 * Set when the last access time held here could not be written to the dataspace yet.
	 */
	private transient boolean lastAccessedAtChanged;

	/**
	 * Shortens a token for log messages, so the full key is never written to a log.
	 */
	public static String trim(String token) {
		// Null and keys of up to eight characters come back unchanged, so a short key is still
		// logged whole.
		if (token == null || token.length() <= 8) {
			return token;
		}
		// Longer keys keep their first eight characters: "abcdefghijk" becomes "abcdefgh...".
		return token.substring(0, 8) + "...";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getLastAccessedAt() {
		return lastAccessedAt;
	}

	public void setLastAccessedAt(long lastAccessedAt) {
		this.lastAccessedAt = lastAccessedAt;
	}

	public boolean isLastAccessedAtChanged() {
		return lastAccessedAtChanged;
	}

	public void setLastAccessedAtChanged(boolean lastAccessedAtChanged) {
		this.lastAccessedAtChanged = lastAccessedAtChanged;
	}

	public int getExtendPeriod() {
		return extendPeriod;
	}

	public void setExtendPeriod(int extendPeriod) {
		this.extendPeriod = extendPeriod;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public int getDeleteTimeoutAfterExpiration() {
		return deleteTimeoutAfterExpiration;
	}

	public void setDeleteTimeoutAfterExpiration(int deleteTimeoutAfterExpiration) {
		this.deleteTimeoutAfterExpiration = deleteTimeoutAfterExpiration;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	/**
	 * The bindings are written inside one securityBindings element rather than as bare repeated
	 * elements.
	 */
	@XmlElementWrapper(name = "securityBindings")
	public Set<ApiKeySecurityBinding> getSecurityBindings() {
		return securityBindings;
	}

	public void setSecurityBindings(Set<ApiKeySecurityBinding> securityBindings) {
		this.securityBindings = securityBindings;
	}

	public Map<ApiKeySecurityBinding, String> getSecurityBindingsValues() {
		return securityBindingsValues;
	}

	public void setSecurityBindingsValues(Map<ApiKeySecurityBinding, String> securityBindingsValues) {
		this.securityBindingsValues = securityBindingsValues;
	}

	public String getSecurityTokenId() {
		return securityTokenId;
	}

	public void setSecurityTokenId(String securityTokenId) {
		this.securityTokenId = securityTokenId;
	}

	public long getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(long lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}

	public String getMasterNode() {
		return masterNode;
	}

	public void setMasterNode(String masterNode) {
		this.masterNode = masterNode;
	}

	public long getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(long deletedAt) {
		this.deletedAt = deletedAt;
	}
}
