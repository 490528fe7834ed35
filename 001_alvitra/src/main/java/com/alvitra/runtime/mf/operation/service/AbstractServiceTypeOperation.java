/*
 * Shared syntax and parsing for creating and altering service prototypes, plus a helper that lists
 * which service types have a prototype. appendCreateAlterServiceCommonParameters declares the
 * modifiers, and parseCreateAlterServiceCommonParameters reads the same parameter and modifier
 * names back into a ServiceConfigurationObject, so the two must be changed together.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.Trace;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.List;

abstract class AbstractServiceTypeOperation extends AbstractServiceOperation {
    
    public AbstractServiceTypeOperation() {
    }    
    
    protected void appendCreateAlterServiceCommonParameters(DSLStatementSyntax syntax) {
        // CLASS is the only modifier here not marked optional; AlterServiceTypeOperation makes it
        // optional after calling this method.
        syntax.addModifier(new Modifier("CLASS")
            .addParameter(new IdentifierParameter("ServiceClass"))
            .setSyntaxHint(new SyntaxHint(" ", false)));
        syntax.addModifier(new Modifier("INVOKE_MODE")
            .addParameter(new EnumParameter("InvokeMode", InvokeMode.class))
            .setRequired(false)
            .setSyntaxHint(new SyntaxHint(" ", true)));
        syntax.addModifier(new Modifier("DESCRIPTION")
            .addParameter(new StringParameter("Description"))
            .setRequired(false)
            .setSyntaxHint(new SyntaxHint(" ", true)));
        syntax.addModifier(new Modifier("DISPLAY_NAME")
            .addParameter(new StringParameter("DisplayName"))
            .setRequired(false)
            .setSyntaxHint(new SyntaxHint(" ", true)));
        syntax.addModifier(new Modifier("EIM")
            .addParameter(new IdentifierParameter("EimPlugin"))
            .setRequired(false)
            .setSyntaxHint(new SyntaxHint(" ", true)));
        syntax.addModifier(new Modifier("INTERRUPTABLE")
            .setRequired(false)
            .setSyntaxHint(new SyntaxHint(" ", true)));
        syntax.addModifier(new Modifier("DAEMON")
            .setRequired(false)
            .setSyntaxHint(new SyntaxHint(" ", true)));
        syntax.addModifier(new Modifier("EVENT SCOPE")
            .addParameter(new EnumParameter("EventScope", EventScope.class))
            .setRequired(false)
            .setSyntaxHint(new SyntaxHint(" ", true)));
    }
    
    /**
     * A setting whose parameter is absent keeps its current value, which lets an alter statement
     * change only what it names.
     */
    protected void parseCreateAlterServiceCommonParameters(ServiceConfigurationObject sco, DSLStatement statement) throws Exception {
        if (statement.getParameter("ServiceClass").isPresent()) {
            sco.setServiceClassName(statement.getParameter("ServiceClass").getValue());
        }
        if (statement.getParameter("InvokeMode").isPresent()) {
            // Upper-casing before valueOf lets the constant be typed in any case; a value matching
            // no InvokeMode constant makes valueOf throw IllegalArgumentException, which leaves
            // this method.
            sco.setInvokeMode(InvokeMode.valueOf(statement.getParameter("InvokeMode").getValue().toUpperCase()));
        }
        if (statement.getParameter("Description").isPresent()) {
            sco.setServiceDescription(statement.getParameter("Description").getValue());
        }
        if (statement.getParameter("DisplayName").isPresent()) {
            sco.setServiceDisplayName(statement.getParameter("DisplayName").getValue());
        }
        if (statement.getParameter("EimPlugin").isPresent()) {
            sco.setEIMPluginName(statement.getParameter("EimPlugin").getValue());
        }
        // Unlike the parameters above, both flags are always assigned: leaving out INTERRUPTABLE
        // or DAEMON sets the flag to false, including when an existing prototype is altered.
        sco.setInterruptableService(statement.getModifier("INTERRUPTABLE").isPresent());
        sco.setDaemonService(statement.getModifier("DAEMON").isPresent());
        if (statement.getParameter("EventScope").isPresent()) {
            sco.setEventScope(EventScope.valueOf(statement.getParameter("EventScope").getValue().toUpperCase()));
        }
    }
  
    /**
     * Appends to the caller's list each service type whose repository entries include a name equal
     * to 'prototype' ignoring case, once for each such entry.
     */
    protected void getServicesPrototypes(List<String> services) {
        RepositoryAccessor repositoryAccessor = callable.getRepositoryAccessor();
        try {
            for (String type : repositoryAccessor.listServiceTypes()) {
                for (String name : repositoryAccessor.listServicesByType(type)) {
                    if (name.equalsIgnoreCase("prototype")) {
                        services.add(type);
                    }
                }
            }
        } catch (Exception e) {
            // A repository failure is logged and swallowed, so the list keeps whatever types were
            // added before the error.
            Trace.logException(this, e, true);
        }
    }    
}
