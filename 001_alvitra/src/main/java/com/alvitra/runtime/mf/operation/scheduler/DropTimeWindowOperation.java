/*
 * Implements drop time window: the parsed name is wrapped in a Definition, and doInvoke passes it
 * to the scheduler's removeTimeWindow.
 */
package com.alvitra.runtime.mf.operation.scheduler;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class DropTimeWindowOperation extends AbstractSchedulerOperation
{
   public final static String NAME = "drop time window";

   public static class Definition extends AbstractSLStatement
   {
      /**
       * The only input, taken from the Name action parameter.
       */
      private String windowName;

      public Definition(String windowName)
      {
         super(NAME);

         this.windowName = windowName;
      }
   }

   public DropTimeWindowOperation()
   {
      createDSLSyntax(NAME);
      syntax.setAction("DROP TIME WINDOW").addActionParameter(new IdentifierParameter("Name"));
      syntax.setDescription("Drops the specified time window.");
      syntax.setExamples("drop time window Holidays");
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      return new Definition(statement.getParameter("Name").getValue());
   }

   @Override
   protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
   {
      // Unlike alter, there is no lookup before removal, so the outcome for an unknown name is
      // whatever removeTimeWindow does. The response carries no rows either way.
      callable.getScheduler().removeTimeWindow(((Definition) statement).windowName);

      return new SLResponse();
   }
}
