/*
 * DSL provider backed by a DSLProcessor; a name of "orders" is registered as
 * "CustomServiceDSLProvider#orders".
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.slex.AbstractDSLProvider;

public class CustomServiceDSLProvider extends AbstractDSLProvider<DSLProcessor>{
  
  public CustomServiceDSLProvider(String pName, DSLProcessor pCallable){
    super("CustomServiceDSLProvider#"+pName,pCallable);
  }

}
