/*
 * Handles "alter web property SET name = value". It sets a single API-key default property through
 * the defaults service. While the name is being typed, completion suggests the property names that
 * service lists. convertDslToSl takes the name and value from the first line of the SET block, and
 * invoke writes them after the session has been authorized.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;

public class AlterWebPropertyOperation extends AbstractWebOperation {

    public static final String NAME = "alter web property";

    public AlterWebPropertyOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("ALTER WEB PROPERTY");
        syntax.addModifier(createPropertyBlockModifier());
        syntax.setDescription("Sets web property values.");
    }

    private BlockModifier createPropertyBlockModifier() {
        // The name parameter gets an adviser that lists the known property names; matching is
        // case-sensitive.
        ExpressionParameter nameParameter = new ExpressionParameter("name");
        nameParameter.setCompletionAdviser(new PropertyNameAdviser());
        // Each line of the block is parsed as name, an "=" token and an integer value.
        return new BlockModifier("SET", "propertyBlockModifier")
            .addModifier(
                new CompoundModifier("propertyCompoundModifier")
                    .addParameter(nameParameter)
                    .addModifier(new Modifier("=", "equals"))
                    .addParameter(new IntegerParameter("value"))
            )
            .setSyntaxHint(SyntaxHint.SPACE);
    }

    private class PropertyNameAdviser implements CompletionAdviser<ServiceContext> {

        @Override
        public List<String> getCompletions(String script, String processedScript, ServiceContext callable, MFSession session) {
            // Each completion request goes through getHTTPAuthenticationManager, so the session is
            // authorized before names are listed; the names are copied into a new list.
            return new ArrayList<>(getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApiKeyDefaultsService().listProperties());
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Only line index 0 of the SET block is read, so any later lines have no effect.
        StatementValueList line = statement.getBlock("propertyBlockModifier").getLineByIndex(0);
        // The value is parsed as an integer parameter but is passed on as its string form.
        return new AlterWebPropertyOperation.Definition(line.getParameter("name").getValue(), line.getParameter("value").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;

        getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApiKeyDefaultsService()
                .setPropertyValue(definition.propertyName, definition.propertyValue);

        return new SLResponse();
    }

    /**
     * Package-private holder for the property name and value that invoke reads directly.
     */
    static class Definition extends AbstractSLStatement {

        String propertyName;
        String propertyValue;

        Definition(String propertyName, String propertyValue) {
            super(NAME);
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }
    }
}
