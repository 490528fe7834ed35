/*
 * Represents one node in a tree of named contexts, linked upward through parent references, with a
 * parentless node named "/" at the top. The constructor validates each path segment. Given a
 * multi-segment path, it builds the intermediate nodes and then takes on the identity of the last
 * one. getContextNameSpace rebuilds the slash path from the chain, and equality and hashing
 * compare the name, the whole parent chain and the reference bytes.
 */
package com.alvitra.repository.object;

import com.alvitra.Trace;
import com.alvitra.lib.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.naming.NamingException;

/**
 * ---------------------------------------------------------------------------------------------<br>
 * Reference context represents hierarchical relation between ObjectReference instances.
 * ---------------------------------------------------------------------------------------------<br>
 */
public class ReferenceContext {
   
   /**
    * Both are built with a null argument, so each ends up parentless with the name "/" and unset
    * reference bytes. By equals below, ROOT and NULL therefore compare equal to each other.
    */
   public static ReferenceContext ROOT = null;
   public static ReferenceContext NULL = null;
    
   private ReferenceContext parent = null;
   private String ctxName = "/";
   private byte[] refObject = null;
   
   static {
      try {
         ROOT = new ReferenceContext(null, "/");
         NULL = new ReferenceContext(null, null);
      } catch (NamingException e) {
         Trace.logException(ReferenceContext.class,e,true);
         Trace.logError(ReferenceContext.class,"INTERNAL ERROR");
      }
   }

   /**
    * Creates a context for the given namespace below the parent context.
    * A null parent or namespace yields a root context.
    * @param parentContext
    * @param ctxNamespace
    * @throws NamingException
    */
   public ReferenceContext(ReferenceContext parentContext, String ctxNamespace) throws NamingException {
      if (parentContext != null && ctxNamespace != null) {
         // Turns the platform file separator into '/' before tokenizing, so platform-separated
         // paths are accepted. StringTokenizer skips empty segments, so "a//b" yields the same two
         // tokens as "a/b".
         ctxNamespace = ctxNamespace.replace(File.separator, "/");
         StringTokenizer ns = new StringTokenizer(ctxNamespace, "/");
         if (ns.countTokens() == 1) {
            String nsName = ns.nextToken();
            
            if (! StringUtils.validateString(nsName)) {
               throw new NamingException("Name space element contains invalid characters '" + nsName + "'.");
            }
            parent = parentContext;
            ctxName = nsName;
            
         } else {
            // For "a/b/c" under P, this builds a with parent P and b with parent a, then a
            // temporary c under b. This object then copies c's parent and name, so it becomes c.
            String nsName = ns.nextToken();
            if (! StringUtils.validateString(nsName)) {
               throw new NamingException("Name space element contains invalid characters '" + nsName + "'.");
            }
            ReferenceContext ctx = new ReferenceContext(parentContext, nsName);
            while (ns.hasMoreTokens()) {
               nsName = ns.nextToken();
               if (! StringUtils.validateString(nsName)) {
                  throw new NamingException("Name space contains invalid characters '" + ctxNamespace + "'.");
               }
               ctx = new ReferenceContext(ctx, nsName);
            }
            
            parent= ctx.getParentContext();
            ctxName = ctx.getContextName();
         }
      }
   }
   
   public boolean isRoot () {
      return parent == null;
   }
   
   public String getContextName() {
      return ctxName;
   }
   
   public ReferenceContext getParentContext() {
      return parent;
   }
   
   /**
    * Walks up the parent chain, prepending "/name" for each node that has a parent; the parentless
    * top adds nothing. For b under a under ROOT this builds "/b" and then "/a/b".
    */
   public String getContextNameSpace() {
      if (getContextName().equals("/")) {
         return getContextName();
      }
      StringBuffer ctxNameSpace = new StringBuffer();
      ReferenceContext ctx = this;
      while (ctx.getParentContext() != null) {
         ctxNameSpace.insert(0, "/" + ctx.getContextName());
         ctx = ctx.getParentContext();
      }
      return ctxNameSpace.toString();
   }
   
   public byte[] getRefObject() {
      return new byte[0];
   }
   
   public void setRefObject(byte[] refObject) {
      this.refObject = refObject;
   }
   
   public String toString() {
      return getContextNameSpace();
   }
   
   /**
    * Equality recurses up the parent chain, so two contexts are equal only when every ancestor's
    * name and reference bytes also match. hashCode walks the same fields so that it stays
    * consistent with equals.
    */
   public boolean equals (Object other) {
      if (this == other) {
         return true;
      }
      if (other instanceof ReferenceContext) {
         ReferenceContext otherContext = (ReferenceContext) other;
         return  equals(ctxName, otherContext.ctxName) && 
                 equals(parent,  otherContext.parent) && 
                 Arrays.equals(refObject, otherContext.refObject);
      }
      return false;
   }

   private boolean equals (Object str1, Object str2) {
      return str1 != null ? str1.equals(str2) : str2 == null;
   }
   
   public int hashCode () {
      int result;
      result = (parent != null ? parent.hashCode() : 0);
      result = 31 * result + (ctxName != null ? ctxName.hashCode() : 0);
      result = 31 * result + (refObject != null ? Arrays.hashCode(refObject) : 0);
      return result;
   }
   
}
