package com.alvitra.tools.slang;

public class Version extends com.alvitra.Version
{
    /**
     * Embedded in getVersion, so every returned string changes with it.
     */
    private static final int BUILD = 106;

    public static int getBuild()
    {
        return BUILD;
    }

    public static String getVendorString()
    {
        return getVersionString()+" Copyright (c) 2015-2025 AlviTra Technologies";
    }

    public static String getVersionString()
    {
        return "SLANG Tool: Release "+getVersion();
    }

    public static String getVersion()
    {
        return "3.8 b" + BUILD;
    }
}
