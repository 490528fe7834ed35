package com.alvitra.tools.mnode;

import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.runtime.deploy.StDeployGenerator;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSyncManagedOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of the DSL operation for synchronizing the entities of the managed nodes with their manager.
 * The available options are:
 * SYNC MANAGED <Entity> - synchronizes the specified entities among all managed nodes.
 * SYNC MANAGED <Entity> AT NODE <NodeName> - synchronizes the specified entities at the specified node.
 *
 */
public class SyncManagedOperation extends AbstractSyncManagedOperation
{
    /**
     * The name of the operation.
     */
    private static final String NAME = "sync managed";
    /**
     * Global Variables synchronization method.
     */
    private static final Method SYNC_GLOBAL_VARIABLES_METHOD;

    /**
     * Security synchronization method.
     */
    private static final Method SYNC_SECURITY_METHOD;

    /**
     * Cluster synchronization method.
     */
    private static final Method SYNC_CLUSTER_METHOD;

    /* Initialization of SYNC_GLOBAL_VARIABLES_METHOD, SYNC_SECURITY_METHOD, and SYNC_CLUSTER_METHOD methods. */
    static
    {
        // The sync methods are resolved by name once, at class load, so a renamed or re-signed
        // method fails here and never on a later command.
        try
        {
            SYNC_GLOBAL_VARIABLES_METHOD = SyncManagedOperation.class.getDeclaredMethod("syncGlobalVariables",
                    MNodeRuntimeContext.class, ManagedNode.class);

            SYNC_SECURITY_METHOD = SyncManagedOperation.class.getDeclaredMethod("syncSecurity",
                    MNodeRuntimeContext.class, ManagedNode.class);

            SYNC_CLUSTER_METHOD = SyncManagedOperation.class.getDeclaredMethod("syncCluster",
                    MNodeRuntimeContext.class, ManagedNode.class);
        }
        catch (Exception ex)
        {
            // Any lookup failure makes the class unusable, because the static fields must be
            // definitely assigned before use.
            throw new RuntimeException("Initialization of SyncManagedOperation failed.", ex);
        }
    }

    /**
     * Class constructor - creates the syntax of the operation and adds modifiers and descriptions to it.
     */
    public SyncManagedOperation()
    {
        super();

        createDSLSyntax(NAME);

        syntax.setAction("SYNC MANAGED");
        syntax.addModifier(new ChoiceModifier("Entity").addPossibleValues("GLOBAL VARIABLES", "SECURITY", "CLUSTER")
                .setSyntaxHint(SyntaxHint.SPACE));
        syntax.addModifier(new AtNodeOrAtDomainModifier(false));

        syntax.setDescription("Synchronizes the specified entities among the managed nodes in offline mode.\n" +
                "This operation is only applicable to stopped nodes.");

        syntax.setSyntaxDescription(
                "sync managed <Entity>           - Synchronizes the specified entities among all managed nodes.\n" +
                "sync managed <Entity> at <Node> - Synchronizes the specified entities at the specified managed node.");

        syntax.setExamples(
                "sync managed global variables\n" +
                "sync managed security at node Node1\n" +
                "sync managed cluster");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The chosen token, such as "GLOBAL VARIABLES", maps to the enum constant GLOBAL_VARIABLES
        // through fromString.
        return new Definition(ManagedEntity.fromString(statement.getModifier("Entity").getToken()),
                AtNodeOrAtDomainModifier.getValue(statement));
    }

    @Override
    @SuppressWarnings("all")
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        StringBuilder response = new StringBuilder();
        // Only a Definition built by convertDslToSl reaches this method, so the cast holds for
        // statements from this operation.
        Definition definition = (Definition)statement;

