/*
 * Lists scheduler task triggers as a table for the command "list task triggers". An optional job
 * filter and a node or domain scope come from the parsed command. convertDslToSl packs them into a
 * Definition. doInvoke passes the node name to the inherited invoke. invokeLocal then produces the
 * rows for one node, with the node's name as each row's first cell. The column order built in
 * createResultDescriptor must match the order of values in each row.
 */
package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.moderator.AbstractNodeOperation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Comparator;

public class ListTaskTriggersOperation extends AbstractTaskTriggerOperation {
	
	/**
	 * Carries the target node name, stored by the parent Definition, and the optional job name. A
	 * null job name means no job filter.
	 */
	public static class Definition extends AbstractNodeOperation.Definition {
		
		public Definition(String nodeName, String jobName) {
			super(NAME, nodeName);
			
			this.jobName = jobName;
		}
		
		public String getJobName() {
			return jobName;
		}
		
		private String jobName;
		
	}
	
	public ListTaskTriggersOperation() {
		createDSLSyntax(NAME);
		
		syntax.addModifier(new Modifier("FOR", false).addParameter(
				new IdentifierParameter("JobName")).setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new AtNodeOrAtDomainModifier());
		
		syntax.setDescription("Returns a list of task triggers in the current node.");
		syntax.setSyntaxDescription(
				"Optional parameters:\n\n" +
				"   for <JobName>  - Returns a list of task triggers for the specified job.\n" +
				"   at node <Node> - Returns a list of task triggers in the specified node.\n" +
				"   at domain      - Returns a list of task triggers in all nodes of the sysplex.");
		syntax.setExamples(
				"list task triggers\n" +
				"list task triggers for job TestJob\n" +
				"list task triggers at node TestNode1\n" +
				"list task triggers for job TestJob at domain");		
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// When the FOR modifier was not written, the job name is null, so every trigger passes the
		// filter in invokeLocal.
		return new Definition(
				AtNodeOrAtDomainModifier.getValue(statement), 
				statement.existsParameter("JobName") ? statement.getParameter("JobName").getValue() : null);
	}
	
	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The node name chosen by the at-node or at-domain modifier decides where the listing
		// runs. The two boolean flags are passed through unchanged.
		return invoke(((Definition)statement).getNodeName(), statement, session, timeout, true, false);
	}
	
	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;
		
		RowSet result = new RowSet(createResultDescriptor());
		
		// Triggers are sorted by name before filtering. A trigger is kept when no job was asked
		// for, when it has no job of its own, or when its job name matches exactly. So triggers
		// without a job always appear, even in a filtered listing. Nullable text fields go through
		// convertNull, while the enabled flag is added as a boolean.
		callable.getScheduler().getTriggers().stream().
				sorted(Comparator.comparing(EventTaskTrigger::getName)).
				filter(t -> definition.jobName == null || t.getJobName() == null || t.getJobName().equals(definition.jobName)).
				forEach(t -> add(result, new Object[] {
						node.getName(),
						t.getName(),
						convertNull(t.getListName()),
						convertNull(t.getTaskName()),
						convertNull(t.getJobName()),
						convertNull(t.getUserName()),
						t.isEnabled()}));
		
		return new SLResponse(result);
	}
	
	/**
	 * Seven columns, in the same order as the values added per trigger in invokeLocal: Node, Name,
	 * List, Task, Job, User, Enabled.
	 */
	private static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData();
		
		addColumn(result, "Node");
		addColumn(result, "Name");
		addColumn(result, "List");
		addColumn(result, "Task");
		addColumn(result, "Job");
		addColumn(result, "User");
		addColumn(result, "Enabled");
		
		return result;
	}
	
	public static final String NAME = "list task triggers";
	
}
