package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.DescribedNamedObject;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.slex.MFSession;

/**
 * SL operation: alters the specified task trigger
 */
public class AlterTaskTriggerOperation extends AbstractAlterCreateTriggerOperation
{
    public final static String NAME = "alter task trigger";

    /**
     * Operation syntax constructor
     */
    public AlterTaskTriggerOperation()
    {
        super(NAME);

        syntax.setDescription("Alters the specified task trigger.\n" +
                              "Trigger must be disabled before modifying.");
        syntax.setExamples("alter task trigger Test as { sys.query('list threads'); } enable\n" +
                           "alter task trigger Test on TestList.* enable");
    }

    /**
     * Sets operation action
     */
    protected void setAction()
    {
        setAction("ALTER", false);
    }

    /**
     * Adds script modifier
     */
    protected void addScriptModifier()
    {
        // false is passed to the script modifier here; CREATE passes true.
        addScriptModifier(false);
    }

    /**
     * Returns 'like' clause description
     * @return Like description
     */
    protected String getLikeDescription()
    {
        // Returns an empty string so ALTER shows no LIKE clause in its help, since it changes an
        // existing trigger.
        return "";
    }

    /**
     * Returns existing task trigger object
     * @param definition Operation definition
     * @param session    Client session
     * @return Task trigger object
     * @throws Exception Operation error occurred
     */
    protected EventTaskTrigger getTrigger(Definition definition, MFSession session) throws Exception
    {
        // Looks up an existing trigger by the name in the statement; it does not create one.
        return getTrigger(definition.statement);
    }

    /**
     * Sets trigger name
     * @param trigger    Trigger object
     * @param definition Operation definition
     * @throws Exception Operation error occurred
     */
    protected void setName(EventTaskTrigger trigger, Definition definition) throws Exception
    {
        // Casts so the call reaches the base-class setName overload instead of calling itself
        // again.
        setName((DescribedNamedObject)trigger, (AbstractSchedulerOperation.Definition)definition);
    }
}
