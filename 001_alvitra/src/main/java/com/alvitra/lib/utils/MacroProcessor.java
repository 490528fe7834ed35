/*
 * Expands $name:(param) macros in a string: date and time, host name, system property or
 * environment variable, random and UUID ids, global variables, MD5 digests, fields of a bound
 * event datagram, and the pass-through static and password wrappers. process finds the first macro
 * and expands any later '$' text first by recursion. It then computes a replacement, splices it in
 * and processes the whole result again. setEvent binds the datagram that $event reads, and
 * processStaticMacro switches on a mode in which only $static wrappers and macros nested inside
 * them are expanded. process(String), setEvent and processStaticMacro synchronize on the instance
 * because staticMode and event are shared between calls.
 */
package com.alvitra.lib.utils;

import com.alvitra.Trace;
import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.MetricAdvisory;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Performs the following type of substitution 
 * $datetime:(yyyy-MM-dd HH:mm:ss) - current date and time formatted according to format string 
 * $hostname:([interface]) - local host name, or the host name of the IPv4 address of the interface given by index or name 
 * $system:(line.separator) - returns system property "line.separator" (or the environment variable of that name)
 * $rand:() - generates a long unique random ID using SecureRandom
 * $guid:() - generates a random UUID
 */
public class MacroProcessor {
	
	//$name:(param)	
	private static final Character MACROS_NAME_BEGIN = '$'; 
	private static final Character MACROS_NAME_END = ':'; 
	private static final Character MACROS_PARAM_START = '('; 
	private static final Character MACROS_PARAM_END = ')'; 
	/**
	 * Matches a '$', one or more word characters, ':', then '(' directly after it, parameter text
	 * without ')' and a closing ')'. Unlike process, it requires '(' right after ':' and has no
	 * form for a bare $hostname:.
	 */
	private static final Pattern MACRO_PATTERN = Pattern.compile(".*\\" + MACROS_NAME_BEGIN + "\\w+" + MACROS_NAME_END + "\\" + MACROS_PARAM_START + "[^\\)]*\\" + MACROS_PARAM_END + ".*");
	
	/**
	 * Set only while processStaticMacro runs; while true, non-static macros reached by a top-level
	 * call are left as written.
	 */
	private boolean staticMode = false;
	/**
	 * Datagram read by $event macros; null until setEvent is called, in which case resolveEvent
	 * matches no type and yields null.
	 */
	private ImmutableEventDatagram event = null;
	/**
	 * List of the supported system properties of the datagram.
	 */
	public enum EventMacroSystemParams {EventSource, EventId, EventKey, EventGroupId, 
		CorrelationId, EventReplyTo, EventForwardTo, Timestamp, EventExpiration, ErrorCode, 
		ErrorMessage, Severity, StateAdvisoryName, StateAdvisoryMessage, StateAdvisoryType,
		MetricAdvisoryMessage, MetricMaxThreshold, MetricMinThreshold, MetricValue, MetricUnits};

	/**
	 * May be null when built before the runtime context exists; the EventSource lookups then fetch
	 * it from RuntimeContext on first use and keep it.
	 */
	private Moderator moderator;
		
	public MacroProcessor() {
		this(RuntimeContext.isInitialized() ? RuntimeContext.getInstance().getModerator() : null);
	}

	public MacroProcessor(Moderator moderator) {
		this.moderator = moderator;
	}
	
	
	public synchronized String process(String source){
		return process(source, false);
	}
		
