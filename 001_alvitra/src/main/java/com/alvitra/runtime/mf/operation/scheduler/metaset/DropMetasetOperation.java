/*
 * Implements DROP METASET. The constructor builds the command syntax, help text and example.
 * convertDslToSl wraps the parsed statement in a scheduler Definition. doInvoke unwraps that
 * Definition to read the Metaset name, checks that the Metaset exists and drops it from the
 * session's Scheduler.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/// Drops the specified Metaset.
public class DropMetasetOperation extends AbstractMetasetOperation {

  public static final String  NAME = "drop metaset";

  public DropMetasetOperation() {
    super(true);
    createDSLSyntax(NAME);
    addAction("DROP METASET",true);

    syntax.setDescription("Drops a specified Scheduler Metaset.");
    syntax.setExamples("drop metaset Test");
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement  dslStatement) throws ParsingException {
    return new AbstractSchedulerOperation.Definition(NAME,dslStatement);
  }

  @Override
  protected SLResponse doInvoke(SLStatement       statement, 
                                MFSession  session, 
                                long              timeout   ) throws Exception {
    Scheduler       scheduler        = getScheduler(session);
    String          metasetName      = getMetasetName(((AbstractSchedulerOperation.Definition)statement).statement);
    // An unknown name fails here with 'Metaset not found.', so that case is reported before
    // dropMetaset is called.
    if(!scheduler.existsMetaset(metasetName)) {
      throw new Exception("Metaset not found.");
    }
    getScheduler(session).dropMetaset(metasetName);
    return new SLResponse();
  }
      
}
