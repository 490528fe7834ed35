package com.alvitra.sef.evtrigger;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

/**
 * An exception trigger action with the following declared syntax: 
 * <pre>
 *   RAISE EXCEPTION 'Error Message Text' 
 *     [LEVEL SEVERE | WARNING | INFO | GENERIC] 
 *       [PROPERTY &lt;NAME&gt;=&lt;VALUE&gt;, PROPERTY &lt;NAME&gt;=&lt;VALUE&gt;..] 
 * </pre>
 * Syntax validation accepts any script and the action produces no datagram.
 */
public class ExceptionPublisher extends AbstractEventTriggerAction {
   
  /**
   * Stored but never assigned in this class.
   */
  protected String errorMessage = null;
  
  
  public ExceptionPublisher() {
    // Cleared like the other event-producing actions; this action produces no datagram at all.
    supportsAdvisory = false;
    syntax = "RAISE EXCEPTION 'Error Message Text' \n  "
      + "[LEVEL SEVERE | WARNING | INFO | GENERIC] \n "
      + "   [PROPERTY <NAME>=<VALUE>, PROPERTY <NAME>=<VALUE>..] ";
  }
   
  
  @Override
  public void validateSyntax(String actionScript) throws InvalidEventTriggerSyntaxException { 
  }

  @Override
  public ImmutableEventDatagram invokeAction(ImmutableEventDatagram datagram) {    
    // Always null: no outbound datagram is raised.
    return null; 
  }

}
