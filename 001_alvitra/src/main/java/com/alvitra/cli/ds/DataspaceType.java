package com.alvitra.cli.ds;

import java.util.HashSet;
import java.util.Set;

/**
 * Enumeration of dataspace types
 */
public enum DataspaceType {
    
    TSPACE,
    QSPACE,
    HSPACE,
    USPACE,
    FSPACE,
    CSPACE;
    
    /**
     * Filled once by the static block with the exact upper-case name of every constant.
     */
    private static final Set<String> NAMES = new HashSet<String>();
    
    static {
        NAMES.add(TSPACE.name());
        NAMES.add(QSPACE.name());
        NAMES.add(HSPACE.name());
        NAMES.add(USPACE.name());
        NAMES.add(FSPACE.name());
        NAMES.add(CSPACE.name());
    }
    
    /**
     * Checks whether the given name denotes a known dataspace type, ignoring case
     *
     * @param type the dataspace type name to check
     * @return 'true' if the name matches one of the dataspace types
     */
    public static boolean equals(String type) {
        // Upper-cases the input so that the name matches in any letter case; a null argument
        // throws NullPointerException.
        return NAMES.contains(type.toUpperCase());
    }
}
