/*
 * Client-side semantic type factory that registers and unregisters types only as aliases in the
 * context's OMF alias manager, after the inherited add or remove checks pass. Both mutators are
 * synchronized, so the check and the alias change happen under the same lock. Dependencies are
 * reported through SemanticUtils.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sef.utils.SemanticUtils;

class ClientSemanticTypeFactory
  extends AbstractSemanticTypeFactory
{
  public synchronized void addSemanticType(SemanticType semanticType) throws SemanticTypeFactoryException
  {
    checkOnAdd(semanticType, false);

    try
    {
      ((AbstractFabricContext)context).omfManager.aliasManager.alias(semanticType);
    }
    catch(FactoryManagerException e)
    {
      // The alias manager's error code and message are passed on unchanged through the factory
      // exception.
      throwFactoryException(e.getErrorCode(), e.getErrorMessage());
    }

    Trace.logInfo(this, "Semantic type '" + semanticType.getTypeName() + "' added.");
  }

  public synchronized void removeSemanticType(String typeName, boolean force) throws SemanticTypeFactoryException
  {
    checkOnRemove(typeName, force, false);

    try
    {
      ((AbstractFabricContext)context).omfManager.aliasManager.unalias(typeName);
    }
    catch(FactoryManagerException e)
    {
      throwFactoryException(e.getErrorCode(), e.getErrorMessage());
    }

    Trace.logInfo(this, "Semantic type '" + typeName + "' removed.");
  }

  public boolean hasDependencies(SemanticType semanticType)
  {
    // True when at least one dependent type or at least one dependent event id exists in the
    // context.
    return !SemanticUtils.listDependentTypes(semanticType, context).isEmpty() ||
         !SemanticUtils.listDependentEventIds(semanticType, context).isEmpty();
  }
}
