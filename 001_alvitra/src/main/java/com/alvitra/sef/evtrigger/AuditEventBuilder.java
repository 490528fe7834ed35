package com.alvitra.sef.evtrigger;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class facilitates support of event trigger actions that generate audit messages based on events.
 * <p />
 * The class is instantiated with the actual script and provides interface to produce audit messages
 * based on information retrieved from parsing and evaluating the script.
 *
 */class AuditEventBuilder {
	
	/** Audit message format. */
	private static final Pattern AUDIT_MESSAGE_SYNTAX =
		Pattern.compile("(?i)^(?:AUDIT\\s+MESSAGE)\\s+'([^']+)'\\s*(?:LEVEL\\s+([^\\s]+))?\\s*((AuditEvent\\.\\w+\\s*=\\s*.+,?)+)?$");
	
	/** Properties for the audit message. */
	protected HashMap<String, String> userProperties = new HashMap<String, String>();
	
	/** Message payload. */
	String message = "";
	/** Initial message severity set to general. */
	Severity severity = Severity.GENERIC;
	/** Initial message identification. */
	String auditEventId = "event.audit";
	/** Script processor. */
	MacroProcessor processor = new MacroProcessor();
	/** Event datagram factory. */
	protected EventDatagramFactory factory = null;
	/** Runtime context. */
	protected RuntimeContext ctx = null;
	
	/**
	 * Constructs new audit message builder.
	 * @param ctx Runtime context. May not be <code>null</code>.
	 */
	AuditEventBuilder(RuntimeContext ctx) {
		this.ctx = ctx;
		factory = ctx.getEventDatagramFactory();
	}
	
	/**
	 * Leaves factory null, so buildAuditEvent needs the context constructor.
	 */
	AuditEventBuilder() { }

	/**
	 * Parse audit script to extract audit message and its properties.
	 * @param auditScript Additional script for audit message construction. May not be <code>null</code>.
	 * @throws InvalidEventTriggerSyntaxException If syntax of the script is invalid.
	 */	
	public void parse(String auditScript) throws InvalidEventTriggerSyntaxException {
		// A script with no quote gives start -1 and end the first quote, if any; the message text
		// then starts at index 0.
		int start = auditScript.indexOf('\'');
		int end = auditScript.indexOf('\'', start + 1);
		boolean messageFound = false;
		String rest = null;
		StringBuilder buffer = new StringBuilder();
		// A doubled quote inside the message stands for a single quote
		while (!messageFound && end > 0) {
			int pos = auditScript.indexOf('\'', end + 1);
			// A quote right after the closing one is an escaped quote: "'it''s'" yields the
			// message "it's".
			if (pos != (end + 1)) {
				messageFound = true;
				buffer.append(auditScript.substring(start + 1, end));
			} else {
				buffer.append(auditScript.substring(start + 1, end)).append('\'');
				start = pos;
				end = auditScript.indexOf('\'', pos + 1);
			}
		}
        // An unterminated message leaves end at -1.
        if (end == -1) throw new InvalidEventTriggerSyntaxException("Incorrect syntax of the audit message.");
        message = buffer.toString();

		rest = auditScript.substring(end + 1).trim();
		if (rest.startsWith("level") || rest.startsWith("LEVEL")) {
			// The severity is the word after the first space; "LEVEL WARNING x" gives "WARNING".
			// The check is for upper or lower case only.
			start = rest.indexOf(' ');
			end = rest.indexOf(' ', start + 1);
			// The condition is never true, so the loop never runs.
			while (end == (end + 1)) { }
			
			// A level word at the end of the script leaves no properties.
			if (end == -1) end = rest.length();
	        String severityValue = rest.substring(start, end).trim();
			try {
				// The severity must match a Severity constant name exactly; otherwise GENERIC is
				// kept.
				severity = Severity.valueOf(severityValue);
			} catch (IllegalArgumentException error) {
				Trace.logError(this, "Specified severity '" + severityValue + "' is incorrect. GENERIC is used.");
			}
		} else {
			// Without a level the properties start at the beginning of the rest
			end = -1;
		}
		
        // With end -1 the whole rest is parsed; with end equal to rest.length() nothing is.
        if (end < rest.length()) {
            extractUserProperties(rest.substring(end + 1).trim());
        }
	}

    /**
     * Sets identification for audit message events.
     * @param eventId Identification of the audit message events. May not be <code>null</code>.
     */
    public void setAuditEventId(String eventId) {
    	this.auditEventId = eventId;
    }

    /**
     * Extracts the <code>AuditEvent.&lt;name&gt; = &lt;value&gt;</code> assignments from the given string
     * into the user properties. Quoted values are stored without the enclosing quotes.
     */
    public void extractUserProperties(String propertiesString) {
    	int pos = 0;
    	int end;
        // Each pass takes the text up to the next "AuditEvent" occurrence, so a value that
        // contains that word is cut short.
        while ((pos = propertiesString.indexOf("AuditEvent")) != -1) {
           //found AuditEvent property, search for the next one
           end = propertiesString.indexOf("AuditEvent", pos + 1);
           if (end == -1) end = propertiesString.length();
           String token = propertiesString.substring(propertiesString.indexOf(".", pos) + 1, end);
           int temp = token.indexOf('=');
           // Remove spaces (if any) between property name and '='. 
           String propName = token.substring(0, temp).trim();
           // Only the last comma is dropped, so a value may itself contain commas: "a,b," gives
           // "a,b".
           int lastComma = token.lastIndexOf(',');
           String value = null;
           if (lastComma != -1) value = token.substring(temp + 1, lastComma).trim(); 
           else value = token.substring(temp + 1).trim(); 
                      
           // Add audit property to the audit properties
           if (value.charAt(0) == '\'') userProperties.put(propName, value.substring(1, value.length() - 1));
           else userProperties.put(propName, value);
            
           propertiesString = propertiesString.substring(end).trim();
        }
    }

    /**
     * Constructs {@link AuditEvent} and initializes message and its properties from the script.
     * @param event Event upon which the trigger is fired. May not be <code>null</code>.
     * @return Prepared {@link AuditEvent datagram} object. 
     * @throws DatagramFactoryException If datagram factory failed to produce audit event object.
     * @throws SecurityViolationException If the operation is not permitted.
     * @throws SDOException If operation failed.
     */
	public AuditEvent buildAuditEvent(ImmutableEventDatagram event)
		throws DatagramFactoryException, SecurityViolationException, SDOException {
		// The event id must resolve to an AuditEvent prototype, or the cast throws
		// ClassCastException.
		AuditEvent result = (AuditEvent) factory.createEvent(auditEventId);
		processor.setEvent(event);
		result.setAuditData(processor.process(message));
		result.setSeverity(severity);
		
		// User properties are copied only for EventDatagram sources; exception events get only
		// group id, correlation id and key.
		if (event instanceof EventDatagram) {
			EventDatagram sourceEvent = (EventDatagram) event;
			result.setEventGroupId(sourceEvent.getEventGroupId());
			result.setCorrelationIdAsBytes(sourceEvent.getCorrelationIdAsBytes());
			result.setEventKey(sourceEvent.getEventKey());
			initAuditEventProperties(sourceEvent, result);
		} else if (event instanceof ExceptionEventDatagram) {
			ExceptionEventDatagram sourceException = (ExceptionEventDatagram) event;
			result.setEventGroupId(sourceException.getEventGroupId());
			result.setCorrelationIdAsBytes(sourceException.getCorrelationIdAsBytes());
			result.setEventKey(sourceException.getEventKey());
		}		
		return result;
	}

	/**
	 * Initializes audit event properties with actual event properties using the audit script.
	 * @param source Event used as source for property values. May not be <code>null</code>.
	 * @param target Audit event that will store properties. May not be <code>null</code>.
	 * @throws SDOException If operation failed.
	 */
	private void initAuditEventProperties(EventDatagram source, EventDatagram target) throws SDOException {
	    for (Map.Entry<String, String> entry : userProperties.entrySet()) {
	      // Each property value is macro-expanded against the triggering event set on the
	      // processor above.
	      target.setEventObjectProperty(entry.getKey(), processor.process(entry.getValue()));
	    }
	}

	/**
	 * Determines if given syntax is valid for audit message.
	 * @param syntax Syntax to be verified. May not be <code>null</code>.
	 * @return <code>true</code> if the syntax is correct, <code>false</code> otherwise.
	 */
    public static boolean isValidSyntax(String syntax) {
    	// find() with the anchored pattern checks the whole trimmed script.
    	Matcher matcher = AUDIT_MESSAGE_SYNTAX.matcher(syntax.trim());
    	if (matcher.find()) return true;
    	else return false;
    }

}
