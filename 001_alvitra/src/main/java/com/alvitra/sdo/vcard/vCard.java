package com.alvitra.sdo.vcard;

import java.util.ListIterator;
import java.util.Vector;

/**
 * Complex type vCard from the vcard-temp namespace.
 * <br/>
 * <p>
 *     Holds a virtual business card of a user: full name, phone numbers, addresses,
 *     email addresses and additional personal information.
 * </p><br/>
 *
 * A client queries a server for the vCard belonging to an entity via an IQ packet
 *
 * <code>&lt;iq type='get'&gt;
 *     &lt;vCard xmlns='vcard-temp'/&gt;
 * &lt;/iq&gt;</code>
 */
public class vCard {

    private String xmlns = "vcard-temp";
    private String FN = ""; // Full Name
    private Name N = new Name();
    private String NICKNAME = "";
    private String URL = ""; // Profile Link
    private String BDAY = null; // Birthday
    private Org ORG = new Org();
    private String TITLE = "";
    private String ROLE = null;
    private Vector<Phone> HomePhoneList = new Vector<Phone>();
    private Vector<Address> HomeAddress = new Vector<Address>();
    private Vector<Phone> WorkPhoneList = new Vector<Phone>();
    private Vector<Address> WorkAddress = new Vector<Address>();
    private Vector<EMail> HomeEmail = null;
    private Vector<EMail> WorkEmail = null;
    private String JABBERID = "";
    private String DESC = null;
    private String AGE = null;
    private String GENDER = null;
    private String MARITALSTATUS = null;
    private String LOCATION = null;
    private String WORKCELL = null;
    private String HOMECELL = null;
    private Photo PHOTO = new Photo();

    public vCard() {
        // Each list starts with one empty phone per use, so getWorkPhone and getHomePhone find an
        // entry for these five uses until the lists are replaced or reordered.
        for (PhoneUse u : new PhoneUse[]{PhoneUse.VOICE, PhoneUse.FAX, PhoneUse.MSG, PhoneUse.PAGER, PhoneUse.CELL}) {
            this.WorkPhoneList.add(new Phone(PhoneType.WORK, u));
            this.HomePhoneList.add(new Phone(PhoneType.HOME, u));
        }
        
        this.WorkAddress.add(new Address(AddressType.WORK));
        this.HomeAddress.add(new Address(AddressType.HOME));

    }

    /**
     * Updates the VCard with data from another VCard.
     *
     * @param vi another VCard to update with
     */
    public void update(vCard vi) {
        if (vi != null) {
            FN = update(FN, vi.FN);
            N = update(N, vi.N);
            NICKNAME = update(NICKNAME, vi.NICKNAME);
            URL = update(URL, vi.URL);
            BDAY = update(BDAY, vi.BDAY);
            ORG = update(ORG, vi.ORG);
            TITLE = update(TITLE, vi.TITLE);
            ROLE = update(ROLE, vi.ROLE);
            // The reference is reassigned because when this card's vector is null the other card's
            // vector object is adopted as-is and then shared between the two cards.
            HomePhoneList = update(HomePhoneList, vi.HomePhoneList);
            HomeAddress = update(HomeAddress, vi.HomeAddress);
            WorkPhoneList = update(WorkPhoneList, vi.WorkPhoneList);
            WorkAddress = update(WorkAddress, vi.WorkAddress);
            HomeEmail = update(HomeEmail, vi.HomeEmail);
            WorkEmail = update(WorkEmail, vi.WorkEmail);
            JABBERID = update(JABBERID, vi.JABBERID);
            DESC = update(DESC, vi.DESC);
            AGE = update(AGE, vi.AGE);
            GENDER = update(GENDER, vi.GENDER);
            MARITALSTATUS = update(MARITALSTATUS, vi.MARITALSTATUS);
            LOCATION = update(LOCATION, vi.LOCATION);
            WORKCELL = update(WORKCELL, vi.WORKCELL);
            HOMECELL = update(HOMECELL, vi.HOMECELL);
            PHOTO = update(PHOTO, vi.PHOTO);
        }
    }

    /**
     * Returns the other field if it is not {@code null}, else this field.
     *
     * @param f1  this object's field
     * @param f2  the other object's field, might be {@code null}
     * @return  {@code f2} if it is not {@code null}, else {@code f1}
     */
    static String update(String f1, String f2) {
        return (null != f2) ? f2 : f1;
    }

    /**
     * If this field is {@code null}, this method returns the other field.
     * Else, it returns the result of updating the fields of this object
     * based on the fields of the other object.
     * <p>
     * If this method returns {@code other}, the caller may want to remember this fact.
     *
     * @param f1  this object's field, might be {@code null}
     * @param f2  the other object's field, might be {@code null}
     * @return     an object updated with the {@code other}'s fields.
     */
    static <T extends Updatable<T>> T update(T f1, T f2) {
        // When this field is null the other card's object itself is returned, so both cards then
        // hold the same instance and later edits through either one show in both.
        if (f1 == null) {
            return f2;
        } else {
            f1.update(f2);
            return f1;
        }
    }

