/*
 * Implements LIST METASETS, which returns one row per Metaset: node, name, author, creation time,
 * associated Task Lists and associated Dataspaces. doInvoke reads the at node or at domain choice
 * from the wrapped statement and passes it, with the statement, to the inherited invoke.
 * invokeLocal is the per-node override that builds the rows from that node's Scheduler. The column
 * layout lives in createResultDescriptor and has to stay aligned with the values added in
 * invokeLocal.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

/// Lists the Metasets:<br>
///<li>
///   - in the current or the specified node<br>
///   - in all nodes, if requested at domain<br>
///</li>
public class ListMetasetsOperation extends AbstractMetasetOperation {

  public static final String  NAME = "list metasets";

  public ListMetasetsOperation() {
    super(false);
    createDSLSyntax(NAME);
    syntax.setAction("LIST METASETS");
    syntax.addModifier(new AtNodeOrAtDomainModifier());

    syntax.setDescription("Returns a list of Scheduler Metasets in the current node.");
    syntax.setSyntaxDescription("Optional parameters:\n" +
                                "\n"                     +
                                "   at node   - Returns a list of Metasets in the specified node.\n" +
                                "   at domain - Returns a list of Metasets in the sysplex.");
    syntax.setExamples("list metasets\n"              +
                        "list metasets at node Node1\n" +
                        "list metasets at domain");
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement  dslStatement) throws ParsingException {
    return new AbstractSchedulerOperation.Definition(NAME,dslStatement);
  }

  @Override
  protected SLResponse doInvoke(SLStatement statement, 
                                MFSession  session, 
                                long             timeout   ) throws Exception {
    // The cast relies on convertDslToSl having wrapped the parsed statement in a Definition. The
    // modifier value is read from the inner DSL statement.
    return invoke(AtNodeOrAtDomainModifier.getValue(
                    ((AbstractSchedulerOperation.Definition)statement).statement
                  ),
                  statement,session,timeout,true,false);
  }

  @Override
  public SLResponse invokeLocal(FabricNodeReference   nodeReference, 
                                SLStatement           statement  , 
                                AbstractMFSession     session    , 
                                long                  timeout    ) throws Exception {
    Scheduler                             scheduler = getScheduler(session);
    // The result takes its columns from createResultDescriptor, so each add call must supply
    // exactly six values in that column order.
    AbstractDSLOperation.OperationResult  result    = new AbstractDSLOperation.OperationResult(createResultDescriptor());
    // When the Scheduler has no Metasets, no rows are added and the response carries only the
    // column layout.
    for(Metaset metaset : scheduler.getMetasets()) {
      // The Node column is filled from callable.getName(), which tells apart the rows gathered
      // from different nodes. The creation time passes through formatDate before it goes into the
      // row.
      result.add(callable.getName(),
                 metaset.getName(),
                 metaset.getAuthor(),
                 formatDate(metaset.getCreationTime()),
                 getAssociatedTaskLists(scheduler,metaset),
                 getAssociatedDataspaces(scheduler,metaset));
    }
    return result.getResponse();
  }

  /**
   * The column order here must match the argument order of the add call in invokeLocal. Adding or
   * moving a column means changing both places.
   */
  private static RowMetaData createResultDescriptor() {
    RowMetaData result = new RowMetaData();
    addColumn(result,"Node");
    addColumn(result,"Name");
    addColumn(result,"Author");
    addColumn(result,"Created On");
    addColumn(result,"Task Lists");
    addColumn(result,"Dataspaces");
    return result;
  }
  
}
