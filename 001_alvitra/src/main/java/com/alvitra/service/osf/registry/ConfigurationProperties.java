package com.alvitra.service.osf.registry;

import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * ConfigurationProperties holds the named configuration properties and the
 * property groups of a given service configuration.
 *
 * @see #ConfigurationProperties()
 * @see #addProperty(ServiceConfigurationProperty property)
 * @see #getProperty(String propertyName)
 * @see #getPropertyNames()
 * @see #getProperties()
 * @see #removeProperty(String propertyName)
 * @see #hasProperty(String propertyName)
 * @see #removeAllProperties()
 * @see #setPropertyValue(String propertyName, Object propertyValue)
 *
 * @see ServiceConfigurationProperty
 * @see ServiceConfigurationProperties
 */
public class ConfigurationProperties
   implements
      ServiceConfigurationProperties
{
   /**
    * Properties keyed by name; group names live separately in propertyGroups and are not checked
    * against a property's group.
    */
   private Hashtable<String, ServiceConfigurationProperty> propertiesTable;
   /**
    * A Vector allows duplicate group names, since addPropertyGroup does not check for them.
    */
   private Vector<String> propertyGroups;





   /**
    * Constructor: ConfigurationProperties
    *
    * Creates an empty instance of ConfigurationProperties.
    *
    */
   public ConfigurationProperties()
   {
      propertiesTable = new Hashtable<String, ServiceConfigurationProperty>();
      propertyGroups = new Vector<String>();
   }
   // end constructor ConfigurationProperties()






   /**
    * addProperty
    *
    * Adds a service configuration property to the configuration, keyed by its
    * name. An existing property of the same name is replaced.
    *
    * @param property - ServiceConfigurationProperty to add.
    *
    * @throws ServiceConfigurationException
    *
    * @see #getProperty(String propertyName)
    * @see #getProperties()
    * @see #hasProperty(String propertyName)
    * @see #removeProperty(String propertyName)
    * @see #removeAllProperties()
    * @see #setPropertyValue(String propertyName, Object propertyValue)
    */
   public void addProperty(ServiceConfigurationProperty property)
      throws ServiceConfigurationException
   {
      if (property == null)
         throw new ServiceConfigurationException("Null property object.");
      // A null name is rejected before put, since a Hashtable cannot hold a null key.
      if (property.getName() == null)
         throw new ServiceConfigurationException("Null property name.");

      // A property with the same name replaces the existing one without error.
      propertiesTable.put(property.getName(), property);
   }
   // end addProperty(ServiceConfigurationProperty property)






   /**
    * removeProperty
    *
    * Removes a service configuration property from the configuration by name.
    *
    * @param propertyName - String - the name of the property to be removed.
    * @throws ServiceConfigurationException
    *
    * @see #addProperty(ServiceConfigurationProperty property)
    * @see #getProperty(String propertyName)
    * @see #getProperties()
    * @see #hasProperty(String propertyName)
    * @see #removeAllProperties()
    * @see #setPropertyValue(String propertyName, Object propertyValue)
    */
   public void removeProperty(String propertyName)
      throws ServiceConfigurationException
   {
      // Unknown names throw instead of being ignored, so callers see a misspelt name.
      if (!propertiesTable.containsKey(propertyName))
         throw new ServiceConfigurationException("Unknown property specified: '" + propertyName + "'.");

      propertiesTable.remove(propertyName);
   }
   // end removeProperty(String propertyName)






   /**
    * getProperty
    *
    * Retrieves a service configuration property for a configuration by name.
    *
    * @param propertyName
    * @throws ServiceConfigurationException
    *
    * @see #getPropertyNames()
    * @see #addProperty(ServiceConfigurationProperty property)
    * @see #removeProperty(String propertyName)
    * @see #getProperties()
    * @see #hasProperty(String propertyName)
    * @see #removeAllProperties()
    * @see #setPropertyValue(String propertyName, Object propertyValue)
    *
    * @return the ServiceConfigurationProperty with the indicated name.
    */
   public ServiceConfigurationProperty getProperty(String propertyName)
      throws ServiceConfigurationException
   {
      if (!propertiesTable.containsKey(propertyName))
         throw new ServiceConfigurationException("Unknown property specified: '" + propertyName + "'.");

      return (ServiceConfigurationProperty) propertiesTable.get(propertyName);
   }
   // end getProperty(String propertyName)






   /**
    * getPropertyNames
    *
    * Retrieves all of the configuration property names defined for the
    * configuration.
    *
    * @see #addProperty(ServiceConfigurationProperty property)
    * @see #getProperty(String propertyName)
    * @see #getProperties()
    * @see #hasProperty(String propertyName)
    * @see #removeProperty(String propertyName)
    * @see #removeAllProperties()
    * @see #setPropertyValue(String propertyName, Object propertyValue)
    *
    */
   public List<String> getPropertyNames()
   {
      // Returned in hashtable order, not sorted, unlike the list methods of the other registry
      // classes.
      return new ArrayList<String>(propertiesTable.keySet());
   }
   // end getPropertyNames()






   /**
    * removeAllProperties
    *
    * Removes all properties for the configuration.
    *
    * @see #addProperty(ServiceConfigurationProperty property)
    * @see #getProperty(String propertyName)
    * @see #getPropertyNames()
    * @see #getProperties()
    * @see #hasProperty(String propertyName)
    * @see #removeProperty(String propertyName)
    * @see #setPropertyValue(String propertyName, Object propertyValue)
    */
   public void removeAllProperties()
   {
      // Only properties are removed; property groups stay.
      propertiesTable.clear();
   }
   // end removeAllProperties()






   /**
    * setPropertyValue
    *
    * Allows the programmatic setting of the value of a property within this
    * configuration.
    *
    * @param propertyName
    * @param propertyValue
    * @throws ServiceConfigurationException
    *
    * @see #addProperty(ServiceConfigurationProperty property)
    * @see #getProperty(String propertyName)
    * @see #getPropertyNames()
    * @see #getProperties()
    * @see #hasProperty(String propertyName)
    * @see #removeProperty(String propertyName)
    * @see #removeAllProperties()
    */
   public void setPropertyValue(String propertyName, Object propertyValue)
      throws ServiceConfigurationException
   {
      if (!propertiesTable.containsKey(propertyName))
         throw new ServiceConfigurationException("Unknown property specified: '" + propertyName + "'.");

      // Changes the stored property object itself, so anyone holding a reference from getProperty
      // sees the new value.
      propertiesTable.get(propertyName).setValue(propertyValue);
   }
   // end setPropertyValue(String propertyName, Object propertyValue)






   /**
    * hasProperty
    *
    * Predicate method to determine if a configuration has a specific property by
    * name.
    *
    * @param propertyName - String the property name to search for.
    *
    * @see #addProperty(ServiceConfigurationProperty property)
    * @see #getProperty(String propertyName)
    * @see #getPropertyNames()
    * @see #getProperties()
    * @see #removeProperty(String propertyName)
    * @see #removeAllProperties()
    * @see #setPropertyValue(String propertyName, Object propertyValue)
    *
    */
   public boolean hasProperty(String propertyName)
   {
      return this.propertiesTable.containsKey(propertyName);
   }
   // end hasProperty(String propertyName)






   /**
    * getProperties
    *
    * Returns a list of the ServiceConfigurationProperty objects contained in
    * the configuration.
    *
    * @see #addProperty(ServiceConfigurationProperty property)
    * @see #getProperty(String propertyName)
    * @see #getPropertyNames()
    * @see #hasProperty(String propertyName)
    * @see #removeProperty(String propertyName)
    * @see #removeAllProperties()
    * @see #setPropertyValue(String propertyName, Object propertyValue)
    *
    * @return a List of ServiceConfigurationProperty, which define the
    * contents of the property objects within the configuration.
    */
   public List<ServiceConfigurationProperty> getProperties()
   {
      return new ArrayList<ServiceConfigurationProperty>(propertiesTable.values());
   }
   // end getProperties()






   /**
    * addPropertyGroup
    *
    * Adds a property group to this service configuration. A property group
    * identifies by name a set of properties that are related in some fashion;
    * a property refers to its group through
    * {@link ServiceConfigurationProperty#getGroup()}.
    *
    * @see #removePropertyGroup(String groupName)
    * @see #existsPropertyGroup(String groupName)
    * @see #getPropertyGroups()
    *
    * @see #getDefaultPropertyGroup()
    *
    * @param groupName - String the property group name.
    */
   public void addPropertyGroup(String groupName)
   {
      // No null or duplicate check; a name added twice stays until it is removed twice.
      propertyGroups.add(groupName);
   }
   // end addPropertyGroup(String groupName)






   /**
    * removePropertyGroup
    *
    * Removes a defined property group by name from the configuration.
    *
    * @see ServiceConfigurationProperty#getGroup()
    *
    * @see #addPropertyGroup(String groupName)
    * @see #existsPropertyGroup(String groupName)
    * @see #getPropertyGroups()
    *
    * @see #getDefaultPropertyGroup()
    *
    * @param groupName - String the name of the property group.
    */
   public void removePropertyGroup(String groupName)
   {
      // Vector.remove drops only the first match, so a group added twice is still listed after one
      // removal.
      propertyGroups.remove(groupName);
   }
   // end removePropertyGroup(String groupName)






   /**
    * existsPropertyGroup
    *
    * Determines if a property group name exists for the configuration.
    *
    * @param groupName - the property group name.
    *
    * @see ServiceConfigurationProperty#getGroup()
    *
    * @see #addPropertyGroup(String groupName)
    * @see #removePropertyGroup(String groupName)
    * @see #getPropertyGroups()
    *
    * @see #getDefaultPropertyGroup()
    *
    * @return a boolean indicating whether the property group name already exists
    * or not.
    */
   public boolean existsPropertyGroup(String groupName)
   {
      return propertyGroups.contains(groupName);
   }
   // end existsPropertyGroup(String groupName)






   /**
    * getPropertyGroups
    *
    * Obtains the list of property groups added to the configuration.
    *
    * @see ServiceConfigurationProperty#getGroup()
    *
    * @see #addPropertyGroup(String groupName)
    * @see #existsPropertyGroup(String groupName)
    * @see #removePropertyGroup(String groupName)
    *
    * @see #getDefaultPropertyGroup()
    *
    * @return a List of defined property groups for the configuration.
    */
   public List<String> getPropertyGroups()
   {
      return new ArrayList<String>(propertyGroups);
   }
   // end getPropertyGroups()






   /**
    * getPropertiesForGroup
    *
    * Obtains the ServiceConfigurationProperty objects that are associated with
    * the indicated group.
    *
    * @param groupName - String the name of the group - this may be the default
    *          property group or one of the property groups defined
    *          using {@link #addPropertyGroup(String groupName)}.
    *
    * @throws ServiceConfigurationException
    *
    * @see ServiceConfigurationProperty#getGroup()
    *
    * @see #addPropertyGroup(String groupName)
    * @see #existsPropertyGroup(String groupName)
    * @see #removePropertyGroup(String groupName)
    * @see #getPropertyGroups()
    *
    * @return a list of ServiceConfigurationProperty objects that match the
    * indicated group name.
    */
   public List<ServiceConfigurationProperty> getPropertiesForGroup(String groupName) throws ServiceConfigurationException
   {
      List<ServiceConfigurationProperty> list = new ArrayList<ServiceConfigurationProperty>();

      Iterator<ServiceConfigurationProperty> iter = propertiesTable.values().iterator();
      ServiceConfigurationProperty cpd;

      while (iter.hasNext())
      {
         cpd = iter.next();

         // A property whose group is null throws NullPointerException here; the group need not
         // have been added with addPropertyGroup.
         if (cpd.getGroup().equals(groupName))
            list.add(cpd);
      }
      return list;
   }
   // end getPropertiesForGroup(String groupName)






   /**
    * getDefaultPropertyGroup
    *
    * Returns the name of the default property group.
    *
    * @see #addPropertyGroup(String groupName)
    * @see #removePropertyGroup(String groupName)
    * @see #getPropertyGroups()
    * @see #existsPropertyGroup(String groupName)
    *
    * @return the default property group name.
    */
   public String getDefaultPropertyGroup()
   {
      // A fixed name that is never placed in propertyGroups, so existsPropertyGroup returns false
      // for it unless it is added.
      return "main.group";
   }
   // end getDefaultPropertyGroup()






   /**
    * Returns a copy of this configuration with copies of its properties and
    * property groups.
    */
   @Override
   public Object clone()
   {
      try
      {
         ConfigurationProperties cp = (ConfigurationProperties) super.clone();
         Iterator<Map.Entry<String, ServiceConfigurationProperty>> iter;
         Map.Entry<String, ServiceConfigurationProperty> me;

         if (this.propertiesTable != null)
         {
            // the shallow copy shares the table, so the copy gets its own
            cp.propertiesTable = new Hashtable<String, ServiceConfigurationProperty>();
            iter = this.propertiesTable.entrySet().iterator();

            while (iter.hasNext())
            {
               me = iter.next();

               cp.propertiesTable.put(me.getKey(), (ServiceConfigurationProperty) me.getValue().clone());
            }
         }
         // The group names are copied into a new Vector so the copy and this instance change
         // independently.
         cp.propertyGroups = this.propertyGroups != null ? (Vector<String>) propertyGroups.clone() : null;

         return cp;
      }
      catch (CloneNotSupportedException e)
      {
         // Wrapped as unchecked so clone() keeps the signature without a throws clause.
         throw new RuntimeException(e);
      }
   }
   // end clone()
}
// end class ConfigurationProperties
