/*
 * Holds the family, given and middle parts of a vCard name, each starting as an empty string;
 * update merges each part from another Name through vCard.update.
 */
package com.alvitra.sdo.vcard;

/**
 * The Name class corresponds to the vCard "N" property.
 */
public class Name implements Updatable<Name> {
    private String FAMILY = "";
    private String GIVEN = "";
    private String MIDDLE = "";

    @Override
    public void update(Name name) {
        if (name != null) {
            FAMILY = vCard.update(FAMILY, name.FAMILY);
            GIVEN = vCard.update(GIVEN, name.GIVEN);
            MIDDLE = vCard.update(MIDDLE, name.MIDDLE);
        }
    }

    public void setFamilyName(String familyName) {
        FAMILY = familyName;
    }

    public String getFamilyName() {
        return FAMILY;
    }

    public void setGivenName(String givenName) {
        GIVEN = givenName;
    }

    public String getGivenName() {
        return GIVEN;
    }

    public void setMiddleName(String middleName) {
        MIDDLE = middleName;
    }

    public String getMiddleName() {
        return MIDDLE;
    }

    @Override
    public String toString() {
        // The middle name is wrapped in spaces only when non-empty: given Ann, middle Lee, family
        // Roe gives "Name=Ann Lee Roe", and an empty middle gives "Name=Ann Roe".
        return "Name=" + GIVEN + ((MIDDLE != null && MIDDLE.length() > 0) ? " " + MIDDLE + " " : " ") + FAMILY;
    }
}
