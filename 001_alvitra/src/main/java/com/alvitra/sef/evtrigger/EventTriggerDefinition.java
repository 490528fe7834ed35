package com.alvitra.sef.evtrigger;

import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;
import com.alvitra.sef.enums.EventScope;

/**
 * Fabric Event Trigger definition: a component that, in response to the 
 * occurrence of a certain triggerable Event, performs some sort of an action. 
 * <p>
 * The definition holds the trigger name, Event scope, Event selector, the 
 * Actionable Event Id (AFTER triggers) or Event Handler name (BEFORE triggers), 
 * Event aliases and the action script.
 * 
 * Here's the general form of a Trigger script:
 * <pre>
 *   CREATE EVENT TRIGGER &lt;Name&gt; 
 *     [ EVENT SCOPE &lt;Scope&gt; ]
 *       [ BEFORE EVENT HANDLER &lt;Event Handler Name&gt; | AFTER EVENT [&lt;Actionable Event Id&gt;]]
 *         [ SOURCE EVENT AS &lt;Alias&gt; ] [ ACTIONABLE EVENT AS &lt;Alias&gt; ]
 *           [ WHEN ( &lt;Event Selector&gt; ) ] as 
 *             &lt;Action Script&gt;     
 * </pre>     
 */
public class EventTriggerDefinition {

  protected String triggerName = null; 
  
  /**
   * Defaults to OBSERVABLE unless a scope is set.
   */
  protected EventScope eventScope = EventScope.OBSERVABLE; 

  protected String triggerEventSelector = null;
  
  protected String actionEventId = null; 
  
  protected String eventHandlerName = null; 

  protected boolean autoEnable = true;  
  
  protected String actionableEventAlias = null; 
  
  protected String sourceEventAlias = null; 
  
  protected String triggerScript = null; 
  
  protected String fullSyntax = null; 
  
  /**
   * Creates sample event trigger with default settings. 
   * 
   */
  public EventTriggerDefinition() {
  }
  
  /**
   * Event Trigger Definition copy constructor. 
   * 
   * @param definition Definition to be copied. 
   */
  protected EventTriggerDefinition(EventTriggerDefinition definition) {
    // Copies field by field; strings and enums are immutable, so sharing them is harmless.
    this.triggerName = definition.triggerName; 
    this.eventScope = definition.eventScope;
    this.triggerEventSelector = definition.triggerEventSelector;
    this.actionEventId = definition.actionEventId; 
    this.eventHandlerName = definition.eventHandlerName;
    this.autoEnable = definition.autoEnable;
    this.actionableEventAlias = definition.actionableEventAlias; 
    this.sourceEventAlias = definition.sourceEventAlias; 
    this.triggerScript = definition.triggerScript;
    this.fullSyntax = definition.fullSyntax;
  }
  
  /**
   * Validates and sets the name of this trigger.
   * 
   * @param triggerName Name of this trigger.
   */
  public void setName(String triggerName) throws InvalidEventTriggerSyntaxException {
    if (!StringUtils.validateObjectName(triggerName))
      throw new InvalidEventTriggerSyntaxException("Invalid trigger name "
        + "syntax '" + triggerName + "'.");
    this.triggerName = triggerName;
  }
      
  /**
   * Returns the existing name of this trigger.
   * 
   * @return Name of this trigger.
   */
  public String getName() {
    return triggerName;
  }

  /** 
   * Set the Event scope in which the Trigger can operate in the Data Flow. 
   * 
   * @param scope A scope in which the Trigger can operate. 
   */
  public void setEventScope(EventScope scope) {
    this.eventScope = scope; 
  }
 
  /** 
   * Return event trigger scope. 
   * 
   * @return Event trigger scope. 
   */
  public EventScope getEventScope() {
    return eventScope; 
  }
  
  /**
   * Gets the Event selector script.
   *
   * @return Selector script.
   */
  public String getEventSelector() {
    return triggerEventSelector;
  }

  /**
   * Sets the Event selector script.
   *
   * @param selector Selector script.
   * @throws SelectorFormatException Thrown on syntax error in the Selector 
   * expression.
   */
  public void setEventSelector(String selector)
    throws SelectorFormatException {        
    // No parsing is done here despite the declared exception; the text is stored as given.
    triggerEventSelector = selector;
  }
    
  /**
   * Returns true if selector was used. 
   * 
   * @return True if selector was used.
   */
  public boolean hasEventSelector() {
    // An empty selector string still counts as present.
    return triggerEventSelector != null;
  }
   
  /**
   * Validates and stores the Actionable Event Id of an AFTER trigger. 
   * 
   * @param eventId Actionable Event Id. 
   */
  public void setActionableEventId(String eventId) throws SDOFormatException {
    // An Actionable Event Id marks an AFTER trigger and an Event Handler marks a BEFORE trigger.
    // Once one is set, the other is refused, and an empty string counts as unset.
    if (eventHandlerName != null && eventHandlerName.length() > 0)
      throw new SDOFormatException("Actionable EventId cannot be set for BEFORE "
        + "event trigger which already has Event Handler name defined. ");
    
    SDOUtils.validateEventId(eventId);
    // The Id is validated before it is stored, so an invalid Id never replaces the current value.
    this.actionEventId = eventId; // Also triggerable Event Id. 
  }

