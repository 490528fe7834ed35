/*
 * Base for managed-node operations. It tags each created syntax as an mnode operation and takes
 * its fabric connection from the shared container. Its helpers resolve a node's
 * deployment-descriptor path against its working directory.
 */
package com.alvitra.tools.mnode;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class AbstractMNodeOperation extends AbstractOperation<MNodeRuntimeContext> {

    protected AbstractMNodeOperation() {
        super(false, false);
    }

    protected AbstractMNodeOperation(boolean isAdministrative, boolean isDiagnostic) {
        super(isAdministrative, isDiagnostic);
    }

    @Override
    protected void createDSLSyntax(String syntaxName) {
        super.createDSLSyntax(syntaxName);
        syntax.addTag(OperationTag.mnode);
    }

    @Override
    protected FabricConnection getFabricConnection() {
        return callable.container.getFabricConnection();
    }

    /**
     * A relative ddx is joined to the node dir with '/'; an absolute one is returned as is.
     */
    protected static String getAbsoluteDdx(ManagedNode node) {
        return Paths.get(node.getDdx()).isAbsolute() ? node.getDdx() : node.getDir() + '/' + node.getDdx();
    }

    /**
     * Both paths are made absolute against the process working directory, not the node dir. The
     * result is the ddx path below dir, e.g. dir n1 and ddx n1/deploy give deploy, or null when
     * ddx lies outside dir.
     */
    protected static String getRelativeDdx(ManagedNode node) {
        Path dir = Paths.get(node.getDir()).toAbsolutePath();
        Path ddx = Paths.get(node.getDdx()).toAbsolutePath();
        return ddx.startsWith(dir)
            ? dir.relativize(ddx).toString()
            : null;
    }

}