	/**
	 * inStatic is true only for a recursive call on text nested inside the parentheses of a
	 * $static macro, so in static mode those inner macros are still expanded. Returns source
	 * unchanged when it has no '$', no ':' after the '$', or an unclosed parameter list.
	 */
	@SuppressWarnings("deprecation")
	protected String process(String source, boolean inStatic){
		if(source == null) {
			return null;
		}
		int macroStart;
		int macroEnd;
		int macroParamStart;
		int macroParamEnd;
		String macroName;
		String parameter = null;
		String replacement = null;
		String resultString = source;
		
		//lets find out if there is at least one macro
		macroStart = resultString.indexOf(MACROS_NAME_BEGIN);
		if(macroStart == -1)
			//no macros.
			return source;

		macroEnd = resultString.indexOf(MACROS_NAME_END, macroStart);
		if(macroEnd == -1)
			return source;
		
		// The name is everything between '$' and the first ':' after it, lowercased, so $GUID:()
		// and $guid:() are the same macro.
		macroName = resultString.substring(macroStart + 1, macroEnd).toLowerCase();
		
		// hostname does not require parameter
		macroParamStart = resultString.indexOf(MACROS_PARAM_START, macroEnd + 1);
		if(macroParamStart == -1){
			if(!macroName.equals("hostname")){
				return source;
			} 
			// A bare $hostname: has no parameter, so parameter stays null; with this value the
			// splice below keeps the text from index macroEnd onwards.
			macroParamEnd = macroEnd-1;
		} else {
			macroParamEnd = resultString.indexOf(MACROS_PARAM_END, macroParamStart + 1);
			if(macroParamEnd == -1)
				return source;
			
			// Check if inside parameter there is macro
			int nextMacro = resultString.indexOf(MACROS_NAME_BEGIN, macroParamStart+1);
			if(nextMacro != -1) {
				/*
				 * Put sub-pattern returned value in place of a pattern
				 */
				boolean temp = (nextMacro < macroParamEnd && macroName.equals("static"));
				resultString = resultString.substring(0, nextMacro) + process(source.substring(nextMacro), temp);
				
				// The tail may have changed length, so the closing ')' is searched again. The
				// parameter is then read from macroEnd+2, which assumes '(' directly follows ':'.
				macroParamEnd = resultString.indexOf(MACROS_PARAM_END, macroEnd+2);
				if(macroParamEnd == -1)
					return source;				
			} 
			parameter = resultString.substring(macroEnd+2, macroParamEnd);
		}
		
		
		if(macroName.equals("datetime")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(parameter);
			replacement = dateFormat.format(new Date());
		} else if(macroName.equals("system")) {
			// Looks up a Java system property first, then an environment variable of the same
			// name; if both are absent, replacement stays null and the macro text is left in
			// place.
			replacement = System.getProperty(parameter);
			if(replacement == null)
				replacement = System.getenv(parameter);
		} else if (macroName.equals("rand")) {
			replacement = Long.toString(RandomGenerator.generateUniqueID());
		} else if (macroName.equals("password")) {
			// passed through unchanged
			replacement = parameter;			
		} else if (macroName.equals("hostname")) {
			if(StringUtils.isEmpty(parameter)) {
				// replace with host name
				try {
					replacement = InetAddress.getLocalHost().getHostName();
				} catch (Exception e) {
					Trace.logException(this, e, true);
					Trace.logError(this, "Wrong use of macros $hostname:[(<interfaceId>)].");
				}
			} else {
				// replace with host name for given interface
				try {
					NetworkInterface nic = null;
					try {
						// A numeric parameter is taken as an interface index; any other text falls
						// back to lookup by interface name.
						nic = NetworkInterface.getByIndex(Integer.parseInt(parameter));
					} catch (NumberFormatException e) {
						nic = NetworkInterface.getByName(parameter);
					}
					if(nic != null) {
						Enumeration<InetAddress> addresses = nic.getInetAddresses();
						// Takes the first IPv4 address of the interface and skips IPv6 ones; the
						// host name is resolved from that address.
						while(replacement == null && addresses.hasMoreElements()) {
							InetAddress address = addresses.nextElement();
							if (address instanceof Inet4Address) {
								replacement = address.getHostName();
							}
						}
						if(replacement == null) {
							Trace.logError(this, "Interface with index/name " + parameter + " '" + nic.getDisplayName() + "' does not have IPv4 address.");
						}
					} else {
						Trace.logError(this, "Interface with index/name " + parameter + " does not exist.");
					}
				} catch (Exception e) {
					Trace.logException(this, e, true);
					Trace.logError(this, "Wrong use of macros $hostname:[(<interfaceId>)].");
				}
			}
		} else if (macroName.equals("guid")){
			UUID uuid = UUID.randomUUID();
			replacement = uuid.toString();
		} else if(macroName.equals("gvar")) {
			try {
				// On an unresolved variable the error is logged and replacement stays null, so the
				// $gvar text remains in the output.
				replacement = resolveGVariable(parameter);
			} catch(UnresolvedVariableException e) {
				Trace.logError(MacroProcessor.class, "Unable to resolve '" + parameter + "' global variable.");
			}
		} else if (macroName.equals("hash")) {
			try {
				// Digests the parameter bytes in the platform default charset; any failure is
				// logged and leaves the macro unexpanded.
				replacement = CryptoUtils.calculateDigest(parameter.getBytes(), "MD5");
			} catch (Exception error) {
				Trace.logException(MacroProcessor.class, error, true);
			}
		} else if(macroName.equals("static")) {
			// Removes only the '$static:(' prefix and the closing ')', keeping the parameter,
			// which is already expanded. replacement stays null, so the result is returned without
			// another pass.
			resultString = resultString.substring(0, macroStart) + parameter + resultString.substring(macroParamEnd + 1);
			
		} else if(macroName.equals("event")) {
			replacement = resolveEvent(parameter);
		} else if (macroName.equals("seqid")){
			// not implemented
		}
		
		// In static mode a top-level call returns here, so ordinary macros are left in place and
		// only the $static unwrapping above shows in the result.
		if(staticMode && !inStatic) {
			return resultString;
		}
		
		if(replacement != null) {
			// After splicing, the result is processed again from the start with inStatic cleared,
			// so later macros and any macro inside the replacement text are expanded.
			resultString = resultString.substring( 0, macroStart) + replacement + resultString.substring( macroParamEnd + 1);
			if(inStatic || !staticMode) { 
				return process(resultString, false);
			} else {
				return resultString;
			}
		} else {
			return resultString;
		}			
	}
	
