/*
 * Implements recover scheduler, a command without parameters whose doInvoke calls the inherited
 * recoverScheduler and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class RecoverSchedulerOperation extends AbstractSchedulerOperation
{
   public final static String NAME = "recover scheduler";

   public RecoverSchedulerOperation()
   {
      createDSLSyntax(NAME);
      syntax.setAction("RECOVER SCHEDULER");

      syntax.setDescription("Tries to recover the Scheduler.");
   }

   @Override
   public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
   {
      return new Definition(NAME, statement);
   }

   /**
    * Left empty, as in describe scheduler, so the inherited readiness check does nothing for this
    * command.
    */
   @Override
   protected void checkSchedulerReady() throws Exception
   {
      // no ready check
   }

   @Override
   protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
   {
      // Any exception from recoverScheduler propagates out of doInvoke, so success is signalled
      // only by the empty SLResponse.
      recoverScheduler();

      return new SLResponse();
   }
}
