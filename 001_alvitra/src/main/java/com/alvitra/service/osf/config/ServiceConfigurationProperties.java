package com.alvitra.service.osf.config;

import java.util.List;

/**
 * ServiceConfigurationProperties.java
 * This Interface defines the methods for managing a collection of AlviTra Configuration Properties.
 */
public interface ServiceConfigurationProperties
{

   /**
    * Get the name of the default property group
    * @return String
    */
   public String getDefaultPropertyGroup();

   /**
    * Add a Property Group name.
    * @param group
    */
   public void addPropertyGroup(String group);

   /**
    * Remove the named Property Group.
    *
    * @param group
    */
   public void removePropertyGroup(String group);

   /**
    * Test if the named Property Group exists.
    *
    * @param group
    * @return boolean
    */
   public boolean existsPropertyGroup(String group);

   /**
    * List the defined Property Group names.
    *
    * @return List
    */
   public List<String> getPropertyGroups();

   /**
    * List the Properties of the named Property Group.
    *
    * @param group
    * @return List
    * @throws ServiceConfigurationException
    */
   public List<ServiceConfigurationProperty> getPropertiesForGroup(String group)
         throws ServiceConfigurationException;

    /**
     * Add a ConfigurationProperty to the internal collection of properties.
     *
     * @param serviceProperty - property to add.
     * @throws ServiceConfigurationException if the property has already been added.
     */
    public void addProperty(ServiceConfigurationProperty serviceProperty) throws ServiceConfigurationException;


   /**
    * Remove the named property from the internal collection of properties.
    *
    * @param propertyName -
    * @throws ServiceConfigurationException if the property has not already been added.
    */
   public void removeProperty(String propertyName) throws ServiceConfigurationException;


   /**
    * Get the named Property from the internal collection of properties.
    *
    * @param propertyName
    * @throws ServiceConfigurationException if the property has not already been added.
    * @return ServiceConfigurationProperty
    */
    public ServiceConfigurationProperty getProperty(String propertyName) throws ServiceConfigurationException;


   /**
    * List all the contained Properties.
    *
    * @return List
    */
    public List<ServiceConfigurationProperty> getProperties();


   /**
    * List the names of all the contained Properties.
    *
    * @return List
    */
   public List<String> getPropertyNames();


   /**
    * Clear all the stored Properties in this ConfigurationProperties container.
    */
   public void removeAllProperties();


   /**
    * Test the given property name to determine if it is contained in this ConfigurationProperties container.
    *
    * @param propertyName
    * @return boolean
    */
   public boolean hasProperty(String propertyName);
}
