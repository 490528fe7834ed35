/*
 * Keeps a password as the bytes from String.getBytes() in the platform default charset, and
 * getPassword rebuilds the text with that same charset. toString always prints **** so the value
 * stays out of logs and messages.
 */
package com.alvitra.service.osf.config;

/**
 * PasswordPropertyValue.java
 * This class represents a password property for the Configuration.
 *
 */
public class PasswordPropertyValue
{
   private byte[] passwordProperty = "".getBytes();

   /**
    * Create a PasswordPropertyValue with the given password.
    */
   public PasswordPropertyValue(String password)
   {
      this.passwordProperty = password.getBytes();
   }


   public String toString()
   {
      return "****";
   }


   public String getPassword()
   {
      return new String(passwordProperty);
   }


   public void setPassword(String password)
   {
      this.passwordProperty = password.getBytes();
   }


   /**
    * Returns the stored array itself, so writing into it changes this password.
    */
   public byte[] getBytes()
   {
      return this.passwordProperty;
   }


   public Object clone()
   {
      PasswordPropertyValue clone = new PasswordPropertyValue("");
      // A fresh array of the same length, filled by arraycopy, keeps the clone's bytes apart from
      // this instance's.
      clone.passwordProperty = new byte[this.passwordProperty.length];
      System.arraycopy(this.passwordProperty, 0, clone.passwordProperty, 0, this.passwordProperty.length);

      return clone;
   }


   public boolean equals(Object obj)
   {
      return passwordProperty.equals(obj);
   }

}
