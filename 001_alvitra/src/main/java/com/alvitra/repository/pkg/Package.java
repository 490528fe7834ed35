/*
 * Models a package identified by its type and name. It carries a description, a version counter, a
 * de-duplicated list of JAR file names, dependencies stored as full names, and optional global and
 * autoload flags. Most mutators refresh a modification timestamp, and the list methods are
 * synchronized and return copies. The create factories fill in flag defaults, update merges
 * another package's editable fields into this one and bumps the version, and parseFullName splits
 * a "type.name" string back into its parts.
 */
package com.alvitra.repository.pkg;

import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.java.Utils;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.sef.dispatcher.AbstractPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

/**
 * ---------------------------------------------------------------------------------------------<br>
 * Represents AlviTra package.
 * ---------------------------------------------------------------------------------------------<br>
 */
public class Package extends AbstractPackage {

   private String name = "";
   private PackageType type = PackageType.service;
   private String description = "";
   private int version = 1;

   /**
    * Global and autoload are tri-state, with null meaning not set, which isGlobalNotSet and
    * isAutoloadNotSet report. isGlobal and isAutoload treat null as false.
    */
   private Boolean global;
   private Boolean autoload;
   /**
    * Created lazily by addDependency, so it stays null until the first dependency is added, and
    * every reader checks for null.
    */
   private List<String> dependencies;
   private List<String> pkgCollectionJARs = new ArrayList<String>();

   private boolean packageDirty = false;
   
   // Time of the last modification.
   private long timestamp = -1; 
   
   protected Package() {
       touch();
    }
   
   protected Package(PackageType type, String name) {
      setType(type);
      setName(name);
   }
   
   private void setType (PackageType objectType) {
      this.type = objectType;
      touch();
   }

   public PackageType getType () {
      return this.type;
   }
   
   private void setName (String name) {
      this.name = name;
      touch();
   }
   
   public String getName () {
      return this.name;
   }

   public void setDescription (String description) {
      this.description = description;
      touch();
   }
   
   public String getDescription () {
      return this.description;
   }
   
   void setVersion (int version) {
      this.version = version;
      touch();
   }
   
   public int getVersion () {
      return this.version;
   }
   
   public void nextVersion () {
      this.version +=1;
      touch();
   }
   
   public synchronized void addJAR (String jarFileName) {
      if (! containsJAR(jarFileName)) {
         pkgCollectionJARs.add(jarFileName);
         touch();
      }
   }

   public synchronized void removeJAR (String jarFileName) {
      if (pkgCollectionJARs.remove(jarFileName)) {
         touch();
      }
   }
   
   public synchronized boolean containsJAR (String jarFileName) {
      return pkgCollectionJARs.contains(jarFileName);
   }
   
   public synchronized void clearJARs () {
      pkgCollectionJARs.clear();
      touch();
   }
   
   public synchronized List<String> listJARs () {
      return new ArrayList<String>(pkgCollectionJARs);
   }
   
   void setDirty(boolean dirty) {
      packageDirty = dirty;
      touch();
   }
   
   public boolean isValid () {
      return ! packageDirty;
   }
   
   /**
    * Joins type and name with a dot: a type whose text is sdo and the name orders give
    * "sdo.orders". getArtifactName then appends ".pkg", giving "sdo.orders.pkg".
    */
   public static String getFullName (PackageType type, String name) {
      return type + "." + name;
   }
   
   public String getFullName () {
      return getFullName(type, name);
   }
   
   public static String getArtifactName (PackageType type, String name) {
      return getFullName(type, name) + ".pkg";
   }
   
   public String getArtifactName () {
      return getArtifactName(type, name);
   }
   
   public long getTimestamp () {
      return timestamp;
   }
   
   /**
    * Refreshed by both constructors and by changes to type, name, description, version, JARs,
    * dependencies and the dirty flag. Add and remove refresh it only when the list actually
    * changes, and setGlobal and setAutoload never refresh it.
    */
   private void touch () {
      timestamp = System.currentTimeMillis();
   }
   
   protected void setGlobal () {
      setGlobal(isAutoGlobal(type));
   }
   
   public void setGlobal (boolean global) {
      this.global = global;
   }
   
   public boolean isGlobal () {
      return global != null && global;
   }
   
   public boolean isGlobalNotSet () {
      return global == null;
   }
   
   public boolean isGlobalNotMatch(Package otherPkg) {
      return global != otherPkg.global;
   }
   
   /**
    * Only sdo defaults to global. Collection counts as generic but gets global set to false, and
    * isReplicable needs both a generic type and a global flag that is explicitly true.
    */
   public static boolean isAutoGlobal (PackageType type) {
      return type == PackageType.sdo;
   }
   
   public boolean isGeneric  () {
      return isGeneric (type);
   }
   
   public static boolean isGeneric (PackageType type) {
      return type == PackageType.sdo || type == PackageType.collection;
   }
   
   public boolean isReplicable() {
      return isGeneric() && isGlobal();
   }
   
   public void setAutoload (boolean autoload) {
      this.autoload = autoload;
   }
   
   public boolean isAutoloadNotSet () {
      return autoload == null;
   }
   
