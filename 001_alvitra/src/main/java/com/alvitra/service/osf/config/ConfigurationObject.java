package com.alvitra.service.osf.config;

import com.alvitra.service.osf.enums.InvokeMode;

/**
 * ConfigurationObject.java
 * The ConfigurationObject interface declares the methods for objects that
 * maintain the configuration properties for a AlviTra service.
 */
public interface ConfigurationObject extends ServiceConfigurationValidator
{

   /**
    * Set the name of the Java class that will be used for the service.
    *
    * @param serviceClassName
    */
   public void setServiceClassName(String serviceClassName);


   /**
    * Get the name of the Java class that will be used for the service.
    */
   public String getServiceClassName();


   /**
    * Set the name of the service.
    *
    * @param serviceName
    */
   public void setServiceName(String serviceName);


   /**
    * Get the display name.
    */
   public String getServiceDisplayName();


   /**
    * Set the display name of the service.
    *
    * @param serviceDisplayName
    */
   public void setServiceDisplayName(String serviceDisplayName);


   /**
    * Get the name of the service.
    */
   public String getServiceName();


   /**
    * Set the type of the service.
    *
    * @param serviceType
    */
   public void setServiceType(String serviceType);


   /**
    * Get the type of the service.
    */
   public String getServiceType();


   /**
    * Set the service description.
    *
    * @param serviceDescription
    */
   public void setServiceDescription(String serviceDescription);


   /**
    * Get the service description.
    */
   public String getServiceDescription();


   /**
    * Set the name of the EIM plugin of the service.
    *
    * @param eimPluginName
    */
   public void setEIMPluginName(String eimPluginName);

   /**
    * Get the name of the EIM plugin of the service.
    *
    * @return String
    */
   public String getEIMPluginName();

   /**
    * Tests whether an EIM plugin name is set for the service.
    */
   public boolean hasEIMPlugin();


   /**
    * Set the invocation mode for the service.
    *
    * @param invokeMode
    */
   public void setInvokeMode(InvokeMode invokeMode);


   /**
    * Get the invocation mode of the service.
    */
   public InvokeMode getInvokeMode();


   /**
    * Test if the service will be a daemon service.
    *
    * @return boolean
    */
   public boolean isDaemonService();


   /**
    * Set the service to run as a daemon service.
    *
    * @param daemonService
    */
   public void setDaemonService(boolean daemonService);

   /**
    * Tests whether the service can be interrupted.
    */
   public boolean isInterruptableService();

   /**
    * May refuse the setting with ServiceConfigurationException, unlike setDaemonService, which
    * declares no exception.
    */
   public void setInterruptableService(boolean interruptableService) throws ServiceConfigurationException;

   /**
    * Set the name of the ServiceConfigurationValidator that should be
    * instantiated to validate the service configuration.
    * The validator must be an instance of the
    * ServiceConfigurationValidator interface.
    *
    * @param validatorName
    */
   public void setValidatorName(String validatorName);


   /**
    * Get the name of the ServiceConfigurationValidator for the service configuration.
    *
    * @return String
    */
   public String getValidatorName();


   /**
    * Set the configuration to its default properties.
    */
   public void setDefaults();


   /**
    * Returns the property collection that holds this configuration's values.
    */
   public ServiceConfigurationProperties getServiceConfigurationProperties();

}
