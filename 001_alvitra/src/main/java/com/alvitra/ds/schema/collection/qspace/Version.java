package com.alvitra.ds.schema.collection.qspace;

public class Version extends com.alvitra.Version {

	/** Build number counter. */
	private static final int BUILD = 15;

	/**
	 * Get the current build number.
	 */
	public static int getBuild( ) {
		return BUILD;
	}
	
	/**
	 * Get vendor string.
	 */
	public static String getVendorString() {
		return "Q-Space: Release 3.8 b15 Copyright (c) 2015-2025 Example Vendor Ltd.";
	}
	
	/**
	 * Get version.
	 */
	public static String getVersion() {
		return "3.8 b15";
	}
}
