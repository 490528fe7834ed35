/*
 * Extends the JNDI name-class pair with a type string and a stored object. The object is kept only
 * as the text of whatever was passed to setObject. The remaining accessors hand straight through
 * to NameClassPair.
 */
package com.alvitra.repository.object;

import javax.naming.NameClassPair;

/**
 * ---------------------------------------------------------------------------------------------<br>
 * Represents the binding of JNDI object.
 * ---------------------------------------------------------------------------------------------<br>
 */
public class Binding extends NameClassPair {
   
   private String type = "";
   /**
    * Starts as an empty string, so getObject returns "" until setObject is called.
    */
   private String obj = "";
   
   public Binding(String name, String className, String type, boolean isRelative) {
      super(name, className, isRelative);
      this.type = type;
   }

   public String getClassName() {
      return super.getClassName();
   }

   public String getName() {
      return super.getName();
   }
   
   public String getType () {
      return type;
   }
   
   public String getNameInNamespace() {
      return super.getNameInNamespace();
   }

   public boolean isRelative() {
      return super.isRelative();
   }

   public void setClassName(String name) {
      super.setClassName(name);
   }

   public void setName(String name) {
      super.setName(name);
   }

   public void setNameInNamespace(String fullName) {
      super.setNameInNamespace(fullName);
   }

   public void setRelative(boolean b) {
      super.setRelative(b);
   }
   
   public Object getObject () {
      return obj;
   }
   
   /**
    * Stores xdoc.toString(), so a null argument throws NullPointerException, and getObject later
    * returns a String rather than the object that was passed in.
    */
   public void setObject (Object xdoc) {
      obj = xdoc.toString();
   }

   public String toString() {
      return super.toString();
   }
   
}
