package com.alvitra.repository;

/**
 * Repository version details.
 */
public class Version extends com.alvitra.Version{

	/**
	 * The build number.
	 */
	private static final int BUILD = 194;
	
	
	/**
	 * Returns the build number.
	 * 
	 * @return Repository Implementation build identifier.
	 */
	public static int getBuild(){
		
		// Must match the "b" number in getVersion(), which is written out separately.
		return BUILD;
	}
	
	
	public static String getVendorString(){
		
		return getVersionString() + " Copyright (c) 2015-2025 Acme Data Systems";
	}
	
	
	public static String getVersionString(){

			return "Entity Repository: Release " + getVersion();
	}


	/**
	 * Returns the version string, made of the release number and the build, e.g. "3.8 b194".
	 * @return the version string.
	 */
	public static String getVersion(){
		
		// Hard-coded. Update it together with BUILD.
		return "3.8 b194";
	}

}