   public boolean isAutoload () {
      return autoload != null && autoload;
   }
   
   /**
    * Stores the dependency under its full name, so containsDependency and removeDependency must be
    * given "type.name" rather than the bare name.
    */
   public synchronized void addDependency (PackageType pkgType, String pkgName) {
      if (dependencies == null) {
         dependencies = new ArrayList<String>();
      }
      String pkgFullName = getFullName(pkgType, pkgName);
      if (! containsDependency(pkgFullName)) {
         dependencies.add(pkgFullName);
         touch();
      }
   }
   
   public synchronized void removeDependency (String pkgFullName) {
      if (dependencies != null) {
         if (dependencies.remove(pkgFullName)) {
            touch();
         }
      }
   }
   
   public synchronized boolean containsDependency (String pkgFullName) {
      return  dependencies != null && dependencies.contains(pkgFullName);
   }
   
   public synchronized void clearDependencies () {
      if (dependencies != null) {
         dependencies.clear();
         touch();
      }
   }
   
   public synchronized List<String> listDependencies () {
      return dependencies != null ? new ArrayList<String>(dependencies) : new ArrayList<String>();
   }
   
   public String toString () {
      return getFullName();
   }
   
   /**
    * Copies the description and fresh copies of both lists, and takes global and autoload only
    * when the source has them set. It keeps this package's own type, name and dirty flag. The
    * version is incremented rather than copied, so a package at version 3 becomes 4 whatever the
    * source holds.
    */
   public void update(Package updatedPkg){
      description = updatedPkg.description;
      pkgCollectionJARs = (updatedPkg.pkgCollectionJARs != null) ? new ArrayList<String>(updatedPkg.pkgCollectionJARs) : null;
      dependencies = (updatedPkg.dependencies != null) ? new ArrayList<String>(updatedPkg.dependencies) : null;
      if (updatedPkg.global != null) {
         global = updatedPkg.global;
      }
      if (updatedPkg.autoload != null) {
         autoload = updatedPkg.autoload;
      }
      nextVersion();
   }

   /**
    * Gives the copy its own JAR and dependency lists through ArrayList.clone, so later list edits
    * on either package leave the other unchanged. The casts hold because both fields are only ever
    * assigned ArrayList instances.
    */
   public Package clone() {
      Package obj = (Package)super.clone();
      obj.pkgCollectionJARs = (pkgCollectionJARs != null) ?(ArrayList<String>)((ArrayList<String>) pkgCollectionJARs).clone() : null;
      obj.dependencies = (dependencies != null) ?(ArrayList<String>)((ArrayList<String>) dependencies).clone() : null;
      return obj;
   }
   
   /**
    * Packages are equal when their type and name match.
    */
   public boolean equals(Object otherObj) {
      return  this == otherObj || otherObj instanceof Package && 
              type.equals(((Package)otherObj).type) && 
              name.equals(((Package)otherObj).name);
   }
   
   /**
    * Extends equals with version, description, JARs, both flags and dependencies; the dirty flag
    * and timestamp are not compared.
    */
   public boolean equalsFully (Package otherObj) {
      return 
         equals(otherObj) && 
         version == otherObj.version && 
         Utils.equalsNullSafe(description, otherObj.description) && 
         Utils.equalsNullSafe(pkgCollectionJARs, otherObj.pkgCollectionJARs) &&
         Utils.equalsNullSafe(global, otherObj.global) &&
         Utils.equalsNullSafe(autoload, otherObj.autoload) && 
         Utils.equalsNullSafe(dependencies, otherObj.dependencies);
   }
   
   private static Pattern PACKAGE_PATTERN = Pattern.compile("(?i)([^\\.]+)\\.([^\\.]+)");

   /**
    * Uses find rather than a full match, so it takes the first two dot-free segments.
    * "sdo.orders.pkg" yields sdo and orders, and a package name containing a dot is cut at that
    * dot. A string with no dot throws NamingException, while unknown type text makes
    * PackageType.valueOf throw IllegalArgumentException.
    */
   public static Pair<PackageType, String> parseFullName (String name) throws NamingException {
      Matcher matcher = PACKAGE_PATTERN.matcher(name);
      if (! matcher.find()) {
         throw new NamingException("Package name '" + name + "' is invalid.");
      }
      return new Pair<PackageType, String>(PackageType.valueOf(matcher.group(1)),matcher.group(2));
   }
      
   public static Package create (PackageType type, String name) {
      return create(type, name, null, null);
   }
      
   public static Package create (PackageType type, String name, String jarFileName) {
      Package result = Package.create(type, name);
      result.addJAR(jarFileName);
      return result;
   }
   
   /**
    * A null autoload defaults to true. A null global stays unset except for generic types: sdo
    * becomes global and collection gets false. So create(collection, n, null, null) gives
    * isGlobalNotSet false and isGlobal false.
    */
   public static Package create (PackageType type, String name, Boolean autoload, Boolean global) {
      Package result = new Package(type, name);
      result.setAutoload(autoload != null ? autoload : true);
      if (global != null) {
         result.setGlobal(global);
      } else if (result.isGeneric()) {
         result.setGlobal();
      }
      return result;
   }
   
}