	/**
	 * Hook for $gvar lookup; it delegates to VariableFactory and lets UnresolvedVariableException
	 * reach process, which logs it.
	 */
	protected String resolveGVariable(String gvar) throws UnresolvedVariableException {
		return VariableFactory.getVariable(gvar);
	}

    /**
     * Get the value of parameter from event datagram
     */
    private String resolveEvent(String parameter) {
    	try {
    		EventMacroSystemParams systemParam = null;
    		try {
    			// Enum names are case-sensitive; a parameter that is not a system parameter name
    			// leaves systemParam null, and then only named properties are tried.
    			systemParam = EventMacroSystemParams.valueOf(parameter);
    		} catch (IllegalArgumentException e) {}
    		
    		
    		// For a MapEvent its map entry is tried first. On a miss the type checks below still
    		// run, so a MapEvent that is also an EventDatagram falls back to its object properties
    		// and system parameters.
    		if(event instanceof MapEvent) {
    			Object result = ((MapEvent)event).getObject(parameter);
    			if(result != null) {
    				return result.toString();
    			}
    		}

    		// Named event properties take precedence over system parameters, so a property called
    		// 'EventId' hides the datagram's own id.
    		if(event instanceof EventDatagram) {
    			EventDatagram eventDatagram = (EventDatagram)event;
    			
    			Object result = eventDatagram.getEventObjectProperty(parameter);
    			if(result != null) {
    				return result.toString();
    			}    			
    			
    			if(systemParam != null) {
    				return resolveSystemProperty(systemParam, eventDatagram);
    			} else {
    				return null;
    			}
    			
    		} else if(event instanceof StateAdvisory) {
    			// A StateAdvisory's own named properties are consulted before the system
    			// parameters.
    			StateAdvisory stateAdvisory = (StateAdvisory)event;
    			
    			String result = stateAdvisory.getProperty(parameter);
    			if(result != null) {
    				return result;
    			} 
    			if(systemParam != null) {
    				return resolveSystemProperty(systemParam, stateAdvisory);
    			} else {
    				return null;
    			}    			
    		} else if(event instanceof AdvisoryEventDatagram) {
    			if(systemParam != null) {
    				return resolveSystemProperty(systemParam, (AdvisoryEventDatagram)event);
    			} else {
    				return null;
    			}    			    			
    		} else if(event instanceof ExceptionEventDatagram) {
    			if(systemParam != null) {
    				return resolveSystemProperty(systemParam, (ExceptionEventDatagram)event);
    			} else {
    				return null;
    			}    			    			    			
    		} else {
    			return null;
    		}
    		
    	} catch (Exception e) {
    		// Any exception during lookup is logged and turned into null, leaving the $event text
    		// in the output.
    		Trace.logException(MacroProcessor.class, e, true);
    		return null;
    	}
    }