    /**
     * If this vector is {@code null}, this method returns the other vector.
     * Else, it returns the result of updating the elements of this vector
     * based on the elements of the other vector.
     * <p>
     * If this method returns {@code other}, the caller may want to remember this fact.
     *
     * @param v1  a vector, might be {@code null}
     * @param v2  the other vector, might be {@code null}
     * @return    an object updated with the {@code other}'s fields.
     */
    static <T extends Updatable<T>> Vector<T> update(Vector<T> v1, Vector<T> v2) {
        if (null == v1) {
            return v2;
        } else {
            if (null != v2) {
                // Merging is positional: element i of v2 updates element i of v1, and v2's extra
                // elements are appended by reference. For example, v1 of size 5 and v2 of size 7
                // update v1[0..4] and append v2[5] and v2[6]; v1's own extra elements are kept.
                for (int i = 0; i < v2.size(); i++) {
                    if (v1.size() <= i) {
                        v1.add(v2.get(i));
                    } else {
                        // This assumes both vectors list their entries in the same order. The
                        // constructor's VOICE, FAX, MSG, PAGER, CELL order makes two fresh cards
                        // line up.
                        v1.get(i).update(v2.get(i));
                    }
                }
            }
            return v1;
        }
    }

    /**
     * Sets the full name of the VCard.
     *
     * @param FN Full Name to be set for the VCard
     */
    public void setFullName(String FN) {
        this.FN = FN;
    }

    /**
     * gets the full name of the VCard.
     *
     * @return Full Name
     */
    public String getFullName() {
        return FN;
    }

    /**
     * Returns the name of the VCard.
     *
     * @return Name of V Card
     */
    public Name getName() {
        return N;
    }

    /**
     * Sets the nickname of the VCard.
     *
     * @param NICKNAME name to be set for the VCard
     */
    public void setNickName(String NICKNAME) {
        this.NICKNAME = NICKNAME;
    }

    /**
     * gets the nickname of the VCard.
     *
     * @return NICKNAME of the currently set VCard
     */
    public String getNickName() {
        return NICKNAME;
    }

    /**
     * Sets URL value that is used as the Profile Link.
     *
     * @param url value to be used as Profile Link
     */
    public void setURL(String url) {
        this.URL = url;
    }

    /**
     * Gets the URL in the VCard.
     *
     * @return Profile Link Value
     */
    public String getURL() {
        return URL;
    }

    /**
     * Sets Date of birth of VCard User.
     *
     * @param BDAY date of birth to be set for the VCard
     */
    public void setBirthday(String BDAY) {
        // Null or empty input is ignored rather than clearing the field, so this setter cannot
        // reset a birthday once it is set. The same holds for the other setters that run this
        // check.
        if (null != BDAY && 0 != BDAY.length()) {
            this.BDAY = BDAY;
        }
    }

    /**
     * Sets age of the VCard's user.
     *
     * @param AGE age to be Set for the VCard
     */
    public void setAge(String AGE) {
        if (null != AGE && 0 != AGE.length()) {
            this.AGE = AGE;
        }
    }

    /**
     * Sets the VCard's user gender.
     *
     * @param GENDER gender be Set for the VCard
     */
    public void setGender(String GENDER) {
        if (null != GENDER && 0 != GENDER.length()) {
            this.GENDER = GENDER;
        }
    }

    /**
     * Sets the marital status of the VCard's user.
     *
     * @param MARITALSTATUS Marital Status to be Set for the VCard
     */
    public void setMaritalStatus(String MARITALSTATUS) {
        if (null != MARITALSTATUS && 0 != MARITALSTATUS.length()) {
            this.MARITALSTATUS = MARITALSTATUS;
        }
    }

    /**
     * Sets geographic location of the VCard's user.
     *
     * @param LOCATION location to be Set for the VCard
     */
    public void setLocation(String LOCATION) {
        if (null != LOCATION && 0 != LOCATION.length()) {
            this.LOCATION = LOCATION;
        }
    }

    /**
     * Sets the work cell phone number for the vCard user.
     *
     * @param WORKCELL work cell number to be set for the VCard's user
     */
    public void setWorkCell(String WORKCELL) {
        if (null != WORKCELL && 0 != WORKCELL.length()) {
            this.WORKCELL = WORKCELL;
        }
    }

    /**
     * Sets the home cell phone number for the vCard user.
     *
     * @param HOMECELL home cell number to be set for the VCard's user
     */
    public void setHomeCell(String HOMECELL) {
        if (null != HOMECELL && 0 != HOMECELL.length()) {
            this.HOMECELL = HOMECELL;
        }
    }

