/*
 * Routes DSL text and statements to the providers that own them, and gathers operation names, tags
 * and completions across those providers. The constructor fills three shared structures: an
 * ordered provider list, a name-to-provider map that also covers aliases, and per-context provider
 * lists. It fills them first from the manager's loaded providers, then from the base, system and
 * subclass providers, in that order. Invocation parses text with the session context's providers
 * before the default ones, then dispatches the statement by name. Listings merge context and
 * default providers into sorted sets, and foreign operations are delegated to the manager when
 * there is one.
 */
package com.alvitra.slex;

import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.system.SystemDSLProvider;
import com.alvitra.tools.console.autocompletion.Completer;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Abstract implementation of common functions of SemanticLexiconProcessor.
 * Includes manipulating dsl providers and retrieval of tags and operations
 * specific to runtime components.
 */
public abstract class AbstractLexiconProcessor<T> implements SemanticLexiconProcessor
{
    protected SemanticLexiconManager manager;
    protected DSLProvider baseProvider;
    /**
     * Every provider known to the processor, in registration order: loaded providers first, then
     * base, system and any added by registerOtherProviders. loadTags, saveTags,
     * listOperationsByTag and listTags walk this whole list regardless of context.
     */
    protected List<DSLProvider> providers;
    /**
     * Maps operation names, aliases and hidden aliases to the provider that serves them; every
     * lookup and invoke path keys it by the AbstractDSLProvider.trimOperation form of a name.
     */
    protected HashMap<String, DSLProvider> providerByOperation = new HashMap<String, DSLProvider>();
    /**
     * Providers grouped by context component type; the DEFAULT_CONTEXT entry holds those tried for
     * every session and is created in the constructor before any registration.
     */
    protected HashMap<String, List<DSLProvider>> providersByContext = new HashMap<String, List<DSLProvider>>();

    /**
     * Aggregates every registered provider for completion, whatever context it was registered
     * under.
     */
    protected CompoundCompleter completer = new CompoundCompleter();
    protected static final String DEFAULT_CONTEXT = "SYSTEM$CONTEXT";

    /**
     * This is the base constructor called by all subclasses of
     * AbstractLexiconProcessor. It registers the loaded providers under the
     * default context, registers the base and system providers and calls the
     * loadTags method.
     * 
     * @param lexiconManager
     *            instance of SemanticLexiconManager from base component
     *            implementation
     * @param component
     *            base component supplies its context and providers during call
     *            to constructor
     */
    protected AbstractLexiconProcessor(SemanticLexiconManager lexiconManager,
            DSLComponent<T> component)
    {
        manager = lexiconManager;
        // Without a manager no providers are loaded, so the list starts empty and later
        // registrations append to this fresh list.
        providers = lexiconManager != null ? lexiconManager.loadProviders(component)
                : new ArrayList<DSLProvider>();

        List<DSLProvider> defaultProviders = new ArrayList<DSLProvider>();
        providersByContext.put(
                DEFAULT_CONTEXT,
                defaultProviders);

        // Loaded providers are mapped with plain put, so when two of them share a name or alias
        // the later one in the list wins; providers registered afterwards never replace these
        // entries because internalRegisterProvider only fills absent keys.
        for (DSLProvider provider : providers)
        {
            for (String operation : (Set<String>) provider.listOperations(null))
            {
                providerByOperation.put(
                        operation,
                        provider);
                String alias = provider.lookupOperation(operation).getAlias();
                if (alias != null)
                {
                    providerByOperation.put(
                            alias,
                            provider);
                }
                String hiddenAlias = provider.lookupOperation(operation).getHiddenAlias();
                if (hiddenAlias != null)
                {
                    providerByOperation.put(
                            hiddenAlias,
                            provider);
                }
            }
            // Only added to the default context and the completer here, since they are already in
            // the providers list.
            defaultProviders.add(provider);
            completer.addCompleter(provider);
        }
        // Called from this constructor, so it runs before the subclass constructor body; an
        // implementation must not rely on subclass fields set there.
        baseProvider = createBaseProvider(component);
        registerProvider(baseProvider);
        DSLProvider systemProvider = createSystemProvider();
        // The system provider is activated with this processor as its callable before it is
        // registered under the default context.
        systemProvider.activate(this);
        registerProvider(systemProvider);
        registerOtherProviders(component);
        // Runs last so that every provider registered above, now in the providers list, takes
        // part; only AbstractDSLProvider instances get their tags loaded.
        loadTags();
    }

    /**
     * Creates the base provider for the given component.
     */
    protected abstract DSLProvider createBaseProvider(DSLComponent<T> component);

    /**
     * Overridable factory; the constructor activates whatever it returns with this processor and
     * registers it under the default context.
     */
    protected DSLProvider createSystemProvider()
    {
        return new SystemDSLProvider(this);
    }

    /**
     * Hook called after the base and system providers are registered and before loadTags, so
     * providers added here also get their tags loaded.
     */
    protected void registerOtherProviders(DSLComponent<T> component)
    {
        // Register other providers in sub classes
    }

