/*
 * Resolves selector variable names to values read from a single event, so that a selector
 * expression can be tested against it. getValue records the requested variable, then picks a
 * handler by testing the event's runtime type in a fixed order. That handler looks the name up in
 * static tables of field getters, which are filled once in the static initializer. When its own
 * table has no entry, the handler retries the table for a broader event type, and for some types
 * it finally asks the event for a named property of its own. SDO and JMS failures are rethrown as
 * SelectorEvaluationException.
 */
package com.alvitra.lib.selector;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.AbstractReplicationAdvisory;
import com.alvitra.sdo.advisory.ComponentStateChangeAdvisory;
import com.alvitra.sdo.advisory.DaemonServiceBlockedAdvisory;
import com.alvitra.sdo.advisory.MetricAdvisory;
import com.alvitra.sdo.advisory.ReplicaMetricAdvisory;
import com.alvitra.sdo.advisory.ReplicaStateChangeAdvisory;
import com.alvitra.sdo.advisory.ReplicaTimeoutAdvisory;
import com.alvitra.sdo.advisory.ReplicationExceptionAdvisory;
import com.alvitra.sdo.advisory.ReplicationFailAdvisory;
import com.alvitra.sdo.advisory.ReplicationSourceMetricAdvisory;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.advisory.VirtualServerStateChangeAdvisory;
import com.alvitra.sdo.enums.ReadAccess;
import com.alvitra.sdo.enums.TransmitAccess;
import com.alvitra.sdo.enums.WriteAccess;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.jms.Message;
import com.alvitra.sef.accessor.FabricComponentAccessorAdvisory;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchangeAdvisory;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.scheduler.SchedulerAdvisory;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * One instance stays bound to one event and can be asked for many variables. Each getValue call
 * replaces the per-lookup state below, so getters and fallbacks work on the variable currently
 * being resolved.
 */
class EventSelectorValueSource implements SelectorValueSource {
	/**
	 * The expression being resolved. It is read for forExists, and for the data source whose
	 * moderator getComponentName uses.
	 */
	private VariableSelectorExpression expression;
	/**
	 * The lookup key for every getter table. It is rebuilt from the expression's variable name on
	 * each getValue call, and it is also what toString reports.
	 */
	private CIString propertyName;
	/**
	 * The event that every lookup reads from, fixed at construction.
	 */
	private ImmutableEventDatagram event;

	EventSelectorValueSource(ImmutableEventDatagram event) {
		this.event = event;
	}

	/**
	 * The expression and key are stored in fields before dispatch because every handler and getter
	 * reads them from there rather than from parameters. The instanceof tests run top to bottom
	 * and the first match wins, so a type tested earlier takes precedence over any supertype
	 * tested later. For example, an event that is both a MapEvent and an EventDatagram goes
	 * through the map handler.
	 */
	@Override
	public Object getValue(VariableSelectorExpression expression) throws SelectorEvaluationException {
		this.expression = expression;
		// The key is built once per call and reused by every table lookup and property call along
		// the fallback chain.
		this.propertyName = new CIString(expression.getVariableName());
		
		if(event instanceof MapEvent) {
			return doEvaluate((MapEvent)event);
		}
		else if(event instanceof EventDatagram) {
			return doEvaluate((EventDatagram)event);
		}
		else if(event instanceof OpaqueDatagram) {
			return doEvaluate((OpaqueDatagram)event);
		}
		else if(event instanceof FabricModeratorAdvisory) {
			return doEvaluate((FabricModeratorAdvisory)event);
		}
		else if(event instanceof FabricExchangeAdvisory) {
			return doEvaluate((FabricExchangeAdvisory)event);
		}
		else if(event instanceof SchedulerAdvisory) {
			return doEvaluate((SchedulerAdvisory)event);
		}
		else if(event instanceof CoherenceAgentAdvisory) {
			return doEvaluate((CoherenceAgentAdvisory)event);
		}
		else if(event instanceof ComponentStateChangeAdvisory) {
			return doEvaluate((ComponentStateChangeAdvisory)event);
		}
		else if(event instanceof FabricComponentAccessorAdvisory) {
			return doEvaluate((FabricComponentAccessorAdvisory)event);
		}
		else if(event instanceof StateAdvisory) {
			return doEvaluate((StateAdvisory)event);
		}
		else if(event instanceof MetricAdvisory) {
			return doEvaluate((MetricAdvisory)event);
		}
		else if(event instanceof ReplicaStateChangeAdvisory) {
			return doEvaluate((ReplicaStateChangeAdvisory)event);
		}		
		else if(event instanceof ReplicaTimeoutAdvisory) {
			return doEvaluate((ReplicaTimeoutAdvisory)event);
		}
		else if(event instanceof ReplicationFailAdvisory) {
			return doEvaluate((ReplicationFailAdvisory)event);
		}
		else if(event instanceof ReplicationExceptionAdvisory) {
			return doEvaluate((ReplicationExceptionAdvisory)event);
		}
		else if(event instanceof ReplicationSourceMetricAdvisory) {
			return doEvaluate((ReplicationSourceMetricAdvisory)event);
		}
		else if(event instanceof ReplicaMetricAdvisory) {
			return doEvaluate((ReplicaMetricAdvisory)event);
		}
		else if(event instanceof VirtualServerStateChangeAdvisory) {
			return doEvaluate((VirtualServerStateChangeAdvisory)event);
		}
		else if(event instanceof AdvisoryEventDatagram) {
			return doEvaluate((AdvisoryEventDatagram)event);
		}
		else if(event instanceof ExceptionEventDatagram) {
			return doEvaluate((ExceptionEventDatagram)event);
		}
		else if(event instanceof DaemonServiceBlockedAdvisory) {
			return doEvaluate((DaemonServiceBlockedAdvisory)event);
		}
		else if(event instanceof Message) {
			return doEvaluate((Message)event);
		}
		else {
			// Any event type not matched above gets only the base fields.
			return doEvaluate(event);
		}
	}