    /**
     * The datagram stays bound for all following process calls until it is replaced.
     */
    public synchronized void setEvent(ImmutableEventDatagram event) {
        this.event = event;
    }

    public synchronized String processStaticMacro(String source) {
		// Static mode is a flag on the instance. Because this method is synchronized and the inner
		// process call re-enters the same lock, no other thread can run process while the flag is
		// set.
		staticMode = true;		
		String result = process(source);
		staticMode = false;
		return result;
	}
    
    /**
     * Checks if provided string is a macro -->that is contains a pattern $<name>+:(.*).
     */
    public static boolean isMacro(String source) {
    	// Uses find, so a macro shape anywhere in the text counts: both '$x:(y)' and 'a $x:(y) b'
    	// return true.
    	Matcher matcher = MACRO_PATTERN.matcher(source);
    	return matcher.find();    	
    }
    
    
	/**
	 * Get value of a specific parameter from an EventDatagram.
	 */
	private String resolveSystemProperty(EventMacroSystemParams systemProperty, EventDatagram event) {
		// Keys that do not apply to plain datagrams reach the default and give null, and so does a
		// null Timestamp. EventExpiration leaves the switch and is formatted from its long value
		// as a Date.
		switch(systemProperty) {		
		case EventSource:
			if(event.getEventSource() != null) {
				// The event source is turned into a FabricAddress and looked up through the
				// moderator. The component name is returned, or 'Unknown' when the lookup finds no
				// component.
				FabricAddress source = new FabricAddress(event.getEventSource());				
				if(moderator == null) {
					moderator = RuntimeContext.getInstance().getModerator();
				}
				ComponentReference component = moderator.lookupComponent(source);
				String sourceName;
				if(component != null) {
					sourceName = component.getName();
				} else {
					sourceName = "Unknown";
				}
				return sourceName;
			}
			break;
		case EventId:
			return event.getEventId();
		case EventKey:
			return event.getEventKey();	
		case EventGroupId:
			return event.getEventGroupId();
		case CorrelationId:
			return event.getCorrelationId();
		case EventReplyTo:
			return event.getReplyTo();
		case EventForwardTo:
			return event.getForwardTo();
		case Timestamp:
			Date timestamp = event.getTimestamp();
			if(timestamp != null) {
				return timestamp.toString();
			}
		default:
			return null;
		case EventExpiration:
			break;
		}		
					
		return new Date(event.getEventExpiration()).toString();
	}
	
