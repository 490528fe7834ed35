/*
 * Removes a named discovery node from the Directory Table. invoke first checks that the node
 * exists and reports a missing one as a failed response with a message; only then does it call
 * removeNode. The operation is administrative and not diagnostic.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * The operation for removing discovery nodes from Directory Table.
 */
public class RemoveFdsNodeOperation extends AbstractDiscoveryOperation {

  public static final String NAME = "remove fds node";

  /**
   * Creates a new operation and adds its syntax description.
   */
  public RemoveFdsNodeOperation() {
    super(true, false);

    createDSLSyntax(NAME);

    syntax.setAction("REMOVE FDS NODE").addActionParameter(new IdentifierParameter("Name"));

    syntax.setDescription

        ("Removes the specified discovery node from the Directory Table"

        );

    syntax.setExamples

        ("remove fds node TestNode"
        );
  }

  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    return new Definition

        (statement.getParameter("Name").getValue()

        );
  }

  public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception {
    Definition def = (Definition)sDef;

    // Throws a FabricException when the discovery module does not use a Directory Table.
    DirectoryTable directoryTable = getDirectoryTable();

    // E.g. 'remove fds node TestNode' on a table without TestNode returns the not-found message
    // and leaves the table unchanged.
    if (!directoryTable.existsNode(def.nodeName)) {
      return new SLResponse("Discovery node '" + def.nodeName + "' not found.", false);
    }

    directoryTable.removeNode(def.nodeName);

    return new SLResponse();
  }



  /**
   * Parsed command holding just the node name.
   */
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
