/*
 * Adds the DESCRIBE METASET command to the describe flow it inherits. It declares an optional
 * Metaset name with completion, supplies help text and examples, adds Task List and Dataspace rows
 * to the general section, and decides which Metaset to describe. A named Metaset is found by the
 * inherited lookup. Without a name, the Metaset attached to the session's Dataspace is used, and
 * that fallback only works in a Dataspace session.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.mf.DataspaceMFSession;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.modifier.Modifier;

/// Describes a Metaset, including:<br>
///<li>
///   - the Task Lists associated with it<br>
///   - the Dataspaces associated with it<br>
///</li>
public class DescribeMetasetOperation extends AbstractDescribeMetasetOperation {

  public static final String  NAME = "describe metaset";

  public DescribeMetasetOperation() {
    super(NAME);
  }

  @Override
  protected void addAction() {
    syntax.setAction("DESCRIBE METASET");
    // The name is optional. Excluding DESCRIPTION and FACETS stops those words from being read as
    // a Metaset name, so a command such as 'describe metaset facets' does not treat 'facets' as
    // the name.
    syntax.addModifier(new Modifier().setSyntaxHintSpace()
                     .addParameter(createMetasetNameParameter()
                                     .setRequired(false)
                                     .addExclusionValues("DESCRIPTION","FACETS")
                                     .setCompactSyntax("<MetasetName>")
                                     .setCompletionAdviser(new AbstractSchedulerOperation.MetasetNameCompletionAdviser()))
                   );
  }

  @Override
  protected String doGetDescription() {
    return "Shows information about the specified Metaset.";
  }

  @Override
  protected String doGetExamples() {
    return "describe metaset Test\n" +
           "describe metaset Test description\n" +
           "describe metaset Test facets";
  }

  @Override
  protected void addOtherGeneralParameters(Scheduler  scheduler, 
                                           Metaset    metaset  ,
                                           RowSet     rowSet   ) {
    // Both values come from inherited helpers that collect what the given Scheduler associates
    // with this Metaset.
    addValues(rowSet,"Task Lists",getAssociatedTaskLists(scheduler,metaset));
    addValues(rowSet,"Dataspaces",getAssociatedDataspaces(scheduler,metaset));
  }

  @Override
  protected Metaset getMetaset(Scheduler                               scheduler  , 
                               AbstractSchedulerOperation.Definition   definition , 
                               MFSession                               session    ) throws Exception {
    // With no name, only a DataspaceMFSession can supply a default. Any other session type gets a
    // ParsingException that states the expected syntax.
    if(!definition.statement.existsParameter("MetasetName")) {
      // Without a name, fall back to the Metaset attached to the session's Dataspace
      if(session instanceof DataspaceMFSession)
        {
        // The cast expects the context entity of a Dataspace session to be an AbstractDataspace. A
        // Dataspace with no Metaset attached raises an Exception instead of returning null.
        AbstractDataspace dataspace = (AbstractDataspace)session.getContext().getEntity();
        Metaset result = dataspace.getMetaset();
        if(result == null) {
          throw new Exception("Metaset not attached.");
        }
        return result;
      }
      else
        throw new ParsingException(getSyntaxErrorMessage("Expected parameter with syntax <MetasetName>, after 'describe metaset'."));
    }
    else {
      // Delegates to the two-argument overload, which resolves the name given in the statement.
      return getMetaset(scheduler,definition);
    }
  }
  
}
