/*
 * Defines a console command that deletes one external Log Event source type from the Log Monitor
 * configuration. The constructor builds the command syntax. Its single SourceType argument offers
 * the currently configured external types as completions. convertDslToSl packs the typed value
 * into a Definition, and invoke checks that the type exists before asking the Log Monitor to
 * remove it.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.log.monitor.LogMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the specified external source type from configuration.
 */
class RemoveExternalLogEventTypeOperation extends AbstractLogMonitorOperation
{
    public static final String NAME = "remove external log event type";

    RemoveExternalLogEventTypeOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("REMOVE EXTERNAL LOG EVENT TYPE");

        syntax.addActionParameter(
            new IdentifierParameter("SourceType").setCompletionAdviser(
                new AbstractCompletionAdviser<Activator>()
                {
                    @Override
                    protected List<String> doGetCompletions(String script, MFSession session)
                    {
                        // A FabricException while reading the configuration yields an empty
                        // completion list instead of escaping from the completion request.
                        try
                        {
                            return getLogMonitor().getConfiguration().getExternalSourceTypes();
                        } catch (FabricException e)
                        {
                            return new ArrayList<String>();
                        }
                    }
                }
            )
        );

        syntax.setDescription("Removes the specified external Log Event source type from the configuration of Log Monitor.\n" +
                "Source types are case-sensitive.");

        syntax.setExamples("remove external log event type TestType");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStmt) throws ParsingException
    {
        // The raw SourceType text is kept exactly as typed, and types are case-sensitive, so
        // 'testtype' and 'TestType' name different entries.
        return new Definition(dslStmt.getParameter("SourceType").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        Definition definition = (Definition)sl;

        LogMonitor logMonitor = getLogMonitor();

        // The existence check comes first, so an unknown type fails with 'Source type not found.'
        // and removeExternalSourceType is only called for a type the monitor reports as present.
        if (!logMonitor.existsExternalSourceType(definition.getType()))
            throw new FabricException("Source type not found.");

        logMonitor.removeExternalSourceType(definition.getType());

        return new SLResponse();
    }

    /**
     * Carries the parsed source type from convertDslToSl to invoke.
     */
    static class Definition extends AbstractSLStatement
    {
        private String type;

        Definition(String type)
        {
            super(NAME);
            this.type = type;
        }

        public String getType()
        {
            return type;
        }
    }
}
