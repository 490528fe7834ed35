package com.alvitra.sef.advisories;

import com.alvitra.sdo.enums.StateAdvisoryType;

import java.util.HashMap;
import java.util.Iterator;

/******************************************************************************
 * StateAdvisoryDefinition holds the name, type, description and properties
 * that define a state advisory.
 *
 * @see StateAdvisoryFactory
 *****************************************************************************/
public class StateAdvisoryDefinition
    implements Cloneable
{
    /**************************************************************************
     * logical name of the advisory
     *************************************************************************/
    private String advisoryName = "";

    /**************************************************************************
     * type of the advisory as defined in StateAdvisoryType.
     * @see StateAdvisoryType
     *************************************************************************/
    private StateAdvisoryType advisoryType = StateAdvisoryType.INFORMATION;

    /**************************************************************************
     * description of the advisory
     *************************************************************************/
    private String advisoryDescription = "";

    /**************************************************************************
     * properties for the advisory
     *************************************************************************/
    private HashMap<String,String> advisoryProperties = new HashMap<String,String>();

    /**************************************************************************
     * default StateAdvisoryDefinition constructor
     *************************************************************************/
    public StateAdvisoryDefinition()
    {
    }

    /**************************************************************************
     * StateAdvisoryDefinition constructor
     *
     * @param name assigned to the advisory
     *************************************************************************/
    public StateAdvisoryDefinition(String name)
    {
        // The name is stored as given, so passing null replaces the empty-string default with
        // null.
        advisoryName = name;
    }

    /**************************************************************************
     * Sets the name of the advisory.
     *
     * @param name assigned to the advisory
     * @see #getName
     *************************************************************************/
    public void setName(String name)
    {
        advisoryName = name;
    }


    /**************************************************************************
     * Retrieves the advisory name.
     *
     * @return assigned value of the advisory name
     * @see #setName
     *************************************************************************/
    public String getName()
    {
        return advisoryName;
    }

    /**************************************************************************
     * Sets the type of the advisory.  The default type is INFORMATION.
     *
     * @param type of state advisory
     * @see #getType()
     * @see StateAdvisoryType
     *************************************************************************/
    public void setType(StateAdvisoryType type)
    {
        // A null type is accepted and replaces the INFORMATION default.
        advisoryType = type;
    }

    /**************************************************************************
     * Retrieves the type assigned to the advisory
     *
     * @return state advisory type
     * @see #setType
     * @see StateAdvisoryType
     *************************************************************************/
    public StateAdvisoryType getType()
    {
        return advisoryType;
    }

    /**************************************************************************
     * Sets the descriptive comment of the advisory.
     *
     * @param desc to use for the advisory
     * @see #getDescription
     *************************************************************************/
    public void setDescription(String desc)
    {
        advisoryDescription = desc;
    }

    /**************************************************************************
     * Retrieves the descriptive comment assigned to the advisory definition.
     *
     * @return description associated with the state advisory
     * @see #setDescription
     *************************************************************************/
    public String getDescription()
    {
        return advisoryDescription;
    }

    /**************************************************************************
     * Adds a property to the advisory definition.  Existing properties with the
     * same name will be overwritten with the new value.
     *
     * @param name of the property
     * @param value of the property
     * @see #getProperty
     *************************************************************************/
    public void addProperty(String name,String value)
    {
        // HashMap accepts a null name and a null value, so neither is rejected here.
        advisoryProperties.put(name,value);
    }

    /**************************************************************************
     * Remove a property from the advisory definition.
     *
     * @param prop is property name to remove
     *************************************************************************/
    public void removeProperty(String prop)
    {
        advisoryProperties.remove(prop);
    }

    /**************************************************************************
     * Retrieves a value for a specific property name header.
     *
     * @param name of property to return
     * @return property value
     * @see #addProperty(String,String)
     *************************************************************************/
    public String getProperty(String name)
    {
        // Returns null both for an unknown name and for a property that was stored with a null
        // value.
        return advisoryProperties.get(name);
    }

    /**************************************************************************
     * Retrieves all properties
     *
     * @return map of property names to values
     *************************************************************************/
    public HashMap<String,String> getProperties()
    {
        // Returns the live map, not a copy, so changes made through it change this definition and
        // are seen by later getProperty calls.
        return advisoryProperties;
    }

    /**************************************************************************
     * Retrieves the property names of the defined properties.
     *
     * @return iterator to traverse property names of the state advisory
     *************************************************************************/
    public Iterator<String> getPropertyNames()
    {
        // The iterator runs over the live key set, so adding or removing properties while
        // iterating with it can cause a ConcurrentModificationException.
        return advisoryProperties.keySet().iterator();
    }

    /**************************************************************************
     * Creates a copy of this definition with its own property map.
     *
     * @return clone instance of this state advisory definition
     *************************************************************************/
    @Override
    public Object clone()
    {
        try
        {
            StateAdvisoryDefinition result = (StateAdvisoryDefinition) super.clone();
            // The property map is copied so that adding or removing properties on the clone never
            // changes this definition; the keys and values are Strings and are shared. A null map
            // stays null.
            result.advisoryProperties = advisoryProperties != null ? (HashMap)advisoryProperties.clone() : null;
            return result;
        }
        catch (CloneNotSupportedException exception)
        {
            // This class implements Cloneable, so super.clone() does not throw this here; the wrap
            // only satisfies the checked exception.
            throw new RuntimeException(exception);
        }
    }
}
