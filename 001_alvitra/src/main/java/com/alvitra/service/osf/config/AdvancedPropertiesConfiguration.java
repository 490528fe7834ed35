package com.alvitra.service.osf.config;

import com.alvitra.sef.ConfigurationProperty;

import java.util.List;

/**
 * AdvancedPropertiesConfiguration.java
 * This Interface specifies methods for adding and removing Advanced Properties to/from a
 * AlviTra Service Configuration.
 */
public interface AdvancedPropertiesConfiguration
{

   /**
    * Add an AdvancedProperty to this service.
    * @param <advancedProperty>
    */
   public void addAdvancedProperty(ConfigurationProperty advancedProperty);


   /**
    * Remove an AdvancedProperty from this service.
    * @param propertyName
    */
   public void removeAdvancedProperty(String propertyName);


   /**
    * Get the AdvancedProperties List for this service.
    * @return List
    */
   public List<ConfigurationProperty> getAdvancedProperties();


   /**
    * List the AdvancedProperties names for this service.
    * @return List
    */
   public List<String> listAdvancedProperties();


    /**
     * Lookup the value for the specified property.
     *
     * @param propName
     * @return String
     */
    public String lookupAdvancedProperty(String propName);


    /**
     * Get the specified Advanced Property.
     *
     * @param propertyName
     * @return ConfigurationProperty
     */
    public ConfigurationProperty getAdvancedProperty(String propertyName);


   /**
    * Remove all Advanced Properties associated with a Configuration.
    */
   public void removeAllAdvancedProperties();


   /**
    * Test if the Configuration has any Advanced Properties.
    * @return boolean
    */
   public boolean hasAdvancedProperties();


   /**
    * Test for an AdvancedProperty with the given name in this service.
    * @param propertyName
    * @return boolean
    */
   public boolean existsAdvancedProperty(String propertyName);
}
