/*
 * Describes the metaset instance attached to a task list, using the syntax "DESCRIBE METASET
 * INSTANCE FOR <task list>". It reuses the base class's description, facets and general output,
 * and resolves the metaset with lookupMetasetInstance on the given task list name.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.modifier.Modifier;

public class DescribeMetasetInstanceOperation extends AbstractDescribeMetasetOperation
{
    public static final String NAME = "describe metaset instance";
    
    public DescribeMetasetInstanceOperation()
    {
        super(NAME);
    }

    protected void addAction()
    {
        syntax.setAction("DESCRIBE METASET INSTANCE");
        // DESCRIPTION and FACETS are excluded as task list names so that they remain available as
        // the optional modifiers, as in "describe metaset instance for TestList facets".
        syntax.addModifier(new Modifier("FOR").setSyntaxHintSpace()
            .addParameter(createTaskListNameParameterWithAdviser().addExclusionValues(
                "DESCRIPTION", "FACETS")));
    }

    protected String doGetDescription()
    {
        return "Shows information about the Metaset instance associated with the specified Task List.";
    }
    
    protected String doGetExamples()
    {
        return
            "describe metaset instance for TestList\n" +
            "describe metaset instance for TestList description\n" +
            "describe metaset instance for TestList facets";
    }
    
    @Override
    protected Metaset getMetaset(Scheduler scheduler, Definition def, MFSession session)
        throws Exception
    {
        // The task list name is read from the statement, and the metaset returned is the instance
        // linked to that task list.
        return lookupMetasetInstance(scheduler, getTaskListName(def));
    }
}
