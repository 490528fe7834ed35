/*
 * Registers the ADD MANAGED NODE command and, when it is invoked, validates a new managed node
 * definition and appends it to the container's managed node list. invoke first resolves the
 * deployment directory and takes the node name from the deployment descriptor in stdeploy.jar
 * (checkDdx). It then fills in defaults and checks the paths: a bad -dir is an error, while other
 * path and log problems become warnings collected into the response text. Finally it checks the
 * requested position, rejects a name that is already registered, and calls addNodeToContainer.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.container.ContainerLogger;
import com.alvitra.sef.utils.WrongParameterException;
import com.alvitra.slex.MFSession;

import java.io.File;
import java.io.IOException;

/**
 * Operation adding new managed node
 */
public class AddManagedNodeOperation extends AbstractAddSetNodeOperation {
    private static final String NAME = "add managed node";

    public AddManagedNodeOperation() {
        super(NAME);
        syntax.setAction("ADD MANAGED NODE");
        // The syntax description lists the -dir/-ddx modifiers as mandatory and the common
        // modifiers as optional; the alter operation passes the opposite boolean values.
        addDirDdxModifiers(syntax, true);
        addCommonCreateAddSetModifiers(syntax, false);
        syntax.setDescription("Adds a new node to the list of managed nodes.");
        syntax.setSyntaxDescription("Mandatory parameters:\n\n" +
                getDirDdxModifiersDescription() +
                "\nOptional parameters:\n\n" +
                getCommonCreateAddSetModifiersDescription());
        syntax.setExamples("add managed node -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' -java-args '-Xmx512m -Xmx1024m' -debug true\n" +
                "add managed node -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' -java-cfg 'D:/TMP/tnode.conf' -java-args '-Xmx1024m'\n" +
                "add managed node -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' -log 'D:/TMP/tnode.log' -log-broadcast true\n" +
                "add managed node -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' autostart true position first\n" +
                "add managed node -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' -admin '9999'\n" +
                "add managed node -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' -admin '$hostname:9999'\n" +
                "add managed node -dir 'D:/TMP/Node1' -ddx 'D:/TMP/Node1' -admin '$hostname:(eth0):9999'");
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // Collects warning text from the checks; it becomes the response message only if something
        // was written.
        StringBuilder response = new StringBuilder();
        Definition stmt = (Definition)statement;
        ManagedNode newNode = stmt.managedNode;
        // Must run before the duplicate lookup below, because the node name is set here from the
        // descriptor rather than from the command.
        checkDdx(newNode, callable);
        newNode.setDefaults();
        checkParameters(newNode, response, callable);
        checkPositionNodeName(stmt);
        ManagedNode exists = ((MNodeRuntimeContext)callable).container.getManagedNodes().getNode(newNode.getName());
        // Rejects the node when the container already holds a node with the name read from the
        // descriptor.
        checkError(exists == null, "Node already exists.");

        addNodeToContainer(stmt);

        // A null message is returned when no warnings were collected.
        return new SLResponse(response.length() > 0 ? response.toString() : null);
    }

    /**
     * Only -DIR is checked as a hard error here; the exec dir, Java home, Java config and log
     * checks only append warnings to the response. The config path is checked only when one was
     * given.
     */
    private static void checkParameters(ManagedNode node, StringBuilder response, MNodeRuntimeContext callable) throws WrongParameterException {
        checkError("-DIR", node.getDir(), true);
        checkWarning("-EXEC-DIR", node.getExecDir(), true, response);
        checkWarning("-JAVA-HOME", node.getJavaHome(), true, response);
        if (node.getJavaCfg() != null) {
            checkWarning("-JAVA-CFG", getJavaCfgPath(node), false, response);
        }
        checkLog(node, response);
    }

    /**
     * Tests that the log file can be written by letting ContainerLogger open it; a file that did
     * not exist before the probe is deleted again, so the check leaves no new file behind. An
     * IOException becomes a warning, not an error.
     */
    private static void checkLog(ManagedNode node, StringBuilder response) {
        try {
            boolean preExisted = new File(node.getLog()).exists();
            ContainerLogger.checkLogger(node.getLog());
            if (!preExisted) {
                new File(node.getLog()).delete();
            }
        } catch (IOException e) {
            Trace.logException(AddManagedNodeOperation.class, e, true);
            printWarning("-LOG", node.getLog(), "file '" + node.getLog() + "' cannot be written.", response);
        }
    }

    /**
     * When -ddx is absent it falls back to <dir>/deploy if that directory exists, otherwise to
     * <STRootDir>/deploy, stored as a canonical path. For example, with -dir 'D:/TMP/Node1' and no
     * deploy subfolder, the root's deploy directory is used.
     */
    static void checkDdx(ManagedNode newNode, MNodeRuntimeContext callable) throws WrongParameterException {
        if (newNode.getDdx() == null) {
            String ddx = newNode.getDir() + "/deploy";
            if (!new File(ddx).isDirectory()) {
                ddx = callable.getSTRootDir() + "/deploy";
            }
            try {
                newNode.setDdx(new File(ddx).getCanonicalPath());
            } catch (IOException e) {
                Trace.logException(AddManagedNodeOperation.class, e, true);
                // getCanonicalPath failing is reported to the user as a missing directory under
                // -DDX.
                throw new WrongParameterException("-DDX", "directory '" + ddx + "' does not exist.");
            }
        }
        checkError("-DDX", getAbsoluteDdx(newNode), true);

        String ddxJar = getAbsoluteDdx(newNode) + "/stdeploy.jar";
        CtxDeploymentDescriptor ddx;
        try {
            ddx = DeployUtils.getDeploymentDescriptor(ddxJar, XSerializerFactory.getInstance().getDefaultSerializer());
            newNode.setName(ddx.getContextName());
        } catch (Exception e) {
            Trace.logException(AddManagedNodeOperation.class, e, true);
            throw new WrongParameterException("-DDX", "obtaining of Deployment Descriptor from file '" + ddxJar + "' failed.", e);
        }
        // A descriptor whose context name is null or empty leaves the node without a usable name,
        // so it is rejected.
        checkError(newNode.getName() != null && newNode.getName().length() != 0,
                "-DDX", "Node name not specified in Deployment Descriptor.");
    }
}
