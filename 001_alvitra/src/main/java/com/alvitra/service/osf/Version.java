/*
 * Builds the framework's version and vendor strings from a fixed build number, each getter
 * extending the previous one.
 */
package com.alvitra.service.osf;

/**
 * System and Build Versioning.
 */
public class Version extends com.alvitra.Version {

    private final static int BUILD = 193;

    public static int getBuild() {
        return (BUILD);
    }

    public static String getVendorString() {
        return (getVersionString() + " Copyright (c) 2015-2025 Example Vendor Inc.");
    }


    public static String getVersionString() {
        return ("Open Service Framework: Release " + getVersion());
    }

    public static String getVersion() {
        // Appends the build number, so a BUILD of 193 yields "3.8 b193".
        return ("3.8 b" + getBuild());
    }
}
