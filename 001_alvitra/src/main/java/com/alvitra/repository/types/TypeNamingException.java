package com.alvitra.repository.types;

import com.alvitra.sef.FabricException;

/**
 * Type Naming Exception
 *
 *
 * Indicates problems with type and prototype naming.
 */
public class TypeNamingException extends FabricException {

    /** Construct Type Naming Exception
     */
    public TypeNamingException() {
    }

    /** Construct Type Naming Exception
     *
     * @param message Error Message
     */
    public TypeNamingException(String message) {
        super(message);
    }

    /** Construct Type Naming Exception
     *
     * @param causative Causative exception
     */
    public TypeNamingException(Throwable causative) {
        super(causative);
    }

    /** Construct Type Naming Exception
     *
     * @param message Error message
     * @param causative Causative exception
     */
    public TypeNamingException(String message, Throwable causative) {
        super(message, causative);
    }

    /**
     * Returns exception prefix
     * @return exception prefix
     */
    protected String getPrefix() {
        // Prefix used by the base exception to label messages of this type.
        return "Type Naming Exception";
    }
    
}
