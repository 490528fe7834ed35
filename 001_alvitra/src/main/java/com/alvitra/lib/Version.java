package com.alvitra.lib;

/**
 * Product version information.
 */
public class Version extends com.alvitra.Version {

   /** The build ID of this product. */
   private static final int BUILD = 246;

   /**
    * Get the product build ID.
    *
    * @return Returns the product build ID.
    */
   public static int getBuild() {
      return BUILD;
   }

   /**
    * Get the product vendor string.
    *
    * @return Returns the product vendor string.
    */
   public static String getVendorString() {
      return getVersionString() + " Copyright (c) 2015-2025 Example Vendor";
   }

   /**
    * Get the product version string.
    *
    * @return Returns the product version string.
    */
   public static String getVersionString() {
      return "Framework Support Library: "
            + "Release " + getVersion();
   }

   /**
    * Get the product version.
    *
    * @return Returns the product version.
    */
   public static String getVersion() {
      // Build number 246 gives "3.8 b246".
      return "3.8" + " b" + BUILD;
   }
}
