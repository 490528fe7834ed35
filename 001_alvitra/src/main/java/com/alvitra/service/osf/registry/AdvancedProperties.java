package com.alvitra.service.osf.registry;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.AdvancedPropertiesConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * AdvancedProperties defines the set of advanced configuration properties of a
 * given service configuration.
 *
 * @see #AdvancedProperties()
 */
public class AdvancedProperties
   extends CloneableDataObject
   implements AdvancedPropertiesConfiguration
{
   /**
    * Keyed by property name; a Hashtable rejects null keys, so a property with a null name makes
    * put throw NullPointerException.
    */
   private Hashtable<String,ConfigurationProperty> advancedPropertiesTable;





   /**
    * Constructor: AdvancedProperties
    *
    * Creates an empty instance of AdvancedProperties.
    *
    * @see #listAdvancedProperties()
    */
   public AdvancedProperties()
   {
      advancedPropertiesTable = new Hashtable<String,ConfigurationProperty>();
   }
   // end constructor AdvancedProperties()





   /**
    * addAdvancedProperty
    *
    * Adds a ConfigurationProperty to the configuration, keyed by its name.
    *
    * @param property ConfigurationProperty - the property to add.
    * @throws ServiceConfigurationRuntimeException if the property is null.
    *
    * @see #removeAdvancedProperty(String paramName)
    * @see #getAdvancedProperty(String paramName)
    * @see #listAdvancedProperties()
    */
   public void addAdvancedProperty(ConfigurationProperty property)
   {
      if (property == null)
      {
         throw new ServiceConfigurationRuntimeException(ErrorMessages.format("Null property object."), false);
      }
      // A property with the same name replaces the existing one.
      advancedPropertiesTable.put(property.getName(), property);
   }
   // end addAdvancedProperty(property)






   /**
    * removeAdvancedProperty
    *
    * Remove a ConfigurationProperty from the configuration based on its name
    *
    * @param paramName String - The name of the param to be removed.
    *
    * @see #addAdvancedProperty(ConfigurationProperty property)
    * @see #getAdvancedProperty(String name)
    * @see #getAdvancedProperties()
    */
   public void removeAdvancedProperty(String paramName)
   {
      if (paramName == null)
      {
         throw new ServiceConfigurationRuntimeException(ErrorMessages.format("Null property name."), false);
      }

      advancedPropertiesTable.remove(paramName);
   }
   // end removeAdvancedProperty(String property)






   /**
    * getAdvancedProperties
    *
    * Returns a list of all of the ConfigurationProperty for this services
    * configuration.
    *
    * @see #addAdvancedProperty(ConfigurationProperty property)
    * @see #getAdvancedProperty(String name)
    * @see #hasAdvancedProperties()
    *
    * @return a List of ConfigurationProperty (settings + values).
    */
   public List<ConfigurationProperty> getAdvancedProperties()
   {
      // Order follows the hashtable, not the names; use listAdvancedProperties for a sorted view.
      List<ConfigurationProperty> properties = new ArrayList<ConfigurationProperty>(advancedPropertiesTable.values());

      return properties;
   }
   // end getAdvancedProperties()






   /**
    * listAdvancedProperties
    *
    * Returns a sorted list of all parameter names.
    *
    * @see #addAdvancedProperty(ConfigurationProperty property)
    * @see #removeAdvancedProperty(String paramName)
    * @see #hasAdvancedProperties()
    *
    * @return a List of parameter names.
    */
   public List<String> listAdvancedProperties()
   {
      List<String> properties = new ArrayList<String>(advancedPropertiesTable.keySet());

      Collections.sort(properties);

      return properties;
   }
   // end listAdvancedProperties()








   /**
    * Returns the parameter value for the given parameter as a String.
    *
    * @param paramName String
    * @return String, or null if the parameter is unknown or has no value
    */
   public String lookupAdvancedProperty(String paramName)
   {
      if (paramName == null)
      {
         throw new ServiceConfigurationRuntimeException(ErrorMessages.format("Null property name."), false);
      }

      Object obj;

      // Checked first so an unknown name returns null instead of calling getValue on a missing
      // entry.
      if (!existsAdvancedProperty(paramName))
         return null;

      obj = advancedPropertiesTable.get(paramName).getValue();

      // Both an unknown name and a property without a value give null, so callers cannot tell them
      // apart.
      if (obj != null)
         return obj.toString();
      else
         return null;
   }
   // end lookupAdvancedProperty(String paramName)






   /**
    * Returns the parameter object for the given parameter.
    *
    * @param paramName String
    * @return ConfigurationProperty
    */
   public ConfigurationProperty getAdvancedProperty(String paramName)
   {
      // Unlike lookupAdvancedProperty, this does no null check; Hashtable.get throws
      // NullPointerException on a null name.
      return advancedPropertiesTable.get(paramName);
   }
   // end getAdvancedProperty(String paramName)







   /**
    * removeAllAdvancedProperties
    *
    * Removes all the advanced properties from the configuration.
    *
    */
   public void removeAllAdvancedProperties()
   {
      this.advancedPropertiesTable.clear();
   }
   // end removeAllAdvancedProperties()






   /**
    * hasAdvancedProperties
    *
    * Predicate Method to determine if the configuration has any advanced
    * properties.
    *
    * @return a boolean indicating whether there are any advanced properties for
    * the configuration or not.
    */
   public boolean hasAdvancedProperties()
   {
      return !this.advancedPropertiesTable.isEmpty();
   }
   // end hasAdvancedProperties()






   /**
    * existsAdvancedProperty(String paramName)
    *
    * Determines if a parameter name exists for the configuration.
    *
    * @param paramName String - the name of the parameter to check.
    * @return a boolean indicating whether the parameter exists or not.
    */
   public boolean existsAdvancedProperty(String paramName)
   {
      // Hashtable.containsKey throws NullPointerException on a null name.
      return this.advancedPropertiesTable.containsKey(paramName);
   }
   // end existsAdvancedProperty(String paramName)





   /**
    * @see com.alvitra.sdo.CloneableDataObject#clone()
    */
   @Override
   public Object clone()
   {
      AdvancedProperties ap = (AdvancedProperties) super.clone();

      // Each property is cloned into ap's table, so edits to a copied property do not reach this
      // instance.
      if (this.advancedPropertiesTable != null)
      {
         // The super.clone result may already hold these keys; put with the same key replaces each
         // entry with its cloned property.
         for (Map.Entry<String,ConfigurationProperty> entry : this.advancedPropertiesTable.entrySet())
            ap.advancedPropertiesTable.put(entry.getKey(), (ConfigurationProperty) entry.getValue().clone());
      }
      return ap;
   }
   // end clone()




}
// end class AdvancedProperties
