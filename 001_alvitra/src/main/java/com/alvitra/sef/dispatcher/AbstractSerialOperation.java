/*
 * Base for serialization operations: it builds diagnostic DSL syntax tagged as serial and reaches
 * the serializer factory and the mediation factory manager through the callable runtime context.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AbstractDiagnosticOperation;
import com.alvitra.slex.lang.OperationTag;

/**
 * This base operation implements the functionality that is
 * common to most serialization operations.
 *
 */
abstract class AbstractSerialOperation extends AbstractDiagnosticOperation<RuntimeContext> {

  AbstractSerialOperation(boolean isAdministrative) {
    super(isAdministrative, false);
  }

  @Override
  protected void createDSLSyntax(String name) {
    super.createDSLSyntax(name);
    syntax.addTag(OperationTag.serial);
  }

  AbstractOMFManager getManager() {
    // The cast assumes the runtime context's manager is an AbstractOMFManager, and it throws
    // ClassCastException otherwise.
    return (AbstractOMFManager)callable.getObjectMediationFactoryManager();
  }

  AbstractJSerializerFactory getFactory() {
    return callable.getJSerializerFactory();
  }

}
