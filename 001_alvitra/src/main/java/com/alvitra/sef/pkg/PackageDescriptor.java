/*
 * Describes one package by its type and name, together with flags that control how it is loaded.
 * Autoload and global scope are held as Boolean, so null can mean "not set" apart from false. The
 * create factories fill these flags from explicit arguments or, when those are null, from the
 * Package settings. The full name built from type and name is the key that manifests use for
 * lookup and removal. Two descriptors are equal only when their identity and all of their flags
 * match.
 */
package com.alvitra.sef.pkg;

import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.java.Utils;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sef.dispatcher.AbstractPackageDescriptor;

import javax.naming.NamingException;

/**
 * This class represents a package descriptor.
 *
 */
public class PackageDescriptor extends AbstractPackageDescriptor {

  private PackageType packageType;
  private String packageName;
  /**
   * A null value reads as false in isAutoload, and isAutoloadNotSet still reports it as unset.
   */
  private Boolean autoloadPackage;  // If not set will have 'null' value
  /**
   * Both loader flags start as true until a setter or update changes them.
   */
  private boolean useChainedLoader = true;
  private boolean loadAsRoot = true;
  /**
   * Null means no scope has been chosen yet, and isGlobal then returns false.
   */
  private Boolean global;

  PackageDescriptor(Package pkg) {
    setPackage(pkg);
  }

  void setPackage(Package pkg) {
    this.packageType = pkg.getType();
    this.packageName = pkg.getName();
  }

  public String getPackageName() {
    return packageName;
  }

  public PackageType getPackageType() {
    return packageType;
  }

  @Override
  public void setAutoload(boolean autoload) {
    this.autoloadPackage = autoload;
  }

  @Override
  public boolean isAutoload() {
    return autoloadPackage != null && autoloadPackage.booleanValue();
  }

  @Override
  protected boolean isAutoloadNotSet() {
    return autoloadPackage == null;
  }

  protected void setUseChainedLoader(boolean useChainedLoader) {
    this.useChainedLoader = useChainedLoader;
  }

  public boolean useChainedLoader() {
    return this.useChainedLoader;
  }

  protected void setLoadAsRoot(boolean loadAsRoot) {
    this.loadAsRoot = loadAsRoot;
  }

  public boolean loadAsRoot() {
    return this.loadAsRoot;
  }

  @Override
  protected void setGlobal() {
    // Takes the scope from the package type alone, through Package.isAutoGlobal.
    setGlobal(Package.isAutoGlobal(packageType));
  }

  @Override
  public void setGlobal(boolean global) {
    this.global = Boolean.valueOf(global);
  }

  @Override
  public boolean isGlobal() {
    return global != null && global.booleanValue();
  }

  @Override
  protected boolean isGlobalNotSet() {
    return global == null;
  }

  @Override
  public boolean isGlobalNotMatch(PackageDescriptor other) {
    return global != other.global;
  }

  @Override
  public boolean isGeneric() {
    return Package.isGeneric(packageType);
  }

  public boolean isReplicable() {
    // A package is replicable only when it is generic and also set to global.
    return isGeneric() && isGlobal();
  }

  public String getFullName() {
    return Package.getFullName(packageType, packageName);
  }

  public static Pair<PackageType, String> parseFullName(String fullName) throws NamingException {
    return Package.parseFullName(fullName);
  }

  public boolean isValid() {
    return isValid;
  }

  @Override
  public String toString() {
    return getFullName();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    else if (other instanceof PackageDescriptor) {
      final PackageDescriptor otherDescriptor = (PackageDescriptor)other;
      // Null autoload and global values are compared with equalsNullSafe, but type and name are
      // expected to be non-null.
      return packageType.equals(otherDescriptor.packageType) &&
             packageName.equals(otherDescriptor.packageName) &&
             useChainedLoader == otherDescriptor.useChainedLoader &&
             loadAsRoot == otherDescriptor.loadAsRoot &&
             Utils.equalsNullSafe(autoloadPackage, otherDescriptor.autoloadPackage) &&
             Utils.equalsNullSafe(global, otherDescriptor.global);
    }
    else {
      return false;
    }
  }

  public static PackageDescriptor create(Package pkg) {
    // Passing null for autoload and global makes both flags come from the package.
    return create(pkg, (Boolean)null);
  }

  public static PackageDescriptor create(Package pkg, Boolean autoload) {
    return create(pkg, autoload, (Boolean)null);
  }

  public static PackageDescriptor create(Package pkg, Boolean autoload, Boolean global) {
    PackageDescriptor result = new PackageDescriptor(pkg);
    // An explicit argument wins; when it is null, autoload is true if the package has no autoload
    // setting or its setting is true, so null plus an unset package gives true.
    result.setAutoload(autoload != null ? autoload.booleanValue() : isAutoloadNotSet(pkg) || pkg.isAutoload());
    // An explicit argument wins; when it is null, an unset package scope falls back to the type
    // default from isAutoGlobal, and otherwise the package's own isGlobal is used.
    result.setGlobal(global != null ? global.booleanValue() :
                                      (isGlobalNotSet(pkg) ? Package.isAutoGlobal(pkg.getType()) : pkg.isGlobal()));
    return result;
  }

  @Override
  public void update(PackageDescriptor other) {
    // Copies only the loading settings; type, name and global scope stay as they are.
    setAutoload(other.autoloadPackage);
    setUseChainedLoader(other.useChainedLoader);
    setLoadAsRoot(other.loadAsRoot);
  }

  @Override
  public PackageDescriptor clone() {
    return (PackageDescriptor)super.clone();
  }

}
