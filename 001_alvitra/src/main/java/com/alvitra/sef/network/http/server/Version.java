/*
 * Supplies version strings: getVersion appends the BUILD number to a fixed release prefix, and
 * getVersionString and getVendorString each wrap the string before them.
 */
package com.alvitra.sef.network.http.server;

/**
 * Version Artifact
 *
 */
public class Version extends com.alvitra.Version
{
	private static final int BUILD = 150;

	public static int getBuild() {
		return BUILD;
	}

	public static String getVendorString()
	{
		return getVersionString() + " Copyright (c) 2015-2025 Northwind Labs";
	}

    public static String getVersionString()
    {
        return "CometZ Release " + getVersion();
    }

    public static String getVersion()
    {
        return "3.8 b" + BUILD;
    }
}
