/*
 * Implements the trigger-language expression `parent.property` on events, both for reading and for
 * assignment. Validation and evaluation try three strategies in the same order: a field registered
 * with the specific-field manager, then a getter found by FieldAccessorByMethodExpression, and
 * last a dynamic property read through the EventDatagramWithProperties methods. That last step is
 * only allowed when the parent's event class implements that interface. The result type starts as
 * the generic object type and is narrowed as each step learns more, including at runtime by the
 * inner accessor. complete() offers property-name completion from a sample event or from the event
 * class.
 */
package com.alvitra.sef.evtrigger.function.fields.event;

import com.alvitra.Trace;
import com.alvitra.ds.parser.completion.EventPropertiesCompleter;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.EventDatagramWithProperties;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.AbstractTransactionalValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.fields.FieldAccessorByMethodExpression;
import com.alvitra.sef.evtrigger.function.fields.SpecificFieldAccessorsManager;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EventValueAccessorExpression extends AbstractExpression implements AssignableExpression {

	private AbstractExpression parentExpression;

	private String propertyName;

	/**
	 * Reflective handles to EventDatagramWithProperties methods, looked up once and invoked on
	 * whatever object the parent yields, so the dynamic path needs no cast.
	 */
	private static final Method GET_PROPERTY_METHOD;

	private static final Method SET_PROPERTY_METHOD;

	private static final Method EXISTS_PROPERTY_METHOD;

	private static final Method GET_PROPERTY_TYPE_METHOD;

	private static final Method GET_PROPERTY_NAMES_METHOD;

	static {
		try {
			GET_PROPERTY_METHOD = EventDatagramWithProperties.class.getMethod("getEventObjectProperty", String.class);
			SET_PROPERTY_METHOD = EventDatagramWithProperties.class.getMethod("setEventObjectProperty", String.class,
					Object.class);
			EXISTS_PROPERTY_METHOD = EventDatagramWithProperties.class.getMethod("existsEventProperty", String.class);
			GET_PROPERTY_TYPE_METHOD = EventDatagramWithProperties.class.getMethod("getEventPropertyType",
					String.class);
			GET_PROPERTY_NAMES_METHOD = EventDatagramWithProperties.class.getMethod("getEventPropertyNames");

			GET_PROPERTY_METHOD.setAccessible(true);
			SET_PROPERTY_METHOD.setAccessible(true);
			EXISTS_PROPERTY_METHOD.setAccessible(true);
			GET_PROPERTY_TYPE_METHOD.setAccessible(true);
			GET_PROPERTY_NAMES_METHOD.setAccessible(true);
		} catch (Exception ex) {
			// A missing method makes class initialisation fail.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates expression for accessing event properties.
	 */
	public EventValueAccessorExpression(AbstractExpression parentExpression, String propertyName) {
		this(parentExpression, propertyName, false);
	}

	/**
	 * With forComplete set the name is kept as typed, so complete() hands the unresolved text to
	 * the completer; otherwise aliases such as "EventReplyTo" become "eventReplyTo".
	 */
	public EventValueAccessorExpression(AbstractExpression parentExpression, String propertyName, boolean forComplete) {
		super(Priority.PRIORITY1);
		this.parentExpression = parentExpression;

		this.propertyName = forComplete ? propertyName : EventSpecificFieldAccessors.resolveAlias(propertyName);

		// Type of this expression is not known yet
		setResultType(TypeFactory.createObjectType());
	}

	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
		// The parent is evaluated first because every strategy below needs its accessor or type.
		ValueAccessor parentValueAccessor = parentExpression.evaluate(context);

		ValueAccessor valueAccessor = EventSpecificFieldAccessors.getSpecificFieldAccessorsManager()
				.getSpecificFieldAccessor(parentValueAccessor, propertyName, context);
		// The manager's result is cast to SpecificFieldAccessor and its type resolved before
		// getType is read, so the result type is exact.
		if (valueAccessor != null) {
			try {
				((SpecificFieldAccessorsManager.SpecificFieldAccessor) valueAccessor).resolveType(context);
				setResultType(valueAccessor.getType());
			} catch (TypeConversionException ex) {
				throw new ExpressionExecutionException(ex.getMessage(), this, ex);
			}
		}

		// Fallback to a getter on the parent. If that fails,
		// checkTypeIsEventDatagramWithProperties rethrows unless the parent class supports dynamic
		// properties, in which case valueAccessor stays null.
		if (valueAccessor == null) {
			try {
				AbstractExpression expression = new FieldAccessorByMethodExpression(parentExpression, propertyName);
				expression.compile(context);
				valueAccessor = expression.evaluate(context);
			} catch (ExpressionExecutionException ex) {
				checkTypeIsEventDatagramWithProperties(context, (EventType) parentValueAccessor.getType(), ex);
			}
		}

		// Fake value accessor that check validity of the field in runtime.
		if (valueAccessor == null) {
			// Property existence and type are checked only when the accessor runs, against the
			// actual event.
			valueAccessor = new EventPropertyValueAccessor(parentValueAccessor);
		}

		return valueAccessor;
	}

	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
		// Compiling tolerates a parent type that cannot be resolved yet, leaving the result type
		// as object.
		validateInternal(context, true);

		return this;
	}

	@Override
	public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
		validateInternal(context, false);
	}

	/**
	 * Tries the same three strategies as evaluate, but on types and a sample event instead of live
	 * values.
	 */
	private void validateInternal(TriggerFunctionContext context, boolean compiling)
			throws ExpressionExecutionException {
		parentExpression.validate(context);

		// Obtaining result type for parent expression
		EventType type = (EventType) parentExpression.getResultType();

		// During validation an unresolved parent type is resolved through the context, and a
		// failure is reported with the event id.
		if (type.getSemanticTypeName() == null || type.getSemanticTypeClassName() == null) {
			if (compiling) {
				// Type could not be resolved in compile time
				return;
			}
			// try to resolve type
			try {
				type.resolveEventType(context);
			} catch (Exception ex) {
				throw new ExpressionExecutionException(
						"Resolving of event [" + type.getEventId() + "] failed. Cause: " + ex.getMessage(), this, ex);
			}
		}

		ValueAccessor valueAccessor = EventSpecificFieldAccessors.getSpecificFieldAccessorsManager()
				.getSpecificFieldAccessor(type, propertyName, context);
		if (valueAccessor != null) {
			try {
				((SpecificFieldAccessorsManager.SpecificFieldAccessor) valueAccessor).resolveType(context);
			} catch (TypeConversionException ex) {
				throw new ExpressionExecutionException(ex.getMessage(), this, ex);
			}
			setResultType(valueAccessor.getType());
			return;
		}

		try {
			AbstractExpression expression = new FieldAccessorByMethodExpression(parentExpression, propertyName);
			expression.compile(context);
			// The getter's type is set first and then passed to resolvePayloadType, which may
			// replace it with the payload class type.
			setResultType(expression.getResultType());
			setResultType(resolvePayloadType(context, type, propertyName, getResultType()));
			return;
		} catch (ExpressionExecutionException ex) {
			// Reaching the sample-event step requires a parent class implementing
			// EventDatagramWithProperties; otherwise the getter lookup error is rethrown.
			checkTypeIsEventDatagramWithProperties(context, type, ex);
		}

		try {
			// Creating the sample of the event
			ImmutableEventDatagram event = context.createEvent(type.getEventId());
			if (event == null) {
				throw new ExpressionExecutionException(
						"Creation of event [" + type.getEventId() + "] failed. Cause: Event prototype does not exist.",
						this);
			}

			// Check that event has property 'propertyName'
			checkPropertyExists(event);

			// Resolving exact property type
			resolvePropertyType(event);

		} catch (DatagramFactoryException ex) {
			throw new ExpressionExecutionException(
					"Creation of event [" + type.getEventId() + "] failed. Cause: " + ex.getMessage(), this, ex);
		} catch (ValueConversionException ex) {
			throw new ExpressionExecutionException(ex.getMessage(), this, ex);
		}
	}

	/**
	 * Narrows the generic payload accessors: "data"/"getData" on DataEvent or OpaqueEvent, and
	 * before/after images on DeltaEvent. A prototype instance is built and, if it is a
	 * PayloadEvent, its payload class becomes the type. In every other case, including a logged
	 * creation failure, oldType is returned.
	 */
	public static Type<?> resolvePayloadType(TriggerFunctionContext context, EventType type, String propertyName,
			Type<?> oldType) {
		if (("DataEvent".equals(type.getSemanticTypeName()) || "OpaqueEvent".equals(type.getSemanticTypeName()))
				&& (propertyName.equals("data") || propertyName.equals("getData"))
				|| ("DeltaEvent".equals(type.getSemanticTypeName())
						&& (propertyName.equals("beforeImage") || propertyName.equals("afterImage")
								|| propertyName.equals("getBeforeImage") || propertyName.equals("getAfterImage")))) {
			Prototype prototype = context.lookupEventPrototype(type.getEventId());
			if (prototype != null) {
				try {
					EventDatagram event = context.getEventDatagramFactory().createEvent(prototype);
					if (event instanceof PayloadEvent) {
						Class<?> payloadClass = ((PayloadEvent) event).getPayloadClass();
						return TypeFactory.resolveType(payloadClass, context);
					}
				} catch (DatagramFactoryException e) {
					Trace.logError(EventValueAccessorExpression.class,
							"Failed to create event [" + type.getEventId() + "].");
				}
			}
		}
		return oldType;
	}

	/**
	 * Returns normally only if the parent's class loads and implements
	 * EventDatagramWithProperties. It throws a new error when the class name is unset, and
	 * rethrows ex when the class is unrelated or cannot be loaded.
	 */
	protected void checkTypeIsEventDatagramWithProperties(TriggerFunctionContext context, EventType type,
			ExpressionExecutionException ex) throws ExpressionExecutionException {
		try {
			if (type.getSemanticTypeClassName() == null) {
				throw new ExpressionExecutionException("Type of field '" + parentExpression.toString() + "' not defined.", this);
			}
			
			Class<?> datagramWithPropertiesClass = context.loadClass(type.getSemanticTypeClassName());
			if (!EventDatagramWithProperties.class.isAssignableFrom(datagramWithPropertiesClass)) {
				throw ex;
			}
		} catch (ClassNotFoundException e) {
			// unable to load a class
			throw ex;
		}
	}

	@Override
	public DSLCompletion complete(TriggerFunctionContext context) throws ExpressionExecutionException {
		parentExpression.validate(context);

		// Obtaining result type for parent expression
		EventType type = (EventType) parentExpression.getResultType();
		// Completion needs an event id or a class name to find property names.
		if (type == null || (type.getEventId() == null && type.getSemanticTypeClassName() == null)) {
			throw new ExpressionExecutionException("Event Id and event type is not set.", this);
		}

		// The object having property (as event)
		ImmutableEventDatagram event = null;

		// The class defining the object having property (as event)
		Class<?> eventClass = null;

		// AcknowledgementEvent is completed from its class alone, without building a sample.
		if (type.getSemanticTypeClassName() != null
				&& type.getSemanticTypeClassName().equals(AcknowledgementEvent.class.getName())) {
			// Properties are taken from the AcknowledgementEvent class itself
			eventClass = AcknowledgementEvent.class;
		} else if (type.getEventId() == null) {
			// Loading the class of the event
			try {
				eventClass = context.loadClass(type.getSemanticTypeClassName());
			} catch (ClassNotFoundException ex) {
				throw new ExpressionExecutionException(
						"Creation of event class '" + type.getSemanticTypeClassName() + " failed.", this, ex);
			}
		} else {
			try {
				// Creating the sample of the event
				event = context.createEvent(type.getEventId());
			} catch (DatagramFactoryException ex) {
				throw new ExpressionExecutionException(
						"Creation of event [" + type.getEventId() + "] failed. Cause: " + ex.getMessage(), this, ex);
			}
			if (event == null) {
				throw new ExpressionExecutionException(
						"Creation of event [" + type.getEventId() + "] failed. Cause: Event prototype does not exist.",
						this);
			}

			eventClass = event.getClass();
		}

		return new EventPropertiesCompleter(eventClass, event, context).complete(propertyName);
	}

	@Override
	protected void onToString(StringBuilder sb) {
		sb.append(parentExpression.toString()).append(".").append(propertyName);
	}

	/**
	 * Checks that property 'propertyName' exists in event.
	 */
	protected void checkPropertyExists(Object object) throws ValueConversionException {
		try {
			if (!(Boolean) EXISTS_PROPERTY_METHOD.invoke(object, propertyName)) {
				throw new ValueConversionException(
						"Property '" + propertyName + "' does not exist in object '" + parentExpression.toString()
								+ "' of type '" + parentExpression.getResultType() + "'.");
			}
		} catch (ValueConversionException ex) {
			// Rethrown as is, so the catch-all below does not wrap this message.
			throw ex;
		} catch (InvocationTargetException ex) {
			// The invoked method's own exception is unwrapped so the cause is reported directly.
			throw new ValueConversionException("Accessing property '" + this.propertyName + "' failed.", ex.getCause());
		} catch (Exception ex) {
			throw new ValueConversionException("Accessing property '" + this.propertyName + "' failed.", ex);
		}
	}

	/**
	 * Resolves property type.
	 */
	protected void resolvePropertyType(Object object) throws ValueConversionException {
		try {
			// A null property type leaves the result type unchanged; otherwise the type is derived
			// from the declared kind and the current value.
			PropertyType propertyType = (PropertyType) GET_PROPERTY_TYPE_METHOD.invoke(object, propertyName);
			if (propertyType != null) {
				setResultType(TypeFactory.convertFromEventPropertyType(propertyType,
						(GET_PROPERTY_METHOD.invoke(object, propertyName))));
			}
		} catch (InvocationTargetException ex) {
			throw new ValueConversionException("Accessing property '" + this.propertyName + "' failed.", ex.getCause());
		} catch (Exception ex) {
			throw new ValueConversionException("Accessing property '" + this.propertyName + "' failed.", ex);
		}
	}

	/**
	 * Value accessor for event datagram with properties.
	 */
	protected class EventPropertyValueAccessor extends AbstractTransactionalValueAccessor {

		/**
		 * parentValueAccessor, used below, is inherited from the superclass.
		 */
		EventPropertyValueAccessor(ValueAccessor valueAccessor) {
			super(valueAccessor);
		}

		@Override
		public Type<?> getType() {
			// Shares the outer expression's result type, so resolvePropertyType at runtime also
			// changes what this accessor reports.
			return EventValueAccessorExpression.this.getResultType();
		}

		@Override
		protected void resolveTypeInRuntime(TriggerFunctionContext context)
				throws ExpressionExecutionException, ValueConversionException {
			Object value = parentValueAccessor.getValue(context);
			// With no event there is nothing to inspect, so the type stays as it was.
			if (value == null) {
				return;
			}

			checkPropertyExists(value);

			resolvePropertyType(value);
		}

		@Override
		protected Object onGetValue(TriggerFunctionContext context)
				throws ExpressionExecutionException, ValueConversionException {
			Object value = parentValueAccessor.getValue(context);
			if (value == null) {
				// A null event is an error on read, reported against the parent expression.
				throw new ExpressionExecutionException("Obtaining property '" + EventValueAccessorExpression.this.propertyName
						+ "' failed on null event [" + parentValueAccessor.toString() + "].", parentExpression);
			}

			try {
				return GET_PROPERTY_METHOD.invoke(value, EventValueAccessorExpression.this.propertyName);
			} catch (InvocationTargetException ex) {
				throw new ValueConversionException(
						"Obtaining property '" + EventValueAccessorExpression.this.propertyName + "' failed.", ex.getCause());
			} catch (Exception ex) {
				throw new ValueConversionException(
						"Obtaining property '" + EventValueAccessorExpression.this.propertyName + "' failed.", ex);
			}
		}

		@Override
		protected void onAssignValue(Object value, Type<?> type, TriggerFunctionContext context)
				throws ExpressionExecutionException, ValueConversionException {
			Object eventObject = parentValueAccessor.getValue(context);
			if (eventObject == null) {
				throw new ExpressionExecutionException("Setting property '" + EventValueAccessorExpression.this.propertyName
						+ "' failed on null event [" + parentValueAccessor.toString() + "].", parentExpression);
			}

			try {
				// The value is converted to the currently resolved property type before it is
				// stored; a conversion error passes through unwrapped.
				value = getType().convertValue(value, type);
				SET_PROPERTY_METHOD.invoke(eventObject, EventValueAccessorExpression.this.propertyName, value);
			} catch (ValueConversionException ex) {
				throw ex;
			} catch (InvocationTargetException ex) {
				throw new ValueConversionException("Setting property '" + EventValueAccessorExpression.this.propertyName + "' failed.",
						ex.getCause());
			} catch (Exception ex) {
				throw new ValueConversionException("Setting property '" + EventValueAccessorExpression.this.propertyName + "' failed.", ex);
			}
		}

		@Override
		public String toString() {
			return parentValueAccessor.toString() + "." + EventValueAccessorExpression.this.propertyName;
		}

	}

}
