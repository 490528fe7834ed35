/*
 * Adapts the shared runtime context to a management node. A lazily created singleton registers
 * management-node classes for the "TLPAcceptorFactory", "TLPAcceptor" and "Container" semantic
 * types, reports the MANAGEMENT_NODE role, and builds its own acceptor factory manager, lexicon
 * processor and session manager. Shutdown, restart, node connect and node disconnect are passed to
 * an MNodeContainer that is set later through setContainer. shutdownAll, restart,
 * getFabricConnection and getManagedNodes dereference that container without a null check, so
 * setContainer must run before any of them.
 */
package com.alvitra.tools.mnode;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeLexiconProcessor;
import com.alvitra.runtime.RuntimeSessionManager;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactoryException;
import com.alvitra.sef.dataspace.Store;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManager;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManagerException;
import com.alvitra.tools.mnode.network.MNodeAcceptorFactoryManager;
import com.alvitra.tools.mnode.network.MNodeTLPAcceptor;
import com.alvitra.tools.mnode.network.MNodeTLPAcceptorFactory;

import java.util.Arrays;
import java.util.List;

class MNodeRuntimeContext extends RuntimeContext {

    MNodeContainer container;

    /**
     * The null check is made once without the class lock and again inside it, so only the first
     * caller constructs the instance and runs completeInitialization. Every later call returns the
     * stored instance without locking.
     */
    public static RuntimeContext getInstance() {
        if (instance == null) {
            synchronized (MNodeRuntimeContext.class) {
                if (instance == null) {
                    instance = new MNodeRuntimeContext();
                    ((MNodeRuntimeContext)instance).completeInitialization();
                }
            }
        }
        return instance;
    }

    void setContainer(MNodeContainer container) {
        this.container = container;
    }

    /**
     * Overrides that only call super redeclare these protected methods in this package. Other
     * classes in com.alvitra.tools.mnode can then call them on an MNodeRuntimeContext while the
     * behaviour stays the base class's.
     */
    @Override
    protected String getPassword() {
        return super.getPassword();
    }

    @Override
    public void shutdownAll() {
        // The container hook runs first, before the base shutdown starts. restart follows the same
        // order.
        container.onShutdownAll();
        super.shutdownAll();
    }

    @Override
    public void restart() {
        container.onRestart();
        super.restart();
    }

    @Override
    protected void replaceSemanticTypes() throws Exception {
        // Each pair maps a semantic type name to its management-node class, for example
        // "Container" to MNodeContainer. The base replaceSemanticTypes(List) applies all three
        // pairs.
        replaceSemanticTypes(
                Arrays.asList(
                        new Pair<>("TLPAcceptorFactory", MNodeTLPAcceptorFactory.class),
                        new Pair<>("TLPAcceptor", MNodeTLPAcceptor.class),
                        new Pair<>("Container", MNodeContainer.class)
                )
        );
    }

    @Override
    protected void completeInitialization() {
        super.completeInitialization();
    }

    @Override
    public FabricNodeRole getNodeRole() {
        return FabricNodeRole.MANAGEMENT_NODE;
    }

    @Override
    protected AcceptorFactoryManager createAcceptorFactoryManager() throws AcceptorFactoryManagerException {
        return new MNodeAcceptorFactoryManager(this);
    }

    @Override
    protected RuntimeLexiconProcessor createLexiconProcessor() {
        return new MNodeLexiconProcessor(this);
    }

    @Override
    protected void onNodeConnect(FabricNodeReference node) {
        // Events that arrive before setContainer are dropped rather than failing. onNodeDisconnect
        // does the same.
        if (container != null) {
            container.onNodeConnect(node);
        }
    }

    @Override
    protected void onNodeDisconnect(FabricNodeReference node, boolean normal) {
        if (container != null) {
            container.onNodeDisconnect(node, normal);
        }
    }

    /**
     * Gives the package read access to the base class's ctxDescriptor field.
     */
    CtxDeploymentDescriptor getDdx() {
        return ctxDescriptor;
    }

    @Override
    protected void mergeGlobalVariables(GlobalVariableCollection vars) throws GlobalVariableFactoryException {
        super.mergeGlobalVariables(vars);
    }

    @Override
    protected FabricConnection getFabricConnection() {
        // Unlike the node events, this has no null guard, so it needs the container to be set.
        return container.getFabricConnection();
    }

    @Override
    protected RuntimeSessionManager createSessionManager() {
        return new MNodeSessionManager(this);
    }

    /**
     * ManagedNodes.getNodes returns a new list. Callers may change the list freely, but its
     * ManagedNode objects are the table's own.
     */
    List<ManagedNode> getManagedNodes() {
        return container.getManagedNodes().getNodes();
    }

    @Override
    protected Store getDataspaceStore() {
        return super.getDataspaceStore();
    }
}
