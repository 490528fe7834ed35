/*
 * Base for providers of service-specific commands whose callable is the ServiceContext, grouped
 * under service-operation suggestions for completion.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.lang.completion.SuggestionGroup;

public abstract class UserDefinedServiceDSLProvider extends AbstractDSLProvider<ServiceContext>{

  public UserDefinedServiceDSLProvider(String pName, ServiceContext pCallable){
    super(pName, pCallable, SuggestionGroup.SERVICE_OPERATION);
  }
}
