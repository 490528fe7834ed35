/*
 * Registers a new, empty discovery node with an optional role in the Directory Table. The parsed
 * name and role travel in a Definition. invoke checks for an existing node with that name before
 * adding, and reports a duplicate as a failed response rather than an exception. The operation is
 * marked administrative and not diagnostic.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * The operation for adding discovery nodes to Directory Table.
 */
public class AddFdsNodeOperation extends AbstractDiscoveryOperation {

  public static final String NAME = "add fds node";

  /**
   * Creates a new operation and adds its syntax description.
   */
  public AddFdsNodeOperation() {
    super(true, false);

    createDSLSyntax(NAME);

    syntax.setAction("ADD FDS NODE").addActionParameter(new IdentifierParameter("Name"));

    // The role choices are exactly the names of the two enum constants, which lets convertDslToSl
    // turn the value back into a role with valueOf.
    syntax.addModifier

        ((AbstractModifier)new Modifier("ROLE").addParameter

            (new EnumParameter("Role")

                .addPossibleValue(FabricNodeRole.MANAGEMENT_NODE.name())
                .addPossibleValue(FabricNodeRole.TASK_NODE.name())

            ).setRequired(false).setSyntaxHint(SyntaxHint.SPACE)

            );

    syntax.setDescription

        ("Adds an empty discovery node with the specified parameters to the Directory Table"

        );

    syntax.setExamples

        ("add fds node TestNode role TASK_NODE"
        );
  }

  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // Without ROLE the role is null and is passed to addNode as such.
    return new Definition

        (statement.getParameter("Name").getValue(),

            statement.existsModifier("ROLE") ?
            FabricNodeRole.valueOf(statement.getParameter("Role").getValue()) : null

        );
  }

  public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception {
    Definition def = (Definition)sDef;

    // Throws a FabricException when the discovery module has no Directory Table.
    DirectoryTable directoryTable = getDirectoryTable();

    if (directoryTable.existsNode(def.nodeName)) {
      // Duplicate names are refused here, so addNode is only reached for a new name.
      return new SLResponse("Discovery node '" + def.nodeName + "' already exists.", false);
    }

    directoryTable.addNode(def.nodeName, def.role);

    return new SLResponse();
  }




  /**
   * Parsed command: node name and role, where a null role means ROLE was omitted.
   */
  public static class Definition extends AbstractSLStatement {

    private String nodeName;
    private FabricNodeRole role;

    public Definition(String nodeName, FabricNodeRole role) {
      super(NAME);

      this.nodeName = nodeName;
      this.role = role;
    }

    public String getNodeName() {
      return nodeName;
    }

    public FabricNodeRole getRole() {
      return role;
    }

  }

}
