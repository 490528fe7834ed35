package com.alvitra.tools.mnode;

/**
 * Extends the base version info to provide the version data of the Management Node.
 *
 */
public class Version extends com.alvitra.Version
{
    /**
     * The build number.
     */
    private static final int BUILD = 83;

    /**
     * Returns the build number.
     *
     * @return the build number
     */
    public static int getBuild()
    {
        return BUILD;
    }

    /**
     * Gets the vendor-specific string, which includes the version string and a copyright notice.
     *
     * @return the vendor string.
     */
    public static String getVendorString()
    {
        return getVersionString() + " Copyright (c) 2015-2025 Acme Data Systems";
    }

    /**
     * Gets the version string.
     *
     * @return the version string.
     */
    public static String getVersionString()
    {
        return "Management Node: Release " + Version.getVersion();
    }

    /**
     * Gets the version of the distribution in the "MajorVersion.MinorVersion b{Build}" format.
     *
     * @return the version of the distribution
     */
    public static String getVersion()
    {
        // The build number comes from BUILD, so 83 gives "3.8 b83".
        return "3.8 b" + BUILD;
    }
}
