package com.alvitra.sef.dispatcher;

import com.alvitra.sef.discovery.DiscoveryModuleFactory;
import com.alvitra.sef.discovery.RuntimeDiscoveryModule;

import java.util.Map;

/**
 * <code>RuntimeDiscoveryModuleFactory</code> serves as a factory/repository for discovery modules
 * of the fabric runtime.
 */
  class RuntimeDiscoveryModuleFactory
          extends DiscoveryModuleFactory
  {
    //
    // Constructor
    //
    /**
     * Hidden constructor.
     */
    RuntimeDiscoveryModuleFactory()
    {
        // The flag passed to the superclass constructor is kept exactly as given.
        super(true);
    }

    /**
     * Returns the default discovery module class.
     */
      @Override
    protected Class getDefaultModuleClass()
    {
        return RuntimeDiscoveryModule.class;
    }

      /**
       * Returns the default discovery module parameters.
       */
        @Override
      protected Map<String, String> getDefaultModuleParameters()
      {
          // The superclass defaults are taken first and only one key is overridden, so every other
          // default parameter is still inherited.
          Map<String, String> result  = super.getDefaultModuleParameters();
        // The value is stored as the string "false" because all module parameters are strings.
        result.put ("multicastUseAcceptors", "false");
        return result;
          
      }
  }