    /**
     * gets the Date of birth of VCard User.
     *
     * @return date of birth of currently set VCard
     */
    public String getBirthday() {
        return BDAY;
    }

    /**
     * gets the age of the VCard's user.
     *
     * @return age of currently set VCard
     */
    public String getAge() {
        return AGE;
    }

    /**
     * gets the VCard's user gender.
     *
     * @return gender of the currently set VCard
     */
    public String getGender() {
        return GENDER;
    }

    /**
     * gets the marital status of the VCard's user.
     *
     * @return Marital Status of the current set VCard
     */
    public String getMaritalStatus() {
        return MARITALSTATUS;
    }

    /**
     * gets geographic location of the VCard's user.
     *
     * @return Geographic Location of the current set VCard
     */
    public String getLocation() {
        return LOCATION;
    }

    /**
     * gets the work cell phone number for the vCard user
     *
     * @return work cell number of the currently set VCard
     */
    public String getWorkCell() {
        return WORKCELL;
    }

    /**
     * gets the home cell phone number for the vCard user.
     *
     * @return home cell number of currently set VCard's user
     */
    public String getHomeCell() {
        return HOMECELL;
    }

    /**
     * Sets the title of the VCard.
     *
     * @param TITLE Title to be Set for the Vcard
     */
    public void setTitle(String TITLE) {
        this.TITLE = TITLE;
    }

    /**
     * gets the title of the VCard.
     *
     * @return Title of the currently set VCard
     */
    public String getTitle() {
        return TITLE;
    }

    /**
     * Sets the role of the VCard.
     *
     * @param ROLE role to be set for the VCard
     */
    public void setRole(String ROLE) {
        if (null != ROLE && 0 != ROLE.length()) {
            this.ROLE = ROLE;
        }
    }

    /**
     * gets the role of the VCard.
     *
     * @return the role of the currenlty set VCard
     */
    public String getRole() {
        return this.ROLE;
    }

    /**
     * Gets the Organisation of the VCard's user. The returned instance can be
     * filled in and its changes will be taken into account.
     *
     * @return  the organisation instance
     */
    public Org getOrganization() {
        return ORG;
    }

    public void updateOrganization(String organization) {
        // A null organisation is possible after update() or deserialisation, so one is created
        // before the unit is set.
        if (ORG == null) {
            ORG = new Org();
        }
        ORG.setOrganizationUnit(organization);
    }

    /**
     * gets specific phone number of VCard's user given the use parameter.
     *
     * @param use the phone use specified: "VOICE", "FAX", "MSG", "CELL", "PAGER"
     * @return the work phone number defined by the use parameter
     */
    public Phone getWorkPhone(PhoneUse use) {
        if (this.WorkPhoneList != null) {
            // The first entry with a matching use wins. Null comes back when there is no match or
            // the list is null, so callers must check the result.
            return this.WorkPhoneList.stream()
                    .filter(p -> p.getUse().equals(use))
                    .findFirst().orElse(null);
        }
        return null;
    }

    /**
     * gets specific home phone number of VCard's user given the use parameter.
     *
     * @param use the phone use specified: "VOICE", "FAX", "MSG", "CELL", "PAGER"
     * @return the home phone number defined by the use parameter
     */
    public Phone getHomePhone(PhoneUse use) {
        if (this.HomePhoneList != null) {
            return this.HomePhoneList.stream()
                    .filter(p -> p.getUse().equals(use))
                    .findFirst().orElse(null);
        }
        return null;
    }

    /**
     * gets work address of VCard's user.
     *
     * @return work address of current set VCard
     */
    public Address getWorkAddress() {
        // Only the first address is exposed, although the vector may hold more after a merge or
        // deserialisation.
        return (null != WorkAddress && WorkAddress.size() > 0) ? WorkAddress.elementAt(0) : null;
    }

    /**
     * gets home address of VCard's user.
     *
     * @return home address of the current set VCard
     */
    public Address getHomeAddress() {
        return (null != HomeAddress && HomeAddress.size() > 0) ? HomeAddress.elementAt(0) : null;
    }

    /**
     * gets work EMail of VCard's user.
     *
     * @return Work Email of the currently set VCard
     */
    public EMail getWorkEMail() {
        return (this.WorkEmail != null && this.WorkEmail.size() > 0) ? this.WorkEmail.elementAt(0) : null;
    }

    /**
     * gets home EMail of VCard's user.
     *
     * @return Home Email of the currently set VCard
     */
    public EMail getHomeEMail() {
        return (this.HomeEmail != null && this.HomeEmail.size() > 0) ? this.HomeEmail.elementAt(0) : null;
    }