  /**
   * Returns ActionableEvent Id value (if one is set). 
   * 
   * @return Name of the actionable EventId owning this trigger if one is defined. 
   */
  public String getActionableEventId() {   
    return actionEventId; 
  }

  // By default all triggers are automatically enabled (active). 
  public void setAutoEnable(boolean autoEnable) {
    this.autoEnable = autoEnable;
  }
  
  // Whether the trigger should be automatically enabled. 
  public boolean isAutoEnable() {
    return autoEnable;
  }
  
  /**
   * Returns BEFORE if an Event Handler name is set, otherwise AFTER. 
   */
  public TriggerActionTime getTriggerActionTime() {
    // The action time is derived, not stored: only a non-empty handler name makes the trigger
    // BEFORE.
    if (eventHandlerName != null && eventHandlerName.length() > 0)
      return TriggerActionTime.BEFORE;   
    else return TriggerActionTime.AFTER;
  }
  
  /**
   * Sets the Event Handler name defined for this trigger. 
   *  
   * @param name Name of the BEFORE triggerable Event handler. 
   */
  public void setEventHandlerName(String name) throws InvalidEventTriggerSyntaxException {
    if (!StringUtils.validateObjectName(name))
      throw new InvalidEventTriggerSyntaxException("Invalid Event Handler name "
        + "syntax '" + name + "'.");
    
    // The name is checked before the AFTER conflict, so an invalid name reports a syntax error
    // first.
    if (actionEventId != null && actionEventId.length() > 0)
      throw new InvalidEventTriggerSyntaxException("Event Handler name cannot be set for AFTER "
        + "event trigger which  already has actionable EventId defined. ");    
    this.eventHandlerName = name;
  }
  
  /**
   * Returns Event Handler name owning this trigger. 
   * 
   * @return Event Handler name. 
   */
  public String getEventHandlerName() {
    return eventHandlerName;
  }  
  
  /**
   * Trigger action depends on a script. 
   * 
   * @return Returns true if this trigger has action script to run. 
   */
  public boolean hasTriggerScript() {
    return (triggerScript != null && triggerScript.length() > 0);
  }
  
  /**
   * Sets the action script for this trigger.
   *
   * @param triggerScript action script.
   */
  public void setTriggerScript(String triggerScript) {
    this.triggerScript = triggerScript;
  }
  
  /**
   * Gets the action script for this trigger.
   *
   * @return Action script for this trigger.
   */
  public String getTriggerScript() {
    return triggerScript;
  }
  
  // Full trigger syntax; when set, it is returned in place of the generated one. 
  public void setFullSyntax(String fullSyntax) {
    this.fullSyntax = fullSyntax; 
  }
  
  public String getFullSyntax() {
    // An explicit full syntax wins; otherwise the text is generated by toString.
    if (fullSyntax != null)
      return fullSyntax; 
    else return this.toString();
  }
  
  
  /** 
   * Returns Actionable Event Alias name. 
   * 
   * @return Actionable Event Alias name.
   */
  public String getActionableEventAlias() {
    return actionableEventAlias;
  }

  /** 
   * Sets Actionable Event Alias name. 
   * 
   * @param actionableEventAlias Actionable Event Alias name.
   */
  public void setActionableEventAlias(String actionableEventAlias) {
    this.actionableEventAlias = actionableEventAlias;
  }
  
  /**
   * Returns Source Event Alias name. 
   * 
   * @return Source Event Alias name.
   */
  public String getSourceEventAlias() {
    return sourceEventAlias;
  }

  /**
   * Sets Source Event Alias name. 
   * 
   * @param sourceEventAlias Source Event Alias name.
   */
  public void setSourceEventAlias(String sourceEventAlias) {
    this.sourceEventAlias = sourceEventAlias;
  }
  
  /**
   * Prints complete EventTrigger syntax so that it can be immediately 
   * used by the user for recreation or introspection. 
   * 
   * @return Complete EventTrigger syntax as a string.
   */
  @Override
  public String toString() {    
    
    // With no full syntax the script is generated. An AFTER trigger with no Id prints "[null]",
    // and a null script prints "null".
    if (fullSyntax != null)
      return fullSyntax; 
    else return new String(
      "CREATE EVENT TRIGGER " + triggerName + "\n" +
        (eventScope != null ? " EVENT SCOPE " + eventScope + "\n" : "")
          + (getTriggerActionTime() == TriggerActionTime.BEFORE ? 
            " BEFORE EVENT HANDLER " + eventHandlerName + "\n" : 
              " AFTER EVENT [" + actionEventId + "]\n")            
                + ((getSourceEventAlias() != null ?  
                  " SOURCE EVENT AS " + this.getSourceEventAlias() + "\n" : "")) 
                    + ((getActionableEventAlias() != null ?  
                      " ACTIONABLE EVENT AS " + this.getActionableEventAlias() + "\n" : ""))
                        + (hasEventSelector() ? 
                          " WHEN (" + getEventSelector() + ")\n" : "")
                            + "as\n" + getTriggerScript() + "\n");
    
  }
}
