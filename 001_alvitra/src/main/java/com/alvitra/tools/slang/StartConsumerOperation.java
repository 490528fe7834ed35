/*
 * Defines the "start consumer" command. Tab completion offers the names of consumers that are not
 * yet started. convertDslToSl stores the name in the Definition inherited from
 * AbstractConsumerOperation. invoke calls callable.startConsumer, whose boolean result selects the
 * response: a message from SLANGTool.getAsyncConsumerMessage when true, otherwise a
 * PseudoSLResponse.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

/**
 *  DSL: start consumer {@literal <name>}
 */
public class StartConsumerOperation extends AbstractConsumerOperation
{
    private static final String NAME = "start consumer";

    public StartConsumerOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("START CONSUMER").addActionParameter(new IdentifierParameter("Name"));
        syntax.setDescription("Starts the specified console consumer.");
        // Points completion at the command that lists console consumers.
        syntax.addCompletionCommand("list console consumers");
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion sc, MFSession session, List<String> completions)
    {
        // Casts callable to SLANGTool to reach getConsumers, then keeps only consumers with
        // isStarted false and adds their names.
        completions.addAll(((SLANGTool)callable).getConsumers().stream().filter(consumer -> !consumer.isStarted).map(consumer -> consumer.name).collect(Collectors.toList()));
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
        boolean async = callable.startConsumer(((Definition)sl).consumerName);
        // For example, a true result returns the asynchronous-consumer message as the response
        // text.
        return async ? new SLResponse(SLANGTool.getAsyncConsumerMessage()) : new PseudoSLResponse();
    }
}
