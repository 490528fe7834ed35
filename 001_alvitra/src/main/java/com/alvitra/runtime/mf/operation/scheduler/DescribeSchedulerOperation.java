/*
 * Implements describe scheduler, which reports scheduler information as a name/value RowSet. An
 * optional choice modifier selects one specialised report. Without one, doInvoke reports general
 * counts when the scheduler is ACTIVE and only its state otherwise. The readiness check is emptied
 * out, and the scheduler is fetched per session through getScheduler rather than through callable.
 */
package com.alvitra.runtime.mf.operation.scheduler;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.RepeatingJob;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerState;
import com.alvitra.sef.scheduler.SingleJob;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;

import java.util.List;

public class DescribeSchedulerOperation extends AbstractSchedulerOperation
{
   public final static String NAME = "describe scheduler";

   public DescribeSchedulerOperation()
   {
      createDSLSyntax(NAME);
      syntax.setAction("DESCRIBE SCHEDULER");
      // Seven report options share one ChoiceModifier declared with false. When none is given,
      // doInvoke falls through to the state-based default.
      syntax.addModifier(new ChoiceModifier(false).addPossibleValues("SESSION", "DATASPACE",
            "DATASPACE HEALTH", "DATASPACE CONSISTENCY", "COLLECTIONS", "COLLECTIONS HEALTH",
            "COLLECTIONS CONSISTENCY"));

      syntax.setDescription("Shows information about the Scheduler in the current node.");
      syntax.setSyntaxDescription("Optional parameters:\n\n" +
            "   session         - Shows information about the dataspace session used by the Scheduler.\n" +
            "   dataspace       - Shows information about the dataspace used by the Scheduler.\n" +
            "      health       - Shows information about the health of the Scheduler dataspace.\n" +
            "      consistency  - Shows information about the consistency of the Scheduler dataspace.\n" +
            "   collections     - Shows information about the dataspace collections used by the Scheduler.\n" +
            "      health       - Shows information about the health of the Scheduler dataspace collections.\n" +
            "      consistency  - Shows information about the consistency of the Scheduler dataspace " +
            "collections.");

      syntax.setExamples("describe scheduler\n" +
            "describe scheduler session\n" +
            "describe scheduler dataspace\n" +
            "describe scheduler dataspace health\n" +
            "describe scheduler dataspace consistency\n" +
            "describe scheduler collections\n" +
            "describe scheduler collections health\n" +
            "describe scheduler collections consistency");
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // The generic Definition keeps the parsed DSLStatement, which doInvoke reads back through
      // definition.statement to test for modifiers.
      return new Definition(NAME, statement);
   }

   /**
    * Left empty, so the inherited readiness check does nothing here. doInvoke handles a scheduler
    * that is not ACTIVE by reporting only its state.
    */
   @Override
   protected void checkSchedulerReady() throws Exception
   {
      // no ready check
   }

   @Override
   protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
   {
      Definition definition = (Definition) statement;
      Scheduler scheduler = getScheduler(session);
      RowSet rs = null;

      // The checks run in this order and the first modifier found picks the report; for example,
      // DATASPACE is tested before DATASPACE HEALTH.
      if (definition.statement.existsModifier("SESSION"))
         rs = describeSession(scheduler);
      else if (definition.statement.existsModifier("DATASPACE"))
         rs = describeDataspace(scheduler);
      else if (definition.statement.existsModifier("DATASPACE HEALTH"))
         rs = describeDataspaceHealth(scheduler);
      else if (definition.statement.existsModifier("DATASPACE CONSISTENCY"))
         rs = describeDataspaceConsistency(scheduler);
      else if (definition.statement.existsModifier("COLLECTIONS"))
         rs = describeCollections(scheduler);
      else if (definition.statement.existsModifier("COLLECTIONS HEALTH"))
         rs = describeCollectionsHealth(scheduler);
      else if (definition.statement.existsModifier("COLLECTIONS CONSISTENCY"))
         rs = describeCollectionsConsistency(scheduler);
      else
      {
         // With no modifier, the scheduler state decides how much is shown.
         SchedulerState state = scheduler.getState();

         if (state == SchedulerState.ACTIVE)
            rs = describeGeneral(scheduler);
         else
         {
            // For any state other than ACTIVE, the result is a single State row, and
            // describeGeneral, which queries task lists, jobs and metasets, is not called.
            rs = new RowSet(createSimpleResultDescriptor());
            addValues(rs, "State", state);
         }
      }

      return new SLResponse(rs);
   }

   /**
    * Builds the default report for an ACTIVE scheduler. It adds the state, the session ID, then
    * counts of task lists, jobs and metasets, each as one name/value row in that order.
    */
   private RowSet describeGeneral(Scheduler scheduler) throws Exception
   {
      RowSet rs = new RowSet(createSimpleResultDescriptor());

      addValues(rs, "State", SchedulerState.ACTIVE);
      addValues(rs, "Dataspace Session ID", scheduler.getSessionId());

      // counting task lists
      List<TaskList> taskLists = scheduler.getTaskLists();
      addValues(rs, "Total Task Lists", taskLists.size());

      // Counts only the task lists for which isRunning is true. With three lists of which one
      // runs, Total Task Lists is 3 and Running Task Lists is 1.
      addValues(rs, "Running Task Lists",
            taskLists.stream().filter(taskList -> isRunning(taskList)).count());

      // counting jobs
      List<ScheduledJob> jobs = scheduler.getJobs();

      // Jobs are split by instanceof, so a job that is neither a SingleJob nor a RepeatingJob
      // appears in neither total, yet it can still be counted as running below.
      addValues(rs, "Total Single Jobs", jobs.stream().filter(job -> job instanceof SingleJob).count());
      addValues(rs, "Total Repeating Jobs", jobs.stream().filter(job -> job instanceof RepeatingJob)
            .count());
      // Counts over all jobs regardless of type, so this figure is not bounded by either type
      // total on its own.
      addValues(rs, "Running Jobs", jobs.stream().filter(job -> isRunning(job)).count());

      // counting metasets
      addValues(rs, "Metasets", scheduler.listMetasets().size());

      return rs;
   }
}
