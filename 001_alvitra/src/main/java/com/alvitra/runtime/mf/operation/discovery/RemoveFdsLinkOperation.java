/*
 * Removes the discovery link from a source node to a named target node in the Directory Table. The
 * source defaults to the current runtime's name when FROM is omitted. convertDslToSl packs the two
 * names into a Definition. invoke builds a DiscoveryLink holding only the target and hands it to
 * the table's removeLink, making no existence check of its own.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

/**
 * The operation for removing discovery links from Directory Table.
 */
public class RemoveFdsLinkOperation extends AbstractDiscoveryOperation {

  public static final String NAME = "remove fds link";

  /**
   * Creates a new operation and adds its syntax description.
   */
  public RemoveFdsLinkOperation() {
    // Flagged both administrative and diagnostic.
    super(true, true);

    createDSLSyntax(NAME);

    syntax.setAction("REMOVE FDS LINK");

    syntax.addModifier

        ((AbstractModifier)new Modifier("FROM", false).addParameter

            ((SyntaxParameter)new IdentifierParameter("SourceNode").
                addExclusionValue("TO")
            ).setSyntaxHintSpace()

            );

    syntax.addModifier

        ((AbstractModifier)new Modifier("TO").addParameter

            (new IdentifierParameter("TargetNode")

            ).setSyntaxHint(SyntaxHint.SPACE)

            );

    syntax.setDescription

        ("Removes the specified discovery link from the Directory Table.\n" +
            "If the parameter <SourceNode> is not specified, the current node is used as a source node.\n"
        );

    syntax.setExamples

        ("remove fds link from TestNode1 to TestNode2\n" +
            "remove fds link to TestNode2"
        );
  }

  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    return new Definition

        (statement.existsParameter("SourceNode") ? statement.getParameter("SourceNode").getValue() : null,
            statement.getParameter("TargetNode").getValue()

        );
  }

  public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception {
    Definition def = (Definition)sDef;

    // E.g. on node Node1, 'remove fds link to TestNode2' removes the link Node1 -> TestNode2.
    getDirectoryTable().removeLink

        (def.sourceNode != null ? def.sourceNode : callable.getName(),
            new DiscoveryLink(def.targetNode, null)

        );

    // Returns an empty response whatever removeLink did, unless it threw.
    return new SLResponse();
  }



  /**
   * Parsed command; a null sourceNode means the current node.
   */
  public static class Definition extends AbstractSLStatement {

    private String sourceNode;
    private String targetNode;

    public Definition(String sourceNode, String targetNode) {
      super(NAME);

      this.sourceNode = sourceNode;
      this.targetNode = targetNode;
    }

    public String getSourceNode() {
      return sourceNode;
    }

    public String getTargetNode() {
      return targetNode;
    }

  }

}
