/*
 * Provides the "log" unit, whose error, debug and info functions differ only in their metadata and
 * share one evaluation routine in an abstract base class. Evaluation reads the message, optionally
 * serializes a second argument as XML or JSON, and then picks a logging level by comparing the
 * function's name. The text goes to the host component's logger when one can be found, otherwise
 * to the core Trace. The XML serializer is looked up or created on the fabric context's serializer
 * factory while a lock on the base class is held, so concurrent calls end up sharing one named
 * serializer.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sef.FabricManagedComponent;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.trace.ComponentLogger;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Implements functionality for writing to logs encoded in xml or json event or object.
 */
public class LogFunctionsUnit extends AbstractFunctionsUnit {

	/**
	 * Initializes LogFunctionsUnit.
	 */
	LogFunctionsUnit(){
		// The unit registers under the name "log" taken from FunctionsUnitType.LOG, and each
		// function class is registered by its class object.
		super(FunctionsUnitType.LOG);
		registerFunction(LogErrorFunction.class);
		registerFunction(LogDebugFunction.class);
		registerFunction(LogInfoFunction.class);
	}
	
	/**
	 * Base abstaract class for implementing various log functions.
	 */
	abstract static class AbstractLogFunction extends AbstractFunctionExpression{

		/**
		 * Creates basic meta data for all log functions.
		 * @param functionName - name of specific log function.
		 * @return FunctionMetaData defined for the specified function name
		 */
		protected static FunctionMetaData createMetaData(String functionName){
			// All three functions get the same arguments: a required string message, an optional
			// event or object, and an optional format string. Only the name and the description
			// text differ.
			return new FunctionMetaData(functionName, TypeFactory.VOIDTYPE, FunctionMetaData.Arguments.builder()
					.add("message",TypeFactory.STRING,"message to log")
					.addOptional("eventOrObject", TypeFactory.createEventType(),TypeFactory.createObjectType(), "object to log")
					.addOptional("encodeAsXmlOrJson", TypeFactory.STRING, "format to log object(xml or json), xml by default")
					.build(), "Logs to "+ functionName + " trace specified message and event/object encoded in xml(default) or json.");
		}
		
		/**
		 * Creates AbstractLogFunction with specified function metadata.
		 * @param metaData - FunctionMetaData of function to be created.
		 */
		AbstractLogFunction(FunctionMetaData metaData){
			super(metaData);
		}
		
