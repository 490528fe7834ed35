/*
 * Runs runtime DSL queries, and when the runtime DSL reports an unsupported request, compiles and
 * executes the query on the session's dataspace statement engine instead. Building the base
 * provider records a RuntimeDSLProvider in runtimeProvider, and the exportable-operation methods
 * delegate to it. The foreign-operation methods delegate to DataspaceLexiconProcessor's runtime
 * lookups. Completion merges runtime completions with dataspace operation metadata and the
 * dataspace session's own completions. A nested help operation returns runtime help responses and
 * rejects dataspace operations that are not available in Runtime.
 */
package com.alvitra.runtime;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.mf.DataspaceLexiconProcessor;
import com.alvitra.ds.mf.DataspaceSLOperation;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.event.SysFunctionUnit;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dispatcher.AbstractRuntimeServiceMFSession;
import com.alvitra.sef.dispatcher.ServiceMFSession;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.system.SystemDSLProvider;
import com.alvitra.slex.system.SystemHelpOperation;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;

import java.util.Set;

/**
 * Runtime DSL engine.
 */

public class RuntimeLexiconProcessor extends AbstractLexiconProcessor<RuntimeContext> {

    /**
     * Assigned only by createRuntimeProvider; every getExportable/listExportable method
     * dereferences it, so they rely on that factory having run.
     */
    protected RuntimeDSLProvider runtimeProvider;

    /**
     * Constructor.
     *
     * @param context Runtime context.
     */
    public RuntimeLexiconProcessor(RuntimeContext context) {
        // The lexicon manager is taken from the same context that is passed as the processor's
        // context.
        super(context.getLexiconManager(), context);
    }

    @Override
    protected DSLProvider createBaseProvider(DSLComponent<RuntimeContext> owner) {
        // Subclasses customise createRuntimeProvider; an override that does not call super leaves
        // runtimeProvider unassigned.
        return createRuntimeProvider(owner);
    }

    protected DSLProvider createRuntimeProvider(DSLComponent<RuntimeContext> owner) {
        // The isMnode flag is fixed when the provider is built, so a subclass's override of
        // isMnode takes effect here.
        runtimeProvider = new RuntimeDSLProvider(owner.getCallable(), isMnode());
        return runtimeProvider;
    }

    @Override
    protected DSLProvider createSystemProvider() {
        // Anonymous provider whose only change is the help operation, so help output uses
        // RuntimeHelpSLResponse and dataspace-only operations are refused.
        return new SystemDSLProvider(this) {
            @Override
            protected SystemHelpOperation createHelpOperation() {
                return new RuntimeSystemHelpOperation();
            }
        };
    }

    /**
     * Whether this processor serves an Mnode; overridden by subclasses.
     */
    protected boolean isMnode() {
        return false;
    }

    /**
     * Overridden to invoke Dataspace operation as a fallback, when operation name not found in the Runtime DSL.
     */
    @Override
    public SLResponse invoke(String query, MFSession session, long requestTimeout) throws Exception {
        // The unsupported-request error from the runtime DSL; it is what the caller sees whenever
        // the dataspace fallback cannot take the query.
        UnsupportedRequestException localException;
        try {
            SLResponse response = super.invoke(query, session, requestTimeout);

            // The superclass may report an unsupported request inside the response rather than
            // throwing it; rethrowing turns both forms into the single catch below. Any other
            // exception propagates unchanged.
            if (response.getException() instanceof UnsupportedRequestException) {
                throw (UnsupportedRequestException) response.getException();
            }

            return response;
        } catch (UnsupportedRequestException e) {
            localException = e;
        }

        // Only service sessions carry a dataspace session; any other session type skips the
        // fallback and gets the runtime exception at the end.
        if (session instanceof AbstractRuntimeServiceMFSession) {
            Session sds = ((AbstractRuntimeServiceMFSession) session).getDataspaceSDSSession();
            if (sds == null) {
                // With no dataspace session, ServiceMFSession callers get the runtime message with
                // a hint appended; other service sessions get the runtime exception itself.
                if (session instanceof ServiceMFSession) {
                    // Strong sessions get an extended message.
                    throw new UnsupportedRequestException(localException.getMessage() +
                            " Or default session dataspace is not set or invalid.");
                } else {
                    // Otherwise just throw previous exception.
                    throw localException;
                }
            }

            // The timeout is set before locking, so a call waiting on the lock has already
            // replaced any timeout set by another caller.
            sds.setRequestTimeout(requestTimeout);

            // Locking on the dataspace session serialises lookup, compile and execute for callers
            // sharing that session, and keeps the processor registration below inside the same
            // lock.
            synchronized (sds) {
                // A null result means no dataspace operation matches; compilation is still
                // attempted in that case.
                DataspaceSLOperation operation = DataspaceLexiconProcessor.lookupOperationForRuntimeByQuery(
                        query, session, true);

                // It means 1) operation exists in Dataspace DSL context and 2) not available in Runtime.
                if (operation != null && !operation.isAvailableInRuntime()) {
                    throw new Exception("Operation '" + operation.getName() +
                            "' is not available in Runtime context.");
                }

                // Returns true only when this call did the registration, so the finally block
                // undoes only a registration made here.
                boolean isLookupProcessor = SysFunctionUnit.AbstractGetQueryEntry.setLexiconProcessorIfNotSet(
                        this, session);
                try {
                    Statement statement;

                    try {
                        statement = sds.compileStatement(query);
                    } catch (DataspaceException e) {
                        // A compile failure caused by an unsupported request is reported as the
                        // runtime exception, so the caller sees the runtime-side message; other
                        // dataspace errors pass through.
                        if (e.getCause() instanceof UnsupportedRequestException) {
                            throw localException;
                        } else {
                            throw e;
                        }
                    }

                    try {
                        if (statement == null) {
                            // A null statement is treated the same as an unsupported request.
                            throw localException;
                        }

                        // Executed with an empty parameter array, so the query must not need bind
                        // values.
                        Result response = sds.executeCompiledStatement(statement, new Object[0]);

                        return DataspaceLexiconProcessor.buildResponse(sds, response, session);
                    } catch (DataspaceException e) {
                        throw e;
                    } catch (Exception e) {
                        // Other execution errors fall back to the original exception.
                        throw localException;
                    }
                } finally {
                    // Runs even when compile or execute throws, so a registration made by this
                    // call never outlives it.
                    if (isLookupProcessor) {
                        SysFunctionUnit.AbstractGetQueryEntry.resetServiceLexiconProcessor();
                    }
                }
            }
        }

        // session is not the strong session (not of type AbstractRuntimeServiceMFSession)
        throw localException;
    }

