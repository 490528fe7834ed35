/*
 * Holds one delegate authentication setup: provider class, client id and secret, scopes, allowed
 * users group, profile flags and free-form provider parameters, plus a timestamp. Scopes are
 * turned into a delimited string for provider requests. The constructors call touch to set the
 * timestamp, and the setters leave it unchanged.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DelegateAuthentication extends CloneableDataObject {

    /** Authentication name */
    private String name = "Default";

    /** Description */
    private String description = "Default Delegate Authentication configuration";

    /** Java class name of the provider implementation */
    private String providerClass = null;

    /** Name of the group that contains users that are allowed to authenticate */
    private String usersGroup = null;

    /** Client id */
    private String clientId = null;

    /* Client secret */
    private String clientSecret = null;

    /** Scopes, can be rendered as a space or comma delimited string */
    private List<String> scopes = new ArrayList<>();

    /** Should oauth userinfo be stored */
    private boolean storeProfile = false;

    /** Should authentications be tracked */
    private boolean profileTracking = false;

    /** Oauth plugin specific parameters */
    private Properties parameters = new Properties();

    /** Last change timestamp */
    private long timeStamp = 0;

    public DelegateAuthentication() {
        touch();
    }

    public DelegateAuthentication(String name) {
        this.name = name;
        touch();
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

    public String getProviderClass() {
        return providerClass;
    }

    public void setProviderClass(String providerClass) {
        this.providerClass = providerClass;
    }

    public String getUsersGroup() {
        return usersGroup;
    }

    public void setUsersGroup(String usersGroup) {
        this.usersGroup = usersGroup;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScopesSpaceDelimited() {
        return getScopes(" ");
    }

    public String getScopesComaDelimited() {
        return getScopes(",");
    }

    /**
     * Returns null for a null or empty list; otherwise each scope is followed by the delimiter, so
     * [read, write] with " " gives "read write " including the trailing space.
     */
    public String getScopes(String delimiter) {

        if (scopes == null || scopes.size() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (String next : scopes) {
            sb.append(next).append(delimiter);
        }
        return sb.toString();
    }

    /**
     * Replaces the list. A null list makes getScopes(String) return null and makes addScopes throw
     * NullPointerException.
     */
    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    /**
     * Appends one scope; duplicates are kept.
     */
    public void addScopes(String scope) {
        this.scopes.add(scope);
    }

    public List<String> getScopes() {
        return scopes;
    }

    public boolean isStoreProfile() {
        return storeProfile;
    }

    public void setStoreProfile(boolean storeProfile) {
        this.storeProfile = storeProfile;
    }

    public boolean getProfileTracking() { return profileTracking; }

    public void setProfileTracking(boolean trackStats) { this.profileTracking = trackStats; }

    public Properties getParameters() {
        return parameters;
    }

    public void setParameters(Properties parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns null when the parameter is absent.
     */
    public String getParameter(String name) { return parameters.getProperty(name); }

    /**
     * A null name or value throws NullPointerException, because Properties is a Hashtable.
     */
    public void setParameter(String name, String value) { parameters.setProperty(name, value); }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Called by both constructors, so the timestamp only moves when touch is called again.
     */
    public void touch() {
        this.timeStamp = System.currentTimeMillis();
    }
}
