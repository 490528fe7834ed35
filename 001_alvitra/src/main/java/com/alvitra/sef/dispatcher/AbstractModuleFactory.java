/*
 * Module factory base that passes startRepository upward and exposes the inherited context as an
 * AbstractFabricContext within this package.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.mf.admin.module.ModuleFactory;

public abstract class AbstractModuleFactory extends ModuleFactory {

  /** constructor */
  protected AbstractModuleFactory(boolean startRepository) {
    super(startRepository);
  }

  /**
   * @return fabric context
   */
  AbstractFabricContext getFabricContext() {
    return (AbstractFabricContext)context;
  }
  
}
