/*
 * Holds the raw string settings of a service event rule, from event id and reply-to through
 * durability, load balancing and timeout, plus a Properties map of extra event properties. It has
 * no logic of its own. AbstractServiceEventRuleWrapper reads each getter in its constructor and
 * turns the values into parameter macros that are resolved per request.
 */
package com.alvitra.sef.network.http.server.apicustomizer.eventfabric;

import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;

import java.util.Properties;

public abstract class AbstractServiceEventRule extends AbstractRule {
	private String dataContentAs;
	private String eventId;
	private String replyTo;
	private String correlationId;
	private String eventGroupId;
	private String eventKey;
	/**
	 * Kept as a string, like loadBalance and timeout, because the wrapper parses each of these
	 * values as a macro.
	 */
	private String durable;
	private String loadBalance;
	private String timeout;
	/**
	 * Each key names an event property; the wrapper casts both keys and values to String, so
	 * entries must be strings.
	 */
	private Properties eventProperties;
	
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getReplyTo() {
		return replyTo;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	public String getDataContentAs() {
		return dataContentAs;
	}
	public void setDataContentAs(String dataContentAs) {
		this.dataContentAs = dataContentAs;
	}
	public String getCorrelationId() {
		return correlationId;
	}
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}
	public String getEventGroupId() {
		return eventGroupId;
	}
	public void setEventGroupId(String eventGroupId) {
		this.eventGroupId = eventGroupId;
	}
	public String getEventKey() {
		return eventKey;
	}
	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}
	public String getDurable() {
		return durable;
	}
	public void setDurable(String durable) {
		this.durable = durable;
	}
	public Properties getEventProperties() {
		return eventProperties;
	}
	public void setEventProperties(Properties eventProperties) {
		this.eventProperties = eventProperties;
	}
	public String getLoadBalance() {		return loadBalance;
	}
	public void setLoadBalance(String loadBalance) {		this.loadBalance = loadBalance;
	}
	public String getTimeout() {
		return timeout;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
}
