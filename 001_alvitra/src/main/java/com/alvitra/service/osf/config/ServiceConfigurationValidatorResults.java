/*
 * Collects validation messages in the Hashtable it extends, keyed by property name. Each
 * ValidatorResult carries that name, an integer code from Type and a message. Because the key is
 * the name, a second result for the same property replaces the first, so getErrorCount counts
 * properties, not messages. The create methods only build a result; addResult must be called to
 * store it.
 */
package com.alvitra.service.osf.config;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Results of validation of service configuration property. Understands messages
 * in context of a configured property, message type, and message text.
 * </p>
 * 
 */
public class ServiceConfigurationValidatorResults extends Hashtable<String, ServiceConfigurationValidatorResults.ValidatorResult>
{
    /**
     * The result starts as PROPERTY_WARNING with an empty message and is not added to this table.
     */
    public ValidatorResult createValidationResult(String propertyName)
    {
        return( new ValidatorResult(propertyName) );
    }

    public ValidatorResult createValidationResult(String propertyName, int errorType, String errorMsg)
    {
        return( new ValidatorResult(propertyName, errorType, errorMsg) );
    }

    public void addResult(ValidatorResult result)
    {
        // Hashtable rejects null keys, so a result whose name is null throws NullPointerException
        // here.
        super.put(result.getPropertyName(),result);
    }

    public void addResultsAll(ServiceConfigurationValidatorResults results)
    {
        // Entries from the other set overwrite same-named entries already held here.
        Enumeration<ValidatorResult> res = results.getValidatorResults();

        while (res.hasMoreElements())
        {
            this.addResult(res.nextElement());
        }
    }

    public void removeResult(String propertyName)
    {
        super.remove(propertyName);
    }
    
    public void clearResults()
    {
        super.clear();
    }
    
    public Enumeration<ValidatorResult> getValidatorResults()
    {
        return super.elements();
    }

    public Enumeration<String> getValidationResultProperties()
    {
        return super.keys();
    }
    
    public int getErrorCount()
    {
        // Every stored result counts, whatever its type, so a set holding only warnings still
        // reports a nonzero count.
        return super.size();
    }


    /**
     * Plain int codes with no checks anywhere: 1 to 4 concern one property, 5 to 8 the
     * configuration as a whole.
     */
    public static class Type
    {
        // message relates to specific configuration property
        public static final int PROPERTY_WARNING = 0x01;
        public static final int PROPERTY_SEVERE = 0x02;
        public static final int PROPERTY_UNKNOWN = 0x03;
        public static final int PROPERTY_DEPRECATED = 0x04;
        // message relates to overall configuration
        public static final int GLOBAL_WARNING = 0x05;
        public static final int GLOBAL_SEVERE = 0x06;
        public static final int GLOBAL_UNKNOWN = 0x07;
        public static final int GLOBAL_DEPRECATED = 0x08;
    }
    
    public static class ValidatorResult 
    {                
        public ValidatorResult(String name)
        {
            this.propertyName = name;
        }
        
        public ValidatorResult (String elementName, int type, String msg)
        {
            this.propertyName = elementName;
            this.errorType = type;
            this.errorMsg = msg;
        }
        
        public String getPropertyName ()
        {
            return this.propertyName;
        }

        public void setType(int type)
        {
            this.errorType = type;
        }

        public int getType()
        {
            return this.errorType;
        }

        public void setMessage(String msg)
        {
            this.errorMsg = msg;
        }

        public String getMessage()
        {
            return this.errorMsg;
        }

        private String propertyName = "";
        /**
         * Results built without a type default to a property warning.
         */
        private int errorType = Type.PROPERTY_WARNING;
        private String errorMsg = "";                    
    }
}
