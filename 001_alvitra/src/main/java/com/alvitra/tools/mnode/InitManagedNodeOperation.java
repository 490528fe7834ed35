/*
 * Defines the "init managed node" shell command. The constructor builds its syntax. convertDslToSl
 * wraps the parsed NodeName value in a Definition. invoke looks that name up in the container's
 * managed nodes and, if the node exists and is not running, launches a child process with the
 * node's command arguments plus the -init flag. Completion offers only nodes that are not running,
 * which is the same condition invoke checks.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.List;

public class InitManagedNodeOperation extends AbstractMNodeOperation {

  private static final String NAME = "init managed node";

  public InitManagedNodeOperation() {
    createDSLSyntax(NAME);

    syntax.setAction("INIT MANAGED NODE")
          .addActionParameter(new IdentifierParameter("NodeName"));

    syntax.addCompletionCommand("list managed nodes");
    syntax.setDescription("Initializes the specified node.");

  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
    return new Definition(dslStatement.getParameter("NodeName").getValue());
  }

  @Override
  public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition)slStatement;
    MNodeContainer container = ((MNodeRuntimeContext)callable).container;
    // A name that the container does not know gives a null node, which is reported as a failed
    // response rather than thrown.
    ManagedNode child = container.getManagedNodes().getNode(definition.nodeName);
    if (child == null)
      return new SLResponse("Node not found.", false);

    if (child.isRunning())
      return new SLResponse("Node already running.", false);

    List<String> commandArgs = new ArrayList<>();
    // The argument list is built fresh on each call and filled in place from the node, the root
    // directory and the -init flag. It is then logged and passed on as an array.
    Utils.fillCommandArgs(child, callable.getSTRootDir(), "-init", commandArgs);
    Trace.logInfo(this, commandArgs.toString());
    Utils.startProcessAsChild(commandArgs.toArray(new String[commandArgs.size()]));
    // An empty response means success once the start call has returned without throwing.
    return new SLResponse();
  }


  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    // Null entries are skipped, and running nodes are left out because invoke would refuse them.
    for (ManagedNode node : ((MNodeRuntimeContext)callable).getManagedNodes())
      if (node != null && !node.isRunning())
        completions.add(node.getName());
  }

  public static class Definition extends AbstractSLStatement {

    private String nodeName;

    public Definition(String nodeName) {
      super(InitManagedNodeOperation.NAME);
      this.nodeName = nodeName;
    }

    public String getNodeName() {
      return nodeName;
    }

  }

}
