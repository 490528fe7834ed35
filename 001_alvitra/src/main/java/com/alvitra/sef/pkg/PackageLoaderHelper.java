/*
 * Loads a package into the component's manifest manager only when that package is registered and
 * not yet loaded. Returns true for any registered package, whether or not it was already loaded.
 */
package com.alvitra.sef.pkg;

import com.alvitra.sef.FabricComponent;

import javax.naming.NamingException;

public class PackageLoaderHelper {

  public static boolean loadPackageIfRegistered(FabricComponent component,
                                                String packageName) throws PackageManifestException, NamingException {
    if (component.getPackageManifestManager().existsPackage(packageName)) {
      if (!component.getPackageManifestManager().isPackageLoaded(packageName)) {
        component.getPackageManifestManager().loadPackage(packageName);
      }
      return true;
    }
    return false;
  }

}
