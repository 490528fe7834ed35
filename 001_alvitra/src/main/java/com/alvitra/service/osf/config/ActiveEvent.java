package com.alvitra.service.osf.config;

import com.alvitra.sef.enums.EventScope;

/**
 * ActiveEvent.java
 * This Class represents a currently active FabricEvent.
 */
public class ActiveEvent
{
    /**
     * The different kinds of ActiveEvent.
     */
    public enum ActiveEventType { Source,Actionable,Sink,None,Exception,Advisory };

    /**
     * Only the id is set at construction. Every other field stays null until its setter is called.
     */
    private String eventId;
    private ActiveEventType type;
    /**
     * Stored as the enum constant's name string, not as the EventScope itself.
     */
    private String eventScope;
    private String selector;
    private String trigger;
    private String eventModel;

    /**
     * Create an ActiveEvent.
     *
     * @param eventId
     */
    public ActiveEvent(String eventId)
    {
	this.eventId = eventId;
    }

    /**
     * Get the EventId string associated with the given ActiveEvent.
     * @return
     */
    public String getEventId()
    {
	return(eventId);
    }

    /**
     * Get the ActiveEventType for the given ActiveEvent.
     * @return
     */
    public ActiveEventType getType()
    {
	// Returns null if setType was never called.
	return(type);
    }


    /**
     * Set the ActiveEventType for the given ActiveEvent.
     * @param type
     */
    public void setType(ActiveEventType type)
    {
	this.type = type;
    }


    /**
     * Get the FabricEventScope name for the given ActiveEvent.
     * @return
     */
    public String getEventScope()
    {
	return(this.eventScope);

    }


    /**
     * Set the FabricEventScope for the given ActiveEvent; a null scope is ignored.
     * @param scope
     */
    public void setEventScope(EventScope scope)
    {
	// A null scope leaves the previous value in place, so a scope cannot be cleared once it is
	// set.
	if(scope!=null)
	    this.eventScope = scope.name();
    }


    /**
     * Get the selector for the Actionable Event.
     * @return
     */
    public String getSelector()
    {
	return(this.selector);
    }


    /**
     * Set the selector for the Actionable Event.
     * @param selector
     */
    public void setSelector(String selector)
    {
	this.selector = selector;
    }


    /**
     * Get the trigger for the Actionable Event.
     * @return
     */
    public String getTrigger()
    {
	return(this.trigger);
    }

    /**
     * Set the trigger for the Actionable Event.
     * @param trigger
     */
    public void setTrigger(String trigger)
    {
	this.trigger = trigger;
    }


    /**
     * Get the event model for the Actionable Event.
     * @return
     */
    public String getEventModel()
    {
	return(this.eventModel);
    }


    /**
     * Set the event model for the Actionable Event.
     * @param eventModel
     */
    public void setEventModel(String eventModel)
    {
	this.eventModel = eventModel;
    }

}
