/*
 * Implements the alter time window command. The constructor registers the syntax, and
 * convertDslToSl turns a parsed statement into a Definition holding the window name and whichever
 * dates were given. doInvoke then looks up the existing window and stores a replacement. A date
 * that is left out keeps its stored value, so a user can move just one end of a window.
 */
package com.alvitra.runtime.mf.operation.scheduler;

import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DateParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Date;

public class AlterTimeWindowOperation extends AbstractSchedulerOperation
{
   public final static String NAME = "alter time window";

   public static class Definition extends AbstractSLStatement
   {
      /**
       * Names the window to change; doInvoke must find it in the scheduler, or the command fails.
       */
      private String windowName;
      /**
       * Null means the statement had no START TIME and the stored start is kept; endTime follows
       * the same rule for END TIME.
       */
      private Date startTime;
      private Date endTime;

      public Definition(String windowName, Date startTime, Date endTime)
      {
         super(NAME);
         this.windowName = windowName;
         this.startTime = startTime;
         this.endTime = endTime;
      }
   }

   public AlterTimeWindowOperation()
   {
      createDSLSyntax(NAME);
      syntax.setAction("ALTER TIME WINDOW").addActionParameter(new IdentifierParameter("Name"));
      // Both modifiers are declared with false, and convertDslToSl checks existsParameter for
      // each, so either or both may be left out.
      syntax.addModifier(new Modifier("START TIME", false).addParameter(new DateParameter("StartTime",
            SCHEDULER_DATE_FORMAT)).setSyntaxHintSpace());
      syntax.addModifier(new Modifier("END TIME", false).addParameter(new DateParameter("EndTime",
            SCHEDULER_DATE_FORMAT)).setSyntaxHintSpace());

      syntax.setDescription("Alters the specified time window.\n\n" + getTimeFormat());

      syntax
            .setExamples("alter time window Holidays start time '01-02-2013 08:00:00 AM'\n"
                  + "alter time window Holidays start time '01-01-2013 08:00:00 AM' end time '01-09-2013 "
                  +
                  "08:00:00 PM'");
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // Dates are parsed with parseDate at conversion time, and an absent modifier becomes null
      // rather than a date.
      return new Definition(statement.getParameter("Name").getValue(),
            statement.existsParameter("StartTime") ? parseDate(statement.getParameter("StartTime")
                  .getValue()) : null,
            statement.existsParameter("EndTime") ? parseDate(statement.getParameter("EndTime").getValue()) :
                  null);
   }

   @Override
   protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
   {
      Definition definition = (Definition) statement;

      TimeWindow tw = callable.getScheduler().getTimeWindow(definition.windowName);

      // An unknown name throws here instead of reaching setTimeWindow, so alter never creates a
      // window.
      if (tw == null)
         throw new Exception("Time window not found.");

      // The new TimeWindow merges the given and stored dates. In the first example only a start
      // time is parsed and endTime is null, so tw.getEndTime() is carried over.
      callable.getScheduler().setTimeWindow(new TimeWindow(definition.windowName,
            definition.startTime != null ? definition.startTime : tw.getStartTime(),
            definition.endTime != null ? definition.endTime : tw.getEndTime()));

      return new SLResponse();
   }
}
