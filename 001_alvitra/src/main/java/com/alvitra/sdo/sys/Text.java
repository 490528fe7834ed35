package com.alvitra.sdo.sys;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;

/**
 * Text container type: the payload of text events and messages.
 */
public class Text extends CloneableDataObject {

    //------------------------------------------------------
    //
    //  private part
    //
    //------------------------------------------------------

    /** Text */
    private String text = null;

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     */
    public Text() {
    }

    /**
     * Constructor
     * @param xText text
     */
    public Text(String xText) {
        text = xText;
    }

    /**
     * Setter
     * @param xText text
     */
    public void setText(String xText) {
        text = xText;
    }

    /**
     * Getter
     * @return text
     */
    public String getText() {
        return text;
    }

    /** (java.lang.Object) */
    @Override public boolean equals(java.lang.Object xOther) {
        return this == xOther || (xOther instanceof Text && Utils.equalsNullSafe(text, ((Text) xOther).text));
    }

    /** (java.lang.Object) */
    @Override public int hashCode() {
        return (text != null) ? text.hashCode() : 0;
    }

    /** (java.lang.Object) */
    @Override public String toString() {
        return text;
    }
}