        // A named node is looked up in the container's list, while the all-nodes branch iterates
        // callable.getManagedNodes().
        if (definition.nodeName != null)
        {
            ManagedNode node = callable.container.getManagedNodes().getNode(definition.nodeName);

            if (node == null)
            {
                return new SLResponse("Node not found.", false);
            }

            // Sync works offline on the node's files, so a running node is rejected rather than
            // altered under it.
            if (node.isRunning())
            {
                return new SLResponse("Node is running.", false);
            }

            response.append("\n").append(invoke(definition.managedEntity, callable, node));
        }
        else
        {
            Method syncMethod = getSyncMethod(definition.managedEntity);

            // One node's failure does not stop the loop, because invokeSyncMethod turns errors
            // into a line of text.
            for (ManagedNode node : callable.getManagedNodes())
            {
                if (!node.isRunning())
                {
                    response.append("\n").append(invokeSyncMethod(syncMethod, callable, node));
                }
                else
                {
                    response.append("\n").append(node.getName()).append(" skipped (already running).");
                }
            }
        }

        // An empty response becomes null, which happens only when there are no managed nodes.
        return new SLResponse(response.length() == 0 ? null : response + "\n");
    }

    /**
     * Invokes the specified entity synchronization operation
     * (gets the appropriate entity synchronization method and invokes it by reflection).
     *
     * @param entity the entity that will be synchronized
     * @param callable the runtime context of the master node
     * @param node the managed node on which the synchronization will be performed
     *
     * @return the response message that corresponds to the operation
     *
     * @throws Exception if the synchronization method cannot be determined
     */
    static String invoke(ManagedEntity entity, MNodeRuntimeContext callable, ManagedNode node) throws Exception
    {
        // Used outside this class, so the entity-to-method mapping stays in one place.
        return invokeSyncMethod(getSyncMethod(entity), callable, node);
    }

    /**
     * Gets the entity synchronization method associated with the specified entity.
     *
     * @param entity the entity whose synchronization method will be returned
     *
     * @return the synchronization method associated with the specified entity or null if there is none
     *
     * @throws Exception if the synchronization method cannot be determined
     */
    private static Method getSyncMethod(ManagedEntity entity) throws Exception
    {
        Method syncMethod = null;

        // An entity with no case leaves syncMethod null, and invokeSyncMethod then reports the
        // failure as text rather than throwing.
        switch (entity)
        {
            case GLOBAL_VARIABLES:
            {
                syncMethod = SYNC_GLOBAL_VARIABLES_METHOD;
                break;
            }

            case SECURITY:
            {
                syncMethod = SYNC_SECURITY_METHOD;
                break;
            }

            case CLUSTER:
            {
                syncMethod = SYNC_CLUSTER_METHOD;
                break;
            }
        }

        return syncMethod;
    }

    /**
     * Invokes the specified entity synchronization method.
     *
     * @param method the entity synchronization method
     * @param callable the runtime context of the master node
     * @param node the managed node on which the synchronization will be performed
     *
     * @return the response message that corresponds to the operation
     */
    private static String invokeSyncMethod(Method method, MNodeRuntimeContext callable, ManagedNode node)
    {
        try
        {
            // The sync methods are static, so the receiver argument is ignored and a class object
            // is passed.
            method.invoke(SyncManagedOperation.class, callable, node);

            return node.getName() + " synchronized.";
        }
        catch (InvocationTargetException ex)
        {
            // The reflection wrapper is unwrapped so the message shows the sync method's own
            // exception.
            return "ERROR: " + node.getName() + " failed. Cause: " + ex.getTargetException().getMessage();
        }
        catch (Exception ex)
        {
            return "ERROR: " + node.getName() + " failed. Cause: " + ex.getMessage();
        }
    }

    /**
     * Synchronizes the GlobalVariables object from the specified node.
     *
     * @param callable the runtime context of the master node
     * @param node the managed node on which the synchronization will be performed
     *
     * @throws Exception if the synchronization operation fails to complete
     */
    static void syncGlobalVariables(MNodeRuntimeContext callable, ManagedNode node) throws Exception
    {
        // The globals cache file lies inside the node's directory.
        File glvFile = new File(node.getDir() + "/.tfcache/globals/GlobalVariables.xdo");

        // On first sync the file may be missing, so there is nothing to merge and the manager's
        // variables are written as is.
        if (glvFile.exists())
        {
            GlobalVariableCollection variables =
                    (GlobalVariableCollection)Utils.readObjectFromXML(glvFile.getAbsolutePath());

            // The node's variables are merged before the write-back, so values held only by the
            // node are not lost.
            callable.mergeGlobalVariables(variables);
        }

        // The merged manager collection is written back, so node and manager end up with the same
        // set.
        Utils.writeObjectToXML(callable.getGlobalVariableFactory().getGlobalVariables(), glvFile.getAbsolutePath());
    }

    /**
     * Synchronizes the /sys/security directory of the specified node.
     *
     * @param callable the runtime context of the master node
     * @param node the managed node on which the synchronization will be performed
     *
     * @throws Exception if the synchronization operation fails to complete
     */
    private static void syncSecurity(MNodeRuntimeContext callable, ManagedNode node) throws Exception
    {
        copySecurity(callable, node.getDir() + "/.tfcache/objects/sys/security/");
    }

    /**
     * Synchronizes the tnode cluster settings in the specified node's DDX file.
     *
     * @param callable the runtime context of the master node
     * @param node the managed node on which the synchronization will be performed
     *
     * @throws Exception if the synchronization operation fails to complete
     */
    private static void syncCluster(MNodeRuntimeContext callable, ManagedNode node) throws Exception
    {
        File tnodeDdxLocation = new File(getAbsoluteDdx(node));

        CtxDeploymentDescriptor tnodeDdx = DeployUtils.getDeploymentDescriptor(tnodeDdxLocation);

        // Only the cluster-enabled flag and the cluster name are copied, and every other
        // descriptor setting of the node is kept.
        tnodeDdx.setClusterEnabled(callable.getDdx().isClusterEnabled());
        tnodeDdx.setClusterName(callable.getDdx().getClusterName());

        // The descriptor is regenerated in place at the same location it was read from.
        StDeployGenerator.generate(tnodeDdxLocation, tnodeDdx);
    }

    /**
     * Enumeration of the managed entities supported by the synchronization operation.
     *
     */
    public enum ManagedEntity
    {
        GLOBAL_VARIABLES,
        SECURITY,
        CLUSTER;

        /**
         * Converts the specified string to ManagedEntity.
         *
         * @param name the string that represents the entity
         *
         * @return the ManagedEntity that corresponds to the specified string
         */
        public static ManagedEntity fromString(String name)
        {
            // Matches the DSL spelling, so "global variables" becomes GLOBAL_VARIABLES; an unknown
            // name throws IllegalArgumentException.
            return ManagedEntity.valueOf(name.toUpperCase().replace(' ', '_'));
        }
    }

    /**
     * Defines the MF operation for synchronizing the entities of the managed nodes with their manager.
     *
     */
    public static class Definition extends AbstractSLStatement
    {
        private ManagedEntity managedEntity;
        /**
         * Null means the operation applies to every managed node.
         */
        private String nodeName;

        /**
         * Class constructor - sets the name and the members of the operation.
         *
         * @param managedEntity the entity that will be synchronized
         * @param nodeName the name of the managed node on which the entity will be synchronized or null if all
         *                 managed nodes will be synchronized
         */
        public Definition(ManagedEntity managedEntity, String nodeName)
        {
            super(NAME);

            this.managedEntity = managedEntity;
            this.nodeName = nodeName;
        }

        /**
         * Gets the entity that will be synchronized.
         *
         * @return the entity that will be synchronized
         */
        public ManagedEntity getManagedEntity()
        {
            return managedEntity;
        }

        /**
         * Gets the name of the managed node on which the entity will be synchronized.
         *
         * @return the name of the managed node on which the entity will be synchronized or null if all managed nodes
         *         will be synchronized
         */
        public String getNodeName()
        {
            return nodeName;
        }
    }
}
