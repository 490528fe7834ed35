/*
 * Checked exception for package configuration failures, built with no detail, a message, a cause,
 * or both.
 */
package com.alvitra.runtime.mf.admin.pkg;

public class PackageConfigurationException
extends Exception {

  public PackageConfigurationException() {
    super();

  } // PackageConfigurationException()...


  public PackageConfigurationException(String description) {
    super(description);

  } // PackageConfigurationException()...


  public PackageConfigurationException(Throwable cause) {
    // Copies the cause's message, so a null cause fails with NullPointerException before the base
    // constructor runs.
    super(cause.getMessage(),cause);

  } // PackageConfigurationException()...

  public PackageConfigurationException(String description, Throwable cause) {
    super(description,cause);

  } // PackageConfigurationException()...

} // class PackageConfigurationException...
