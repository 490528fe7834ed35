/*
 * Supplies the component's build number and composes its version, version and vendor strings. Each
 * getter returns fixed text: getVendorString builds on getVersionString, which builds on
 * getVersion.
 */
package com.alvitra.sdo;

/** ***********************************************************************************
 * Provides access to version information for this component.
 *
 *************************************************************************************/


public class Version extends com.alvitra.Version
{

     private static final int BUILD = 199;

     public static int getBuild()
     {
          return BUILD;
     }

     public static String getVendorString()
     {
          return getVersionString() + " Copyright (c) 2015-2025 Northwind Data Labs";
     }

     public static String getVersionString()
     {
          return "Structured Data Objects: Release " + Version.getVersion();
     }

     public static String getVersion()
     {
          // BUILD and the build number in this string are separate literals, so changing one does
          // not change the other.
          return "3.8 b199";
     }


}
