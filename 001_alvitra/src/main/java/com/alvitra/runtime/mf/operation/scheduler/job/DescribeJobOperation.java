/*
 * Implements the job description command, which returns a row set for one job on a node.
 * convertDslToSl records which optional view was asked for (description, notify or metaset) and
 * any at node or at domain target. doInvoke passes that target to the inherited invoke, and
 * invokeLocal builds the rows. When no view flag is set, the default view lists general fields,
 * repeating schedule details, notification settings, events, state and running status.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.RepeatingJob;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Shows information about the specified Job.
 * 
 */
public class DescribeJobOperation extends AbstractJobOperation {

	public static final String NAME = "describe job";
	
	public DescribeJobOperation() {
		createDSLSyntax(NAME);

		// A null state array is passed here, while the disable, drop and enable commands pass
		// specific JobState values.
		setAction("DESCRIBE", (JobState[]) null);

		// All three keywords go into one ChoiceModifier. If more than one flag were still set,
		// invokeLocal tests description first, then notify, then metaset.
		syntax.addModifier(new ChoiceModifier(false)
				.addModifier(new Modifier("DESCRIPTION"))
				.addModifier(new Modifier("NOTIFY")
						)
				.addModifier(new Modifier("METASET")
						));
		syntax.addModifier(new AtNodeOrAtDomainModifier(false));
		
		syntax.setDescription("Shows information about the specified Job in the current node.");
		syntax.setSyntaxDescription("Optional parameters:\n\n" +
				"   description        - Shows the Job description.\n" +
				"   notify             - Shows parameters of Email Notification feature.\n" + 
				"   at node <NodeName> - Shows information about the specified Job in the specified node.");
		
		syntax.setExamples("describe job TestJob\n" +
				"describe job TestJob at node Node1\n" +
				"describe job TestJob description\n" +
				"describe job TestJob description at node TestNode1");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// Each flag is true only when its keyword appears in the statement. The node target comes
		// from the shared at node / at domain modifier.
		return new Definition(statement, 
				statement.existsModifier("DESCRIPTION"),
				statement.existsModifier("NOTIFY"),
				statement.existsModifier("METASET"), 
				AtNodeOrAtDomainModifier.getValue(statement));
	}

	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long sessionTimeout) throws Exception {
		// The node name from the statement goes to the inherited invoke with two boolean flags;
		// the per-node rows are produced by invokeLocal.
		return invoke(((Definition) statement).nodeName, statement, session, sessionTimeout, true, false);
	}
	
	@Override
	public SLResponse invokeLocal(FabricNodeReference nodeReference, SLStatement statement, AbstractMFSession session, long sessionTimeout)
			throws Exception {
		Definition definition = (Definition) statement;
		RowSet rowSet;
		
		Scheduler scheduler = getScheduler(session);
		String jobName = getJobName(definition.statement);
		
		// The branches are exclusive, and each one looks the job up by name on its own before it
		// reads anything.
		if (definition.description) {
			rowSet = new RowSet(createResultDescriptorDescription());
			addValues(rowSet, skipNull(lookupJob(scheduler, jobName).getDescription()));
		} else if (definition.notify) {
			ScheduledJob job = lookupJob(scheduler, jobName);
			// Three columns let each notification field show its stored value next to its resolved
			// form. Fields that have no resolved form get an empty string in the third column.
			rowSet = new RowSet(createResultDescriptor("Property", "Value", "Resolved Value"));
			addValues(rowSet, "Notification Enabled", job.isNotify(), "");
			addValues(rowSet, "Notification Level", job.getNotifyLevel(), "");
			addValues(rowSet, "Notification To", skipNull(job.getNotifyTo()), skipNull(job.getNotifyToResolved()));
			addValues(rowSet, "Notification Subject", skipNull(job.getNotifySubject()), skipNull(job.getNotifySubjectResolved()));
			addValues(rowSet, "Notification Body", skipNull(job.getNotifyBody()), skipNull(job.getNotifyBodyResolved()));
		} else if (definition.metaset) {
			ScheduledJob job = lookupJob(scheduler, jobName);
			Metaset metaset = job.getExecutionMetaset();
			// A job with no execution metaset fails this view with an exception rather than
			// returning an empty row set.
			if (metaset == null) {
				throw new Exception("Metaset not attached.");
			}
			rowSet = new RowSet(createResultDescriptor("Key", "Type", "Value"));
			// Each metaset key gives one row, holding the key, the type that
			// PropertyType.resolveType works out from the value, and the raw value.
			for (String key : metaset.listKeys()) {
				Object value = metaset.get(key);
				addValues(rowSet, key, PropertyType.resolveType(value), value);
			}
		} else {
			ScheduledJob job = lookupJob(scheduler, jobName);
			// The default view is a list of name/value rows. Repeating jobs get extra rows between
			// Start Time and the common notification fields.
			rowSet = new RowSet(createSimpleResultDescriptor());
			addValues(rowSet, "Node", nodeReference.getName());
			addValues(rowSet, "Type", job.getType());
			addValues(rowSet, "Name", job.getName());
			addValues(rowSet, "Author", job.getAuthor());
			addValues(rowSet, "Created On", formatDate(job.getCreationTime()));
			addValues(rowSet, "Owner", job.getOwner());
			addValues(rowSet, "Last Modified On", formatDate(job.getLastUpdateTime()));
			addValues(rowSet, "Task List", skipNull(job.getTaskListName()));
			addValues(rowSet, "Start Time", formatDate(job.getStartTime()));
			if (job instanceof RepeatingJob) {
				RepeatingJob repeatingJob = (RepeatingJob) job;
				addValues(rowSet, "Repeat Interval", formatInterval(repeatingJob.getRepeatInterval(), repeatingJob.getRepeatIntervalUnit()));
				addValues(rowSet, "Repeat Count", formatRepeatCount(repeatingJob.getRepeatCount()));
				if (!repeatingJob.getExclusionWindows().isEmpty()) {
					// Each window becomes one string of the form "start - end" built from
					// formatDate on both ends, and the whole list is stored as a single value.
					addValues(rowSet, "Exclusion Windows", repeatingJob.getExclusionWindows().stream().map(w -> formatDate(w.getStartTime()) + " - " + formatDate(w.getEndTime())).collect(Collectors.toList()));
				}
				if (!repeatingJob.getExclusionDaysOfWeek().isEmpty()) {
					addValues(rowSet, "Exclusion Days Of Week", repeatingJob.getExclusionDaysOfWeek());
				}
				// The common fields and the Running row are placed before the execution-time rows,
				// so a repeating job shows State and Running ahead of Last Execution Time.
				addLastCommonFields(job, rowSet);
				addRunningState(job, rowSet);
				addValues(rowSet, "Last Execution Time", formatExecTime(repeatingJob.getLastExecutionTime()));
				// Disabled jobs omit the next execution time and the remaining repeat count, so a
				// disabled job has two fewer rows.
				if (job.getState() != JobState.DISABLED) {
					addValues(rowSet, "Next Execution Time", formatExecTime(repeatingJob.getNextExecutionTime()));
					addValues(rowSet, "Remaining Repeat Count", formatRepeatCount(repeatingJob.getRemainingRepeatCount()));
				}
			} else {
				addLastCommonFields(job, rowSet);
				addRunningState(job, rowSet);
			}
		}
		return new SLResponse(rowSet);
	}

	/**
	 * Adds the notification fields as two-column rows, followed by the metaset flag, the event
	 * list and the state, shared by both job kinds in the default view.
	 */
	private void addLastCommonFields(ScheduledJob job, RowSet rowSet) {
		addValues(rowSet, "Notification Enabled", job.isNotify());
		addValues(rowSet, "Notification Level", job.getNotifyLevel());
		addValues(rowSet, "Notification To", skipNull(job.getNotifyTo()));
		addValues(rowSet, "Notification Subject", skipNull(job.getNotifySubject()));
		addValues(rowSet, "Notification Body", skipNull(job.getNotifyBody()));
		addValues(rowSet, "Metaset", job.hasExecutionMetaset());
		addValues(rowSet, "Events", listEvents(job));
		addValues(rowSet, "State", job.getState().toString());
	}

	/**
	 * Builds the event list in a fixed order: the two scheduler events first, then the email event
	 * when notification is on, and last the task list's events. Task list events already in the
	 * list are skipped. For example, if the task list reports "exception.Scheduler" and "x", only
	 * "x" is appended. The filter checks the list as it stands before the append, so repeats
	 * within the task list's own events are not removed.
	 */
	private List<String> listEvents(ScheduledJob job) {
		List<String> result = new ArrayList<>();
		result.add("advisory.Scheduler");
		result.add("exception.Scheduler");
		if (job.isNotify()) {
			result.add("event.Scheduler.Email");
		}
		if (job.getTaskList() != null) {
			result.addAll(listEvents(job.getTaskList()).stream().filter(eventId -> !result.contains(eventId)).collect(Collectors.toList()));
		}
		return result;
	}

	/**
	 * A job counts as running only when it has a task list and that task list currently has an
	 * execution object. A job without a task list is reported as not running.
	 */
	private void addRunningState(ScheduledJob job, RowSet rowSet) {
		TaskList taskList = job.getTaskList();
		addValues(rowSet, "Running", taskList != null && taskList.getExecution() != null);
	}

	private static RowMetaData createResultDescriptorTriggers() {
		RowMetaData result = new RowMetaData();
		addColumn(result, "Name");
		addColumn(result, "Job");
		addColumn(result, "Task");
		addColumn(result, "Enabled");
		return result;
	}
	
	/**
	 * Carries the parsed view flags and target node from convertDslToSl to invokeLocal. The flags
	 * are read with the description, notify, metaset priority shown in invokeLocal.
	 */
	static class Definition extends AbstractSchedulerOperation.Definition {

		private boolean description;
		private boolean notify;
		private boolean metaset;
		private String nodeName;
		
		Definition(DSLStatement statement, boolean description, boolean notify, boolean metaset, String nodeName) {
			super(NAME, statement);
			this.description = description;
			this.notify = notify;
			this.metaset = metaset;
			this.nodeName = nodeName;
		}
	}
}
