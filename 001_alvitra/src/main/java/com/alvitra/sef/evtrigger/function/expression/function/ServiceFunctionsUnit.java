/*
 * Exposes a service's event handlers as functions that trigger expressions can call, all bound to
 * one service name. The unit registers a generic invokeRequest function. Any name not found among
 * the registered functions is looked up among the service's event handlers, and a matching handler
 * gets its own function built for it. Both kinds of function evaluate by reaching back to the
 * owning unit for a ServiceAccessor. That accessor is created lazily, shared by all the functions,
 * and reused until the service name changes or the unit is closed. Completion merges suggestions
 * for the registered functions with the service's event handler names.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.parser.completion.ServiceEventHandlerCompleter;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;

import java.io.Closeable;
import java.io.IOException;

/**
 * Service functions namespace unit. Dynamically creates service event handler invocation functions.
 */
@SuppressWarnings("javadoc")
public class ServiceFunctionsUnit extends AbstractFunctionsUnit implements Closeable {
    
 
    /**
     * Common base for both service functions. Each instance must have a ServiceFunctionsUnit set
     * as its functions unit, because both helpers cast to that type.
     */
    abstract static class AbstractServiceFunction extends AbstractFunctionExpression {
        
        protected AbstractServiceFunction(FunctionMetaData metadata) {
                super(metadata);
        }
        
        
        /**
         * Delegates to the owning unit's shared accessor. Any failure is wrapped in an
         * ExpressionExecutionException that names the service and carries the cause message.
         */
        protected ServiceAccessor getServiceAccessor(TriggerFunctionContext context) throws ExpressionExecutionException {
            try {
                return ((ServiceFunctionsUnit) getFunctionsUnit()).getServiceAccessor(context);
            } catch (Exception e) {
                throw new ExpressionExecutionException(
                        "Unable to create service accessor to '" + ((ServiceFunctionsUnit)getFunctionsUnit()).getServiceName() + "'. Cause: " + e.getMessage(), this, e);
            }
        }
        
        /**
         * A timeout of zero or more is passed to the accessor. Any negative value, such as the -1
         * default used when no timeout argument is given, selects the overload without a timeout.
         * Any exception is rewrapped here, including one already raised while creating the
         * accessor.
         */
        protected Object invokeServiceRequest(String handlerName, Object parameter, long timeout, TriggerFunctionContext context) throws ExpressionExecutionException {
            Object retVal = null;
            try {
                if (timeout >= 0) {
                    retVal = getServiceAccessor(context).invokeServiceRequest(handlerName, parameter, timeout);
                } else {
                    retVal = getServiceAccessor(context).invokeServiceRequest(handlerName, parameter);
                }
            } catch (Exception e) {
                throw new ExpressionExecutionException("Unable to invoke service event handler. Cause: " + e.getMessage(), this, e);
            }
            return retVal;
        }
    }
    
    /**
     * Function that stands for one named event handler, so an expression calls the handler
     * directly by its name instead of through invokeRequest.
     */
    public static class ServiceEventHandlerFunction extends AbstractServiceFunction {
        
        /**
         * The request and response types fall back to the generic object type when a semantic type
         * cannot be turned into a Type. A handler with unknown types therefore still yields a
         * usable function that accepts and returns any object.
         */
        private static FunctionMetaData createMetaData(EventHandler eventHandler, TriggerFunctionParserContext parserContext) {
            Type<?> requestType = TypeFactory.createObjectType();
            Type<?> responseType = TypeFactory.createObjectType();
            try {
                requestType = TypeFactory.createType(eventHandler.getRequestSemanticType(), parserContext);
            } catch (Exception e) {
                // ignore
            }
            try {
                responseType = TypeFactory.createType(eventHandler.getResponseSemanticType(), parserContext);
            } catch (Exception e) {
                // ignore
            }
            return new FunctionMetaData(eventHandler.getHandlerName(), 
                    responseType,
                    FunctionMetaData.Arguments.builder()
                        .add("o", requestType, "Event handler incoming object.")
                        .addOptional("timeout", TypeFactory.LONG, "Request timeout.")
                        .build(),
                    "Invokes event handler with name '" + eventHandler + "'.");
        }
        
        protected ServiceEventHandlerFunction(EventHandler eventHandler, TriggerFunctionParserContext parserContext) {
            super(createMetaData(eventHandler, parserContext));
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
            // The function name was taken from the event handler's name, so it serves directly as
            // the handler name of the request.
            String handlerName = getMetaData().getFunctionName();
            // The first argument is the request object. It is not null-checked here, unlike in
            // invokeRequest.
            Object parameter = argumentsValues.get(0).value;
            long timeout = (Long)(argumentsValues.size() > 2 ? arguments.get(2) : -1L);
            return makeExpressionResult(invokeServiceRequest(handlerName, parameter, timeout, context));
        }
        
