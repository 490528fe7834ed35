package com.alvitra.sef.evtrigger;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

import java.util.List;

/**
 * Defines a particular action associated with the EventTrigger. The action 
 * receives the triggering Event and returns the resulting datagram.
 */
public interface EventTriggerAction extends StructuredDataObject {
    
  /**
   * Returns the name of this EventTriggerAction.
   * 
   * @return The name of this EventTriggerAction.
   */
  public String getName();
  
  /**
   * A readable summary of what the action does.
   */
  public String getDescription();
  
  /**
   * Initializes the action for the given component and trigger.
   * @param component Component hosting the trigger.
   * @param trigger Trigger definition.
   * @param actionScript Action script of the trigger.
   * @param context Runtime context.
   * @throws InvalidEventTriggerSyntaxException 
   */ 
  
  public void init(FabricComponent component, EventTriggerDefinition trigger, 
    String actionScript, RuntimeContext context) throws InvalidEventTriggerSyntaxException;
  
  /**
   * Define syntax for action slang
   */
  public String getSyntax();
  
  /** Whether the action supports advisory processing. 
   */
  public boolean supportsAdvisory();
  
  /** Whether the action supports event processing. 
   */
  public boolean supportsEvent();
  
  /** Names of the Prototype models accepted as inbound Events. 
   */
  List<String> getInboundPrototypeModelsConstraint();
    
  /** Names of the Prototype models produced as outbound Events. 
   */
  List<String> getOutboundPrototypeModelsConstraint();
    
  /** 
   * Error handling here refers to validation of correctness of the trigger action syntax only. 
   * 
   * @param actionScript
   */
  void validateSyntax(String actionScript) throws InvalidEventTriggerSyntaxException;
     
    
  /**
   * Transform given Datagram and return result.
   * 
   * @param datagram Datagram to be transformed.
   * @return Result of datagram transformation.
   * @throws FabricEventException 
   */
  ImmutableEventDatagram invokeAction(ImmutableEventDatagram datagram) throws FabricEventException;  
 
  /**
   * Clones this Trigger Action.
   * 
   * @return A clone of this Trigger Action.
   */
  @Override
  EventTriggerAction clone();  
}
