/*
 * Defines a console command that deletes log event sources from the Log Monitor configuration,
 * addressed by type plus either one name or ALL. The constructor registers a type modifier and a
 * choice between a NAME modifier and the ALL value. Each has completion that reads the current
 * sources from the monitor configuration. convertDslToSl builds a Definition whose name is null
 * when no SourceName was given. invoke either removes every source of that type or verifies and
 * removes a single one.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.log.monitor.LogEventSource;
import com.alvitra.tools.log.monitor.LogMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Removes the specified log event source from configuration of Log Monitor.
 */
class RemoveLogEventSourceOperation extends AbstractLogMonitorOperation
{
    public static final String NAME = "remove log event source";

    RemoveLogEventSourceOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("REMOVE LOG EVENT SOURCE");

        syntax.addModifier(
            new Modifier("type")
                .addParameter(
                    new IdentifierParameter("SourceType").setCompletionAdviser(
                        new AbstractCompletionAdviser<Activator>()
                        {
                            @Override
                            protected List<String> doGetCompletions(String script, MFSession session)
                            {
                                // Starts as an empty sorted set, so any exception below still
                                // returns an empty list. The TreeSet also drops duplicate types,
                                // since several sources can share one type, and sorts the
                                // suggestions.
                                Set<String> sourceTypes = new TreeSet<String>();

                                try
                                {
                                    sourceTypes = getLogMonitor().
                                        getConfiguration().
                                            getSources().
                                                stream().
                                                    map(LogEventSource::getSourceType).
                                                        collect(Collectors.toCollection(TreeSet::new));
                                } catch (Exception ignored){}

                                // Copying the sorted set into a list keeps the suggestions in
                                // alphabetical order.
                                return new ArrayList<String>(sourceTypes);
                            }
                        }
                    )
                )
        );

        // Either a named source or ALL follows the type, e.g. 'type TASK_NODE name Node1' or 'type
        // TASK_NODE all'.
        syntax.addModifier(
            new ChoiceModifier().
                addModifier(
                    new Modifier("NAME").
                        addParameter(
                            new IdentifierParameter("SourceName").setCompletionAdviser(
                                new AbstractCompletionAdviser<Activator>()
                                {
                                    @Override
                                    protected List<String> doGetCompletions(String script, MFSession session)
                                    {
                                        // Stays null unless both keywords are found, which leaves
                                        // the name completion empty.
                                        String sType = null;

                                        // Keywords are searched case-insensitively, the type value keeps its case
                                        String lowerScript = script.toLowerCase();
                                        int start = lowerScript.indexOf("type");
                                        if (start != -1)
                                        {
                                            // start + 5 skips the four letters of 'type' plus one
                                            // space. For 'remove log event source type TASK_NODE
                                            // name N', the text between 'type ' and 'name' is
                                            // 'TASK_NODE ', which trims to 'TASK_NODE'. The cut is
                                            // taken from the original script, so the value keeps
                                            // its case.
                                            int end = lowerScript.indexOf("name");
                                            if (end != -1)
                                                sType = script.substring(start + 5, end).trim();
                                        }

                                        Set<String> sourceNames = new TreeSet<String>();

                                        if (sType != null)
                                        {
                                            try
                                            {
                                                // The typed text passes through convertSourceType
                                                // before being compared with each source's stored
                                                // type. Only sources whose type equals the result
                                                // contribute their names.
                                                String type = convertSourceType(sType);

                                                sourceNames = getLogMonitor().
                                                    getConfiguration().
                                                        getSources().
                                                            stream().
                                                                filter(source -> source.getSourceType().equals(type)).
                                                                    map(LogEventSource::getSourceName).
                                                                        collect(Collectors.toCollection(TreeSet::new));
                                            } catch (Exception ignored) {}
                                        }

                                        return new ArrayList<String>(sourceNames);
                                    }
                                }
                            )
                        )
                )
                .addPossibleValue("ALL")
        );

        syntax.setDescription("Remove the specified log event source from configuration of Log Monitor.");

        syntax.setSyntaxDescription("Parameters:\n\n"
                + "   type   - Type of the source.\n"
                + "   name   - Name of the source.\n"
                + "   all    - Automatically removes all possible sources with the specified source type.\n");

        syntax.setExamples("remove log event source type TASK_NODE name Node1\n" +
                "remove log event source type TASK_NODE all");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStmt) throws ParsingException
    {
        // SourceName is passed as null when the statement has no such parameter, as with the ALL
        // form. The flag records whether ALL was given.
        return new Definition(getSourceType(dslStmt),
            dslStmt.existsParameter("SourceName") ? dslStmt.getParameter("SourceName").getValue() : null,
                dslStmt.existsModifier("ALL"));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        Definition definition = (Definition)sl;

        LogMonitor logMonitor = getLogMonitor();

        // The ALL path calls removeSources for the type without any existence check, so a type
        // with no sources is not rejected here. Only the single-name path raises 'Source not
        // found.'
        if (definition.isAll())
            logMonitor.removeSources(definition.getSourceType());
        else
        {
            // Checking first gives a distinct error for an unknown type and name pair before
            // removeSource is called.
            if (!logMonitor.existsSource(definition.getSourceType(), definition.getSourceName()))
                throw new FabricException("Source not found.");

            logMonitor.removeSource(definition.getSourceType(), definition.getSourceName());
        }

        return new SLResponse();
    }

    /**
     * Holds the parsed type, the optional name and the ALL flag. invoke reads sourceName only when
     * all is false.
     */
    static class Definition extends AbstractSLStatement
    {
        private String sourceType;
        private String sourceName;
        private boolean all;

        Definition(String sourceType, String sourceName, boolean all)
        {
            super(NAME);
            this.sourceType = sourceType;
            this.sourceName = sourceName;
            this.all = all;
        }

        String getSourceType()
        {
            return sourceType;
        }

        String getSourceName()
        {
            return sourceName;
        }

        boolean isAll()
        {
            return all;
        }
    }
}
