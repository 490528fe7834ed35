package com.alvitra.sef.evtrigger;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

/**
 * An Event publisher trigger action that passes the Actionable Event on 
 * unchanged.
 * <p>
 * The trigger action requires no action script; the Event selector of the 
 * trigger decides which Events are published.
 */   
public class EventPublisher extends AbstractEventTriggerAction {
  
  public EventPublisher() {
    // An empty syntax string means the action takes no script.
    syntax = ""; 
    description = "An event publisher allows users to filter "
      + "and raise Actionable Events by their Properties.";
  }  
  
  
  /**
   * This overload does not carry the interface's RuntimeContext parameter, so the inherited
   * four-argument init still applies.
   */
  public void init(FabricComponent component, EventTriggerDefinition trigger, String actionScript) {
  }  

  @Override
  public ImmutableEventDatagram invokeAction(ImmutableEventDatagram datagram) {
    
    // No copy is made; the same datagram is returned.
    return datagram; 
  }  

  
  @Override
  public void validateSyntax(String actionScript) throws InvalidEventTriggerSyntaxException {
    // Only an empty action script is accepted. 
    if (!actionScript.equals(""))
      throw new InvalidEventTriggerSyntaxException("Invalid syntax at '" + actionScript + "'.");  
  } 
   
}
