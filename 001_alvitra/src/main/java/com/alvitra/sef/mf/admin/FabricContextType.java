package com.alvitra.sef.mf.admin;

/**
 * Fabric context type.
 */
public enum FabricContextType {

    // Client accessible fabric context.
    CLIENT,

    // Service provider accessible fabric context.
    RUNTIME,

    // Managed object accessible fabric context.
    APPLICATION,

    // Fabric context type has not been (yet) defined.
    UNDEFINED
}
