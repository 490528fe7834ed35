package com.alvitra.service.osf.config;

import com.alvitra.Trace;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.service.osf.ServiceRuntimeException;

import javax.naming.NamingException;

/**
 * ObjectPropertyValue.java
 * This class represents a AlviTra OBJECT in the OSF Service Configuration.
 */
public class ObjectPropertyValue
{
   /**
    * name of the object.
    */
   private String objectName = "";

   /**
    * type of the object.
    */
   private String objectType = "";

   /**
    * name space of the configuration context that created the object.
    */
   private String ctxNamespace = "/";

   /**
    * readResolve.
    * Returns the deserialized instance itself.
    *
    * @return Object
    */
   private Object readResolve()
   {
      // Deserialization hook that returns the instance unchanged.
      return (this);
   }


   /**
    * Create a ObjectPropertyValue with the given objectName.
    *
    * @param objName name of this Object, cannot be null.
    * @throws ServiceRuntimeException if the name is invalid.
    */
   public ObjectPropertyValue(String objName)
   {
      // Object names use validateString, not the validateObjectName check that destinations use.
      if (!StringUtils.validateString(objName))
         throw new ServiceRuntimeException("Invalid OBJECT name '" + objName + "'.");

      // The type stays "" and the namespace stays "/" with this constructor.
      this.objectName = objName;
   }


   /**
    * Create a ObjectPropertyValue with the given objectName, objectType and factory Context.
    *
    * @param objName      name of this Object, cannot be null.
    * @param semanticType semantic type of OBJECT.
    * @param ctx          ReferenceContext of the configuration context that created this OBJECT.
    * @throws ServiceConfigurationException if the name or semantic type is invalid.
    */
   public ObjectPropertyValue(String objName, String semanticType, ReferenceContext ctx)
      throws ServiceConfigurationException
   {
      if (!StringUtils.validateString(objName))
         throw new ServiceConfigurationException("Invalid OBJECT name '" + objName + "'.");

      if (!StringUtils.validateString(semanticType))
         throw new ServiceConfigurationException("Invalid OBJECT semantic type name '" + semanticType + "'.");

      this.objectName = objName;
      this.objectType = semanticType;
      // Only the namespace string of ctx is kept. A null ctx throws NullPointerException here.
      setReferenceContext(ctx);
   }


   /**
    * Set the name of this OBJECT.
    *
    * @param objName object name.
    */
   public void setObjectName(String objName) throws ServiceConfigurationException
   {
      if (!StringUtils.validateString(objName))
         throw new ServiceConfigurationException("Invalid OBJECT name '" + objName + "'.");

      this.objectName = objName;
   }


   /**
    * Get the name of this OBJECT.
    *
    * @return String this Object's name.
    */
   public String getObjectName()
   {
      return (this.objectName);
   }


   /**
    * Set the semantic type of this OBJECT.
    *
    * @param semanticType of OBJECT.
    */
   public void setObjectType(String semanticType) throws ServiceConfigurationException
   {
      if (!StringUtils.validateString(semanticType))
         throw new ServiceConfigurationException("Invalid OBJECT semantic type name '" + semanticType + "'.");

      this.objectType = semanticType;
   }


   /**
    * Get the type of the OBJECT.
    *
    * @return String this Objects type.
    */
   public String getObjectType()
   {
      return (this.objectType);
   }


   /**
    * Set the ReferenceContext of the ConfigurationContext that created the object.
    *
    * @param ctx this Objects context.
    */
   public void setReferenceContext(ReferenceContext ctx)
   {
      // Keeps only the namespace. The context itself is rebuilt on each call to
      // getReferenceContext.
      this.ctxNamespace = ctx.getContextNameSpace();

   }


   /**
    * Get the ReferenceContext for the name space that created the OBJECT.
    *
    * @return ReferenceContext this Objects context, or null if it cannot be obtained.
    */
   public ReferenceContext getReferenceContext()
   {
      ReferenceContext ctx = null;

      try
      {
         // A new context is created on every call, rooted at a context built from nulls, for the
         // stored namespace.
         ctx = new ReferenceContext(new ReferenceContext(null, null), ctxNamespace);
      }
      catch (NamingException ex)
      {
         // The failure is logged and also printed, and the method returns null instead of
         // throwing. Callers must check for null.
         Trace.logError(this, "Naming Exception obtaining Reference Context for '" + this.toString() + "'. " + ex.getMessage());
         System.out.println("Naming Exception obtaining Reference Context for '" + this.toString() + "'. " + ex.getMessage());
      }

      return (ctx);
   }


   /**
    * Print the externalized Property for a OBJECT.
    *
    * @return String
    */
   public String toString()
   {
      // With the single-argument constructor the type is "", so a name "o1" prints as ".o1".
      return (this.objectType + "." + this.objectName);
   }

}
