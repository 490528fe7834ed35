package com.alvitra.sdo.sys;

/**
 * Special type that represents null
 */
public class Null {

    /** (java.lang.Object) */
    @Override public boolean equals(java.lang.Object xOther) {
        // Equality also holds for plain null, so a.equals(null) is true; hashCode is not
        // overridden to match.
        return (this == xOther || xOther == null || xOther instanceof Null);
    }

    /** (java.lang.Object) */
    @Override public String toString() {
        return "null";
    }    
}
