package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

/**
 * The base class of discovery operations.
 */
public abstract class AbstractDiscoveryOperation extends AbstractOperation<RuntimeContext> {

  protected AbstractDiscoveryOperation(boolean isAdministrative, boolean isDiagnostic) {
    super(isAdministrative, isDiagnostic);
  }

  /**
   * Discovery operations carry two tags, discovery and fds, so both tag groups list them.
   */
  protected void createDSLSyntax(String name) {
    super.createDSLSyntax(name);

    syntax.addTag(OperationTag.discovery);
    syntax.addTag(OperationTag.fds);
  }

  /**
   * Returns Directory Table associated with this operation.
   *
   * @return The Directory Table associated with this operation.
   */
  protected DirectoryTable getDirectoryTable() throws Exception {
    return getDirectoryTable(callable);
  }

  /**
   * Returns Directory Table of the specified callable.
   *
   * @param callable The runtime context to be checked.
   * @return The Directory Table associated with the specified runtime context.
   */
  public static DirectoryTable getDirectoryTable(RuntimeContext callable) throws Exception {
    DirectoryTable directoryTable = callable.getDiscoveryModule().getDirectoryTable();
    if (directoryTable == null) {
      throw new FabricException("Discovery Module does not use Directory Table.");
    }
    return directoryTable;
  }

}
