/*
 * Parses a trigger action string into mail settings once, then builds one MailEvent per incoming
 * event. init matches the string against SYNTAX and stores the body, recipient lists, subject and
 * content type in fields. If a CONVERT USING plugin is named, init checks that the plugin's
 * outbound semantic type is MailEvent and creates the plugin. invokeAction then fills in the
 * event: from the converter, or from the datagram factory when no converter is set. It expands
 * $-macros in the stored strings against the incoming event and returns the MailEvent. init must
 * run before invokeAction, because invokeAction reads only what init stored.
 */
package com.alvitra.sef.evtrigger;

import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.mapper.ConverterException;
import com.alvitra.omf.mapper.ConverterPlugin;
import com.alvitra.omf.mapper.ConverterPluginDescriptor;
import com.alvitra.omf.mapper.mf.ConverterPluginManager;
import com.alvitra.omf.mapper.mf.ConverterPluginManagerException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mail publisher is an event trigger action which responsible for sending emails. 
 * Action syntax is:
 * <pre>
 * SEND MAIL [ '&lt;MessageBody&gt;' ] TO:&lt;Recipient&gt; [, Recipient ...] [ CC:&lt;Recipient&gt; [, Recipient ...] ] 
 *   SUBJECT:'&lt;Message Subject&gt;' [ CONVERT USING &lt;Converter Plugin Name&gt; ] [ CONTENT TYPE '&lt;Content Type&gt;']
 *   
 *   Where:
 *   
 *     -&lt;Recipient&gt; is one or more standard email addresses, comma separated.
 *     -Message body can be static text embedded into the trigger or a result of the Converter Plugin execution. 
 *      CONTENT TYPE parameter is only applicable for the message body. 
 *      If message is static text it can use macros surrounded by $.  
 */
public class MailPublisher extends AbstractEventTriggerAction {

	/**
	 * Null until init finds a SUBJECT clause; the SYNTAX pattern makes SUBJECT mandatory, so a
	 * successful init always sets it.
	 */
	String subject = null;
	String to = null; // comma separated list
	String cc = null; // comma separated list
	/**
	 * Holds the quoted text without its quotes (group 2), or null when the action gives no inline
	 * body.
	 */
	String body = null;
	String contentType = null;	
	/**
	 * Holds macro state, since setEvent stores the current event that later process calls expand
	 * against; it is not reset between calls, so it is shared across invocations of this instance.
	 */
	MacroProcessor processor = new MacroProcessor();
	/**
	 * Set only when CONVERT USING names a plugin whose outbound type is MailEvent;
	 * converterReturnsEvent is then true and the plugin builds the event itself.
	 */
	ConverterPlugin converter = null;
	boolean converterReturnsEvent = false;
	
	// SEND MAIL 'message' TO:%MyRecipient% CC:%MyCcList% SUBJECT:'Some Subject' CONVERT USING ConverterXYZ CONTENT TYPE 'text/html'
	private static final Pattern SYNTAX = Pattern.compile(
	            "(?i)(?:SEND\\s+MAIL)\\s+('([^']+)')?\\s*"+
		        "(?:TO\\s*:\\s*([^\\s]+))\\s*"+
	            "(?:CC\\s*:\\s*([^\\s]+))?\\s*"+
	            "(?:SUBJECT\\s*:\\s*'([^']+)')\\s*(?:CONVERT\\s+USING\\s+([^\\s]+))?\\s*"+
	            "(?:CONTENT\\s+TYPE\\s+'([^']+)')?");
	
	/**
	 * Sets only the help text shown for this action type; no parsing happens until init.
	 */
	public MailPublisher() {
		syntax = "SEND MAIL [ '<MessageBody>' ] TO:<Recipient> [, Recipient ...] [ CC:<Recipient> [, Recipient ...] ]    SUBJECT:'<Message Subject>' [ CONVERT USING <Converter Plugin Name> ] [ CONTENT TYPE <Content Type>]";
		description = "A mail publisher raises Mail Events, allowing recipient lists, custom content and MIME types such text/plain as to be set.";		
	}
	
