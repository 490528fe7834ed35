/*
 * Exception for package manifest failures. Its four constructors pass message and cause to
 * FabricException, and getPrefix adds a fixed label.
 */
package com.alvitra.sef.pkg;

import com.alvitra.sef.FabricException;

public class PackageManifestException extends FabricException {

  public PackageManifestException() {
    super();
  }

    public PackageManifestException(String message) {
        super(message);
    }

    public PackageManifestException(Throwable exception) {
        super(exception);
    }

    public PackageManifestException(String message, Throwable exception) {
        super(message, exception);
    }

    @Override
    protected String getPrefix() {
        return "Package Manifest Exception";
    }

}