	/**
	 * This is the base level that the other handlers' fallbacks end in. It holds only the fields
	 * common to ImmutableEventDatagram, and it does no generic property lookup, so an unmapped
	 * name returns null even for an existence test.
	 */
	private Object doEvaluate(ImmutableEventDatagram event) throws SelectorEvaluationException {
		ImmutableEventDatagramFieldGetter getter = immutableEventGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : null; 
	}
	
	/**
	 * Opaque events add eventKey and eventGroupId; any other name falls to the base fields.
	 */
	private Object doEvaluate(OpaqueDatagram event) throws SelectorEvaluationException {
		OpaqueDatagramFieldGetter getter = opaqueGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((ImmutableEventDatagram)event);
	}

	/**
	 * Resolution goes through eventGetters, then the base fields, then the event's own named
	 * properties. For example, 'replyTo' hits eventGetters, 'eventId' falls to the base table, and
	 * 'orderTotal', which is in neither table, is read with getEventObjectProperty.
	 */
	private Object doEvaluate(EventDatagram event) throws SelectorEvaluationException {
		try {
			EventDatagramFieldGetter getter = eventGetters.get(propertyName);
			if(getter == null) {
				ImmutableEventDatagramFieldGetter parentGetter = immutableEventGetters.get(propertyName);
				if(parentGetter != null) {
					return doEvaluate(parentGetter, event);
				}
				else {
					// For a free-form property, existence is asked of the event itself rather than
					// inferred from a null value.
					if(expression.forExists()) {
						return event.existsEventProperty(propertyName.toString());
					}
					else {
						Object propertyValue = event.getEventObjectProperty(propertyName.toString());
						// Enum-valued properties are returned as their constant name, the same
						// form the getters use for enum fields, so selectors compare them as
						// strings.
						return propertyValue instanceof Enum ? ((Enum<?>)propertyValue).name() : propertyValue;
					}
				}
			}
			else {
				return doEvaluate(getter, event);
			}
		} catch (SDOException exception) {
			// SDO failures from the property calls are wrapped, so callers only ever see
			// SelectorEvaluationException.
			throw new SelectorEvaluationException(exception);
		}
	}

	/**
	 * Map items take precedence over header fields: an item named eventKey shadows the eventKey
	 * getter. The lookup falls through to the EventDatagram handler only when the item is missing
	 * (for an existence test) or its value is null. That handler then tries eventGetters, the base
	 * fields and the event properties.
	 */
	private Object doEvaluate(MapEvent event) throws SelectorEvaluationException {
		try {
			// An existence test is true as soon as the map holds the item; otherwise the header
			// and property lookups get their turn.
			if(expression.forExists()) {
				return event.itemExists(propertyName.toString()) ? true : doEvaluate((EventDatagram)event);
			}

			Object propertyValue = event.getObject(propertyName.toString());
			// A null item value is treated like a missing item, so an entry explicitly set to null
			// does not hide a header field of the same name.
			return propertyValue != null ? propertyValue : doEvaluate((EventDatagram)event);
		} catch (SDOException exception) {
			throw new SelectorEvaluationException(exception);
		} catch (SecurityViolationException exception) {
			// Security violations raised while reading the map are wrapped the same way as SDO
			// failures.
			throw new SelectorEvaluationException(exception);
		}
	}
	
	/**
	 * Lookup tries the advisory fields (eventKey, eventGroupId, correlationId), then the base
	 * fields. There is no generic property lookup here, so an unknown name gives null.
	 */
	private Object doEvaluate(AdvisoryEventDatagram event) throws SelectorEvaluationException {
		AdvisoryEventDatagramFieldGetter getter = advisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((ImmutableEventDatagram)event);
	}

	/**
	 * Moderator advisories add type, entity and info. An unmatched name is retried at the advisory
	 * level and then at the base level, the same pattern the next several handlers follow.
	 */
	private Object doEvaluate(FabricModeratorAdvisory event) throws SelectorEvaluationException {
		ModeratorAdvisoryFieldGetter getter = moderatorAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}
	
	/**
	 * Exchange advisories contribute nodeName and state before the advisory level.
	 */
	private Object doEvaluate(FabricExchangeAdvisory event) throws SelectorEvaluationException {
		ExchangeAdvisoryFieldGetter getter = exchangeAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}
	
