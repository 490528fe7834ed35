/*
 * Holds one vCard telephone entry and encodes its type and use as marker fields. After the setters
 * run, exactly one of HOME or WORK is non-null (an empty string), and at most one of VOICE, FAX,
 * MSG, PAGER or CELL is. The transient type and use are derived from these markers by readResolve.
 * update calls readResolve after copying every marker from the source, while only NUMBER is merged
 * through vCard.update.
 */
package com.alvitra.sdo.vcard;

/**
 * The Home/Work Phone class corresponds to the vCard "TEL" property.
 */
public class Phone implements Updatable<Phone> {
    private String HOME = "";
    private String WORK = null;
    private String VOICE = "";
    private String FAX = null;
    private String MSG = null;
    private String PAGER = null;
    private String CELL = null;
    private String NUMBER = "";
    /**
     * These defaults match the initial markers: HOME and VOICE are non-null and all others are
     * null.
     */
    private transient PhoneType type = PhoneType.HOME;
    private transient PhoneUse use = PhoneUse.VOICE;

    public Phone() {

    }

    public Phone(PhoneType type, PhoneUse use) {
        setType(type);
        setUse(use);
    }

    @Override
    public void update(Phone phone) {
        if (phone != null) {
            HOME = phone.HOME;
            WORK = phone.WORK;
            VOICE = phone.VOICE;
            FAX = phone.FAX;
            MSG = phone.MSG;
            PAGER = phone.PAGER;
            CELL = phone.CELL;
            NUMBER = vCard.update(NUMBER, phone.NUMBER);
            readResolve();
        }
    }

    public void setType(PhoneType type) {
        this.type = type;
        // A null type throws NullPointerException at equals.
        if (type.equals(PhoneType.HOME)) {
            HOME = "";
            WORK = null;
        } else if (type.equals(PhoneType.WORK)) {
            HOME = null;
            WORK = "";
        }
    }

    public PhoneType getType() {
        return type;
    }

    /**
     * All use markers are cleared first so that only the chosen one stays non-null; a null use
     * throws NullPointerException at the switch.
     */
    public void setUse(PhoneUse use) {
        this.use = use;
        VOICE = null;
        FAX = null;
        MSG = null;
        PAGER = null;
        CELL = null;
        switch (use) {
            case VOICE:
                VOICE = "";
                break;
            case FAX:
                FAX = "";
                break;
            case MSG:
                MSG = "";
                break;
            case PAGER:
                PAGER = "";
                break;
            case CELL:
                CELL = "";
                break;
        }
    }

    public PhoneUse getUse() {
        return use;
    }

    public void setNumber(String number) {
        NUMBER = number;
    }

    public String getNumber() {
        return NUMBER;
    }

    @Override
    public String toString() {
        return type + " " + use + " Phone=" + NUMBER;
    }

    // Restores the transient type and use from the marker fields
    private Object readResolve() {
        this.type = (HOME != null) ? PhoneType.HOME : PhoneType.WORK;
        // fields and uses are paired by array position, not by enum ordinal, so the two arrays
        // must stay in the same order.
        String[] fields = {VOICE, FAX, MSG, PAGER, CELL};
        PhoneUse[] uses = {PhoneUse.VOICE, PhoneUse.FAX, PhoneUse.MSG, PhoneUse.PAGER, PhoneUse.CELL};
        int i;
        for (i = 0; i < uses.length; i++) {
            if (fields[i] != null) {
                break;
            }
        }
        // The first non-null marker wins: only PAGER set stops the loop at i=3, which gives PAGER;
        // with no marker set, i reaches 5 and use falls back to VOICE.
        this.use = (i < uses.length) ? uses[i] : PhoneUse.VOICE;
        return this;
    }
}
