package com.alvitra.repository.types;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.CloneableDataObject;

/**
 * Prototype
 *
 *
 * Encapsulates prototype information: model name and prototype instance name.
 *
 * Information about errors that happened during prototype expansion does not affect
 * <code>Object.equals()</code> method or hash code.
 */
public class Prototype extends CloneableDataObject {
    private String prototypeModel;
    private String prototypeInstance;

    /**
     * A prototype is valid from construction until setError is given a non-null error.
     */
    private boolean isValid = true;
    private String error;
    private String payloadType;

    /**
     * Cached canonical "model.instance" form; transient, so after deserialization it is null and
     * rebuilt lazily by toString.
     */
    private transient String stringForm;

    /** Parse Prototype Name
     *
     * @param qualifiedPrototype Qualified prototype name
     * @return Parsed prototype name
     * @throws TypeNamingException Indicates invalid prototype name
     */
    public static Prototype parseName(String qualifiedPrototype) throws TypeNamingException {
        return parseName(qualifiedPrototype, false);
    }

    /** Parse Prototype Name
     *
     * @param qualifiedPrototype Qualified prototype name
     * @param allowExtension Allow a third, extension item in the name
     * @return Parsed prototype name
     * @throws TypeNamingException Indicates invalid prototype name
     */
    public static Prototype parseName(String qualifiedPrototype, boolean allowExtension)
            throws TypeNamingException {
        // split takes a regex, so the dot must be escaped. Trailing empty items are dropped, so
        // "a.b." splits into two items and passes the count check.
        String []name = qualifiedPrototype.split("\\.");
        // Without extension exactly two items are allowed; with extension two or three, e.g.
        // "model.inst.ext".
        if( (allowExtension && (name.length<2 || name.length > 3)) ||
            (!allowExtension && name.length != 2))
        {
            throw new TypeNamingException("Invalid number of items in name '" + qualifiedPrototype + "'.");
        }

        // A third extension item is checked for count but dropped from the result.
        return new Prototype(name[0], name[1]);
    }

    /** Construct Prototype
     *
     * @param prototypeModel Prototype model name
     * @param prototypeInstance Prototype instance name
     * @throws TypeNamingException Indicates invalid prototype name
     */
    public Prototype(String prototypeModel, String prototypeInstance)
           throws TypeNamingException {

        // Both names must pass semantic-name validation before anything is stored, so a
        // constructed prototype always holds valid names.
        if(!StringUtils.validateSemanticName(prototypeModel)) {
            throw new TypeNamingException("Invalid model name '" + prototypeModel + "'.");
        }

        if(!StringUtils.validateSemanticName(prototypeInstance)) {
            throw new TypeNamingException("Invalid instance name '" + prototypeInstance + "'.");
        }

        this.prototypeModel = prototypeModel;
        this.prototypeInstance = prototypeInstance;

        setStringForm();
    }

    /** Get Model Name
     *
     * @return Prototype model name
     */
    public String getModelName() {
        return prototypeModel;
    }

    /** Get Instance Name
     *
     * @return Prototype instance name
     */
    public String getInstanceName() {
        return prototypeInstance;
    }

    /** Get Validation Status
     *
     * @return Validation Status
     */
    public boolean isValid() {
        return isValid;
    }

    /** Get Validation Error
     *
     * @return Validation Error
     */
    public String getError() {
        return error;
    }

    /** Get Payload Type
     *
     * @return Payload Type
     */
    public String getPayloadType() {
        return payloadType;
    }

    /** Set Error state; a null error marks the prototype valid
     */
    void setError(String error, String payloadType) {
        // Validity comes from the error alone; payloadType is stored either way and cleared when
        // error and type are both null.
        this.isValid = error == null;
        this.error = error;
        this.payloadType = payloadType;
    }

    /** String representation of prototype
     *
     * @return Canonical string representation of prototype
     */
    public String toString() {
        // Rebuilt on demand because the transient cache is missing after deserialization.
        if(stringForm == null) setStringForm();
        return stringForm;
    }

    /** Get string representation
     *
     * @param model Model name
     * @param instance Instance name
     * @return String form
     */
    public static String toString(String model, String instance) {
        return model + "." + instance;
    }

    /** Set string form
     */
    void setStringForm() {
        stringForm = toString(prototypeModel, prototypeInstance);
    }

    /** Test for Equality
     *
     * @param o Other object
     * @return Test result
     */
    public boolean equals(Object o) {
        // Equality and hash rely only on the "model.instance" form, so error state and payload
        // type never affect them, as the class comment says.
        return this == o || (o instanceof Prototype && toString().equals(o.toString()));
    }

    /** Hash code
     */
    public int hashCode() {
        return toString().hashCode();
    }
}
