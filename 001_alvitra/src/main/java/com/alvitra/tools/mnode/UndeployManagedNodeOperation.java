package com.alvitra.tools.mnode;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;
import java.util.List;

/**
 * Implements operations for removing a managed node from the management node's list of managed nodes and
 * deleting its files from the file system.
 *
 */
public class UndeployManagedNodeOperation extends RemoveManagedNodeOperation
{
    /**
     * The name of the operation.
     */
    private static final String NAME = "undeploy managed node";

    /**
     * Class constructor - creates the syntax of the operation and adds modifiers and descriptions to it.
     */
    public UndeployManagedNodeOperation()
    {
        super();

        createDSLSyntax(NAME);

        syntax.setAction("UNDEPLOY MANAGED NODE")
              .addActionParameter(new IdentifierParameter("NodeName"));

        syntax.addCompletionCommand("list managed nodes");

        syntax.setDescription(
                "Removes the specified node from the list of managed nodes and deletes its configuration directory.\n" +
                "Also removes the corresponding link from the Directory Table and the literal pool from the " +
                "Global Variables.");
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session,
            List<String> completions)
    {
        for (ManagedNode node : callable.getManagedNodes())
        {
            // Only stopped nodes are offered as completions; null entries are skipped.
            if (node != null && !node.isRunning())
            {
                completions.add(node.getName());
            }
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(statement.getParameter("NodeName").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // The response is empty on success, and failures propagate as exceptions.
        doInvoke(callable, ((Definition)statement).getNodeName());

        return new SLResponse();
    }

    /**
     * Invokes the operation for deleting a managed node.
     *
     * @param callable the runtime context of the master node
     * @param nodeName the name of the managed node that will be removed
     *
     * @return the removed managed node
     *
     * @throws Exception if removing the managed node fails to complete successfully or
     *                   removing the managed node files from the file system fails
     */
    static ManagedNode doInvoke(MNodeRuntimeContext callable, String nodeName) throws Exception
    {
        // The base removal runs first and supplies the node, whose name and directory drive the
        // cleanup below.
        ManagedNode node = RemoveManagedNodeOperation.doInvoke(callable, nodeName);

        // The Directory Table link and the node's literal pool are removed too, matching the
        // operation description.
        callable.getDiscoveryModule().getDirectoryTable().removeNode(node.getName());
        // The pool name comes from CreateManagedNodeOperation so it matches the name used when the
        // node was created.
        callable.getGlobalVariableFactory().removeLiteralPool(CreateManagedNodeOperation.getPoolName(node.getName()));

        // Deleting the directory comes last, because the steps above still read node data.
        FileIOUtils.deleteFileDir(new File(node.getDir()));

        return node;
    }

    /**
     * Defines the MF operation for deleting a managed node.
     *
     */
    public static class Definition extends RemoveManagedNodeOperation.Definition
    {
        /**
         * Class constructor - sets the name and the members of the operation.
         *
         * @param nodeName the name of the managed node that will be deleted
         */
        public Definition(String nodeName)
        {
            super(NAME, nodeName);
        }
    }
}
