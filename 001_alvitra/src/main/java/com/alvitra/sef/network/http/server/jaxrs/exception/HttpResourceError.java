/*
 * JAXB bean serialized as the error response body, holding state, status, message and the cause
 * chain. Setters return this so calls can be chained.
 */
package com.alvitra.sef.network.http.server.jaxrs.exception;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Transparent JAXB object for jersey implementation.
 * 
 *
 */
@XmlRootElement
public class HttpResourceError {
	
	private String state;
	
	private int status;
	
	private String message;
	
	private String[] causes;
	
	/**
	 * Starts with an empty array so getCauses never returns null unless setCauses is given null.
	 */
	public HttpResourceError() {
		causes = new String[] {};	
	}
	
	@XmlElement
	public String getState(){
		return state;
	}
	
	public HttpResourceError setState(String state) {
		this.state = state;
		
		return this;
	}
	
	@XmlElement
	public int getStatus() {
		return status;
	}
	
	public HttpResourceError setStatus(int status) {
		this.status = status;
		// Every status change overwrites state with "0000", so a different state must be set after
		// the status.
		this.setState("0000");
		
		return this;
	}
	
	@XmlElement
	public String getMessage() {
		return message;
	}
	
	public HttpResourceError setMessage(String message) {
		this.message = message;
		
		return this;
	}
	
	@XmlElementWrapper(name="causes")
	public String[] getCauses() {
		return causes;
	}
	
	public HttpResourceError setCauses(String[] causes) {
		this.causes = causes;
		
		return this;
	}
}
