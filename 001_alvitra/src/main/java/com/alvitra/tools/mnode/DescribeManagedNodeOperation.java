/*
 * Answers "describe managed node <name>" with a two-column Property/Value row set. The rows come
 * from the ManagedNode stored in the container: settings, start order, last attach and detach
 * times and checkout details. For a node that is not running, the rows can also include a startup
 * error read from its lock-fail file. Name completion offers the names of the managed nodes.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DescribeManagedNodeOperation extends AbstractMNodeOperation {
	
	private static final String NAME = "describe managed node";
	
	public static class Definition extends AbstractSLStatement {
		private String nodeName;
		
		public Definition(final String nodeName) {
			super(NAME);
			this.nodeName = nodeName;
		}
		
		public String getNodeName() {
			return nodeName;
		}
	}

	public DescribeManagedNodeOperation() {
		super(false, true);
		
		createDSLSyntax(NAME);
		
		syntax.setAction("DESCRIBE MANAGED NODE")
		.addActionParameter(new IdentifierParameter("NodeName"));
		
		syntax.addCompletionCommand("list managed nodes");
		
		syntax.setDescription("Shows information about the specified node.");
	}
	
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion completion, MFSession clientSession, List<String> suggestions) {
		// Null entries are filtered out before names are taken, so completion never calls getName
		// on null.
		suggestions.addAll(callable.getManagedNodes().stream().filter(Objects::nonNull)
				.map(ManagedNode::getName).collect(Collectors.toList()));
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(statement.getParameter("NodeName").getValue());
	}

	@Override
	public SLResponse invoke(final SLStatement sl,
			final MFSession clientSession, final long timeout) throws Exception {
		
		final Definition def = (Definition) sl;
		// An unknown name returns a failed response rather than throwing.
		final ManagedNode node = callable.container.getManagedNodes().getNode(def.nodeName);
		
		if (node == null) {
			return new SLResponse("Node not found.", false);
		}
		
		final RowSet groups = new RowSet(createResultDescriptor());
		
		addValues(groups, "Name", node.getName());
		addValues(groups, "State", node.getState().name());
		addValues(groups, "Autostart", node.isAutoStart());
		addValues(groups, "Delay Before Start", node.getDelayBeforeStart());
		addValues(groups, "Start Timeout", node.getStartTimeout());
		// Start Order is the 1-based table position: index 0 is shown as 1.
		addValues(groups, "Start Order", callable.container.getManagedNodes().getNodeIndex(node.getName()) + 1);
		
		addValues(groups, "-dir", node.getDir());
		addValues(groups, "-ddx", node.getDdx());
		addValues(groups, "-exec-dir", skipNull(node.getExecDir()));
		addValues(groups, "-java-cfg", skipNull(node.getJavaCfg()));
		addValues(groups, "-java-args", skipNull(node.getJavaArgs()));
		addValues(groups, "-java-home", skipNull(node.getJavaHome()));
		addValues(groups, "-log", node.getLog());
		addValues(groups, "-log-broadcast", node.isLogBroadcast());
		addValues(groups, "-debug", node.isDebug());
		addValues(groups, "-admin", skipNull(node.getAdmin()));
		
		addValues(groups, "Last Connect Time", formatDate(node.getLastAttachTime()));
		addValues(groups, "Last Disconnect Time", formatDate(node.getLastDetachTime()));
		
		// The node counts as checked out exactly when getCheckedOutBy returns a non-null holder.
		addValues(groups, "Checked Out", node.getCheckedOutBy() != null);
		addValues(groups, "Checked Out By", skipNull(node.getCheckedOutBy()));
		addIsCheckoutCopy(node, groups);
		
		// A startup error is reported only when the node is not RUNNING, no other VM holds its
		// directory lock, a lock-fail file exists and its error text is non-empty.
		if (node.getState() != ManagedNode.State.RUNNING) {
			final ContainerLockSupport.RemoteNodeLock lock = ContainerLockSupport.getRemoteNodeLock(node.getDir());
			if (!lock.isLockedByAnotherVM() && lock.existsLockFailFile()) {
				final String error = lock.getLockFailFileError();
				if (error != null && !error.isEmpty()) {
					addValues(groups, "Startup Error", error);
				}
			}
		}
		
		return new SLResponse(groups);
	}
	
	/**
	 * A running node's ManagementNode comes live from the container; otherwise it is read through
	 * ManagementNodeFactory. A null result or any exception leaves the row out, and exceptions are
	 * logged rather than failing the whole describe.
	 */
	void addIsCheckoutCopy(final ManagedNode node, RowSet groups) {
		try {
			ManagementNode mn = node.getState() == ManagedNode.State.RUNNING
					? callable.container.getManagementNodeObject(node.getName())
					: ManagementNodeFactory.getObject(node);
			
			if (mn != null) {
				addValues(groups, "Is Check-out Copy", mn.isCheckedOut());
			} 
		} catch (Exception e) {
			Trace.logException(ManagementNodeFactory.class, e, false);
			Trace.logError(ManagementNodeFactory.class, "Obtaining ManagementNode object failed.");
		}
	}

	/**
	 * The descriptor defines the two columns, Property and Value, that every addValues row fills.
	 */
	static RowMetaData createResultDescriptor() {
		final RowMetaData groups = new RowMetaData(14);
		
		addColumn(groups, "Property");
		addColumn(groups, "Value");
		
		return groups;
	}
	
	/**
	 * Values of zero or less mean the event never happened and show as "n/a"; positive times are
	 * formatted by AbstractOperation.
	 */
	public static String formatDate(long timeInMillis) {
		return timeInMillis > 0 ? AbstractOperation.formatDate(timeInMillis) : "n/a";
	}
	
}
