/*
 * Parses and runs ALTER MANAGED NODE <NodeName>, merging only the parameters given in the command
 * into an existing managed node. convertDslToSl rejects a command with no parameters and copies
 * the node name into the parsed definition. invoke refuses a missing or running node, validates
 * the supplied values, copies each non-null field onto the stored node, and then moves the node or
 * updates it in place. Unlike adding a node, every path problem here is an error. The deployment
 * descriptor must confirm the existing node name instead of supplying it.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.container.ContainerLogger;
import com.alvitra.sef.utils.WrongParameterException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Operation altering the managed node
 */
public class AlterManagedNodeOperation extends AbstractAddSetNodeOperation {
    private static final String NAME = "alter managed node";

    public AlterManagedNodeOperation() {
        super(NAME);
        // The NodeName identifier is read back in convertDslToSl to choose which node to alter.
        syntax.setAction("ALTER MANAGED NODE").addActionParameter(new IdentifierParameter("NodeName"));
        addDirDdxModifiers(syntax, false);
        addCommonCreateAddSetModifiers(syntax, true);
        syntax.setDescription("Sets the parameters of the specified managed node.");
        syntax.setSyntaxDescription("The following parameters are supported:\n\n" +
                getDirDdxModifiersDescription() +
                getCommonCreateAddSetModifiersDescription());
        syntax.setExamples("alter managed node Node1 -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' -java-args '-Xmx1024m' -log 'D:/TMP/tnode.log'\n" +
                "alter managed node Node1 -java-cfg 'D:/TMP/tnode.conf' -java-args '-Xmx512m -Xmx1024m' -log-broadcast\n" +
                "alter managed node Node1 -dir 'D:/TMP/Node1' -log 'D:/TMP/tnode.log' -debug\n" +
                "alter managed node Node1 autostart true position first\n" +
                "alter managed node Node1 -admin '9999'\n" +
                "alter managed node Node1 -admin '$hostname:9999'\n" +
                "alter managed node Node1 -admin '$hostname:(eth0):9999'\n" +
                "alter managed node Node1 -admin ''");

        syntax.addCompletionCommand("list managed nodes");
    }

