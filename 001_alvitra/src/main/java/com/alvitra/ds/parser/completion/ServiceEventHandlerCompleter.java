/*
 * Builds completion suggestions for a service's event handlers, turning each handler whose name
 * matches the prefix into a method suggestion with typed arguments. The constructor settles the
 * full service name. getEventHandlersProvider then picks a source: the live service accessor when
 * it is available and opened, otherwise the service configuration loaded from the node's
 * repository. The private complete walks that provider's sorted, prefix-filtered names and looks
 * up each handler. The public complete wraps it, logging any failure and returning null.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractServiceEventHandlerCompleter;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.MethodSuggestion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A completer for a service's event handler.
 */
public class ServiceEventHandlerCompleter extends AbstractServiceEventHandlerCompleter implements PrefixCompleter {
    /**
     * The service accessor.
     */
    private ServiceAccessor serviceAccessor;

    /**
     * Full component name of the service, either passed in or derived in the constructor; used in
     * log messages and, when the live accessor cannot be used, to find the node repository and the
     * stored configuration.
     */
    private String serviceName;

    /**
     * Constructs a new completer for the specified service accessor.
     *
     * @param serviceAccessor the service accessor.
     * @param serviceName     the full service name, or null to derive it from the accessor.
     * @param context         the runtime context.
     */
    public ServiceEventHandlerCompleter(ServiceAccessor serviceAccessor, String serviceName, RuntimeContext context) {
        super(context);
        this.serviceAccessor = serviceAccessor;
        this.serviceName = serviceName;
        if (this.serviceName == null && serviceAccessor != null) {
            // The name is built from the actual node name when the accessor is available and from
            // its configured node name otherwise, plus the component type and name; with both
            // arguments null the name stays null.
            this.serviceName = ModeratorUtils.makeComponentFullName(
                    serviceAccessor.isAvailable() ? serviceAccessor.getActualNodeName() : serviceAccessor.getNodeName(),
                    serviceAccessor.getComponentType(),
                    serviceAccessor.getComponentName()
            );
        }
    }

    /**
     * Gets a suggestion list with event handlers that starts with the specified prefix.
     *
     * @param prefix the prefix.
     * @return the {@link DSLCompletion} instance.
     */
    @Override
    public DSLCompletion complete(String prefix) {
        // Any exception, including the one thrown when no provider can be created, is caught
        // below, so callers get null instead of an exception.
        try {
            return complete(getEventHandlersProvider(), prefix);
        } catch (Exception ex) {
            Trace.logError(this, "Failed to complete event handlers for service '{}'. Cause: {}",
                    this.serviceName, ex.getMessage());
        }
        return null;
    }

    /**
     * Returns the event handlers provider.
     *
     * @return the event handlers provider.
     * @throws Exception if the provider cannot be created.
     */
    public EventHandlersProvider getEventHandlersProvider() throws Exception {
        // A live accessor is preferred because it also supplies parameter names and RPL method
        // info, which the repository-backed provider below cannot.
        if (serviceAccessor != null && serviceAccessor.isAvailable() && serviceAccessor.isOpened()) {
            return new EventHandlersProvider() {
                @Override
                public List<String> listEventHandlers() throws Exception {
                    return ServiceEventHandlerCompleter.this.serviceAccessor.listEventHandlers();
                }

                @Override
                public EventHandler lookupEventHandler(String eventHadndlerName) throws Exception {
                    return ServiceEventHandlerCompleter.this.serviceAccessor.lookupEventHandler(eventHadndlerName);
                }

                @Override
                public List<EventHandler> getEventHandlers() throws Exception {
                    return ServiceEventHandlerCompleter.this.serviceAccessor.getEventHandlers();
                }

                @Override
                public String getEventHandlerParameterName(String eventHandlerName) throws Exception {
                    return ServiceEventHandlerCompleter.this.serviceAccessor.getEventHandlerParameterName(eventHandlerName);
                }

                @Override
                public RPLMethodsCache.RPLMethodInfo getEventHandlerRPLMethodInfo(String eventHandlerName) throws Exception {
                    return ServiceEventHandlerCompleter.this.serviceAccessor.getEventHandlerRPLMethodInfo(eventHandlerName);
                }
            };
        } else {
            // getSystemConnection() is inherited from the base class; without a service name or a
            // connection the code falls through to the exception at the end.
            if (serviceName != null && getSystemConnection() != null) {
                // The node name parsed from serviceName selects which repository to read; a null
                // accessor also ends in the exception below.
                RepositoryAccessor repositoryAccessor = getSystemConnection().getRepositoryAccessor(ModeratorUtils.extractNodeName(serviceName));
                if (repositoryAccessor != null) {
                    // Component name and type are parsed back out of the same full name that the
                    // constructor built.
                    ServiceConfigurationObject sco = repositoryAccessor.loadServiceConfiguration(
                            ModeratorUtils.extractComponentNameName(serviceName),
                            ModeratorUtils.extractComponentNameType(serviceName)
                    );

                    // This provider reads only from the configuration object loaded once above, so
                    // later changes to the stored configuration are not seen through it.
                    return new EventHandlersProvider() {
                        @Override
                        public List<String> listEventHandlers() throws Exception {
                            return sco.listEventHandlers();
                        }

                        @Override
                        public EventHandler lookupEventHandler(String eventHadndlerName) throws Exception {
                            return sco.getEventHandler(eventHadndlerName);
                        }

                        @Override
                        public List<EventHandler> getEventHandlers() throws Exception {
                            return sco.getEventHandlers();
                        }

                        @Override
                        public String getEventHandlerParameterName(String eventHandlerName) {
                            // Stored configuration gives no parameter name, so complete falls back
                            // to its default argument name.
                            return null;
                        }

                        @Override
                        public RPLMethodsCache.RPLMethodInfo getEventHandlerRPLMethodInfo(String eventHandlerName) {
                            // With null here, suggestions built from stored configuration carry no
                            // description or samples.
                            return null;
                        }
                    };
                }
            }
        }
        // Reached when the live accessor is unusable and no repository accessor could be obtained.
        throw new Exception("Failed to create event handlers provider for service " + this.serviceName);
    }

