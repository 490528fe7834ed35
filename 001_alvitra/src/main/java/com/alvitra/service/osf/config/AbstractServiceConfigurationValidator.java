package com.alvitra.service.osf.config;

/**
 * AbstractServiceConfigurationValidator.java
 * This Class represents the base class of a Service Configuration Validator.
 */
public abstract class AbstractServiceConfigurationValidator implements ServiceConfigurationValidator
{
  /**
   * Stays null when the no-argument constructor is used, until setProperties is called.
   */
  private ServiceConfigurationProperties properties;
  /**
   * One results object is created per validator and returned by every call to
   * getValidationResultSet, so results build up across validations of the same instance.
   */
  private ServiceConfigurationValidatorResults validationResult = new ServiceConfigurationValidatorResults();

   /**
    * Create a ServiceConfigurationValidator using the given ServiceConfigurationProperties.
    *
    * @param serviceProperties
    */
   public AbstractServiceConfigurationValidator(ServiceConfigurationProperties serviceProperties)
   {
      this.properties = serviceProperties;
   }


   /**
    * Create a ServiceConfigurationValidator without ServiceConfigurationProperties.
    */
   public AbstractServiceConfigurationValidator()
   {

   }


   /**
    * Set the ServiceConfigurationProperties for the validator to work with.
    *
    * @param serviceProperties
    */
   public final void setProperties(ServiceConfigurationProperties serviceProperties)
   {
      // Replaces the properties of a validator that already exists. Results gathered so far are
      // kept.
      this.properties = serviceProperties;
   }


   /**
    * Get the ServiceConfigurationProperties used by the validator.
    *
    * @return ServiceConfigurationProperties
    */
   public final ServiceConfigurationProperties getProperties()
   {
      return (this.properties);
   }


   /**
    * Return the ServiceConfigurationValidatorResults produced by the validator.
    *
    * @return ServiceConfigurationValidatorResults
    */
   public final ServiceConfigurationValidatorResults getValidationResultSet()
   {
      return (this.validationResult);
   }


    /**
     * Get the name of this validator, i.e. its class name.
     * @return String
     */
    public final String getValidatorName()
    {
	// Returns the runtime subclass name, not this abstract class name.
	return(this.getClass().getName());
    }

}