    @Override
    protected String getAdminDescription() {
        // Documents the empty-URL case that invoke handles by clearing the admin setting.
        return super.getAdminDescription() +
                "                    If an empty URL is specified, the administrative acceptor will not be enabled.\n";
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Offers the names of the registered nodes as completions, skipping null entries.
        for (ManagedNode node : ((MNodeRuntimeContext)callable).getManagedNodes()) {
            if (node != null) {
                completions.add(node.getName());
            }
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // A statement carrying exactly one modifier is treated as having nothing to change and is
        // refused at parse time.
        if (statement.listModifiers().size() == 1) {
            throw new ParsingException("Parameters are not specified.");
        }
        Definition stmt = (Definition)super.convertDslToSl(statement);
        // The parsed definition only holds the optional fields, so the target name is set here
        // from the action parameter.
        stmt.managedNode.setName(statement.getParameter("NodeName").getValue());
        return stmt;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition stmt = (Definition)statement;
        ManagedNode exists = ((MNodeRuntimeContext)callable).container.getManagedNodes().getNode(stmt.managedNode.getName());
        // A missing or running node yields a failed response rather than an exception.
        if (exists == null) {
            return new SLResponse("Node not found.", false);
        }
        if (exists.isRunning()) {
            return new SLResponse("Node is running.", false);
        }

        StringBuilder response = new StringBuilder();
        // All validation happens before any field is copied, so a rejected parameter leaves the
        // stored node unchanged.
        checkParameters(exists, stmt.managedNode, response);
        checkPositionNodeName(stmt);

        // A null field means the modifier was not given; the flags use wrapper Booleans so that an
        // absent flag can be told apart from false.
        if (stmt.managedNode.getDir() != null) exists.setDir(stmt.managedNode.getDir());
        if (stmt.managedNode.getDdx() != null) exists.setDdx(stmt.managedNode.getDdx());
        if (stmt.managedNode.getExecDir() != null) exists.setExecDir(stmt.managedNode.getExecDir());
        if (stmt.managedNode.getJavaArgs() != null) exists.setJavaArgs(stmt.managedNode.getJavaArgs());
        if (stmt.managedNode.getJavaCfg() != null) exists.setJavaCfg(stmt.managedNode.getJavaCfg());
        if (stmt.managedNode.getJavaHome() != null) exists.setJavaHome(stmt.managedNode.getJavaHome());
        if (stmt.managedNode.getLog() != null) exists.setLog(stmt.managedNode.getLog());
        if (stmt.managedNode.isLogBroadcast() != null) exists.setLogBroadcast(stmt.managedNode.isLogBroadcast());
        if (stmt.managedNode.isDebug() != null) exists.setDebug(stmt.managedNode.isDebug());
        if (stmt.managedNode.getAdmin() != null) {
            // An empty admin string clears the setting: -admin '' stores null, which disables the
            // administrative acceptor.
            exists.setAdmin(stmt.managedNode.getAdmin().isEmpty() ? null : stmt.managedNode.getAdmin());
        }
        if (stmt.managedNode.isAutoStart() != null) exists.setAutoStart(stmt.managedNode.isAutoStart());
        if (stmt.managedNode.getDelayBeforeStart() != null) exists.setDelayBeforeStart(stmt.managedNode.getDelayBeforeStart());
        if (stmt.managedNode.getStartTimeout() != null) exists.setStartTimeout(stmt.managedNode.getStartTimeout());

        // With BEFORE the node moves ahead of the named node, or to index 0 (first) when no
        // reference node is named. With AFTER it moves behind the named node, or to the end.
        // Without a position, updateNode stores the changed node in place.
        if (stmt.position == Definition.Position.BEFORE) {
            if (stmt.positionNodeName != null) {
                ((MNodeRuntimeContext)callable).container.getManagedNodes().moveNodeBefore(stmt.managedNode.getName(), stmt.positionNodeName);
            } else {
                ((MNodeRuntimeContext)callable).container.getManagedNodes().moveNode(stmt.managedNode.getName(), 0);
            }
        } else if (stmt.position == Definition.Position.AFTER) {
            if (stmt.positionNodeName != null) {
                ((MNodeRuntimeContext)callable).container.getManagedNodes().moveNodeAfter(stmt.managedNode.getName(), stmt.positionNodeName);
            } else {
                ((MNodeRuntimeContext)callable).container.getManagedNodes().moveNodeToEnd(stmt.managedNode.getName());
            }
        } else {
            ((MNodeRuntimeContext)callable).container.getManagedNodes().updateNode(exists);
        }
        return new SLResponse();
    }

    /**
     * Unlike adding a node, each path check here throws. The Java config path is resolved against
     * the existing node, because the new parameters may not carry a directory.
     */
    private static void checkParameters(ManagedNode node, ManagedNode newParams, StringBuilder response) throws WrongParameterException {
        checkError("-DIR", newParams.getDir(), true);
        checkError("-EXEC-DIR", newParams.getExecDir(), true);
        checkError("-JAVA-HOME", newParams.getJavaHome(), true);
        if (newParams.getJavaCfg() != null) {
            checkError("-JAVA-CFG", getJavaCfgPath(newParams.getJavaCfg(), node), false);
        }
        // The descriptor and log checks act only on the values supplied in this command.
        checkDdx(newParams);
        checkLog(newParams, response);
    }

    private static void checkLog(ManagedNode newNode, StringBuilder response) {
        try {
            // No -log given means nothing to probe; the return sits inside the try but cannot
            // throw.
            if (newNode.getLog() == null) return;
            // As when adding a node, a log file created only by the probe is deleted again, and an
            // unwritable file is reported as a warning.
            boolean preExisted = new File(newNode.getLog()).exists();
            ContainerLogger.checkLogger(newNode.getLog());
            if (!preExisted) {
                new File(newNode.getLog()).delete();
            }
        } catch (IOException e) {
            Trace.logException(AlterManagedNodeOperation.class, e, true);
            printWarning("-LOG", newNode.getLog(), "file '" + newNode.getLog() + "' cannot be written.", response);
        }
    }

    /**
     * Runs only when -ddx is given. The descriptor's context name must be non-empty and equal to
     * the existing node name; for example, altering Node1 with a descriptor naming Node2 fails.
     */
    private static void checkDdx(ManagedNode newNode) throws WrongParameterException {
        if (newNode.getDdx() != null) {
            checkError("-DDX", getAbsoluteDdx(newNode), true);

            String ddxJar = getAbsoluteDdx(newNode) + "/stdeploy.jar";
            CtxDeploymentDescriptor ddx;
            try {
                ddx = DeployUtils.getDeploymentDescriptor(ddxJar, XSerializerFactory.getInstance().getDefaultSerializer());
            } catch (Exception e) {
                Trace.logException(AlterManagedNodeOperation.class, e, true);
                throw new WrongParameterException("-DDX", "obtaining of Deployment Descriptor from file '" + ddxJar + "' failed.", e);
            }
            checkError(!StringUtils.isEmpty(ddx.getContextName()),"-DDX",
                    "Node name not specified in Deployment Descriptor.");

            checkError(newNode.getName().equals(ddx.getContextName()), "-DDX", "Node name in Deployment Descriptor does not match with name of the managed node.");
        }
    }
}