    /**
     * Gets a suggestion list with event handlers from the specified event handlers accessor
     * that start with the specified prefix.
     *
     * @param eventHandlersAccessor the event handlers accessor.
     * @param prefix                the prefix.
     * @return the {@link DSLCompletion} instance.
     * @throws Exception if a failure occurs.
     */
    private DSLCompletion complete(EventHandlersProvider eventHandlersAccessor, String prefix) throws Exception {
        // A TreeSet sorts the names and removes duplicates, so a listing of b, a, b yields
        // suggestions a then b.
        Set<String> eventHandlerNames = new TreeSet<>();

        for (String eventHandler : eventHandlersAccessor.listEventHandlers()) {
            // A null prefix accepts every handler name.
            if (prefix == null || eventHandler.startsWith(prefix)) {
                eventHandlerNames.add(eventHandler);
            }
        }

        // When this returns null, no suggestions are built and null is returned.
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, new ArrayList<>(eventHandlerNames));

        if (completion != null) {
            for (String eventHandlerName : eventHandlerNames) {
                try {
                    EventHandler eventHandler = eventHandlersAccessor.lookupEventHandler(eventHandlerName);

                    if (eventHandler != null) {
                        // A fresh parser context is made for each handler and used only to resolve
                        // its semantic types.
                        TriggerFunctionParserContext parserContext = new TriggerFunctionParserContextImpl(this.runtimeContext);

                        // Both types default to the object type, so a suggestion is still produced
                        // when a semantic type cannot be resolved.
                        Type<?> requestType = TypeFactory.createObjectType();
                        Type<?> responseType = TypeFactory.createObjectType();

                        // Resolution failures are swallowed on purpose so that the default object
                        // type stays in place.
                        try {
                            requestType = TypeFactory.createSemanticTypeType(eventHandler.getRequestSemanticType(), parserContext);
                        } catch (Exception ignored) {
                        }
                        try {
                            responseType = TypeFactory.createSemanticTypeType(eventHandler.getResponseSemanticType(), parserContext);
                        } catch (Exception ignored) {
                        }
                        // The suggestion's displayed return type is the response type's name.
                        MethodSuggestion suggestion = new MethodSuggestion(eventHandlerName, responseType.getName(), SuggestionGroup.SERVICE_EVENT_HANDLER);
                        suggestion.setOffset(prefix);
                        RPLMethodsCache.RPLMethodInfo rplMethodInfo = eventHandlersAccessor.getEventHandlerRPLMethodInfo(eventHandlerName);
                        if (rplMethodInfo != null) {
                            suggestion.setDescription(rplMethodInfo.description());
                            suggestion.setSamples(rplMethodInfo.samples());
                        }
                        String parameterName = eventHandlersAccessor.getEventHandlerParameterName(eventHandlerName);
                        if (parameterName == null) {
                            // Fallback argument name used whenever the provider gives no parameter
                            // name, which the repository-backed provider always does.
                            parameterName = "o";
                        }
                        // The first argument is typed with the request type; properties and
                        // timeout follow as optional map and long arguments.
                        suggestion.addArgument(new MethodSuggestion.MethodArgument(parameterName, new String[]{requestType.getName()}));
                        suggestion.addArgument(new MethodSuggestion.MethodArgument("properties", new String[]{"map"}).setOptional(true));
                        suggestion.addArgument(new MethodSuggestion.MethodArgument("timeout", new String[]{"long"}).setOptional(true));

                        completion.addSuggestion(suggestion);
                    }
                } catch (FabricComponentAccessorException ex) {
                    // Only accessor failures are handled per handler, so one bad handler is
                    // skipped; any other exception ends the whole completion.
                    Trace.logError(this, "Failed to get event handler with name '{}' of service '{}'.",
                            eventHandlerName, this.serviceName);
                    Trace.logException(this, ex, false);
                }

            }

            // Runs once, after every suggestion has been added.
            completion.checkAndCompress();

            completion.moveSingleSuggestionToCompletion();
        }

        return completion;
    }

    /**
     * Common view over the live service accessor and the stored service configuration, so that the
     * completion code does not depend on where handler data comes from.
     */
    public static interface EventHandlersProvider {
        public List<String> listEventHandlers() throws Exception;

        public EventHandler lookupEventHandler(String eventHadndlerName) throws Exception;

        public List<EventHandler> getEventHandlers() throws Exception;


        public String getEventHandlerParameterName(String eventHerName) throws Exception;

        public RPLMethodsCache.RPLMethodInfo getEventHandlerRPLMethodInfo(String eventHandlerName) throws Exception;
    }

}
