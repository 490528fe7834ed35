/*
 * Holds a vCard organization name and unit, both starting empty, and merges each from another Org
 * through vCard.update; e.g. name Acme with unit Sales prints "o=Acme, ou=Sales".
 */
package com.alvitra.sdo.vcard;

/**
 * The Org class corresponds to the vCard "ORG" property (RFC 2426).
 */
public class Org implements Updatable<Org> {
    private String ORGNAME = "";
    private String ORGUNIT = "";

    @Override
    public void update(Org org) {
        if (org != null) {
            ORGNAME = vCard.update(ORGNAME, org.ORGNAME);
            ORGUNIT = vCard.update(ORGUNIT, org.ORGUNIT);
        }
    }

    public void setOrganizationName(String orgName) {
        ORGNAME = orgName;
    }

    public String getOrganizationName() {
        return ORGNAME;
    }

    public void setOrganizationUnit(String orgUnit) {
        ORGUNIT = orgUnit;
    }

    public String getOrganizationUnit() {
        return ORGUNIT;
    }

    @Override
    public String toString() {
        return "o=" + ORGNAME + ", ou=" + ORGUNIT;
    }
}
