/*
 * Shared base for the log broadcast commands. The constructor builds a FOR <ComponentName> syntax
 * whose text uses the given operation name and verb, and doInvoke applies one on/off value to the
 * targeted components. A name of all or * reaches every running service and every dataspace. Any
 * other name is tried as a registered service first and then as a dataspace. Services are switched
 * through the service manager, and dataspaces by setting the flag on their logger.
 */
package com.alvitra.runtime.mf.operation.trace;

import com.alvitra.Logger;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.trace.AbstractComponentLogger;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractLogBroadcastOperation extends AbstractTraceOperation<RuntimeContext> {

    AbstractLogBroadcastOperation(final String operationName, final String action) {
        // createDSLSyntax resolves to the trace override, so the syntax carries the trace tag as
        // well as the log tag added below.
        createDSLSyntax(operationName);
        syntax.setAction(operationName);
        syntax.addModifier((AbstractModifier) new Modifier("FOR").addParameter((SyntaxParameter) new ExpressionParameter("ComponentName").setCompletionAdviser(new ComponentCompletionAdviser()).setCompactSyntax("<ComponentName> | all | *")).setSyntaxHintSpace());
        syntax.setDescription(action + " log broadcast for the specified component (Service or Dataspace) in the current node.");
        syntax.setSyntaxDescription("Component name must be in the following format: <ServiceType>.<ServiceName> or <DataspaceName>.\n\n" +
                operationName + " all - " + action + " log broadcast for all components (Services and Dataspaces) in the current node.");
        syntax.setExamples(operationName + " for TestService.Default\n" +
                operationName + " for Dataspace1\n" +
                operationName + " for all\n" +
                operationName + " for *");
        syntax.addTag(OperationTag.log);
    }

    /**
     * Offers completions from the running services, the known dataspaces and the two wildcard
     * words, reading callable through the enclosing operation.
     */
    private class ComponentCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser<RuntimeContext> {
        @Override
        protected List<String> doGetCompletions(final String processedScript, final MFSession session) {
            final List<String> result = new ArrayList<>(AbstractLogBroadcastOperation.this.callable.getServiceManager().listRunningServices());
            result.addAll(AbstractLogBroadcastOperation.this.callable.getDataspaceManager().listDataspaces());
            result.add("all");
            result.add("*");
            return result;
        }
    }

    /**
     * Expects this class's own AbstractDefinition, which hides the trace base's type of the same
     * name. Subclasses therefore override invoke to call this method, because the inherited invoke
     * casts to the other type.
     */
    SLResponse doInvoke(final SLStatement statement, final boolean broadcast) throws Exception {
        final AbstractDefinition definition = (AbstractDefinition) statement;
        // The wildcard test ignores case, so ALL and All also reach every component.
        if (definition.component.equalsIgnoreCase("all") || definition.component.equalsIgnoreCase("*")) {
            for (final String serviceName: callable.getServiceManager().listRunningServices())
                setServiceLogBroadcast(serviceName, broadcast);
            for (final DataspaceComponent dataspace: callable.getDataspaceManager().getDataspaces())
                setDataspaceLogBroadcast(dataspace, broadcast);
        } else {
            // A name that is both a registered service and a dataspace changes only the service. A
            // name that matches neither throws Component not found.
            if (callable.getServiceManager().isServiceRegistered(definition.component))
                setServiceLogBroadcast(definition.component, broadcast);
            else {
                final DataspaceComponent dataspace = callable.getDataspaceManager().lookup(definition.component);
                if (dataspace == null)
                    throw new Exception("Component not found.");
                setDataspaceLogBroadcast(dataspace, broadcast);
            }
        }

        return new SLResponse();
    }

    private void setServiceLogBroadcast(final String serviceName, final boolean broadcast) throws Exception {
        callable.getServiceManager().setServiceLogBroadcast(serviceName, broadcast);
    }

    private void setDataspaceLogBroadcast(final DataspaceComponent dataspace, final boolean broadcast) throws Exception {
        final Logger logger = dataspace.getLogger();
        // A logger that is not an AbstractComponentLogger is left unchanged without any error, so
        // the command still succeeds for that dataspace.
        if (logger instanceof AbstractComponentLogger)
            ((AbstractComponentLogger) logger).setBroadcast(broadcast);
    }

    static class AbstractDefinition extends AbstractSLStatement {
        private String component;

        AbstractDefinition(final String operationName, final String component) {
            super(operationName);
            this.component = component;
        }

        String getComponent() {
            return component;
        }
    }
}
