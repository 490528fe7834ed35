/*
 * Holds the generator's display name and fixed release numbers and joins them into version
 * strings, which both service classes log when first loaded.
 */
package com.alvitra.swagger.client.gen;

public class Version
{
	public static final String NAME = "ExampleVendor Swagger Client Generator";
	
	private final static int MAJOR_VERSION = 1;
	
	private final static int MINOR_VERSION = 1;
	
	private final static int BUILD = 1;
	
	public static int getBuild()
	{
		return BUILD;
	}
	
	public static int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	public static int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	/**
	 * Gives NAME followed by ": Release 1.1 b1" for the current constants.
	 */
	public static String getVersionString()
	{
		return NAME + ": Release " + getMajorVersion() + "." + getMinorVersion() + " b" + getBuild();
	}

	public static String getVendorString()
	{
		return  getVersionString() + "\n\n" + "Copyright (c) 2015-2024 ExampleVendor";
	}
}
