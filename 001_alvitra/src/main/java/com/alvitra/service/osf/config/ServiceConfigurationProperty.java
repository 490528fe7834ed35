/*
 * Holds one typed configuration setting: its name, label, description, group, data type,
 * comma-separated range, required and export flags, a default and a current value. The type set
 * through setType drives the rest of the class. It seeds a starting value, decides which Java
 * classes doSetValue accepts, how setValue(String) parses text, and how getValueInternal converts
 * the stored object back out. Text that MacroProcessor recognises as a macro is stored unparsed
 * and resolved only when read: getValue uses a fresh processor, while resolveValue uses the
 * caller's and returns resolved clones of LIST and TABLE children.
 */
package com.alvitra.service.osf.config;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.sdo.CloneableObject;

import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServiceConfigurationProperty implements Cloneable
{
    protected  ServiceConfigurationProperty ()
    {

    }
    
    /**
     * Only the name is set; the type stays STRING and the stored value stays null until setType or
     * a setter runs.
     */
    protected ServiceConfigurationProperty ( String name )
    {
        this.propertyName = name;
    }

    /**
     * The type is not set here, so it stays STRING with a null value until setType is called.
     */
    protected ServiceConfigurationProperty 
    (
        String name, 
        String label, 
        String desc, 
        String range, 
        boolean export
    )
    {
        this.propertyName = name;
        this.labelName = label;
        this.propertyDescription = desc;
        this.rangeList = range;
        this.isExportable = export;
    }

    /**
     * Name of the property, which is used also as ID for that property.
     * @param name Property name or ID.
     */
    public void setName(String name)
    {
        this.propertyName = name;
    }

    public String getName()
    {
        return this.propertyName;
    }

    /**
     * Messages label for a property.
     * @param label Messages label for a property.
     */
    public void setLabel(String label)
    {
        this.labelName = label;
    }

    public String getLabel()
    {
        return this.labelName;
    }

    /**
     * Description of the property.
     * @param desc Description of the property.
     */
    public void setDescription(String desc)
    {
        this.propertyDescription = desc;
    }

    public String getDescription()
    {
        return this.propertyDescription;
    }

    /**
     * Group of the property. Use for message grouping.
     * @param group Group of the property.
     */
    public void setGroup(String group)
    {
        this.propertyGroup = group;
    }

    public String getGroup()
    {
        return this.propertyGroup;
    }

    /**
     * Type (data type) of the property.
     * @param type Type (data type) of the property.
     */
    void setType(ServicePropertyType type) throws ServiceConfigurationException
    {
        // Package-private, so only classes in this package choose a property's type.
        this.dataType = type;
        // The type's starting value overwrites any current value, and for ENUMERATION the range is
        // cleared. Call setType before setRange and setValue, or their effect is lost.
        initDefaultValues();
    }

    public ServicePropertyType getType()
    {
        return this.dataType;
    }

    public void setRequired(boolean required)
    {
        // Stored boxed; the field starts as false and is only ever assigned a non-null Boolean, so
        // isRequired can unbox it.
        this.isRequired = Boolean.valueOf(required);
    }

    public boolean isRequired()
    {
        return this.isRequired.booleanValue();
    }

    /**
     * Properties that can take value from a list (Enumeration type) should set
     * this range list to define possible values for that property.
     *
     * @param range Comma separated list of possible values for the Enumeration type properties
     */
    public void setRange(String range)
    {
        this.rangeList = range;
    }

    public String getRange()
    {
        return this.rangeList;
    }

    /**
     * Expects a non-null range. StringTokenizer drops empty tokens and keeps spaces, so "a,,b"
     * gives [a, b] while "a, b" gives "a" and " b".
     */
    public Vector<String> getRangeList()
    {
        Vector<String> range = new Vector<String>();

        StringTokenizer tokenizer = new StringTokenizer(this.rangeList, ",");

        while (tokenizer.hasMoreTokens())
        {
            range.add(tokenizer.nextToken());
        }

        return range;
    }

    /**
     * Any non-null object is accepted; nothing checks it against the type until applyDefault
     * passes it to setValue.
     */
    public void setDefault(Object dflt) throws ServiceConfigurationException
    {
        if (dflt == null)
        {
            throw new ServiceConfigurationException("Null property value.");
        }

        this.defaultValue = dflt;
    }

    public Object getDefault()
    {
        return this.defaultValue;
    }

    public void applyDefault()
    {
        try
        {
            // getDefault is typed Object, so this picks the setValue(Object) overload even for a
            // String default. That overload does no parsing, so a NUMERIC property with default
            // "5" is rejected, while Long 5 is accepted.
            this.setValue(this.getDefault());
        }
        catch (ServiceConfigurationException ex)
        {
            // Failures, including a null default, are logged rather than rethrown, and the current
            // value stays as it was.
            Trace.logError(this, "Error applying defaults on: " + this.getName()
                                   + ", " + ex.getMessage());
        }
    }

    /**
     * Overloads are chosen by the argument's static type, so a String held in an Object variable
     * comes here. It then gets no macro handling or parsing, only the class check in doSetValue.
     */
    public void setValue(Object value) throws ServiceConfigurationException
    {
        if (value == null)
        {
            throw new ServiceConfigurationException("Null property value.");
        }

        // validate
        doSetValue(value);
    }

    /**
     * Sets the value from its String form, converting it to the designated
     * data type where possible. Macro values are stored as is.
     * 
     * @param valueWithMacro
     * @throws com.alvitra.service.osf.config.ServiceConfigurationException
     */
    public void setValue(String valueWithMacro) throws ServiceConfigurationException
    {
        if (valueWithMacro == null)
        {
            throw new ServiceConfigurationException("Null property value.");
        }

        // This check runs before the type switch, so a macro is stored for every type, including
        // the factory and OBJECT types that reject plain text below.
        if ( MacroProcessor.isMacro(valueWithMacro) )
        {
            // 
            // if this value is a macro - store it, and resolve on getValue() call        
            this.propertyValue = valueWithMacro;
            return;
        }
        
        // PASSWORD, LIST and TABLE have no case here, so plain text for them leaves the stored
        // value unchanged and raises no error.
        switch (this.dataType)
        {

            case STRING:
                this.propertyValue = valueWithMacro;
                break;
            case ENUMERATION:
                // this check will make sure value is one of the range list values
                doSetValue(valueWithMacro);
                break;
            case SQL:
                this.propertyValue = valueWithMacro;
                break;
            case TEXT:
                this.propertyValue = valueWithMacro;
                break;
            case XML:
                this.propertyValue = valueWithMacro;
                break;
            case NUMERIC:
                try
                {
                    // NumberFormatException is an IllegalArgumentException, so "42" stores Long 42
                    // while "12.5" or "" throws.
                    this.propertyValue = Long.valueOf(valueWithMacro);
                }
                catch (IllegalArgumentException error)
                {
                    throw new ServiceConfigurationException("Incorrect Numeric property value provided. "
                                                                              + error.getMessage());
                }

                break;
            case DECIMAL:
                try
                {
                    // Autoboxed to Double; "1e3" is stored as 1000.0.
                    this.propertyValue = Double.parseDouble(valueWithMacro);
                }
                catch (IllegalArgumentException error)
                {
                    throw new ServiceConfigurationException("Incorrect Decimal property value provided. "
                                                                              + error.getMessage());
                }

                break;
            case BOOLEAN:
                try
                {
                    // Boolean.parseBoolean maps any text other than "true" (ignoring case) to
                    // false, so "yes" is stored as false.
                    this.propertyValue = Boolean.parseBoolean(valueWithMacro);
                }
                catch (IllegalArgumentException error)
                {
                    throw new ServiceConfigurationException("Incorrect Boolean property value provided. "
                                                                              + error.getMessage());
                }

                break;
            case URL:
                try
                {
                    // The URI is built only to check the syntax; the text itself is stored and
                    // parsed again on each read.
                    new URI(valueWithMacro);
                    this.propertyValue = valueWithMacro;
                }
                catch (URISyntaxException error)
                {
                    throw new ServiceConfigurationException("Incorrect format for URL property value. "
                                                                              + error.getMessage());
                }

                break;
            case TRANSPORT_FACTORY:
            case CLIENT_FACTORY:
            case JDBC_FACTORY:
                // Factory values need their own objects, which only setValue(Object) can supply.
                throw new ServiceConfigurationException("Property of Connection Factory type can't be set as String.");
            case OBJECT:
                throw new ServiceConfigurationException("Property of Object type can't be set as String.");
            case OTHER:
                this.propertyValue = valueWithMacro;
                break;
        }
    }

    /**
     * This method returns object as is, without conversion to some of known
     * data types.<br><br>
     * 
     * It could be a macro also.
     * 
     * @return RAW property value.
     */
    public Object getRawValue()
    {
        // Macro text comes back unresolved, and array or Number values come back without
        // conversion.
        return this.propertyValue;
    }
    
    /*
     *     Resolves macros with the given processor. List and Table values
     * are returned as resolved copies of their properties.
     */
    public Object resolveValue( MacroProcessor macroResolver )
    {
        // The caller's processor resolves macros here, and the resolved values are also what the
        // cloned LIST and TABLE children receive.
        return getValueInternal(macroResolver, true);
    }
    
    /**
     * Retrieving property values
     * @return Appropriate property type value (Long, Double, Boolean or Object)
     */
    public Object getValue() 
    {
        // List and Table values are returned as stored, without resolving
        // the contained properties.
        return getValueInternal(new MacroProcessor(), false);
    }
    
    /**
     * Retrieving property values
     * @return Appropriate property type value (Long, Double, Boolean or Object)
     */
    private Object getValueInternal( MacroProcessor macroResolver, boolean bDerefMacro ) 
    {
        // This happens only when no setType or setter has run, because the constructors leave the
        // value null.
        if ( this.propertyValue == null )
        {
            return null;
        }
        
        // Any stored String lands here, whatever the type: a macro, plain text from
        // setValue(String), or the text that doSetValue keeps for a URI.
        if ( this.propertyValue instanceof String )
        {
            // if Macro found - resolve it before conversion
            String strVal = (String) this.propertyValue;
            
            if ( MacroProcessor.isMacro(strVal) )
            {
                // Resolution happens before conversion, so a NUMERIC macro that expands to "30"
                // reads back as Long 30.
                strVal = macroResolver.process(strVal);
            }
            
            // Types with no case here, such as OTHER, PASSWORD, LIST and TABLE, leave the switch
            // and reach the final return null.
            switch ( this.dataType )
            {                
            case STRING:
            case ENUMERATION:
            case SQL:
            case TEXT:
            case XML:
                return strVal;
            case URL:
                try
                {
                    // Each read builds a new URI from the text; a malformed value reads back as
                    // null instead of throwing.
                    URI tmpURL = new URI(strVal);
                    return tmpURL;
                }
                catch (URISyntaxException error)
                {
                    return null;
                }
            case BOOLEAN:
                // Stricter than setValue(String): "yes" reads back as null here, while setValue
                // would have stored false.
                if (strVal.equalsIgnoreCase("true"))
                {
                    return Boolean.TRUE;
                }
                else if (strVal.equalsIgnoreCase("false"))
                {
                    return Boolean.FALSE;
                }
                else
                {
                    return null;
                }
            case NUMERIC:
                try
                {
                    // "42" gives Long 42; text that does not parse gives null instead of an
                    // exception.
                    Long longVal = Long.valueOf(strVal);
                    
                    return longVal;
                }
                catch (IllegalArgumentException error)
                {
                    return null;
                }

            case DECIMAL:
                try
                {
                    // "2.5" gives 2.5; text that does not parse gives null.
                    return Double.parseDouble(strVal);
                }
                catch (IllegalArgumentException error)
                {
                    return null;
                }

            case TRANSPORT_FACTORY:
            case CLIENT_FACTORY:
            case JDBC_FACTORY:
                return null;
            case OBJECT:
                return null;
            }
        }
        else if ((this.propertyValue instanceof TransportFactoryPropertyValue
                    && this.dataType == ServicePropertyType.TRANSPORT_FACTORY)
                || (this.propertyValue instanceof JDBCFactoryPropertyValue
                    && this.dataType == ServicePropertyType.JDBC_FACTORY)
                || (this.propertyValue instanceof ClientFactoryPropertyValue
                    && this.dataType == ServicePropertyType.CLIENT_FACTORY))
        {
            // A factory object is returned only when its class matches the type; a mismatch falls
            // through every branch and returns null.
            return this.propertyValue;
        }
        else if (this.propertyValue instanceof ObjectPropertyValue && this.dataType == ServicePropertyType.OBJECT)
        {
            return this.propertyValue;
        } 
        else if (this.propertyValue instanceof PasswordPropertyValue && this.dataType == ServicePropertyType.PASSWORD)
        {
            return this.propertyValue;
        }
        else if ( this.dataType == ServicePropertyType.LIST )
        {
            // convert array to list
            if (this.propertyValue != null && this.propertyValue.getClass().isArray()) 
            {
                // Arrays are turned into an ArrayList and stored back, so even getValue changes
                // the stored value. For example, String[]{"a","b"} becomes the list [a, b] for all
                // later reads.
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < Array.getLength(this.propertyValue); i++) {
                    list.add(Array.get(this.propertyValue, i));
                }
                this.propertyValue = list;
            }
            
            // check on list
            if (this.propertyValue instanceof List)
            {
                // Elements must be ServiceConfigurationProperty objects. The loop's implicit cast
                // sits outside the try, so an element of another class ends the call with
                // ClassCastException.
                if ( bDerefMacro )
                {
                    // returns newly formed List of Properties with
                    // derived, or 'built' values.
                    //
                    // Thus - changes to properties in the list are NOT
                    // reflected in original values.
                    //                      
                    List<ServiceConfigurationProperty> newProps =
                            new ArrayList<ServiceConfigurationProperty>();
                    
                    List<ServiceConfigurationProperty> vals = 
                            (List<ServiceConfigurationProperty> ) this.propertyValue;
                        
                        for ( ServiceConfigurationProperty prop : vals )
                        {
                            try
                            {
                                // The child is cloned first so its own value keeps the macro. The
                                // clone then gets the resolved, typed value through
                                // setValue(Object), and nested LIST or TABLE children are resolved
                                // recursively.
                                ServiceConfigurationProperty newProp = 
                                        (ServiceConfigurationProperty)prop.clone();
                                
                                // set derefed value for the clone (to keep 
                                // macro unresolved).
                                newProp.setValue( newProp.resolveValue ( macroResolver ) );
                                newProps.add( newProp );
                            }
                            catch( Exception error )
                            {
                                // A child whose resolved value fails the type check, for example
                                // one that resolves to null, is logged and left out. The returned
                                // list can then be shorter than the stored one.
                                Trace.logException( this, error, true );
                            }
                        }                        
                    return newProps;
                }
                
                // Without resolution the stored list itself is returned, so changes the caller
                // makes to it change this property.
                return this.propertyValue;
            }
        }
        else if ( this.propertyValue instanceof Hashtable &&
                  this.dataType == ServicePropertyType.TABLE )
        {
            // check on table
           if ( bDerefMacro )
           {
               // returns newly formed Map of Strings and Properties with
               // derived, or 'built' values.
               //
               // Thus - changes to properties in the map are NOT
               // reflected in original values.
               //                      
               Hashtable<String,ServiceConfigurationProperty> newProps = 
                        new Hashtable<String,ServiceConfigurationProperty>();

               Hashtable<String,ServiceConfigurationProperty> vals = 
                       (Hashtable<String,ServiceConfigurationProperty>) this.propertyValue;

               for ( Map.Entry < String, ServiceConfigurationProperty > prop :
                     vals.entrySet() )
               {
                   try
                   {
                       // As with lists, each entry is cloned and given its resolved value, and the
                       // entry's key is kept.
                       ServiceConfigurationProperty newProp = 
                               (ServiceConfigurationProperty)prop.getValue().clone();

                       // set derefed value for the clone (to keep 
                       // macro unresolved).
                       newProp.setValue( newProp.resolveValue (macroResolver) );

                       newProps.put( prop.getKey(), newProp);
                   }
                   catch( Exception error)
                   {
                       // A failed entry is logged and dropped from the new table.
                       Trace.logException(this, error, true);
                   }
               }                        
               return newProps;
           }

           // The stored table itself is returned, shared with the caller.
           return this.propertyValue;
        }
        else if ( this.dataType == ServicePropertyType.NUMERIC )
        {
            // coercing any stored number or its text to long
            if ( this.propertyValue instanceof Number )
            {
                // Any stored Number is narrowed with longValue; Integer 7 gives 7L and Double 3.9
                // gives 3L.
                return Long.valueOf( ((Number)this.propertyValue).longValue() );
            }
            // Non-Number values are parsed from their text; a failure throws NumberFormatException
            // here, unlike the null returned for stored Strings.
            return Long.parseLong( this.propertyValue.toString() );
        }
        else if ( this.dataType == ServicePropertyType.DECIMAL )
        {
            // coercing any stored number or its text to double
            if ( this.propertyValue instanceof Number )
            {
                // Long 3 reads back as 3.0.
                return Double.valueOf( ((Number)this.propertyValue).doubleValue() );
            }
            
            return Double.parseDouble( this.propertyValue.toString() );
        }
        else if ( this.dataType == ServicePropertyType.BOOLEAN )
        {
            if ( this.propertyValue instanceof Boolean )
            {
                return this.propertyValue;
            }      
            // Non-Boolean values are parsed from their text, so only "true" in any case gives
            // true.
            return Boolean.valueOf( this.propertyValue.toString() );            
        }
        else if ( this.dataType == ServicePropertyType.OTHER )
        {
            // designated for any externally custom defined type.
            return this.propertyValue;
        }
        // Reached by any value and type combination not matched above, including String values
        // whose type has no case in the switch.
        return null;
    }

    /**
     * Export - enabled by default, but can be optionally disabled.
     * @param export
     */
    public void setExportable(boolean export)
    {
        this.isExportable = export;
    }

    public boolean isExportable()
    {
        return this.isExportable;
    }

    /**
     * All property types can be converted to a String value
     */
    @Override
    public String toString()
    {
        
       // Gives the raw stored form, so macro text appears unresolved; a property with no value
       // gives "".
       if ( this.propertyValue == null)
       {
           return "";
       }
       
        return this.propertyValue.toString();
    }

    /**
     * Converts ServiceConfigurationProperty to either of (String, URI, Long, Double, Boolean, byte[]) or leaves 
     * intact: for Factory, Object, List & Table
     * @return Object, casted to corresponding data type
     */
    public Object toObject()
    {
        // Works from toString of the raw value without macro resolution. A NUMERIC property
        // holding a macro therefore throws NumberFormatException in new Long, and OTHER has no
        // case and gives null.
        switch (this.dataType)
        {

            case STRING:
            case ENUMERATION:
            case SQL:
            case TEXT:
            case XML:
                return this.toString();

            case URL:
                URI uri = null;

                try
                {
                    uri = new URI(this.toString());
                }
                catch (URISyntaxException ex)
                {
                    // A malformed URL is logged and null is returned rather than an exception.
                    Trace.logError(this, "Malformed URL when converting '"
                                           + this.toString()
                                           + "' parameter");
                }

                return uri;
            case BOOLEAN:
                return Boolean.valueOf(this.toString());
            case NUMERIC:
                // Long 0 goes through "0" back to Long 0; non-numeric text throws
                // NumberFormatException.
                return new Long(this.toString());
            case DECIMAL:
                return new Double(this.toString());
            case TRANSPORT_FACTORY:
                return this.propertyValue;
            case CLIENT_FACTORY:
                return this.propertyValue;
            case JDBC_FACTORY:
                return this.propertyValue;
            case OBJECT:
                return this.propertyValue;
            case PASSWORD:
                // Converts the PasswordPropertyValue's string form with the platform default
                // charset.
                return this.toString().getBytes();
            case LIST:
                return this.propertyValue;
            case TABLE:
                return this.propertyValue;
        }
        return null;
    }

    /**
     * On creation of the property instance with assigned data type, default
     * value is created.
     */
    @SuppressWarnings("unchecked")
    private void initDefaultValues()
    {
         // OTHER has no case here, so setting that type keeps whatever value was stored before.
         switch (this.dataType)
         {

             case STRING:
                 this.propertyValue = "";

                 break;
             case ENUMERATION:
                 this.propertyValue = "";
                 // The range is reset along with the value; an ENUMERATION needs setRange before
                 // any value is accepted.
                 this.rangeList = "";

                 break;
             case SQL:
                 this.propertyValue = "";

                 break;
             case TEXT:
                 this.propertyValue = "";

                 break;
             case XML:
                 this.propertyValue = "";

                 break;
             case NUMERIC:
                 this.propertyValue = Long.valueOf(0);

                 break;
             case DECIMAL:
                 this.propertyValue = Double.valueOf(0);

                 break;
             case BOOLEAN:
                 this.propertyValue = Boolean.FALSE;

                 break;
             case URL:
                 try
                 {
                     URI uri = new URI("tcp://");
                     this.propertyValue = uri;
                 }
                 catch (URISyntaxException ex)
                 {
                     // If the placeholder URI fails to parse, an empty string is stored instead.
                     this.propertyValue = "";
                 }
                 break;
             case TRANSPORT_FACTORY:
                 // Starts from a placeholder factory whose name and type are both ".".
                 this.propertyValue = new TransportFactoryPropertyValue(".",
                                                                                  ".");

                 Trace.logInfo(this,
                                 "Initialized a new default Transport Factory property.");

                 break;
             case CLIENT_FACTORY:
                 this.propertyValue = new ClientFactoryPropertyValue(".", ".");

                 Trace.logInfo(this,
                                 "Initialized a new default Client Factory property.");

                 break;
             case JDBC_FACTORY:
                 this.propertyValue = new JDBCFactoryPropertyValue(".", ".");

                 Trace.logInfo(this,
                                 "Initialized a new default JDBC Factory property.");

                 break;
             case OBJECT:
                 this.propertyValue = new ObjectPropertyValue("");

                 break;
             case PASSWORD:
                 this.propertyValue = new PasswordPropertyValue("");

                 break;
             case LIST:
                 // LIST starts as an empty ArrayList and TABLE as an empty Hashtable, the classes
                 // doSetValue and getValueInternal check for.
                 this.propertyValue = new ArrayList<Object>();

                 break;
             case TABLE:
                 this.propertyValue = new Hashtable<Object, Object>();

                 break;
         }
    }

    /*
     *     Stores property value with type 'awareness' (casting class type to anticipated).
     * Fails with exception if Object value's class is incompatible with the property definition.
     */
    @SuppressWarnings("unchecked")
    private void doSetValue( Object value ) throws ServiceConfigurationException
    {
        // Each of the type's constants has a case here. Apart from OTHER, each case rejects values
        // of the wrong class with ServiceConfigurationException and leaves the stored value
        // unchanged.
        switch ( this.dataType )
        {
            case STRING:
                if (!(value instanceof String))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type String is expected.");
                }

                this.propertyValue = value;

                break;

            case ENUMERATION:
                // A null or empty range rejects every value, including ones that would otherwise
                // be valid.
                if ((this.rangeList != null) && (this.rangeList.length() > 0))
                {
                    // only string allowed
                    if (!(value instanceof String))
                    {
                        throw new ServiceConfigurationException("Wrong property value provided. "
                                                                                  + "Value of type String is expected.");
                    }

                    // should be check for default options list, if value is not there, it will be rejected
                    if (!this.getRangeList().contains(value.toString()))
                    {
                        throw(new ServiceConfigurationException("Illegal enumeration value '"
                                                                  + value
                                                                  + "' provided. "
                                                                  + "Should be one of the following: "
                                                                  + rangeList));
                    }

                    this.propertyValue = value;
                }
                else
                {
                    throw new ServiceConfigurationException("Range list is not set "
                                                                              + "for this Enumeration property. "
                                                                              + "Initialize range first.");
                }

                break;
            case SQL:
                if (!(value instanceof String))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type String is expected.");
                }

                this.propertyValue = value;

                break;
            case TEXT:
                if (!(value instanceof String))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type String is expected.");
                }

                this.propertyValue = value;
                break;
            case XML:
                if (!(value instanceof String))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type String is expected.");
                }

                this.propertyValue = value;
                break;
        
            case URL:
                if (!(value instanceof URI))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type URL is expected.");
                }

                // Only the URI's text is stored, so getValue parses it back into a new URI on each
                // read.
                this.propertyValue = ((URI)value).toString();
                break;
                
            case BOOLEAN:
                if (!(value instanceof Boolean))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type Boolean is expected.");
                }

                this.propertyValue = value;
                break;

            case NUMERIC:
                // Any Number passes, not only Long.
                if (!(value instanceof Number))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type Long is expected.");
                }

                // store raw - long value of it
                this.propertyValue = ((Number) value).longValue();
                break;
        
            case DECIMAL:
                if (value instanceof Number)
                {
                    // The value is widened to double, so Long 3 is stored as 3.0.
                    this.propertyValue = ((Number) value).doubleValue();
                }
                else
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type Double is expected.");
                }

                break;

            case TRANSPORT_FACTORY:
                if (value == null)
                {
                    throw new ServiceConfigurationException("Null property value.");
                }

                if (!(value instanceof TransportFactoryPropertyValue))
                {
                    throw new ServiceConfigurationException("Invalid Type specified : "
                                                                              + "must be FactoryPropertyValue.");
                }

                this.propertyValue = value;
                break;
            case CLIENT_FACTORY:
                if (value == null)
                {
                    throw new ServiceConfigurationException("Null property value.");
                }

                if (!(value instanceof ClientFactoryPropertyValue))
                {
                    throw new ServiceConfigurationException("Invalid Type specified : "
                                                                              + "must be FactoryPropertyValue.");
                }

                this.propertyValue = value;
                break;

            case JDBC_FACTORY:
                if (value == null)
                {
                    throw new ServiceConfigurationException("Null property value.");
                }

                if (!(value instanceof JDBCFactoryPropertyValue))
                {
                    throw new ServiceConfigurationException("Invalid Type specified : "
                                                                              + "must be FactoryPropertyValue.");
                }

                this.propertyValue = value;
                break;
            case OBJECT:
                if (!(value instanceof ObjectPropertyValue))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type "
                                                                              + ObjectPropertyValue.class.getSimpleName()
                                                                              + " is expected.");
                }

                this.propertyValue = value;
                break;
            case OTHER:
                // skips any validation - any storage type possible
                this.propertyValue = value;
                break;
            case PASSWORD:
                if (!(value instanceof PasswordPropertyValue))
                {
                    throw new ServiceConfigurationException("Wrong property value provided. "
                                                                              + "Value of type PASSWORD is expected.");
                }

                this.propertyValue = value;
                break;
            case LIST:
                if (value == null)
                {
                    throw new ServiceConfigurationException("Null property value.");
                }

                // Any List passes and its elements are not checked here, though resolveValue and
                // clone later treat them as ServiceConfigurationProperty.
                if (!(value instanceof List))
                {
                    throw new ServiceConfigurationException("Invalid Type specified : "
                                                                              + "must be List<ServiceConfigurationProperty>.");
                }

                this.propertyValue = value;
                break;
            case TABLE:
                if (value == null)
                {
                    throw new ServiceConfigurationException("Null property value.");
                }

                // Only a Hashtable passes; other Map classes are rejected.
                if (!(value instanceof Hashtable))
                {
                    throw new ServiceConfigurationException("Invalid Type specified : "
                                                                              + "must be Hashtable<String,ServiceConfigurationProperty>.");
                }

                this.propertyValue = value;

                break;
        }
    }
    
    @Override 
    public ServiceConfigurationProperty clone()
    {
        try
        {
            // clone self with all native attributes ok.
            ServiceConfigurationProperty result = 
                    (ServiceConfigurationProperty)super.clone();

            // need to clone 'deep' List and cloneable values if present.
            if ( this.defaultValue instanceof List )
            {
                List<ServiceConfigurationProperty > values = 
                        (List<ServiceConfigurationProperty>)this.defaultValue;

                result.defaultValue = new ArrayList<ServiceConfigurationProperty >();
                for ( ServiceConfigurationProperty prop : values )
                {
                    ((List<ServiceConfigurationProperty>)result.defaultValue).add(prop.clone());
                }
            }       
            else if ( this.defaultValue instanceof CloneableObject )
            {
                // Other default values that are neither List nor CloneableObject stay shared with
                // the original.
                result.defaultValue = ((CloneableObject)this.defaultValue).clone();
            }

            // Same deep copy as the default. A Hashtable value matches neither branch, so a TABLE
            // clone keeps the very same table as the original.
            if ( this.propertyValue instanceof List)
            {
                List<ServiceConfigurationProperty > values = 
                        (List<ServiceConfigurationProperty>)this.propertyValue;

                result.propertyValue = new ArrayList<ServiceConfigurationProperty >();
                for ( ServiceConfigurationProperty prop : values )
                {
                    ((List<ServiceConfigurationProperty>)result.propertyValue).add(prop.clone());
                }
            }            
            else if ( this.propertyValue instanceof CloneableObject )
            {
                result.propertyValue = ((CloneableObject)this.propertyValue).clone();
            }

            return result;
        }
      catch ( CloneNotSupportedException exception )
      {
          // The class implements Cloneable, so super.clone should not throw; wrapping it keeps
          // clone free of a checked exception.
          throw new RuntimeException( exception );      
      }
    }
    
    /**
     * Holds either macro or plain text, or a typed object such as Long, Double, Boolean, a factory
     * value, a List or a Hashtable; all reads and conversions start here.
     */
    protected Object propertyValue = null;
    protected Object defaultValue = null;
    /**
     * Comma-separated allowed values, read only by getRangeList for ENUMERATION checks.
     */
    protected String rangeList = "";
    /**
     * STRING by default, so a property built without setType checks and reads values as text.
     */
    protected ServicePropertyType dataType = ServicePropertyType.STRING;
    /**
     * Boxed values, unboxed by the boolean getters.
     */
    protected Boolean isRequired = false;
    protected Boolean isExportable = true;
    protected String propertyName = "";
    protected String labelName = "";
    protected String propertyDescription = "";
    protected String propertyGroup = "main.group";
}
