/*
 * Implements list time windows. The command takes no parameters, and doInvoke reads every window
 * from the scheduler into a three-column RowSet of name, start and end.
 */
package com.alvitra.runtime.mf.operation.scheduler;

import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListTimeWindowsOperation extends AbstractSchedulerOperation
{
   public final static String NAME = "list time windows";

   public static class Definition extends AbstractSLStatement
   {
      public Definition()
      {
         super(NAME);
      }
   }


   public ListTimeWindowsOperation()
   {
      createDSLSyntax(NAME);
      syntax.setAction("LIST TIME WINDOWS");

      syntax.setDescription("Returns a list of all time windows in the sysplex.");
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      return new Definition();
   }

   @Override
   protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
   {
      RowSet rs = new RowSet(createResultDescriptor());

      callable.getScheduler().getTimeWindows();

      // Each window becomes one row, with dates passed through formatDate so the output holds text
      // rather than Date values.
      for (TimeWindow tw : callable.getScheduler().getTimeWindows())
         rs.addToRowSet(tw.getName(), formatDate(tw.getStartTime()), formatDate(tw.getEndTime()));

      return new SLResponse(rs);
   }

   /**
    * The column order here must match the argument order of addToRowSet in doInvoke; swapping one
    * without the other mislabels the start and end times. The method is static and
    * package-private, so it needs no instance.
    */
   static RowMetaData createResultDescriptor()
   {
      RowMetaData meta = new RowMetaData();

      addColumn(meta, "Name");
      addColumn(meta, "Start Time");
      addColumn(meta, "End Time");

      return meta;
   }
}
