package com.alvitra.lib.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the running JVM and its operating system: the Java version, the OS family, the
 * host name and optional parts of the class library.
 */
public class JVM
{
    /**
     * The Java feature release; releases before 9 were numbered 1.x, so 1.4 counts as 4.
     */
    private static final int VERSION = Runtime.version().feature();

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public JVM()
    {
    }

    public static boolean is1_4()
    {
        return VERSION >= 4;
    }

    public static boolean is1_5()
    {
        return VERSION >= 5;
    }

    public static boolean is1_7()
    {
        return VERSION >= 7;
    }

    public static boolean is9()
    {
        return VERSION >= 9;
    }

    public static boolean is14()
    {
        return VERSION >= 14;
    }

    public static boolean isWindowsOS()
    {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS()
    {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isSolarisOS()
    {
        return OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris");
    }

    /**
     * Returns the local host's name, fully qualified when asked; "localhost" when the local host
     * cannot be resolved.
     */
    public static String getPrimaryHostName(boolean fullyQualified)
    {
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            return fullyQualified ? address.getCanonicalHostName() : address.getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    public static String getOSVersion()
    {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
    }

    public static String getJVMInfo()
    {
        return "Java " + System.getProperty("java.version") + " " + System.getProperty("java.runtime.name", "");
    }

    public static String getJVMName()
    {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
    }

    public static String getJVMNVendorHome()
    {
        return System.getProperty("java.vendor") + " " + System.getProperty("java.home");
    }

    /**
     * Loads the named class without initializing it; returns null when the class is not there.
     */
    public Class<?> loadClass(String name)
    {
        try
        {
            return Class.forName(name, false, JVM.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }

    /**
     * True when the AWT classes are present.
     */
    public boolean supportsAWT()
    {
        return loadClass("java.awt.Color") != null;
    }

    /**
     * True when the JDBC classes are present.
     */
    public boolean supportsSQL()
    {
        return loadClass("java.sql.Date") != null;
    }
}
