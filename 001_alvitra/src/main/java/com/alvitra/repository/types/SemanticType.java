package com.alvitra.repository.types;

import com.alvitra.omf.java.SerialSupport;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.utils.SemanticTypeInfo;

/**
 * Semantic Type
 *
 *
 * Describes type definitions for Fabric repositories.
 */
public class SemanticType extends CloneableDataObject {
    /** Type name */
    private String typeName = "";
    /** Type Java class */
    private String typeClass = "";

    /** Type verification flag */
    private boolean typeIsVerified = false;
    /** System Object Flag */
    private boolean sysType = false;
    /** Interface OR class */
    private boolean typeIsInterface = false;
    /** Type ancestor */
    private String typeAncestor = "object";
    /** Type definition version; reset to 0 for non-system types */
    private long serialVersionUID = 9969000000302071L;

    /** Semantic Type validity flag */
    private boolean typeIsValid = true;


    /** Human-readable type description */
    private String description = "";
    /** Last modification timestamp of this type */
    private long timestamp = -1;
    /** Transient value allowing repository implementations to detect that this value has been modified */
    private transient boolean isDirty = false;

    /** Transient cached internal serialID value. For new type without ID by default (-1). */
    private transient short serialId = -1;
    /** Transient cached serial supports. For new types by default null. */
    private transient SerialSupport serialSupport;

    /** Transient cached type information. For new types/types without information - by default null. */
    private transient SemanticTypeInfo info;

    /** Create Semantic Type
     *
     * @param type Type Name
     * @param clazz Class Name
     */
    public SemanticType(String type, String clazz) {
        // Public construction always creates a non-system type; system types need the
        // package-private constructor.
        this(type, clazz, false);
    }

    /** Create Semantic Type
     *
     * @param type Type Name
     * @param clazz Class Name
     * @param sysType System Type
     */
    SemanticType(String type, String clazz, boolean sysType){
        this.typeName = type;
        this.typeClass = clazz;

        this.sysType = sysType;

        // Non-system types start at version 0 and only system types keep the fixed initial value;
        // setValid(true) then bumps it, e.g. 0 to 1.
        if(!sysType) serialVersionUID = 0;

        touch();
    }

    /** Get Valid state */
    public boolean isValid() {
        return typeIsValid;
    }

    /** Set Valid state, increases type serial
     *
     * @param valid Valid state
     */
    void setValid(boolean valid) {
        // Setting false only marks the type invalid; version and dirty flag stay unchanged.
        this.typeIsValid = valid;

        if(valid) {
            // SerialUID is incremented BEFORE setting dirty
            setSerialVersionUID(++serialVersionUID);

            setDirty(true);
        }

        // Both branches update the timestamp, including when the type is made invalid.
        touch();
    }

    /** Get Verification state
     *
     * @return verification state
     */
    public boolean isVerified(){
        return typeIsVerified;
    }

    /** Set Verified Type
     */
    void setVerified() {
        typeIsVerified = true;
        touch();
    }

    /** Set Serial Version UID
     *
     * @param uid Serial version UID
     */
    void setSerialVersionUID(long uid){
        // Version is overwritten unconditionally, so it can also go down.
        serialVersionUID=uid;

        touch();
    }

    /** Serial Version UID
     *
     * @return Serial version UID
     */
    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    /** Get System Type flag
     *
     * @return System Type flag
     */
    public boolean isSystem() {
        return sysType;
    }

    /**
     * Get interface flag
     * @return Interface Flag
     */
    public boolean isInterface(){
        return this.typeIsInterface;
    }

    /**
     * Set Type Flag
     * @param flag Interface or class
     */
    public void setInterface(boolean flag){
        this.typeIsInterface = flag;

        touch();
    }

    /** Set Ancestor Type
     *
     * @param t Ancestor type
     */
    public void setAncestorType(String t) {
        typeAncestor = t;

        touch();
    }

    /** Get Ancestor Type
     *
     * @return Ancestor type
     */
    public String getAncestorType() {
        return typeAncestor;
    }

    /** Set Type Description
     *
     * @param description Type description
     */
    public void setDescription(String description) {
        this.description = description;

        touch();
    }

    /** Get Type Description
     *
     * @return Type description
     */
    public String getDescription() {
        return description;
    }

    /** Get Class name
     *
     *
     * @return Class name
     */
    public String getClassName() {
        return typeClass;
    }

    /** Set Class name
     *
     * Method may only be used when type class needs to be changed
     *
     * @param clazz Class name
     */
    void setClassName(String clazz) {
        typeClass = clazz;

        touch();
    }

    /** Type name
     *
     * @return Type name
     */
    public String getTypeName() {
        return typeName;
    }

    /** Get timestamp
     *
     * @return Timestamp
     */
    public long getTimestamp() { return timestamp; }

    /** Get Dirty Flag
     *
     * @return Dirty Flag
     */
    public boolean isDirty() {
        return this.isDirty;
    }

    /** Set Dirty Flag
     *
     * @param isDirty Dirty Flag
     */
    void setDirty(boolean isDirty) {
        // Changing the dirty flag never updates the timestamp, unlike the other setters.
        this.isDirty = isDirty;
    }

    /** Record modification
     */
    private void touch() {
        // Timestamp in wall-clock milliseconds; it starts at -1 until the constructor calls this.
        timestamp = System.currentTimeMillis();
    }

    /** String representation of type
     *
     * @return String representation of type
     */
    public String toString(){
        // System types render as "sys.<name>.type", others as "<name>.type".
        return (isSystem() ? "sys." : "") + typeName + ".type";
    }

    /** Copy type
     *
     * @return Copy of the type
     */
    public SemanticType clone() {
        // Transient caches such as serialId, serialSupport and info are handled by the base clone,
        // not here.
        return (SemanticType) super.clone();
    }

    /** Test for Equality
     *
     * @param o Other object
     * @return Test result
     */
    public boolean equals(Object o) {
        if(this==o) return true;

        // Equality ignores description, ancestor, interface flag, verification and timestamp.
        // hashCode is not overridden here, so it does not follow these fields.
        if(o instanceof SemanticType st) {
            // typeName and typeClass must be non-null; null values passed to the constructor make
            // this throw NullPointerException.
            return (typeName.equals(st.typeName)) &&
                    (typeClass.equals(st.typeClass)) &&
                    (sysType == st.sysType) &&
                    (typeIsValid == st.typeIsValid) &&
                    (serialVersionUID == st.serialVersionUID);
        }

        return false;
    }

    /** Get Serial ID
     *
     * @return Serial ID
     */
    short getSerialId() {
        // -1 means no ID has been assigned; the value is transient and reverts to 0, not -1, after
        // deserialization.
        return serialId;
    }

    /** Set Serial ID
     *
     * @param id Serial ID
     */
    void setSerialId(short id) {
        this.serialId = id;
    }

    /** Get Serial Support
     *
     * @return Serial support
     */
    SerialSupport getSerialSupport() { return serialSupport; }

    /** Set Serial Support
     *
     * @param serialSupport Serial Support
     */
    void setSerialSupport(SerialSupport serialSupport) {
        this.serialSupport = serialSupport;
    }

    /** Get detailed type information
     *
     * @return Detailed type info
     */
    SemanticTypeInfo getInfo() {
        return info;
    }

    /** Set detailed type information
     *
     * @param info Detailed type info
     */
    void setInfo(SemanticTypeInfo info) {
        this.info = info;
    }
}
