/*
 * Turns XMPP events (message, presence, iq) and roster entries into XML stanza strings, builds
 * error replies addressed back to the sender, and creates new events from the event datagram
 * factory. The add helpers all append to one StringBuffer passed in by the caller, escaping text
 * and attribute values as they go, so the output follows the order of the calls. toXMPPString
 * chooses the element from the event id, and an id other than the three known ones yields an empty
 * string.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.xmpp.RosterEntry;

public class XMPPUtils {

	/**
	 * Ampersand is replaced first so the entities added by the later replacements are not escaped
	 * a second time; a null value appends nothing. For example "a<b&c" becomes "a&lt;b&amp;c".
	 */
	public static void addText(String value, StringBuffer result) {
		if (value != null) {
			value = value.replace("&", "&amp;");
			value = value.replace("<", "&lt;");
			value = value.replace(">", "&gt;");
			result.append(value);
		}
	}

	public static void addAttribute(String name, String value, StringBuffer result) {
		// A null or empty value leaves the attribute out entirely, so a blank type or id writes no
		// attribute at all; values are wrapped in single quotes, so "a'b" for "to" gives "
		// to='a&apos;b'".
		if (value != null && value.length() > 0) {
			// escape markup so attribute values cannot break out of the quoted attribute
			value = value.replace("&", "&amp;");
			value = value.replace("<", "&lt;");
			value = value.replace(">", "&gt;");
			value = value.replace("'", "&apos;");
			value = value.replace("\"", "&quot;");
			result.append(' ').append(name).append("='").append(value).append("'");
		}
	}
	
	/**
	 * Writes only the opening tag; the caller must append children and then the matching closing
	 * tag.
	 */
	static void addRootElement(XMPPEvent stanza, String name, StringBuffer result) {
		result.append("<").append(name);
		addAttribute("to", stanza.getTo(), result);
		addAttribute("from", stanza.getFrom(), result);
		addAttribute("type", stanza.getType(), result);
		addAttribute("id", stanza.getId(), result);
		result.append(">");
	}
	
	/**
	 * Unlike addElement, a null value writes nothing here, whereas addElement on null still writes
	 * an empty element such as <subject></subject>.
	 */
	public static void addElementIfHasData(String name, String value, StringBuffer result) {
		if (value != null) {
			addElement(name, value, result);
		}
	}
	
	public static void addElement(String name, String value, StringBuffer result) {
		result.append("<").append(name).append(">");
		addText(value, result);
		result.append("</").append(name).append(">");
	}

	static void addErrorElement(XMPPEvent stanza, StringBuffer result) {
		if (stanza.getError() != null) {
			result.append("<error");
			// A negative code leaves out the code attribute, while zero and above are written.
			if (stanza.getErrorCode() >= 0) {
				addAttribute("code", Integer.toString(stanza.getErrorCode()), result);
			}
			result.append(">");
			addText(stanza.getError(), result);
			result.append("</error>");
		}
	}
	
	public static String toXMPPString(XMPPEvent stanza) {
		StringBuffer result = new StringBuffer();
		
		// message
		if (stanza.getEventId().equals("event.xmpp.message")) {
			addRootElement(stanza, "message", result);
			addElement("subject", stanza.getSubject(), result);
			addElement("body", stanza.getBody(), result);
			addElement("thread", stanza.getThread(), result);
			addErrorElement(stanza, result);
			result.append("</message>");
		}
		
		// presence
		else if (stanza.getEventId().equals("event.xmpp.presence")) {
			addRootElement(stanza, "presence", result);
			// Priority is an int and so is always written; show is skipped when null, but status
			// always yields an element, empty when null.
			addElement("priority", Integer.toString(stanza.getPriority()), result);
			addElementIfHasData("show", stanza.getShow(), result);
			addElement("status", stanza.getStatus(), result);
			addErrorElement(stanza, result);
			result.append("</presence>");
		}
		
		// iq
		else if (stanza.getEventId().equals("event.xmpp.iq")) {
			addRootElement(stanza, "iq", result);
			addErrorElement(stanza, result);
			// The iq payload is appended as is, without escaping, because it already holds XML,
			// such as the roster query built by rosterPush.
			if (stanza.getData() != null) {
				result.append(stanza.getData());
			}
			result.append("</iq>");
		}
		
		// return result
		return result.toString();
	}

	//-------------------------------------
	// event factory methods
	//-------------------------------------
	/**
	 * Creates a default xmpp message. (e.g. durable)
	 * 
	 * @return
	 * @throws DatagramFactoryException
	 */
	public static XMPPEvent createMessage() throws DatagramFactoryException {
		// Messages are marked durable here; presence and iq events keep the factory defaults.
		XMPPEvent event = (XMPPEvent)EventDatagramFactory.getInstance().createEvent("event.xmpp.message");
		event.setDurable(true);
		return event;
	}

	/**
	 * Creates a default xmpp presence (e.g. non-durable)
	 * 
	 * @return
	 * @throws DatagramFactoryException
	 */
	public static XMPPEvent createPresence() throws DatagramFactoryException {
		XMPPEvent event = (XMPPEvent)EventDatagramFactory.getInstance().createEvent("event.xmpp.presence");
		return event;
	}
	
	/**
	 * Creates a default xmpp IQ (e.g. non-durable)
	 * 
	 * @return
	 * @throws DatagramFactoryException
	 */
	public static XMPPEvent createIQ() throws DatagramFactoryException {
		XMPPEvent event = (XMPPEvent)EventDatagramFactory.getInstance().createEvent("event.xmpp.iq");
		return event;
	}

	//-------------------------------------
	// Roster methods
	//-------------------------------------
	public static String toXMPPString(RosterEntry re) {
		StringBuffer result = new StringBuffer();
		result.append("<item");
		addAttribute("name", re.getName(), result);
		// The jid attribute is the contact the entry points to, taken from getUserTo, not the
		// roster owner.
		addAttribute("jid", re.getUserTo(), result);
		addAttribute("subscription", re.getSubscription(), result);
		addAttribute("ask", re.getAsk(), result);
		result.append(">");
		// The group element is always written, and it is empty when the entry has no group.
		addElement("group", re.getGroup(), result);
		result.append("</item>");
		return result.toString();
	}
	
	//-------------------------------------------------------------------------------------------
	// Error methods
	//-------------------------------------------------------------------------------------------
	public static String toError(XMPPEvent stanza, String type, String condition) {
		return toError(stanza, type, condition, null);
	}
	
	public static String toError(XMPPEvent stanza, String type, String condition, String errorText) {
		String stanzaName = null;
		if (stanza.getEventId().equals("event.xmpp.message"))
			stanzaName = "message";
		else if (stanza.getEventId().equals("event.xmpp.presence"))
			stanzaName = "presence";
		else if (stanza.getEventId().equals("event.xmpp.iq"))
			stanzaName = "iq";
		StringBuffer result = new StringBuffer();
		result.append("<").append(stanzaName);
		// To and from are swapped so the error returns to the original sender, and type is forced
		// to error.
		addAttribute("to", stanza.getFrom(), result);
		addAttribute("from", stanza.getTo(), result);
		addAttribute("type", "error", result);
		addAttribute("id", stanza.getId(), result);
		result.append(">");
		// Type and condition are appended without escaping, so callers pass condition as
		// ready-made XML, as the two helpers below do.
		result.append("<error type='").append(type).append("'>").append(condition);
		if (errorText != null) {
			// The optional human-readable text goes inside a text element in the stanzas namespace
			// and is escaped through addText.
			result.append("<text xml:lang='en' xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>");
			addText(errorText, result);
			result.append("</text>");
		}
		result.append("</error></").append(stanzaName).append(">");
		return result.toString();
	}
	
	public static String toServiceUnavailable(XMPPEvent stanza) {
		// A service-unavailable condition of type cancel, with no text element.
		return toError(stanza, "cancel", "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>");
	}
	
	public static String toNotAllowed(XMPPEvent stanza, String errorText) {
		return toError(stanza, "modify", "<not-allowed xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>", errorText);
	}
}
