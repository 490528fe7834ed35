/*
 * Provides the event-related functions of the trigger expression language: building
 * acknowledgement, audit, mail, file, bytes and exception events, copying Event Identity
 * Management (EIM) data between events, and running a named converter plugin. Each nested function
 * class carries static FunctionMetaData (name, result type, arguments, help text) and overrides
 * the compile, validate and evaluate hooks of AbstractFunctionExpression. Compile and validate
 * check constant arguments, look up event prototypes, narrow the result type and record used event
 * ids. Evaluate then reads argumentsValues and asks the TriggerFunctionContext to create the
 * event. Validation stores state, such as the resolved event id or the converter plugin instance,
 * that evaluation later depends on.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.mapper.ConverterPlugin;
import com.alvitra.omf.mapper.ConverterPluginDescriptor;
import com.alvitra.omf.mapper.mf.ConverterPluginManager;
import com.alvitra.omf.mapper.mf.ConverterPluginManagerException;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.ExceptionEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ConstantExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.io.File;
import java.util.Arrays;

/**
 * Trigger functions that create events, copy event identity data and run converter plugins.
*/

public class EventFunctionsUnit extends AbstractFunctionsUnit {	
	
	/**
	 * Package-private and tied to FunctionsUnitType.EVENTS; the body registers each of the nine
	 * nested function classes by its class object, so a new function in this unit needs a
	 * registerFunction line here as well as its class.
	 */
	EventFunctionsUnit() {
		super(FunctionsUnitType.EVENTS);
		
		// register functions
		registerFunction(CreateAckFunction.class);
		registerFunction(CreateAckForEventIdFunction.class);

		registerFunction(CreateAuditEventFunction.class);
		registerFunction(CreateMailEventFunction.class);
		registerFunction(CreateFileEventFunction.class);
		registerFunction(CreateFileContentFunction.class);
		registerFunction(CreateExceptionEventFunction.class);
		
		registerFunction(CopyEIMFunction.class);

		registerFunction(ConvertFunction.class);
		
		
	}
		

	/**
	 * Creates and returns an instance of an AcknowledgementEvent datagram based on the supplied Source
	 *		Event Datagram and action. 
	 */
	public static class CreateAckFunction extends AbstractFunctionExpression {
		/**
		 * Built once when the class loads. The third argument is declared optional, so at
		 * evaluation argumentsValues holds either two or three entries, and onEvaluate tests the
		 * size before reading the action.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"createAck", 
					TypeFactory.createEventType("AcknowledgementEvent", AcknowledgementEvent.class),
					FunctionMetaData.Arguments.builder()
							.add(
									"event", 
									TypeFactory.createEventType(),
									"event for which AcknowledgementEvent is created")
							.add(
									"withSourceData", 
									TypeFactory.BOOLEAN,
									"if true data from source event are set to result AcknowledgementEvent")
							.addOptional(
									"onAcknowledgeAction", 
									TypeFactory.createEnumType("AcknowledgeAction", AcknowledgeAction.class.getName()),
									"acknowledge action, default action is AcknowledgeAction.ACKNOWLEDGE\n" +
									"the following actions are allowed:\n" +
									"  AcknowledgeAction.ACKNOWLEDGE             - Acknowledges an event datagram but takes no further action.\n" +
									"  AcknowledgeAction.ACKNOWLEDGE_AND_FORWARD - Acknowledges the event datagram and forwards it to its next destination specified by ForwardTo.\n" +
									"  AcknowledgeAction.ACKNOWLEDGE_AND_DISCARD - Acknowledges the event datagram and discards it.\n" +
									"                                              If an event datagram is queued up it is removed from the queue. This is how a standard message queue functions.\n" +
									"  AcknowledgeAction.ACKNOWLEDGE_AND_EXPIRE  - Acknowledges the event datagram and specifies that this datagram should be expired by the processor.\n" +
									"  AcknowledgeAction.ACKNOWLEDGE_UNDELIVERED - Acknowledges the event datagram as not delivered to its destination.\n" +
									"  AcknowledgeAction.ACKNOWLEDGE_AND_SUSPEND - Acknowledges the event datagram and instructs the recipient that all further processing of this eventId should be suspended." )
								.build(),
					"Creates and returns an instance of an AcknowledgementEvent datagram based on the supplied Source Event Datagram and action.\n" +
					"It is expected that Event Identity Management elements from the header are copied into the acknowledgement to allow correlation between an event and it's acknowledgement.\n" +
					"If withSourceData flag is true data from source event are set to AcknowledgeEvent.");
		}

		public CreateAckFunction() {
			super(metadata);
		}

		/**
		 * Checks the two required arguments, asks the context to build the acknowledgement for the
		 * source event, then applies the optional action. Without that third argument the action
		 * is left as the context set it.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			checkArgumentNotNull(1);
			
			// The declared argument type is a generic event type, so the runtime value is checked
			// explicitly before the cast below.
			if ( !( argumentsValues.get(0).value instanceof ImmutableEventDatagram ) )
				throw argumentException(0, "Should be of type event.");

			ImmutableEventDatagram event = (ImmutableEventDatagram)argumentsValues.get(0).value;
			// Unboxing relies on checkArgumentNotNull(1) above having rejected a null flag; the
			// cast assumes the value is a Boolean, as the BOOLEAN metadata type declares.
			boolean withSourceData = ((Boolean) argumentsValues.get(1).value).booleanValue();
							
			// A ValueConversionException is reported against argument 1, the withSourceData flag;
			// any other failure is wrapped in a generic execution error. The specific catch must
			// stay ahead of the Exception catch, or Java rejects the unreachable clause.
			try {
				AcknowledgementEvent ackEvent = triggerFunctionContext.createAcknowledgement(event, withSourceData);
				// A size above two means the caller supplied onAcknowledgeAction; the value is
				// cast to the AcknowledgeAction enum as declared in the metadata.
				if (argumentsValues.size() > 2 ) {
					ackEvent.setAction((AcknowledgeAction)(argumentsValues.get(2).value));
				}				
				return makeExpressionResult(ackEvent);
			} catch (ValueConversionException e) {
				throw argumentException(1, e.getMessage());
			} catch (Exception e) {
				throw new ExpressionExecutionException("Creating Acknowledgement Event failed.", this, e);
			} 

		}		

		@Override
		protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
			// The compile step needs the static event type of argument 0, so the source expression
			// must already carry an EventType with an event id; an empty or null id is rejected.
			AbstractExpression result = super.onCompile(context);
			EventType eventType = ((EventType)arguments.get(0).getResultType());
			
			String eventId = eventType.getEventId();
			if(eventId == null || eventId.length()==0)
				throw argumentException(0, "EventId not defined.");				
			// The result type uses the reply id derived from the source id, but the id recorded as
			// used just below is the original source id, not the reply id.
			setResultType(TypeFactory.createEventType(createReplyEventId(eventId)));
			getParentBlock().getStatementContext().addUsedEventId(eventId);
			return result;
		}

		/**
		 * Repeats the event-id check of onCompile, but sets a fuller result type that also names
		 * the AcknowledgementEvent model and its class together with the reply id.
		 */
		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			super.validate(context);
			
