/*
 * Implements "list managed nodes", which can be aimed at a node or the whole domain through the
 * optional at-node-or-at-domain modifier. invoke hands the target name from the Definition to the
 * inherited invoke overload. invokeLocal answers with one row per managed node of the runtime
 * context: name, state, this node's name, checkout user and autostart flag.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;

public class ListManagedNodesOperation extends AbstractMNodeOperation {

  private static final String NAME = "list managed nodes";

  public ListManagedNodesOperation() {
    super(false, true);

    createDSLSyntax(NAME);

    syntax
        .setAction("LIST MANAGED NODES")
        .addModifier(
            (AbstractModifier)new AtNodeOrAtDomainModifier().setRequired(false).setSyntaxHint(SyntaxHint.SPACE)
        );

    syntax.setDescription(
        "list managed nodes            - Shows the list of nodes managed by the current node." +
            "\nlist managed nodes at node    - Shows the list of nodes managed by the specified management node." +
            "\nlist managed nodes at domain  - Shows the list of nodes managed by all management nodes in Sysplex."
    );

  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
    // The modifier's value is carried to invoke in a Definition and read back there as the target.
    return new Definition(AtNodeOrAtDomainModifier.getValue(dslStatement));
  }

  @Override
  public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
    return invoke(
        ((Definition)slStatement).nodeName,
        slStatement,
        session,
        timeout,
        true,
        true
    );
  }

  @Override
  public SLResponse invokeLocal(FabricNodeReference targetNode, SLStatement definition, AbstractMFSession session, long timeout) throws Exception {
    RowSet result = new RowSet(createResultDescriptor());
    //noinspection unchecked
    for (ManagedNode tnode : ((MNodeRuntimeContext)callable).getManagedNodes())
      result.addToRowSet(new Object[]{tnode.getName(), tnode.getState().name(), callable.getName(), skipNull(tnode.getCheckedOutBy()), tnode.isAutoStart()});

    return new SLResponse(result);
  }

  //=======================
  // Private
  //=======================

  private static RowMetaData createResultDescriptor() {
    // Columns are added in the order invokeLocal writes row values: Node, State, Managed By,
    // Checked Out By, Autostart.
    RowMetaData result = new RowMetaData();

    addColumn(result, "Node");
    addColumn(result, "State");
    addColumn(result, "Managed By");
    addColumn(result, "Checked Out By");
    addColumn(result, "Autostart");

    return result;
  }

  //=======================
  // StatementDefinition
  //=======================

  public static class Definition extends AbstractSLStatement {

    private String nodeName;

    public Definition(String nodeName) {
      super(NAME);
      this.nodeName = nodeName;
    }

    public String getNodeName() {
      return nodeName;
    }

  }

}
