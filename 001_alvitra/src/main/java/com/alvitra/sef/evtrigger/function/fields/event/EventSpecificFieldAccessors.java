/*
 * Builds, once at class load, a shared registry that ties named fields of event and advisory
 * classes to getter and setter method names, and a table that maps capitalised alias names onto
 * the field names used for lookups. Both statics are filled in the static initializer, so they are
 * ready before any caller can reach resolveAlias or getSpecificFieldAccessorsManager. Callers
 * normalise a user-supplied name with resolveAlias first and then look it up in the registry.
 */
package com.alvitra.sef.evtrigger.function.fields.event;

import com.alvitra.sdo.IAbstractEvent;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.advisory.MetricAdvisory;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.StateAdvisoryType;
import com.alvitra.sdo.event.AbstractMutableEvent;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sef.evtrigger.function.fields.SpecificFieldAccessorsManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventSpecificFieldAccessors {
	private static SpecificFieldAccessorsManager specificFieldAccessorManager;

	private static Map<String, String> filedAliases;

	static {
		try {
			// Any failure while registering is printed and rethrown unchecked, which makes class
			// initialisation fail, so later uses of this class also fail instead of seeing a
			// half-filled registry.
			specificFieldAccessorManager = new SpecificFieldAccessorsManager();

			specificFieldAccessorManager.registerSpecificField(AbstractMutableEvent.class, "correlationIdAsBytes",
					byte[].class, "getCorrelationIdAsBytes", "setCorrelationIdAsBytes");
			specificFieldAccessorManager.registerSpecificField(AbstractMutableEvent.class, "correlationId", String.class,
					"getCorrelationId", "setCorrelationId");
			specificFieldAccessorManager.registerSpecificField(AbstractMutableEvent.class, "saToken", String.class,
					"getSecurityAssertionToken", "setSecurityAssertionToken");
			specificFieldAccessorManager.registerSpecificField(AbstractMutableEvent.class, "eventReplyTo",
					String.class, "getReplyTo", "setReplyTo");
			specificFieldAccessorManager.registerSpecificField(AbstractMutableEvent.class, "eventForwardTo",
					String.class, "getForwardTo", "setForwardTo");
			// A null setter name is passed here, for the IAbstractEvent timestamp and for every
			// advisory field except advisoryMessage.
			specificFieldAccessorManager.registerSpecificField(AbstractMutableEvent.class, "timeStamp", Date.class,
					"getTimestamp", null);

			specificFieldAccessorManager.registerSpecificField(AcknowledgementEvent.class, "onAcknowledgeAction",
					AcknowledgeAction.class, "getAction", "setAction");
			specificFieldAccessorManager.registerSpecificField(AcknowledgementEvent.class, "recipientId", String.class,
					"getRecipientID", "setRecipientID");
			specificFieldAccessorManager.registerSpecificField(AcknowledgementEvent.class,
					"correlationEventTimeStamp", Date.class, "getCorrelationEventTimeStamp",
					"setCorrelationEventTimeStamp");

			// Both "data" and "auditData" map to the same getAuditData/setAuditData pair, so
			// either name reaches the same value.
			specificFieldAccessorManager.registerSpecificField(AuditEvent.class, "data", String.class, "getAuditData",
					"setAuditData");
			specificFieldAccessorManager.registerSpecificField(AuditEvent.class, "auditData", String.class,
					"getAuditData", "setAuditData");

			// "data" is also registered for TextEvent with a String type, so the same field name
			// yields a different getter and type depending on the event class.
			specificFieldAccessorManager.registerSpecificField(BytesEvent.class, "data", byte[].class, "getBytes",
					"setBytes");

			specificFieldAccessorManager.registerSpecificField(TextEvent.class, "data", String.class, "getText",
					"setText");

			specificFieldAccessorManager.registerSpecificField(XMLEvent.class, "xml", String.class, "getXML", "setXML");

			// The timestamp is registered on the IAbstractEvent interface as well as on
			// AbstractMutableEvent.
			specificFieldAccessorManager.registerSpecificField(IAbstractEvent.class, "timeStamp", java.util.Date.class,
					"getTimestamp", null);

			specificFieldAccessorManager.registerSpecificField(AdvisoryEvent.class, "correlationId", String.class,
					"getCorrelationId", "setCorrelationId");
			
			specificFieldAccessorManager.registerSpecificField(StateAdvisory.class, "advisoryName", String.class,
					"getName", null);
			specificFieldAccessorManager.registerSpecificField(StateAdvisory.class, "advisoryType", StateAdvisoryType.class,
					"getType", null);
			specificFieldAccessorManager.registerSpecificField(StateAdvisory.class, "advisoryMessage", String.class,
					"getMessage", "setMessage");
			
			
			specificFieldAccessorManager.registerSpecificField(MetricAdvisory.class, "metricName", String.class,
					"getName", null);
			specificFieldAccessorManager.registerSpecificField(MetricAdvisory.class, "metricDescription", String.class,
					"getDescription", null);
			specificFieldAccessorManager.registerSpecificField(MetricAdvisory.class, "metricTimeStamp", Date.class,
					"getMetricTimestamp", null);
			// The value type is the primitive long, not Long.
			specificFieldAccessorManager.registerSpecificField(MetricAdvisory.class, "metricValue", long.class,
					"getValue", null);
			

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// initialize aliases
		filedAliases = new HashMap<String, String>();
		// Keys are matched exactly and case-sensitively. Several targets, such as eventId,
		// errorCode or severity, are not registered in the manager above.
		filedAliases.put("EventId", "eventId");
		filedAliases.put("CorrelationId", "correlationId");
		filedAliases.put("EventGroupId", "eventGroupId");
		filedAliases.put("EventKey", "eventKey");
		filedAliases.put("EventForwardTo", "eventForwardTo");
		filedAliases.put("EventReplyTo", "eventReplyTo");
		filedAliases.put("EventSource", "eventSource");
		filedAliases.put("EventExpiration", "eventExpiration");
		filedAliases.put("Timestamp", "timeStamp");
		filedAliases.put("SecurityAssertionToken", "saToken");

		filedAliases.put("ErrorCode", "errorCode");
		filedAliases.put("ErrorMessage", "errorMessage");
		filedAliases.put("Severity", "severity");

		// StateAdvisory
		filedAliases.put("StateAdvisoryName", "advisoryName");
		filedAliases.put("StateAdvisoryType", "advisoryType");
		filedAliases.put("StateAdvisoryMessage", "advisoryMessage");
		
		// MetricAdvisory
		filedAliases.put("MetricAdvisoryMessage", "advisoryMessage");
		filedAliases.put("MetricMaxThreshold", "maxThreshold");
		filedAliases.put("MetricMinThreshold", "minThreshold");
		filedAliases.put("MetricUnits", "units");
		filedAliases.put("MetricValue", "metricValue");
	}

	/**
	 * Returns the mapped name for a known alias and the input unchanged otherwise; for example
	 * "Timestamp" becomes "timeStamp", while "timestamp" stays as it is.
	 */
	public static String resolveAlias(String propertyName) {
		if (filedAliases.containsKey(propertyName)) {
			return filedAliases.get(propertyName);
		}
		return propertyName;
	}

	/**
	 * Every caller gets the same instance built in the static initializer.
	 */
	public static SpecificFieldAccessorsManager getSpecificFieldAccessorsManager() {
		return specificFieldAccessorManager;
	}
}
