/*
 * Carries a username and a factories flag under its own event id, with no setters in this class.
 */
package com.alvitra.sdo.operation;

import com.alvitra.sdo.CloneableDataObject;

public class SLClientFactoriesMessage extends CloneableDataObject {
    public final static String EVENT_ID = "e.sys.sl.ClientFactoriesMessage";

    private String username;
    private boolean factories = true;

    /**
     * Defaults to no username with factories enabled; both constructors end in the two-argument
     * one, so the field initializer is always overwritten.
     */
    public SLClientFactoriesMessage() {
        this(null, true);
    }

    public SLClientFactoriesMessage(final String username, final boolean factories) {
        this.username = username;
        this.factories = factories;
    }

    public boolean isFactories() {
        return factories;
    }

    public String getUsername() {
        return username;
    }
}
