/*
 * Holds one vCard address entry in uppercase fields, with HOME and WORK serving only as presence
 * markers for the address type. setType keeps exactly one of these markers non-null (an empty
 * string). The transient type is re-derived from the markers by readResolve, which update calls
 * after merging another address in. update copies the markers from the source as they are and
 * merges every other field through vCard.update.
 */
package com.alvitra.sdo.vcard;

/**
 * The Home/Work Address class corresponds to the vCard "ADR" property (RFC 2426).
 * <p/>
 * The address type is either HOME or WORK.
 */
public class Address implements Updatable<Address> {
    /**
     * An empty string marks the type as present and null marks it as absent, so a new Address
     * defaults to HOME.
     */
    private String HOME = "";
    private String WORK = null;
    /**
     * Two extended-address slots: setExtendedAddress writes only EXTADD, and getExtendedAddress
     * prefers EXTADD and falls back to EXTADR.
     */
    private String EXTADR = null;
    private String EXTADD = null;
    private String STREET = "";
    private String LOCALITY = "";
    private String REGION = "";
    private String PCODE = "";
    /**
     * CTRY and COUNTRY are separate slots, read and written by getCountry/setCountry and
     * getCountry2/setCountry2 respectively.
     */
    private String CTRY = null;              // Country
    private String COUNTRY = null;
    /**
     * Not set directly by update; it is recomputed from HOME by readResolve.
     */
    private transient AddressType type = AddressType.HOME;

    public Address() {
    }

    public Address(AddressType type) {
        setType(type);
    }

    @Override
    public void update(Address address) {
        if (address != null) {
            // The markers are overwritten rather than merged, so the source's address type wins.
            HOME = address.HOME;
            WORK = address.WORK;
            EXTADR = vCard.update(EXTADR, address.EXTADR);
            EXTADD = vCard.update(EXTADD, address.EXTADD);
            STREET = vCard.update(STREET, address.STREET);
            LOCALITY = vCard.update(LOCALITY, address.LOCALITY);
            REGION = vCard.update(REGION, address.REGION);
            PCODE = vCard.update(PCODE, address.PCODE);
            CTRY = vCard.update(CTRY, address.CTRY);
            COUNTRY = vCard.update(COUNTRY, address.COUNTRY);
            // Re-derives type from the markers just copied, so getType matches the merged data.
            readResolve();
        }
    }

    public void setType(AddressType type) {
        this.type = type;
        // Any type other than HOME sets the WORK marker; a null type throws NullPointerException
        // here.
        if (type.equals(AddressType.HOME)) {
            HOME = "";
            WORK = null;
        } else {
            HOME = null;
            WORK = "";
        }
    }

    public AddressType getType() {
        return type;
    }

    public void setExtendedAddress(String address) {
        // Null or empty input is ignored, so the previous value is kept.
        if (address != null && address.length() != 0) {
            EXTADD = address;
        }
    }

    public String getExtendedAddress() {
        return (EXTADD != null) ? EXTADD : EXTADR;
    }

    public void setStreet(String street) {
        STREET = street;
    }

    public String getStreet() {
        return STREET;
    }

    public void setLocality(String locality) {
        LOCALITY = locality;
    }

    public String getLocality() {
        return LOCALITY;
    }

    public void setRegion(String region) {
        REGION = region;
    }

    public String getRegion() {
        return REGION;
    }

    public void setPostalCode(String postalCode) {
        PCODE = postalCode;
    }

    public String getPostalCode() {
        return PCODE;
    }

    public void setCountry(String country) {
        if (country != null && country.length() != 0) {
            CTRY = country;
        }
    }

    public String getCountry() {
        return CTRY;
    }

    public void setCountry2(String country) {
        if (country != null && country.length() != 0) {
            COUNTRY = country;
        }
    }

    public String getCountry2() {
        return COUNTRY;
    }

    @Override
    public String toString() {
        // Prints EXTADD and CTRY directly, so values held only in EXTADR or COUNTRY do not appear.
        return this.type.name() + ":Address:Street=" + STREET + ", " + this.type.name() + ":Address:Extended=" + EXTADD + ", " +
                this.type.name() + ":Address:Locality=" + LOCALITY + ", " + this.type.name() + ":Address:Region=" + REGION + ", " +
                this.type.name() + ":Address:PostalCode=" + PCODE + ", " + this.type.name() + ":Address:Country=" + CTRY;
    }

    // Restores the transient type from the HOME/WORK markers
    private Object readResolve() {
        // HOME null means WORK; e.g. after setType(WORK), HOME is null and WORK is "", which gives
        // WORK.
        this.type = (HOME != null) ? AddressType.HOME : AddressType.WORK;
        return this;
    }
}
