/*
 * Holds a user's profile as plain strings, each with a getter and setter and no logic between
 * them. Every field starts null and stays null until its setter is called, so readers must allow
 * for any of them being absent. No field is checked or derived from another: the setters take null
 * or any text as given. The class has no synchronization, so an instance filled on one thread and
 * read on another relies on the caller for visibility.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

/**
 * Profile of a user authenticated by a delegate provider, and the runtime user the provider's user
 * is mapped to. Sent as is to the userinfo request.
 */
public class UserInfo {

    private String id;
    private String username;
    private String email;
    private String fullname;
    /**
     * firstName and lastName are stored apart from fullname; setting them neither builds nor
     * changes fullname.
     */
    private String firstName;
    private String lastName;
    private String profileLink;
    private String pictureLink;
    private String gender;
    private String locale;
    /**
     * Filled only by its own setter; nothing here copies username into it, so it stays null until
     * set.
     */
    private String runtimeUsername;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getProfileLink() {
        return profileLink;
    }

    public void setProfileLink(String profileLink) {
        this.profileLink = profileLink;
    }

    public String getPictureLink() {
        return pictureLink;
    }

    public void setPictureLink(String pictureLink) {
        this.pictureLink = pictureLink;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getRuntimeUsername() {
        return runtimeUsername;
    }

    public void setRuntimeUsername(String runtimeUsername) {
        this.runtimeUsername = runtimeUsername;
    }
}
