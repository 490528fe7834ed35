/*
 * Registers the management-node command set and activates the provider for the given runtime
 * context. Its inner help operation looks up a requested name among this provider's visible
 * operations first and falls back to the system lookup. For the full command listing, it wraps the
 * system help in an MNodeHelpSLResponse that also carries this provider's visible operations.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.system.SystemHelpOperation;

import java.util.Set;

class MNodeDSLProvider extends AbstractDSLProvider<MNodeRuntimeContext> {

  MNodeDSLProvider(MNodeRuntimeContext callable) {
    super("MNodeDSLProvider", callable);

    // All operations are registered before activate(callable) runs at the end of the constructor.
    registerOperation(new AddManagedNodeOperation());
    registerOperation(new InitManagedNodeOperation());
    registerOperation(new ListManagedNodesOperation());
    registerOperation(new RemoveManagedNodeOperation());
    registerOperation(new DescribeManagedNodeOperation());
    registerOperation(new StartManagedNodeOperation());
    registerOperation(new StopManagedNodeOperation());
    registerOperation(new RestartManagedNodeOperation());
    registerOperation(new CheckoutManagedNodeOperation());
    registerOperation(new CheckinManagedNodeOperation());
    registerOperation(new DeployManagedNodeOperation());
    registerOperation(new UndeployManagedNodeOperation());
    registerOperation(new RevertManagedNodeOperation());
    registerOperation(new ImportManagedNodeOperation());
    registerOperation(new CreateManagedNodeOperation());
    registerOperation(new ExportLogOperation());
    registerOperation(new ShowLogOperation());
    registerOperation(new AlterManagedNodeOperation());
    registerOperation(new ProvisionManagedNodesOperation());
    registerOperation(new SyncManagedOperation());
    // KillNodeOperation, ListWorkingDirectoryOperation and ListLogsOperation resolve to this
    // package's subclasses, not the runtime classes they extend.
    registerOperation(new KillNodeOperation());
    registerOperation(new BackupManagedNodeOperation());
    registerOperation(new RestoreManagedNodeOperation());
    registerOperation(new ListWorkingDirectoryOperation());
    registerOperation(new ForceManagedNodeStateOperation());
    registerOperation(new ListLogsOperation());
    registerOperation(new CompleteImageOperation());
    registerOperation(new MigrateManagedNodeOperation());
    registerOperation(new SyncDropBoxTableOperation());
    registerOperation(new DropLogOperation());
    registerOperation(new RotateLogOperation());

    activate(callable);
  }

  @Override
  protected RuntimeContext getRuntimeContext() {
    return callable;
  }

  @Override
  protected String getTagsFilePrefix() {
    return "Mnode";
  }

  /**
   * A non-static inner class, because it reads this provider's operations through
   * MNodeDSLProvider.this. It must therefore be created from a provider instance, as
   * MNodeLexiconProcessor does.
   */
  class MNodeSystemHelpOperation extends SystemHelpOperation {

    @Override
    protected Operation getNativeOperation(HelpOperation.Definition statementDefinition, MFSession session) {
      // An operation of this provider takes precedence over a system operation with the same name.
      Operation result = MNodeDSLProvider.this.getVisibleOperation(statementDefinition.getOperationName(), session);
      return result != null ? result : super.getNativeOperation(statementDefinition, session);
    }

    @Override
    protected SLResponse invokeHelpWithoutParameters(boolean compactMode, Set<String> allVisibleNonAdminOperations, MFSession session, String manageableObjectName) {
      // The base is always asked for compact output so its response can be wrapped with the
      // management-node set. The caller's compactMode is applied only afterwards, with
      // convertToUserResponse producing the non-compact form.
      HelpSLResponse response = (HelpSLResponse)super.invokeHelpWithoutParameters(true, allVisibleNonAdminOperations, session, manageableObjectName);
      response = new MNodeHelpSLResponse(response, MNodeDSLProvider.this.listVisibleOperations(session, manageableObjectName));
      return compactMode ? response : response.convertToUserResponse();
    }

    @Override
    protected boolean isEmpty(HelpSLResponse response) {
      // Empty only when both the base content and the management-node set are empty.
      return super.isEmpty(response) && Utils.isEmpty(((MNodeHelpSLResponse)response).getMNodeOperations());
    }

  }

}
