/*
 * Reports this module's build and release text: getVersion appends BUILD to the release number,
 * and getVersionString and getVendorString each wrap the previous string with more text.
 */
package com.alvitra.slex;

public class Version extends com.alvitra.Version
{

	private static final int BUILD = 139;

	public Version()
	{
		super();
	}

	public static int getBuild()
	{
		return BUILD;
	}

	public static String getVendorString()
	{
		return (getVersionString() + " Copyright (c) 2015-2025 Example Vendor Inc.");
	}

	public static String getVersionString()
	{
		return ("Semantic Lexicon Manager: Release " + getVersion());
	}

	public static String getVersion()
	{
		return ("3.8 b" + BUILD);
	}

}
