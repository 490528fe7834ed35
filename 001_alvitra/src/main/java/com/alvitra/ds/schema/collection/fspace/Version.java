/*
 * Supplies the F-Space build number and version text; getVersion yields "3.8 b3" and
 * getVendorString embeds it in a release banner.
 */
package com.alvitra.ds.schema.collection.fspace;

/**
 * Version identification
 */
public class Version extends com.alvitra.Version {

	private static final int BUILD = 3;

	public static int getBuild() {
		return BUILD;
	}	
	
	public static String getVendorString() {
		return "F-Space: Release " + getVersion() + " Copyright (c) 2015-2025 Acme Data Systems";
	}
	
	public static String getVersion() {
		return "3.8" + " b" + BUILD;
	}
	
}
