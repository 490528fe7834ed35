/*
 * Defines the "stop consumer" command, the counterpart of start consumer. Completion offers only
 * started consumers, convertDslToSl stores the name in the inherited Definition, and invoke calls
 * callable.stopConsumer and returns an empty SLResponse.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

/**
 *  DSL: stop consumer {@literal <name>}
 */
public class StopConsumerOperation extends AbstractConsumerOperation
{
    private static final String NAME = "stop consumer";

    public StopConsumerOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("STOP CONSUMER").addActionParameter(new IdentifierParameter("Name"));
        syntax.setDescription("Stops the specified console consumer.");
        // Points completion at the command that lists console consumers.
        syntax.addCompletionCommand("list console consumers");
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion sc, MFSession session, List<String> completions)
    {
        // The filter is the opposite of StartConsumerOperation's: only consumers with isStarted
        // true are offered.
        completions.addAll(((SLANGTool)callable).getConsumers().stream().filter(consumer -> consumer.isStarted).map(consumer -> consumer.name).collect(Collectors.toList()));
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        // Builds the inherited Definition from the command name and the Name identifier.
        return new Definition(NAME, dsl.getParameter("Name").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession ms, long timeout) throws Exception
    {
        // Any result of stopConsumer is not used here; the response is a plain SLResponse.
        callable.stopConsumer(((Definition)sl).consumerName);
        return new SLResponse();
    }
}