			EventType eventType = ((EventType)arguments.get(0).getResultType());
			String eventId = eventType.getEventId();
			if(eventId == null || eventId.length()==0)
				throw argumentException(0, "EventId not defined.");		
			setResultType(TypeFactory.createEventType("AcknowledgementEvent", AcknowledgementEvent.class, createReplyEventId(eventId)));
		}
		/**
		 * Adds the prefix only once: "order.created" becomes "e.reply.order.created", while
		 * "e.reply.order.created" is returned unchanged, so acknowledging an acknowledgement does
		 * not stack prefixes.
		 */
		private String createReplyEventId(String eventId) {
			return eventId.startsWith("e.reply.") ? eventId : "e.reply."+eventId;
		}
	}
	
	/**
	 * 	Creates an instance of AcknowledgementEvent using the specified event id.
	 */
	public static class CreateAckForEventIdFunction extends AbstractFunctionExpression {
		/**
		 * Takes a single string argument, the id of the acknowledgement to create, with no source
		 * event.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"createAckForEventId", 
					TypeFactory.createEventType("AcknowledgementEvent", AcknowledgementEvent.class),
					FunctionMetaData.Arguments.builder()
							.add(
									"eventId", 
									TypeFactory.STRING,
									"event id of a result event.")
								.build(),
					"Creates an instance of AcknowledgementEvent using the specified event id.");
		}

		public CreateAckForEventIdFunction() {
			super(metadata);
		}

		/**
		 * The id comes from the evaluated argument at run time. Any failure from the context,
		 * including a bad id, becomes an ExpressionExecutionException.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			try {	
				String eventId = (String)argumentsValues.get(0).value;				
				AcknowledgementEvent ackEvent = triggerFunctionContext.createAcknowledgement(eventId);						
				return makeExpressionResult(ackEvent);
			} catch (Exception e) {
				throw new ExpressionExecutionException("Creating Acknowledgement Event failed.", this, e);
			} 
		}		

		@Override
		protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
			AbstractExpression result = super.onCompile(context);		
			
			// Evaluates argument 0 during compilation to learn the event id. This yields a usable
			// string only for a constant expression, which validate enforces.
			String eventId = (String)arguments.get(0).evaluateValueType(context).value;		
			setResultType(TypeFactory.createEventType(eventId));
			getParentBlock().getStatementContext().addUsedEventId(eventId);
			return result;
		}
		

		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			super.validate(context);
			
			// Rejecting non-constant expressions ensures the id read here at validation time is
			// the same one evaluation will see.
			if( !(arguments.get(0) instanceof ConstantExpression) )
				throw argumentException(0, "Only constant string allowed for the eventId.");
			String eventId = (String)arguments.get(0).evaluateValueType(context).value;
			if(eventId == null)
				throw argumentException(0, "Null value not allowed for the eventId.");
			
			setResultType(TypeFactory.createEventType("AcknowledgementEvent", AcknowledgementEvent.class, eventId));
		}
		
	}

	/**
	 * Shared base for functions whose first argument is a constant event id. onCompile or validate
	 * resolves that id into the eventId field, and createEvent later uses the field to build the
	 * event. T is the expected event model, and eventModelClass's simple name is compared with the
	 * prototype's model name during validation.
	 */
	abstract static class AbstractCreateEventFunction<T extends ImmutableEventDatagram> extends AbstractFunctionExpression{

		/**
		 * Used only in validate, where its simple name such as "AuditEvent" must equal the
		 * prototype's model name.
		 */
		private Class<? extends T> eventModelClass; 
		/**
		 * Null until onCompile or validate runs. After that it holds the transformed id, so
		 * createEvent must not be called before one of them.
		 */
		private String eventId;
				

		protected AbstractCreateEventFunction(FunctionMetaData metaData, Class<? extends T> eventModelClass) {
			super(metaData);
			this.eventModelClass = eventModelClass;
		}

		protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
			AbstractExpression result = super.onCompile(context);
			// Only a ConstantExpression can be evaluated reliably at compile time, so any other
			// expression for the id is refused.
			if( !(arguments.get(0) instanceof ConstantExpression) )
				throw argumentException(0, "Only constant string allowed for the eventId.");
			eventId = (String)arguments.get(0).evaluateValueType(context).value;
			if(eventId == null)
				throw argumentException(0, "Null value not allowed for the eventId.");
			// The id is transformed before its syntax is checked. For the audit subclass, "user"
			// first becomes "event.audit.user" and that result is passed to
			// StringUtils.validateEventId.
			eventId = transformEventId(eventId);			
			if( !StringUtils.validateEventId(eventId))
				throw new ExpressionExecutionException("Invalid event id ["+eventId+"].", this);

			setResultType(TypeFactory.createEventType(eventId));
			// Records the transformed id in the enclosing statement context, matching the id
			// createEvent will later use.
			getParentBlock().getStatementContext().addUsedEventId(eventId);

			return result;
		}

		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			super.validate(context);

			if( !(arguments.get(0) instanceof ConstantExpression) )
				throw argumentException(0, "Only constant string allowed for the eventId.");
			eventId = (String)arguments.get(0).evaluateValueType(context).value;
			if(eventId == null)
				throw argumentException(0, "Null value not allowed for the eventId.");
			eventId = transformEventId(eventId);			
			// Validation goes further than compilation: the transformed id must name an existing
			// event prototype in the context.
			Prototype prototype = context.lookupEventPrototype(eventId);
			if(prototype == null)
				throw new ExpressionExecutionException("Event prototype ["+eventId+"] does not exist.", this);
			// Guards against an id whose prototype uses a different model. For example, a mail
			// function given an id whose prototype model is "AuditEvent" fails here, because
			// "MailEvent" is expected.
			if(!((Prototype)prototype).getModelName().equals(eventModelClass.getSimpleName()))
				throw new ExpressionExecutionException("Event ["+eventId+"] model should be '"+eventModelClass.getSimpleName()+"', but it is '"
						+((Prototype)prototype).getModelName()+"'.", this);
			// Any failure while building the full event type from the context is reported against
			// argument 0 with the id in the message.
			try {
				setResultType(TypeFactory.createEventType(context, eventId));
			} catch(Exception e) {
				throw argumentException(0, "Failed to create event ["+eventId+"].");
			}
		}


		/**
		 * The cast to T is unchecked because of type erasure. A model mismatch would therefore
		 * show up as a ClassCastException where the caller assigns the result, so the model-name
		 * check in validate is what keeps this consistent.
		 */
		protected T createEvent(TriggerFunctionContext context) throws ExpressionExecutionException {
			T event = null;			
			try {
				event = (T)context.createEvent(eventId);
			} catch (DatagramFactoryException e) {
				throw new ExpressionExecutionException("Failed to create event ["+eventId+"] instance. Cause: "+
						e.getMessage(), this, e);
			}
			// A null result from the context is turned into an execution error, so callers never
			// get a null event from this method.
			if( event == null ) {
				throw new ExpressionExecutionException("Failed to create event ["+eventId+"] instance.", this);
			}
			return event;
		}
		
		protected String getEventId() {
			return eventId;
		}

		protected Class<? extends T> getEventModelClass() {
			return eventModelClass;
		}
		
		/**
		 * Hook applied to the raw constant id in both onCompile and validate. The default returns
		 * it unchanged, and CreateAuditEventFunction overrides it to map short aliases.
		 */
		protected String transformEventId(String eventId) {
			return eventId;
		}
		
	}	

	/**
	 * 	Creates and returns an instance of an audit event datagram based on specified auditEventId, auditMessage and severity.
	 *  If baseEvent is specified then Event Identity Management elements from the header are copied into the result auditEvent.
	 */
	public static class CreateAuditEventFunction extends AbstractCreateEventFunction<AuditEvent> {
		/**
		 * Three required arguments and an optional fourth, baseEvent. The argument count at
		 * evaluation therefore tells whether EIM data must be copied.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"createAuditEvent", 
					TypeFactory.createEventType(),
					FunctionMetaData.Arguments.builder()
							.add(
									"auditEventId", 
									TypeFactory.STRING,
									"result AuditEvent id can be set to real eventId or to 'default', 'sql', 'process' " +
									"or 'user' that cast to event.audit.{default|sql|process|user} event ids")
							.add(
									"auditMessage", 
									TypeFactory.STRING,
									"audit message that set to the result AuditEvent")
							.add(
									"severity", 
									TypeFactory.createEnumType("Severity", Severity.class.getName()),
									"severity that set to the result AuditEvent, possible values: Severity.SERVE, Severity.WARNING, Severity.INFO, Severity.GENERIC")
							.addOptional(
									"baseEvent", 
									TypeFactory.createEventType(),
									"if set EIM info copied to the result AuditEvent")
								.build(),
					"Creates and returns an instance of an audit event datagram based on specified auditEventId, auditMessage and severity.\n" +
					"If baseEvent is specified then Event Identity Management elements from the header are copied into the result auditEvent.");
		}

		public CreateAuditEventFunction() {
			super(metadata, AuditEvent.class);
		}

		/**
		 * Argument 0 is null-checked, but its run-time value is not otherwise read. The event is
		 * created from the eventId resolved at compile or validate time.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			checkArgumentNotNull(1);
			checkArgumentNotNull(2);
			
			String auditMessage = (String)argumentsValues.get(1).value;
			Severity severity = (Severity)argumentsValues.get(2).value;
				
			AuditEvent auditEvent = createEvent(triggerFunctionContext);									
							
			try {
				// Both setters may throw SecurityViolationException, which is wrapped with the
				// resolved event id in the message.
				auditEvent.setAuditData(auditMessage);
				auditEvent.setSeverity(severity);
			} catch (SecurityViolationException e) {
				throw new ExpressionExecutionException("Failed to set audit event ["+getEventId()+"] properties. Cause: "+
						e.getMessage(), this, e);
			}
			// A fourth value means baseEvent was supplied, and its correlation id, group id and
			// key are copied onto the new audit event.
			if (argumentsValues.size() > 3 ) {
				copyEIM(((ImmutableEventDatagram)argumentsValues.get(3).value), auditEvent);
			}						

			return makeExpressionResult(auditEvent);
		}			
		/**
		 * Maps the four aliases to full ids: "default" to "event.audit", "sql" to
		 * "event.audit.sql", "process" to "event.audit.process", "user" to "event.audit.user". Any
		 * other string, such as "event.audit.custom", passes through unchanged.
		 */
		protected String transformEventId(String eventId) {
			if (eventId.equals("default"))
				eventId = "event.audit";			
			else if (eventId.equals("sql"))
				eventId = "event.audit.sql";
			else if (eventId.equals("process"))
				eventId = "event.audit.process";
			else if (eventId.equals("user"))
				eventId = "event.audit.user";
			return eventId;
		}
	}

	/**
	 * Builds a MailEvent from up to seven positional arguments. The first five are required, and
	 * ccRecipients and baseEvent are optional trailing ones.
	 */
	public static class CreateMailEventFunction extends AbstractCreateEventFunction<MailEvent> {
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"createMailEvent", 
					TypeFactory.createEventType(),
					FunctionMetaData.Arguments.builder()
							.add(
									"mailEventId", 
									TypeFactory.STRING,
									"result MailEvent id, should be constant string")
							.add(
									"subject", 
									TypeFactory.STRING,
									"mail subject")
							.add(
									"body", 
									TypeFactory.STRING,
									"mail body")
							.add(
									"contentType", 
									TypeFactory.STRING,
									"mail content type, if null then 'text/html' type is used")
							.add(
									"toRecipients", 
									TypeFactory.STRING,
									"list of comma separated recipient mail addresses")
							.addOptional(
									"ccRecipients", 
									TypeFactory.STRING,
									"list of comma separated cc mail addresses")
							.addOptional(
									"baseEvent", 
									TypeFactory.createEventType(),
									"if set EIM info copied to the result MailEvent")
								.build(),
					"Creates and returns an instance of a mail event datagram based on specified arguments.\n" +
					"If baseEvent is specified then Event Identity Management elements from the header are copied into the result mailEvent.");
		}

		public CreateMailEventFunction() {
			super(metadata, MailEvent.class);
		}

		/**
		 * Reads the arguments and validates the recipients before asking the context for the
		 * event, so a missing recipient list fails without creating an event instance.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {
			
			String subject = (String)argumentsValues.get(1).value;
			String body = (String)argumentsValues.get(2).value;
			String contentType = (String)argumentsValues.get(3).value;
			String toRecipients = (String)argumentsValues.get(4).value;
			// The cc value is read only when a sixth argument exists; otherwise it stays null and
			// no cc list is set.
			String ccRecipients = (argumentsValues.size() > 5)? (String)argumentsValues.get(5).value : null;			
			
			// A null content type falls back to "text/html", as the argument description states.
			if(contentType == null)
				contentType = "text/html";
			// Both null and the empty string are rejected for toRecipients, and the error is
			// reported against argument index 4.
			if(toRecipients == null || toRecipients.length() == 0)
				throw argumentException(4, "Recipients should be set.");
			
			
			MailEvent mailEvent = super.createEvent(triggerFunctionContext);
			
			try {
				mailEvent.setSubject(subject);
				mailEvent.setBody(body);
				mailEvent.setContentType(contentType);
				// Splits on commas with no trimming, so "a,b" gives ["a", "b"] while "a, b" gives
				// ["a", " b"] with a leading space kept.
				mailEvent.setTo(Arrays.asList(toRecipients.split(",")));
				if ( ccRecipients != null && ccRecipients.length() > 0 )
					mailEvent.setCc(Arrays.asList(ccRecipients.split(",")));
			} catch (SecurityViolationException e) {
				throw new ExpressionExecutionException("Failed to set mail event ["+getEventId()+"] properties. Cause: "+
						e.getMessage(), this, e);
			}

			// Arguments are positional, so baseEvent at index 6 is reached only when a sixth
			// value, the cc list, is also present, even if that value is null.
			if (argumentsValues.size() > 6 ) {
				copyEIM((ImmutableEventDatagram)argumentsValues.get(6).value, mailEvent);
			}						
			return makeExpressionResult(mailEvent);
		}			
	}
		
	/**	
	 * Creates and returns an instance of file event datagram based on specified filepath. 
	 */
	public static class CreateFileEventFunction extends AbstractCreateEventFunction<FileEvent> {
		/**
		 * Both arguments are required strings: the event id and the path of the file the event
		 * describes.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"createFileEvent", 
					TypeFactory.createEventType(),
					FunctionMetaData.Arguments.builder()
							.add(
									"fileEventId", 
									TypeFactory.STRING,
									"result FileEvent id, should be constant string")
							.add(
									"filepath", 
									TypeFactory.STRING,
									"file path")
								.build(),
					"Creates and returns an instance of file event datagram based on specified filepath.");
		}

		public CreateFileEventFunction() {
			super(metadata, FileEvent.class);
		}

		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			checkArgumentNotNull(1);
			String filepath = (String)argumentsValues.get(1).value;

			FileEvent fileEvent = createEvent(triggerFunctionContext);									
									
			try {
				// The file is wrapped in a java.io.File and the event is initialised with
				// FileState.STATIC. Any exception from init is wrapped with the event id.
				fileEvent.init(new File(filepath), FileState.STATIC);
			} catch (Exception e) {
				throw new ExpressionExecutionException("Failed to init file event ["+getEventId()+"]. Cause: "+
						e.getMessage(), this, e);
			}	
			return makeExpressionResult(fileEvent);
		}			

	}

	/**
	 * Creates and returns an instance of an BytesEvent initialized with provided file data. 
	 * If second argument is FileEvent EIM information is copied to BytesEvent.
	 */
	public static class CreateFileContentFunction extends AbstractCreateEventFunction<BytesEvent> {
		/**
		 * The second argument lists two accepted types, STRING and the FileEvent event type, so
		 * either a path or a file event may be passed.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"createFileContent", 
					TypeFactory.createEventType(BytesEvent.class.getSimpleName(), BytesEvent.class), 
					FunctionMetaData.Arguments.builder()
							.add(
									"bytesEventId", 
									TypeFactory.STRING, 
									"result BytesEvent id, should be constant string")
							.add(
									"filepathOrFileEvent", 
									TypeFactory.STRING, TypeFactory.createEventType(FileEvent.class.getSimpleName(), FileEvent.class),
									"filepath or FileEvent")
							.build(),
					"Creates and returns an instance of an BytesEvent initialized with provided file data.\n" +
					"If second argument is FileEvent EIM information is copied to BytesEvent.");
		}

		public CreateFileContentFunction() {
			super(metadata, BytesEvent.class);
		}

		/**
		 * Resolves a file path from argument 1, creates the BytesEvent, loads the whole file into
		 * it and, when a FileEvent was given, copies that event's EIM data too.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			checkArgumentNotNull(1);

			FileEvent fileEvent = null;			
			String filepath = null;						
			// The FileEvent check comes first. A String takes the else branch, and any other
			// runtime type is rejected with the type name in the message.
			if(argumentsValues.get(1).value instanceof FileEvent) {
				fileEvent = (FileEvent)argumentsValues.get(1).value;
				try {
					filepath = fileEvent.getAbsoluteFileName();
				} catch (SecurityViolationException e) {
					throw argumentException(1, "Failed to extract filename. Cause: "+e.getMessage());
				}
			} else if ( argumentsValues.get(1).value instanceof String )
				filepath = (String) argumentsValues.get(1).value;
			else
				throw argumentException(1, "Wrong type of arguments, should be String or FileEvent, but passed '"+
					argumentsValues.get(1).type.getName()+"'.");	

			BytesEvent bytesEvent = createEvent(triggerFunctionContext);						
			
			try {
				// The file content is read in full through FileIOUtils. Any exception from the
				// read, setBytes or the EIM copy is wrapped with the bytes event id.
				bytesEvent.setBytes(FileIOUtils.getFileContent(new File(filepath)));
				if(fileEvent != null)
					copyEIM(fileEvent, bytesEvent);
				
			} catch (Exception e) {
				throw new ExpressionExecutionException("Failed to init bytes event ["+getEventId()+"]. Cause: "+
						e.getMessage(), this, e);
			}	
			return makeExpressionResult(bytesEvent);
		}

	}	
	/**
	 *  Creates and returns an instance of an ExceptionEvent initialized with specified message, code and severity.
	 *  If baseEvent is specified then Event Identity Management elements from the header are copied into
	 *  the result exception event.
	 */
	public static class CreateExceptionEventFunction extends AbstractFunctionExpression {
		/**
		 * The result type is fixed to the id "event.exception", and all four arguments after the
		 * message are optional and positional.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"createExceptionEvent", 
					TypeFactory.createEventType(ExceptionEvent.class.getSimpleName(), ExceptionEvent.class, "event.exception"), 
					FunctionMetaData.Arguments.builder()
							.add(
									"errorMessage", 
									TypeFactory.STRING, 
									"error message")
							.addOptional(
									"errorCode", 
									TypeFactory.INT, 
									"error code")
							.addOptional(
									"severity", 
									TypeFactory.createEnumType("Severity", Severity.class.getName()),
									"severity, possible values: Severity.SERVE, Severity.WARNING, Severity.INFO, Severity.GENERIC")									
							.addOptional(
									"baseEvent", 
									TypeFactory.createEventType(),
									"base event, if specified EIM copies to result event")									
							.build(),
					"Creates and returns an instance of an ExceptionEvent initialized with specified message, code and severity.\n" +
					"If baseEvent is specified then Event Identity Management elements from the header are copied into the result exception event.");
		}

		public CreateExceptionEventFunction() {
			super(metadata);
		}

		/**
		 * Does not use AbstractCreateEventFunction. It asks the context directly for the fixed id
		 * "event.exception" and treats a factory error or a null result as an execution failure.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {				
			ExceptionEvent exceptionEvent = null;
			try {
				exceptionEvent = (ExceptionEvent)triggerFunctionContext.createEvent("event.exception");
			} catch (DatagramFactoryException e) {
				throw new ExpressionExecutionException("Failed to create event [event.exception] instance. Cause: "+
						e.getMessage(), this, e);
			}
			if( exceptionEvent == null ) {
				throw new ExpressionExecutionException("Failed to create event [event.exception] instance.", this);
			}

			exceptionEvent.setErrorMessage((String)argumentsValues.get(0).value);
			// Each optional value is applied only if present by position. For example, with three
			// arguments the code and severity are set and no EIM copy happens.
			if (argumentsValues.size() > 1)
				exceptionEvent.setErrorCode((Integer)argumentsValues.get(1).value);

			if (argumentsValues.size() > 2)
				exceptionEvent.setSeverity((Severity)(argumentsValues.get(2).value));

			if (argumentsValues.size() > 3 ) {
				// A null baseEvent is skipped here rather than passed on to copyEIM.
				if(argumentsValues.get(3).value != null)
					copyEIM((ImmutableEventDatagram)argumentsValues.get(3).value, exceptionEvent);
			}						

			return makeExpressionResult(exceptionEvent);
		}		

		@Override
		protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
			AbstractExpression result = super.onCompile(context);	
			// Records the fixed exception id as used, since no id argument exists to take it from.
			getParentBlock().getStatementContext().addUsedEventId("event.exception");
			return result;
		}		

		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {			
			super.validate(context);
			
			String eventId = "event.exception";		
			
			// Same prototype and model-name checks as the event-creating base class, but against
			// the fixed id and the ExceptionEvent model.
			Prototype prototype = context.lookupEventPrototype(eventId);
			if(prototype == null)
				throw new ExpressionExecutionException("Exception prototype ["+eventId+"] does not exist.", this);
			if(!((Prototype)prototype).getModelName().equals(ExceptionEvent.class.getSimpleName()))
				throw new ExpressionExecutionException("Event ["+eventId+"] should be '"+ExceptionEvent.class.getSimpleName()+"', but passed "
						+((Prototype)prototype).getModelName()+".", this);

		}
		
	}

		
	/**
	 * Copies Event Identity Management elements(correlationId, eventKey and eventGroupId) from sourceEvent to targetEvent.
	 */
	public static class CopyEIMFunction extends AbstractFunctionExpression {
		/**
		 * Declared with VOIDTYPE as its result, and it takes two event-typed arguments: the source
		 * and the target.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"copyEIM", 
					TypeFactory.VOIDTYPE,
					FunctionMetaData.Arguments.builder()
					.add(
							"sourceEvent", 
							TypeFactory.createEventType(),
							"source event")
					.add(
							"tragetEvent", 
							TypeFactory.createEventType(),
							"target event")				
					.build(),
					"Copies Event Identity Management elements(correlationId, eventKey and eventGroupId) from sourceEvent to targetEvent.");
		}

		public CopyEIMFunction() {
			super(metadata);
		}

		/**
		 * The target event is modified in place by the shared copyEIM helper, and the expression
		 * itself yields a null result.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext triggerFunctionContext) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			checkArgumentNotNull(1);
			ImmutableEventDatagram fromEvent =(ImmutableEventDatagram)argumentsValues.get(0).value;
			ImmutableEventDatagram toEvent =(ImmutableEventDatagram)argumentsValues.get(1).value;
			
			copyEIM(fromEvent, toEvent);
						
			return makeExpressionResult(null);
		}		

		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			super.validate(context);
			
		}
		
	}

	/**
	 * Executes converter plugin with specified 'converterName' and specified 'object'.
	 * Returns converted object. Converter name should be constant.
	 */
	public static class ConvertFunction extends AbstractFunctionExpression {
		/**
		 * Runs a converter plugin named by a constant first argument. validate resolves the
		 * plugin, checks the input type and sets the output type, and evaluation then only calls
		 * convert.
		 */
		public final static FunctionMetaData metadata = createMetaData();

		/**
		 * Set only by validate and read by onEvaluate, so validate must run on this instance
		 * before any evaluation.
		 */
		private ConverterPlugin converterPlugin;

		private static FunctionMetaData createMetaData() {
			return new FunctionMetaData(
					"convert", 
					TypeFactory.createObjectType(),
					FunctionMetaData.Arguments.builder()
							.add(
									"converterName", 
									TypeFactory.STRING, 
									"name of converter plugin, should be constant string")
							.add("object",
									TypeFactory.createObjectType(),
									"object to convert")
							.build(),
					"Executes converter plugin with specified 'converterName' and specified 'object'.\n" +
					"Returns converted object. Converter name should be constant.");
		}

		public ConvertFunction() {
			super(metadata);
		}


		/**
		 * Passes the second argument's value to the plugin prepared during validation. Any
		 * exception, including one from the plugin, is wrapped with its message.
		 */
		protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
			try {
				return makeExpressionResult(
						converterPlugin.convert(argumentsValues.get(1).value));
			} catch (Exception e) {
				throw new ExpressionExecutionException("Conversion failed: "+e.getMessage(), this, e);
			} 
		}		
		
		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			super.validate(context);

			// The converter has to be fixed at validation time, so only a constant name is
			// accepted.
			if( !(arguments.get(0) instanceof ConstantExpression) )
				throw argumentException(0, "Only constant string allowed for the converterName.");

			String converterName = (String)arguments.get(0).evaluateValueType(context).value;
			if(converterName == null )
				throw new ExpressionExecutionException("Converter "+"name should be not null.", this);

			// The context may lack a plugin manager, and that case is reported as an error rather
			// than proceeding.
			ConverterPluginManager converterPluginManager = context.getConverterPluginManager();
			if ( converterPluginManager == null  )
				throw new ExpressionExecutionException("Converter "+"plugin manager is not avaiable.", this);

			// Existence is checked before the descriptor is fetched, so the descriptor lookup
			// below only runs for a known name.
			if ( !converterPluginManager.existsConverterPlugin(converterName) )
				throw new ExpressionExecutionException("Converter plugin '"+converterName+"' doesn't exist.", this);

			ConverterPluginDescriptor converterPluginDescriptor = converterPluginManager.getConverterPluginDescriptor(converterName);

			Type<?> inType = null;
			try {
				// A null inbound type is turned into a ClassNotFoundException so it shares the
				// handler for a missing type class.
				inType = TypeFactory.createType(converterPluginDescriptor.getInboundSemanticType(), context);
				if( inType == null )
					throw new ClassNotFoundException();
				// canConvert signals an incompatible argument type by throwing
				// TypeConversionException, which is reported against argument 1 naming both types.
				inType.canConvert(arguments.get(1).getResultType());
			} catch (ClassNotFoundException e) {
				throw new ExpressionExecutionException("Failed to initialize inbound semantic type '"+
						converterPluginDescriptor.getInboundSemanticType()+"'.", this, e);
			} catch (TypeConversionException e) {
				throw argumentException(1, "Failed to convert object of type '"+arguments.get(1).getResultType().getName()+
						"' to '"+inType.getName()+"'.");
			}
			try {
				// The function's static result type becomes the plugin's outbound semantic type,
				// replacing the generic object type from the metadata.
				setResultType(TypeFactory.createType(converterPluginDescriptor.getOutboundSemanticType(), context));
			} catch (ClassNotFoundException e) {
				throw new ExpressionExecutionException("Failed to initialize converter outbound semantic type '"+
						converterPluginDescriptor.getOutboundSemanticType()+"'.", this, e);
			}

			try {
				// One plugin instance is created per validation and kept in the field for all
				// later evaluations of this expression.
				converterPlugin = converterPluginManager.createConverterPlugin(converterName);
			} catch (ConverterPluginManagerException e) {
				throw new ExpressionExecutionException(
						"Failed to create converter '"+converterName+"'. Cause: "+e.getMessage(), this, e);
			}
		}


	}
	
	/**
	 * Copies correlation id, event group id and event key from one datagram to another. Each side
	 * is matched by the first instanceof branch that fits; OpaqueDatagram has no correlation id on
	 * either side.
	 */
	private static void copyEIM(ImmutableEventDatagram from, ImmutableEventDatagram to) {
		String eventKey = null;
		String eventGroupId = null;
		byte[] correlationIdAsBytes = null;
		// When the source matches none of the four types, all three values stay null, and those
		// nulls are then written to the target.
		if (from instanceof EventDatagram) {
			correlationIdAsBytes = ((EventDatagram)from).getCorrelationIdAsBytes();
			eventGroupId = ((EventDatagram)from).getEventGroupId();
			eventKey = ((EventDatagram)from).getEventKey();
		} else if (from instanceof ExceptionEventDatagram) {			
			correlationIdAsBytes = ((ExceptionEventDatagram)from).getCorrelationIdAsBytes();
			eventGroupId = ((ExceptionEventDatagram)from).getEventGroupId();
			eventKey = ((ExceptionEventDatagram)from).getEventKey();
		} else if (from instanceof AdvisoryEventDatagram) {			
			correlationIdAsBytes = ((AdvisoryEventDatagram)from).getCorrelationIdAsBytes();
			eventGroupId = ((AdvisoryEventDatagram)from).getEventGroupId();
			eventKey = ((AdvisoryEventDatagram)from).getEventKey();
		} else if (from instanceof OpaqueDatagram) {
			// An opaque source leaves correlationIdAsBytes null. Copying from an OpaqueDatagram to
			// an EventDatagram therefore sets the target's correlation id to null.
			eventGroupId = ((OpaqueDatagram)from).getEventGroupId();
			eventKey = ((OpaqueDatagram)from).getEventKey();
		}										

		// All available values are written, including nulls, so the target's existing EIM fields
		// are overwritten rather than merged. A target of an unmatched type is left untouched.
		if (to instanceof EventDatagram) {
			((EventDatagram)to).setCorrelationIdAsBytes(correlationIdAsBytes);
			((EventDatagram)to).setEventGroupId(eventGroupId);
			((EventDatagram)to).setEventKey(eventKey);
		} else if (to instanceof ExceptionEventDatagram) {
			((ExceptionEventDatagram)to).setCorrelationIdAsBytes(correlationIdAsBytes);
			((ExceptionEventDatagram)to).setEventGroupId(eventGroupId);
			((ExceptionEventDatagram)to).setEventKey(eventKey);
		} else if (to instanceof AdvisoryEventDatagram) {
			((AdvisoryEventDatagram)to).setCorrelationIdAsBytes(correlationIdAsBytes);
			((AdvisoryEventDatagram)to).setEventGroupId(eventGroupId);
			((AdvisoryEventDatagram)to).setEventKey(eventKey);
		} else if (to instanceof OpaqueDatagram) {
			((OpaqueDatagram)to).setEventGroupId(eventGroupId);
			((OpaqueDatagram)to).setEventKey(eventKey);
		}		
	}
}
