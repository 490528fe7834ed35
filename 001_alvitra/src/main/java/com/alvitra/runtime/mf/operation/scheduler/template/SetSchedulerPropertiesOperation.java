/*
 * Defines the SET SCHEDULER PROPERTIES command. The constructor builds its grammar, and
 * convertDslToSl turns a parsed statement into a Definition that carries the target node choice
 * and the property name/value map. doInvoke passes that node choice to the inherited invoke.
 * invokeLocal is the per-node body: it takes the Scheduler for the session and makes one
 * setParameter call for each entry in the map. Nothing is read back, so the response is always
 * empty.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;

import java.util.Map;

/**
 * SL operation: Sets the specified properties of the Scheduler
 */
public class SetSchedulerPropertiesOperation extends AbstractSchedulerOperation
{
    /**
     * Used both as the DSL syntax name and as the statement name of every Definition built by this
     * class, which keeps the two in step.
     */
    public final static String NAME = "set scheduler properties";

    /**
     * Operation syntax constructor
     */
    public SetSchedulerPropertiesOperation()
    {
        super(true);
        // Must come first, because every syntax call below configures what this call starts for
        // NAME.
        createDSLSyntax(NAME);

        syntax.setAction("SET SCHEDULER PROPERTIES");
        // The label "Properties" must match the name passed to SetParametersModifier.getValue in
        // convertDslToSl, so renaming one without the other breaks the lookup.
        syntax.addModifier((AbstractModifier)new SetParametersModifier("", "Properties").setSyntaxHintSpace());
        // Adds the optional at node / at domain clause, whose parsed value becomes
        // Definition.nodeName.
        syntax.addModifier(new AtNodeOrAtDomainModifier());

        syntax.setDescription("Sets the specified configuration properties of the Scheduler.");
        syntax.setSyntaxDescription("set scheduler properties                     - Sets the specified properties in the current node.\n" +
                                    "set scheduler properties at node <NodeName>  - Sets the specified properties in the specified node.\n" +
                                    "set scheduler properties at domain           - Sets the specified properties in all nodes of the sysplex.\n" +
                                    "\n" +
                                    "The following properties are supported:\n" +
                                    "\n" +
                                    "   advisory.email.subject - Subject of Scheduler Advisory Email.\n" +
                                    "   advisory.email.to      - List of recipients (addresses) of Scheduler Advisory Email.\n" +
                                    "                            Addresses must be separated by semicolons.\n" +
                                    "\n" +
                                    "The properties must be exactly in the format shown above (they are case-sensitive).");
        syntax.setExamples("set scheduler properties (advisory.email.subject = '[@advisoryType] [JOB:@jobName] AlviTra Scheduler Status')\n" +
                           "set scheduler properties (advisory.email.to = 'user1@mail.example;user2@mail.example");
    }

    /**
     * Converts DSLStatement to SLStatement
     * @param statement DSLStatement
     * @return Operation definition
     * @throws ParsingException Parsing error occurred
     */
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The node choice and the property map are both extracted at parse time, so doInvoke and
        // invokeLocal work only from the finished Definition.
        return new Definition(AtNodeOrAtDomainModifier.getValue(statement), SetParametersModifier.getValue(statement, "Properties"));
    }

    /**
     * Invokes operation
     * @param statement Operation definition
     * @param session   Operation session
     * @param timeout   Operation timeout
     * @return Operation result
     * @throws Exception Operation error occurred
     */
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // The node target is unpacked from the Definition here, and the Definition itself is
        // passed on with it unchanged.
        return invoke(((Definition)statement).nodeName, statement, session, timeout, true, false);
    }

    /**
     * Invokes operation locally
     * @param node      Fabric node reference
     * @param statement Operation definition
     * @param session   Operation session
     * @param timeout   Operation timeout
     * @return Operation result
     * @throws Exception Operation error occurred
     */
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception
    {
        // The scheduler is resolved from the session that invokeLocal receives.
        Scheduler scheduler = getScheduler(session);

        // Entries are applied in the map's iteration order, and each key is passed exactly as
        // parsed, which is why the syntax text calls the names case-sensitive. An empty map sets
        // nothing and still returns an empty response. For a list with one entry,
        // advisory.email.subject = 'X', the loop makes exactly one setParameter call with that key
        // and its parsed value.
        for (Map.Entry<String, String> entry : ((Definition)statement).properties.entrySet())
            scheduler.setParameter(entry.getKey(), entry.getValue());

        return new SLResponse();
    }

    // Operation definition
    static class Definition extends AbstractSLStatement
    {
        /**
         * Target from the at node / at domain clause, read by doInvoke.
         */
        private String nodeName;
        /**
         * Property names mapped to their values, taken from the parenthesised list in the command.
         */
        private Map<String, String> properties;

        Definition(String nodeName, Map<String, String> properties)
        {
            super(NAME);
            this.nodeName = nodeName;
            this.properties = properties;
        }
    }
}
