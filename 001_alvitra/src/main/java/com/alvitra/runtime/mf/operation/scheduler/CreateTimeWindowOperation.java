/*
 * Implements the create time window command. It registers the syntax, converts a parsed statement
 * into a Definition carrying a name and both dates, and hands them to the scheduler as a new
 * TimeWindow. Unlike alter, both dates are read unconditionally, so the statement is expected to
 * carry START TIME and END TIME.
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

public class CreateTimeWindowOperation extends AbstractSchedulerOperation
{
   public final static String NAME = "create time window";

   public static class Definition extends AbstractSLStatement
   {
      /**
       * Name, start and end come straight from the statement, and no defaults are applied here.
       */
      private String windowName;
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

   public CreateTimeWindowOperation()
   {
      createDSLSyntax(NAME);
      syntax.setAction("CREATE TIME WINDOW").addActionParameter(new IdentifierParameter("Name"));
      // These modifiers use the single-argument Modifier constructor, unlike the false flag used
      // by alter. convertDslToSl reads both parameters without an existsParameter check.
      syntax.addModifier(new Modifier("START TIME").addParameter(new DateParameter("StartTime",
            SCHEDULER_DATE_FORMAT)).setSyntaxHintSpace());
      syntax.addModifier(new Modifier("END TIME").addParameter(new DateParameter("EndTime",
            SCHEDULER_DATE_FORMAT)).setSyntaxHintSpace());

      syntax.setDescription("Creates a new time window.\n\n" + getTimeFormat());

      syntax
            .setExamples("create time window Holidays start time '01-01-2013 08:00:00 AM' end time '01-10-2013 "
                  + "08:00:00 PM'");
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      // Both dates go through parseDate during conversion, so doInvoke only sees Date values.
      return new Definition(statement.getParameter("Name").getValue(), parseDate(
               statement.getParameter("StartTime").getValue()), parseDate(statement.getParameter("EndTime")
               .getValue()));
   }

   @Override
   protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
   {
      Definition definition = (Definition) statement;

      // No lookup comes before the add. The new window is built from the three Definition values
      // and passed to addTimeWindow as is.
      callable.getScheduler().addTimeWindow(new TimeWindow(definition.windowName, definition.startTime,
            definition.endTime));

      return new SLResponse();
   }
}
