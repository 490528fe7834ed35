/*
 * Supplies fixed T-Space build and release identifiers through static methods; the build constant
 * 7 matches the b7 in both returned strings.
 */
package com.alvitra.ds.schema.collection.tspace;

public class Version
        extends com.alvitra.Version
{
    private static final int BUILD = 7;

    public static int getBuild() {
        return BUILD;
    }

    public static String getVendorString() {
        return
            "T-Space: " +
            "Release 3.8 b7 " +
            "Copyright (c) 2015-2025 " +
                "Acme Data Systems";
    }

    public static String getVersion() {
        return "3.8 b7";
    }
}
