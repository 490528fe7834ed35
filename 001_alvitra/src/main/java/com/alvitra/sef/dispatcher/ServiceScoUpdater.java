package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.function.Consumer;

/**
 * Helper class that allows to update the SCO of a service.
 */
public class ServiceScoUpdater {

  /**
   * The context must be a ServiceContextImpl; any other implementation causes a
   * ClassCastException.
   */
  public static void update(ServiceContext context, Consumer<ServiceConfigurationObject> updater) throws ServiceConfigurationException {
    ((ServiceContextImpl)context).updateSco(updater);
  }
}
