package com.alvitra.service.osf.config;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.service.osf.evh.EventHandlerValidator;

/**
 * <p> Service for creation of instances both of the
 * service configuration validator, and event handler configuration
 * validator, if applicable.
 * </p>
 */

public class ValidatorFactory
{       
    /**
     * Creates configured configuration validator instance.
     * @return Service configuration validator interface instance.
     * @throws com.alvitra.lib.utils.UtilitiesException
     */
    public static final ServiceConfigurationValidator createConfigurationValidator
                                  (ConfigurationObject sco) throws UtilitiesException
    {                
        // The validator class named in the configuration has to extend
        // AbstractServiceConfigurationValidator, otherwise the cast throws ClassCastException.
        AbstractServiceConfigurationValidator validator =
                (AbstractServiceConfigurationValidator)
                ClassUtils.createFromClassName(ValidatorFactory.class,
                                               sco.getValidatorName(),
                                               true);

        // The validator receives the configuration's own property collection, not a copy.
        validator.setProperties(sco.getServiceConfigurationProperties());

        return( validator );
    }

    /**
     * Creates configured Event Handler Validator.
     * @return configured instance of the Event Handler validator
     * @throws com.alvitra.lib.utils.UtilitiesException
     */
    public static final EventHandlerValidator createEventHandlerValidator
                                  (ConfigurationObject sco)                                 
                                  throws UtilitiesException
    {                
        EventHandlerValidator validator = new EventHandlerValidator();
        
        validator.setServiceConfiguration( sco );
        
        return( validator );
    }
    
    public static ServiceConfigurationValidator lookupServiceConfigurationValidator ( String serviceName, String serviceType )
    {
        // Always returns null, so callers must handle a missing validator.
        return( null );
    }
}
