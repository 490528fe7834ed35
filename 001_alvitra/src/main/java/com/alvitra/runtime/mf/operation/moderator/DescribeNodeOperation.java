/*
 * Implements the command that reports one node's properties as a property/value table.
 * convertDslToSl records an optional node name, null when it is omitted, and invoke passes that
 * name to the inherited invoke(name, ...), while the table itself is built in invokeLocal for the
 * given node reference. invokeLocal gathers values from the node reference, from the callable
 * runtime (bindings, cluster, peer and configuration states), from the trace configurator's log
 * file and from the container's logger and port settings. Private helpers append their rows only
 * when their source exists, and all rows go through addValues into the two-column descriptor.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.NamedObjectComparator;
import com.alvitra.sef.container.ContainerLoggerParameters;
import com.alvitra.sef.container.FabricContainer;
import com.alvitra.sef.dispatcher.AbstractNodePropertiesOperation;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.tools.mnode.MNodeContainer;
import com.alvitra.tools.mnode.ManagementNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Show information about a node.
 */
public class DescribeNodeOperation extends AbstractNodePropertiesOperation {
    /**
     * Operation name.
     */
    public static final String NAME = "describe node";

    /**
     * Creates instance of the operation.
     */
    public DescribeNodeOperation() {
        super(false, true);
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE NODE")
            .addActionParameter((SyntaxParameter) new IdentifierParameter("NodeName").setRequired(false));
        syntax.setDescription(
            "describe node            - Shows information about the current node.\n" +
            "describe node <NodeName> - Shows information about the specified node."
        );
        syntax.addCompletionCommand("list nodes");
        setPreserveCompletionOrder();
    }
    
