package com.alvitra.service.osf.config;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.service.osf.ServiceRuntimeException;

/**
 * DestinationPropertyValue.java
 * This class represents a DESTINATION in the OSF Service Configuration.
 */
public class DestinationPropertyValue
{
   /** name of the destination. */
   private String destinationName = "defaultDestinationName";

   /** type of the destination. */
   private String semanticType = "JMSDestination";

   /** factory that created the destination. */
   private String destinationFactoryType = "defaultFactoryType";


   /**
    * Create a DestinationPropertyValue with the given destinationName.
    *
    * @param <destName> name of this Destination, cannot be null.
    * @throws ServiceRuntimeException if the name is invalid.
    */
   public DestinationPropertyValue(String destName)
   {
      // The single-argument constructor throws the unchecked ServiceRuntimeException. The other
      // constructor and the setters throw the checked ServiceConfigurationException.
      if (!StringUtils.validateObjectName(destName))
         throw new ServiceRuntimeException("Invalid DESTINATION name '" + destName + "'.");

      // The semantic type and factory type keep their defaults, "JMSDestination" and
      // "defaultFactoryType".
      this.destinationName = destName;
   }


   /**
    * Create a DestinationPropertyValue with the given destinationName and destination type.
    *
    * @param <destName>   name of this Destination, cannot be null.
    * @param <semanticType>   semantic type of destination.
    * @param <factoryType> type of the factory that created this destination.
    * @throws ServiceConfigurationException if the name or semantic type is invalid.
    */
   public DestinationPropertyValue(String destName, String semanticType, String factoryType)
      throws ServiceConfigurationException
   {
      // Names are checked with validateObjectName, which may be stricter than the validateString
      // check used for the semantic type.
      if (!StringUtils.validateObjectName(destName))
         throw new ServiceConfigurationException("Invalid DESTINATION name '" + destName + "'.");

      if (!StringUtils.validateString(semanticType))
         throw new ServiceConfigurationException("Invalid DESTINATION semantic type name '" + semanticType + "'.");

      this.destinationName = destName;
      this.semanticType = semanticType;
      // The factory type is not validated and may be null.
      this.destinationFactoryType = factoryType;
   }


   /**
    * Set the name of this destination.
    *
    * @param <destName> destination name.
    */
   public void setDestinationName(String destName) throws ServiceConfigurationException
   {
      if (!StringUtils.validateObjectName(destName))
         throw new ServiceConfigurationException("Invalid DESTINATION name '" + destName + "'.");

      this.destinationName = destName;
   }


   /**
    * Get the name of this destination.
    *
    * @return String this Destinations name.
    */
   public String getDestinationName()
   {
      return (this.destinationName);
   }


   /**
    * Set the semantic type of this Destination.
    *
    * @param <semanticType> type of destination.
    */
   public void setDestinationType(String semanticType) throws ServiceConfigurationException
   {
      if (!StringUtils.validateString(semanticType))
         throw new ServiceConfigurationException("Invalid DESTINATION semantic type name '" + semanticType + "'.");

      this.semanticType = semanticType;
   }


   /**
    * Get the type of the Destination.
    *
    * @return String this Destinations type.
    */
   public String getDestinationType()
   {
      return (this.semanticType);
   }


   /**
    * Set the type of factory used to create the Destination.
    *
    * @param <factoryType> type of factory that created this destination.
    */
   public void setFactoryType(String factoryType)
   {
      // Not validated, unlike the name and the semantic type.
      this.destinationFactoryType = factoryType;
   }


   /**
    * Get the type of the Factory that created the destination.
    *
    * @return String this Destinations factory type.
    */
   public String getFactoryType()
   {
      return (this.destinationFactoryType);
   }


   /**
    * Print the externalized Property for a DESTINATION.
    *
    * @return String
    */
   public String toString()
   {
      // The factory type and name are joined by a colon. For example, "defaultFactoryType" and
      // "q1" give "defaultFactoryType:q1". Factory property values use a dot instead.
      return (this.destinationFactoryType + ":" + this.destinationName);
   }
}