	/**
	 * Get value of a specific parameter from an ExceptionEventDatagram.
	 */
	private String resolveSystemProperty(EventMacroSystemParams systemProperty, ExceptionEventDatagram exception) {
		// ErrorCode leaves the switch and is returned as the decimal text of the int error code;
		// Severity is returned by enum name.
		switch(systemProperty) {		
		case EventSource:
			if(exception.getEventSource() != null) {
				FabricAddress source = new FabricAddress(exception.getEventSource());				
				if(moderator == null) {
					moderator = RuntimeContext.getInstance().getModerator();
				}
				ComponentReference component = moderator.lookupComponent(source);
				String sourceName;
				if(component != null) {
					sourceName = component.getName();
				} else {
					sourceName = "Unknown";
				}
				return sourceName;
			}
		case Timestamp:
			Date timestamp = exception.getTimestamp();
			if(timestamp != null) {
				return timestamp.toString();
			}
			break;
		case EventId:
			return exception.getEventId();
		case EventKey:
			return exception.getEventKey();	
		case EventGroupId:
			return exception.getEventGroupId();
		case CorrelationId:
			return exception.getCorrelationId();
		case EventReplyTo:
			return exception.getReplyTo();
		case ErrorCode:
			break;
		case ErrorMessage:
			return exception.getErrorMessage();
		case Severity:
			return exception.getSeverity().name();
		default:
			return null;
		}
		
		return Integer.toString(exception.getErrorCode());
	}
	
	/**
	 * Get value of a specific parameter from an AdvisoryEventDatagram.
	 */
	private String resolveSystemProperty(EventMacroSystemParams systemProperty, AdvisoryEventDatagram advisory) {
		// Advisory-specific keys give a value only when the advisory is a StateAdvisory or a
		// MetricAdvisory respectively; otherwise they break out and the method returns null.
		// Metric thresholds and value are rendered as decimal longs, and units by enum name.
		switch(systemProperty) {		
		case EventSource:
			if(advisory.getEventSource() != null) {
				FabricAddress source = new FabricAddress(advisory.getEventSource());				
				if(moderator == null) {
					moderator = RuntimeContext.getInstance().getModerator();
				}
				ComponentReference component = moderator.lookupComponent(source);
				String sourceName;
				if(component != null) {
					sourceName = component.getName();
				} else {
					sourceName = "Unknown";
				}
				return sourceName;
			}
		case Timestamp:
			Date timestamp = advisory.getTimestamp();
			if(timestamp != null) {
				return timestamp.toString();
			}
		case StateAdvisoryName:
			if(advisory instanceof StateAdvisory) {
				return ((StateAdvisory)advisory).getName();
			}
			break;
		case EventId:
			return advisory.getEventId();
		case EventKey:
			return advisory.getEventKey();	
		case EventGroupId:
			return advisory.getEventGroupId();
		case CorrelationId:
			return advisory.getCorrelationId();
		case StateAdvisoryMessage:
			if(advisory instanceof StateAdvisory) {
				return ((StateAdvisory)advisory).getMessage();
			}
			break;
		case StateAdvisoryType:
			if(advisory instanceof StateAdvisory) {
				return ((StateAdvisory)advisory).getType().toString();
			}
			break;
		case MetricAdvisoryMessage:
			if(advisory instanceof MetricAdvisory) {
				return ((MetricAdvisory)advisory).getAdvisoryMessage();
			}
			break;
		case MetricMaxThreshold:
			if(advisory instanceof MetricAdvisory) {
				return Long.toString(((MetricAdvisory)advisory).getMaxThreshold());
			}
			break;
		case MetricMinThreshold:
			if(advisory instanceof MetricAdvisory) {
				return Long.toString(((MetricAdvisory)advisory).getMinThreshold());
			}			
			break;
		case MetricValue:
			if(advisory instanceof MetricAdvisory) {
				return Long.toString(((MetricAdvisory)advisory).getValue());
			}			
			break;
		case MetricUnits:
			if(advisory instanceof MetricAdvisory) {
				return ((MetricAdvisory)advisory).getUnits().name();
			}			
			break;
		default:
			break;
		}				
		return null;
	}
	
	/**
	 * Checks whether the trimmed text is wholly a $gvar macro, e.g. '  $gvar:(x) ' gives true.
	 * Unlike process, the name match here is case-sensitive, and null gives false.
	 */
	public static boolean isGlobalVariable(String value) {
		if(value == null) return false;
		value = value.trim();
		return value.startsWith("$gvar:(") && value.endsWith(")");
	}
    
    
    
	
}
