/*
 * Lists discovery links from the Directory Table as rows of source node, target node, access
 * point, backup flag and whether the link is active. The AT modifier picks one node or the whole
 * domain; without it the current node is used. invoke resolves that choice and gathers the
 * matching Directory Table nodes. addNode then writes one row per link, marking it active when the
 * exchange's current topology holds the same link.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.exchange.TopologyLink;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;

import java.util.List;

/**
 * The operation for listing discovery links of Directory Table.
 */
public class ListFdsLinksOperation extends AbstractDiscoveryOperation {

  public static final String NAME = "list fds links";

  /**
   * Creates a new operation and adds its syntax description.
   */
  public ListFdsLinksOperation() {
    super(false, true);

    createDSLSyntax(NAME);

    syntax.setAction("list fds links");

    syntax.addModifier

        ((AbstractModifier)new AtNodeOrAtDomainModifier().setSyntaxHintSpace()

            );

    syntax.setDescription

        ("list fds links                - Returns a list of all discovery links for the current node.\n" +
            "list fds links at node <Node> - Returns a list of all discovery links for the specified node.\n" +
            "list fds links at domain      - Returns a list of all discovery links for all nodes of the sysplex."

        );

    syntax.setExamples

        ("list fds links\n" +
            "list fds links at node Node1\n" +
            "list fds links at domain"
        );
  }

  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    return new Definition

        (AtNodeOrAtDomainModifier.getValue(statement)

        );
  }

  public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception {
    Definition def = (Definition)sDef;

    RowSet rowSet = new RowSet(createResultDescriptor());

    // E.g. 'list fds links at node Node1' uses Node1, while plain 'list fds links' uses this
    // runtime's name.
    String node = def.nodeName != null ? def.nodeName : callable.getName();

    // "*" stands for all nodes of the sysplex
    if (node.equals("*")) {
      // The topology is read once and shared by every node's rows.
      List<TopologyLink> topology = callable.getExchange().getTopology();

      for (DirectoryTable.Node nodeRef : getDirectoryTable().getAllNodes()) {
        addNode(nodeRef, topology, rowSet);
      }
    }
    else {
      DirectoryTable.Node ref = getDirectoryTable().getNode(node);
      // An unknown single node yields a failed response instead of an empty row set.
      if (ref == null) {
        return new SLResponse("Discovery node '" + node + "' not found.", false);
      }
      addNode(ref, callable.getExchange().getTopology(), rowSet);
    }

    return new SLResponse(rowSet);
  }

  private void addNode(DirectoryTable.Node nodeRef, List<TopologyLink> topology, RowSet rowSet) throws Exception {

    for (DiscoveryLink link : nodeRef.getLinks()) {
      // The value order must match createResultDescriptor: source, target, address text, backup,
      // active. Active is true when the topology list contains a TopologyLink built from the same
      // source, target and address, so it depends on TopologyLink equality.
      rowSet.addToRowSet(

          new Object[]{

              nodeRef.getName(),
              link.getNodeName(),
              link.getLinkAddress().toString(),
              link.isBackup(),
              topology.contains(new TopologyLink(nodeRef.getName(), link.getNodeName(), link.getLinkAddress()))

          }

      );
    }

  }

  /**
   * Five columns, in the order addNode fills each row.
   */
  private static RowMetaData createResultDescriptor() {
    RowMetaData rowMetaData = new RowMetaData();

    addColumn(rowMetaData, "Source Node");
    addColumn(rowMetaData, "Target Node");
    addColumn(rowMetaData, "Access Point");
    addColumn(rowMetaData, "Backup");
    addColumn(rowMetaData, "Active");

    return rowMetaData;
  }




  /**
   * Parsed command; a null nodeName means the current node.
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
