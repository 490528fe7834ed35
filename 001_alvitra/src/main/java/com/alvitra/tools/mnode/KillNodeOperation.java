/*
 * Adapts the generic kill-node command to a management node. Completions and pid lookup fall back
 * to the container's managed nodes when the fabric has no reference for a name. After a kill, the
 * managed node's record is marked STOPPED.
 */
package com.alvitra.tools.mnode;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;

import java.util.List;
import java.util.stream.Collectors;

public class KillNodeOperation
    extends
      com.alvitra.runtime.mf.operation.moderator.KillNodeOperation<MNodeRuntimeContext> {

  public KillNodeOperation() {
    super(true);
    syntax.addTag(OperationTag.mnode);
  }

  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    super.doFillCompletionsList(comp, session, completions);
    // Appends the names of managed nodes in DETACHED or SUSPECT state to the base completions.
    // addAll does not remove names that the base list already holds.
    completions.addAll(((MNodeRuntimeContext)callable).getManagedNodes().stream()
        .filter(node -> node.getState() == ManagedNode.State.DETACHED || node.getState() == ManagedNode.State.SUSPECT)
        .map(ManagedNode::getName)
        .collect(Collectors.toList()));
  }

  @Override
  protected Pair<FabricNodeReference, Integer> lookupNodeAndPid(String nodeName) throws Exception {
    FabricNodeReference node = lookupNode(nodeName);
    // When the fabric lookup misses, the pid comes from the managed-node record and the node half
    // of the pair is null. Unknown or STOPPED nodes are rejected with a FabricException.
    if (node == null) {
      ManagedNode tnode = ((MNodeRuntimeContext)callable).container.getManagedNodes().getNode(nodeName);
      if (tnode == null)
        throw new FabricException("Node not found.");
      if (tnode.getState() == ManagedNode.State.STOPPED)
        throw new FabricException("Node is not running.");
      return new Pair<>(null, tnode.getPid());
    }
    return new Pair<>(node, node.getProcessID());
  }

  @Override
  protected void onKillNode(String nodeName) {
    // Waits 500 ms before touching the record, then sets STOPPED unless it already has that state.
    // An unknown name is ignored.
    Utils.sleep(500);
    ManagedNode tnode = ((MNodeRuntimeContext)callable).container.getManagedNodes().getNode(nodeName);
    if (tnode != null && tnode.getState() != ManagedNode.State.STOPPED)
      tnode.setState(ManagedNode.State.STOPPED);
  }

  @Override
  protected void onRestartNode() {
    ((MNodeRuntimeContext)callable).container.onRestart();
  }

}
