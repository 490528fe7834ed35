package com.alvitra.sef;

/**
 * Represents the version of this software and contains version-related constants, properties and functions.
 *
 */
public class Version extends com.alvitra.Version {
	private static final int BUILD = 424;
	public static int getBuild() { return BUILD; }
	/**
	 * With BUILD = 424 this returns "3.8 b424".
	 */
	public static String getVersion() { return "3.8 b" + BUILD; }
	/**
	 * This string is also the start of the text from getVendorString().
	 */
	public static String getVersionString() {return "Service Event Fabric: Release " + getVersion(); }
	public static String getVendorString() {return getVersionString() + " Copyright (c) 2015-2025 AlviTra Technologies"; }
}
