package com.alvitra.service.osf.config;

/**
 * <p> Interface for service configuration validation. Used to verify correctness of property
 * values that are too complex for out-of-the-box ServiceProperty implementation (e.g. function call parameters)
 * </p>
 */
public interface ServiceConfigurationValidator
{
    /**
     * Performs validation of service configuration, and results of validation check are returned as
     * an extension of Hashtable- <code>ServiceConfigurationValidatorResults</code>
     * @return list of validation results, or empty list (cleared) if passed successfully
     */
    public ServiceConfigurationValidatorResults validate ();   
}
