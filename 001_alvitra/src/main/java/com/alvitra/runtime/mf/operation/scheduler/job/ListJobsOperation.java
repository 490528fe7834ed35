/*
 * Implements the job listing command. convertDslToSl turns the optional type, like pattern,
 * from/to times and node target into a Definition. invokeLocal asks the scheduler for jobs in the
 * time range, filters them by type and name pattern, and adds one row per job. The column layout
 * depends on whether the repeating type was requested, so createResultDescriptor and getParameters
 * must stay in step.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.JobType;
import com.alvitra.sef.scheduler.RepeatingJob;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DateParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Returns a list of jobs in the current node.
 * 
 */
public class ListJobsOperation extends AbstractJobOperation {

	public static final String NAME = "list jobs";
	
	public ListJobsOperation() {
		createDSLSyntax(NAME);
	
		syntax.setAction("LIST JOBS");
	
		// The single or repeating keyword is optional; without it, jobs of every type are listed.
		syntax.addModifier(new ChoiceModifier(false)
				.addPossibleValues("SINGLE", "REPEATING")
				.setSyntaxHintSpace());
		syntax.addModifier(new Modifier("LIKE", false)
				.addParameter(new StringParameter("Pattern").setName("LikePattern")));
		// Both time bounds are declared with SCHEDULER_DATE_FORMAT, and convertDslToSl parses them
		// again with parseDate.
		syntax.addModifier(new Modifier("FROM", false)
				.addParameter(new DateParameter("FromTime", SCHEDULER_DATE_FORMAT)));
		syntax.addModifier(new Modifier("TO", false)
				.addParameter(new DateParameter("ToTime", SCHEDULER_DATE_FORMAT))
				.setSyntaxHintSpace());
		syntax.addModifier(new AtNodeOrAtDomainModifier());

		syntax.setDescription("Returns a list of jobs in the current node.");
		syntax.setSyntaxDescription("Optional parameters:\n\n" +
				"   like '<Pattern>'   - Returns a list of jobs whose name matches the specified pattern.\n" +
				"                        In addition to the standard Regexp, the symbol % is used as alias for .* rule.\n" +
				"   from '<FromTime>'  - Returns a list of jobs scheduled for execution after the specified time (including the boundary).\n" +
				"   to '<ToTime>'      - Returns a list of jobs scheduled for execution before the specified time (including the boundary).\n" +
				"   at node <NodeName> - Returns a list of jobs in the specified node.\n" +
				"   at domain          - Returns a list of jobs in the sysplex." +
				"\n\n" + getTimeFormat());

		syntax.setExamples("list jobs\n" +
				"list jobs single\n" +
				"list jobs repeating\n" +
				"list jobs like 'Te.*'\n" +
				"list jobs like 'Te%'\n" +
				"list jobs at node Node1\n" +
				"list jobs at domain\n" +
				"list jobs from '05-31-2013 08:31:12 PM' to '06-30-2013 08:31:12 PM'");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// SINGLE is tested before REPEATING, and a missing keyword gives a null type, which
		// getDefaultPredicate treats as no type filter. Absent pattern and time parameters become
		// null as well.
		return new Definition(
				statement.existsModifier("SINGLE") ? JobType.SINGLE : statement.existsModifier("REPEATING") ? JobType.REPEATING : null, 
				statement.existsParameter("LikePattern") ? (String) statement.getParameter("LikePattern").getValue() : null,
				statement.existsParameter("FromTime") ? parseDate(statement.getParameter("FromTime").getValue()) : null,
				statement.existsParameter("ToTime") ? parseDate(statement.getParameter("ToTime").getValue()) : null,
				AtNodeOrAtDomainModifier.getValue(statement));
	}

	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long sessionTimeout) throws Exception {
		// The at node or at domain target goes to the inherited invoke; the rows for each node are
		// built by invokeLocal.
		return invoke(((Definition) statement).nodeName, statement, session, sessionTimeout, true, false);
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference nodeReference, SLStatement statement, AbstractMFSession session, long sessionTimeout)
			throws Exception {
		Definition definition = (Definition) statement;
		// The descriptor is chosen from the requested type, not from each job's own type, so every
		// row in one result has the same column count.
		RowSet result = new RowSet(createResultDescriptor(definition.jobType));
		// getJobs receives the from and to times as parsed, and either may be null. Type and name
		// filtering then happens on the returned list.
		getScheduler(session).getJobs(definition.fromTime, definition.toTime).stream()
				.filter(getPredicate(definition))
				.forEach(job -> add(result, getParameters(job, definition.jobType)));
		return new SLResponse(result);
	}

	private Predicate<ScheduledJob> getPredicate(Definition definition) throws Exception {
		if (definition.pattern != null) {
			// The pattern is compiled once per call, not once per job. '%' becomes '.*', so 'Te%'
			// turns into "Te.*". Because matches() needs the whole name to match, "TestJob" passes
			// and "MyTestJob" does not.
			Pattern pattern = compilePattern(definition.pattern.replace("%", ".*"));
			return job -> 
					getDefaultPredicate(definition).test(job) &&
							pattern.matcher(job.getName()).matches();
		} else {
			return getDefaultPredicate(definition);
		}
	}

	private Predicate<ScheduledJob> getDefaultPredicate(Definition definition) {
		// A null requested type lets every job through; otherwise the job's type must be the same
		// enum constant.
		return job -> 
				definition.jobType == null || job.getType() == definition.jobType;
	}

	/**
	 * Builds the values in the exact column order of createResultDescriptor. The node column is
	 * filled from callable's name, and the Running value is computed as in the describe command.
	 */
	private Object[] getParameters(ScheduledJob job, JobType jobType) {
		List<Object> result = new ArrayList<>(Arrays.asList(callable.getName(), 
				job.getType().toString(), 
				job.getName(), 
				job.getOwner(),
				skipNull(job.getTaskListName()),
				formatDate(job.getStartTime())));
		// The cast relies on the type filter, which keeps only REPEATING jobs when the repeating
		// columns are requested. When no type is given, repeating jobs are listed without their
		// interval and count.
		if (isRepeating(jobType)) {
			RepeatingJob repeatingJob = (RepeatingJob) job;
			result.add(formatInterval(repeatingJob.getRepeatInterval(), repeatingJob.getRepeatIntervalUnit()));
			result.add(formatRepeatCount(repeatingJob.getRepeatCount()));
		}
		result.add(job.getState().toString());
		TaskList taskList = job.getTaskList();
		result.add(taskList != null && taskList.getExecution() != null);
		return result.toArray();
	}

	/**
	 * Columns are added in the same order that getParameters fills values: six common columns, two
	 * optional repeating ones, then State and Running, giving 8 or 10 columns.
	 */
	private static RowMetaData createResultDescriptor(JobType jobType) {
		RowMetaData result = new RowMetaData();
		addColumn(result, "Node");
		addColumn(result, "Type");
		addColumn(result, "Name");
		addColumn(result, "Owner");
		addColumn(result, "Task List");
		addColumn(result, "Start Time");
		if (isRepeating(jobType)) {
			addColumn(result, "Repeat Interval");
			addColumn(result, "Repeat Count");
		}
		addColumn(result, "State");
		addColumn(result, "Running");
		return result;
	}

	private static boolean isRepeating(JobType jobType) {
		return jobType == JobType.REPEATING;
	}

	/**
	 * Holds the parsed filters and node target. A null field means that filter was not given.
	 */
	static class Definition extends AbstractSLStatement {

		private JobType jobType;
		private String pattern;
		private Date fromTime;
		private Date toTime;
		private String nodeName;
		
		public Definition(JobType jobType, String pattern, Date fromTime, Date toTime, String nodeName) {
			super(NAME);
			this.jobType = jobType;
			this.pattern = pattern;
			this.fromTime = fromTime;
			this.toTime = toTime;
			this.nodeName = nodeName;
		}
		
	}
	
}
