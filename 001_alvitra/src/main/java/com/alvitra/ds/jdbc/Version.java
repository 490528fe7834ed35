/*
 * Supplies the driver's version strings, appending BUILD to a fixed release, so BUILD 1 yields
 * "3.8 b1".
 */
package com.alvitra.ds.jdbc;

/*
The version information displayed by Dataspace JDBC driver.
 */
public class Version extends com.alvitra.Version {

    private static final int BUILD = 1;

    public static int getBuild() {
        return BUILD;
    }

    public static String getVendorString() {
        return "Dataspace JDBC driver: Release " + getVersion() + " Copyright (c) 2015-2025 Example Software Ltd";
    }

    public static String getVersion() {
        return "3.8 b" + BUILD;
    }
}
