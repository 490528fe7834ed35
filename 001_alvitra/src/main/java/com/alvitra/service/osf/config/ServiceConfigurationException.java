package com.alvitra.service.osf.config;

/**
 * This class indicates that an error occurred during the validation of the AlviTra OSF
 * service configuration properties.
 */
public class ServiceConfigurationException extends Exception
{
   /**
    * Create a new ServiceConfigurationException.
    */
   public ServiceConfigurationException()
   {
      super();
   }


   /**
    * Create a new ServiceConfigurationException with the given message.
    *
    * @param message - The message associated with the ServiceConfigurationException.
    */
   public ServiceConfigurationException(String message)
   {
      super(message);
   }


   /**
    * Create a new ServiceConfigurationException which wraps the given exception.
    *
    * @param exception - The Throwable object being wrapped by the new ServiceConfigurationException.
    */
   public ServiceConfigurationException(Throwable exception)
   {
      // The wrapped exception's message becomes this exception's message. A null argument throws
      // NullPointerException.
      super(exception.getMessage(), exception);
   }


   /**
    * Create a new ServiceConfigurationException with the given message which wraps the given exception.
    *
    * @param message   - The message associated with the ServiceConfigurationException.
    * @param exception - The Throwable object being wrapped by the new ServiceConfigurationException.
    */
   public ServiceConfigurationException(String message, Throwable exception)
   {
      super(message, exception);
   }


   public String toString()
   {
      // Returns only the message, without the class name, and returns null when no message was
      // given.
      return (super.getMessage());
   }
}
