package com.alvitra.tools.mnode.activator;

/**
 * Version information for the Activator.
 * Format: "Activator: Release RR.MM b<BUILD>", <br>
 * where RR - revision, MM - modification.
 */
public class Version extends com.alvitra.Version {

    /**
     * This build number is placed in the version string; for example, 22 gives "3.8 b22".
     */
    private static final int BUILD = 22;

    public static int getBuild() {
        return BUILD;
    }

    public static String getVendorString() {
        return getVersionString() + " Copyright (c) 2015-2025 Example Vendor Ltd";
    }

    public static String getVersionString() {
        return "Activator: Release " + getVersion();
    }

    public static String getVersion() {
        // The release number is fixed here; only BUILD changes the suffix.
        return "3.8 b" + BUILD;
    }
}
