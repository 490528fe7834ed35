package com.alvitra.sdo.xmpp;

import com.alvitra.sdo.CloneableDataObject;

/**
 * <p>Java class for RosterEntry complex type.
 *
 * <p>
 * One contact of a user's roster: the contact's JID (userTo), the name and group it is listed
 * under, the subscription state between the two users and a pending subscription request (ask).
 * The subscription is "none", "to" (the user receives the contact's presence), "from" (the
 * contact receives the user's presence) or "both"; a client sets "remove" to drop the contact.
 */
public class RosterEntry extends CloneableDataObject {

    private static final String SUBSCRIPTION_NONE = "none";
    private static final String SUBSCRIPTION_TO = "to";
    private static final String SUBSCRIPTION_FROM = "from";
    private static final String SUBSCRIPTION_BOTH = "both";
    private static final String ASK_SUBSCRIBE = "subscribe";

    private String user;
    private String userTo;
    private String subscription;
    private String name;
    private String group;
    private String componentType;
    private String ask;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserTo() {
        return userTo;
    }

    public void setUserTo(String userTo) {
        this.userTo = userTo;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getAsk() {
        return ask;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    /**
     * @return true if the user receives the contact's presence ("to" or "both").
     */
    public boolean hasSubscriptionTo() {
        return SUBSCRIPTION_TO.equals(subscription) || SUBSCRIPTION_BOTH.equals(subscription);
    }

    /**
     * @return true if the contact receives the user's presence ("from" or "both").
     */
    public boolean hasSubscriptionFrom() {
        return SUBSCRIPTION_FROM.equals(subscription) || SUBSCRIPTION_BOTH.equals(subscription);
    }

    /**
     * @return true if the user's subscription request to the contact is pending.
     */
    public boolean hasAskSubscribe() {
        return ASK_SUBSCRIBE.equals(ask);
    }

    public void setSubscriptionTo() {
        setSubscription(true, hasSubscriptionFrom());
    }

    public void setSubscriptionFrom() {
        setSubscription(hasSubscriptionTo(), true);
    }

    public void removeSubscriptionTo() {
        setSubscription(false, hasSubscriptionFrom());
    }

    public void removeSubscriptionFrom() {
        setSubscription(hasSubscriptionTo(), false);
    }

    private void setSubscription(boolean to, boolean from) {
        subscription = to ? (from ? SUBSCRIPTION_BOTH : SUBSCRIPTION_TO) : (from ? SUBSCRIPTION_FROM : SUBSCRIPTION_NONE);
    }
}
