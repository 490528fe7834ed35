/*
 * Defines REMOVE CONSUMER <Name>, which removes a named console consumer from the SLANGTool. Name
 * completion offers the names of the tool's current consumers. Parsing stores the name in a
 * Definition. invoke passes that name to removeConsumer and returns an empty response.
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

class RemoveConsumerOperation extends AbstractConsumerOperation
{
    private static final String NAME = "remove consumer";

    public RemoveConsumerOperation()
    {
        createDSLSyntax(NAME);

        syntax
            .setAction("REMOVE CONSUMER")
            .addActionParameter(new IdentifierParameter("Name"));
        syntax.setDescription("Removes the specified console consumer.");
        
        syntax.setExamples(
            "remove consumer Test");
        
        // Registers "list consumers console" as a completion command for this operation.
        syntax.addCompletionCommand("list consumers console");
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Each consumer's name field is appended to the completions list, after any entries
        // already in it.
        completions.addAll(((SLANGTool)callable).getConsumers().stream().map(c -> c.name).collect(Collectors.toList()));
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        // Definition is inherited from AbstractConsumerOperation; it takes the operation name plus
        // the consumer name, which invoke reads back as consumerName.
        Definition statement = new Definition(NAME, dslStatement.<IdentifierParameter>getParameter("Name").getValue());
        return statement;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        ((SLANGTool)this.callable).removeConsumer(((Definition)statement).consumerName);

        // An empty response is returned; any failure from removeConsumer propagates as an
        // exception instead.
        return new SLResponse();
    }
}
