package com.alvitra.sef.evtrigger;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;
import com.alvitra.sef.evtrigger.file.FileActionStrategy;
import com.alvitra.sef.evtrigger.file.FileActionStrategyFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A file trigger action that performs operations on the file represented by 
 * the inbound File Event.
 * <p>
 * The actual operation is carried out by a FileActionStrategy chosen from 
 * the action script, which has the following syntax:
 * <pre>
 *   [ SEND AND ] { RENAME | COPY | DELETE | MOVE } '&lt;Source File Name&gt;' [ FILE ] 
 *     [ { AS '&lt;Target File Name&gt;' | TO '&lt;Target Dir Name&gt;' }]
 * </pre>    
 */    
public class FileAction extends AbstractEventTriggerAction {
 
  private String actionScript;
  protected FileActionStrategy fileActionStrategy;
    
  public FileAction() {
    supportsAdvisory = false;
    syntax = "[ SEND AND ] { RENAME | COPY | DELETE | MOVE } '<Source File Name>' [ FILE ] \n"
      + "  [ { AS '<Target File Name>' | TO '<Target Dir Name>' }]";
    description = "A trigger that takes a specified set of actions on a file "
        + "represented by the inbound File Event.";
  }   
  
  @Override
  public void init(final FabricComponent component, EventTriggerDefinition trigger, 
    final String actionScript, RuntimeContext ctx) throws InvalidEventTriggerSyntaxException {
    Trace.logDebug(this, "Initializing FileAction...");
    
    if (actionScript == null)
      throw new InvalidEventTriggerSyntaxException(FileAction.class.getSimpleName()
        + " trigger action requires action script. It can't be NULL.");
    
    // Component and script are stored before the superclass init runs, and null is rejected first,
    // so the strategy factory never receives null.
    this.component = component;
    this.actionScript = actionScript;
    super.init(component, trigger, actionScript, ctx);
    
    // The strategy is chosen from the script's verb (RENAME, COPY, DELETE or MOVE); later
    // invocations delegate to it.
    fileActionStrategy = FileActionStrategyFactory.chooseStrategy(this.actionScript);
    // The strategy needs the context's datagram factory to build the events it returns.
    fileActionStrategy.setDatagramFactory(ctx.getEventDatagramFactory());

    Trace.logDebug(this, "FileAction is initialized");
  }  
  
  @Override
  public void validateSyntax(String actionScript) throws InvalidEventTriggerSyntaxException {
    // Delegates to the same factory that chooses the strategy, so validation and selection follow
    // one grammar.
    FileActionStrategyFactory.validateSyntax(actionScript);
  }

  /**
   * Performs the configured file action through the chosen strategy.
   * 
   * @param datagram Inbound datagram.
   * @return Result returned by the file action strategy.
   */
  @Override
  public ImmutableEventDatagram invokeAction(ImmutableEventDatagram datagram) throws FabricEventException {
    Trace.logDebug(this, "Invoke action for " + datagram.getEventId());
    
    // The datagram the strategy returns is passed on as-is.
    return fileActionStrategy.invokeAction(datagram);
  }
 
  @Override
  public List<String> getOutboundPrototypeModelsConstraint() {
    List<String> constraint = new ArrayList<>();
    // The strategy may produce either file or bytes events, so both models are declared.
    constraint.add(FileEvent.class.getSimpleName());
    constraint.add(BytesEvent.class.getSimpleName());
    return constraint;
  }
  
  @Override
  public AbstractEventTriggerAction clone() {
    return super.clone();
  }

}
