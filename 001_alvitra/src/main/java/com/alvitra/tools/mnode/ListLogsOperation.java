/*
 * Specializes the generic list-logs command for a management node. It tags the syntax as mnode and
 * supplies node-name completions from the container. Each node's log file and working directory
 * are resolved by name through the container.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.slex.lang.OperationTag;

import java.io.File;

public class ListLogsOperation extends com.alvitra.runtime.mf.operation.trace.log.ListLogsOperation<MNodeRuntimeContext>{

  public ListLogsOperation() {
    super(true);
  }

  @Override
  protected void createDSLSyntax(String name) {
    super.createDSLSyntax(name);
    // The tag is added after the base syntax is created, so it must follow super.createDSLSyntax.
    syntax.addTag(OperationTag.mnode);
  }

  @Override
  protected AtNodeOrAtDomainModifier.NodeCompletionAdviser<MNodeRuntimeContext> getNodeCompletionAdviser() {
    return new MNodeContainer.NodeCompletionAdviser();
  }

  @Override
  protected String getNodeExamples() {
    return "\n" + "list logs at Node1" +
           "\n" + "list logs absolute at Node1";
  }

  @Override
  protected File getLogFile(String node) throws Exception {
    return callable.container.getLogFile(node);
  }

  @Override
  protected File getWorkingDir(String node) throws Exception {
    return callable.container.getWorkingDir(node);
  }

}
