/*
 * Static helpers that build class names, archive names and jar entry paths for SDO classes and
 * their companion validator, EDL and HTML entries. Most paths are built with makeSubpath, which
 * inserts a subpackage before the simple class name. Class names are turned into jar paths by
 * MemoryJarFile, and an extension is then appended.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.lib.loader.MemoryJarFile;

/**
 * SDO utility routines.
 */
public class SdoUtils {

  public static String makeFullClassName(String _package, String className) {
    // A null or empty package returns the class name unchanged, so no leading dot appears.
    if ((_package == null) || (_package.length() == 0)) return className;
    return _package + "." + className;
  }

  /**
   * Appends ".jar" only when it is missing: "employee" becomes "employee.jar", while null stays
   * null.
   */
  public static String makeArchiveName(String archiveName) {
    if (archiveName == null)
      return null;
    if (!archiveName.endsWith(".jar")) {
      archiveName += ".jar";
    }
    return archiveName;
  }

  /**
   * Strips one trailing ".pkg": "core.pkg" becomes "core"; a null name throws.
   */
  public static String makeSimplePackageName(String packageName) {
    if (packageName.endsWith(".pkg")) {
      packageName = packageName.substring(0, packageName.length() - ".pkg".length());
    }
    return packageName;
  }

  public static String getClassPathInJar(String className) {
    return MemoryJarFile.convertClassNameToPathInJar(className) + ".class";
  }

  public static String getNestedClassPathInJar(String parentClassName, String className) {
    // Uses "$" between the outer and inner names, as the JVM does for nested class files.
    return MemoryJarFile.convertClassNameToPathInJar(parentClassName) + "$" + className + ".class";
  }

  /**
   * "com/a/B.class" becomes "com.a.B"; names without ".class" only have their slashes converted.
   */
  public static String convertClassPathInJarToFullClassName(String classPathInJar) {
    classPathInJar = classPathInJar.replaceAll("/", ".");
    if (classPathInJar.endsWith(".class")) {
      classPathInJar = classPathInJar.substring(0, classPathInJar.length() - ".class".length());
    }
    return classPathInJar;
  }

  public static String getSrcPathInJar(String className) {
    return MemoryJarFile.convertClassNameToPathInJar(className) + ".java";
  }

  public static String getValidatorClassPathInJar(String className) {
    return MemoryJarFile.convertClassNameToPathInJar(getValidatorClassName(className)) + ".class";
  }

  public static String getValidatorSrcPathInJar(String className) {
    return MemoryJarFile.convertClassNameToPathInJar(getValidatorClassName(className)) + ".java";
  }

  public static String getValidatorClassName(String className) {
    return makeSubpath(className, "validator");
  }

  /**
   * Null or empty gives "validator", while "com.x" gives "com.x.validator".
   */
  public static String getValidatorPackageName(String _package) {
    if (_package == null) {
      _package = "";
    }
    if (!_package.isEmpty()) {
      _package += ".";
    }
    return _package + "validator";
  }

  public static String getEDLPathInJar(String className) {
    return MemoryJarFile.convertClassNameToPathInJar(makeSubpath(className, "edl")) + ".edl";
  }

  public static String getHtmlPathInJar(String className) {
    return MemoryJarFile.convertClassNameToPathInJar(makeSubpath(className, "html")) + ".html";
  }

  /**
   * Splits at the last dot: "com.employee.Employee" with "edl" gives "com.employee.edl.Employee",
   * and "Employee" alone gives "edl.Employee".
   */
  public static String makeSubpath(String fullClassName, String subpath) {

    String packageName = "";
    String className = fullClassName;

    int pos = fullClassName.lastIndexOf('.');
    if (pos != -1) {
      packageName = fullClassName.substring(0, pos);
      className = fullClassName.substring(pos + 1);
    }

    return makeSubpath(packageName, className, subpath);
  }

  /**
   * A null or empty package yields just subpath plus class name, for example "validator.Employee".
   */
  public static String makeSubpath(String _package, String className, String subpath) {

    if (_package == null) {
      _package = "";
    } else if (!_package.isEmpty()) {
      _package += ".";
    }

    _package += subpath + ".";
    return _package + className;
  }

  /**
   * Returns an empty string for names without a dot.
   */
  public static String getPackageName(String fullClassName) {

    int pos = fullClassName.lastIndexOf('.');
    if (pos != -1) {
      return fullClassName.substring(0, pos);
    }
    return "";
  }
}
