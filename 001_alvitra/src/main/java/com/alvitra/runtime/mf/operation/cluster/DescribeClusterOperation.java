/*
 * Implements the "describe cluster" command, which reports a cluster's name and description, its
 * node list, or its properties. The constructor builds the grammar, and convertDslToSl turns a
 * parsed statement into a Definition. invoke then resolves which cluster is meant and which node
 * should answer, and hands off to the inherited invoke overload. invokeLocal is the side that
 * builds the row set from the node's own moderator and repository. The Definition carries state
 * along this path: invoke fills in a missing cluster name before it is forwarded.
 */
package com.alvitra.runtime.mf.operation.cluster;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.FabricCluster;
import com.alvitra.sef.exchange.FabricClusterFactory;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class DescribeClusterOperation extends AbstractClusterOperation {

    public static final String NAME = "describe cluster";

    public DescribeClusterOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE CLUSTER");
        // The name is optional and excludes NODES and PROPERTIES, so "describe cluster nodes" is
        // read as the NODES modifier with no cluster name, not as a cluster called nodes.
        // Completion offers every cluster the moderator lists.
        syntax.addActionParameter(new IdentifierParameter("ClusterName")
                        .addExclusionValues("NODES", "PROPERTIES")
                        .setRequired(false)
                        .setCompletionAdviser(new AbstractDSLOperation.AbstractCompletionAdviser() {
                            @Override
                            protected List<String> doGetCompletions(String partiallyTypedFragment, MFSession session) {
                                return callable.getModerator().listClusters();
                            }
                        }));
        syntax.addModifier(new Modifier("NODES", false).setSyntaxHintSpace());
        syntax.addModifier(new Modifier("PROPERTIES", false));
        syntax.setDescription("describe cluster               - Shows information about the cluster of the current node.\n" +
                "describe cluster <ClusterName> - Shows information about the specified cluster.");
        syntax.setSyntaxDescription(
                "Optional parameters:\n\n" +
                        "  nodes      - Shows a list of all nodes in the cluster.\n" +
                        "  properties - Shows a list of all properties of the cluster."
        );
        syntax.setExamples(
                "describe cluster\n" +
                        "describe cluster Primary\n" +
                        "describe cluster nodes\n" +
                        "describe cluster Primary nodes"
        );
        syntax.addTag(OperationTag.moderator);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(
            dslStatement.existsParameter("ClusterName") ? dslStatement.getParameter("ClusterName").getValue() : null,
            dslStatement.existsModifier("NODES"),
            dslStatement.existsModifier("PROPERTIES")
        );
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeoutMillis) throws Exception {
        checkIsClustered();
        Definition def = (Definition) definition;
        // A missing name means the current node's own cluster. Filling it in here lets the node
        // listing in invokeLocal use def.clusterName directly.
        if (def.clusterName == null) {
            def.clusterName = callable.getClusterName();
        }
        String exchangeName = null;
        // Only a foreign cluster needs a target node. It must be listed by the moderator and have
        // at least one node, and the first node in the list is chosen. For the node's own cluster,
        // exchangeName stays null. Example: "describe cluster Primary" run from a node in cluster
        // Secondary, where Primary has nodes [A, B], gives exchangeName A.
        if (!callable.getClusterName().equals(def.clusterName)) {
            if (!callable.getModerator().listClusters().contains(def.clusterName)) {
                throw new FabricException("Cluster not found.");
            }
            List<String> fabricNodesInCluster = callable.getModerator().listFabricNodesInCluster(def.clusterName);
            if (fabricNodesInCluster.isEmpty()) {
                throw new FabricException("Cluster descriptor not available.");
            }
            exchangeName = fabricNodesInCluster.get(0);
        }
        return invoke(exchangeName, def, session, timeoutMillis);
    }

    @Override
    public SLResponse invokeLocal(
        FabricNodeReference remoteExchange,
        SLStatement definition,
        AbstractMFSession session,
        long timeoutMillis) throws Exception {
        Definition def = (Definition) definition;
        // The column layout depends only on the nodes flag: a single Nodes column when listing
        // nodes, otherwise Property and Value.
        RowSet resultSet = new RowSet(createResultDescriptor(def.nodes));
        // NODES is checked first, so when both modifiers are given only the node list is returned
        // and PROPERTIES has no effect.
        if (def.nodes) {
            callable.getModerator().listFabricNodesInCluster(def.clusterName).forEach(n -> add(resultSet, n));
        } else {
            if (def.properties) {
                FabricCluster fc = FabricClusterFactory.getObjectFromRepository();
                // When the repository holds no cluster object, the properties view is an empty row
                // set and the default view has only the Name row.
                if (fc != null) {
                    fc.listProperties().forEach(p -> add(resultSet, p, fc.getProperty(p)));
                }
            } else {
                // The name shown comes from the remoteExchange reference passed in, not from
                // def.clusterName.
                resultSet.addToRowSet(new Object[]{"Name", remoteExchange.getClusterName()});
                FabricCluster fc = FabricClusterFactory.getObjectFromRepository();
                if (fc != null) {
                    resultSet.addToRowSet(new Object[]{"Description", skipNull(fc.getDescription())});
                }
            }
        }
        return new SLResponse(resultSet);
    }

    private static RowMetaData createResultDescriptor(boolean nodesShowing) {
        RowMetaData rmd = new RowMetaData();
        if (nodesShowing) {
            addColumn(rmd, "Nodes");
        } else {
            addColumn(rmd, "Property");
            addColumn(rmd, "Value");
        }
        return rmd;
    }

    /**
     * clusterName is not final because invoke replaces a null with the current cluster's name.
     */
    public static class Definition extends AbstractSLStatement {
        String clusterName;
        boolean nodes;
        boolean properties;

        public Definition(String clusterName, boolean nodes, boolean properties) {
            super(NAME);
            this.clusterName = clusterName;
            this.nodes = nodes;
            this.properties = properties;
        }
    }
}