	private Object doEvaluate(SchedulerAdvisory event) throws SelectorEvaluationException {
		SchedulerAdvisoryFieldGetter getter = schedulerAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}

	/**
	 * Coherence advisories contribute type and entity before the advisory level.
	 */
	private Object doEvaluate(CoherenceAgentAdvisory event) throws SelectorEvaluationException {
		CoherenceAdvisoryFieldGetter getter = coherenceAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}

	private Object doEvaluate(ComponentStateChangeAdvisory event) throws SelectorEvaluationException {
		ComponentAdvisoryFieldGetter getter = componentAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}
	

	/**
	 * Accessor advisories contribute the accessor, resource and user names plus state, then fall
	 * back to the advisory and base fields.
	 */
	private Object doEvaluate(FabricComponentAccessorAdvisory event) throws SelectorEvaluationException {
		AccessorAdvisoryFieldGetter getter = accessorAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}
	
	/**
	 * State advisories go through three tables (state, advisory, base) before asking the event
	 * itself. Unlike the EventDatagram path, a value from getProperty is returned as it is, with
	 * no enum-to-name conversion.
	 */
	private Object doEvaluate(StateAdvisory event) throws SelectorEvaluationException {
		StateAdvisoryFieldGetter getter = stateAdvisoryGetters.get(propertyName);
		if(getter == null) {
			AdvisoryEventDatagramFieldGetter advisoryGetter = advisoryGetters.get(propertyName);
			if(advisoryGetter == null) {
				ImmutableEventDatagramFieldGetter parentGetter = immutableEventGetters.get(propertyName);
				// For example, 'message' is answered by the state table, 'eventKey' by the
				// advisory table and 'eventId' by the base table. Any other name is answered by
				// existsProperty or getProperty on the event.
				return parentGetter != null ? doEvaluate(parentGetter, event)
						: expression.forExists() ? event.existsProperty(propertyName.toString())
						: event.getProperty(propertyName.toString());
			}
			else {
				return doEvaluate(advisoryGetter, event);
			}
		}
		else {
			return doEvaluate(getter, event);
		}
	}
	
	/**
	 * This is the shared level for replication advisories. It resolves fields such as originator
	 * and the source and replica node and dataspace names, then falls back to the advisory and
	 * base fields.
	 */
	private Object doEvaluate(AbstractReplicationAdvisory event) throws SelectorEvaluationException {
		ReplicaAdvisoryFieldGetter getter = replicaAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}

