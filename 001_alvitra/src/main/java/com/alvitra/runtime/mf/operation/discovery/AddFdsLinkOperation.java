/*
 * Adds a discovery link from a source node to a target node in the Directory Table, and can attach
 * the current node to the sysplex. convertDslToSl reduces the parsed command to a Definition.
 * invoke reads that Definition, resolves the source node and its role through the moderator, adds
 * the link, then handles the attach request. The source defaults to the current runtime's name
 * when FROM is left out.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.dispatcher.AbstractAddFdsLinkOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

/**
 * The operation for adding discovery links to Directory Table.
 */
public class AddFdsLinkOperation extends AbstractAddFdsLinkOperation {

  public static final String NAME = "add fds link";

  /**
   * Creates a new operation and adds its syntax description.
   */
  public AddFdsLinkOperation() {
    createDSLSyntax(NAME);

    syntax.setAction("ADD FDS LINK");

    syntax.addModifier

        ((AbstractModifier)new Modifier("FROM", false).addParameter

            ((SyntaxParameter)new IdentifierParameter("SourceNode").
                addExclusionValue("TO")
            ).setSyntaxHintSpace()

            );

    syntax.addModifier

        ((AbstractModifier)new Modifier("TO").addParameter

            (new IdentifierParameter("TargetNode")

            ).setSyntaxHintSpace()

            );

    syntax.addModifier

        ((AbstractModifier)((Modifier)new Modifier("AT").setAlias("@")).addParameter

            (new StringParameter("URL")

            ).setSyntaxHintSpace()

            );

    // Flag modifiers with no parameter; convertDslToSl only checks whether each one is present.
    syntax.addModifier

        (new Modifier("AS BACKUP", false)

            );

    syntax.addModifier

        ((AbstractModifier)new Modifier("ATTACH", false).setSyntaxHintSpace()

            );

    syntax.setDescription

        ("Adds a discovery link with the specified URL to the Directory Table."

        );

    syntax.setSyntaxDescription

        ("If the parameter <SourceNode> is not specified, the current node is used as a source node.\n" +
         "URL must have the following format: [tlp(s)://]<host>.<port> (e.g. tlp://localhost:5000 or 127.0.0.1:5000).\n" +
         "Also URL can use global variables and macros.\n\n" +
         "Parameters:\n\n" +
         "   as backup - Adds the backup link (used if all primary links are not accessible).\n" +
         "               First link of the node cannot be backup.\n" +
         "   attach    - Attaches the current node to the sysplex.\n" +
         "               This parameter is only applicable to the current node."
        );

    syntax.setExamples

        ("add fds link from TestNode1 to TestNode2 at 'localhost:5000'\n" +
         "add fds link to TestNode2 at 'localhost:5000'\n" +
         "add fds link to TestNode2 at 'tlp://$gvar:(Node1_1.tlp_host):$gvar:(Node1_1.tlp_port)'\n" +
         "add fds link to TestNode2 at 'localhost:5000' attach"
        );
  }

  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // Backup becomes true when AS BACKUP is given and null otherwise, never false, so
    // DiscoveryLink receives null when the flag is absent; attach is a plain boolean taken from
    // the ATTACH modifier.
    return new Definition

        (statement.existsParameter("SourceNode") ?
            statement.getParameter("SourceNode").getValue() : null,

            statement.getParameter("TargetNode").getValue(),

            statement.getParameter("URL").getValue(),

            statement.existsModifier("AS BACKUP") ? true : null,
            statement.existsModifier("ATTACH")

        );
  }

  public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception {
    Definition def = (Definition)sDef;

    // With no FROM clause the link starts at this node, e.g. on node Node1, 'add fds link to
    // TestNode2 at ...' adds the link Node1 -> TestNode2.
    String node = def.sourceNode != null ? def.sourceNode : callable.getName();
    FabricNodeReference nodeRef = callable.getModerator().lookupFabricNode(node);
    // A node the moderator does not know is registered with the task-node role.
    FabricNodeRole role = nodeRef != null ? nodeRef.getRole() : FabricNodeRole.TASK_NODE;

    // The link is added before the attach check, so a rejected ATTACH still leaves the new link in
    // the table.
    getDirectoryTable().addLink(node, role,

        new DiscoveryLink(def.targetNode, def.url, def.backup)

        );

    if (def.attach) {
      // Attaching is allowed only when the source resolved to a known node that is local; a FROM
      // naming another node fails here.
      if (nodeRef == null || !nodeRef.isLocal()) {
        throw new FabricException("Only the current node can be attached to the sysplex.");
      }
      doAttach();
    }

    return new SLResponse();
  }




  /**
   * Parsed form of the command, passed from convertDslToSl to invoke; a null sourceNode means the
   * current node, and a null backup means AS BACKUP was absent.
   */
  public static class Definition extends AbstractSLStatement {

    private String sourceNode;
    private String targetNode;
    private String url;
    private Boolean backup;
    private boolean attach;

    public Definition(String sourceNode, String targetNode, String url, Boolean backup, boolean attach) {
      super(NAME);

      this.sourceNode = sourceNode;
      this.targetNode = targetNode;
      this.url = url;
      this.backup = backup;
      this.attach = attach;
    }

    public String getSourceNode() {
      return sourceNode;
    }

    public String getTargetNode() {
      return targetNode;
    }

    public String getURL() {
      return url;
    }

    public Boolean isBackup() {
      return backup;
    }

    public boolean isAttach() {
      return attach;
    }

  }

}
