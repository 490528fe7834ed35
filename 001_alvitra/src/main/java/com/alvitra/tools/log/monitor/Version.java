/*
 * Supplies the log monitor's version, vendor and build strings, all derived from the single BUILD
 * constant, so changing BUILD changes every string returned.
 */
package com.alvitra.tools.log.monitor;

public class Version extends com.alvitra.Version {

    private final static int BUILD = 11;

    public static int getBuild() { return BUILD; }

    public static String getVendorString() { return getVersionString() + " Copyright (c) 2015-2025 Acme Systems"; }

    public static String getVersionString() { return "Log Monitor: Release " + getVersion(); }

    public static String getVersion() { return "3.8 b" + BUILD; }

}
