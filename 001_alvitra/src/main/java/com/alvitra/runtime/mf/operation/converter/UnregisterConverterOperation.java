/*
 * Implements "unregister converter", which removes a converter plugin from the node's plugin
 * manager by name. Name completion draws on the same sorted list of registered plugins that list
 * converters shows, so users pick from existing names.
 */
package com.alvitra.runtime.mf.operation.converter;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

public class UnregisterConverterOperation extends AbstractConverterOperation {

    public static final String NAME = "unregister converter";

    public UnregisterConverterOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("UNREGISTER CONVERTER")
                .addActionParameter(new IdentifierParameter("ConverterName"));
        syntax.setDescription("Unregisters the specified converter.");
        syntax.setExamples("unregister converter ConnStateToEmail");
        syntax.addCompletionCommand(ListConvertersOperation.NAME);
        setPreserveCompletionOrder();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(dslStatement.getParameter("ConverterName").getValue());
    }

    @Override
    protected void doFillCompletionsList(
            DSLStatementSyntax.DSLStatementCompletion completion,
            MFSession session,
            List<String> candidates) {

        // Uses the same case-sensitive natural String sort as the describe command, so candidates
        // appear in the same order.
        candidates.addAll(callable.getConverterPluginManager().listConverterPlugins().stream()
                .sorted()
                .collect(Collectors.toList()));
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeoutMillis) throws Exception {
        Definition def = (Definition) definition;
        // The name is passed straight through with no lookup first, so unregisterConverterPlugin
        // alone decides what happens for an unknown name. This method returns an empty response
        // once that call returns.
        callable.getConverterPluginManager().unregisterConverterPlugin(def.getConverterName());
        return new SLResponse();
    }

    public static class Definition extends AbstractSLStatement {
        String converterName;

        public Definition(String converterName) {
            super(NAME);
            this.converterName = converterName;
        }

        public String getConverterName() {
            return converterName;
        }
    }
}
