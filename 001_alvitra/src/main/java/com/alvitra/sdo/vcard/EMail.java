/*
 * Represents one vCard email entry. PREF and HOME act as markers set by the constructor: both are
 * empty for a home address and both are null otherwise. isHome treats either marker being non-null
 * as home. update merges INTERNET and USERID through vCard.update and copies the markers from the
 * source unchanged.
 */
package com.alvitra.sdo.vcard;

/**
 * The Email class corresponds to the vCard "EMAIL" property (RFC 2426).
 */
public class EMail implements Updatable<EMail> {
    private String INTERNET = "";
    private String PREF = "";
    private String USERID = "";
    private String HOME = "";

    public EMail(boolean isHome) {
        if (!isHome) {
            PREF = null;
            HOME = null;
        }
    }

    public boolean isHome() {
        return (HOME != null || PREF != null);
    }

    @Override
    public void update(EMail email) {
        if (email != null) {
            INTERNET = vCard.update(INTERNET, email.INTERNET);
            USERID = vCard.update(USERID, email.USERID);
            PREF = email.PREF;
            HOME = email.HOME;
        }
    }

    public void setUserId(String userId) {
        USERID = userId;
    }

    public String getUserId() {
        return USERID;
    }

    public String getType() {
        return "INTERNET.PREF";
    }

    @Override
    public String toString() {
        return "E-Mail=" + USERID;
    }
}