		/*
		 * Used by concrete log functions to log specified message with optional event/object. The message is written
		 * via the component logger if one exists, otherwise directly to trace.
		 */
		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context)
				throws ExpressionExecutionException {
			String message = null, content = null;
			// The number of argument values tells which optional arguments were given: more than
			// one means an object to serialize, and more than two means a format as well.
			message = (String) argumentsValues.get(0).value;
			if (argumentsValues.size()>1){
				boolean asXml = true;
				if (argumentsValues.size()>2){
					try {
						// The format is converted to a string and compared ignoring case. For
						// example "JSON" selects JSON, while "yaml" or a null value raises an
						// argument error for index 2, as does a failed conversion.
						String contentAs = TypeFactory.STRING.convertValue(argumentsValues.get(2).value, argumentsValues.get(2).type);
						if (contentAs == null || (!contentAs.equalsIgnoreCase("xml") && !contentAs.equalsIgnoreCase("json"))){
							throw argumentException(2, "Value of parameter should be 'xml' or 'json'.");
						}
						asXml = contentAs.equalsIgnoreCase("xml") ? true:false;
					} catch (ValueConversionException e) {
						throw argumentException(2, e.getMessage());
					}
				}
				TextSerializer textSer = null;
				/* Serializer lookup and creation is shared by all log functions */
				synchronized (AbstractLogFunction.class) {  // synchronized with AbstractLogFunction.class class
					
					if (asXml){
						// On first use, the named serializer is created and maps SemanticType to
						// the "class" attribute. Later calls find it by name and reuse it.
						String defSerName = "XMLSerializer$LogFunction";
						XSerializerFactory serFactory = context.getFabricContext().getXSerializerFactory();
						XSerializer xSer = serFactory.lookupSerializer(defSerName);
						if (xSer == null) {
							 xSer = serFactory.createSerializer(defSerName);
							 xSer.mapAttribute("SemanticType", "class");
							 textSer=xSer;
						}else{
							textSer = xSer;
						}
					}else{
						// A pretty-printed JSON serializer is obtained on each call rather than
						// being stored.
						textSer=HTTPUtils
								.getJsonSerializerForRest(context.getFabricContext()).withPrettyPrint(true);
					}
				}
				// A serialization failure does not abort the call: it is traced, content stays
				// null, and only the message is logged.
				try{
					content = textSer.serialize(argumentsValues.get(1).value);
					
				}catch(Exception ex){
					com.alvitra.Trace.logException(this, ex, false);
					com.alvitra.Trace.logError(this,"Serialization of object log failed.("+getMetaData().getFunctionName()+" function).");
				}
			}

			// The trigger name stays null when there is no trigger definition. It is then omitted
			// from the prefix, or passed as null to a ComponentLogger.
			String triggerName = null;
			if (context.getEventTriggerDefinition() != null){
				triggerName = context.getEventTriggerDefinition().getName();
			}

			// For example, message "start" with content "<x/>" becomes "start\n<x/>". A null
			// message is appended as the text "null".
			StringBuilder sb = new StringBuilder();
			sb.append(message);
			if (content != null){
				sb.append('\n').append(content);
			}
			message = sb.toString();
			
			Logger logger = null;
			// This stays true when there is no component or the component is a
			// FabricManagedComponent. It becomes false for other component types, which then get
			// no component prefix and fall back to Trace at the function's own level.
			boolean coreTraceRequired = true;
			if (context.getComponent() != null){
				if (context.getComponent() instanceof FabricManagedComponent){
					logger = ((FabricManagedComponent)context.getComponent()).getLogger();
				}else{
					coreTraceRequired = false;
				}
			}

			// A ComponentLogger receives the trigger name separately, so no bracketed prefix is
			// built for it.
			if(logger instanceof ComponentLogger){
				if(getMetaData().getFunctionName().equals("error")){
					((ComponentLogger) logger).logError(triggerName, message);
				}else if(getMetaData().getFunctionName().equals("debug")){
					((ComponentLogger) logger).logDebug(triggerName, message);
				}else if(getMetaData().getFunctionName().equals("info")){
					((ComponentLogger) logger).logInfo(triggerName, message);
				}
			}
			//No ComponentLogger available: prefix the message with component and trigger names.
			else{
				// The resulting form is "[type/name] [trigger] message", with each bracket present
				// only when its value applies.
				StringBuilder sb2 = new StringBuilder();
				if (context.getComponent() != null && coreTraceRequired){
					sb2.append('[');
					sb2.append(context.getComponent().getType()).append('/').append(context.getComponent().getName());
					sb2.append("] ");
				}
				if (triggerName != null){
					sb2.append('[');
					sb2.append(triggerName);
					sb2.append("] ");
				}
				sb2.append(message);
				message = sb2.toString();
				
				// With no component at all, or a managed component that has no logger, the message
				// is written as a Trace error whatever the function's level.
				if (logger == null && coreTraceRequired){
					com.alvitra.Trace.logError(this, "Unable to get logger from the host component. Writing to Trace...\n" + message);
				}else if (getMetaData().getFunctionName().equals("error")){
					logMessage(logger,message,Logger::logError, msg -> com.alvitra.Trace.logError(LogFunctionsUnit.class, msg));
				}else if(getMetaData().getFunctionName().equals("info")){
					logMessage(logger,message,Logger::logInfo, msg -> com.alvitra.Trace.logInfo(LogFunctionsUnit.class, msg));
				}else if(getMetaData().getFunctionName().equals("debug")){
					logMessage(logger,message,Logger::logDebug, msg -> com.alvitra.Trace.logDebug(LogFunctionsUnit.class, msg));
				}
			}
			return makeExpressionResult(null);
		}
		
		/**
		 * Writes through the logger when it is non-null, otherwise through the given Trace
		 * consumer.
		 */
		private void logMessage(Logger logger,String message,BiConsumer<Logger,String> loggerLogger,Consumer<String> traceLogger){
			if (logger !=null){
				loggerLogger.accept(logger, message);
			}else{
				traceLogger.accept(message);
			}
		}
	}
	
	/**
	 * LogErrorFunction writes at error level.
	 */
	public static class LogErrorFunction extends AbstractLogFunction {
		/**
		 * This name must match the strings compared in onEvaluate; otherwise none of the level
		 * branches would write anything.
		 */
		public static final String FUNCTION_NAME = "error";
		public static final FunctionMetaData metadata = createMetaData(FUNCTION_NAME);
		
		LogErrorFunction() {
			super(metadata);
		}
	}
	/**
	 * LogInfoFunction writes at info level.
	 */
	public static class LogInfoFunction extends AbstractLogFunction {
		public static final String FUNCTION_NAME = "info";
		public static final FunctionMetaData metadata = createMetaData(FUNCTION_NAME);
		
		LogInfoFunction() {
			super(metadata);
		}
	}
	
	/**
	 * LogDebugFunction writes at debug level.
	 */
	public static class LogDebugFunction extends AbstractLogFunction{
		public static final String FUNCTION_NAME = "debug";
		public static final FunctionMetaData metadata = createMetaData(FUNCTION_NAME);
		
		LogDebugFunction() {
			super(metadata);
		}
	}
}
