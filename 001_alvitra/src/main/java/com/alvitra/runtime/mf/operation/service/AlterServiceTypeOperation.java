/*
 * Implements ALTER SERVICE TYPE, which edits the stored prototype configuration of a service type.
 * convertDslToSl only wraps the parsed DSLStatement, and invoke reads that statement directly.
 * invoke loads the prototype's ServiceConfigurationObject, applies the common create/alter
 * options, removes and then adds properties and handlers, and saves the result to the repository.
 * Completions offer the types that currently have a prototype.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;

import java.util.List;

public class AlterServiceTypeOperation extends AbstractServiceTypeOperation {

    public static final String NAME = "alter service type";

    public AlterServiceTypeOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER SERVICE TYPE")
                .addActionParameter(new IdentifierParameter("ServiceType"));
        appendCreateAlterServiceCommonParameters(syntax);
        // Made optional here so that altering a prototype need not repeat its class.
        syntax.getModifier("CLASS")
                .setRequired(false);
        syntax.addModifier(createRemovePropertySyntax());
        syntax.addModifier(ServicePropertiesSyntax.createServicePropertiesAlterSyntax(true));
        syntax.addModifier(createRemoveHandlerSyntax());
        syntax.addModifier(ServiceHandlersSyntax.createServiceHandlersAlterSyntax());

        syntax.setDescription("Modifies a service prototype.");
        syntax.addCompletionCommand("list services");
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        getServicesPrototypes(completions);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // No values are checked here; a bad value in the statement only shows up when invoke reads
        // it.
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        DSLStatement statement = ((Definition) definition).statement;
        String serviceType = statement.getParameter("ServiceType").getValue();

        // The prototype is stored as the service named 'prototype' under its type, the same
        // convention getServicesPrototypes relies on.
        if (!ServiceConfigurationFactory.existsConfigurationObject("prototype", serviceType)) {
            throw new Exception("Service prototype does not exist.");
        }

        ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(callable, "prototype", serviceType, false);
        // Removals run before additions, so a property that is both removed and set in one
        // statement ends up set. Any exception from these steps ends invoke before
        // saveServiceConfiguration is reached.
        parseCreateAlterServiceCommonParameters(sco, statement);
        parseRemoveProperty(sco, statement);
        ServicePropertiesSyntax.parseServiceProperties(sco, statement);
        parseRemoveHandler(sco, statement);
        ServiceHandlersSyntax.parseServiceHandlers(sco, statement);

        callable.getRepositoryAccessor().saveServiceConfiguration(sco);

        return new SLResponse();
    }

    private AbstractModifier<?> createRemovePropertySyntax() {
        return createNamesListSyntax("REMOVE PROPERTY", "propertyName");
    }

    private void parseRemoveProperty(final ServiceConfigurationObject sco, DSLStatement statement) throws Exception {
        parseServicePropertyNames("propertyName", statement,
                new NameObserver() {
                    @Override
                    public void onName(String name) throws Exception {
                        sco.removeProperty(name);
                    }
                });
    }

    private AbstractModifier<?> createRemoveHandlerSyntax() {
        return createNamesListSyntax("REMOVE HANDLER", "handlerName");
    }

    private void parseRemoveHandler(final ServiceConfigurationObject sco, DSLStatement statement) throws Exception {
        parseServicePropertyNames("handlerName", statement,
                new NameObserver() {
                    @Override
                    public void onName(String name) throws Exception {
                        sco.removeEventHandler(name);
                    }
                });
    }

    /**
     * Builds an optional block modifier keyed elementName + 'Block', whose repeatable lines, keyed
     * elementName + 'line', each carry one identifier named elementName; for 'propertyName' the
     * block is 'propertyNameBlock' and the compact form reads '[remove property(<propertyName>,
     * ...)]'.
     */
    private AbstractModifier<?> createNamesListSyntax(String token, String elementName) throws RuntimeException {
        return (AbstractModifier<?>) new BlockModifier(token, elementName + "Block")
                .setSyntaxHint(new SyntaxHint(" ", true))
                .setRequired(false)
                .addModifier(new RepeatableModifier(elementName + "line")
                .addParameter(new IdentifierParameter(elementName)))
                .setCompactSyntax("[" + token.toLowerCase() + "(<" + elementName + ">, ...)]");
    }

    /**
     * Must use the same keys as createNamesListSyntax; when no block is present the observer is
     * never called, otherwise it is called once per line in order.
     */
    private void parseServicePropertyNames(String elementName, DSLStatement statement, NameObserver observer) throws Exception {
        if (statement.getBlock(elementName + "Block").isPresent()) {
            StatementBlockValue block = statement.getBlock(elementName + "Block");
            for (int i = 0; i < block.getLinesCount(); i++) {
                observer.onName(block.getLineByIndex(i).getParameter(elementName).getValue());
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public interface NameObserver {

        public void onName(String name) throws Exception;
    }

    /**
     * Carries the raw DSLStatement from parsing to invoke under the operation name.
     */
    public static class Definition extends AbstractSLStatement {

        DSLStatement statement;

        Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }
    }

}
