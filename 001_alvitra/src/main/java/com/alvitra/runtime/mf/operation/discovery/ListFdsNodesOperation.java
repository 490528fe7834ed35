/*
 * Lists every node in the Directory Table as a two-column row set of name and role. The command
 * takes no parameters, so its Definition carries only the operation name, and invoke reads
 * straight from the table.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * The operation for listing discovery nodes in Directory Table.
 */
public class ListFdsNodesOperation extends AbstractDiscoveryOperation {

  public static final String NAME = "list fds nodes";

  /**
   * Creates a new operation and adds its syntax description.
   */
  public ListFdsNodesOperation() {
    // Diagnostic and not administrative, per the base constructor's flags.
    super(false, true);

    createDSLSyntax(NAME);

    syntax.setAction("list fds nodes");

    syntax.setDescription

        ("Shows a list of all discovery nodes in the Directory Table"

        );
  }

  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // The parsed statement is ignored, since there is nothing to extract.
    return new Definition

        (

        );
  }

  public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception {
    RowSet rowSet = new RowSet(createResultDescriptor());

    for (DirectoryTable.Node nodeRef : getDirectoryTable().getAllNodes()) {
      // A node without a role shows an empty string in the Role column rather than null.
      rowSet.addToRowSet(new Object[]{nodeRef.getName(), nodeRef.getRole() != null ? nodeRef.getRole() : ""});
    }

    return new SLResponse(rowSet);
  }

  /**
   * The column order matches the two values added per row in invoke.
   */
  private static RowMetaData createResultDescriptor() {
    RowMetaData rowMetaData = new RowMetaData();

    addColumn(rowMetaData, "Node");
    addColumn(rowMetaData, "Role");

    return rowMetaData;
  }




  public static class Definition extends AbstractSLStatement {

    public Definition() {
      super(NAME);
    }

  }

}