    /**
     * Sets the HomeEmail of the VCard.
     *
     * @param home Email to be set for the VCard
     */
    public void setHomeEMail(String home) {
        if (null != home && 0 != home.length()) {
            // Email vectors start out null, unlike the phone and address vectors, so they are
            // created on the first non-empty set.
            if (HomeEmail == null) {
                HomeEmail = new Vector<EMail>();
            }
            if (HomeEmail.size() == 0) {
                HomeEmail.add(new EMail(true));
            }
            // Only the first entry's user id is overwritten. The home flag it was created with is
            // kept, which is why an empty vector gets an EMail(true) here and an EMail(false) in
            // setWorkEMail.
            HomeEmail.firstElement().setUserId(home);
        }
    }

    /**
     * Sets the WorkEmail of the VCard.
     *
     * @param work WorkEmail to be set for the VCard
     */
    public void setWorkEMail(String work) {
        if (null != work && 0 != work.length()) {
            if (WorkEmail == null) {
                WorkEmail = new Vector<EMail>();
            }
            if (WorkEmail.size() == 0) {
                WorkEmail.add(new EMail(false));
            }
            this.WorkEmail.firstElement().setUserId(work);
        }
    }

    /**
     * sets the Jabber ID for the VCard.
     *
     * @param JABBERID JABBERID to be Set for the Vcard
     */
    public void setJID(String JABBERID) {
        this.JABBERID = JABBERID;
    }

    /**
     * gets the Jabber ID of the VCard.
     *
     * @return the JabberID of the currently set VCard
     */
    public String getJID() {
        return this.JABBERID;
    }

    /**
     * Sets a user description of the VCard.
     *
     * @param DESC Description to be set for the VCard
     */
    public void setDescription(String DESC) {
        if (null != DESC && 0 != DESC.length()) {
            this.DESC = DESC;
        }
    }

    /**
     * gets the user description of the VCard.
     *
     * @return description of currently set VCard
     */
    public String getDescription() {
        return DESC;
    }

    /**
     * Gets the Photo of the VCard.
     *
     * @return The photo of the VCard
     */
    public Photo getPhoto() {
        return PHOTO;
    }

    /**
     * Sets the photo of the VCard.
     *
     * @param PHOTO photo to be set for the VCard
     */
    public void setPhoto(Photo PHOTO) {
        this.PHOTO = PHOTO;
    }

    public boolean hasPhoto() {
        // This throws if setPhoto was given null, because no null check is made.
        return PHOTO.hasPhoto();
    }

    /**
     * This is the serialization hook that runs after deserialisation. Lists missing from the
     * stream are replaced with empty vectors so the moves below and the getters can iterate
     * without null checks.
     */
    private Object readResolve() {
        if (null == WorkPhoneList) {
            WorkPhoneList = new Vector<Phone>();
        }
        if (null == HomePhoneList) {
            HomePhoneList = new Vector<Phone>();
        }
        if (null == WorkAddress) {
            WorkAddress = new Vector<Address>();
        }
        if (null == HomeAddress) {
            HomeAddress = new Vector<Address>();
        }
        if (null == HomeEmail) {
            HomeEmail = new Vector<EMail>();
        }
        if (null == WorkEmail) {
            WorkEmail = new Vector<EMail>();
        }
        
        // Move phones, addresses and emails stored in the wrong (home/work) list to the right one.
        for (ListIterator<Phone> iter = this.WorkPhoneList.listIterator(); iter.hasNext();) {
            Phone phone = iter.next();
            if (phone.getType().equals(PhoneType.HOME)) {
                this.HomePhoneList.add(phone);
                iter.remove();
            }
        }
        for (ListIterator<Phone> iter = this.HomePhoneList.listIterator(); iter.hasNext();) {
            Phone phone = iter.next();
            if (phone.getType().equals(PhoneType.WORK)) {
                this.WorkPhoneList.add(phone);
                iter.remove();
            }
        }
        for (ListIterator<Address> iter = this.WorkAddress.listIterator(); iter.hasNext();) {
            Address address = iter.next();
            if (address.getType().equals(AddressType.HOME)) {
                this.HomeAddress.add(address);
                iter.remove();
            }
        }
        for (ListIterator<Address> iter = this.HomeAddress.listIterator(); iter.hasNext();) {
            Address address = iter.next();
            if (address.getType().equals(AddressType.WORK)) {
                this.WorkAddress.add(address);
                iter.remove();
            }
        }
        for (ListIterator<EMail> iter = this.WorkEmail.listIterator(); iter.hasNext();) {
            EMail email = iter.next();
            if (email.isHome()) {
                this.HomeEmail.add(email);
                iter.remove();
            }
        }
        for (ListIterator<EMail> iter = this.HomeEmail.listIterator(); iter.hasNext();) {
            EMail email = iter.next();
            if (!email.isHome()) {
                this.WorkEmail.add(email);
                iter.remove();
            }
        }
        
        // The same instance is returned, with its lists normalised in place.
        return this;
    }
}
