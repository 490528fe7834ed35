package com.alvitra.sef.evtrigger;

import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.TypeNamingException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * An auditor event trigger action that raises an audit event in response to a 
 * triggering event.
 * <p>
 * It can be configured using the following script syntax: 
 * <pre>
 *   AUDIT MESSAGE 'Message Text' 
 *     [ LEVEL { SEVERE | WARNING | INFO | GENERIC } ] 
 *       [ AuditEvent.&lt;Property&gt; = '&lt;Value&gt;' ] 
 * </pre>
 * AFTER event triggers that respond to AuditEvents may themselves be triggered 
 * by the events this action produces, so an <i>Event Selector</i> should be used 
 * to avoid endless event cycles.
 */    
public class Auditor extends AbstractEventTriggerAction {
 
  /**
   * Created in init from the action script; transient, so a deserialized instance has no builder
   * until init runs again.
   */
  protected transient AuditEventBuilder builder = null; 
  
  public Auditor() {
    // The flag is cleared here because the produced AuditEvent has no Advisory mode.
    supportsAdvisory = false; // AuditEvent doesn't have Advisory mode
    syntax = "AUDIT MESSAGE 'Message Text' \n" 
      + "  [ LEVEL { SEVERE | WARNING | INFO | GENERIC } ] \n" 
      + "    [ AuditEvent.<Property> = '<Value>' ] ";
    description = "A trigger that publishes an Audit Event as a Text with "
      + "Severity and optional Properties.";
    
    try {
      // The Prototype is fixed to AuditEvent; a naming failure here is unchecked because the
      // constructor cannot throw the checked exception.
      prototype = new Prototype("AuditEvent", "AuditEvent");
    } catch(TypeNamingException ex) {
      throw new RuntimeException("Auditor Trigger Action creation error: " + ex.getMessage());
    }
  }
  
  @Override
  public void init(FabricComponent component, EventTriggerDefinition trigger, 
    String actionScript, RuntimeContext ctx) throws InvalidEventTriggerSyntaxException {
    // The superclass init runs first, before the null check, so the base state is set even when
    // the script is rejected.
    super.init(component, trigger, actionScript, ctx);
  
    if (actionScript == null)
      throw new InvalidEventTriggerSyntaxException(Auditor.class.getSimpleName()    
        + " trigger action requies action script. May not be NULL.");

    // Validation comes before the builder is created, so a bad script never leaves a half-built
    // builder in place.
    validateSyntax(actionScript);
          
    builder = new AuditEventBuilder(ctx);
    // Parsing is done once here; each invocation only builds events from the parsed settings.
    builder.parse(actionScript);
  }
  
  @Override
  public ImmutableEventDatagram invokeAction(ImmutableEventDatagram datagram) {
   
    // Each checked data failure from the builder is rethrown unchecked with the same message
    // prefix, so callers see one failure type.
    try {
      return builder.buildAuditEvent(datagram);
    } catch(SecurityViolationException ex) {
      throw new RuntimeException("Trigger action 'Auditor' Data Exception: " + ex.getMessage());
    } catch(DatagramFactoryException ex) {
      throw new RuntimeException("Trigger action 'Auditor' Data Exception: " + ex.getMessage());
    } catch(SDOException ex) {
      throw new RuntimeException("Trigger action 'Auditor' Data Exception: " + ex.getMessage());
    }
  }
 
  
  @Override
  public List<String> getOutboundPrototypeModelsConstraint() {
    List<String> constraint = new ArrayList<>();
    // This action only ever produces AuditEvent datagrams, so that is the sole outbound model.
    constraint.add(AuditEvent.class.getSimpleName());
    return constraint;
  }
  
  @Override
  public void validateSyntax(String actionScript) throws InvalidEventTriggerSyntaxException {
    if (!AuditEventBuilder.isValidSyntax(actionScript))
      throw new InvalidEventTriggerSyntaxException("Invalid syntax at '" + actionScript + "'.");  
  } 
   
}
