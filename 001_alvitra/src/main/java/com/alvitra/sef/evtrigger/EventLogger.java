/*
 * Configures a log-writing trigger action from its script and, per event, writes one entry to the
 * host component's log. init checks the script with the same pattern that validateSyntax uses,
 * then stores the header text, the WITH CONTENT flag and a JSON or XML serializer, and creates the
 * macro processor. invokeAction must run only after init has succeeded, because the processor and
 * serializer are null until then. It builds "[trigger name] header", adds the serialized event on
 * a new line when content is requested, and returns the datagram unchanged.
 */
package com.alvitra.sef.evtrigger;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricManagedComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An event logging trigger action that writes Actionable Event content into 
 * the log of the host component.
 * <p>
 * The syntax to invoke the EventLogger trigger action is as follows: <br> 
 * <pre>    
 *   LOG EVENT [ HEADER 'Header Text'] 
 *     [ WITH CONTENT [ AS { XML | JSON } ] ]
 * </pre>   
 * <p>
 * Header Text is processed by the Macro Language to substitute values of the 
 * triggering Event's properties. Content is written as XML unless JSON is 
 * requested.
 */    
public class EventLogger extends AbstractEventTriggerAction {
  
  protected String header = null;
  protected List<Object> headerChunks = new ArrayList<>();
  protected boolean hasHeader = false;
  protected boolean withContent = false;
  protected MacroProcessor processor = null;
  protected TextSerializer serializer = null;
  
  /**
   * Case-insensitive and anchored at both ends, so any extra text fails to match. Group 1 holds
   * the header without its quotes and cannot contain a quote; group 2 is set only for WITH
   * CONTENT; group 3 takes any single word. For example, "log event header 'Hi' with content as
   * json" gives "Hi", "with content" and "json".
   */
  private static final Pattern LOG_EVENT_SYNTAX = Pattern.compile(
    "(?i)^(?:LOG\\s+EVENT)\\s*(?:HEADER\\s+'([^']+)')?\\s*(?:(WITH\\s+CONTENT)\\s*"
      + "(?:AS\\s+([^\\s]+))?)?$");    
  
  public EventLogger() {
    syntax = "LOG EVENT [ HEADER 'Header Text'] [ WITH CONTENT [ AS { XML | JSON } ] ]";
    
    description = "An event logging trigger that allows users to write "
      + "Actionable Events to the error log.";
  }
  
  @Override
  public void init(FabricComponent component, EventTriggerDefinition trigger, 
    String actionScript, RuntimeContext ctx) throws InvalidEventTriggerSyntaxException {
    super.init(component, trigger, actionScript, ctx);
  
    if (actionScript == null)
      throw new InvalidEventTriggerSyntaxException(EventLogger.class.getSimpleName()    
        + " trigger action requies action script. It can't be NULL.");

    // A script that the pattern rejects throws here, before any field is set.
    validateSyntax(actionScript);
    boolean isJson = false;
    
    Matcher matcher = LOG_EVENT_SYNTAX.matcher(actionScript.trim());
    if (matcher.find()) {
      if (matcher.group(1) != null) {
        header = matcher.group(1);
        hasHeader = true;
      } 
      if (matcher.group(2) != null) {
        withContent = true;
        String format = matcher.group(3);
        // Any format word other than JSON, in any case, falls through to XML, so "AS YAML" also
        // produces XML.
        if (format != null && format.equalsIgnoreCase("json")) isJson = true; 
      }  
      try {
        if (isJson)
          serializer = HTTPUtils.getJsonSerializerForRest().withPrettyPrint(true);
        else {
          XSerializerFactory factory = context.getXSerializerFactory();
          XSerializer xSerializer = factory.createSerializer("EventLoggerSerializer");
          // arrange for the trigger to serialize data by type name (normalized Semantic Type) 
          xSerializer.mapAttribute("SemanticType", "class");
          serializer = xSerializer;
        }  
      } catch(Exception error) {
        // Any serializer setup failure is reported as a syntax error, so init fails.
        throw new InvalidEventTriggerSyntaxException("Unable to init serializer "
            + "for event logger. " + error.getMessage());
      }
      processor = new MacroProcessor();      
    } else Trace.logError(this, "Failed to parse log event trigger action script.");  
  }

  @Override
  public ImmutableEventDatagram invokeAction(ImmutableEventDatagram datagram) {
    
    try {
      // The event is set before the header is processed so that macros resolve against this
      // event's properties.
      processor.setEvent(datagram);
      // Logging needs the host's logger, which only a FabricManagedComponent provides here.
      if (!(this.component instanceof FabricManagedComponent))
        throw new RuntimeException("Unable to log event as can't get valid service context.");
      
      FabricManagedComponent managedComponent = (FabricManagedComponent)component;      
      StringBuilder buffer = new StringBuilder();
      // For a trigger named T1 with header 'Hi', the entry starts "[T1] Hi"; the serialized
      // content, when requested, follows on the next line.
      buffer.append('['); buffer.append(trigger.getName()); buffer.append(']'); 
      
      if (hasHeader) {
        String resultHeader = processor.process(this.header);  
        // A null header result or null serialized content is left out rather than written as
        // "null".
        if (resultHeader != null) {
          buffer.append(' ');
          buffer.append(resultHeader);      
        }
      }  
      
      if (withContent) {
        String eventContent = serializer.serialize(datagram);
        if (eventContent != null) {
          buffer.append('\n');
          buffer.append(eventContent);  
        }
      }
      Logger logger = managedComponent.getLogger();
      // Without a host logger, the entry goes to the trace as an error so that it is not lost.
      if (logger != null)
        logger.logInfo(buffer.toString());
      else Trace.logError(this, "Unable to get logger from the host component. "
          + "Writing to the trace...\n" + buffer.toString());      
    } catch(IAbstractExceptionEvent ex) {
      throw new RuntimeException("Trigger action 'EventLogger' Data Exception: " + ex.getMessage());
    }  
    return datagram;
  }
  
  @Override
  public void validateSyntax(String actionScript) throws InvalidEventTriggerSyntaxException {
    // Trimming lets leading or trailing whitespace around an otherwise valid script pass the
    // anchored pattern.
    Matcher matcher = LOG_EVENT_SYNTAX.matcher(actionScript.trim());
    if (!matcher.find())
      throw new InvalidEventTriggerSyntaxException("Incorrect event logger trigger"
        + " action syntax '" + actionScript + "'.");      
  } 
   
}
