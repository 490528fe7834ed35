/*
 * Processes management DSL requests for a service component by combining service-level providers
 * with the base processor held by the lexicon manager. The base provider is a ServiceDSLProvider
 * built for the owner's callable. The system provider is kept in a field so that custom providers
 * can also be added to it. Requests this processor cannot serve are retried on the base processor,
 * and completion also draws on that processor.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.ds.trigger.event.SysFunctionUnit;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.dsl.CustomServiceDSLProvider;
import com.alvitra.sef.service.dsl.ServiceSystemDSLProvider;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.util.List;
import java.util.Set;

/**
 * Lexicon processor for services.
 */
class ServiceLexiconProcessor extends AbstractLexiconProcessor<ServiceContext> {

    /**
     * Service system DSL provider.
     */
    private ServiceSystemDSLProvider serviceSystemDSLProvider;

    /**
     * Constructor.
     * @param context a runtime context.
     * @param owner a component itself.
     */
    ServiceLexiconProcessor(RuntimeContext context, DSLComponent<ServiceContext> owner) {
        // Only the lexicon manager taken from the runtime context reaches the base class; the
        // context itself is not stored here.
        super(context.getLexiconManager(), owner);
    }

    @Override
    protected DSLProvider createBaseProvider(DSLComponent<ServiceContext> owner) {
        return new ServiceDSLProvider(owner.getCallable());
    }

    @Override
    protected DSLProvider createSystemProvider() {
        // Kept in the field because registerCustomProvider needs it; that method throws
        // NullPointerException if called before this one has run.
        serviceSystemDSLProvider = new ServiceSystemDSLProvider(this, manager.getBaseProcessor());
        return serviceSystemDSLProvider;
    }

    /**
     * Registers a custom DSL provider.
     * @param provider a DSL provider.
     */
    public void registerCustomProvider(AbstractDSLProvider provider) {
        // The provider is both registered with this processor and added to the system provider, so
        // both hold it.
        registerProvider(provider);
        serviceSystemDSLProvider.addCustomDSLProvider(provider);
    }

    @Override
    protected void fillDefaultOperations(
            Set<String> opeartions,
            MFSession session,
            String opPrefix,
            boolean showInternal
    ) {
        // Only providers registered under the system context key are read; when there are none,
        // the set is left unchanged.
        List<DSLProvider> dslProviders = providersByContext.get("SYSTEM$CONTEXT");
        if (dslProviders != null) {
            // Custom and user-defined providers are skipped; with showInternal every operation
            // matching the prefix is added, otherwise only those visible to the session.
            dslProviders.stream()
                    .filter(provider -> !(provider instanceof CustomServiceDSLProvider ||
                            provider instanceof UserDefinedServiceDSLProvider))
                    .forEach(provider -> opeartions.addAll(
                            showInternal ?
                                    provider.listOperations(opPrefix) :
                                    provider.listVisibleOperations(session, opPrefix)
                    ));
        }
    }

    @Override
    public SLResponse invoke(String operation, MFSession session, long timeout) throws Exception {
        try {
            SLResponse response = super.invoke(operation, session, timeout);
            // Operations unsupported here are retried by the base processor.
            if (response.getException() instanceof UnsupportedRequestException) {
                // A response that carries UnsupportedRequestException is turned into a throw, so
                // it reaches the same fallback as one thrown directly by super.invoke.
                throw (UnsupportedRequestException) response.getException();
            }
            return response;
        } catch (UnsupportedRequestException e) {
            // Records this processor for the session unless one is already set, before handing the
            // request to the base processor; the finally block resets it even if the fallback
            // throws.
            SysFunctionUnit.AbstractGetQueryEntry.setLexiconProcessorIfNotSet(this, session);
            try {
                SLResponse response = manager.getBaseProcessor().invoke(operation, session, timeout);
                if (response.getException() instanceof UnsupportedRequestException) {
                    // If the base processor cannot handle the operation either, the first
                    // exception is rethrown instead of returning the fallback response.
                    throw e;
                }
                return response;
            } finally {
                SysFunctionUnit.AbstractGetQueryEntry.resetServiceLexiconProcessor();
            }
        }
    }

    @Override
    public DSLCompletion completeDsl(String dsl, final MFSession session) {
        // This processor's own completion is computed first and passed, together with the base
        // processor, to completeRuntimeDsl, whose result is returned.
        return completeRuntimeDsl(dsl, session, manager.getBaseProcessor(), super.completeDsl(dsl, session));
    }

}
