/*
 * Describes one flow of an event id through a component: the event model, the node, component and
 * owner it belongs to, and the entity that handles it, with that entity's scope and named string
 * parameters. The constants are parameter names, grouped by prefix for service, dataspace and
 * scheduler entities.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sef.enums.EventScope;

import java.util.List;

/**
 * The EventFlow interface holds the details of an internal event flow.
 */
public interface EventFlow
{

	public static final String SERVICE_EVENT_HANDLER_PARAMETER = "eventHandler";
	
	public static final String DATASPACE_COLLECTION_PARAMETER = "collection";
	public static final String DATASPACE_WINDOW_TYPE_PARAMETER = "windowType";
	public static final String DATASPACE_SERVER_ROLE_PARAMETER = "serverRole";
	
	public static final String SCHEDULER_JOB_PARAMETER = "job";
	public static final String SCHEDULER_LIST_PARAMETER = "list";
	public static final String SCHEDULER_TASK_PARAMETER = "task";
	public static final String SCHEDULER_NODE_PARAMETER = "node";
	public static final String SCHEDULER_USER_PARAMETER = "user";
	
	public String getEventId();
	public String getEventModel();
	
	public String getNodeName();
	public String getComponentType();
	public String getComponentName();
	public ComponentModel getComponentModel();
	public String getOwnerName();
	
	public EventFlowEntity getEntity();
	public String getEntityName();
	public EventScope getEntityScope();
	public List<String> listEntityParameterNames();
	/**
	 * Takes one of the names that listEntityParameterNames returns.
	 */
	public String getEntityParameter(String param);

	public boolean isSystem();
	public boolean isActive();

}	// end EventFlow