	@Override
	public void init(FabricComponent fabric, EventTriggerDefinition trigger, String syntaxString, RuntimeContext context) 
			throws InvalidEventTriggerSyntaxException {
		super.init(fabric, trigger, syntaxString, context);
		Matcher matcher = SYNTAX.matcher(syntaxString);
        if (matcher.find()) {
           if(matcher.group(1) != null) {
        	   body = matcher.group(2);
           }

           // Recipients are matched as a run of non-whitespace, so a list must be written as
           // "a@x,b@y" with no spaces after the commas.
           to = matcher.group(3);
           
           if(matcher.group(4) != null) {
        	   cc = matcher.group(4);
           }
           
           if(matcher.group(5) != null) {
        	   subject = matcher.group(5);
           }
           
           if(matcher.group(6) != null) {
        	   // Resolves the plugin through the global RuntimeContext instance, not the context
        	   // argument passed to init.
        	   ConverterPluginManager converterManager = RuntimeContext.getInstance().getConverterPluginManager();
        	   if(!converterManager.existsConverterPlugin(matcher.group(6))) throw new InvalidEventTriggerSyntaxException("Unknown converter plugin '"+matcher.group(6)+"' specified.");
        	   try {
                   ConverterPluginDescriptor pluginDescriptor = converterManager.getConverterPluginDescriptor(matcher.group(6));
                   // Looks up the semantic type the plugin declares as its output, and decides by
                   // that type's Java class name whether the plugin returns a complete MailEvent.
                   SemanticType type = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType(pluginDescriptor.getOutboundSemanticType());
                   if(type.getClassName().equals(MailEvent.class.getName())) {
                	   converterReturnsEvent = true;
                   } else if( !type.getClassName().equals( MailEvent.class.getName())) {
                	   throw new InvalidEventTriggerSyntaxException("Invalid converter plugin specified. Must return Mail Event or String.");
                   }
                   converter = converterManager.createConverterPlugin(matcher.group(6)); 
    	       } catch (ConverterPluginManagerException e) {
    	           throw new InvalidEventTriggerSyntaxException("Unable to create converter plugin '"+matcher.group(6)+"'. " + e.getMessage());   
    	       }
           }
        
           if(matcher.group(7) != null) {
        	   contentType = matcher.group(7);
           }
        } else {
        	throw new InvalidEventTriggerSyntaxException("Invalid syntax '" + syntaxString +"' specified.");
        }
        // Leaves a fresh MacroProcessor for invokeAction; each invocation calls setEvent on it
        // before expanding any macro.
        processor = new MacroProcessor();
	}
	
	/**
	 * Invoked by fabric to initiate action
	 */

	public ImmutableEventDatagram invokeAction(ImmutableEventDatagram event) {

		try {
			// Must run first, so that the $-macros in subject, recipients and body resolve against
			// this event.
			processor.setEvent(event);
			
			MailEvent email = null;
			if(converter != null && converterReturnsEvent) {
				email = (MailEvent) converter.convert(event);
			} else {
				email = (MailEvent) EventDatagramFactory.getInstance().newEventInstance("MailEvent");
			}
			
			email.setSubject(processor.process(subject));
			// Macros are expanded before splitting, so a macro that yields "a@x,b@y" still
			// produces two recipients.
			email.setTo(Arrays.asList(processor.process(to).split(",")));
			if(cc != null) {
				email.setCc(Arrays.asList(processor.process(cc).split(",")));
			}
			if(body != null) {
				email.setBody(processor.process(body));
			}
			// Lets a converter's String result replace any inline body set just above; results
			// that are not Strings are ignored.
			if(converter != null && !converterReturnsEvent) {
				Object mailBody = converter.convert(event);
			    if(mailBody instanceof String) {
			    	email.setBody((String)mailBody);
			    }
			}
			if(contentType != null) {
				email.setContentType(contentType);
			}
			return email;
		} catch (DatagramFactoryException dfe) {
			throw new IllegalStateException("Unable to create Mail Event. "+dfe.getMessage());
		} catch (SecurityViolationException sve) {
			throw new IllegalStateException("Unable to fill in Mail Event. "+sve.getMessage());
		} catch (ConverterException ce) {
			throw new IllegalStateException("Unable to initialize Mail Event. "+ce.getMessage());
		}
	}
	
	@Override
	public List<String> getOutboundPrototypeModelsConstraint() {
		List<String> modelNames = new ArrayList<String>();
		modelNames.add(MailEvent.class.getSimpleName());
		return modelNames;
	}	
	
	@Override
	public void validateSyntax(String syntaxString) throws InvalidEventTriggerSyntaxException {
		// Only checks that the string matches; unlike init, it stores nothing and does not check
		// that the converter exists.
		Matcher matcher = SYNTAX.matcher(syntaxString);
        if (!matcher.find()) {
	       throw new InvalidEventTriggerSyntaxException("Invalid syntax at '"+syntaxString+"'.");
        }
	}
	
	/**
	 * Demonstrates the pattern: only the second assigned string is matched, and each capture group
	 * is printed.
	 */
	public static void main(String[] args) {
		
		String str = "send mail '<html><p>New event received</p></html>' to:alice@mail.example subject:'[Notification]' content type 'text/html'";
		str = "send mail to : alice@mail.example cc : support@client.example subject : '[Non-Critical Error]' convert using ClientResultToEmail";
		Matcher matcher = SYNTAX.matcher(str);
		if(matcher.find()) {
			System.out.println("Message: "+matcher.group(2));
			System.out.println("To: "+Arrays.asList(matcher.group(3).split(",")));
			System.out.println("Cc: "+matcher.group(4));
			System.out.println("Subject: "+matcher.group(5));
			System.out.println("Converter: "+matcher.group(6));
			System.out.println("Content Type: "+matcher.group(7));
		} else {
			System.out.println("Does not match");
		}
	}
}
