/*
 * Supplies the hooks through which the shared exchange-object factory builds, names and places the
 * single runtime exchange: a new exchange is created by default, bound to this factory's context,
 * and kept under the "/sys/exchange" namespace as the "FabricExchange" element. It also registers
 * null defaults for the exchange's settings fields with the runtime cache serializer.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.omf.xml.XConstants;
import com.alvitra.omf.xml.xstream.converters.reflection.FabricDefaultsProvider;
import com.alvitra.sef.mf.admin.ExchangeObjectFactory;

/**
 * <code>RuntimeExchangeFactory</code> is a factory of runtime exchanges.
 */

class RuntimeExchangeFactory
extends ExchangeObjectFactory<RuntimeExchange>
{
    //
    // Static Attributes
    //
    private static boolean isCreated = false;

    //
    // Instance Protected Methods
    //
    @Override
    protected boolean isCreated() {
        // The flag is static, so every instance of this factory class reports the same created
        // state.
        return isCreated;
    }

    @Override
    protected void setCreated(boolean isCreated)
    {
        // Qualified with the class name because the parameter shadows the static field; without it
        // the assignment would only change the parameter.
        RuntimeExchangeFactory.isCreated = isCreated;
    }

    @Override
    protected RuntimeExchange createDefaultObject()
    {
        return new RuntimeExchange();
    }

    @Override
    protected Class getObjectClass()
    {
        return RuntimeExchange.class;
    }

    @Override
    protected String getObjectNamespace()
    {
        return "/sys/exchange";
    }
    
    /**
     * Returns the exchange XML element name.
     */
    @Override
    protected String getObjectName()
    {
        return "FabricExchange";
    }

      @Override
    protected void processCreatedObject(RuntimeExchange object)
    {
        // Each object passed in is handed the factory's context.
        object.setContext (getContext ());
    }

      /**
       * Add semantic type and aliases. Sets null field defaults for the
       * exchange settings in the defaults provider of the runtime cache
       * serializer.
       */
      protected void addSemanticTypesAndAliases () throws Exception
      {
        // get defaults provider
        FabricDefaultsProvider defaultsProvider = context.
            getXSerializerFactory ().lookupSerializer ("RuntimeCache$Serializer").
                                    getDefaultsProvider();
        // The first four settings are declared on AbstractExchange, so that class is given as the
        // field's owner.
        defaultsProvider.setFieldDefault ("workerPoolSize", 
                        Integer.class, AbstractExchange.class, XConstants.NULL);  
        defaultsProvider.setFieldDefault ("workerPoolSizeThreshold", 
                        Integer.class, AbstractExchange.class, XConstants.NULL);  
        defaultsProvider.setFieldDefault ("workerQueueSizeThreshold", 
                Integer.class, AbstractExchange.class, XConstants.NULL);  
        defaultsProvider.setFieldDefault ("systemWorkerPoolSize", 
                Integer.class, AbstractExchange.class, XConstants.NULL);  
        // This field is declared on the nested Scavenger class rather than on the exchange itself.
        defaultsProvider.setFieldDefault ("reconnectInterval", 
                Long.class, RuntimeExchange.Scavenger.class, XConstants.NULL);  
        // These two fields are declared directly on RuntimeExchange.
        defaultsProvider.setFieldDefault ("threadMonitorInterval", 
                Long.class, RuntimeExchange.class, XConstants.NULL);  
        defaultsProvider.setFieldDefault ("blockedThreadAdvisoryThreshold", 
                Long.class, RuntimeExchange.class, XConstants.NULL);  
      }            
  }
