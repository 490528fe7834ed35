/*
 * Keeps a fixed registry of exception event ids that count as system exceptions and answers
 * membership and listing queries on it. A static block fills the set once when the class loads. No
 * later code adds or removes entries, so both methods read the same contents. Ids of the five
 * exception classes in this package come from their EVENT_ID constants, so changing those
 * constants also changes the registry.
 */
package com.alvitra.sdo.excp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  System Exceptions is a static class for listing all exception types
 *  considered System type.
 */
public class SystemExceptions {
	/**
	 * Held in a HashSet, so lookups are exact, case-sensitive string matches, and an id added
	 * twice is stored once.
	 */
	private static final Set<String> SYSTEM_EXCEPTIONS = new HashSet<String>();
	static{
		// Most ids follow a dotted exception.area.Name form, but some, such as exception.Language,
		// have no area part.
		SYSTEM_EXCEPTIONS.add("exception.sef.Acceptor");
		SYSTEM_EXCEPTIONS.add("exception.sef.AcceptorFactory");
		SYSTEM_EXCEPTIONS.add("exception.sef.AcceptorFactoryManager");
		SYSTEM_EXCEPTIONS.add("exception.cli.Interface");
		SYSTEM_EXCEPTIONS.add("exception.dbms.SQLStatement");
		SYSTEM_EXCEPTIONS.add("exception.sdo.DatagramFactory");
		SYSTEM_EXCEPTIONS.add("exception.sdo.DatagramFactoryManager");
		SYSTEM_EXCEPTIONS.add("exception.dataspace.Component");
		SYSTEM_EXCEPTIONS.add("exception.dataspace.Manager");
		SYSTEM_EXCEPTIONS.add("exception.sef.DiscoveryModule");
		SYSTEM_EXCEPTIONS.add("exception.osf.EventIdentityPluginManager");
		SYSTEM_EXCEPTIONS.add("exception.sef.EventSelectorFormat");
		SYSTEM_EXCEPTIONS.add("exception.sef.ComponentAccessor");
		SYSTEM_EXCEPTIONS.add("exception.sef.Connection");
		SYSTEM_EXCEPTIONS.add("exception.sef.ConnectionFactory");
		SYSTEM_EXCEPTIONS.add("exception.sef.EventDispatcher");
		SYSTEM_EXCEPTIONS.add("exception.sef.Event");
		SYSTEM_EXCEPTIONS.add("exception.sef.EventSink");
		SYSTEM_EXCEPTIONS.add("exception.sef.EventSource");
		SYSTEM_EXCEPTIONS.add("exception.sef.EventStream");
		SYSTEM_EXCEPTIONS.add("exception.sef.EventTrigger");
		SYSTEM_EXCEPTIONS.add("exception.sef.Exchange");
		SYSTEM_EXCEPTIONS.add("exception.sef.GroupManager");
		SYSTEM_EXCEPTIONS.add("exception.sef.Request");
		SYSTEM_EXCEPTIONS.add("exception.sef.UnboundEvent");
		SYSTEM_EXCEPTIONS.add("exception.omf.FactoryManager");
		SYSTEM_EXCEPTIONS.add("exception.cli.http");
		SYSTEM_EXCEPTIONS.add("exception.omf.JSONSerializer");
		SYSTEM_EXCEPTIONS.add("exception.omf.JSerializer");
		SYSTEM_EXCEPTIONS.add("exception.Language");
		SYSTEM_EXCEPTIONS.add("exception.sef.Module");
		SYSTEM_EXCEPTIONS.add("exception.omf.ObjectMediation");
		SYSTEM_EXCEPTIONS.add("exception.dataspace.ProcessQueue");
		SYSTEM_EXCEPTIONS.add("exception.repository.Accessor");
		SYSTEM_EXCEPTIONS.add("exception.Repository");
		SYSTEM_EXCEPTIONS.add("exception.slex.SLSession");
		SYSTEM_EXCEPTIONS.add("exception.sql.Query");
		SYSTEM_EXCEPTIONS.add("exception.sql.QueryParse");
		SYSTEM_EXCEPTIONS.add("exception.sql.QueryValidation");
		SYSTEM_EXCEPTIONS.add("exception.Scheduler");
		SYSTEM_EXCEPTIONS.add("exception.security.Manager");
		SYSTEM_EXCEPTIONS.add("exception.sdo.Security");
		SYSTEM_EXCEPTIONS.add("exception.slex.SemanticLexicon");
		SYSTEM_EXCEPTIONS.add("exception.omf.SemanticMapper");
		SYSTEM_EXCEPTIONS.add("exception.sdo.SemanticTypeFactory");
		SYSTEM_EXCEPTIONS.add("exception.omf.SerialVersionMismatch");
		SYSTEM_EXCEPTIONS.add("exception.service.Context");
		SYSTEM_EXCEPTIONS.add("exception.service.Framework");
		SYSTEM_EXCEPTIONS.add("exception.service.Manager");
		// These entries use the classes' constants instead of literals, so the registry matches
		// whatever id each class's init assigns.
		SYSTEM_EXCEPTIONS.add(SoapFaultException.EVENT_ID);
		SYSTEM_EXCEPTIONS.add(SoapRequestException.EVENT_ID);
		SYSTEM_EXCEPTIONS.add(TransportException.EVENT_ID);
		SYSTEM_EXCEPTIONS.add(ValidationException.EVENT_ID);
		SYSTEM_EXCEPTIONS.add(XMLParseException.EVENT_ID);
		SYSTEM_EXCEPTIONS.add("exception.cli.xmpp");
		SYSTEM_EXCEPTIONS.add("exception.omf.XSerializer");
	}
	
	/**
	 * Checks to see if an Exception eventId is considered a System Exception.
	 * 
	 * @param eventId the exception eventId.
	 * @return true if is part of system exception, false otherwise.
	 */
	public static boolean isSystem(String eventId){
		// A null id finds no entry and returns false, as does an id that differs only in case or
		// by a trailing space.
		return SYSTEM_EXCEPTIONS.contains(eventId);
	}
	
	/**
	 * Retrieve the list of exception eventIds that are considered system exceptions.
	 * @return a list of event identities.
	 */
	public static List<String> listEventIds(){
		// Returns a fresh copy each time, so callers can change the list without touching the
		// registry; its order follows the set's iteration and is not fixed.
		return new ArrayList<String>(SYSTEM_EXCEPTIONS);
	}
	
}
