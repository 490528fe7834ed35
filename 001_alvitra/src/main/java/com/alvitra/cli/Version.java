/*
 * Builds the release strings by nesting calls: getVendorString wraps getVersionString, which wraps
 * getVersion, giving "3.8 b135".
 */
package com.alvitra.cli;

public class Version extends com.alvitra.Version
{
	private static final int BUILD = 135;

	public static String getVendorString()
	{
		return getVersionString() + " Copyright (c) 2015-2025 Example Software Corp";
	}

	public static String getVersionString()
	{
		return "Fabric Client: Release " + getVersion();
	}

	public static String getVersion()
	{
		return "3.8 b" + BUILD;
	}
}