    @Override
    public DSLCompletion completeDsl(String query, final MFSession session) {
        DSLCompletion completion = null;

        // Runtime sessions use the superclass completion; any other session type completes only
        // against the base provider.
        if (session instanceof RuntimeMFSession) {
            completion = super.completeDsl(query, session);
        } else {
            // The session is not a Runtime session.
            completion = doCompleteDsl(query, session, baseProvider);
        }

        // Completion according to Dataspace-for-Runtime operation metadata.
        if (session instanceof AbstractRuntimeServiceMFSession) {
            // Adds dataspace operation names that are available to the Runtime.
            completion = CompoundCompleter.mergeCompletions(query, completion,
                    DataspaceLexiconProcessor.completeDslForRuntime(query, session));

            DataspaceSLOperation operation = DataspaceLexiconProcessor.lookupOperationForRuntimeByQuery(
                    query, session, true);
            // Dataspace session completion is added only when no dataspace operation matches the
            // query or the matched one is available in Runtime, and only if a dataspace session
            // exists.
            if ((operation == null || operation.isAvailableInRuntime())) {
                Session sds = ((AbstractRuntimeServiceMFSession) session).getDataspaceSDSSession();
                if (sds != null) {
                    completion = CompoundCompleter.mergeCompletions(query, completion,
                            ((AbstractRuntimeServiceMFSession) session).getDataspaceSDSSession().complete(query));
                }
            }
        }

        return completion;
    }

    @Override
    public Operation<?> getForeignOperation(String name, MFSession session) {
        // Looks up with the flag false, unlike the query-based lookups in invoke and completeDsl.
        return DataspaceLexiconProcessor.lookupOperationForRuntimeByQuery(name, session, false);
    }

    @Override
    public Set<String> listForeignOperations(MFSession session, String query) {
        // Diagnostic sessions list no foreign operations (null); a null session is treated as
        // non-diagnostic.
        return session != null && session.isDiagnostic() ? null :
                DataspaceLexiconProcessor.listRuntimeOperations(query, session);
    }

    @Override
    public Set<String> listForeignOperationsByTag(String tag, MFSession session) {
        return DataspaceLexiconProcessor.listRuntimeOperationsByTag(tag, session);
    }

    @Override
    public Set<String> listForeignTags(MFSession session) {
        // The tag list does not depend on the session.
        return DataspaceLexiconProcessor.listRuntimeOperationTags();
    }

    /**
     * Redirection to RuntimeDSLProvider.
     */
    @Override
    public Operation<?> getExportableOperation(String name, MFSession session) {
        // Resolves through the provider's visibility rules for the given session.
        return runtimeProvider.getVisibleOperation(name, session);
    }

    @Override
    public Set<String> listExportableOperations(MFSession session, String query) {
        return runtimeProvider.listExportableOperations(session, query);
    }

    @Override
    public Set<String> listExportableOperationsByTag(String tag, MFSession session) {
        return runtimeProvider.listExportableOperationsByTag(tag, session);
    }

    @Override
    public Set<String> listExportableTags(MFSession session) {
        return runtimeProvider.listExportableTags(session);
    }

    private static class RuntimeSystemHelpOperation extends SystemHelpOperation {
        @Override
        protected HelpSLResponse createSLResponse(Set<String> baseOperations) {
            return new RuntimeHelpSLResponse(baseOperations);
        }

        @Override
        protected HelpSLResponse createSLResponse(Set<String> baseOperations, Set<String> externalOperations) {
            return new RuntimeHelpSLResponse(baseOperations, externalOperations);
        }

        @Override
        protected HelpSLResponse createSLResponse(Set<String> baseOperations, Set<String> externalOperations,
                Set<String> sessionOperations) {
            return new RuntimeHelpSLResponse(baseOperations, externalOperations, sessionOperations);
        }

        @Override
        protected Operation getOperation(HelpOperation.Definition definition, MFSession session) throws Exception {
            // The base lookup may resolve to a dataspace operation; it is vetted here before help
            // is built.
            Operation operation = super.getOperation(definition, session);

            // It means the operation exists in Dataspace DSL context, but it is not available in Runtime.
            if (operation instanceof DataspaceSLOperation &&
                    !((DataspaceSLOperation) operation).isAvailableInRuntime()) {
                throw new Exception("Dataspace operation '" + operation.getName() +
                        "' not available in Runtime context.");
            }

            return operation;
        }
    }

}
