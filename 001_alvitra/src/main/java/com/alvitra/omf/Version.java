package com.alvitra.omf;

/**
 * Provides up-to-date version information about the Object Mediation Framework
 * package.
 * 
 */
public class Version extends com.alvitra.Version {
	
	/** Build number */
	private static final int BUILD = 249;
	
    /**
     * Returns the build number
     * 
     * @return The build number
     */
    public static int getBuild() {
        // BUILD also forms part of getVersion, so changing it changes every version string.
        return BUILD;
    }
	
    /**
     *  Returns a long text description with vendor information
     *  
     *  @return Long text description with vendor information
     */
    public static String getVendorString() {
        return getVersionString() + " Copyright (c) 2015-2025 Example Vendor";
    }

    /**
     *  Returns the full name and version
     * 
     *  @return Full name and version
     */
    public static String getVersionString() {
        return "Object Mediation Framework: Release " + getVersion();
    }
    
    /**
     * Returns the framework version
     * @return The framework version
     */
    public static String getVersion() {
        // With BUILD = 249 this gives "3.8 b249". The release number itself is fixed in this
        // string.
        return "3.8 b" + BUILD;
    }
}
