package com.alvitra.sdo.sys;

/**
 * Special type that represents void
 */
public class Void {

    /** (java.lang.Object) */
    @Override public boolean equals(java.lang.Object xOther) {
        // Unlike Null, a null argument is not equal here; hashCode is not overridden.
        return (this == xOther || xOther instanceof Void);
    }

    /** (java.lang.Object) */
    @Override public String toString() {
        return "void";
    }    
}
