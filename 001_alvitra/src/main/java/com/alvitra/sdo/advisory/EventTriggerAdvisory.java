package com.alvitra.sdo.advisory;

import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.enums.ComponentModel;

/** ***********************************************************************************
 * Indicates that an event trigger has fired.
 *************************************************************************************/

public final class EventTriggerAdvisory extends AdvisoryEvent
{

    /** *******************************************************************************
     * The human-readable advisory event ID, prefixed with "{@code advisory}."
     **********************************************************************************/
    public static final String EVENT_ID = "advisory.exec.EventTrigger";


    /** *******************************************************************************
     * Event model containing the event which fired this action (if any).
     **********************************************************************************/
    private ComponentModel componentModel = ComponentModel.CTX_SERVICE;


    /** *******************************************************************************
     * Event component associated with the event that fired this action (if any).
     **********************************************************************************/
    private String componentName = null;


    /** *******************************************************************************
     * Optional event component type associated with the event (if any).
     **********************************************************************************/
    private String componentType = null;


    /** *******************************************************************************
     * Optional actionable event ID associated with the event (if any).
     **********************************************************************************/
    private String actionableEventId = null;


    /** *******************************************************************************
     * Optional trigger name associated with the event (if any).
     **********************************************************************************/
    private String triggerName = null;



    /** *******************************************************************************
     * Default constructor.  The advisory event id is set properly.
     **********************************************************************************/
    public EventTriggerAdvisory()
    {
        super();
        // All other fields stay null until their setters are called.
        this.eventId = EVENT_ID;
    }


    /** *******************************************************************************
     * Set the event model containing the event which fired this action.
     **********************************************************************************/
    public void setComponentModel( ComponentModel componentModel)
    {
        assertState();
        this.componentModel = componentModel;
    }

    /** *******************************************************************************
     * Return the event model containing the event which fired this action (if any).
     **********************************************************************************/
    public ComponentModel getComponentModel()
    {
        return componentModel;
    }

    /** *******************************************************************************
     * Set the event component which fired this trigger.
     **********************************************************************************/
    public void setComponentName( String componentName)
    {
        assertState();
        this.componentName = componentName;
    }

    /** *******************************************************************************
     * Return the event component which fired this trigger.
     **********************************************************************************/
    public String getComponentName()
    {
        return componentName;
    }

    /** *******************************************************************************
     * Set the optional event component type which fired this trigger.
     **********************************************************************************/
    public void setComponentType( String componentType)
    {
        assertState();
        this.componentType = componentType;
    }

    /** *******************************************************************************
     * Return the optional event component type which fired this trigger.
     **********************************************************************************/
    public String getComponentType()
    {
        return componentType;
    }

    /** *******************************************************************************
     * Set the event ID of the event that fired this trigger.
     **********************************************************************************/
    public void setActionableEventId( String eventId) throws SDOFormatException
    {
        assertState();
        // The ID is validated before anything is stored; an SDOFormatException leaves the old
        // value in place.
        SDOUtils.validateEventId(eventId);
        this.actionableEventId = eventId;
    }

    /** *******************************************************************************
     * Return the event ID of the event which fired this trigger (if any).
     **********************************************************************************/
    public String getActionableEventId()
    {
        return actionableEventId;
    }


    /** *******************************************************************************
     * Set the trigger name associated with this event.
     **********************************************************************************/
    public void setTriggerName( String triggerName)
    {
        assertState();
        // Like every setter here, assertState runs first, so a state that rejects changes blocks
        // the update.
        this.triggerName = triggerName;
    }


    /** *******************************************************************************
     * Return the trigger name associated with this event.
     **********************************************************************************/
    public String getTriggerName()
    {
        return triggerName;
    }


} // end EventTriggerAdvisory
