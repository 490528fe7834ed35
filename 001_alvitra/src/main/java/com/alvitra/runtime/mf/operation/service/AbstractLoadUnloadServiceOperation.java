/*
 * Provides the shared parse, run and completion logic for service load and unload commands,
 * leaving subclasses to supply the verb, the candidate services and the per-service action. The
 * constructor declares one ServiceName parameter that accepts either a type or a type.name pair,
 * with completions drawn from the service manager according to getCompletionState. convertDslToSl
 * turns that parameter into a Definition that is flagged type-only when it has no dot. invoke then
 * does the work on a new thread, streams progress to the session through raiseSLMessage and
 * returns a placeholder response at once.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceManagerException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

abstract class AbstractLoadUnloadServiceOperation extends AbstractServiceOperation {

    public AbstractLoadUnloadServiceOperation(String operationName) {
        createDSLSyntax(operationName);
        
        // getCompletionState is called here, inside the superclass constructor and before any
        // subclass field initializers have run, so implementations should return a constant rather
        // than read their own fields.
        syntax.setAction(operationName)
            .addActionParameter((SyntaxParameter<?>) new IdentifierParameter("ServiceName")
            .setCompactSyntax("<ServiceType>[.<ServiceName>]")
            .setCompletionAdviser(new ServiceCompletionAdviser(getCompletionState())));        
    }

    protected abstract ServiceState getCompletionState();
    
    //----------------------------------------------------------------------------------------------
    protected class ServiceCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser<RuntimeContext> {
                
        /**
         * Chooses which names are offered: NOT_LOADED offers registered services that are not
         * loaded, and any other state offers the loaded ones.
         */
        private ServiceState state;
        
        ServiceCompletionAdviser(ServiceState state) {
            this.state = state;
        }
        
        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            Set<String> services = new TreeSet<String>();
            if (state == ServiceState.NOT_LOADED) {
                List<String> registered = ((RuntimeContext) AbstractLoadUnloadServiceOperation.this.callable).getServiceManager().listRegisteredServices();
                registered.removeAll(((RuntimeContext) AbstractLoadUnloadServiceOperation.this.callable).getServiceManager().listLoadedServices());
                services.addAll(registered);
            } else {
                services.addAll(((RuntimeContext) AbstractLoadUnloadServiceOperation.this.callable).getServiceManager().listLoadedServices());
            }
            // The TreeSet has already sorted the full names and dropped duplicates; the returned
            // list puts each distinct type prefix first, then every full name, so loaded A.x, A.y
            // and B.z give [A, B, A.x, A.y, B.z] and both argument forms can be completed.
            List<String> result = services.stream().map(name -> name.substring(0, name.indexOf("."))).distinct().sorted().collect(Collectors.toList());
            result.addAll(services);
            return result;
        }
    }    
    
    //----------------------------------------------------------------------------------------------
    /**
     * Specifies load/unload service operations definition
     */
    protected static class Definition extends ManifestDefinition {
        
        /**
         * Set when the argument named only a service type, so invoke acts on every matching name
         * from getServices instead of a single service.
         */
        boolean typeOnly = false;
        
        protected Definition(String operationName, String serviceName) {
            super(operationName, serviceName);
        }
        
        protected void setTypeOnly(boolean typeOnly) {
            this.typeOnly = typeOnly;
        }       
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        Definition definition = new Definition(getName(), dslStatement.getParameter("ServiceName").getValue());
        List<String> tokens = StringUtils.split(definition.serviceName, ".");
        // For example 'Web' gives one token and becomes type-only, 'Web.Main' gives two tokens and
        // names one service, and 'Web.Main.Extra' is rejected.
        if (tokens.size() > 2) {
            throw new ParsingException(getSyntaxErrorMessage("Parameter has too many parts."));
        }
        if (tokens.size() == 1) {
            definition.setTypeOnly(true);
        }
        return definition;
    }
    
    @Override
    public SLResponse invoke(SLStatement slStatement, final MFSession session, long timeout) throws Exception {
        final Definition def = (Definition) slStatement;
        // The work runs on a separate thread and this method returns a PseudoSLResponse straight
        // away, so results and errors reach the caller only as messages raised on the session, not
        // through the return value or a thrown exception.
        FabricThreadManager.getInstance().createThread("FSYS:Activator.Upgrade", "Upgrades the software.",
            () -> {
                ServiceManager serviceManager = ((RuntimeContext) callable).getServiceManager();
                if (def.typeOnly) {
                    List<String> serviceCanidates = getServices(serviceManager);
                    for (String serviceName : serviceCanidates) {
                        // Matching on the type plus a dot keeps type 'Web' from also picking up
                        // services of a type such as 'WebAdmin'.
                        if (serviceName.startsWith(def.getServiceName() + ".")) {
                            try {
                                doOperation(serviceManager, serviceName, session);
                            } catch (Throwable th) {
                                raiseSLMessageError(th, session);
                            }
                        }
                    }
                } else {
                    doOperation(serviceManager, def.getServiceName(), session);
                }
                // Raised once after the work, including when a type matched no services.
                raiseSLMessage(null, session);
            }
        ).start();
        return new PseudoSLResponse();
    }    
    
    protected abstract List<String> getServices(ServiceManager serviceManager);
    
    /**
     * Writes the verb and service name, then ' OK' on success; an Exception from the subclass
     * action is reported to the session instead of being rethrown, so it does not stop a type-wide
     * run.
     */
    protected void doOperation(ServiceManager serviceManager, String serviceName, MFSession session) {
        raiseSLMessage("\n" + getOperationName() + " service " + serviceName + "...", session);
        try {
            doOperation(serviceManager, serviceName);
            raiseSLMessage(" OK\n", session);
        } catch (Exception e) {
            raiseSLMessageError(e, session);
        } 
    }   
    
    protected abstract String getOperationName();
    protected abstract void doOperation(ServiceManager serviceManager, String name) throws ServiceManagerException;
    
}
