/*
 * Extends the generic list-working-directory command so that managed-node names are both completed
 * and answered. When a name belongs to a managed node, invoke lists that node's directory
 * directly. Any other name, or no name, goes through the inherited invoke routing.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;

import java.util.ArrayList;
import java.util.List;

public class ListWorkingDirectoryOperation extends com.alvitra.runtime.mf.operation.ListWorkingDirectoryOperation<MNodeRuntimeContext> {

  private static final String NAME = "list working directory";

  @Override
  protected void createDSLSyntax(String name) {
    super.createDSLSyntax(name);
    // The mnode tag is added after the base syntax exists, so it must follow the super call.
    syntax.addTag(OperationTag.mnode);
  }

  private static class NodeCompletionAdviser extends AtNodeOrAtDomainModifier.NodeCompletionAdviser<MNodeRuntimeContext> {

    @Override
    public List<String> getCompletions(String script, String processedScript, MNodeRuntimeContext callable, MFSession session) {
      // Copies the base completions, then appends each managed-node name not already present. A
      // name known to both sources therefore appears only once.
      List<String> result = new ArrayList<>(super.getCompletions(script,processedScript,callable,session));
      callable.getManagedNodes().stream()
              .filter(node -> !result.contains(node.getName()))
              .forEach(node -> result.add(node.getName()));
      return result;
    }

  }

  @Override
  protected void addAtNodeOrAtDomainModifier() {
    // Replaces the base modifier so that completion goes through the adviser above, which adds
    // managed-node names.
    syntax.addModifier((AbstractModifier)new AtNodeOrAtDomainModifier(false, new NodeCompletionAdviser()).setSyntaxHintSpace());
  }

  @Override
  public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
    String node = ((com.alvitra.runtime.mf.operation.ListWorkingDirectoryOperation.Definition)slStatement).getNodeName();
    // A null name skips the managed-node check and falls to the inherited invoke. The node is
    // looked up only after existsNode confirms it is there.
    if (node != null && callable.container.getManagedNodes().existsNode(node)) {
      ManagedNode mnode = callable.container.getManagedNodes().getNode(node);
      return doInvokeLocal(mnode.getDir());
    } else {
      return invoke(node, slStatement, session, timeout);
    }
  }

}
