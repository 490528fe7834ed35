package com.alvitra.sef.network.xmpp.server;

public class Version extends com.alvitra.Version
{
   /**
    * Current server build.
    * 
    */
   private final static int BUILD = 13;

   /**
    * Returns server build.
    * 
    * @return build.
    */
   public static int getBuild()
   {
      return BUILD;
   }

   /**
    * Returns vendor text string (vendor information).
    * 
    * @return vendor string.
    */
   public static String getVendorString()
   {
      return (getVersionString() + " Copyright (c) 2015-2025 Example Systems Inc.");
   }

   /**
    * Returns version text string.
    * 
    * @return version string.
    */
   public static String getVersionString()
   {
      return "XMPP Server: Release " + getVersion();
   }

   public static String getVersion()
   {
      // Hard-coded text; it must be kept in step with BUILD above, which getBuild() reports
      // separately.
      return "3.8 b13";
   }

}