    /** {@inheritDoc} */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // An absent NodeName becomes a null nodeName in the Definition.
        return new DescribeNodeOperation.Definition(
            statement.existsParameter("NodeName") ?
                statement.getParameter("NodeName").getValue() :
                null
        );
    }

    /** {@inheritDoc} */
    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Nodes are ordered by NamedObjectComparator before being mapped to names, so completions
        // follow that comparator's order.
        completions.addAll(
            callable.getModerator().getFabricNodes().stream()
                .sorted(new NamedObjectComparator())
                .map(FabricNodeReference::getName)
                .collect(Collectors.toList())
        );
    }

    /** {@inheritDoc} */
    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        // Only the node name is taken from the Definition here; the whole statement is passed on
        // as well.
        return invoke(((DescribeNodeOperation.Definition) definition).nodeName, definition, session, timeout);
    }
    
    /** {@inheritDoc} */
    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement definition,
            AbstractMFSession session, long timeout) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());
        
        // Rows are added in the order they should be displayed, so reordering these calls changes
        // the output.
        addValues(result, "Name", node.getName());
        addValues(result, "Role", node.getRole());
        addValues(result, "Address", node.getFabricAddress());
        addValues(result, "Weight", node.getWeight());
        // A node without an InetAddress shows "n/a" instead of failing on a null reference.
        addValues(result, "Host", node.getInetAddress() != null ? node.getInetAddress().toString() : "n/a");
        // A process ID of -1 stands for an unknown PID and is shown as "n/a", so this Value cell
        // holds either a number or a string.
        addValues(result, "PID", node.getProcessID() != -1 ? node.getProcessID() : "n/a");
        addValues(result, "Current Time", formatDate(new Date()));
        addValues(result, "Time Zone", callable.getNodeTimezone().getID());
        // Uptime is the current time minus the node start time; a node that started 90,000 ms ago
        // is passed as 90000 to Utils.toTimeString.
        addValues(result, "Uptime", Utils.toTimeString(System.currentTimeMillis() - node.getStartTime()));
        addValues(result, "Working Dir", new File(callable.getStartupDir())
                            .getPath().replace(File.separatorChar,  '/'));
        // getParentFile returns null for a bare file name such as "app.ddx", and in that case no
        // DDX Location row is added; getCanonicalPath can throw an IOException, which propagates
        // out of invokeLocal.
        File ddx = new File(callable.getDeploymentDescriptorFilename()).getParentFile();
        if (ddx != null) {
            addValues(result,  "DDX Location", ddx.getCanonicalPath().replace(File.separatorChar,  '/'));
        }

        addManagedBy(node, result);
        addAcceptors(node.getAcceptors(), result);
        
        addValues(result, "Coherence", getStatus(callable.isCoherenceAgentBound()));
        addValues(result, "Dataspace", getStatus(callable.isDataspaceBound()));
        addValues(result, "Presence", getStatus(callable.isPresenceEnabled()));
        addValues(result, "Security", getStatus(callable.isSecurityEnabled()));
        addValues(result, "Repository", getStatus(callable.isRepositoryBound()));
        // The label depends on the mode: "Cluster Name" with the name when clustered, otherwise
        // "Cluster" with "Disabled".
        if (callable.isClustered())
            addValues(result, "Cluster Name", callable.getClusterName());
        else
            addValues(result, "Cluster", getStatus(false));
        addValues(result, "Repository IO Timeout", getCacheIoTimeout());
        addLogProperties(result);
        addContainerProperties(result);
        
        addValues(result, "Peer State", callable.getPeerState().name());
        addValues(result, "Configuration State", callable.getConfigurationState().toString());    

        return new SLResponse(result);
    }

    private void addManagedBy(FabricNodeReference node, RowSet result) {
        // The Managed By rows are added only for TASK_NODE; nodes in other roles get neither row.
        if (node.getRole() == FabricNodeRole.TASK_NODE) {
            String managedBy = "none";
            boolean isCheckoutCopy = false;
            ManagementNode mnode = getManagementNodeObject(node);
            // Without a management node, or one with a null name, the rows show "none" and false.
            if (mnode != null && mnode.getName() != null) {
                managedBy = mnode.getName();
                isCheckoutCopy = mnode.isCheckedOut();
            }
            addValues(result, "Managed By", managedBy);
            addValues(result, "Is Check-out Copy", isCheckoutCopy);
        }
    }

    private static String getStatus(boolean status) {
        // Turns a flag into the "Enabled"/"Disabled" text used for every status row in this class.
        return status ? "Enabled" : "Disabled";
    }

    private static void addAcceptors(List<LinkAddress> acceptors, RowSet result) throws Exception {
        // Acceptors are sorted by LinkAddress natural ordering before being turned into strings;
        // the whole list becomes the Value of a single row.
        ArrayList<String> addresses = acceptors.stream()
                .sorted()
                .map(LinkAddress::toString)
                .collect(Collectors.toCollection(ArrayList::new));
        addValues(result, "Access Points", addresses);
    }

    private void addLogProperties(RowSet result) throws Exception {
        File log = TraceConfigurator.getInstance().getLogFile();
        // Log rows appear only when a log file is configured and exists on disk; its size is
        // formatted in KB.
        if (log != null && log.exists()) {
            addValues(result, "Log File", getPathRelativeToWorkingDir(log).toString().replace(File.separatorChar, '/'));
            addValues(result, "Log File Size", AbstractOperation.Scale.KB.format(log.length()));
        }
    }

    private void addContainerProperties(RowSet result) throws Exception {
        FabricContainer container = callable.getContainer();
        // Each guard skips its own group of rows: no container means no container rows, and a null
        // logger skips only the logger rows.
        if (container != null) {
            ContainerLoggerParameters logger = container.getLoggerParameters();
            if (logger != null) {
                addValues(result, "Log File Max Size", AbstractOperation.Scale.KB.format(logger.getMaxSize()));
                addValues(result, "Log File Archive", getStatus(logger.isArchive()));
                addValues(result, "Maximum Log Files", logger.getMaxFiles());
                addValues(result, "Log ID Format", logger.isSequence() ?  "sequence" : "timestamp");
                // A negative generation shows "n/a"; a threshold of 0 or less shows "n/a",
                // otherwise a threshold such as 80 is shown as "80%".
                addValues(result, "Log Generation", logger.getAdvisoryGeneration() >= 0 ? logger.getAdvisoryGeneration() : "n/a");
                addValues(result, "Log Threshold", logger.getAdvisoryThreshold() > 0 ? logger.getAdvisoryThreshold() + "%" : "n/a");
            }
            // The activator URL and port range rows exist only for an MNodeContainer, bound
            // through the pattern variable.
            if (container instanceof MNodeContainer mNodeContainer) {                
                String activatorUrl = mNodeContainer.getActivatorURL();
                addValues(result, "Activator URL", activatorUrl != null ? activatorUrl : "n/a");
                addValues(result, "Minimum TLP Port", mNodeContainer.getMinTlpPort());
                addValues(result, "Maximum TLP Port", mNodeContainer.getMaxTlpPort());
                addValues(result, "Minimum HTTP Port", mNodeContainer.getMinHttpPort());
                addValues(result, "Maximum HTTP Port", mNodeContainer.getMaxHttpPort());
            }
        }
    }

    /**
     * Creates result descriptor for the operation.
     * 
     * @return Result descriptor object.
     */
    private static RowMetaData createResultDescriptor() {
        // Two columns, property then value, matching the pairs passed to addValues.
        RowMetaData result = new RowMetaData();
        addColumn(result, "Property");
        addColumn(result, "Value");
        return result;
    }

    /**
     * Holds definition of this operation.
     */
    public static class Definition extends AbstractSLStatement {
        private String nodeName;

        /**
         * Creates new instance of this operation definition.
         * 
         * @param nodeName Name of the node. 
         */
        public Definition(String nodeName) {
            super(NAME);
            this.nodeName = nodeName;
        }

        /**
         * Returns node name.
         * 
         * @return Node name.
         */
        public String getNodeName() {
            return nodeName;
        }
    }
}