    protected void loadTags()
    {
        for (DSLProvider provider : providers)
        {
            if (provider instanceof AbstractDSLProvider)
            {
                ((AbstractDSLProvider) provider).loadTags();
            }
        }
    }

    protected void saveTags()
    {
        for (DSLProvider provider : providers)
        {
            if (provider instanceof AbstractDSLProvider)
            {
                ((AbstractDSLProvider) provider).saveTags();
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Operation getOperation(String operationName)
    {
        // The provider is chosen by the trimmed name, but the name as given is what the provider's
        // lookupOperation receives.
        DSLProvider provider = providerByOperation.get(AbstractDSLProvider
                .trimOperation(operationName));
        return provider != null ? provider.lookupOperation(operationName) : null;
    }

    public Set<String> listOperations(MFSession session, String pattern)
    {
        return doListOperations(
                session,
                pattern,
                true);
    }

    public Set<String> listOperationsByTag(String tag, MFSession session)
    {
        // TreeSet keeps the result sorted and drops names offered by more than one provider; all
        // providers are scanned regardless of context.
        Set<String> result = new TreeSet<String>();

        for (DSLProvider<?> provider : providers)
        {
            result.addAll(provider.listOperationsByTag(
                    tag,
                    session));
        }

        return result;
    }

    public Set<String> listTags(MFSession session)
    {
        Set<String> result = new TreeSet<String>();

        for (DSLProvider<?> provider : providers)
        {
            result.addAll(provider.listTags(session));
        }

        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	public Operation getVisibleOperation(String operationName, MFSession session)
    {
        DSLProvider provider = providerByOperation.get(AbstractDSLProvider
                .trimOperation(operationName));
        return provider != null ? provider.getVisibleOperation(
                operationName,
                session) : null;
    }

    public Set<String> listVisibleOperations(MFSession session, String pattern)
    {
        return doListOperations(
                session,
                pattern,
                false);
    }

    /**
     * Collects into one sorted set the operations of the session context's providers, then those
     * of the default context; needsAll selects listOperations(pattern) over the session-filtered
     * listVisibleOperations.
     */
    private Set<String> doListOperations(MFSession session, String pattern, boolean needsAll)
    {
        Set<String> operations = new TreeSet<String>();

        fillSessionOperations(
                operations,
                session,
                pattern,
                needsAll);
        fillDefaultOperations(
                operations,
                session,
                pattern,
                needsAll);

        return operations;
    }

    protected void fillSessionOperations(Set<String> operations, MFSession session, String pattern,
            boolean needsAll)
    {
        // The session must be non-null here. A session whose getContext returns null, as
        // AbstractMFSession does unless overridden, gets only default-context operations.
        if (session.getContext() != null)
        {
            fillOperations(
                    operations,
                    session,
                    pattern,
                    needsAll,
                    session.getContext().getComponentType());
        }
    }

    protected void fillDefaultOperations(Set<String> operations, MFSession session, String pattern,
            boolean needsAll)
    {
        fillOperations(
                operations,
                session,
                pattern,
                needsAll,
                DEFAULT_CONTEXT);
    }

    private void fillOperations(Set<String> operations, MFSession session, String pattern,
            boolean needsAll, String contextType)
    {
        // A context type with no registered provider has no list and adds nothing.
        List<DSLProvider> providers = providersByContext.get(contextType);
        if (providers != null)
        {
            for (DSLProvider provider : providers)
            {
                operations.addAll(needsAll ? provider.listOperations(pattern) : provider
                        .listVisibleOperations(
                                session,
                                pattern));
            }
        }
    }

    /**
     * Foreign operations come from the manager; without a manager, lookups give null and listings
     * an empty, mutable HashSet.
     */
    public Operation<?> getForeignOperation(String operationName, MFSession session)
    {
        return (manager != null) ? manager.getExportableOperation(
                operationName,
                session) : null;
    }

    public Set<String> listForeignOperations(MFSession session, String pattern)
    {
        return (manager != null) ? manager.listExportableOperations(
                session,
                pattern) : new HashSet<String>();
    }

    public Set<String> listForeignOperationsByTag(String tag, MFSession session)
    {
        return (manager != null) ? manager.listExportableOperationsByTag(
                tag,
                session) : new HashSet<String>();
    }

    public Set<String> listForeignTags(MFSession session)
    {
        return (manager != null) ? manager.listForeignTags(session) : new HashSet<String>();
    }

    /**
     * Returns null rather than an empty result, as do the three listExportable methods below, so
     * callers must check for null.
     */
    public Operation<?> getExportableOperation(String operationName, MFSession session)
    {
        return null;
    }

    public Set<String> listExportableOperations(MFSession session, String pattern)
    {
        return null;
    }

    public Set<String> listExportableOperationsByTag(String tag, MFSession session)
    {
        return null;
    }

    public Set<String> listExportableTags(MFSession session)
    {
        return null;
    }

    /**
     * Tries the session context's providers first and falls back to the default-context providers
     * only when none of them returns a statement. With a null session or context, only the default
     * providers are tried. For example, if the context list holds providers A and B and both
     * return null, the default list is tried in its own order.
     */
    private SLStatement parseOperation(String operation, MFSession session) throws Exception
    {
        if (session != null && session.getContext() != null)
        {
            List<DSLProvider> providers = providersByContext.get(session.getContext()
                    .getComponentType());
            SLStatement definition = parseOperationImpl(
                    operation,
                    session,
                    providers);
            if (definition != null)
            {
                return definition;
            }
        }
        List<DSLProvider> providers = providersByContext.get(DEFAULT_CONTEXT);
        return parseOperationImpl(
                operation,
                session,
                providers);
    }

    /**
     * The first provider returning a non-null statement wins, so registration order decides which
     * one parses; a ParsingException from a provider propagates and ends the search.
     */
    private SLStatement parseOperationImpl(String operation, MFSession session,
            List<DSLProvider> providers) throws Exception
    {
        if (providers != null)
        {
            for (DSLProvider provider : providers)
            {
                SLStatement statement = provider.parse(
                        operation,
                        session);
                if (statement != null)
                {
                    return statement;
                }
            }
        }
        return null;
    }

    public void registerProvider(DSLProvider provider)
    {
        internalRegisterProvider(
                provider,
                DEFAULT_CONTEXT);
    }

    public void registerProvider(DSLProvider provider, String contextType)
    {
        internalRegisterProvider(
                provider,
                contextType);
    }

    /**
     * Adds the provider to the global list and the completer, then maps its names without
     * overwriting any existing name, alias or hidden alias, so the first registrant keeps a name.
     * For example, if a loaded provider and the system provider both define an operation x,
     * invoking x reaches the loaded provider.
     */
    private void internalRegisterProvider(DSLProvider provider, String contextType)
    {
        providers.add(provider);
        completer.addCompleter(provider);
        for (String operation : (Set<String>) provider.listOperations(null))
        {
            if (!providerByOperation.containsKey(operation))
            {
                providerByOperation.put(
                        operation,
                        provider);
            }
            String alias = provider.lookupOperation(operation).getAlias();
            if (alias != null && !providerByOperation.containsKey(alias))
            {
                providerByOperation.put(
                        alias,
                        provider);
            }
            String hiddenAlias = provider.lookupOperation(operation).getHiddenAlias();
            if (hiddenAlias != null && !providerByOperation.containsKey(hiddenAlias))
            {
                providerByOperation.put(
                        hiddenAlias,
                        provider);
            }
        }

        // The list for a context type is created on its first registration; appending fixes this
        // provider's parse order within that context.
        providersByContext.computeIfAbsent(
                contextType,
                k -> new ArrayList<>()).add(
                provider);

    }

    /**
     * Parsing picks a provider by context order, but the resulting statement is dispatched by name
     * through providerByOperation, which can map that name to another provider. Throws
     * UnsupportedRequestException when no provider yields a statement.
     */
    public SLResponse invoke(String operation, MFSession session, long timeout) throws Exception
    {
        SLStatement statement = parseOperation(
                operation,
                session);
        if (statement != null)
        {
            return invoke(
                    statement,
                    session,
                    timeout);
        }

        throw new UnsupportedRequestException();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SLResponse invoke(SLStatement operation, MFSession session, long timeout)
            throws Exception
    {
        DSLProvider provider = providerByOperation.get(AbstractDSLProvider
                .trimOperation(operation.getName()));
        if (provider != null)
        {
            return provider.invoke(
                    operation,
                    session,
                    timeout);
        }

        // Reached when the statement's trimmed name has no entry in providerByOperation.
        throw new UnsupportedRequestException();
    }

    public DSLCompletion completeDsl(String command, final MFSession session)
    {
        return doCompleteDsl(
                command,
                session,
                completer);
    }

    /**
     * Visibility is enforced by the session-based condition, since the compound completer spans
     * the providers of every context.
     */
    protected DSLCompletion doCompleteDsl(String command, final MFSession session, Completer completer)
    {
        return completer.completeDsl(
                command,
                new AbstractDSLProvider.OperationIsVisibleCompleterCondition(session));
    }

    /**
     * Merges another processor's completions into an existing result. Suggestions with no group or
     * the OPERATION group are relabelled RUNTIME_OPERATION in place, and other groups are left as
     * they are. If the other processor returns null, the given completion comes back unchanged.
     */
    public static DSLCompletion completeRuntimeDsl(String command, MFSession session,
            SemanticLexiconProcessor processor, DSLCompletion completion)
    {
        // Append results from runtime processor
        DSLCompletion runtimeCompletion = processor.completeDsl(
                command,
                session);

        if (runtimeCompletion != null)
        {
            // Mark runtime operations
            for (Suggestion suggestion : runtimeCompletion.getSuggestions())
            {
                if (suggestion.getGroup() != null
                        && suggestion.getGroup() != SuggestionGroup.OPERATION)
                {
                    continue;
                }
                suggestion.setGroup(SuggestionGroup.RUNTIME_OPERATION);
            }

            return CompoundCompleter.mergeCompletions(
                    command,
                    completion,
                    runtimeCompletion);
        }

        return completion;
    }

    /**
     * Returns true for every session in this class.
     */
    public boolean isNativeContext(MFSession session)
    {
        return true;
    }
}