        @Override
        public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
            super.validate(context);
        }
}
    

    
    public static class InvokeRequestFunction extends AbstractServiceFunction {
        
        public static String NAME = "invokeRequest";
        
        public static final FunctionMetaData metadata = createMetaData(); 
        
        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(NAME, 
                    TypeFactory.createObjectType(),
                    FunctionMetaData.Arguments.builder()
                        .add("handlerName", TypeFactory.STRING, "Service handler name.")
                        .add("object", TypeFactory.createObjectType(), "Service handler parameter.")
                        .addOptional("timeout", TypeFactory.LONG, "Timeout in milliseconds.")
                        .build(),
                    "Invokes service method handler.");
        }

        public InvokeRequestFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
            // Both the handler name and the parameter must be non-null before the request is made;
            // only the timeout is optional.
            checkArgumentNotNull(0);
            checkArgumentNotNull(1);
            String handlerName = (String)argumentsValues.get(0).value;
            Object parameter = argumentsValues.get(1).value;
            long timeout = (Long)(argumentsValues.size() > 2 ? arguments.get(2) : -1L);
            return makeExpressionResult(invokeServiceRequest(handlerName, parameter, timeout, context));
        }
        
        @Override
        public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
            super.validate(context);
        }
        
    }

    /**
     * Service targeted by every function of this unit. Switching it to a different name closes the
     * current accessor.
     */
    private String serviceName;
    
    /**
     * Created on first evaluation and shared by all functions of this unit until forceClose clears
     * it.
     */
    private ServiceAccessor serviceAccessor;
    
    public ServiceFunctionsUnit() {
        super(FunctionsUnitType.SERVICE);
        // Only invokeRequest is registered up front; per-handler functions are built on demand in
        // lookupFunction.
        registerFunction(InvokeRequestFunction.class);
    }
    
    public void setServiceName(String serviceName) {
        // Setting the first name, or setting the same name again, keeps the accessor. Only a
        // switch from one non-null name to another closes it, so the next call connects to the new
        // service.
        if (this.serviceName != null && !this.serviceName.equals(serviceName)) {
            forceClose();
        }
        this.serviceName = serviceName;
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    /**
     * The accessor is created from the context passed on the first call after construction or
     * after forceClose. Later calls return that same accessor regardless of the context they pass.
     */
    public ServiceAccessor getServiceAccessor(TriggerFunctionContext context) throws Exception {
        if (serviceAccessor == null) {
            serviceAccessor = context.createServiceAccessor(serviceName);
        }
        return serviceAccessor;
    }
    
    
    
    @Override
    public void close() throws IOException {
        forceClose();
    }
    
    /**
     * Does nothing when no accessor exists, so repeated calls are harmless.
     */
    public void forceClose() {
        if (serviceAccessor != null) {
            serviceAccessor.close();
            // let the next call create a fresh accessor
            serviceAccessor = null;
        }
    }
    
    
    @Override
    public DSLCompletion complete(TriggerFunctionParserContext context, final String line) {
        // Suggestions from the registered functions and from the service's event handler names are
        // merged under an empty prefix.
        DSLCompletion completionFromSuper = super.complete(context, line);
        DSLCompletion completionFromEventHandlerCompletion = createServiceEventHandlerCompletion(context).complete(line);
        return CompoundCompleter.mergeCompletions("", completionFromSuper, completionFromEventHandlerCompletion);
    }
    
    private ServiceEventHandlerCompleter createServiceEventHandlerCompletion(TriggerFunctionParserContext context) {
        // The parser context must be a TriggerFunctionParserContextImpl whose fabric context is a
        // RuntimeContext; otherwise the casts throw ClassCastException.
        return new ServiceEventHandlerCompleter(null, serviceName,
                (RuntimeContext) ((TriggerFunctionParserContextImpl) context).getFabricContext());
    }
    
    
    @Override
    public AbstractFunctionExpression lookupFunction(String functionName, TriggerFunctionParserContext context) {
        // Registered functions take precedence, so an event handler that happens to be named
        // invokeRequest is reachable only through the generic invokeRequest function.
        AbstractFunctionExpression functionFromSuper = super.lookupFunction(functionName, context);
        if (functionFromSuper != null) {
            return functionFromSuper;
        }
        return createServiceEventHandlerFunction(functionName, context);
    }
    
    public AbstractFunctionExpression createServiceEventHandlerFunction(String functionName, TriggerFunctionParserContext context) {
        EventHandler eventHandler = null;
        try {
            // Any failure while resolving the handler yields null, which callers treat as the name
            // being unknown to this unit.
            eventHandler = createServiceEventHandlerCompletion(context).getEventHandlersProvider().lookupEventHandler(functionName);
        } catch (Exception e) {
            return null;
        }
        AbstractFunctionExpression retVal = new ServiceEventHandlerFunction(eventHandler, context);
        // The unit must be attached so that the function's evaluation can cast it back and reach
        // the shared accessor.
        retVal.setFunctionsUnit(this);
        return retVal;
    }
}
