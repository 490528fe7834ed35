/*
 * Base for dropbox DSL operations: it declares the shared syntax (a dropbox tag, a required name
 * and an optional "AT NodeName" clause) and decides where a statement runs. invokeDropBox resolves
 * the node from the statement or from the dropbox table, then hands off to invokeLocal or to the
 * DSL form of invokeRemote. The SLStatement form of invokeRemote forwards a statement to another
 * fabric node through the runtime exchange. The helpers for the runtime context and the security
 * manager rely on the callable being either a RuntimeContext or a DropBoxConnectionService.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtModifier;
import com.alvitra.runtime.mf.operation.dropbox.AbstractDescribeDropBoxOperation;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxTable;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public abstract class AbstractDropBoxOperation<T extends SLCallable> extends AbstractDSLOperation<T>
{
	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);
		syntax.addTag(OperationTag.dropbox);
	}
	
	/**
	 * The node clause is optional and introduced by AT, so a statement may name only the dropbox.
	 * Node-name completion lists the fabric nodes known to the moderator.
	 */
	protected void addNameAtNodeNameParameter(AbstractDescribeDropBoxOperation.DropBoxNameAdviser nameAdviser)
	{
		syntax.addActionParameter(new IdentifierParameter("name").setCompletionAdviser(nameAdviser));
		syntax.addModifier(new CompoundModifier("AT_NODE_MODIF").setRequired(false).setSyntaxHint(SyntaxHint.SPACE)
				.addModifier(new AtModifier())
				.addParameter(new IdentifierParameter("NodeName")
					.setCompletionAdviser(new DropBoxNodeCompletionAdviser())));
	}

	protected String getParameterName(DSLStatement statement)
	{
		return statement.getParameter("name").getValue();
	}

	protected String getParameterNodeName(DSLStatement statement)
	{
		return statement.getParameter("NodeName").getValue();
	}

	/**
	 * Falls back to the process-wide singleton when the operation is bound to something other than
	 * a RuntimeContext, such as a connection service.
	 */
	protected RuntimeContext getRuntimeContext()
	{
		return (callable instanceof RuntimeContext) ? ((RuntimeContext) callable) : RuntimeContext.getInstance();
	}
	
	protected SLResponse invokeDropBox(DSLStatement statement, MFSession session, long timeout) throws Exception
	{
		String dropBoxName = getParameterName(statement);
		String nodeName = getParameterNodeName(statement);
		// With no NodeName given, the node is inferred from the dropbox table. For example, two
		// entries named "orders" throw, one entry on "N2" sets nodeName to "N2", and no entry
		// leaves it null.
		if(nodeName == null)
		{
			List<DropBoxTable.DropBoxTableItem> l = getRuntimeContext().getDropBoxManagerRemote().getDropBoxTableManager().getDropBoxTable().listDropBoxTableItemsSortedDesc(dropBoxName);
			if(l.size() > 1)
			{
				throw new Exception("There are several dropboxes with specified name. Please specify NodeName.");
			}
			else if(l.size() == 1)
			{
				nodeName = l.get(0).getDropBoxNodeName();
			}
		}
		// A null node, meaning no explicit node and no table entry, or a node equal to this
		// runtime's own name, runs locally. Any other node is forwarded.
		if(nodeName == null || RuntimeContext.getInstance().getName().equals(nodeName))
		{
			return invokeLocal(statement, session, timeout, dropBoxName);
		}
		else
		{
			// The resolved name and node are written back into the statement so the forwarded
			// request carries them to the target node.
			if(!statement.existsParameter("name")) statement.addParameter("name", dropBoxName);
			statement.addParameter("NodeName", nodeName);
			return invokeRemote(statement, session, timeout, dropBoxName, nodeName);
		}
	}

	protected SLResponse invokeRemote(DSLStatement statement, MFSession session, long timeout, String dropBoxName, String nodeName) throws Exception
	{
		throw new RuntimeException();
	}

	protected SLResponse invokeLocal(DSLStatement statement, MFSession session, long timeout, String dropBoxName) throws Exception
	{
		throw new RuntimeException();
	}

	protected SLResponse invokeRemote(SLStatement statement, MFSession session, long timeout, String nodeName)
		throws Exception
	{
		// With no node name given, the moderator's own fabric node reference is used for the
		// lookup. A failed lookup returns a failure response instead of throwing.
		FabricNodeReference r = (nodeName != null)
			? RuntimeContext.getInstance().getModerator().lookupFabricNode(nodeName)
			: RuntimeContext.getInstance().getModerator().getFabricNode();
		if(r == null) return new SLResponse("Specified node not found.", false);
		return RuntimeContext.getInstance().exchange.invokeSlangRequest(nodeName, statement, session, timeout);
	}

	public static class DropBoxNodeCompletionAdviser implements CompletionAdviser
	{
		/**
		 * Ignores the typed text and the session and offers every fabric node name. Matching is
		 * case-sensitive.
		 */
		public List<String> getCompletions(String statement, String substring, Object callable, MFSession session)
		{
			return RuntimeContext.getInstance().getModerator().listFabricNodes();
		}

		public boolean isCaseSensitive()
		{
			return true;
		}
	}
	
	/**
	 * The session owner must be a User. Each call wraps the runtime's security implementation in a
	 * new proxy bound to that user.
	 */
	protected com.alvitra.sef.security.SecurityManager getSecurityManager(MFSession session)
	{
		return getSecurityManager((User) session.getOwner());
	}
	
	protected com.alvitra.sef.security.SecurityManager getSecurityManager(User sluser)
	{
		return new RuntimeSecurityManagerProxy(getAbstractRuntimeContext().securityManagerImpl, sluser);
	}
	
	/**
	 * Any callable that is not a RuntimeContext is cast to DropBoxConnectionService, so the
	 * operation must be bound to one of these two types.
	 */
	protected AbstractRuntimeContext getAbstractRuntimeContext()
	{
		if(callable instanceof RuntimeContext)
		{
			return (AbstractRuntimeContext) callable;
		}
		else
		{
			return ((DropBoxConnectionService) callable).getContext();
		}
	}
}
