package com.alvitra.sdo.sys;

/**
 * Universal object container type that can
 * be used as a 'void' pointer for example
 */
public class Object {

    //------------------------------------------------------
    //
    //  private part
    //
    //------------------------------------------------------

    /** Real object */
    private java.lang.Object object = null;

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     */
    public Object() {
    }

    /**
     * Constructor
     * @param xObject object
     */
    public Object(java.lang.Object xObject) {
        // The wrapped value may be null; toString then returns null rather than the text "null".
        object = xObject;
    }

    /**
     * Setter
     * @param xObject object
     */
    public void setObject(java.lang.Object xObject) {
        object = xObject;
    }

    /**
     * Getter
     * @return object
     */
    public java.lang.Object getObject() {
        return object;
    }

    /** (java.lang.Object) */
    @Override public String toString() {
        // This returns a null reference, not the string "null", when nothing is wrapped.
        return (object != null) ? object.toString() : null;
    }
}