	/**
	 * Replica state changes add isSuspended and replicaState before the shared replication fields.
	 */
	private Object doEvaluate(ReplicaStateChangeAdvisory event) throws SelectorEvaluationException {
		ReplicaStateAdvisoryFieldGetter getter = replicaStateAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AbstractReplicationAdvisory)event);
	}

	/**
	 * Replication exceptions add only the exception field before the shared replication level.
	 */
	private Object doEvaluate(ReplicationExceptionAdvisory event) throws SelectorEvaluationException {
		ReplicationExceptionAdvisoryFieldGetter getter = replicationExceptionAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AbstractReplicationAdvisory)event);
	}

	/**
	 * Timeout advisories add timeout and the two batch sizes before the shared replication level.
	 */
	private Object doEvaluate(ReplicaTimeoutAdvisory event) throws SelectorEvaluationException {
		ReplicaTimeoutAdvisoryFieldGetter getter = replicaTimeoutAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AbstractReplicationAdvisory)event);
	}

	/**
	 * Replication failures have no table of their own and go straight to the shared replication
	 * level.
	 */
	private Object doEvaluate(ReplicationFailAdvisory event) throws SelectorEvaluationException {
		return doEvaluate((AbstractReplicationAdvisory)event);
	}

	/**
	 * Source metric advisories fall back to the advisory level, not the replication level. Names
	 * held only in the replication table, such as originator, therefore give null for them.
	 */
	private Object doEvaluate(ReplicationSourceMetricAdvisory event) throws SelectorEvaluationException {
		ReplicationSourceMetricAdvisoryFieldGetter getter = replicationSourceMetricAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}

	/**
	 * Replica metric advisories also fall back to the advisory level; their source, target and
	 * replica names come from their own table.
	 */
	private Object doEvaluate(ReplicaMetricAdvisory event) throws SelectorEvaluationException {
		ReplicaMetricAdvisoryFieldGetter getter = replicaMetricAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}

	/**
	 * Virtual server advisories resolve their own fields first, and connectionState comes back as
	 * an enum name.
	 */
	private Object doEvaluate(VirtualServerStateChangeAdvisory event) throws SelectorEvaluationException {
		VirtualServerAdvisoryFieldGetter getter = virtualServerAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}
	
	/**
	 * For daemon-blocked advisories, iterationStartTime and checkTime are returned exactly as the
	 * accessors give them, without the getTime conversion used for timestamp.
	 */
	private Object doEvaluate(DaemonServiceBlockedAdvisory event) throws SelectorEvaluationException {
		DaemonServiceBlockedAdvisoryFieldGetter getter = daemonServiceBlockedAdvisoryGetters.get(propertyName);
		return getter != null ? doEvaluate(getter, event) : doEvaluate((AdvisoryEventDatagram)event);
	}

	/**
	 * This follows the same three-step order as the EventDatagram handler, with exceptionGetters
	 * first. eventKey, eventGroupId and correlationId are listed in that table because the
	 * fallback goes straight to the base fields, which lack them.
	 */
	private Object doEvaluate(ExceptionEventDatagram event) throws SelectorEvaluationException {
		try {
			ExceptionEventDatagramFieldGetter getter = exceptionGetters.get(propertyName);
			if(getter == null) {
				ImmutableEventDatagramFieldGetter parentGetter = immutableEventGetters.get(propertyName);
				if(parentGetter != null) {
					return doEvaluate(parentGetter, event);
				}
				else {
					if(expression.forExists()) {
						return event.existsEventProperty(propertyName.toString());
					}
					else {
						Object propertyValue = event.getEventObjectProperty(propertyName.toString());
						// Enum values become their names, as in the EventDatagram handler.
						return propertyValue instanceof Enum ? ((Enum<?>)propertyValue).name() : propertyValue;
					}
				}
			}
			else {
				return doEvaluate(getter, event);
			}
		} catch (SDOException exception) {
			throw new SelectorEvaluationException(exception);
		}
	}
	
	/**
	 * Message lookups try messageGetters, then the base fields, then the message's own properties
	 * through propertyExists or getObjectProperty.
	 */
	private Object doEvaluate(Message message) throws SelectorEvaluationException {
		try {
			MessageFieldGetter getter = messageGetters.get(propertyName);
			if(getter == null) {
				ImmutableEventDatagramFieldGetter parentGetter = immutableEventGetters.get(propertyName);
				return parentGetter != null ? doEvaluate(parentGetter, message) 
												: expression.forExists() ? message.propertyExists(propertyName.toString()) 
												: message.getObjectProperty(propertyName.toString());
			}
			// The rule is the same as in the generic helper: a name that has a getter counts as
			// present without being read.
			return expression.forExists() ? true : getter.get(message, this);
		} catch (JMSException exception) {
			// JMS failures from the property calls are wrapped so the caller sees a single
			// exception type.
			throw new SelectorEvaluationException(exception);
		}
	}
	
	/**
	 * This is the shared step for every table hit. An existence test returns true without calling
	 * the getter, so a mapped field counts as present even when its value is null. For example,
	 * 'correlationId' tested for existence on an EventDatagram gives true whether or not a
	 * correlation id is set.
	 */
	private <T> Object doEvaluate(FieldGetter<T> getter, T event) {
		return expression.forExists() ? true : getter.get(event, this);
	}
	
	/**
	 * Reports the key of the most recent getValue call.
	 */
	@Override
	public String toString() {
		return propertyName.toString();
	}

	/**
	 * Reads one named field from an event of type T. The second argument is the value source
	 * itself, which lets a getter call getComponentName.
	 */
	private interface FieldGetter<T> {
		public Object get(T event, EventSelectorValueSource expression);
	}
	
	/**
	 * Field-name tables, one per event type, shared by every instance. They are filled only by the
	 * static initializer below and are only read afterwards.
	 */
	private static Map<CIString, ImmutableEventDatagramFieldGetter> immutableEventGetters =
			new HashMap<CIString, EventSelectorValueSource.ImmutableEventDatagramFieldGetter>();

	private static Map<CIString, OpaqueDatagramFieldGetter> opaqueGetters = 
			new HashMap<CIString, EventSelectorValueSource.OpaqueDatagramFieldGetter>();

	private static Map<CIString, EventDatagramFieldGetter> eventGetters = 
			new HashMap<CIString, EventSelectorValueSource.EventDatagramFieldGetter>();

	private static Map<CIString, AdvisoryEventDatagramFieldGetter> advisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.AdvisoryEventDatagramFieldGetter>();

	private static Map<CIString, ModeratorAdvisoryFieldGetter> moderatorAdvisoryGetters =
			new HashMap<CIString, EventSelectorValueSource.ModeratorAdvisoryFieldGetter>();

	private static Map<CIString, ExchangeAdvisoryFieldGetter> exchangeAdvisoryGetters =
			new HashMap<CIString, EventSelectorValueSource.ExchangeAdvisoryFieldGetter>();
	
	private static Map<CIString, SchedulerAdvisoryFieldGetter> schedulerAdvisoryGetters =
			new HashMap<CIString, EventSelectorValueSource.SchedulerAdvisoryFieldGetter>();
	
	private static Map<CIString, CoherenceAdvisoryFieldGetter> coherenceAdvisoryGetters =
			new HashMap<CIString, EventSelectorValueSource.CoherenceAdvisoryFieldGetter>();
	
	private static Map<CIString, ComponentAdvisoryFieldGetter> componentAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.ComponentAdvisoryFieldGetter>();

	private static Map<CIString, AccessorAdvisoryFieldGetter> accessorAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.AccessorAdvisoryFieldGetter>();

	private static Map<CIString, StateAdvisoryFieldGetter> stateAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.StateAdvisoryFieldGetter>();

	private static Map<CIString, MetricAdvisoryFieldGetter> metricAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.MetricAdvisoryFieldGetter>();

	private static Map<CIString, ReplicaAdvisoryFieldGetter> replicaAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.ReplicaAdvisoryFieldGetter>();

	private static Map<CIString, ReplicaStateAdvisoryFieldGetter> replicaStateAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.ReplicaStateAdvisoryFieldGetter>();

	private static Map<CIString, ReplicaTimeoutAdvisoryFieldGetter> replicaTimeoutAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.ReplicaTimeoutAdvisoryFieldGetter>();

	private static Map<CIString, ReplicationSourceMetricAdvisoryFieldGetter> replicationSourceMetricAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.ReplicationSourceMetricAdvisoryFieldGetter>();

	private static Map<CIString, ReplicaMetricAdvisoryFieldGetter> replicaMetricAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.ReplicaMetricAdvisoryFieldGetter>();
	
	private static Map<CIString, VirtualServerAdvisoryFieldGetter> virtualServerAdvisoryGetters = 
			new HashMap<CIString, EventSelectorValueSource.VirtualServerAdvisoryFieldGetter>();
	
	private static Map<CIString, ExceptionEventDatagramFieldGetter> exceptionGetters = 
			new HashMap<CIString, EventSelectorValueSource.ExceptionEventDatagramFieldGetter>();

	private static Map<CIString, ReplicationExceptionAdvisoryFieldGetter> replicationExceptionAdvisoryGetters =
			new HashMap<CIString, EventSelectorValueSource.ReplicationExceptionAdvisoryFieldGetter>();

	private static Map<CIString, DaemonServiceBlockedAdvisoryFieldGetter> daemonServiceBlockedAdvisoryGetters =
			new HashMap<CIString, EventSelectorValueSource.DaemonServiceBlockedAdvisoryFieldGetter>();

	private static Map<CIString, MessageFieldGetter> messageGetters =
			new HashMap<CIString, EventSelectorValueSource.MessageFieldGetter>();

	/**
	 * Each sub-interface fixes T to a single event type, so the lambdas in the static initializer
	 * can call that type's accessors without a cast.
	 */
	private interface ImmutableEventDatagramFieldGetter extends FieldGetter<ImmutableEventDatagram> {
		public Object get(ImmutableEventDatagram event, EventSelectorValueSource expression);
	}

	private interface OpaqueDatagramFieldGetter extends FieldGetter<OpaqueDatagram> {
		public Object get(OpaqueDatagram event, EventSelectorValueSource expression);
	}

	private interface EventDatagramFieldGetter extends FieldGetter<EventDatagram> {
		public Object get(EventDatagram event, EventSelectorValueSource expression);
	}

	private interface AdvisoryEventDatagramFieldGetter extends FieldGetter<AdvisoryEventDatagram> {
		public Object get(AdvisoryEventDatagram event, EventSelectorValueSource expression);
	}

	private interface ExchangeAdvisoryFieldGetter extends FieldGetter<FabricExchangeAdvisory> {
		public Object get(FabricExchangeAdvisory event, EventSelectorValueSource expression);
	}

	private interface ModeratorAdvisoryFieldGetter extends FieldGetter<FabricModeratorAdvisory> {
		public Object get(FabricModeratorAdvisory event, EventSelectorValueSource expression);
	}

	private interface SchedulerAdvisoryFieldGetter extends FieldGetter<SchedulerAdvisory> {
		public Object get(SchedulerAdvisory event, EventSelectorValueSource expression);
	}

	private interface CoherenceAdvisoryFieldGetter extends FieldGetter<CoherenceAgentAdvisory> {
		public Object get(CoherenceAgentAdvisory event, EventSelectorValueSource expression);
	}

	private interface ComponentAdvisoryFieldGetter extends FieldGetter<ComponentStateChangeAdvisory> {
		public Object get(ComponentStateChangeAdvisory event, EventSelectorValueSource expression);
	}

	private interface AccessorAdvisoryFieldGetter extends FieldGetter<FabricComponentAccessorAdvisory> {
		public Object get(FabricComponentAccessorAdvisory event, EventSelectorValueSource expression);
	}

	private interface StateAdvisoryFieldGetter extends FieldGetter<StateAdvisory> {
		public Object get(StateAdvisory event, EventSelectorValueSource expression);
	}

	private interface MetricAdvisoryFieldGetter extends FieldGetter<MetricAdvisory> {
		public Object get(MetricAdvisory event, EventSelectorValueSource expression);
	}

	private interface ReplicaAdvisoryFieldGetter extends FieldGetter<AbstractReplicationAdvisory> {
		public Object get(AbstractReplicationAdvisory event, EventSelectorValueSource expression);
	}

	private interface ReplicaStateAdvisoryFieldGetter extends FieldGetter<ReplicaStateChangeAdvisory> {
		public Object get(ReplicaStateChangeAdvisory event, EventSelectorValueSource expression);
	}

	private interface ReplicationExceptionAdvisoryFieldGetter extends FieldGetter<ReplicationExceptionAdvisory> {
		public Object get(ReplicationExceptionAdvisory event, EventSelectorValueSource expression);
	}

	private interface ReplicaTimeoutAdvisoryFieldGetter extends FieldGetter<ReplicaTimeoutAdvisory> {
		public Object get(ReplicaTimeoutAdvisory event, EventSelectorValueSource expression);
	}

	private interface ReplicationSourceMetricAdvisoryFieldGetter extends FieldGetter<ReplicationSourceMetricAdvisory> {
		public Object get(ReplicationSourceMetricAdvisory event, EventSelectorValueSource expression);
	}

	private interface ReplicaMetricAdvisoryFieldGetter extends FieldGetter<ReplicaMetricAdvisory> {
		public Object get(ReplicaMetricAdvisory event, EventSelectorValueSource expression);
	}
	
	private interface VirtualServerAdvisoryFieldGetter extends FieldGetter<VirtualServerStateChangeAdvisory> {
		public Object get(VirtualServerStateChangeAdvisory event, EventSelectorValueSource expression);
	}

	private interface ExceptionEventDatagramFieldGetter extends FieldGetter<ExceptionEventDatagram> {
		public Object get(ExceptionEventDatagram event, EventSelectorValueSource expression);
	}

	private interface DaemonServiceBlockedAdvisoryFieldGetter extends FieldGetter<DaemonServiceBlockedAdvisory> {
		public Object get(DaemonServiceBlockedAdvisory event, EventSelectorValueSource expression);
	}

	private interface MessageFieldGetter extends FieldGetter<Message> {
		public Object get(Message event, EventSelectorValueSource expression);
	}

	/**
	 * Wraps the name in a CIString so that the keys match the lookup key built in getValue.
	 * Registering the same name twice in one table replaces the earlier getter.
	 */
	private static <TEvent, TGetter extends FieldGetter<TEvent>> void addGetter(
			Map<CIString, TGetter> getters, String fieldName, TGetter getter) {
		getters.put(new CIString(fieldName), getter);
	}

	static {

		// The block comes after every table declaration, so each map exists before it is filled.
		// These base fields are the last table the fallback chains above consult.
		addGetter(immutableEventGetters, "eventId", (event, expression) -> event.getEventId());
		// Timestamps are exposed through getTime() rather than as objects, which gives the
		// selector a number it can compare.
		addGetter(immutableEventGetters, "timestamp", (event, expression) -> event.getTimestamp().getTime());
		addGetter(immutableEventGetters, "transmitAccess", 
				(event, expression) -> TransmitAccess.toString(event.getTransmitAccess()));
		// The raw source address bytes are turned into a node or component name through the
		// moderator. The result is null when no moderator is available or the address is unknown.
		addGetter(immutableEventGetters, "eventSource", 
				(event, expression) -> ((EventSelectorValueSource)expression).getComponentName(event.getEventSource()));
		addGetter(immutableEventGetters, "durable", 
				(event, expression) -> event.getDurable());
		
		addGetter(opaqueGetters, "eventKey", (event, expression) -> event.getEventKey());
		addGetter(opaqueGetters, "eventGroupId", (event, expression) -> event.getEventGroupId());
		
		// eventKey and eventGroupId repeat the opaque entries because each handler reads only its
		// own table before falling back.
		addGetter(eventGetters, "eventKey", (event, expression) -> event.getEventKey());
		addGetter(eventGetters, "eventGroupId", (event, expression) -> event.getEventGroupId());
		addGetter(eventGetters, "correlationId", (event, expression) -> event.getCorrelationId());
		addGetter(eventGetters, "replyTo", (event, expression) -> event.getReplyTo());
		addGetter(eventGetters, "forwardTo", (event, expression) -> event.getForwardTo());
		addGetter(eventGetters, "readAccess",
				(event, expression) -> ReadAccess.toString(event.getReadAccess()));
		addGetter(eventGetters, "writeAccess",
				(event, expression) -> WriteAccess.toString(event.getWriteAccess()));

		addGetter(advisoryGetters, "eventKey", (event, expression) -> event.getEventKey());
		addGetter(advisoryGetters, "eventGroupId", (event, expression) -> event.getEventGroupId());
		addGetter(advisoryGetters, "correlationId", (event, expression) -> event.getCorrelationId());
		
		// Enum-typed fields such as type and state are stored by name(), so selectors match them
		// against string literals.
		addGetter(moderatorAdvisoryGetters, "type", 
				(event, expression) -> event.getType().name());
		addGetter(moderatorAdvisoryGetters, "entity", 
				(event, expression) -> event.getEntity());
		addGetter(moderatorAdvisoryGetters, "info", 
				(event, expression) -> event.getInfo());
		
		addGetter(exchangeAdvisoryGetters, "nodeName", 
				(event, expression) -> event.getNodeName());
		addGetter(exchangeAdvisoryGetters, "state", 
				(event, expression) -> event.getState().name());

		addGetter(schedulerAdvisoryGetters, "type", 
				(event, expression) -> event.getType().name());
		addGetter(schedulerAdvisoryGetters, "jobName", 
				(event, expression) -> event.getJobName());
		addGetter(schedulerAdvisoryGetters, "listName", 
				(event, expression) -> event.getListName());
		addGetter(schedulerAdvisoryGetters, "taskName", 
				(event, expression) -> event.getTaskName());

		addGetter(coherenceAdvisoryGetters, "type", 
				(event, expression) -> event.getType().name());
		addGetter(coherenceAdvisoryGetters, "entity", 
				(event, expression) -> event.getEntity());

		addGetter(componentAdvisoryGetters, "state", 
				(event, expression) -> event.getState().name());
		addGetter(componentAdvisoryGetters, "message", 
				(event, expression) -> event.getMessage());
		
		addGetter(accessorAdvisoryGetters, "accessorName", 
				(event, expression) -> event.getAccessorName());
		addGetter(accessorAdvisoryGetters, "resourceName", 
				(event, expression) -> event.getResourceName());
		addGetter(accessorAdvisoryGetters, "userName", 
				(event, expression) -> event.getUserName());
		addGetter(accessorAdvisoryGetters, "state", 
				(event, expression) -> event.getState().name());

		addGetter(stateAdvisoryGetters, "name", 
				(event, expression) -> event.getName());
		addGetter(stateAdvisoryGetters, "type", 
				(event, expression) -> event.getType().name());
		addGetter(stateAdvisoryGetters, "message", 
				(event, expression) -> event.getMessage());

		addGetter(metricAdvisoryGetters, "name", 
				(event, expression) -> event.getName());
		addGetter(metricAdvisoryGetters, "description", 
				(event, expression) -> event.getDescription());
		addGetter(metricAdvisoryGetters, "minThreshold", 
				(event, expression) -> event.getMinThreshold());
		addGetter(metricAdvisoryGetters, "maxThreshold", 
				(event, expression) -> event.getMaxThreshold());
		addGetter(metricAdvisoryGetters, "units", 
				(event, expression) -> event.getUnits().name());
		addGetter(metricAdvisoryGetters, "metricTimestamp", 
				(event, expression) -> event.getMetricTimestamp().getTime());
		addGetter(metricAdvisoryGetters, "value", 
				(event, expression) -> event.getValue());
		addGetter(metricAdvisoryGetters, "advisoryMessage", 
				(event, expression) -> event.getAdvisoryMessage());
		addGetter(metricAdvisoryGetters, "resetInterval", 
				(event, expression) -> event.getResetInterval());

		// Fields common to replication advisories, reached from the replica state, exception,
		// timeout and fail handlers.
		addGetter(replicaAdvisoryGetters, "originator", 
				(event, expression) -> event.getOriginator());
		addGetter(replicaAdvisoryGetters, "sourceNodeName", 
				(event, expression) -> event.getSourceNodeName());
		addGetter(replicaAdvisoryGetters, "sourceDataspaceType", 
				(event, expression) -> event.getSourceDataspaceType());
		addGetter(replicaAdvisoryGetters, "sourceDataspaceName", 
				(event, expression) -> event.getSourceDataspaceName());
		addGetter(replicaAdvisoryGetters, "replicaNodeName", 
				(event, expression) -> event.getReplicaNodeName());
		addGetter(replicaAdvisoryGetters, "replicaDataspaceType", 
				(event, expression) -> event.getReplicaDataspaceType());
		addGetter(replicaAdvisoryGetters, "replicaDataspaceName", 
				(event, expression) -> event.getReplicaDataspaceName());
		addGetter(replicaAdvisoryGetters, "sourceName", 
				(event, expression) -> event.getSourceName());
		addGetter(replicaAdvisoryGetters, "replicaName", 
				(event, expression) -> event.getReplicaName());

		addGetter(replicaStateAdvisoryGetters, "isSuspended",
				(event, expression) -> event.isSuspended());
		addGetter(replicaStateAdvisoryGetters, "replicaState", 
				(event, expression) -> event.getReplicaState().name());

		addGetter(replicationExceptionAdvisoryGetters, "exception", 
				(event, expression) -> event.getException());

		addGetter(replicaTimeoutAdvisoryGetters, "timeout", 
				(event, expression) -> event.getTimeout());
		addGetter(replicaTimeoutAdvisoryGetters, "batchSize", 
				(event, expression) -> event.getBatchSize());
		addGetter(replicaTimeoutAdvisoryGetters, "batchSizeInBytes", 
				(event, expression) -> event.getBatchSizeInBytes());

		addGetter(replicationSourceMetricAdvisoryGetters, "sourceDataspaceType", 
				(event, expression) -> event.getSourceDataspaceType());
		addGetter(replicationSourceMetricAdvisoryGetters, "sourceDataspaceName", 
				(event, expression) -> event.getSourceDataspaceName());
		addGetter(replicationSourceMetricAdvisoryGetters, "sourceName", 
				(event, expression) -> event.getSourceName());

		addGetter(replicaMetricAdvisoryGetters, "sourceDataspaceType", 
				(event, expression) -> event.getSourceDataspaceType());
		addGetter(replicaMetricAdvisoryGetters, "sourceDataspaceName", 
				(event, expression) -> event.getSourceDataspaceName());
		addGetter(replicaMetricAdvisoryGetters, "sourceName", 
				(event, expression) -> event.getSourceName());
		addGetter(replicaMetricAdvisoryGetters, "targetDataspaceType", 
				(event, expression) -> event.getTargetDataspaceType());
		addGetter(replicaMetricAdvisoryGetters, "targetDataspaceName", 
				(event, expression) -> event.getTargetDataspaceName());
		addGetter(replicaMetricAdvisoryGetters, "replicaName", 
				(event, expression) -> event.getReplicaName());

		addGetter(virtualServerAdvisoryGetters, "isStarted", 
				(event, expression) -> event.isStarted());
		addGetter(virtualServerAdvisoryGetters, "serverName", 
				(event, expression) -> event.getServerName());
		addGetter(virtualServerAdvisoryGetters, "factoryType", 
				(event, expression) -> event.getFactoryType());
		addGetter(virtualServerAdvisoryGetters, "factoryName", 
				(event, expression) -> event.getFactoryName());
		addGetter(virtualServerAdvisoryGetters, "componentName", 
				(event, expression) -> event.getComponentName());
		addGetter(virtualServerAdvisoryGetters, "connectionState",
				(event, expression) -> event.getConnectionState().name());
		
		addGetter(exceptionGetters, "errorMessage", (event, expression) -> event.getErrorMessage());
		addGetter(exceptionGetters, "errorCode", (event, expression) -> event.getErrorCode());
		addGetter(exceptionGetters, "eventKey", (event, expression) -> event.getEventKey());
		addGetter(exceptionGetters, "eventGroupId", (event, expression) -> event.getEventGroupId());
		addGetter(exceptionGetters, "correlationId", (event, expression) -> event.getCorrelationId());
		addGetter(exceptionGetters, "severity",
				(event, expression) -> event.getSeverity().name());
		// The sink address is turned into a name the same way as eventSource.
		addGetter(exceptionGetters, "eventSink", 
				(event, expression) -> ((EventSelectorValueSource)expression).getComponentName(event.getEventSink()));

		addGetter(daemonServiceBlockedAdvisoryGetters, "nodeName", (event, expression) -> event.getNodeName());
		addGetter(daemonServiceBlockedAdvisoryGetters, "serviceType", (event, expression) -> event.getServiceType());
		addGetter(daemonServiceBlockedAdvisoryGetters, "serviceName", (event, expression) -> event.getServiceName());
		addGetter(daemonServiceBlockedAdvisoryGetters, "iterationStartTime", (event, expression) -> event.getIterationStartTime());
		addGetter(daemonServiceBlockedAdvisoryGetters, "checkTime", (event, expression) -> event.getCheckTime());

		// Message fields are the EventDatagram set plus the JMS header names.
		addGetter(messageGetters, "eventKey", (event, expression) -> event.getEventKey());
		addGetter(messageGetters, "eventGroupId", (event, expression) -> event.getEventGroupId());
		addGetter(messageGetters, "correlationId", (event, expression) -> event.getCorrelationId());
		addGetter(messageGetters, "replyTo", (event, expression) -> event.getReplyTo());
		addGetter(messageGetters, "forwardTo", (event, expression) -> event.getForwardTo());
		addGetter(messageGetters, "readAccess", (event, expression) -> ReadAccess.toString(event.getReadAccess()));
		addGetter(messageGetters, "writeAccess", (event, expression) -> WriteAccess.toString(event.getWriteAccess()));
		addGetter(messageGetters, "JMSMessageID", (event, expression) -> event.getJMSMessageID());
		addGetter(messageGetters, "JMSDeliveryMode", (event, expression) -> event.getJMSDeliveryMode());
		addGetter(messageGetters,"JMSRedelivered", (event, expression) -> event.getJMSRedelivered());
		addGetter(messageGetters,"JMSType", (event, expression) -> event.getJMSType());
		addGetter(messageGetters,"JMSExpiration", (event, expression) -> event.getJMSExpiration());
		addGetter(messageGetters,"JMSPriority", (event, expression) -> event.getJMSPriority());
		// JMSCorrelationID and correlationId both read getCorrelationId, so the two names give the
		// same value.
		addGetter(messageGetters,"JMSCorrelationID", (event, expression) -> event.getCorrelationId());
		// JMSTimestamp gives the same getTime() value as the base 'timestamp' field.
		addGetter(messageGetters,"JMSTimestamp", (event, expression) -> event.getTimestamp().getTime());
	}
	
	/**
	 * Maps a raw fabric address to the name of the node or component it refers to, using the
	 * moderator from the current expression's data source. It therefore depends on getValue having
	 * set the expression first.
	 */
	private String getComponentName(byte[] eventSource) {
		Moderator moderator = expression.getDataSource().getModerator();

		// Without a moderator or an address there is nothing to look up, so null is returned
		// instead of an error.
		if(moderator == null || eventSource == null) {
			return null;
		}

		FabricAddress sourceAddress = new FabricAddress(eventSource);
		// An address whose component number is 0 is looked up as a fabric node; any other number
		// is looked up as a component.
		NamedObject result = sourceAddress.getComponentNumber() == 0
			? moderator.lookupFabricNode(sourceAddress) : moderator.lookupComponent(sourceAddress);
		// An address the moderator does not know yields null.
		return result != null ? result.getName() : null;
	}

}
